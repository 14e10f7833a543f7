package com.selbenix.mp3;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Reads colours and styles from the screen's theme.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * The resource the theme sets for attr, such as the style of R.attr.toolbar_theme; 0 when the
	 * theme does not set it.
	 */
	public static int resolveThemeAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) return value.resourceId;
		return 0;
	}

	/**
	 * The toolbar colour (colorPrimary) of the screen's theme with the style themeResId laid over
	 * it.
	 */
	public static int getThemeColor(Context context, int themeResId) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(themeResId, true);
		TypedValue value = new TypedValue();
		theme.resolveAttribute(R.attr.colorPrimary, value, true);
		return value.data;
	}

	/**
	 * Near-white for a dark colour and near-black for a light one, whichever reads better on it.
	 */
	public static int getContrastColor(int color) {
		// 0.179 is the luminance at which black and white text have the same contrast ratio.
		return ColorUtils.calculateLuminance(color) > 0.179 ? 0xDF000000 : 0xDFFFFFFF;
	}
}
