/*
 * A TextView that always reports itself focused and drops focus losses, so behaviour that needs
 * focus, such as marquee scrolling, keeps running.
 */
package com.garvivo.radio;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

	public ScrollingTextView(final Context context) {
		super(context);
	}

	public ScrollingTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isFocused() {
		return true;
	}
	 
	@Override
	protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
		// Only gains reach the superclass; a loss is ignored, so the view never treats itself as
		// unfocused.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}
	 
	@Override
	public void onWindowFocusChanged(final boolean focused) {
		if (focused) {
			super.onWindowFocusChanged(focused);
		}
	}
}
