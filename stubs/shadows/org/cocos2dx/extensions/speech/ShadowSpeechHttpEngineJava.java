/*
 * Stand-in for the C++ game's side of SpeechHttpEngineJava (part of the engine stand-in): a
 * Robolectric shadow of its native callbacks, which log their name and arguments under the tag
 * "SpeechNative".
 */
package org.cocos2dx.extensions.speech;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SpeechHttpEngineJava.class)
public class ShadowSpeechHttpEngineJava {

	@Implementation
	protected void onUpload(String input, int status, String returnCode) {
		Log.d(ShadowSpeechEngineJava.TAG, "onUpload(" + input + ", " + status + ", " + returnCode + ")");
	}

	@Implementation
	protected void onDownload(String input, int progress) {
		Log.d(ShadowSpeechEngineJava.TAG, "onDownload(" + input + ", " + progress + ")");
	}
}
