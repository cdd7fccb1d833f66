/*
 * Holds constant asset path lists. The five copyListCheck entries are the ones checkNeedCopyAssets
 * probes under the resource path.
 */
package com.game;

public class GameAssets {
	public static final String APP_RES_UPDATE_PATH = "Resources";
	public static final String copyListCheck[] = {
		"Config","users/server.json","Script/Script.pkg","XAssets/Assets.pkg","misc"
	};
	/** need copy files/folders in asset to internal storage */
	public static final String copyList[] = {
			"Config","users/server.json","Script/Script.pkg","XAssets/Assets.pkg","misc",
			"Default.png", "Default.jpg", "dtlogo.png","firstwelcome.png",
			"age16.png","age16.txt","service.txt","privacy.txt"
	};
}
