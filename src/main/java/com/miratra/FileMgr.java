/*
 * Deletes paths depth-first and hashes files, using CCMD5 for the digest.
 */
package com.miratra;

import java.io.File;

public class FileMgr {

	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static boolean deleteFileOrDir(String path) {
		return deleteFileOrDir(new File(path));
	}

	private static boolean deleteFileOrDir(File file) {
		// listFiles returns null for a plain file, so the recursion stops there; children go first
		// because a directory must be empty before it can be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFileOrDir(child);
			}
		}
		// Only this entry's delete result is returned; a child that failed shows up as its parent
		// failing.
		return file.delete();
	}

	public static String getVoiceDataMD5(String path) {
		return CCMD5.getFileMD5(new File(path));
	}
}
