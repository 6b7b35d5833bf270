/*
 * Robolectric tests of ContentManagerQS, which installs an app's content from a served folder
 * described by manifest.txt. serve writes each file under a TemporaryFolder and appends its
 * manifest lines. start serves the folder with a local ContentServer on Wi-Fi, opens the Lepton
 * activity with a leptonqa link, and runs the service it starts. until keeps the main looper and
 * renderer moving while the downloads run on other threads. The tests cover first and repeated
 * installs, manifest parsing, MD5 and missing-file errors, a server that goes down, whole reads
 * during installation, waiting dialogs, and gzip compression of .bin files. tearDown stops every
 * thread and the server so that later tests start clean.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.brivorio.android.lepton.stubs.ContentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ContentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ContentServer server;

	private String manifest;

	@Before
	public void setUp() {
		// An empty set is passed, so no live segment is kept from a previous test.
		LiveSegments.cleanUp(new HashSet<String>());
		Lepton.MODEL = null;  // no model left by an earlier test class
		manifest = "";
	}

	@After
	public void tearDown() {
		// Dialogs are dismissed before stopThreads, so that it is not stuck behind a worker
		// waiting for an answer.
		if (Lepton.activity != null) {
			TerminalError.dismissAll(); // frees a worker waiting for an answer
			shadowOf(Looper.getMainLooper()).idle();
		}
		ContentManagerQS.stopThreads();
		RetroactiveCompression.stop();
		ContentManagerQS.thisContentManager = null;
		Lepton.INSTART_MODE = false;
		if (server != null) {
			server.stop();
		}
	}

	// A file of the served content folder and its manifest lines (MD5, then the length line "n.").
	private String serve(String name, String text) throws Exception {
		// The length line uses text.length(), which equals the byte count only because every text
		// served here is ASCII.
		File f = new File(tmp.getRoot(), "content/" + name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
		String md5 = ContentManagerQS.digestString(MessageDigest.getInstance("MD5").digest(text.getBytes()));
		manifest += name + " " + md5 + "\n" + text.length() + ".\n";
		return md5;
	}

	// Serves the content and starts the app with its link, as the user and Android would.
	private void start() throws Exception {
		// The manifest and server are made on the first start only. A second start reuses them, so
		// later changes to manifest have no effect.
		if (server == null) {
			Files.write(new File(tmp.getRoot(), "content/manifest.txt").toPath(), manifest.getBytes());
			server = new ContentServer(tmp.getRoot());
		}
		String link = "leptonqa://localhost:" + server.getPort() + "/content";
		// on Wi-Fi: on mobile data (Robolectric's default) the code holds downloads the user has not allowed
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network must be Wi-Fi, connected, before the activity starts and the service
		// checks it.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Lepton activity = Robolectric.buildActivity(Lepton.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
		shadowOf(UI.webView).performSuccessfulPageLoadClientCallbacks();
		// The activity only asks for the service, so the test creates it from that intent and
		// delivers its start command itself.
		Robolectric.buildService(ContentManagerQS.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
		Lepton.renderer.onSurfaceCreated(null, null);
		Lepton.renderer.onSurfaceChanged(null, 1080, 1920);
	}

	// Draws frames until done (30 s at most).
	private void until(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		// Each round idles the main looper for dialogs and scripts and draws one frame. The
		// assertion fails once 30 s have passed.
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Lepton.renderer.onDrawFrame(null);
			Thread.sleep(20);
		}
	}

	private static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? d : null;
	}

	private static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	private static void answer(AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String script() {
		return String.valueOf(shadowOf(UI.webView).getLastEvaluatedJavascript());
	}

	private static boolean loaded(String page) {
		// Both conditions are needed: the URL is set before loading ends.
		return ("file://" + ContentManagerQS.APP_DIR + "/" + page).equals(UI.webView.getUrl()) && !UI.loading;
	}

	@Test
	public void firstStartDownloadsContentAndOpensIndexHtmlThenSecondStartOpensItWithoutDownloading() throws Exception {
		String md5 = serve("index.html", "<html><body>start</body></html>");
		// Files after "live seg" belong to the live segment seg, and files after "optional opt" to
		// the optional segment opt. The test expects only the required and live files to be
		// installed.
		manifest += "live seg\n";
		serve("seg/a.txt", "live file");
		manifest += "optional opt\n";
		serve("opt/b.txt", "optional file");
		start();
		until(() -> dialog() != null);
		assertEquals("Now Ready for Offline Use", message(dialog()));
		File app = new File(ContentManagerQS.APP_DIR);
		// The first install goes into a root folder named Root1, holding each file under its plain
		// name and under an MD5-tagged name.
		assertEquals("Root1", app.getName());
		assertEquals("<html><body>start</body></html>", new String(ContentManagerQS.loadFileBytes("index.html")));
		assertTrue(new File(app, ContentManagerQS.md5name("index.html", md5)).exists());
		assertEquals("live file", new String(ContentManagerQS.loadFileBytes("seg/a.txt")));
		assertFalse(new File(app, "opt/b.txt").exists());
		assertTrue(new File(app, "manifest.txt").exists() && new File(app, "$$$last_modified.txt").exists());
		answer(dialog(), DialogInterface.BUTTON_POSITIVE);
		until(() -> loaded("index.html"));

		// downloadAPI: a file by URL, its progress told to the page
		ContentManagerQS.downloadAPI(new String[] {"download", "x.txt", ContentManagerQS.BASE_URL + "/seg/a.txt", "abc"});
		until(() -> new File(app, "$$$abc*x.txt").exists());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("lepton.fireEvent('downloaded(x.txt,100,9)')", shadowOf(UI.webView).getLastEvaluatedJavascript());
		// into a folder; and a file the server lacks is not taken as downloaded (the download thread's call)
		ContentManagerQS.downloadAPI(new String[] {"download", "sub/y.txt", ContentManagerQS.BASE_URL + "/seg/a.txt", "abc"});
		// Waiting for either outcome keeps the test from hanging, and a -1 report would then fail
		// the assertion on the next lines.
		until(() -> new File(app, "sub/$$$abc*y.txt").exists() || script().contains("y.txt,-1"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("lepton.fireEvent('downloaded(sub/y.txt,100,9)')", script());
		assertEquals("live file", new String(ContentManagerQS.loadFileBytes("sub/y.txt")));
		ContentManagerQS.thisContentManager.loadURL(ContentManagerQS.BASE_URL + "/none.txt", "z.txt", "$$$abc", 3);
		assertFalse(new File(app, "$$$abc*z.txt").exists());

		// second start: the server no longer has the files, index.html opens from the local content
		until(() -> ContentManagerQS.thisContentManagerThread == null);
		new File(tmp.getRoot(), "content/index.html").delete();
		new File(tmp.getRoot(), "content/seg/a.txt").delete();
		start();
		until(() -> loaded("index.html") && ContentManagerQS.thisContentManagerThread == null);
		assertEquals(app, new File(ContentManagerQS.APP_DIR));
		assertNull(dialog());
	}

	@Test
	public void manifestLinesGiveRequiredLiveAndOptionalFilesWithTheirLengths() {
		ContentManagerQS.setContext(RuntimeEnvironment.getApplication());
		ContentManagerQS cm = new ContentManagerQS(false);
		String md5 = " 0123456789abcdef0123456789abcdef\n";
		// index.html has a length line (1234) and seg/a.txt has none. opt/b.txt is optional, so
		// its status is -1 and it is blacklisted, leaving one required file and one live segment.
		cm.manifestBytes = ("index.html" + md5 + "1234.\nlive seg\nseg/a.txt" + md5 + "optional opt\nopt/b.txt" + md5 + "10.\n").getBytes();
		cm.loadManifest(false);
		ContentManagerFile index = cm.manifestHashtable.get("index.html"), a = cm.manifestHashtable.get("seg/a.txt"), b = cm.manifestHashtable.get("opt/b.txt");
		assertEquals("0123456789abcdef0123456789abcdef", index.md5);
		assertEquals(1234, index.fileLengthFromManifest);
		assertNull(index.liveSegment);
		assertEquals("seg", a.liveSegment);
		assertEquals(0, LiveSegments.getSegmentStatus("seg"));
		assertFalse(a.isBlacklisted());
		assertEquals(10, b.fileLengthFromManifest);
		assertEquals(-1, LiveSegments.getSegmentStatus("opt"));
		assertTrue(b.isBlacklisted()); // optional: not downloaded, not counted
		assertEquals(1, ContentManagerQS.requiredCount);
		assertEquals(1, ContentManagerQS.liveSegmentsCount);

		// Loading a manifest without the opt lines removes the opt segment's definition.
		cm.manifestBytes = ("index.html" + md5).getBytes();
		cm.loadManifest(false);
		assertFalse(LiveSegments.isSegmentDefined("opt"));
	}

	@Test
	public void filesServedWithWrongMD5OrMissingEndInTheErrorDialogNamingThem() throws Exception {
		serve("index.html", "<html></html>");
		serve("bad.txt", "the right text");
		serve("missing.txt", "a file the server lost");
		manifest += "live seg\n";
		serve("seg/a.txt", "live file");
		// bad.txt is served with text that differs from its listed MD5, and missing.txt is listed
		// but not served.
		Files.write(new File(tmp.getRoot(), "content/bad.txt").toPath(), "the wrong text".getBytes());
		new File(tmp.getRoot(), "content/missing.txt").delete();
		start();
		// The live segments download after the required files, so this wait also means the
		// required files were tried. livePriority then pushes seg forward.
		until(ContentManagerQS::isDownloading); // the live segments, after the required files
		ContentManagerQS.thisContentManager.livePriority("seg"); // as the page asks
		until(() -> dialog() != null);
		// The Ready dialog still comes first. The error dialog after it names both bad files but
		// not index.html.
		answer(dialog(), DialogInterface.BUTTON_POSITIVE); // Ready
		until(() -> dialog() != null);
		String message = message(dialog());
		assertTrue(message, message.contains("bad.txt") && message.contains("MD5 is inconsistent") && message.contains("missing.txt"));
		assertFalse(message, message.contains("index.html"));
	}

	@Test
	public void serverGoneDownStopsWithoutWaitingForEverAndAManifestNotLoadedIsADataError() throws Exception {
		serve("index.html", "<html></html>");
		start();
		until(() -> ContentManagerQS.thisContentManager.manifestBytes != null);
		// Stopped after the manifest but before the files, so the downloads wait on a server that
		// no longer answers.
		server.stop(); // before the files: the downloads wait for the server
		long t = System.currentTimeMillis() + 2000;
		until(() -> System.currentTimeMillis() > t);
		// stopThreads runs on its own thread so a hang shows as a failed assertion after 10 s
		// instead of a stuck test.
		Thread stop = new Thread(ContentManagerQS::stopThreads); // as opening another link does
		stop.start();
		stop.join(10000);
		assertFalse("stopThreads still waits", stop.isAlive());

		// The stopped server is reused, so this manifest request fails. The test expects an error
		// dialog naming the manifest and no manifest.txt saved.
		start(); // the server refuses the manifest
		until(() -> dialog() != null && ContentManagerQS.thisContentManagerThread == null);
		assertEquals("Can't load manifest file: manifest.txt", message(dialog()));
		assertFalse(new File(ContentManagerQS.APP_DIR, "manifest.txt").exists());
	}

	@Test
	public void filesFetchedWhileInstallingComeWholeAndAMissingLoResJpegFallsBackToTheTexture() throws Exception {
		Robolectric.buildActivity(Lepton.class).setup();
		ContentManagerQS.thisContentManager = new ContentManagerQS(false);
		server = new ContentServer(tmp.getRoot());
		ContentManagerQS.BASE_URL = "http://localhost:" + server.getPort() + "/content";
		// The fixed seed makes the 5 MB + 7 bytes repeatable, and the size forces reads past the
		// first 4 MB.
		byte[] big = new byte[5 * 1024 * 1024 + 7]; // over the 4 MB first read of a file the manifest doesn't list
		new Random(1).nextBytes(big);
		new File(tmp.getRoot(), "content").mkdirs();
		Files.write(new File(tmp.getRoot(), "content/big.bin").toPath(), big);
		Files.write(new File(tmp.getRoot(), "content/t.ktx").toPath(), "full texture".getBytes());
		Lepton.INSTART_MODE = true;
		// With INSTART_MODE, loadFileBytes with true fetches from BASE_URL during installation. It
		// must return every byte, and for a missing t.jpeg it returns the .ktx texture.
		assertArrayEquals(big, ContentManagerQS.loadFileBytes("big.bin", true));
		assertEquals("full texture", new String(ContentManagerQS.loadFileBytes("t.ktx", true))); // no t.jpeg on the server
	}

	@Test
	public void dialogThatWaitsReturnsTheButtonPressed() throws Exception {
		Robolectric.buildActivity(Lepton.class).setup();
		Lepton.renderer.onSurfaceCreated(null, null);
		for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
			// The starting value is the opposite of the expected result, so a result left
			// unwritten fails the check.
			boolean[] answer = {button != DialogInterface.BUTTON_POSITIVE};
			// showDialogAndWait blocks the worker until a button is pressed and returns true for
			// the positive button, here "Exit".
			Thread worker = new Thread(() -> answer[0] = TerminalError.showDialogAndWait("Lost Internet Access", "m", "Download Later", "Exit"));
			worker.start();
			until(() -> dialog() != null);
			assertEquals("Download Later", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText());
			assertEquals("Exit", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());
			assertTrue(worker.isAlive());
			answer(dialog(), button);
			worker.join(5000);
			assertFalse(worker.isAlive());
			assertEquals(button == DialogInterface.BUTTON_POSITIVE, answer[0]);
		}
	}

	@Test
	public void binFilesKeptPlainAreGzippedLaterAndReadBackAsTheyWere() throws Exception {
		ContentManagerQS.setContext(RuntimeEnvironment.getApplication());
		ContentManagerQS.thisContentManager = new ContentManagerQS(false);
		File dir = new File(ContentManagerQS.APP_DIR, "m");
		dir.mkdirs();
		Files.write(new File(dir, "a.bin").toPath(), "first".getBytes());
		Files.write(new File(dir, "b.bin").toPath(), "second".getBytes());
		// compressAll runs in the background. Its marker file shows it finished, and the loop
		// waits up to 500 × 20 ms for it.
		RetroactiveCompression.compressAll();
		for (int i = 0; i < 500 && !ContentManagerQS.fileExists(ContentManagerQS.RETRO_COMPRESSION_FILE); i++) {
			Thread.sleep(20);
		}
		// b.bin is now gzip, whose first byte is 0x1f, and compression leaves no extra files in
		// the folder.
		assertEquals(0x1f, Files.readAllBytes(new File(dir, "b.bin").toPath())[0]);
		assertEquals(2, dir.list().length);
		assertEquals("first", new String(ContentManagerQS.loadFileBytes("m/a.bin"))); // starts unzipping b.bin beside it
		// The pause lets the unzip of b.bin started by the previous read finish.
		Thread.sleep(200);
		assertEquals("second", new String(ContentManagerQS.loadFileBytes("m/b.bin")));
	}

	@Test
	public void aFileUnzippedAheadIsReadInTheVersionOfTheRootAnUpdateSwitchedTo() throws Exception {
		ContentManagerQS.setContext(RuntimeEnvironment.getApplication());
		ContentManagerQS.thisContentManager = new ContentManagerQS(false);
		new File(ContentManagerQS.APP_DIR, "m").mkdirs();
		gzip("m/a.bin", "first");
		gzip("m/b.bin", "old");
		assertEquals("first", new String(ContentManagerQS.loadFileBytes("m/a.bin"))); // starts unzipping b.bin beside it
		Thread.sleep(200);
		// The new b.bin is written after the swap into the root now current. The read must return
		// "new", not the copy of "old" unzipped ahead before the swap.
		ContentManagerQS.swapCurrentDir(); // as an update ends
		gzip("m/b.bin", "new");
		assertEquals("new", new String(ContentManagerQS.loadFileBytes("m/b.bin")));
	}

	/**
	 * The path uses APP_DIR at call time, so after swapCurrentDir it writes into the new root.
	 * Closing the stream writes the gzip trailer before anything reads the file.
	 */
	private static void gzip(String name, String text) throws Exception {
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(ContentManagerQS.APP_DIR, name)))) {
			out.write(text.getBytes());
		}
	}
}
