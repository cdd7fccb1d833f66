/*
 * Holds app-wide constants; the permission table is a LinkedHashMap, so iteration yields
 * RECORD_AUDIO before WRITE_EXTERNAL_STORAGE.
 */
package com.mellerel.superutil;

import java.util.LinkedHashMap;

public class Constant {

	/**
	 * Runtime permissions the splash asks for, in order, with the name shown to the player.
	 */
	public static final LinkedHashMap<String, String> NEED_PERMISSIONS = new LinkedHashMap<String, String>();

	static {
		NEED_PERMISSIONS.put("android.permission.RECORD_AUDIO", "麦克风");
		NEED_PERMISSIONS.put("android.permission.WRITE_EXTERNAL_STORAGE", "存储");
	}
}
