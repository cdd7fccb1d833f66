/*
 * Turns SDK outcomes into JSON strings of the form {"type":..., "code":...} and hands each one to
 * the native game through Cocos2dxHelper.nativeSDKResultCallback. The outcomes covered are init,
 * login, logout, exit, pay, account switch and generic game calls. The JSON codes are strings: "0"
 * for success, "-1" for failure and "1" for a user cancel. Init and login outcomes are also stored
 * in AjaxWait under "loginRet" as maps with an Integer code, which JniMgr.isInitOK reads to decide
 * whether a login has succeeded. A successful init chains straight into a login.
 */
package com.sdk.callbackinf;

import android.util.Log;

import com.sdk.SDKMgr;
import com.sdk.jni.JniMgr;
import com.sdk.utils.AjaxWait;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

/** **********************************************************************************
 * 接收sdk返回信息
 * 游戏接入sdk回调接口处理类，用回调输出结果通知游戏
**********************************************************************************/		
public class CallbackReceiver {

	/**
	 * 初始化成功回调，随后发起登录
	 * **/
	public void onInitSucc() {
		// The flag is set before login starts, so a later JniMgr.initSDK call goes straight to
		// login instead of initializing again.
		JniMgr.getSDKMgr().mIsInit = true;
		Log.d("JNI_PengyouSdk", "初始化成功.........");

		JSONObject paramsData = new JSONObject();
		try {
			paramsData.put("type", "init");
			paramsData.put("code", "0");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Cocos2dxHelper.nativeSDKResultCallback(paramsData.toString());

		// Login is started only after the init result has been sent, so the game receives "init"
		// before any "login" message.
		JniMgr.login();
	}

	/**
	 * 初始化失败
	 */
	public void onInitFailed() {
		JniMgr.getSDKMgr().mIsInit = false;
		Map<String, Object> rsp = new HashMap<String, Object>();
		// An init failure is stored as a failed login with Integer code -1, so JniMgr.isInitOK
		// reports false and a later pay or initSDK call retries.
		rsp.put("code", -1);
		rsp.put("msg", "初始化失败");
		AjaxWait.getInstance().received("loginRet", rsp);// 用于AjaxWait判断用户的登录结果

		JSONObject paramsData = new JSONObject();
		try {
			paramsData.put("type", "init");
			paramsData.put("code", "-1");
			paramsData.put("msg", "初始化失败");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Cocos2dxHelper.nativeSDKResultCallback(paramsData.toString());
	}

	/**
	 * 登录成功
	 * 
	 * @param token
	 * @param superUserId
	 * @param platformId
	 */
	public void onLoginSucc(String token, String superUserId,String platformId) {
		// The token becomes the session id; onLogoutSucc sets it back to null.
		SDKMgr.getInstance().setSid(token);
		Map<String, Object> rsp = new HashMap<String, Object>();
		rsp.put("code", 0);
		rsp.put("token", token);
		rsp.put("super_user_id", superUserId);
		rsp.put("platformId", platformId);
		AjaxWait.getInstance().received("loginRet", rsp);// 用于AjaxWait判断用户的登录结果

		// The login details are built as a separate object and sent under "token" as its string
		// form, so the game receives nested JSON text such as
		// "token":"{\"token\":\"abc\",\"super_user_id\":\"7\",\"platformId\":\"2\"}".
		JSONObject _param = new JSONObject();
		try {
			_param.put("token", token);
			_param.put("super_user_id", superUserId);
			_param.put("platformId", platformId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject paramsData = new JSONObject();
		try {
			paramsData.put("type", "login");
			paramsData.put("code", "0");
			paramsData.put("token", _param.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Cocos2dxHelper.nativeSDKResultCallback(paramsData.toString());

	}

	/**
	 * 登录失败 msg,错误信息
	 * **/
	public void onLoginFailed(String msg) {
		Log.d("JNI_PengyouSdk", "登录失败.........::" + msg);
		Map<String, Object> rsp = new HashMap<String, Object>();
		rsp.put("code", -1);
		rsp.put("msg", msg);
		AjaxWait.getInstance().received("loginRet", rsp);// 用于AjaxWait判断用户的登录结果

		JSONObject paramsData = new JSONObject();
		try {
			paramsData.put("type", "login");
			paramsData.put("code", "-1");
			paramsData.put("msg", msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Cocos2dxHelper.nativeSDKResultCallback(paramsData.toString());
	}

	/**
	 * 注销成功
	 * **/
	public void onLogoutSucc() {
		// The session id and the stored "loginRet" result are both cleared.
		SDKMgr.getInstance().setSid(null);
		// With "loginRet" gone, JniMgr.isInitOK returns false, so a later pay call starts a new
		// login first.
		AjaxWait.getInstance().remove("loginRet");
		JSONObject paramsData = new JSONObject();
		try {
			paramsData.put("type", "logout");
			paramsData.put("code", "0");
			paramsData.put("msg", "注销成功");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Cocos2dxHelper.nativeSDKResultCallback(paramsData.toString());
	}

	/**
	 * 注销失败
	 * **/
	public void onLogoutFailed() {
		JSONObject paramsData = new JSONObject();
		try {
			paramsData.put("type", "logout");
			paramsData.put("code", "-1");
			paramsData.put("msg", "注销失败");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Cocos2dxHelper.nativeSDKResultCallback(paramsData.toString());
	}

	/**
	 * 退出成功
	 * **/
	public void onExit(String code) {
		Log.d("JNI_PengyouSdk", "退出 成功.........::" + code);
		// Only the exact string "0" passes false; any other code, including null, passes true.
		if ("0".equals(code)) {
			Cocos2dxHelper.nativeTerminateGame(false);
		}else{
			Cocos2dxHelper.nativeTerminateGame(true);
		}
	}

	/**
	 * 退出取消
	 * **/
	public void onExitCanceled(String msg) {
		Log.d("JNI_PengyouSdk", "取消退出，选择继续游戏.........::" + msg);
		JSONObject paramsData = new JSONObject();
		try {
			paramsData.put("type", "exit");
			// Code "1" marks a user cancel, the same value onPayUserExit uses for type "pay".
			paramsData.put("code", "1");
			paramsData.put("msg", msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Cocos2dxHelper.nativeSDKResultCallback(paramsData.toString());
	}

	/**
	 * 支付成功
	 * **/
	public void onPaySuccess(String msg) {
		JSONObject paramsData = new JSONObject();
		try {
			paramsData.put("type", "pay");
			paramsData.put("code", "0");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Cocos2dxHelper.nativeSDKResultCallback(paramsData.toString());
		
	}

	/**
	 * 支付失败
	 * **/
	public void onPayFailed(String pid, String err) {
		JSONObject paramsData = new JSONObject();
		try {
			paramsData.put("type", "pay");
			paramsData.put("code", "-1");
			paramsData.put("err", err);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Cocos2dxHelper.nativeSDKResultCallback(paramsData.toString());
	}

	/**
	 * 支付用户退出
	 * **/
	public void onPayUserExit(String msg) {
		JSONObject paramsData = new JSONObject();
		try {
			paramsData.put("type", "pay");
			paramsData.put("code", "1");
			paramsData.put("msg", msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Cocos2dxHelper.nativeSDKResultCallback(paramsData.toString());

	}


	
	public void onSwitchAccount(String accessToken){
		JSONObject _param = new JSONObject();
		// A null or empty token leaves the inner object empty, so the game receives "token":"{}".
		if(accessToken!=null && accessToken.length()>0){
			try {
				_param.put("access_token", accessToken);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		JSONObject paramsData = new JSONObject();
		try {
			paramsData.put("type", "switchAccount");
			paramsData.put("code", "0");
			paramsData.put("token", _param.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Cocos2dxHelper.nativeSDKResultCallback(paramsData.toString());
	}
	
	/**
	 * 游戏相关接口调用返回数据
	 * **/
	public void onCallGame(String type, String code) {
		JSONObject paramsData = new JSONObject();
		try {
			// Type and code are passed through unchanged; JSONObject.put with a null value removes
			// the key instead of storing it.
			paramsData.put("type", type);
			paramsData.put("code", code);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Cocos2dxHelper.nativeSDKResultCallback(paramsData.toString());
	}

}
