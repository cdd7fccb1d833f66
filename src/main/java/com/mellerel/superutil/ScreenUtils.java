/*
 * Reports whether the activity's current configuration is portrait.
 */
package com.mellerel.superutil;

import android.app.Activity;
import android.content.res.Configuration;

public class ScreenUtils {

	public static boolean isVerticalScreen(Activity activity) {
		// Any other orientation value counts as not vertical.
		return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
}
