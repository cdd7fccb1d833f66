/*
 * Stand-in for the cocos2d-x engine's Cocos2dxHelper. The statics that the project calls do their
 * real work on the device; the calls that go into the C++ game (native*, LogToEngine) only log
 * their name and arguments under the tag "Cocos2dxHelper", so a run reads what the game received.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.game.GameAssets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Cocos2dxHelper {

	private static final String TAG = "Cocos2dxHelper";
	private static final String PREFS_NAME = "Cocos2dxPrefsFile";

	public static String sResourcePath = "";

	private static Activity activity() {
		return Cocos2dxActivity.sContext;
	}

	public static String getCocos2dxWritablePath() {
		return activity().getFilesDir().getAbsolutePath();
	}

	public static void retrieveAppWorkPath() {
		sResourcePath = getCocos2dxWritablePath() + "/" + GameAssets.APP_RES_UPDATE_PATH + "/";
		new File(sResourcePath).mkdirs();
	}

	public static String getStringForKey(String key, String defaultValue) {
		return activity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, defaultValue);
	}

	public static void setStringForKey(String key, String value) {
		activity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/**
	 * Copies the asset file or folder to sResourcePath + name; returns the bytes copied.
	 */
	public static long copyAssetsToDirInternal(String name) {
		try {
			return copyAsset(activity().getAssets(), name, new File(sResourcePath + name));
		} catch (IOException e) {
			Log.e(TAG, "copyAssetsToDirInternal " + name, e);
			return 0;
		}
	}

	private static long copyAsset(AssetManager assets, String name, File dest) throws IOException {
		String[] children = assets.list(name);
		if (children != null && children.length > 0) {
			long size = 0;
			for (String child : children) {
				size += copyAsset(assets, name + "/" + child, new File(dest, child));
			}
			return size;
		}
		dest.getParentFile().mkdirs();
		long size = 0;
		try (InputStream in = assets.open(name); OutputStream out = new FileOutputStream(dest)) {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				size += len;
			}
		}
		return size;
	}

	private static NetworkInfo activeNetwork() {
		ConnectivityManager cm = (ConnectivityManager) activity().getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	public static boolean isEnableWIFI() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isEnableInternet() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	public static long getAvailableExternalStorageSize() {
		return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
	}

	public static long getAvailableInternalStorageSize() {
		return new StatFs(getCocos2dxWritablePath()).getAvailableBytes();
	}

	public static void showDialogAndExit(final String title, final String msg) {
		Log.d(TAG, "showDialogAndExit(" + title + ", " + msg + ")");
		final Activity activity = activity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity).setTitle(title).setMessage(msg).setCancelable(false)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								activity.finish();
							}
						}).show();
			}
		});
	}

	public static void openURL(String url) {
		activity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void nativeSDKResultCallback(String result) {
		Log.d(TAG, "nativeSDKResultCallback(" + result + ")");
	}

	public static void nativeTerminateGame(boolean value) {
		Log.d(TAG, "nativeTerminateGame(" + value + ")");
	}

	public static void nativeDownloadAImage(String origName) {
		Log.d(TAG, "nativeDownloadAImage(" + origName + ")");
	}

	public static void nativeLogToEngine(String msg) {
		Log.d(TAG, "nativeLogToEngine(" + msg + ")");
	}

	public static void LogToEngine(String msg) {
		Log.d(TAG, "LogToEngine(" + msg + ")");
	}

	public static void nativeUnzipProgressCallback(float progress) {
		Log.d(TAG, "nativeUnzipProgressCallback(" + progress + ")");
	}

	public static void nativeUnzipFinishCallback(boolean result, String msg) {
		Log.d(TAG, "nativeUnzipFinishCallback(" + result + ", " + msg + ")");
	}

	public static void nativeWebBrowserCloseClick(int fps) {
		Log.d(TAG, "nativeWebBrowserCloseClick(" + fps + ")");
	}
}
