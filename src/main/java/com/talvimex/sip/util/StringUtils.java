package com.talvimex.sip.util;

public final class StringUtils {

	/**
	 * Private so this class of static helpers is never instantiated.
	 */
	private StringUtils() {
	}

	/**
	 * True for null and for the empty string.
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}
}
