/*
 * Wraps the main layout in a SlidingMenu whose menu frame holds a LeftSlidingMenu. It then builds
 * one tab fragment and one tab label for each known page in the subapp JSON that
 * RalnovioApplication keeps. Each tab fragment is added to android.R.id.tabcontent the first time
 * it is shown, and tabs are switched by hide and show. Sub pages opened from a tab go on the
 * fragment back stack and show the back button until the stack is empty. A login started from the
 * menu ends in onHttpResponseSuccess, which rebuilds everything through showSubApp; search and
 * code-check answers are passed on to the menu.
 */
package com.ralnovio;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.ralnovio.http.HttpActivity;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.pages.Contact;
import com.ralnovio.pages.Teams;
import com.ralnovio.pages.Twitter;
import com.ralnovio.pages.WebPage;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the logged in subapp: its name and its pages as tabs, with the favourites and the search
 * in the sliding menu on the left.
 */
public class Main extends HttpActivity {

	private RalnovioApplication mRalnovioApp;
	private SlidingMenu mSlidingMenu;
	private LeftSlidingMenu mLeftMenu;
	/**
	 * Entry i is the fragment for the i-th tab label, because a page with an unknown type adds
	 * neither.
	 */
	private ArrayList<Fragment> mTabFragments = new ArrayList<Fragment>();
	/**
	 * Index into mTabFragments of the visible tab; showSubApp resets it to 0 even when there are
	 * no tabs.
	 */
	private int mCurrentTab;
	private Fragment mSubTabFragment;
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRalnovioApp = (RalnovioApplication) getApplication();

