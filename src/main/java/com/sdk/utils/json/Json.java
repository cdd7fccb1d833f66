/*
 * Serializes a map with org.json's JSONObject, which also turns nested maps and collections into
 * nested JSON.
 */
package com.sdk.utils.json;

import java.util.Map;

import org.json.JSONObject;

/**
 * JSON helpers for the SDK bridge.
 */
public class Json {

	/**
	 * Returns the map as JSON object text, for example {code=0, msg="ok"} gives {"code":0,"msg":"ok"}.
	 */
	public static String converJson(Map map) {
		return new JSONObject(map).toString();
	}
}
