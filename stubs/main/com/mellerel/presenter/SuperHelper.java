/*
 * Stand-in for the channel SDK's entry point, a sign-in and billing service that is not rebuilt
 * here. Every call logs what it received under the tag "SuperHelper"; the activity_* calls only
 * log. Sign-in answers with the account that a run or test signed in (as a player does on the
 * SDK's login screen); billing answers unpaid unless a test's own call set it paid.
 */
package com.mellerel.presenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.mellerel.common.bean.GameInfor;
import com.mellerel.common.bean.MellerelPay;
import com.mellerel.common.listen.CanEnterListen;
import com.mellerel.common.listen.GameInforListen;
import com.mellerel.common.listen.LoginListen;
import com.mellerel.common.listen.LogoutGameListen;
import com.mellerel.common.listen.LogoutListen;
import com.mellerel.common.listen.PayListen;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SuperHelper {

	private static final String TAG = "SuperHelper";
	private static final SuperHelper sApi = new SuperHelper();

	private Activity activity;
	private String userId;
	private String token;
	private boolean paid = false;
	private LogoutListen logoutListen;

	public static SuperHelper geApi() {
		return sApi;
	}

	private static void log(String call, Object... args) {
		Log.d(TAG, call + Arrays.deepToString(args));
	}

	/** The fields of a bean as JSON, for the log. */
	private static String describe(Object bean) {
		JSONObject json = new JSONObject();
		for (Field field : bean.getClass().getDeclaredFields()) {
			field.setAccessible(true);
			try {
				json.put(field.getName(), field.get(bean));
			} catch (IllegalAccessException | JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return json.toString();
	}

	/** A player signs in on the SDK's login screen; null signs out. */
	public void signIn(String userId, String token) {
		log("signIn", userId, token);
		this.userId = userId;
		this.token = token;
	}

	/** Only a test's own call sets the billing answer to paid. */
	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	/** The SDK's own logout button. */
	public void pressLogout() {
		log("pressLogout");
		userId = null;
		token = null;
		if (logoutListen != null) {
			logoutListen.logout_success("logout");
		}
	}

	public void activity_creat(Activity activity, Bundle savedInstanceState) {
		log("activity_creat", activity.getClass().getName(), savedInstanceState);
		this.activity = activity;
	}

	public void activity_newIntent(Intent intent) { log("activity_newIntent", intent); }
	public void activity_RequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		log("activity_RequestPermissionsResult", requestCode, permissions, grantResults);
	}
	public void activity_Result(int requestCode, int resultCode, Intent data) { log("activity_Result", requestCode, resultCode, data); }
	public void activity_configurationChanged(Configuration newConfig) { log("activity_configurationChanged", newConfig); }
	public void activity_destroy() { log("activity_destroy"); }
	public void activity_start() { log("activity_start"); }
	public void activity_stop() { log("activity_stop"); }
	public void activity_resume() { log("activity_resume"); }
	public void activity_pause() { log("activity_pause"); }
	public void activity_restart() { log("activity_restart"); }
	public void activity_save_instance_state(Bundle outState) { log("activity_save_instance_state", outState); }
	public void activity_restore_instance_state(Bundle savedInstanceState) { log("activity_restore_instance_state", savedInstanceState); }

	public void register_logoutListen(LogoutListen listen) {
		log("register_logoutListen");
		logoutListen = listen;
	}

	public void login(LoginListen listen) {
		log("login", userId);
		if (userId == null) {
			listen.login_defeat("未登录");
			return;
		}
		try {
			listen.login_success(new JSONObject().put("super_user_id", userId).put("token", token).toString());
		} catch (JSONException e) {
			listen.defeat(e.toString());
		}
	}

	public void logout(LogoutListen listen) {
		log("logout", userId);
		userId = null;
		token = null;
		listen.logout_success("注销成功");
	}

	public void canEnter(GameInfor info, CanEnterListen listen) {
		log("canEnter", describe(info));
		listen.canEnterListen(info.getService_id() != null);
	}

	public void pay(MellerelPay order, PayListen listen) {
		log("pay", describe(order));
		if (paid) {
			listen.pay_success("支付成功");
		} else {
			listen.pay_defeat("未支付");
		}
	}

	public void setData(GameInfor info, GameInforListen listen) {
		log("setData", describe(info));
		if (info.getRole_id() != null) {
			listen.game_info_success("上报成功");
		} else {
			listen.game_info_defeat("缺少角色");
		}
	}

	/** The SDK's exit confirm dialog. */
	public void EndGame(final LogoutGameListen listen) {
		log("EndGame");
		new AlertDialog.Builder(activity).setMessage("确定退出游戏吗？")
				.setPositiveButton("退出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listen.confirm();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listen.cancel();
					}
				}).show();
	}
}
