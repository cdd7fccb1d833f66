/*
 * Stand-in for the channel SDK's SuperUtil (not rebuilt here): reads the application's
 * meta-data.
 */
package com.qipa.utils;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class SuperUtil {

	/** The application's meta-data value for key, or null. */
	public static String getManifest(String key) {
		try {
			Application app = (Application) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
			ApplicationInfo info = app.getPackageManager()
					.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
			Object value = info.metaData == null ? null : info.metaData.get(key);
			return value == null ? null : String.valueOf(value);
		} catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
