/*
 * Abstract content provider base holding one per-thread Boolean, applyingBatch.
 */
package com.selbenix.mp3;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> applyingBatch = new ThreadLocal<Boolean>();
}
