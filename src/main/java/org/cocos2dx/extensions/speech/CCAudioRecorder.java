/*
 * Records 8000 Hz 16-bit mono microphone audio on a new thread for each startRecord call. Each
 * non-silent buffer is passed straight to the native engine through onRecordData and also
 * collected in a ReadBuffer. When the loop ends, SaveThread hands the whole capture to a native
 * AMR encoder and then reports onRecordSave. The volatile isRecording flag is the only link
 * between the caller and the recording thread: startRecord sets it, stop clears it, and isNeedSave
 * is read once the loop ends to decide whether to save.
 */
package org.cocos2dx.extensions.speech;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.miratra.ReadBuffer;

public class CCAudioRecorder implements Handler.Callback {
	private static final String TAG = "AudioRecorder";
	private String path = "";

	volatile boolean isRecording = false;

	/**
	 * Nonzero means save when recording ends; endRecord sets it just before stop.
	 */
	int isNeedSave = 1;


	
    private static int SAMPLE_RATE_IN_HZ = 8000;

    
    private Handler handler;   
	public CCAudioRecorder() {
		super();
		// Gives the constructing thread a Looper, which Handler(this) needs; Looper.prepare throws
		// if that thread already has one.
		Looper.prepare();
		handler = new Handler(this);
	}

	public void setNeedSave(int isNeedSave) {
		this.isNeedSave = isNeedSave;
	}

	/**
	 * This only clears the flag. The recording thread leaves its loop after its current read
	 * returns, then saves unless setNeedSave(0) cancelled the recording.
	 */
	public int stop() {
		isRecording = false;
		return 0;
	}

	/**
	 * Resamples 16-bit PCM to 8000 Hz. At 16000 Hz, the first sample of each pair is kept, so
	 * samples s0 s1 s2 s3 become s0 s2, and the length must be a multiple of 4. At 4000 Hz, each
	 * sample is doubled, so s0 s1 becomes s0 s0 s1 s1. Any other rate returns null.
	 */
	public static byte[] transform16BitDataTo8000Hz(byte[] data,
			int sampleRateInHz) {
		if (data == null || data.length <= 0)
			return null;
		if (sampleRateInHz == 8000) {
			return data;
		} else if (sampleRateInHz == 16000) {
			int length = data.length;
			byte destData[] = new byte[length / 2];
			for (int i = 0; i < length; i = i + 4) {
				destData[i / 2] = data[i];
				destData[i / 2 + 1] = data[i + 1];
			}
			return destData;
		} else if (sampleRateInHz == 4000) {
			int length = data.length * 2;
			byte destData[] = new byte[length];
			for (int i = 0; i < data.length; i = i + 2) {
				destData[i * 2] = data[i];
				destData[i * 2 + 1] = data[i + 1];
				destData[i * 2 + 2] = data[i];
				destData[i * 2 + 3] = data[i + 1];
			}
			return destData;
		}
		return null;
	}

	/**
	 * Converts unsigned 8-bit samples centered on 128 to signed 16-bit little-endian. For example,
	 * 0xFF becomes 127, shifted to 0x7F00, stored as 00 7F; 0x00 becomes -128, shifted to 0x8000,
	 * stored as 00 80.
	 */
	public static byte[] tansform8BitTo16Bit(byte[] data) {
		if (data == null || data.length <= 0)
			return null;
		byte destData[] = new byte[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// 取出数值代入short值中，最高位取符号位，左移8为相当于乘以256（）
			short sdata = (short) (data[i] & 0xFF);
			sdata = (short) (sdata - 128);
			short value = (short) (sdata << 8);
			destData[i * 2] = (byte) (value & 0xff);
			// 取高8位
			destData[i * 2 + 1] = (byte) ((value & 0xff00) >> 8 & 0xFF);
		}
		return destData;
	}

