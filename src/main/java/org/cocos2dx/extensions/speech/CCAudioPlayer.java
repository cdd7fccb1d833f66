/*
 * Plays speech files through one reused MediaPlayer, and raw PCM files through a new MyAudioTrack
 * fed by a worker thread. Before each MediaPlayer file, playAudio broadcasts a pause to other
 * music apps and records in flagIsPause whether music was active. continuePlay is called on
 * completion, on endPlay and on a repeat toggle; it sends a togglepause broadcast only while that
 * flag is set, then clears it, so music is resumed once per pause. The volume is static and is
 * applied to both playback paths.
 */
package org.cocos2dx.extensions.speech;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CCAudioPlayer {

	private MediaPlayer m_player;
	/**
	 * Path of the file playAudio last started; it is cleared when that file completes, is ended,
	 * or is toggled off by a repeat call.
	 */
	private String currentPath = "";
	private boolean isPlayAll;
	private boolean flagIsPause;
	private AudioManager m_amgr;
	Activity m_act;
	/**
	 * Static, so the last setVolume value is shared by every instance and reused by each later
	 * playAudio and playPcmAudio call.
	 */
	private static float m_volume = 1.0f;

	public CCAudioPlayer(Activity act) {
		m_act = act;
		m_player = new MediaPlayer();
		m_amgr = (AudioManager) m_act.getSystemService(Context.AUDIO_SERVICE);
		m_amgr.setMode(AudioManager.MODE_NORMAL);
		initListener();
	}

	/**
	 * 播放音频
	 * 
	 * @param path
	 *            音频路径
	 * @return -1参数错误，-2 状态错误，-3打开文件失败, 0 播放成功或已停止正在播放的同一音频
	 */

	public int playAudio(String path) {
		// A repeat call with the path that is already playing works as a toggle. Playback stops,
		// the path is cleared, other apps' music resumes and 0 is returned without restarting.
		if (isPlaying()) {
			// Whatever is playing is stopped first, so a different path falls through and replaces
			// it.
			m_player.stop();
			if (currentPath.equals(path)) {
				currentPath = "";
				continuePlay();
				return 0;// 已经在播放这个了
			}
		}
		// Sets flagIsPause only when other music is active, which is what lets continuePlay resume
		// it later.
		pause();// 暂停其它播放
		currentPath = path;
		// Returns the player to its idle state so setDataSource is allowed after an earlier
		// prepare or stop; a state error there is returned as -2.
		m_player.reset();
		try {
			File file = new File(path);
			FileInputStream inputStream = new FileInputStream(file);
			FileDescriptor fileDescriptor = inputStream.getFD();
			m_player.setDataSource(fileDescriptor);
			inputStream.close();
			// The completion listener tells the native engine playback ended, then resumes any
			// music paused before this file started.
			m_player.setOnCompletionListener(new OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					SpeechEngineJava.getInstance().onPlayEnd();
					continuePlay();
					currentPath = "";
				}
			});
			m_player.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return -1;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return -2;
		} catch (IOException e) {
			e.printStackTrace();
			return -3;
		}
		// Volume is applied after prepare and before start, so a setVolume made while idle still
		// takes effect.
		m_player.setVolume(m_volume, m_volume);
		m_player.start();
		return 0;
	}

	/**
	 * 结束播放
	 */
	public void endPlay() {
		if (isPlaying()) {
			m_player.stop();
			currentPath = "";
			continuePlay();
		}
	}

	/**
	 * 恢复其它软件的音频
	 */
	public void continuePlay() {
		if (flagIsPause) {
			Intent intent = new Intent("com.android.music.musicservicecommand");
			intent.putExtra("command", "togglepause");
			flagIsPause = false;
			if (m_act == null)
				return;

			m_act.sendBroadcast(intent);
		}
	}

	/**
	 * 暂停其它软件的音频
	 */
	private void pause() {
		Intent intent = new Intent("com.android.music.musicservicecommand");
		intent.putExtra("command", "pause");
		if (m_amgr.isMusicActive()) {
			flagIsPause = true;
		}
		if (m_act == null)
			return;

		m_act.sendBroadcast(intent);
	}

	/**
	 * 是否已经在播放所有
	 */
	public boolean isPlayingAll() {
		return isPlayAll;
	}

	/**
	 * 是否在播放
	 */
	public boolean isPlaying() {
		return m_player.isPlaying();
	}

	/**
	 * 初始化
	 */
	private void initListener() {

	}

	public void setVolume(float volume) {
		m_volume = volume;
		if (m_player != null)
			m_player.setVolume(m_volume, m_volume);
	}
	
	public void playPcmAudio(String filePath){
		final String nsFilePath = filePath;
		// 8000 Hz mono 16-bit, the same format CCAudioRecorder captures.
		final MyAudioTrack audioTrack = new MyAudioTrack(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		audioTrack.init();
		audioTrack.setVolume(m_volume);
		new Thread(){
			@Override
			public void run() { 
				try {
					FileInputStream inputStream = new FileInputStream(new File(nsFilePath));
					// 640 bytes is 320 16-bit samples, which is 40 ms at 8000 Hz.
					byte[] data = new byte[640];
					int length;
					// read returns -1 at end of file, which ends the loop; each chunk is written
					// as soon as it is read.
					while((length = inputStream.read(data)) > 0) {
						audioTrack.playAudioTrack(data, 0, length);
					}
					audioTrack.release();
					inputStream.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