		mSlidingMenu = new SlidingMenu(this);
		mSlidingMenu.setContent(getLayoutInflater().inflate(R.layout.main, null));
		FrameLayout menuFrame = new FrameLayout(this);
		menuFrame.setId(R.id.menu_frame);
		mSlidingMenu.setMenu(menuFrame);
		mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		mSlidingMenu.setShadowWidthRes(R.dimen.slidingmenu_shadow);
		// This listener calls resetScreen each time the menu closes, so it relies on showSubApp
		// having set mLeftMenu.
		mSlidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			public void onClosed() {
				mLeftMenu.resetScreen();
			}
		});
		setContentView(mSlidingMenu);

		findViewById(R.id.header).setBackgroundColor(mRalnovioApp.getColor("header_background"));
		((TextView) findViewById(R.id.subapp_name)).setTextColor(mRalnovioApp.getColor("header_text"));
		((TextView) findViewById(R.id.unread_count)).setTextColor(mRalnovioApp.getColor("menu_counter"));
		findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSlidingMenu.toggle();
			}
		});
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			public void onBackStackChanged() {
				// The tab itself is back in front only after the last sub page is popped: the back
				// button hides and a Teams tab is told so.
				if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
					findViewById(R.id.back_button).setVisibility(View.GONE);
					Fragment tabFragment = mTabFragments.get(mCurrentTab);
					if (tabFragment instanceof Teams) {
						((Teams) tabFragment).onFragmentResumeFromBackStack();
					}
				}
			}
		});
		showSubApp();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Recomputes the header's unread total from the menu each time the activity comes to the
		// front.
		updateNumUnreadMessages();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// HttpActivity stops hearing answers while paused, so a login answer that arrives then
		// would not close the dialog; it is dismissed here instead.
		dismissProgressDialog();
	}

	private void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	/**
	 * Shows the subapp that is logged in, with a new menu.
	 */
	private void showSubApp() {
		// Needs a subapp already stored by a successful login; getSubApp is null before one.
		JSONObject subApp = mRalnovioApp.getSubApp();
		// Sub pages are popped first so that no back-stack entry is left on top of the tab
		// fragments removed below.
		closeSubPages();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (Fragment fragment : mTabFragments) {
			transaction.remove(fragment);
		}
		mTabFragments.clear();
		// A new menu fragment replaces the old one in the same transaction that removes the old
		// tabs.
		mLeftMenu = new LeftSlidingMenu();
		transaction.replace(R.id.menu_frame, mLeftMenu);

		((TextView) findViewById(R.id.subapp_name)).setText(subApp.optString("name"));
		LinearLayout tabs = (LinearLayout) findViewById(R.id.tabs);
		tabs.removeAllViews();
		JSONArray pages = subApp.optJSONArray("pages");
		for (int i = 0; pages != null && i < pages.length(); i++) {
			JSONObject page = pages.optJSONObject(i);
			// The index is taken before adding, so it is this page's position among the tabs
			// actually created. Pages of types teams, unknown and contact get indices 0 and 1,
			// with no gap.
			final int index = mTabFragments.size();
			Class<?> pageClass = getPageClass(page.optString("type"));
			// getPageClass gives null for an unknown type, and such a page gets no tab at all.
			if (pageClass == null) {
				continue;
			}
			Bundle args = new Bundle();
			args.putString("code", subApp.optString("code"));
			args.putInt("pageId", page.optInt("id"));
			// For page id 12 the tag is "page-12"; showTab uses it when it first adds the
			// fragment.
			args.putString("fragmentTag", "page-" + page.optInt("id"));
			mTabFragments.add(Fragment.instantiate(this, pageClass.getName(), args));

			TextView tab = new TextView(this);
			tab.setText(page.optString("title"));
			tab.setPadding(10, 20, 10, 20);
			tab.setGravity(Gravity.CENTER);
			tab.setTextColor(mRalnovioApp.getColor("header_text"));
			tab.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showTab(index);
				}
			});
			// Width 0 with weight 1 splits the row equally among the tabs.
			tabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		// commit only queues the transaction; showTab below queues its own after it.
		transaction.commit();
		mCurrentTab = 0;
		// With no known pages, nothing is shown and mCurrentTab stays 0.
		if (!mTabFragments.isEmpty()) {
			showTab(0);
		}
	}

	/**
	 * Maps a page's type string to its fragment class. Matching is exact, so "Teams" or "" gives
	 * null.
	 */
	private static Class<?> getPageClass(String type) {
		if (type.equals("teams")) {
			return Teams.class;
		} else if (type.equals("twitter")) {
			return Twitter.class;
		} else if (type.equals("contact")) {
			return Contact.class;
		} else if (type.equals("webpage")) {
			return WebPage.class;
		}
		return null;
	}

	/**
	 * Closes the sub pages that are open on top of the current tab.
	 */
	private void closeSubPages() {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			// Popping with a null name and INCLUSIVE removes every entry at once. Doing it
			// immediately means the transaction that follows starts from an empty back stack.
			fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	/**
	 * Shows the tab's page, closing the sub pages that are open on top of the current one.
	 */
	private void showTab(int index) {
		closeSubPages();
		mCurrentTab = index;
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < mTabFragments.size(); i++) {
			Fragment fragment = mTabFragments.get(i);
			if (i != index) {
				transaction.hide(fragment);
			} else {
				// A tab's fragment is added only the first time it is shown. After that it stays
				// attached and is merely hidden, so its state survives tab switches.
				if (!fragment.isAdded()) {
					transaction.add(android.R.id.tabcontent, fragment, fragment.getArguments().getString("fragmentTag"));
				}
				transaction.show(fragment);
			}
		}
		transaction.commit();

		LinearLayout tabs = (LinearLayout) findViewById(R.id.tabs);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			// Labels are coloured by position, which lines up with mTabFragments because both are
			// built in the same loop.
			tabs.getChildAt(i).setBackgroundColor(mRalnovioApp.getColor(i == index ? "tab_selected" : "tab_background"));
		}
	}

	/**
	 * Shows a back button that returns from a sub page.
	 */
	public void setBackButton() {
		findViewById(R.id.back_button).setVisibility(View.VISIBLE);
	}

	/**
	 * The sub page that is open on top of a tab, or null.
	 */
	public void setSubTabFragment(Fragment fragment) {
		mSubTabFragment = fragment;
	}

	public void logintoSubApp(String code) {
		// The answer comes back through onHttpResponseSuccess or onHttpResponseError below, which
		// close this dialog.
		mProgressDialog = ProgressDialog.show(this, getString(R.string.search_get_app),
				getString(R.string.login_label_checkingcode), true, false);
		HttpRequestServiceHelper.logintoSubapp(mRalnovioApp, code, false, 0);
	}

	public void deleteSubApp(String code) {
		// The favourite is removed from storage and from the menu list before the header total is
		// recomputed, so its unread messages no longer count.
		mRalnovioApp.deleteFavorite(code);
		mLeftMenu.removeFavorite(code);
		updateNumUnreadMessages();
	}

	private void updateNumUnreadMessages() {
		// The total comes from the menu; the header shows it only when it is above 0, so 0 leaves
		// it blank.
		int numUnread = mLeftMenu.updateNumUnreadMessages();
		((TextView) findViewById(R.id.unread_count)).setText(numUnread > 0 ? String.valueOf(numUnread) : "");
	}

	@Override
	protected void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent) {
		if (requestAction.equals("ACTION_LOGINTO_SUBAPP")) {
			dismissProgressDialog();
			// The menu is closed and the whole subapp is rebuilt from the login that
			// RalnovioApplication has just stored.
			mSlidingMenu.showContent();
			showSubApp();
			// Runs the queued tab and menu transactions now, before the unread count is read from
			// the new menu.
			getSupportFragmentManager().executePendingTransactions();
			updateNumUnreadMessages();
		} else if (requestAction.equals("ACTION_SEARCH_SUBAPPS") || requestAction.equals("ACTION_CHECK_CODE")) {
			// Search and code-check answers are forwarded to the menu; other actions are ignored
			// here.
			mLeftMenu.onHttpResponseSuccess(requestAction, strResponse, jsonResponse, intent);
		}
	}

	@Override
	protected void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent) {
		if (requestAction.equals("ACTION_LOGINTO_SUBAPP")) {
			dismissProgressDialog();
			// Status 0 means no answer at all; any other failure gets the search error text.
			Toast.makeText(this, statusCode == 0 ? R.string.no_connection_message : R.string.search_error,
					Toast.LENGTH_LONG).show();
		} else if (requestAction.equals("ACTION_SEARCH_SUBAPPS") || requestAction.equals("ACTION_CHECK_CODE")) {
			mLeftMenu.onHttpResponseError(requestAction, statusCode, strResponse, jsonResponse, intent);
		}
	}
}
