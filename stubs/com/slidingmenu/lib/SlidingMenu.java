/*
 * Stand-in for the SlidingMenu library's SlidingMenu view: a small working replacement written
 * for this project. It holds a "behind" (menu) view under an "above" (content) view. While the
 * menu shows, the above view is laid out shifted to the right so that only behindOffset pixels of
 * it stay on screen; while it is closed the behind view is GONE, so every touch goes to the
 * content. Swiping is not supported: the menu opens and closes only through toggle/showAbove.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	private static final int ANIMATION_DURATION = 250;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private boolean mMenuShowing;
	private int mBehindOffset;
	private int mTouchModeAbove;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		mBehind.setVisibility(View.GONE);
		addView(mBehind, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		addView(mAbove, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Replaces the content (above) view. Used by SlidingFragmentActivity.setContentView. */
	public void setAboveView(View view) {
		mAbove.removeAllViews();
		mAbove.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Replaces the menu (behind) view. Used by SlidingFragmentActivity.setBehindContentView. */
	public void setBehindView(View view) {
		mBehind.removeAllViews();
		mBehind.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Only stored: this stand-in has no swipe gestures. */
	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	/** Pixels of the content that stay visible at the right edge while the menu is open. */
	public void setBehindOffset(int offset) {
		mBehindOffset = Math.max(0, offset);
		// The menu ends where the visible strip of content starts, so the two never overlap.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mBehind.getLayoutParams();
		lp.rightMargin = mBehindOffset;
		mBehind.setLayoutParams(lp);
		requestLayout();
	}

	public void toggle(boolean animate) {
		setMenuShowing(!mMenuShowing, animate);
	}

	/** Closes the menu and shows the content. */
	public void showAbove() {
		setMenuShowing(false, true);
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	private void setMenuShowing(boolean showing, boolean animate) {
		if (showing == mMenuShowing) {
			return;
		}
		int shift = getShift();
		mMenuShowing = showing;
		mBehind.setVisibility(showing ? View.VISIBLE : View.GONE);
		requestLayout();
		// The library slides the content by scrolling it, while here onLayout moves it and a short
		// TranslateAnimation only eases the jump; with no width yet, shift is 0 and nothing
		// animates.
		if (animate && shift > 0) {
			// The new position is applied by the next layout; the animation starts from the old one.
			TranslateAnimation animation = new TranslateAnimation(showing ? -shift : shift, 0, 0, 0);
			animation.setDuration(ANIMATION_DURATION);
			mAbove.startAnimation(animation);
		}
	}

	private int getShift() {
		return Math.max(0, getWidth() - mBehindOffset);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mMenuShowing) {
			int shift = Math.max(0, (right - left) - mBehindOffset);
			mAbove.layout(mAbove.getLeft() + shift, mAbove.getTop(), mAbove.getRight() + shift,
					mAbove.getBottom());
		}
	}
}
