/*
 * Fixes the resource type to layout and delegates the lookup to MResource.
 */
package com.sdk.utils;

import android.content.Context;

import com.mellerel.superutil.MResource;

public class ResourceUtil {

	/**
	 * Layout id by name in the app's package, or 0 when there is none.
	 */
	public static int getLayoutId(Context context, String name) {
		return MResource.getIdByName(context, "layout", name);
	}
}
