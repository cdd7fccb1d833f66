/*
 * Holds one static Activity; SpeechEngineJava reads it when its singleton is first built, so
 * setMainActivity must be called before that.
 */
package org.cocos2dx.extensions.speech;

import android.app.Activity;

public class SpeechEngineConfig {
	
	static Activity sMainActivity;
	
	public static Activity getMainActivity(){
		return sMainActivity;
	}
	
	public static void setMainActivity(Activity context){
		sMainActivity = context;
	}
}