	public static byte[] tansformDataTo8000Hz16Bit(byte[] data,
			int sampleRateInHz, int sampleSizeInBits) {
		if (sampleSizeInBits == 16)
			return transform16BitDataTo8000Hz(data, sampleRateInHz);
		else if (sampleSizeInBits == 8)
			return transform16BitDataTo8000Hz(tansform8BitTo16Bit(data),
					sampleRateInHz);
		return null;
	}

	/**
	 * Silence here means every byte in the first min(length, data.length) bytes is exactly zero.
	 */
	public static boolean isSilence(byte[] data, int length) {
		int effectLen = length > data.length ? data.length : length;

		for (int i = 0; i < effectLen; i++) {
			if (data[i] != 0) {
				return false;
			}
		}
		return true;
	}

	public int startRecord(String path) {
		this.path = path;
		// Set before the thread starts, so a stop() that comes first is not overwritten.
		isRecording = true;

		new Thread() {
			public void run() {
				try {
					_dorun();
				} catch (Exception e) {
					Log.d(TAG, "run " + e.getMessage());
					e.printStackTrace();
				}
			};

			private void _dorun() {
				int bufferRead = 0;
				int buffersize = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT);

				AudioRecord mAudioRecorder = new AudioRecord(
						MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, buffersize);

				// 512 bytes holds 256 samples, which is 32 ms of 8000 Hz 16-bit mono audio.
				byte[] buffer = new byte[512];

				boolean startRecord = true;
				try {
					// If the recorder failed to initialize, recording is not started; reads then
					// return a negative error code, which is only logged.
					if (mAudioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
						mAudioRecorder.startRecording();
						
						Log.d(TAG, "_dorun " + mAudioRecorder.getState());
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				ReadBuffer rb = new ReadBuffer();
				while (isRecording) {
					bufferRead = mAudioRecorder.read(buffer, 0, buffer.length);

					// 跳过录音开始时的静音数据
					if (startRecord) {
						if (bufferRead > 0) {
							if (isSilence(buffer, bufferRead))
								continue;
							startRecord = false;
						}
					}

					if (bufferRead > 0) {
						rb.readBytes(buffer, bufferRead);
						// The length factor is 1 at 8000 Hz, so the engine receives exactly the
						// bytes read.
						SpeechEngineJava.getInstance().onRecordData(buffer, bufferRead * SAMPLE_RATE_IN_HZ / 8000, null);
					} else
						Log.d(TAG, "mAudioRecorder.read " + bufferRead
								+ " bytes");
				}
				// Conversion at 8000 Hz 16-bit returns the bytes unchanged. Saving happens only if
				// some non-silent data was captured and the recording was not cancelled.
				byte[] alldata = rb.getbytesfill();
				if (alldata.length > 0 && isNeedSave != 0) {
					byte pcmdb[] = tansformDataTo8000Hz16Bit(alldata,
							SAMPLE_RATE_IN_HZ, 16);
					new SaveThread(pcmdb, pcmdb.length, path).start();
				}
				// Released only after the loop exits, so the microphone stays held until stop is
				// called.
				mAudioRecorder.release();
				
			}

		}.start();
		return 0;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Returning false lets the Handler also run its own handleMessage.
	 */
	@Override
	public boolean handleMessage(Message msg) {
	    if (msg.what == 0) {
			byte[] data = (byte[]) msg.obj;
			SpeechEngineJava.getInstance().onRecordData(data, msg.arg1, null);
		}
		return false;
	}
	
	/**
	 * Runs the native PCM-to-AMR encoding off the recording thread, then reports the saved path.
	 */
	class SaveThread extends Thread {
		byte[] data;
		int len;
		String path;


		public SaveThread(byte[] data, int len, String path) {
			this.data = data;
			this.len = len;
			this.path = path;
		}

		public void run() {
			if (data == null) {
				return;
			}
			
			int length = data.length;
			SpeechEngineJava.getInstance().changePcmDataToEncAmrAndSave(data, length, path);
			SpeechEngineJava.getInstance().onRecordSave(path);
		}
	}
}
