/*
 * Static entry points that the game calls, almost all forwarding to the SDKMgr singleton. Login
 * state is read from the "loginRet" entry in AjaxWait that CallbackReceiver writes, and initSDK,
 * pay and logout branch on whether that stored result is a success.
 */
package com.sdk.jni;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.sdk.SDKMgr;
import com.sdk.utils.AjaxWait;

import java.util.Map;

/** **********************************************************************************
 * 游戏调用sdk接口，游戏可直接调用
**********************************************************************************/		
public class JniMgr {
	
	public static SDKMgr getSDKMgr(){
		return SDKMgr.getInstance();
	}
	
	public static void setCurrentActivity(Activity act, Bundle mSavedInstanceState) {
		SDKMgr.getInstance().setCurrentActivity(act, mSavedInstanceState);
		SDKMgr.getInstance().registerSdkEvent();
	}
	

	public static void initSDK(String obj){
		// When a successful login result is already stored, nothing happens. Otherwise login
		// starts directly if init already succeeded, or init runs first and
		// CallbackReceiver.onInitSucc starts login afterwards.
		if(JniMgr.isInitOK()) return;
		if(getSDKMgr().mIsInit){
			//已经初始化成功
			SDKMgr.getInstance().login();
		}else{
			SDKMgr.getInstance().initSDK();
		}
	}
	
	public static void login(){
		SDKMgr.getInstance().login();
	}
	
	public static String getLoginReturn(){
		return SDKMgr.getLoginReturn();
	}
	
	public static boolean isInitOK(){
		boolean isInitOK = false;
		Map<String, Object> ret = (Map<String, Object>) AjaxWait.getInstance().getResponse("loginRet");
		// The stored code is an Integer put by CallbackReceiver: 0 only after onLoginSucc, and -1
		// after an init or login failure. No entry, either before any result or after logout, also
		// gives false.
		if (ret != null && (Integer) ret.get("code") == 0){
			isInitOK = true;
		}
		return isInitOK;
	}
	
	/**
	 * 支付，未登录时先发起登录
	 **/
	public static void pay(String sPayData){
		if (JniMgr.isInitOK()){
			Log.w("JNI_PengyouSdk", "JniMgr pay()");
			SDKMgr.getInstance().pay(sPayData);
		}else{
			// The pay data is not kept here, so after this login the game has to call pay again.
			JniMgr.login();
		}
	}


	public static void logout(){
		if (JniMgr.isInitOK()) {
			SDKMgr.getInstance().logout();
		} else {
			// Without a successful login only the stored result is dropped, and no SDK logout is
			// requested.
			AjaxWait.getInstance().remove("loginRet");
		}
	}
	
	public static void exitActivity(){
		SDKMgr.getInstance().exitActivity();
	}
	
	public static void exitSDK(){
		SDKMgr.getInstance().exitSDK();
	}
	
	public static int isUserInvalid(){
		return SDKMgr.getInstance().isUserInvalid();
	}
	
	public static String postInfoToPf(String sParamJson){
		return SDKMgr.postInfoToPf(sParamJson);
	}
	
	public static String initDataEye(String data){
		SDKMgr.getInstance().initDataEye(data);
		// Always returns an empty string; the data goes only to SDKMgr.
		return "";
	}
	
	public static void levelUpTo(String data){
		
	}
	/**
	 * 创建角色
	 */
	public static void createRole(String args){
		SDKMgr.getInstance().createRole(args);
	}
	
	public static void chargeStatus(String args){
		SDKMgr.getInstance().chargeStatus(args);
	}

	/**
	 * 创建账号
	 */
	public static void createAccount(String args){
		SDKMgr.getInstance().createAccount(args);
	}
	
	/**
	 * 渠道中心
	 */
	public static void channelCenter(String args){
		SDKMgr.getInstance().channelCenter(args);
	}
	
	/**
	 * 游戏渠道ID
	 * @return
	 */
	public static String getGameChannelId(){
		return SDKMgr.getInstance().getGameChannelId();
	}
	
	public static String getChannelParameter1(){
		return SDKMgr.getInstance().getChannelParameter1();
	}
	
	public static String getChannelParameter2(){
		return SDKMgr.getInstance().getChannelParameter2();
	}
	
	/**
	 * 自定义值
	 * @return
	 */
	public static String getCustomValue(){
		return SDKMgr.getInstance().getCustomValue();
	}
	
	
}
