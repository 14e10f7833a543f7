package com.selbenix.mp3;

/**
 * The styleable attribute arrays that the custom views read.
 */
public class StyleResources {

	public static final class StyleableAttrs {
		/** Index 0 is the scrim drawable. */
		public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
	}
}
