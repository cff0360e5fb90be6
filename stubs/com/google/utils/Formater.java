// Stand-in for the maker's utility jar (not served by any registry): byte counts as B/KB/MB/GB text.
package com.google.utils;

public final class Formater {

	private static final String[] UNITS = { "B", "KB", "MB", "GB" };

	private Formater() {
	}

	/** Two decimals, e.g. "1.50 MB"; plain bytes below 1 KB, e.g. "512 B". */
	public static String formatFileSize(long bytes) {
		return format(bytes, "%.2f");
	}

	/** One decimal, e.g. "1.5 MB". */
	public static String formatShortFileSize(long bytes) {
		return format(bytes, "%.1f");
	}

	private static String format(long bytes, String pattern) {
		double value = bytes;
		int unit = 0;
		while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		if (unit == 0) {
			return bytes + " " + UNITS[0];
		}
		return String.format(pattern, value) + " " + UNITS[unit];
	}
}
