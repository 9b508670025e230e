/*
 * Stand-in for the SlidingMenu library, which is not served: a plain menu view that slides open
 * from the left over the content and closes again. Only the members that the app calls.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public interface OnClosedListener {
		void onClosed();
	}

	private final FrameLayout mMenuContainer;
	private int mShadowWidth;
	private OnClosedListener mOnClosedListener;
	private final GradientDrawable mShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
			new int[] { 0x66000000, Color.TRANSPARENT });

	public SlidingMenu(Context context) {
		super(context);
		mMenuContainer = new FrameLayout(context);
		mMenuContainer.setVisibility(View.GONE);
		addView(mMenuContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** The view under the menu. */
	public void setContent(View content) {
		addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View menu) {
		mMenuContainer.removeAllViews();
		mMenuContainer.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** The width of the content that stays in sight beside the open menu. */
	public void setBehindOffsetRes(int resId) {
		((LayoutParams) mMenuContainer.getLayoutParams()).rightMargin = getResources().getDimensionPixelSize(resId);
		mMenuContainer.requestLayout();
	}

	/** The width of the shadow along the open menu's right edge. */
	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mOnClosedListener = listener;
	}

	public boolean isMenuShowing() {
		return mMenuContainer.getVisibility() == View.VISIBLE;
	}

	public void showMenu() {
		if (!isMenuShowing()) {
			mMenuContainer.setVisibility(View.VISIBLE);
			TranslateAnimation slide = new TranslateAnimation(-getWidth(), 0, 0, 0);
			slide.setDuration(250);
			mMenuContainer.startAnimation(slide);
		}
	}

	public void showContent() {
		if (isMenuShowing()) {
			mMenuContainer.setVisibility(View.GONE);
			if (mOnClosedListener != null) {
				mOnClosedListener.onClosed();
			}
		}
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (isMenuShowing() && mShadowWidth > 0) {
			int right = mMenuContainer.getRight();
			mShadow.setBounds(right, 0, right + mShadowWidth, getHeight());
			mShadow.draw(canvas);
		}
	}
}
