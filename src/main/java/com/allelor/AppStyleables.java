package com.allelor;

/**
 * Styleable arrays of the custom views, taken from the generated R. Indexes follow
 * res/values/attrs.xml: MarqueeViewStyle is interval, animDuration, textSize, textColor, gravity;
 * ContentWithSpaceEditText is contentType.
 */
public final class AppStyleables {

    public static final class StyleableGroup {
        public static final int[] MarqueeViewStyle = R.styleable.MarqueeViewStyle;
        public static final int[] ContentWithSpaceEditText = R.styleable.ContentWithSpaceEditText;
    }
}
