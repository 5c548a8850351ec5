package com.allelor.util;

public class TextValidator {

	/**
	 * True unless the text is one or more Chinese characters and nothing else.
	 */
	public static boolean isNotChinese(String text) {
		return !text.matches("[\\u4e00-\\u9fa5]+");
	}
}
