package com.brivorio.android.lepton;

/** Point light uniforms, used only when Lepton.POINT_LIGHTS_ENABLED (another flavour). */
public class PointLights {
	/**
	 * Empty: this flavour has no point lights to set.
	 */
	public static void setPointLightUniforms() {
	}
}
