/*
 * Stand-in for the GM store SDK, a billing service that is not rebuilt here. openGMStore shows a
 * plain store dialog titled by its type; with a listener it has a top-up button that calls
 * onTopupClick(). Nothing is bought. Calls are logged under the tag "GMHelper".
 */
package com.qipa.gmsupersdk.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.qipa.gmsupersdk.constant.FunctionType;

public class GMHelper {

	private static final String TAG = "GMHelper";
	private static final GMHelper sApi = new GMHelper();

	public static void init(Activity activity) {
		Log.d(TAG, "init(" + activity.getClass().getName() + ")");
	}

	public static GMHelper geApi() {
		return sApi;
	}

	public void openGMStore(FunctionType type, Activity activity, final IGmTopupListen listen) {
		Log.d(TAG, "openGMStore(" + type + ")");
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(type.name())
				.setNegativeButton("关闭", null);
		if (listen != null) {
			builder.setPositiveButton("充值", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listen.onTopupClick();
				}
			});
		}
		builder.show();
	}
}
