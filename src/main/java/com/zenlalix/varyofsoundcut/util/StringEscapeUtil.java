/*
 * Turns HTML 4 character entities in text back into characters, using Commons Text.
 */
package com.zenlalix.varyofsoundcut.util;

import org.apache.commons.text.StringEscapeUtils;

public class StringEscapeUtil {

	public static String unescapeHtml(String text) {
		return StringEscapeUtils.unescapeHtml4(text);
	}
}
