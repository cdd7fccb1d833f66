/*
 * Hashes a file's contents with MD5, streaming the file in 8 KB chunks so a large file is never
 * held in memory at once.
 */
package com.miratra;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CCMD5 {

	/**
	 * MD5 of the file's bytes as 32 lower-case hex digits, or null when it cannot be read.
	 */
	public static String getFileMD5(File file) {
		// try-with-resources closes the stream on both the success and the failure path.
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				md.update(buffer, 0, len);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				// Masking with 0xff turns a negative byte such as -1 into 255, so it prints as ff,
				// always two digits per byte.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (IOException | NoSuchAlgorithmException e) {
			// A missing file, a read error and an unavailable MD5 all end as null, so callers must
			// check for it.
			return null;
		}
	}
}
