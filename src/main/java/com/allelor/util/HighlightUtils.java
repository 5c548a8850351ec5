package com.allelor.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

public class HighlightUtils {

	/**
	 * The text with every occurrence of keyword drawn in color. An empty keyword marks nothing.
	 */
	public static CharSequence highlightKeyword(int color, String text, String keyword) {
		SpannableString result = new SpannableString(text);
		if (keyword.length() == 0) {
			return result;
		}
		int start = text.indexOf(keyword);
		while (start >= 0) {
			result.setSpan(new ForegroundColorSpan(color), start, start + keyword.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			start = text.indexOf(keyword, start + keyword.length());
		}
		return result;
	}
}
