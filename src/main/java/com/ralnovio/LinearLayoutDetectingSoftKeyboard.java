package com.ralnovio;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that tells its listener when the soft keyboard shows or hides: the layout then
 * shrinks or grows.
 */
public class LinearLayoutDetectingSoftKeyboard extends LinearLayout {

	public interface SoftKeyboardListener {
		void onSoftKeyboardShown(boolean isShowing);
	}

	private SoftKeyboardListener mListener;

	public LinearLayoutDetectingSoftKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSoftKeyboardListener(SoftKeyboardListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mListener != null && oldh > 0 && h != oldh) {
			mListener.onSoftKeyboardShown(h < oldh);
		}
	}
}
