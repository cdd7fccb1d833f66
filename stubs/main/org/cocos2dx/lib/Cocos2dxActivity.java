/*
 * Stand-in for the cocos2d-x engine's Java library (org.cocos2dx.lib). The engine and the C++
 * game are a host that is not rebuilt here: this keeps only what the project calls.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.miratra.UploadHandler;

public class Cocos2dxActivity extends Activity {

	protected static Cocos2dxActivity sContext;
	/** True when this activity is not its task's root: the game was launched again while it runs. */
	protected boolean mRepeatCreate = false;
	/** Set by MyWebBrowserDialog; gets the file chooser's result. */
	public UploadHandler mWebUploadHandler;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRepeatCreate = !isTaskRoot();
		if (mRepeatCreate) {
			return;
		}
		sContext = this;
		View view = onCreateView();
		if (view != null) {
			setContentView(view);
		}
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}

	public void resetScreenOriatation(int orientation) {
		setRequestedOrientation(orientation);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 40001 && mWebUploadHandler != null) {
			mWebUploadHandler.onResult(resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
