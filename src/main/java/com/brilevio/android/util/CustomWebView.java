/*
 * A WebView that feeds each touch event to an optional GestureDetector before its own handling.
 */
package com.brilevio.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView whose touches also go to a GestureDetector (the lesson's swipe between topics).
 */
public class CustomWebView extends WebView {
	private GestureDetector gestureDetector;

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees the event first; if it consumes it, the WebView never gets it, and
		// with no detector set the view acts as a plain WebView.
		boolean handled = gestureDetector != null && gestureDetector.onTouchEvent(event);
		return handled || super.onTouchEvent(event);
	}
}
