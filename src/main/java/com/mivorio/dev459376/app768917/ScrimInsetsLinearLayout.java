package com.mivorio.dev459376.app768917;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(Rect)}, i.e. the
 * area below the status bar and above the navigation bar.
 * <br/>
 * This layout is identical to {@link ScrimInsetsFrameLayout}, except that it is a {@link LinearLayout} instead of a
 * {@link android.widget.FrameLayout}.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
	/**
	 * Callback that the calling container can set with {@link #setOnInsetsCallback(InsetsCallback)}.
	 */
	public interface InsetsCallback {
	}
	private InsetsCallback insetsCallback;

	private Drawable scrimDrawable;

	private Rect scrimBounds = new Rect();
	private Rect systemInsets;

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}
	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		// This reads the ScrimInsetsFrameLayout styleable, so the same XML attribute sets the
		// scrim here. Index 0 is the drawable.
		final TypedArray attributes = context.obtainStyledAttributes(attrs, StyleableAttrs.Styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (attributes != null) {
			scrimDrawable = attributes.getDrawable(0);

			attributes.recycle();

			setWillNotDraw(true);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();
		// Nothing is drawn until insets arrive and a drawable is set.
		if (systemInsets != null && scrimDrawable != null) {
			int saveCount = canvas.save();
			// Offsetting by the scroll position keeps the scrim on the visible edges.
			// restoreToCount undoes this.
			canvas.translate(getScrollX(), getScrollY());

			//Top of screen
			scrimBounds.set(0, 0, width, systemInsets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			//Bottom of screen
			scrimBounds.set(0, height - systemInsets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			//Left side of screen
			scrimBounds.set(0, systemInsets.top, systemInsets.left, height - systemInsets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			//Right side of screen
			scrimBounds.set(width - systemInsets.right, systemInsets.top, width, height - systemInsets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(saveCount);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// A private copy, so later changes to the caller's Rect do not affect drawing.
		systemInsets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		ViewCompat.postInvalidateOnAnimation(this);
        // Without the super call no padding is applied. Returning true marks the insets as
        // consumed.
        return true;
    }

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// The callback is held only while attached and released on detach.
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

	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

}
