// Stand-in for the GPU's GL driver: a Robolectric shadow of GLES20. It answers glGetString like a driver
// (a version, a renderer and an extension list) and hands out increasing non-zero names from glGen* and
// glCreate*; shaders compile with an empty log, programs link and framebuffers are complete. Every other
// GL call keeps Robolectric's answer (nothing, 0 or null): no pixels are drawn.
package com.brivorio.android.lepton.stubs;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES20.class)
public class ShadowGpu {
	public static final String EXTENSIONS = "GL_OES_depth_texture GL_OES_element_index_uint GL_OES_texture_npot "
			+ "GL_OES_standard_derivatives GL_EXT_texture_filter_anisotropic GL_OES_compressed_ETC1_RGB8_texture "
			+ "GL_EXT_shader_texture_lod GL_OES_EGL_image_external";
	private static int nextName = 1;

	private static synchronized void names(int n, int[] out, int offset) {
		for (int i = 0; i < n; i++) {
			out[offset + i] = nextName++;
		}
	}

	@Implementation
	protected static String glGetString(int name) {
		switch (name) {
			case GLES20.GL_VERSION: return "OpenGL ES 3.2 stand-in";
			case GLES20.GL_RENDERER: return "GPU stand-in";
			case GLES20.GL_VENDOR: return "stubs";
			case GLES20.GL_EXTENSIONS: return EXTENSIONS;
			case GLES20.GL_SHADING_LANGUAGE_VERSION: return "OpenGL ES GLSL ES 3.20";
			default: return null;
		}
	}

	@Implementation
	protected static void glGenBuffers(int n, int[] buffers, int offset) {
		names(n, buffers, offset);
	}

	@Implementation
	protected static void glGenTextures(int n, int[] textures, int offset) {
		names(n, textures, offset);
	}

	@Implementation
	protected static void glGenFramebuffers(int n, int[] framebuffers, int offset) {
		names(n, framebuffers, offset);
	}

	@Implementation
	protected static void glGenRenderbuffers(int n, int[] renderbuffers, int offset) {
		names(n, renderbuffers, offset);
	}

	@Implementation
	protected static synchronized int glCreateShader(int type) {
		return nextName++;
	}

	@Implementation
	protected static synchronized int glCreateProgram() {
		return nextName++;
	}

	@Implementation
	protected static String glGetShaderInfoLog(int shader) {
		return "";
	}

	@Implementation
	protected static String glGetProgramInfoLog(int program) {
		return "";
	}

	@Implementation
	protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
		// Every pname gives GL_TRUE, so GL_INFO_LOG_LENGTH reads 1, whereas a driver answers per
		// pname.
		params[offset] = GLES20.GL_TRUE;
	}

	@Implementation
	protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
		params[offset] = GLES20.GL_TRUE;
	}

	@Implementation
	protected static int glCheckFramebufferStatus(int target) {
		// Complete whatever is attached, whereas a driver checks the attachments.
		return GLES20.GL_FRAMEBUFFER_COMPLETE;
	}
}
