package com.dalvavan.android.util;

public class Strings {

	/** Null or zero length; whitespace alone is not empty. */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/**
	 * Turns a CMS type or label into a class-name part: "Custom Page" -> "CustomPage",
	 * "SEARCH" -> "Search". Each word is capitalised and the rest lower-cased; "" for null.
	 * A lower-case letter followed by a capital also starts a word, so "CustomPage" stays as it is.
	 */
	public static String getClassName(String type) {
		if (type == null) return "";
		StringBuilder sb = new StringBuilder();
		// Splits on runs of other characters and between a lower-case and a capital letter:
		// "custom_page" and "customPage" both give "custom", "page".
		for (String word : type.split("[^A-Za-z0-9]+|(?<=[a-z])(?=[A-Z])")) {
			// A leading separator leaves an empty first part, which is skipped.
			if (word.length() == 0) continue;
			sb.append(word.substring(0, 1).toUpperCase()).append(word.substring(1).toLowerCase());
		}
		return sb.toString();
	}

	/** English ordinal: 1st, 2nd, 3rd, 4th, 11th, 12th, 13th, 21st... */
	public static String ordinal(int n) {
		// abs gives negatives the same suffix: -2 becomes "-2nd".
		int mod100 = Math.abs(n) % 100;
		// 11 to 13 of each hundred take "th" despite a last digit of 1 to 3: 111 becomes "111th".
		if (mod100 >= 11 && mod100 <= 13) return n + "th";
		switch (Math.abs(n) % 10) {
			case 1: return n + "st";
			case 2: return n + "nd";
			case 3: return n + "rd";
			default: return n + "th";
		}
	}

	/** Drops a leading "http://" or "https://" (any case). */
	public static String removeProtocolFromUrl(String url) {
		if (url == null) return null;
		return url.replaceFirst("^(?i)https?://", "");
	}
}
