package com.selbenix.mp3;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * Finds the app's screens in R.array.activity_000_classes and names them.
 */
public final class AppUtils {

	private AppUtils() {
	}

	/**
	 * The index of className among the app's screens, or -1.
	 */
	public static int getActivityIndex(Context context, String className) {
		return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
	}

	/**
	 * The index of the calling screen among the app's screens, or -1.
	 */
	public static int getActivityIndex(Context context) {
		return getActivityIndex(context, context.getClass().getName());
	}

	/**
	 * The label of the screen at index, as the manifest gives it; the app's label for an index
	 * that names no declared screen.
	 */
	public static String getActivityLabel(Context context, int index) {
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		PackageManager packageManager = context.getPackageManager();
		if (index >= 0 && index < classNames.length) {
			try {
				return packageManager.getActivityInfo(new ComponentName(context, classNames[index]), 0)
						.loadLabel(packageManager).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// not declared: the app's label below
			}
		}
		return context.getApplicationInfo().loadLabel(packageManager).toString();
	}
}
