/*
 * Runs SpeechEngineJava's record and play calls on a single worker thread with no Looper, as the
 * engine's GL thread is, and checks CCAudioRecorder's sample converters directly. The engine's
 * callbacks into native code appear as log lines tagged SpeechNative; nativeLog and await read
 * them and are shared with SpeechHttpTest. The microphone is a ShadowAudioRecord source that
 * returns a chosen number of silent and tone reads. Every media file reports a 500 ms duration
 * with no preparation delay, so idling the main Looper past 500 ms finishes playback.
 * GameHost.launch runs before every test.
 */
package org.cocos2dx.extensions.speech;

import android.os.Looper;

import com.game.GameHost;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Voice record and play, called as the engine does from its GL thread (a thread with no Looper). */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

	/**
	 * Static, so one worker thread serves all tests; executor threads have no Looper unless one is
	 * prepared.
	 */
	private static final ExecutorService GL = Executors.newSingleThreadExecutor();
	private File dir;

	private static <T> T onGl(Callable<T> call) throws Exception {
		// get blocks until the call finishes and rethrows any failure wrapped in an
		// ExecutionException.
		return GL.submit(call).get();
	}

	static List<String> nativeLog() {
		List<String> out = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SpeechNative")) {
			out.add(item.msg);
		}
		return out;
	}

	static boolean await(String prefix) throws Exception {
		// Polls for up to 5000 ms for a line starting with the prefix and returns whether one
		// appeared.
		return GameHost.await(5000, () -> nativeLog().stream().anyMatch(line -> line.startsWith(prefix)));
	}

	/** The microphone: reads give silence for the first calls, then a tone, then silence. */
	private static void microphone(final int silentReads, final int toneReads) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Counts reads over the source's whole life. With silentReads 3 and toneReads 5, reads
			// 1 to 3 are zeros, reads 4 to 8 carry the tone, and reads from 9 on are zeros again.
			int reads = 0;

			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				reads++;
				for (int i = 0; i < sizeInBytes; i++) {
					// Tone bytes run from 1 to 7 and are never zero, so any tone read differs from
					// silence.
					audioData[offsetInBytes + i] = reads > silentReads && reads <= silentReads + toneReads ? (byte) (i % 7 + 1) : 0;
				}
				// Every read fills the whole requested size.
				return sizeInBytes;
			}
		});
	}

	private static boolean playing() throws Exception {
		// Reads the private player field by name, so renaming that field in SpeechEngineJava
		// breaks this helper.
		java.lang.reflect.Field player = SpeechEngineJava.class.getDeclaredField("player");
		player.setAccessible(true);
		return ((CCAudioPlayer) player.get(SpeechEngineJava.getInstance())).isPlaying();
	}

	@Before
	public void setUp() {
		GameHost.launch();
		dir = RuntimeEnvironment.getApplication().getFilesDir();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	@Test
	public void recordSavesTheVoiceAndPlayDecodesOnceAndEnds() throws Exception {
		microphone(3, 5);
		final String path = new File(dir, "voice1.amr").getPath();
		assertEquals(0, (int) onGl(() -> SpeechEngineJava.static_startRecord(path)));
		// Recording reports data in 512-byte pieces; the pause lets more tone reads arrive before
		// stopping.
		assertTrue(await("onRecordData(512 bytes, "));
		Thread.sleep(50);
		// 1 ends the recording and saves it.
		assertEquals(0, (int) onGl(() -> SpeechEngineJava.static_endRecord(1)));
		assertTrue(await("onRecordSave(" + path + ")"));
		byte[] saved = Files.readAllBytes(new File(path).toPath());
		// The saved file is RIFF (WAV) data despite its .amr name. The first sample byte after the
		// 44-byte header is non-zero, so the data does not open with the leading silent reads.
		assertEquals("RIFF", new String(saved, 0, 4));
		assertTrue(saved[44] != 0);

		assertEquals(0, (int) onGl(() -> SpeechEngineJava.static_startPlay(path)));
		// Playing writes a decoded copy next to the file, with .wav appended to its name.
		assertTrue(new File(path + ".wav").exists());
		// Idling 600 ms passes the 500 ms duration, so playback ends and onPlayEnd is reported.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(nativeLog().contains("onPlayEnd()"));
		onGl(() -> SpeechEngineJava.static_startPlay(path));
		// The second play reuses the .wav copy, so the decode step is logged only once.
		long decodes = nativeLog().stream().filter(l -> l.startsWith("changeEncAmrToPcmAndSave")).count();
		assertEquals(1, decodes);
	}

	@Test
	public void silentRecordingSavesNothing() throws Exception {
		// The microphone never produces tone, so ending with save still writes no file and sends
		// no callback at all.
		microphone(Integer.MAX_VALUE, 0);
		final String path = new File(dir, "silent.amr").getPath();
		onGl(() -> SpeechEngineJava.static_startRecord(path));
		Thread.sleep(200);
		onGl(() -> SpeechEngineJava.static_endRecord(1));
		Thread.sleep(200);
		assertFalse(new File(path).exists());
		assertTrue(nativeLog().toString(), nativeLog().isEmpty());
	}

	@Test
	public void cancelledRecordingSavesNothing() throws Exception {
		microphone(0, Integer.MAX_VALUE);
		final String path = new File(dir, "cancelled.amr").getPath();
		onGl(() -> SpeechEngineJava.static_startRecord(path));
		assertTrue(await("onRecordData(512 bytes, "));
		// 0 ends without saving, even after tone data was reported.
		onGl(() -> SpeechEngineJava.static_endRecord(0));
		Thread.sleep(200);
		assertFalse(new File(path).exists());
		assertFalse(nativeLog().stream().anyMatch(line -> line.startsWith("onRecordSave")));
	}

	@Test
	public void aStopRightAfterTheStartEndsTheRecording() throws Exception {
		microphone(0, Integer.MAX_VALUE);
		final String path = new File(dir, "short.amr").getPath();
		// Start and stop run in one task on the worker thread; after 300 ms the log must stop
		// growing, which shows the recording really ended.
		onGl(() -> SpeechEngineJava.static_startRecord(path) + SpeechEngineJava.static_endRecord(1));
		Thread.sleep(300);
		int heard = nativeLog().size();
		Thread.sleep(200);
		assertEquals(heard, nativeLog().size());
	}

	@Test
	public void playAgainStopsIt_endPlayStops_settingsAndUnsupportedCalls() throws Exception {
		final File wav = new File(dir, "clip.wav");
		// 64 zero bytes are enough, since the media shadow supplies the duration.
		Files.write(wav.toPath(), new byte[64]);
		onGl(() -> SpeechEngineJava.static_startPlay(wav.getPath()));
		assertTrue(playing());
		// Starting the same file while it plays stops it and still returns 0; the next start plays
		// again.
		assertEquals(0, (int) onGl(() -> SpeechEngineJava.static_startPlay(wav.getPath())));
		assertFalse(playing());
		onGl(() -> SpeechEngineJava.static_startPlay(wav.getPath()));
		assertEquals(0, (int) onGl(() -> SpeechEngineJava.static_endPlay()));
		assertFalse(playing());

		// Volume and time limit are set and read back on the worker thread.
		onGl(() -> { SpeechEngineJava.static_setPlayVolume(0.25f); SpeechEngineJava.static_setRecordTimeLimit(30); return null; });
		assertEquals(0.25f, onGl(SpeechEngineJava::static_getPlayVolume), 0f);
		assertEquals(30, (int) onGl(SpeechEngineJava::static_getRecordTimeLimit));
		// Pause and restart are not supported and return -1, while the permission request returns
		// 0; these are called directly on the test thread.
		assertEquals(-1, SpeechEngineJava.static_pauseRecord());
		assertEquals(-1, SpeechEngineJava.static_restartRecord());
		assertEquals(-1, SpeechEngineJava.static_pausePlay());
		assertEquals(-1, SpeechEngineJava.static_restartPlay());
		assertEquals(0, SpeechEngineJava.static_requestRecordPermission());
	}

	@Test
	public void sampleConverters() {
		byte[] pcm16k = {1, 2, 3, 4, 5, 6, 7, 8};
		// At 16000 Hz every other two-byte sample is kept, so {1,2} {3,4} {5,6} {7,8} becomes
		// {1,2} {5,6}. At 4000 Hz each sample is written twice, and 8000 Hz data comes back
		// unchanged.
		assertArrayEquals(new byte[] {1, 2, 5, 6}, CCAudioRecorder.transform16BitDataTo8000Hz(pcm16k, 16000));
		assertArrayEquals(new byte[] {1, 2, 1, 2, 3, 4, 3, 4}, CCAudioRecorder.transform16BitDataTo8000Hz(new byte[] {1, 2, 3, 4}, 4000));
		assertArrayEquals(pcm16k, CCAudioRecorder.transform16BitDataTo8000Hz(pcm16k, 8000));
		// An unsupported rate such as 11025 and empty input both give null.
		assertNull(CCAudioRecorder.transform16BitDataTo8000Hz(pcm16k, 11025));
		assertNull(CCAudioRecorder.transform16BitDataTo8000Hz(new byte[0], 8000));
		// 8-bit unsigned samples become 16-bit little-endian samples with the value minus 128 as
		// the high byte: 255 gives 0x7F, 0 gives 0x80 and 128 gives 0.
		assertArrayEquals(new byte[] {0, 0x7F, 0, (byte) 0x80, 0, 0}, CCAudioRecorder.tansform8BitTo16Bit(new byte[] {(byte) 255, 0, (byte) 128}));
		assertArrayEquals(new byte[] {0, 0x7F}, CCAudioRecorder.tansformDataTo8000Hz16Bit(new byte[] {(byte) 255}, 8000, 8));
		// A bit depth of 24 is not handled and gives null.
		assertNull(CCAudioRecorder.tansformDataTo8000Hz16Bit(pcm16k, 8000, 24));
		// The same data counts as silence with a second argument of 2 but not with 10.
		assertTrue(CCAudioRecorder.isSilence(new byte[] {0, 0, 5}, 2));
		assertFalse(CCAudioRecorder.isSilence(new byte[] {0, 0, 5}, 10));
	}
}
