/*
 * Exercises voice file upload and download through SpeechHttpEngineJava and MyHttp.uploadAudio
 * against StubServer. StubServer stores an upload in the served folder, named by the file's MD5,
 * and serves it back under /voice/. Engine calls return a status at once and report progress later
 * as SpeechNative log lines, which are read with SpeechTest.await and SpeechTest.nativeLog. Voice
 * files are random bytes seeded by their size, so a given size always yields the same content and
 * MD5.
 */
package org.cocos2dx.extensions.speech;

import com.miratra.HttpUploadInfo;
import com.miratra.MapFile;
import com.miratra.MyHttp;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Voice upload and download against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class SpeechHttpTest {

	private HttpServer server;
	private File served;
	private File dir;
	private String url;

	@Before
	public void setUp() throws Exception {
		dir = RuntimeEnvironment.getApplication().getFilesDir();
		served = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice");
		// Port 0 picks a free port, which is read back to build the upload URL.
		server = StubServer.start(0, served);
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/voice/";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private File voice(String name, int size) throws Exception {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		File file = new File(dir, name);
		Files.write(file.toPath(), data);
		return file;
	}

	private static String md5(File file) {
		return com.miratra.CCMD5.getFileMD5(file);
	}

	@Test
	public void uploadSendsEveryChunkThenDownloadBringsItBack() throws Exception {
		File file = voice("up.amr", 200 * 1024);
		// 0 means the upload was started, and progress 100 with the MD5 as the name marks the end.
		// The 32 line is a partial step: 65536 of 204800 bytes is 32 percent.
		assertEquals(0, SpeechHttpEngineJava.static_upload(file.getPath(), url, 5000));
		String name = md5(file);
		assertTrue(SpeechTest.await("onUpload(" + file.getPath() + ", 100, " + name + ")"));
		assertTrue(SpeechTest.nativeLog().contains("onUpload(" + file.getPath() + ", 32, )"));
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(served, name).toPath()));

		File back = new File(dir, "back.amr");
		// Downloads by the MD5 name that the upload reported.
		assertEquals(0, SpeechHttpEngineJava.static_download(back.getPath(), url + name, 5000));
		assertTrue(SpeechTest.await("onDownload(" + back.getPath() + ", 100)"));
		// The short pause gives a duplicate completion line time to appear, so counting exactly
		// one shows that completion is reported once.
		Thread.sleep(100);
		assertEquals(1, SpeechTest.nativeLog().stream().filter(("onDownload(" + back.getPath() + ", 100)")::equals).count());
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(back.toPath()));
	}

	@Test
	public void aLongAnswerKeepsACharacterSplitBetweenReads() throws Exception {
		// 1023 ASCII bytes plus two three-byte UTF-8 characters make 1029 bytes. The first
		// character's bytes sit at positions 1023 to 1025 and cross a 1024-byte read boundary, so
		// decoding each read on its own would break it.
		String answer = new String(new char[1023]).replace('\0', 'a') + "语音";
		server.createContext("/long/", exchange -> {
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			// The request body is read to the end before the reply is sent.
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		File file = voice("long.amr", 1024);
		// false asks for a plain upload rather than a range upload, and a null progress listener
		// must be accepted.
		assertEquals(answer, MyHttp.uploadAudio(url.replace("/voice/", "/long/"), false, new HttpUploadInfo(file.getPath()), null, 5000));
	}

	@Test
	public void uploadErrors() throws Exception {
		// Empty path and empty URL are rejected synchronously with -1005 and -1006; the URL code
		// comes back even though x.amr does not exist.
		assertEquals(-1005, SpeechHttpEngineJava.static_upload("", url, 5000));
		assertEquals(-1006, SpeechHttpEngineJava.static_upload(new File(dir, "x.amr").getPath(), "", 5000));

		// One byte over 1 MiB is refused asynchronously with progress -4.
		File big = voice("big.amr", 1024 * 1024 + 1);
		SpeechHttpEngineJava.static_upload(big.getPath(), url, 5000);
		assertTrue(SpeechTest.await("onUpload(" + big.getPath() + ", -4, )"));

		String missing = new File(dir, "missing.amr").getPath();
		SpeechHttpEngineJava.static_upload(missing, url, 5000);
		assertTrue(SpeechTest.await("onUpload(" + missing + ", -1000, )"));
		// Called directly, the same missing file gives the text "1101," instead of a numeric code.
		assertEquals("1101,", MyHttp.uploadAudio(url, true, new HttpUploadInfo(missing), null, 5000));
	}

	@Test
	public void rangeUploadResumesFromTheBreakpointAndDeletesIt() throws Exception {
		File file = voice("resume.amr", 150 * 1024);
		// A breakpoint file in the same folder, named after the voice file plus .brk and holding
		// rangestart 65536, makes the range upload resume at that byte.
		MapFile brk = new MapFile(dir.getPath() + "/", "resume.amr.brk");
		brk.insertValueAndSave("rangestart", "65536");
		final List<Integer> offsets = new ArrayList<Integer>();
		// The first progress value is the resume offset, and a finished upload deletes the
		// breakpoint file.
		String response = MyHttp.uploadAudio(url, true, new HttpUploadInfo(file.getPath()), (current, total) -> offsets.add(current), 5000);
		assertEquals("{\"code\":0,\"data\":\"" + md5(file) + "\"}", response);
		assertEquals(65536, (int) offsets.get(0));
		assertFalse(new File(dir, "resume.amr.brk").exists());
		byte[] sent = Files.readAllBytes(new File(served, md5(file)).toPath());
		byte[] all = Files.readAllBytes(file.toPath());
		assertEquals(all.length, sent.length);
		// The server's copy has the full length, but only the bytes from the offset on were sent,
		// so its start is zero while its last byte matches the source.
		assertEquals(0, sent[0]);
		assertEquals(all[all.length - 1], sent[sent.length - 1]);
	}

	@Test
	public void downloadFromNoServerFails() throws Exception {
		// Binding port 0 and then closing the socket leaves a port with nothing listening, so the
		// connection fails and the download reports -1.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		File target = new File(dir, "none.amr");
		SpeechHttpEngineJava.static_download(target.getPath(), "http://127.0.0.1:" + port + "/voice/x", 2000);
		assertTrue(SpeechTest.await("onDownload(" + target.getPath() + ", -1)"));
		File missing = new File(dir, "missing.amr");
		// A path the server does not hold also ends in -1.
		SpeechHttpEngineJava.static_download(missing.getPath(), url + "nothing", 2000);
		assertTrue(SpeechTest.await("onDownload(" + missing.getPath() + ", -1)"));
	}
}
