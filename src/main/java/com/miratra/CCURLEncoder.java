/*
 * Makes a URL string sendable by escaping it byte by byte over its UTF-8 form.
 */
package com.miratra;

import java.nio.charset.StandardCharsets;

public class CCURLEncoder {

	/**
	 * These characters pass through besides letters and digits; '%' is among them, so an existing
	 * %20 is not escaped again.
	 */
	private static final String KEEP = "-_.~!*'();:@&=+$,/?#[]%";

	/**
	 * Percent-encodes, as UTF-8, what may not stand in a URL (spaces, non-ASCII, quotes...) and keeps
	 * the URL's own structure and any escapes it already has.
	 */
	public static String encode(String url) {
		if (url == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
			// The mask gives 0 to 255, and every byte of a multi-byte UTF-8 character is 0x80 or
			// above and so escaped. For example, é becomes %C3%A9 and a space becomes %20.
			int c = b & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || (c < 0x80 && KEEP.indexOf(c) >= 0)) {
				sb.append((char) c);
			} else {
				sb.append('%').append(String.format("%02X", c));
			}
		}
		return sb.toString();
	}
}
