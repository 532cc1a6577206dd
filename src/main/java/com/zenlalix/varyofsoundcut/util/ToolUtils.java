package com.zenlalix.varyofsoundcut.util;

import java.text.DecimalFormat;
import java.util.Locale;

public class ToolUtils {

	/**
	 * Language and country, e.g. "zh_TW".
	 */
	public static String getLocaleLanguage() {
		return Locale.getDefault().toString();
	}

	/**
	 * A readable size such as "1.5MB".
	 */
	public static String FormetFileSize(long size) {
		String[] units = { "B", "KB", "MB", "GB" };
		double s = size;
		int i = 0;
		while (s >= 1024 && i < units.length - 1) {
			s /= 1024;
			i++;
		}
		return new DecimalFormat("0.#").format(s) + units[i];
	}
}
