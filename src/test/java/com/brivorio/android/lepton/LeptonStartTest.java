package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LeptonStartTest {

	@Test
	public void startLinkRunsOnCreateToOnResume() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("leptonqa://localhost:8765/content"));
		Lepton activity = Robolectric.buildActivity(Lepton.class, intent).setup().get();

		assertEquals("http://localhost:8765/content", ContentManagerQS.BASE_URL);
		assertEquals("http://localhost:8765/content", new String(ContentManagerQS.loadFileBytes(ContentManagerQS.LEPTONQA_URL_FILE)));

		assertSame(Lepton.views, ((View) Lepton.renderer).getParent());
		assertSame(Lepton.views, UI.webView.getWebView().getParent());

		Intent service = shadowOf(activity).getNextStartedService();
		assertNotNull(service);
		assertEquals(ContentManagerQS.class.getName(), service.getComponent().getClassName());
	}
}
