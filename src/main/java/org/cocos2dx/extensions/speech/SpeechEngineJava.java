/*
 * Provides a lazily built singleton behind static_ entry points, fronting one CCAudioRecorder and
 * one CCAudioPlayer. The native methods are callbacks into the engine plus AMR conversion
 * routines. A recording runs from startRecord until endRecord, which sets the save flag before
 * stopping so the recording thread sees it. For playback, a non-.wav path is decoded once to a
 * sibling .wav file, and later calls reuse that file. Pause and restart calls return -1.
 */
package org.cocos2dx.extensions.speech;

import android.util.Log;

import java.io.File;

public class SpeechEngineJava {
	static String TAG = "SpeechEngineJava";
	
	static SpeechEngineJava sInstance = null;
	/**
	 * Synchronized so that concurrent first calls build only one instance.
	 */
	public static synchronized SpeechEngineJava getInstance(){
		if(sInstance == null){
			sInstance = new SpeechEngineJava();
		}
		return sInstance;
	}
	
    private CCAudioRecorder recoder;
    private CCAudioPlayer player;
    private float mPlayVolume;
    private int mRecordTimeLimit;
    private SpeechEngineJava(){
    	mPlayVolume = 1.0f;
    	// The limit is only stored and returned here; -1 is its initial value.
    	mRecordTimeLimit = -1;
    	// CCAudioPlayer calls getSystemService on this activity, so a null main activity makes the
    	// first getInstance call throw.
    	player = new CCAudioPlayer(SpeechEngineConfig.getMainActivity());
    	// The recorder constructor calls Looper.prepare on whichever thread first calls
    	// getInstance.
    	recoder = new CCAudioRecorder();
    }
	
    public int requestRecordPermission(){
    	return 0;
    }
    
    public int getRecordTimeLimit() {
        return mRecordTimeLimit;
    }


    public void setRecordTimeLimit(int limit) {
    	mRecordTimeLimit = limit;
    }

    public void setPlayVolume(float volume) {
    	mPlayVolume = volume;
    	player.setVolume(volume);
    }

    public float getPlayVolume() {
        return mPlayVolume;
    }

    public int startRecord(String name) {
    	Log.d(TAG, "startRecord "+ name);
    	return recoder.startRecord(name);
    }
    
    public int pauseRecord() {
        return -1;
    }

    public int restartRecord() {
        return -1;
    }

    public int endRecord(int isSave) {
    	recoder.setNeedSave(isSave);
    	// Stopping is asynchronous. The recording thread finishes, and saves when isSave is not 0,
    	// after this returns 0.
    	return recoder.stop();
    }

    public int startPlay(String path) {
    	if (path.endsWith(".wav"))
    		return player.playAudio(path);
    	else {
    		// For example, "a.amr" plays as "a.amr.wav"; an existing file is reused as is, and a
    		// new one is decoded synchronously on the calling thread.
    		String wavPath = path+".wav";
    		File file = new File(wavPath);
    		if (!file.exists())
    			changeEncAmrToPcmAndSave(path, wavPath);
    		return player.playAudio(wavPath);
    	}
    }

    public int pausePlay() {
        return -1;
    }

    public int restartPlay() {
        return -1;
    }

    public int endPlay() {
    	player.endPlay();
        return 0;
    }
	
	/**
	 * Each static_ method logs (some do not) and forwards to the singleton, creating it on first
	 * use.
	 */
	public static int static_requestRecordPermission() {
		Log.d(TAG, "requestRecordPermission");
		return getInstance().requestRecordPermission();
	}
	
	public static void static_setPlayVolume(float volume) {
		Log.d(TAG, "setPlayVolume");
		getInstance().setPlayVolume(volume);
	}
	
	public static float static_getPlayVolume() {
		Log.d(TAG, "getPlayVolume");
		return getInstance().getPlayVolume();
	}
	
	public static int static_getRecordTimeLimit() {
		Log.d(TAG, "getRecordTimeLimit");
		return getInstance().getRecordTimeLimit();
	}
	
	public static void static_setRecordTimeLimit(int limit) {
		Log.d(TAG, "setRecordTimeLimit");
		getInstance().setRecordTimeLimit(limit);
	}
	
	public static int static_startRecord(String saveFilePath) {
		Log.d(TAG, "startRecord " + saveFilePath);
		return getInstance().startRecord(saveFilePath);
	}
	
	public static int static_pauseRecord() {
		return getInstance().pauseRecord();
	}
	public static int static_restartRecord() {
		return getInstance().restartRecord();
	}
	
	public static int static_endRecord(int isSave) {
		Log.d(TAG, "endRecord");
		return getInstance().endRecord(isSave);
	}
	
	public static int static_startPlay(String path) {
		Log.d(TAG, "startPlay " + path);
		return getInstance().startPlay(path);
	}
	public static int static_pausePlay() {
		return getInstance().pausePlay();
	}
	public static int static_restartPlay() {
		return getInstance().restartPlay();
	}
	
	public static int static_endPlay() {
		Log.d(TAG, "endPlay");
		return getInstance().endPlay();
	}
	
	//for engine
	
	public native void onRequestRecordPermission(int code);
	public native void onRecordData(byte[] data, int length, byte[] phones);
	public native void onRecordSave(String filePath);
	public native void onPlayEnd();
	
	public native void changeEncAmrToPcmAndSave(String amrPath, String pcmPath);

	public native void changePcmDataToEncAmrAndSave(byte[] pcmData, int len,
			String amrPath);
}
