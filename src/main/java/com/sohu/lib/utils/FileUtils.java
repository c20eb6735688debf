package com.sohu.lib.utils;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File names for cache keys, and file creation.
 */
public class FileUtils {

	/**
	 * The MD5 of the key in hex, plus the suffix: the same key always gives the same name.
	 */
	public static String getFilenameForKey(String key, String suffix) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			StringBuilder name = new StringBuilder(digest.length * 2 + suffix.length());
			for (byte b : digest) {
				// Masking keeps each byte in 0-255, two hex digits each, so an MD5 name is 32
				// characters plus the suffix.
				name.append(String.format("%02x", b & 0xff));
			}
			return name.append(suffix).toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Creates the parent folders and then the file itself, where they are missing.
	 */
	public static void makeDIRAndCreateFile(String path) throws IOException {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			// The result is not checked. If it fails, createNewFile throws IOException.
			parent.mkdirs();
		}
		// Returns false without error when the file already exists.
		file.createNewFile();
	}
}
