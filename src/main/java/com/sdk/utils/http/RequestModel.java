/*
 * Plain mutable holder with public fields and no validation; any field may be null until it is
 * set.
 */
package com.sdk.utils.http;

import java.util.HashMap;

/**
 * One request for NetUtil: the form parameters, the URL and the parser of the answer.
 */
public class RequestModel {
	public HashMap<String, Object> params;
	public String requestUrl;
	public BaseParser<?> baseParser;
}
