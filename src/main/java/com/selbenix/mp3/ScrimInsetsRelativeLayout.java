/*
 * Relative layout that paints a drawable over the system-window insets handed to it. The
 * insetForeground attribute supplies the drawable. fitSystemWindows saves a copy of the insets,
 * allows drawing only when a drawable is present and requests a redraw. After the children are
 * drawn, draw fills the top, bottom, left and right inset strips with the drawable.
 */
package com.selbenix.mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A ViewGroup that draws a scrim in the insets that it receives. Add this class
 * as your root layout to make it draw a scrim in the insets of your window.
 * android:fitsSystemWindows="true"
 */

public class ScrimInsetsRelativeLayout extends RelativeLayout {
	public interface InsetsCallback {
	}

	private Drawable		scrimDrawable;
	private Rect			scrimBounds = new Rect();
	private InsetsCallback	insetsCallback;
	private Rect			insets;

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	/**
	 * Drawing is switched off at first and switched on only when insets come in with a drawable
	 * present.
	 */
	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		// Uses the ScrimInsetsFrameLayout styleable.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (a == null) {
			return;
		}

		scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

		a.recycle();

		setWillNotDraw(true);
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Stored as a copy, independent of later changes to the caller's Rect.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		// Consumes the insets by returning true, so the children never see them.
		return true;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrimDrawable != null) {
			int sc = canvas.save();
			// Shifted by the scroll position so the strips track the visible area rather than the
			// scrolled content.
			canvas.translate(getScrollX(), getScrollY());

			// Top
			scrimBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Bottom
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Left
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			// Side strips start below the top strip and end above the bottom strip, so the corners
			// are painted once: with height 800, top 24 and bottom 48, they cover y 24 to 752.
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Right
			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// Registered only while attached, so the drawable can invalidate this view; unset on
			// detach.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(InsetsCallback callback) {
		this.insetsCallback = callback;
	}
}
