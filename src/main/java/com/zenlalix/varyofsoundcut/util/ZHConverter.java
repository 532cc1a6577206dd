/*
 * Converts Chinese text between Traditional and Simplified script with opencc4j's ZhConverterUtil.
 */
package com.zenlalix.varyofsoundcut.util;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

public class ZHConverter {

	/**
	 * type 0 gives Traditional Chinese, 1 Simplified.
	 */
	public static String convert(String text, int type) {
		// Every type other than 0, not only 1, takes the Simplified branch.
		return type == 0 ? ZhConverterUtil.toTraditional(text) : ZhConverterUtil.toSimple(text);
	}
}
