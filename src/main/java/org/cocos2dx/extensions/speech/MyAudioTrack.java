/*
 * Wraps a streaming AudioTrack on the music stream. The constructor only stores the format. init
 * builds the track with the minimum buffer size and starts it, so each block written through
 * playAudioTrack is heard as it arrives. release stops and frees the track and clears the
 * reference, so setVolume and release do nothing until the next init.
 */
package org.cocos2dx.extensions.speech;

import android.media.AudioTrack;
import android.util.Log;

public class MyAudioTrack {
	public MyAudioTrack(int frequency, int channel, int sampBit) {
		mFrequency = frequency;
		mChannel = channel;
		mSampBit = sampBit;
	}

	// 初始化AudioTrack
	public void init() {
		// Calling init again frees the previous track before building a new one.
		if (mAudioTrack != null)
			release();

		// 音频流类型
		int streamType = android.media.AudioManager.STREAM_MUSIC;
		int mode = AudioTrack.MODE_STREAM;

		mAudioTrack = new AudioTrack(streamType, mFrequency,
				mChannel, mSampBit, getPrimePlaySize(), mode);
		mAudioTrack.play();
	}

	public void release() {
		if (mAudioTrack != null) {
			mAudioTrack.stop();
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}
	
	public void setVolume(float rate) {
		if (mAudioTrack != null) {
			mAudioTrack.setStereoVolume(rate, rate);
		}
	}

	// 播放音频流
	public int playAudioTrack(byte[] data, int offset, int length) {
		// Empty input is skipped; the result is always 0, and a write before init throws a
		// NullPointerException that is caught and only logged.
		if (data == null || data.length == 0)
			return 0;

		try {
			//從哪開始，播放多長
			mAudioTrack.write(data, offset, length);
		} catch (Exception e) {
			Log.i("MyAudioTrack", "catch exception");
		}

		return 0;
	}

	// 得到音频需要缓存的最小值
	public int getPrimePlaySize() {  
		int primePlaySize = AudioTrack.getMinBufferSize(mFrequency, mChannel,
				mSampBit);
		return primePlaySize;
	}

	int mFrequency;

	int mChannel;

	int mSampBit;

	AudioTrack mAudioTrack = null;
}
