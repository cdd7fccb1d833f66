/*
 * Checks the mini download path end to end against a local HTTP server serving files from the
 * cache directory. A list file names each file with the first eight hex digits of its MD5.
 * GameActivity.startMiniDownload checks free storage, then fetches and verifies the entries into
 * the save folder and rewrites the list afterward. addAImageDownload reports finished images to
 * the engine on the main thread. Every test starts the game in setUp, and tearDown stops the
 * download before the server, so no worker keeps requesting from a closed port.
 */
package com.miratra;

import android.os.Looper;
import android.os.StatFs;

import com.game.GameActivity;
import com.game.GameHost;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Mini image downloads: GameActivity, the bound MyDownloadService and the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class MiniDownloadTest {

	private HttpServer server;
	private File served;
	private File save;

	@Before
	public void setUp() throws Exception {
		GameHost.launch();
		served = new File(RuntimeEnvironment.getApplication().getCacheDir(), "served");
		save = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Resources/img/");
		save.mkdirs();
		// Port 0 lets the system pick a free port; the real port is read back from the server when
		// building the URL root.
		server = StubServer.start(0, served);
	}

	@After
	public void tearDown() {
		GameActivity.stopMiniDownload();
		server.stop(0);
	}

	/**
	 * Returns the checksum in the form the list expects: the first eight hex digits of the served
	 * file's MD5.
	 */
	private String serve(String path, String content) throws Exception {
		File file = new File(served, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return CCMD5.getFileMD5(file).substring(0, 8);
	}

	/**
	 * Waits for the file to appear, bounded by 5000, then pauses briefly and drains the main
	 * looper so posted engine callbacks have run.
	 */
	private boolean await(File file) throws Exception {
		GameHost.await(5000, file::exists);
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		return file.exists();
	}

	@Test
	public void listAndPriorityImagesArriveChecked() throws Exception {
		File list = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dlfiles.lst");
		// The list is a version line and an entry count, then one "path:checksum" entry per line.
		// Numeric names such as 1001 are served and saved under mini/.
		String lines = "ver1.0\n4\n"
				+ "ui/bg.png:" + serve("ui/bg.png", "background") + "\n"
				+ "1001:" + serve("mini/1001", "head 1001") + "\n"
				+ "bad.png:00000000\n"
				+ "2002:" + serve("mini/2002", "head 2002") + "\n";
		// bad.png is served with content that does not match its listed checksum, so it must not
		// be kept.
		serve("bad.png", "tampered");
		Files.write(list.toPath(), lines.getBytes(StandardCharsets.UTF_8));
		String urlRoot = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

		// 1000 available blocks is far more than the 1 requested at the end of startMiniDownload,
		// so the space check passes.
		ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1000, 1000, 1000);
		assertTrue(GameActivity.startMiniDownload(2, list.getPath(), urlRoot, save.getPath() + "/", 1));
		// Queues 2002 with the flag set; the engine is told its given name once it arrives.
		GameActivity.addAImageDownload(2002, "head_2002.png", true);
		assertTrue(await(new File(save, "ui/bg.png")));
		assertTrue(await(new File(save, "mini/1001")));
		assertTrue(await(new File(save, "mini/2002")));
		assertEquals("head 2002", new String(Files.readAllBytes(new File(save, "mini/2002").toPath()), StandardCharsets.UTF_8));
		assertFalse(new File(save, "bad.png").exists());
		assertTrue(GameHost.engine().contains("nativeDownloadAImage(head_2002.png)"));
		// After a run, the list keeps its version line but is no longer byte-for-byte the
		// original.
		String rewritten = new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8);
		assertTrue(rewritten, rewritten.startsWith("ver1.0\n") && !rewritten.equals(lines));

		// 1001 is already on disk, so after one main-looper pass the engine has already been told
		// head_1001.png is ready.
		GameActivity.addAImageDownload(1001, "head_1001.png", false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(GameHost.engine().contains("nativeDownloadAImage(head_1001.png)"));
	}

	@Test
	public void aStalledImageIsGivenUp() throws Exception {
		File list = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dlfiles.lst");
		Files.write(list.toPath(), "ver1.0\n1\nslow.png:00000000\n".getBytes(StandardCharsets.UTF_8));
		ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1000, 1000, 1000);
		// Serves by hand: the accept waits at most five seconds for the downloader to connect, or
		// the test fails.
		try (ServerSocket stalled = new ServerSocket(0)) {
			stalled.setSoTimeout(5000);
			assertTrue(GameActivity.startMiniDownload(1, list.getPath(), "http://127.0.0.1:" + stalled.getLocalPort() + "/", save.getPath() + "/", 1));
			try (Socket worker = stalled.accept()) {
				// Promises 100000 bytes but sends ten, then goes silent.
				worker.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n0123456789".getBytes(StandardCharsets.UTF_8));
				worker.setSoTimeout(30000);
				InputStream in = worker.getInputStream();
				// Reads until the downloader closes the connection. If it has not given up within
				// the 30-second read timeout, the read throws and the test fails.
				while (in.read() != -1) {
				}
			}
		}
	}

	@Test
	public void shortStorageShowsTheDialogAndRefuses() {
		String files = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
		// Only 10 free blocks, so the available-bytes figure read next is small.
		ShadowStatFs.registerStats(files, 100, 10, 10);
		long free = new StatFs(files).getAvailableBytes();
		// Requires one more byte than is available, so the download is refused before any list is
		// read.
		assertFalse(GameActivity.startMiniDownload(1, "none.lst", "http://127.0.0.1/", save.getPath() + "/", (int) free + 1));
		shadowOf(Looper.getMainLooper()).idle();
		// The refusal shows its error dialog through the engine, and a real dialog is left
		// showing.
		assertTrue(GameHost.engine().toString(), GameHost.engine().contains("showDialogAndExit(错误, 手机存储空间不足，请清理后再进入游戏。)"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
