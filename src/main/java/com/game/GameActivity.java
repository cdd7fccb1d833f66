/*
 * Hosts the Cocos2d-x game as an Android activity and connects it to a platform SDK, a
 * notification service and a bound download service. Lifecycle callbacks forward to
 * JniMgr.getSDKMgr() or SuperHelper.geApi(). When the inherited mRepeatCreate flag is set,
 * onCreate returns early and most of those forwards are skipped. Static methods wrap SDK, asset,
 * notification and download calls, and most of the SDK wrappers hand their string straight to
 * JniMgr. Notification requests go to MyNotificationService as Intents carrying a
 * SERVICE_START_TYPE code. Download requests use the MyDownloadService instance captured once
 * binding completes.
 */
package com.game;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.WindowManager;

import com.miratra.MyDownloadService;
import com.miratra.MyNotificationMessage;
import com.miratra.MyUtility;
import com.sdk.SDKMgr;
import com.sdk.jni.JniMgr;
import com.mellerel.presenter.SuperHelper;

import java.io.File;

import org.cocos2dx.extensions.speech.SpeechEngineConfig;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

public class GameActivity extends Cocos2dxActivity{

	private static final String TAG = "JNI_PengyouSdk";
	private static final String SHORTCUT_KEY = "short_cut_myxy";

	public static final String MAIN_ACTIVITY_NAME = "com.game.GameActivity";

	/**
	 * Extra key holding one of the SERVICE_* codes below, which classifies each start request sent
	 * to MyNotificationService.
	 */
	public static final String SERVICE_START_TYPE = "startType";
	public static final String SERVICE_REMOVE_TAG = "removeTag";

	public static final int SERVICE_START_FROM_INIT = 0;
	public static final int SERVICE_START_FROM_GAME = 1;
	public static final int SERVICE_ADD_MSG_FROM_GAME = 2;
	public static final int SERVICE_DESTROY_ACTIVITY = 3;
	public static final int SERVICE_REMOVE_NOTIF_MSG = 4;
	public static final int SERVICE_REMOVE_ALL_NOTIFS_MSG = 5;
	public static final int SERVICE_ACTIVITY_BACKGROUND = 6;
	public static final int SERVICE_ACTIVITY_FOREGROUND = 7;

	/**
	 * Set by the binder callback and cleared on disconnect. It is static so the static download
	 * helpers can reach it, and it is null until binding completes, so those helpers check it
	 * first.
	 */
	private static MyDownloadService downloadService;
	/**
	 * Volatile because the runnables posted to the UI thread write it, while addAImageDownload may
	 * read it on whichever thread calls it.
	 */
	private static volatile boolean downloadServicing = false;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast assumes the binder comes from MyDownloadService.
			downloadService = ((MyDownloadService.ServiceBinder)service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			downloadService = null;
			// Clearing the busy flag as well makes addAImageDownload post to the UI thread, and
			// makes startMiniDownload report failure until a rebind.
			downloadServicing = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "GameActivity oncreate...");
		// On a repeated creation none of the setup below runs, and most overrides below also skip
		// their SDK forwarding.
		if(mRepeatCreate)
		{
			Log.d(TAG, "mRepeatCreate=true,don't oncreate() anymore...");
			return;
		}
		Cocos2dxHelper.retrieveAppWorkPath();
		SpeechEngineConfig.setMainActivity(this);
		resetScreenOriatation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		// Writes "true" only when the stored value differs, so later launches leave the stored
		// value untouched.
		if(!Cocos2dxHelper.getStringForKey(SHORTCUT_KEY, "").equals("true")) {
			Cocos2dxHelper.setStringForKey(SHORTCUT_KEY, "true");
		}
		initMyNotificationService();
		Intent intent = new Intent(sContext, MyDownloadService.class);
		// BIND_AUTO_CREATE creates the service if needed. downloadService stays null until
		// onServiceConnected runs, so download calls made right after onCreate return false or do
		// nothing.
		sContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

