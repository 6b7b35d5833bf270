/*
 * Starts the activity under Robolectric. The first test opens it with a leptonqa start link and
 * checks that the content base URL is derived and saved, that both views share one parent, and
 * that the content service starts. The second turns Bluetooth on and answers the permission
 * request the way the system would, then checks that the app keeps running.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class LeptonStartTest {

	@Test
	public void startLinkRunsOnCreateToOnResume() {
		// The leptonqa scheme becomes http with the same host, port and path.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("leptonqa://localhost:8765/content"));
		Lepton activity = Robolectric.buildActivity(Lepton.class, intent).setup().get();

		assertEquals("http://localhost:8765/content", ContentManagerQS.BASE_URL);
		// The base URL is also written as plain bytes to LEPTONQA_URL_FILE.
		assertEquals("http://localhost:8765/content", new String(ContentManagerQS.loadFileBytes(ContentManagerQS.LEPTONQA_URL_FILE)));

		assertSame(Lepton.views, ((View) Lepton.renderer).getParent());
		assertSame(Lepton.views, UI.webView.getWebView().getParent());

		// The first started service is expected to be the content manager.
		Intent service = shadowOf(activity).getNextStartedService();
		assertNotNull(service);
		assertEquals(ContentManagerQS.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void bluetoothPermissionsGrantedAsTheSystemAnswersKeepTheAppRunning() {
		// The flag is static, so finally restores it and later tests in the same JVM do not
		// request Bluetooth permissions.
		Lepton.BLUETOOTH_ENABLED = true;
		try {
			Lepton activity = Robolectric.buildActivity(Lepton.class).setup().get();
			ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			String[] asked = request.requestedPermissions;
			assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_COARSE_LOCATION));
			int[] answers = new int[asked.length];
			for (int i = 0; i < asked.length; i++)  // the overlay permission is never granted through a request
				answers[i] = asked[i].equals(Manifest.permission.SYSTEM_ALERT_WINDOW) ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
			// Feeds the answers back as if the system had replied to that request code.
			activity.onRequestPermissionsResult(request.requestCode, asked, answers);
			// Fails if refusing the overlay permission finished the activity or killed the
			// process.
			assertFalse(activity.isFinishing() || ShadowProcess.wasKilled(Process.myPid()));
		} finally {
			Lepton.BLUETOOTH_ENABLED = false;
		}
	}
}
