/*
 * Subclasses implement parseJSON, and a JSONException propagates to whoever runs the parse.
 */
package com.sdk.utils.http;

import org.json.JSONException;

/**
 * Turns a server's answer into the caller's object.
 */
public abstract class BaseParser<T> {
	public abstract T parseJSON(String paramString) throws JSONException;
}
