/*
 * Stand-in for the SlidingMenu library's SlidingFragmentActivity: a small working replacement
 * written for this project. onCreate makes a SlidingMenu the activity's real content view;
 * setContentView(int) fills its above (content) view and setBehindContentView(int) its behind
 * (menu) view.
 */
package com.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu mSlidingMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
		super.setContentView(mSlidingMenu);
	}

	/** Sets the above (content) view. Call after onCreate. */
	@Override
	public void setContentView(int layoutResID) {
		// Only this overload fills the content view; unlike the library, setContentView(View) is
		// not overridden and replaces the whole SlidingMenu.
		mSlidingMenu.setAboveView(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
	}

	/** Sets the behind (menu) view. Call after onCreate. */
	public void setBehindContentView(int layoutResID) {
		mSlidingMenu.setBehindView(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}
}
