/*
 * Loads the sample model through the renderer and checks what the loader builds: object counts,
 * hierarchy, material and alpha groups, shared textures, scripts, unloading, and that failed loads
 * leave nothing behind. A load is only queued, so each test draws one frame and then reads the
 * result from the static Lepton.MODEL. Scripts run over several frames, so play keeps drawing
 * until none is running. All of this state is static and shared between tests, and the setup
 * clears it before each one.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LeptonModelTest {
	/**
	 * The model folder inside the app's content directory that the setup returns; the broken-file
	 * test writes its files here.
	 */
	private File dir;

	@Before
	public void setUp() throws Exception {
		// Starts the app with a start link, copies the sample model, clears the model, scene and
		// scripts, and sizes the GL surface to 800x600.
		dir = SampleModel.open();
	}

	/**
	 * One frame is enough to finish a queued load; a file that fails to load leaves Lepton.MODEL
	 * null, and the last test relies on that.
	 */
	private LeptonModel load(String name) {
		LeptonRenderer.load3DModel(name);
		Lepton.renderer.onDrawFrame(null);
		return Lepton.MODEL;
	}

	// Frames until no script runs.
	private void play() throws Exception {
		// At most 100 frames 20 ms apart, about two seconds, so a script that never ends fails the
		// assertion instead of hanging the test.
		for (int i = 0; i < 100 && LeptonScript.isRunning(); i++) {
			Thread.sleep(20);
			Lepton.renderer.onDrawFrame(null);
		}
		assertFalse(LeptonScript.isRunning());
	}

	@Test
	public void loadsTheSampleModelPlaysItsInitScriptAndUnloads() throws Exception {
		LeptonModel m = load("model/scene.xml");
		assertNotNull(Lepton.SCENE);
		assertEquals(1000, m.mm, 0);
		assertEquals(3, m.objectCount);
		assertEquals(2, m.materials.size());
		LeptonTexture leaf = m.textures.get("leaf.png");
		// The material points at the very texture instance held in the textures map, so its ID can
		// still be checked after unloading.
		assertSame(leaf, m.materialsByName.get("leaf").texture);
		assertNotEquals(0, leaf.getTexID());
		assertEquals(2, m.views.size());
		assertEquals(2, m.scripts.size());

		play();
		assertEquals("yes", UI.GLOBAL_VAR.get("ready"));
		assertTrue(ShadowLog.getLogsForTag("Lepton").stream().anyMatch(l -> l.msg.equals("renderingStarted event fired")));

		// The page hears about the unload at once, but the model, scene, texture IDs and shared
		// VBO are cleared only on the next frame.
		LeptonRenderer.unload3DModel();
		assertEquals("lepton.fireEvent('sceneUnloaded')", shadowOf(UI.webView).getLastEvaluatedJavascript());
		Lepton.renderer.onDrawFrame(null);
		assertNull(Lepton.MODEL);
		assertNull(Lepton.SCENE);
		assertEquals(0, leaf.getTexID());
		assertNull(LeptonObject.vboID);
	}

	@Test
	public void hierarchyIndicesMaterialGroupsAndFakeAlpha() {
		LeptonModel m = load("model/scene.xml");
		LeptonObject table = m.objects.get("table"), lid = m.objects.get("lid"), leaf = m.objects.get("leaf");
		assertArrayEquals(new LeptonObject[] {table, leaf}, Lepton.SCENE.children);
		assertArrayEquals(new LeptonObject[] {lid}, table.children);
		assertSame(table, lid.parent);
		// objIndex numbers objects from 1 in objectsVector order, so the three objects get 1, 2
		// and 3.
		for (int i = 0; i < 3; i++) assertEquals(i + 1, m.objectsVector.get(i).objIndex);
		LeptonObject.setPosition("none", 1, 2, 3, 1);
		assertArrayEquals(new float[] {1, 2, 3}, lid.position, 0);
		LeptonObject.setAlpha("leaf", 0.5f, -1);
		assertEquals(0.5f, leaf.alpha, 0);

		// lid: 2 faces of paint (no texture), 2 of leaf spanning the whole texture
		assertArrayEquals(new int[] {0, 1}, lid.mat);
		// matCount holds faces per group (2 and 2); alphaCount is -1 for the untextured paint
		// group and 2 because both leaf faces reach translucent texels.
		assertArrayEquals(new int[] {2, 2}, lid.matCount);
		assertArrayEquals(new int[] {-1, 2}, lid.alphaCount);
		// 36 is the table's 12 faces at 3 vertices each, which come before lid in the shared
		// buffer.
		assertEquals(36, lid.vertexIndex);
		assertEquals(0.5f, lid.bb[7][0], 0);
		// leaf: its second face lies on the translucent half of leaf.png and is moved first
		assertArrayEquals(new int[] {1}, leaf.alphaCount);
		assertEquals(0.6f, leaf.VERTEX_BUFFER[3], 1e-6);
		LeptonTexture t = m.textures.get("leaf.png");
		assertTrue(t.hasAlpha);
		// After loading, only the alpha map's width is kept; its bitmap field is left null.
		assertEquals(16, t.alphaWidth);
		assertNull(t.alphaBitmap);
	}

	@Test
	public void xmlAndJsonScriptsRunWithBeforePreAndAssign() throws Exception {
		LeptonModel m = load("model/scene.xml");
		play();
		LeptonObject lid = m.objects.get("lid");
		// The init script leaves the lid closed, at 0 about x.
		assertEquals(0, lid.orientation[0], 0);

		// "close" needs lid to be open, plays "open" for 0.1 s first, and sets lid to closed when
		// it ends; its keys go from waypoint 1 of lidOpen (-80) to 0.5 (-40) and assign angle at
		// the second key.
		LeptonScript.addScriptFromUI("{\"id\":\"close\",\"pre\":[{\"variable\":\"lid\",\"value\":\"open\"}],"
				+ "\"before\":[{\"script\":\"open\",\"duration\":0.1}],\"assign\":[{\"variable\":\"lid\",\"value\":\"closed\"}],"
				+ "\"at\":[{\"t\":0,\"sequence\":\"lidOpen\",\"wp\":1,\"next\":1},{\"t\":0.2,\"sequence\":\"lidOpen\",\"wp\":0.5,\"assign\":[{\"variable\":\"angle\",\"value\":\"-40\"}]}]}");
		// Refused because its pre condition fails: lid is not yet "open".
		assertFalse(LeptonScript.playScript("close", false, false));

		assertTrue(LeptonScript.playScript("open", false, false));
		play();
		assertEquals("open", UI.GLOBAL_VAR.get("lid"));
		assertEquals(-80, lid.orientation[0], 1e-4);

		assertTrue(LeptonScript.playScript("close", false, false));
		play();
		assertEquals("closed", UI.GLOBAL_VAR.get("lid"));
		assertEquals("-40", UI.GLOBAL_VAR.get("angle"));
		assertEquals(-40, lid.orientation[0], 1e-4);

		// With ready set to no, "open" is refused, so its start depends on the ready variable that
		// the init script set.
		UI.GLOBAL_VAR.put("ready", "no");
		assertFalse(LeptonScript.playScript("open", false, false));
	}

	@Test
	public void missingOrBrokenFileLeavesNoModel() throws Exception {
		assertNull(load("model/none.xml"));
		// Well-formed XML that the loader still rejects, followed below by a truncated file that
		// cannot be parsed at all.
		Files.write(new File(dir, "broken.xml").toPath(), "<model><object objID=\"a\" faces=\"2\"><mat matID=\"x\"/></object></model>".getBytes());
		assertNull(load("model/broken.xml"));
		Files.write(new File(dir, "broken.xml").toPath(), "<model><object".getBytes());
		assertNull(load("model/broken.xml"));
		assertNull(Lepton.SCENE);
		// A failed load also clears the queued name, so later frames do not retry it, and a valid
		// model still loads afterwards.
		assertNull(LeptonRenderer.MODEL_TO_LOAD);
		assertNotNull(load("model/scene.xml"));
	}
}
