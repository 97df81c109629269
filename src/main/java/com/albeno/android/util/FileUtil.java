package com.albeno.android.util;

import java.io.File;

public class FileUtil {

	/**
	 * Deletes the folder at path with everything in it.
	 */
	public static void delFolder(String path) {
		delete(new File(path));
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/**
	 * Size of a file or folder in MB (0 when it does not exist).
	 */
	public static float getFolderSize(File file) throws Exception {
		return bytes(file) / 1024f / 1024f;
	}

	private static long bytes(File file) {
		File[] children = file.listFiles();
		if (children == null) {
			return file.length();
		}
		long size = 0;
		for (File child : children) {
			size += bytes(child);
		}
		return size;
	}
}
