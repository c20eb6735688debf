package com.sohu.lib.utils;

/**
 * Null-safe string checks.
 */
public class StringUtils {

	/**
	 * True for null, "" and a string of white space only.
	 */
	public static boolean isBlank(String str) {
		// trim drops characters up to U+0020, so spaces and tabs alone count as blank.
		return str == null || str.trim().length() == 0;
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	public static boolean isEmpty(String str) {
		// Unlike isBlank, "  " is not empty.
		return str == null || str.length() == 0;
	}

	/**
	 * True when both are null or both hold the same characters.
	 */
	public static boolean isEquals(String str1, String str2) {
		return str1 == null ? str2 == null : str1.equals(str2);
	}
}
