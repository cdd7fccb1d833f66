/*
 * Stand-in for the C++ game's side of SpeechEngineJava (part of the engine stand-in): a
 * Robolectric shadow of its native methods. Each logs its name and arguments under the tag
 * "SpeechNative". No AMR codec is written: changePcmDataToEncAmrAndSave saves the PCM (8000 Hz
 * mono 16-bit) as a WAV file, and changeEncAmrToPcmAndSave copies the file, so a recording made
 * here plays back.
 */
package org.cocos2dx.extensions.speech;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SpeechEngineJava.class)
public class ShadowSpeechEngineJava {

	static final String TAG = "SpeechNative";

	@Implementation
	protected void onRequestRecordPermission(int code) {
		Log.d(TAG, "onRequestRecordPermission(" + code + ")");
	}

	@Implementation
	protected void onRecordData(byte[] data, int length, byte[] phones) {
		int nonZero = 0;
		for (int i = 0; i < length; i++) {
			nonZero += data[i] != 0 ? 1 : 0;
		}
		Log.d(TAG, "onRecordData(" + length + " bytes, " + nonZero + " non-zero, " + phones + ")");
	}

	@Implementation
	protected void onRecordSave(String filePath) {
		Log.d(TAG, "onRecordSave(" + filePath + ")");
	}

	@Implementation
	protected void onPlayEnd() {
		Log.d(TAG, "onPlayEnd()");
	}

	@Implementation
	protected void changeEncAmrToPcmAndSave(String amrPath, String pcmPath) throws IOException {
		Log.d(TAG, "changeEncAmrToPcmAndSave(" + amrPath + ", " + pcmPath + ")");
		Files.copy(Paths.get(amrPath), Paths.get(pcmPath), StandardCopyOption.REPLACE_EXISTING);
	}

	@Implementation
	protected void changePcmDataToEncAmrAndSave(byte[] pcmData, int len, String amrPath) throws IOException {
		Log.d(TAG, "changePcmDataToEncAmrAndSave(" + len + " bytes, " + amrPath + ")");
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes()).putInt(36 + len).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
				.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(len);
		try (FileOutputStream out = new FileOutputStream(amrPath)) {
			out.write(header.array());
			out.write(pcmData, 0, len);
		}
	}
}