		//=======================================================
		JniMgr.setCurrentActivity(this,savedInstanceState);
	}
	
	protected void onStart() {
		super.onStart();
		if(!mRepeatCreate)
		{
			JniMgr.getSDKMgr().onStart();
		}
	}

    protected void onStop() {
		super.onStop();
		if(!mRepeatCreate)
		{
			JniMgr.getSDKMgr().onStop();
		}
	}

	protected void onRestart() {
		super.onRestart();
		if(!mRepeatCreate)
		{
			JniMgr.getSDKMgr().onRestart();
		}
	}

	protected void onResume() {
		// The foreground notice and SDK resume run before super.onResume. onPause likewise
		// notifies before calling super.onPause.
		if(!mRepeatCreate)
		{
			notifyForegroundActivity();
			JniMgr.getSDKMgr().onResume();
		}
		super.onResume();
	}

	protected void onPause() {
		if(!mRepeatCreate)
		{
			notifyBackgroundActivity();
			JniMgr.getSDKMgr().onPause();
		}
		super.onPause();
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(!mRepeatCreate)
		{
			this.setIntent(intent);
			SuperHelper.geApi().activity_newIntent(intent);
		}
	}

	protected void onDestroy() {
		boolean isRepeatCreate = mRepeatCreate;//先取局部变量，完成后就要置空了。
		if(!mRepeatCreate)
		{
			JniMgr.getSDKMgr().onDestroy();
		}
		super.onDestroy();
		if (!isRepeatCreate) {
			// Each step has its own try block, so a failed unbind still lets the destroy broadcast
			// go out.
			try {
				sContext.unbindService(serviceConnection);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				notifyServiceDestroyActivity();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back presses reach the SDK regardless of mRepeatCreate; its exit dialog decides, so the
		// activity is not finished here.
		JniMgr.getSDKMgr().onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		SuperHelper.geApi().activity_RequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * The result reaches SuperHelper before super and, unlike most callbacks here, is forwarded
	 * even on a repeated creation.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		SuperHelper.geApi().activity_Result(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		if(!mRepeatCreate)
		{
			SuperHelper.geApi().activity_configurationChanged(newConfig);
		}
		super.onConfigurationChanged(newConfig);
	}

	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		if(!mRepeatCreate)
		{
			JniMgr.getSDKMgr().onSaveInstanceState(outState);
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		if(!mRepeatCreate)
		{
			JniMgr.getSDKMgr().onRestoreInstanceState(savedInstanceState);
		}	
	}

	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if(!mRepeatCreate)
		{
			JniMgr.getSDKMgr().onWindowFocusChanged(hasFocus);
		}
	}

	public void onWindowAttributesChanged(WindowManager.LayoutParams params)
	{
		super.onWindowAttributesChanged(params);
		if(!mRepeatCreate)
		{
			JniMgr.getSDKMgr().onWindowAttributesChanged(params);
		}
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// Requests an RGB565 colour buffer with no alpha, a 16-bit depth buffer and an 8-bit
		// stencil buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

		return glSurfaceView;
	}

	/**
	 * Returns true whatever JniMgr does with the data.
	 */
	public static boolean initSDK(String sData) {
		JniMgr.initSDK(sData);
		return true;
	}

	public static void exitSDK() {
		JniMgr.exitSDK();
	}

	public static void logoutSDK() {
		JniMgr.logout();
	}

	public static String loginResultSDK() {
		return JniMgr.getLoginReturn();
	}

	public static int isInvalidSDK() {
		return JniMgr.isUserInvalid();
	}

	public static boolean paySDK(String sPayData) {
		Log.w(TAG, "GameActi paySDK()");
		JniMgr.pay(sPayData);
		return true;
	}

	public static String postInfoSDK(String sData) {
		return JniMgr.postInfoToPf(sData);
	}

	public static void levelUpTo(String s) {
		JniMgr.levelUpTo(s);
	}

	public static void createRole(String s){
		JniMgr.createRole(s);
	}

	public static void chargeStatus(String s){
		JniMgr.chargeStatus(s);
	}

	/**
	 * Like the other String wrappers here that return "", the result carries no data, and the
	 * parameter is unused.
	 */
	public static String exitGame(String s) {
		JniMgr.exitActivity();
		return "";
	}

	public static String createAccountSDK(String s) {
		JniMgr.createAccount(s);
		return "";
	}

	public static String channelCenter(String s) {
		JniMgr.channelCenter(s);
		return "";
	}

	public static String getGameChannelId(String s) { //get你自己的游戏渠道号
		return JniMgr.getGameChannelId();
	}

	public static String getChannelParameter1(String s) {
		return JniMgr.getChannelParameter1();
	}

	public static String getChannelParameter2(String s) {
		return JniMgr.getChannelParameter2();
	}

	public static String getCustomValue(String s) {
		return JniMgr.getCustomValue();
	}

	public static String initDataEye(String s) {
		return JniMgr.initDataEye(s);
	}

	public static String switchAccount(String s) {
		JniMgr.getSDKMgr().switchAccount();
		return "";
	}

	public static String canEnter(String s) {
		JniMgr.getSDKMgr().canEnter(s);
		return "";
	}

	public static String canEnterResult() {

		// Encodes the boolean as "1" or "0" so the caller receives a string.
		return JniMgr.getSDKMgr().canEnterResult()? "1" : "0";
	}

	public static String openGMStore(String s) {
		JniMgr.getSDKMgr().openGMStore();
		return "";
	}

	public static String openResourcesStore(String s) {
		JniMgr.getSDKMgr().openResourcesStore();
		return "";
	}

	public static String openSuperDiscount(String s) {
		JniMgr.getSDKMgr().openSuperDiscount();
		return "";
	}

	/**
	 * Maps index 0, 1 and 2 to the string resources app_name, copy_msg and recover_msg, looked up
	 * by name in the app package. Any other index yields "". For example, index 2 returns the text
	 * of recover_msg.
	 */
	public static String getProjectString(int index) {
		int strID = 0;
		String portString = "";
		switch(index) {
			case 0:
				strID = sContext.getResources().getIdentifier("app_name", "string", sContext.getPackageName());
				portString = sContext.getResources().getString(strID);
				break;
			case 1:
				strID = sContext.getResources().getIdentifier("copy_msg", "string", sContext.getPackageName());
				portString = sContext.getResources().getString(strID);
				break;
			case 2:
				strID = sContext.getResources().getIdentifier("recover_msg", "string", sContext.getPackageName());
				portString = sContext.getResources().getString(strID);
				break;
			default:
				break;
		}
		return portString;
	}

	public static boolean checkSDKInited() {//isNeedInitChannel=false;因此这里返回true,
		// Returns true only when SDKMgr says channel initialisation is not needed, and false
		// otherwise.
		if(!SDKMgr.isNeedInitChannel)
		{
			Log.d(TAG, "isNeedInitChannel=false,所以这里返回true");
			return true;
		}
		return false;
	}

	/**
	 * Tests each copyListCheck entry appended to sResourcePath and stops at the first missing one.
	 * If Config, users/server.json and both .pkg files exist but misc does not, the loop reaches
	 * index 4 and returns true. With all five present it returns false.
	 */
	public static boolean checkNeedCopyAssets() {
		boolean isNeedCopy = false;
		for(int i = 0; i < GameAssets.copyListCheck.length; i++) {
			String filePath = Cocos2dxHelper.sResourcePath + GameAssets.copyListCheck[i];
			File file = new File(filePath);
			if(!file.exists()) {
				isNeedCopy = true;
				break;
			}
		}
		return isNeedCopy;
	}

	public static long copyAssetsToDir(String copyname) {
		return Cocos2dxHelper.copyAssetsToDirInternal(copyname);
	}

	/********************************************************
	 * MyNotificationService *************************************************
	 * *****************************
	 */

	private void initMyNotificationService() {
		// Announces the game start to MyNotificationService with start type
		// SERVICE_START_FROM_GAME.
		Intent intent = new Intent(sContext, MyNotificationService.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(SERVICE_START_TYPE, SERVICE_START_FROM_GAME);
		sContext.startService(intent);
	}

	private void notifyServiceDestroyActivity() {
		// Sent as a broadcast limited to this app's package rather than as a service start, so
		// only receivers in this package get the destroy notice.
		Intent intent = new Intent("com.gzzhongw.action.destroy");
		intent.setPackage(sContext.getPackageName());
		sContext.sendBroadcast(intent);
	}

	private void notifyBackgroundActivity() {
		Intent intent = new Intent(sContext, MyNotificationService.class);
		intent.putExtra(SERVICE_START_TYPE, SERVICE_ACTIVITY_BACKGROUND);
		sContext.startService(intent);
	}

	private void notifyForegroundActivity() {
		Intent intent = new Intent(sContext, MyNotificationService.class);
		intent.putExtra(SERVICE_START_TYPE, SERVICE_ACTIVITY_FOREGROUND);
		sContext.startService(intent);
	}

	/**
	 * Packs the request into a MyNotificationMessage stored under the MAIN_ACTIVITY_NAME key.
	 * soundType becomes the tag, and removeLocalNotification later sends the same value under
	 * SERVICE_REMOVE_TAG.
	 */
	public static void addLocalNotification(int seconds, int repeatFlag, String title, String message, boolean bUseSounds, String soundPath, int soundType) {
		MyNotificationMessage msg = new MyNotificationMessage();
		msg._tag = soundType;
		msg._title = title;
		msg._message = message;
		// The fire time is in absolute epoch seconds. At 1,000,000,000,000 ms with seconds 60,
		// _notifTime becomes 1,000,000,060.
		msg._notifTime = System.currentTimeMillis() / 1000 + seconds;
		msg._repeatType = repeatFlag;
		msg._bUseSound = bUseSounds;
		msg._soundPath = soundPath;

		Intent intent = new Intent(sContext, MyNotificationService.class);
		intent.putExtra(MAIN_ACTIVITY_NAME, msg);
		intent.putExtra(SERVICE_START_TYPE, SERVICE_ADD_MSG_FROM_GAME);
		sContext.startService(intent);
	}

	public static void removeLocalNotification(int soundType) {
		Intent intent = new Intent(sContext, MyNotificationService.class);
		intent.putExtra(SERVICE_START_TYPE, SERVICE_REMOVE_NOTIF_MSG);
		intent.putExtra(SERVICE_REMOVE_TAG, soundType);
		sContext.startService(intent);
	}

	public static void removeAllLocalNotifications() {
		Intent intent = new Intent(sContext, MyNotificationService.class);
		intent.putExtra(SERVICE_START_TYPE, SERVICE_REMOVE_ALL_NOTIFS_MSG);
		sContext.startService(intent);
	}

	public static boolean startMiniDownload(final int threadnum,
											 final String filepath, final String urlroot,
											 final String saveroot, final int requiredSize) {
		// Returns false without queuing anything when external memory is short or the service is
		// unbound. Otherwise it returns true before the start runs, because the start is posted to
		// the UI thread.
		boolean bOK = MyUtility.checkIsExternalMemoryEnough(sContext, requiredSize);
		if(bOK && downloadService != null) {
			sContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The busy flag takes the service's own result once the posted start runs.
					downloadServicing = downloadService.startDownloadService(
						threadnum, filepath, urlroot, saveroot);
				}
			});
		} else {
			bOK = false;
		}
		return bOK;
	}

	public static boolean stopMiniDownload() {
		// This is cleared at once, and again when the queued stop runs after a queued start.
		downloadServicing = false;
		if(downloadService != null) {
			sContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					downloadService.stopDownloadService();
					downloadServicing = false;
				}
			});
		}
		return true;
	}

	public static void addAImageDownload(final long uId, final String filename,
										 final boolean addFirst) {
		if(downloadService != null) {
			// While a run is active the image is added directly on the calling thread; otherwise
			// the add is posted to the UI thread.
			if(downloadServicing) {
				downloadService.addAImageDownload(uId, filename, addFirst);
			} else {
				sContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						downloadService.addAImageDownload(uId, filename, addFirst);
					}
				});
			}
		}
	}
}
