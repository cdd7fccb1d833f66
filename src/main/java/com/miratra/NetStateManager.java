/*
 * Builds an HttpHost from the JVM's http.proxyHost and http.proxyPort system properties.
 */
package com.miratra;

import org.apache.http.HttpHost;

/**
 * Network state helpers for HttpManager.
 */
public class NetStateManager {

	/**
	 * The system's current HTTP proxy, or null when none is set.
	 */
	public static HttpHost getAPN() {
		String host = System.getProperty("http.proxyHost");
		if (host == null || host.length() == 0) {
			return null;
		}
		int port = 80;
		try {
			// A missing port, or one that is not a number such as "abc", leaves the port at 80.
			port = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
		} catch (NumberFormatException e) {
		}
		return new HttpHost(host, port);
	}
}
