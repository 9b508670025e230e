/*
 * Searches sub-apps by the text typed into the input field, lists the matches and logs into the
 * one the user taps. Each edit re-reads the trimmed input. Under three characters the list is
 * cleared; otherwise a search request goes to HttpRequestServiceHelper and a spinner replaces the
 * search icon. The search reply refills mSearchResults only when it was made for the text still in
 * the field, and both the adapter and the click handler read that list. Tapping a result either
 * asks the user to confirm a replaced app or starts a login under a blocking progress dialog. A
 * successful login opens Main and finishes this screen.
 */
package com.ralnovio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnovio.http.HttpActivity;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.SearchResult;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search extends HttpActivity
{
	
	private ImageView mSearchIcon;
	private EditText mEtInput;
	/**
	 * Backing list shared with the adapter, which receives this same reference, and read by
	 * position in the click listener. It is only changed in place and followed by
	 * notifyDataSetChanged, never reassigned, so both keep seeing the same data.
	 */
	private ArrayList<SearchResult> mSearchResults;
	private SearchResultsAdapter adapter;
	/**
	 * Kept so that a second tap while the dialog is up does not stack another one, and so that
	 * onPause can dismiss it.
	 */
	private AlertDialog mReplacedAppDialog;
	private RalnovioApplication mRalnovioApp;
	/**
	 * Held so setLayoutLoggingIn can avoid showing a second dialog and can dismiss the one on
	 * screen.
	 */
	private ProgressDialog mLogintoSubAppProgressDialog;
	private TextView emptySearchView;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		mRalnovioApp = ((RalnovioApplication) getApplication());

		final ImageView logo = (ImageView) findViewById(R.id.logo);
		logo.setImageResource(mRalnovioApp.getCommonImage("standard_logo"));
		logo.setPadding(50, 0, 50, 0);
		
		LinearLayoutDetectingSoftKeyboard backgroundView = (LinearLayoutDetectingSoftKeyboard)findViewById(R.id.search_background);
		backgroundView.setBackgroundResource(mRalnovioApp.getCommonImage("background"));
		
		// A masked size below LARGE, that is SMALL (1) or NORMAL (2), gets a listener that hides
		// the logo while the soft keyboard is up. Large and xlarge screens always keep the logo.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
			backgroundView.setSoftKeyboardListener(new LinearLayoutDetectingSoftKeyboard.SoftKeyboardListener() {
				@Override
				public void onSoftKeyboardShown(
						boolean isShowing) {
					if(isShowing){
						logo.setVisibility(View.GONE);
					} else {
						logo.setVisibility(View.VISIBLE);
					}
				} 
			}); 
		}
		

		mSearchResults = new ArrayList<SearchResult>();
		emptySearchView = (TextView) findViewById(R.id.empty_search_view);
		emptySearchView.setTextColor(mRalnovioApp.getCommonColor("search_no_results"));
		// The empty view starts with the minimum-length hint and keeps it until a search returns
		// no matches, which swaps in the no-results text.
		emptySearchView.setText(mRalnovioApp.getCommonString("leftmenu_search_min_characters"));

		ListView mListView = (ListView) findViewById(R.id.mlist);
		mListView.setEmptyView(emptySearchView);
		adapter = new SearchResultsAdapter(this, mSearchResults);
		mListView.setAdapter(adapter);
		mListView.setPadding(Utils.dipToPixels(this, 20), 0, Utils.dipToPixels(this, 20), 0);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // position indexes mSearchResults directly, which holds because the adapter is backed
            // by that same list.
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                    int position, long id) {

                // Check if replaced app
            	logintoSubapp(
                        mSearchResults.get(position).getCode(),
                        mSearchResults.get(position).getTitle(),
                        mSearchResults.get(position).isReplaced(),
                        mSearchResults.get(position).getReplacedName());
            }
        });


		mSearchIcon = (ImageView) findViewById(R.id.searchicon);
		mSearchIcon.setImageResource(mRalnovioApp.getCommonImage("search_icon"));

		mEtInput = (EditText) findViewById(R.id.search);
		((View)mEtInput.getParent()).setBackgroundResource(mRalnovioApp.getCommonImage("input_background"));
		((View)mEtInput.getParent()).setPadding(0, 0, 0, 0);
		mEtInput.setBackgroundDrawable(null);
		mEtInput.setTextColor(mRalnovioApp.getCommonColor("search_input_text_color"));
		mEtInput.setHint(R.string.login_label_code);
		mEtInput.setHintTextColor(mRalnovioApp.getCommonColor("search_input_text_color"));
		mEtInput.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}
			
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			
			public void onTextChanged(CharSequence s, int start,
					int before, int count) 
			{
				// Reads the field rather than s. Trimming means surrounding spaces neither count
				// toward the minimum nor go into the query: for example "  ab " becomes "ab",
				// which has 2 characters and clears the list.
				String search = mEtInput.getText().toString();
				search = search.trim();

				if (search.length() < 3)
				{
					emptySearchView.setText(mRalnovioApp.getCommonString("leftmenu_search_min_characters"));
					mSearchResults.clear();
					adapter.notifyDataSetChanged();
					showSearchIndicator(false);

				} else 
				{
					// A request is sent on every edit that leaves three or more characters, so
					// several can be in flight at once. Stale replies are filtered in
					// onHttpResponseSuccess by comparing their search string with the field.
					HttpRequestServiceHelper.searchSubApps(mRalnovioApp, search);

					showSearchIndicator(true);
				}

			}
		});
		
		//Set spinner with proper image 
	    ImageView spinner = (ImageView) findViewById(R.id.empty_list_view_spinner);
	    spinner.setImageResource(mRalnovioApp.getCommonImage("loader"));
	}
	
	@Override
	public void onResume() {
		// Requests can outlive a pause or a recreation of this screen, so the indicators are
		// restored from the helper's record of running actions rather than from fields of this
		// instance.
		super.onResume();
		
		//Check for running HttpRequests for this activity
		if (HttpRequestServiceHelper.isRequestingAction(this, "ACTION_SEARCH_SUBAPPS")) {
			showSearchIndicator(true);
		}
		
		if (HttpRequestServiceHelper.isRequestingAction(this, "ACTION_LOGINTO_SUBAPP")) {
			setLayoutLoggingIn(true);
		}

	}
	
	@Override
	public void onPause() {
		// Dismissing here keeps dialogs from staying attached to a window that is going away. A
		// login that is still running gets its progress dialog back in onResume.
		super.onPause();
		
		//Close dialogs when activity pauses. 
		if (mReplacedAppDialog != null && mReplacedAppDialog.isShowing()) {
			mReplacedAppDialog.dismiss();
		}
		//Hide progressdialog
		setLayoutLoggingIn(false);
	}
	
	public void logintoSubapp(final String code, final String title, boolean replaced, String replacedName) 
	{
		// An empty code shows a hint toast instead of sending a request. The replaced check comes
		// before the login branch, so a replaced app is only opened after the user confirms.
		if (code.equals(""))
		{
			Toast.makeText(this, getString(R.string.login_label_givecode), Toast.LENGTH_SHORT).show();
		} else if (replaced) 
		{
			//Show replaced dialog
			showReplacedAppDialog(code);
		} else
		{
			//Login to subapp with given code
			setLayoutLoggingIn(true);
			HttpRequestServiceHelper.logintoSubapp(mRalnovioApp, code, false, 0);
		}
	}
	
	/**
	 * The dialog and its button listener are built for the given code, unless one is already
	 * showing.
	 */
	private void showReplacedAppDialog(final String code) {
		
		if (mReplacedAppDialog == null || !mReplacedAppDialog.isShowing()) {
			mReplacedAppDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.search_app_not_available_title)
					.setMessage(R.string.search_app_not_available_msg)
					.setPositiveButton(R.string.search_app_not_available_yes, new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) { 
							// Re-enters logintoSubapp with replaced set to false, so confirming
							// goes straight to the login branch with the same code.
							logintoSubapp(code, "", false, "");
						}
					})
					.setNegativeButton(R.string.search_app_not_available_no, null)
					.create();
		}
		
		// If a dialog was already showing, it is kept as is, even if it was built for a different
		// code, and show is not called a second time.
		if (!mReplacedAppDialog.isShowing()) {
			mReplacedAppDialog.show();
		}
	}

	private void setLayoutLoggingIn(boolean loggingIn) {
		if (loggingIn) {
			if (mLogintoSubAppProgressDialog == null || !mLogintoSubAppProgressDialog.isShowing()) {
				// The dialog is indeterminate and not cancelable, so the user cannot back out
				// while the login runs. It is only hidden through this method.
				mLogintoSubAppProgressDialog = ProgressDialog.show(this,
						this.getString(R.string.search_get_app), getString(R.string.login_label_checkingcode), true, false);
			}
		} else {
			if (mLogintoSubAppProgressDialog != null && mLogintoSubAppProgressDialog.isShowing())
				mLogintoSubAppProgressDialog.dismiss();
		}
	}
	
	
	@Override
	protected void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent) {
		if (requestAction.equals("ACTION_SEARCH_SUBAPPS")) {
			//Update results
			if (mEtInput == null || !intent.getExtras().getString("searchstring").equals(mEtInput.getText().toString().trim())) {
				//Result did not arrive in time, ignore
			} else {
				// Reached only when the response's "searchstring" extra equals the current trimmed
				// input text, so replies to queries the user has since typed past are dropped.
				mSearchResults.clear();
				JSONArray jsonarray;
				// A missing or malformed field throws JSONException, which is only printed.
				// Results parsed before the failure stay in the list, and the adapter is still
				// notified.
				try {
					jsonarray = jsonResponse.getJSONArray("apps");
					// An empty apps array swaps the empty view's text from the minimum-length hint
					// to the no-results message. The list is already cleared at this point, so
					// that view is what the user sees.
					if (jsonarray.length() == 0) {
						emptySearchView.setText(mRalnovioApp.getCommonString("leftmenu_search_no_results"));
					} else {

						for (int i = 0; i < jsonarray.length(); i++) {
							JSONObject subapp = jsonarray.getJSONObject(i);
							boolean replaced = subapp.getBoolean("replaced");
							// replaced_name is read only for replaced apps, so other entries need
							// not carry it.
							String replacedName = replaced ? subapp.getString("replaced_name") : "";
							mSearchResults.add(new SearchResult(subapp.getString("title"), subapp.getString("code"), subapp.getString("logo"), replaced, replacedName));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				adapter.notifyDataSetChanged();
			}

			// Runs even for a stale reply. The spinner stays while the helper still reports a
			// search running: for example, a reply for "abc" that arrives while "abcd" is pending
			// leaves it visible.
			if (!HttpRequestServiceHelper.isRequestingAction(getApplicationContext(), "ACTION_SEARCH_SUBAPPS")) {
				showSearchIndicator(false);
			}
			
		} else if (requestAction.equals("ACTION_LOGINTO_SUBAPP")) {
			//Set result and continue to Main app
			
			Intent mainIntent = new Intent(this, Main.class);
			// CLEAR_TOP reuses a Main already in the task and removes the activities above it.
			// finish also drops this screen, so Back does not return to the search.
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainIntent);
			finish();

			// Clearing the field fires onTextChanged, which empties the result list through the
			// under-three-characters branch.
			mEtInput.setText("");

			//Hide progressdialog
			setLayoutLoggingIn(false);
		}
	}

	/**
	 * Failures of both request kinds are handled alike: the progress dialog and the spinner are
	 * both hidden whatever action failed. A status of 0 is treated as no connection and gets the
	 * longer toast; any other status gets the generic search error.
	 */
	@Override
	protected void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent) {
		//Hide progressdialog
		setLayoutLoggingIn(false);
		
		//Hide searchIndicator
		showSearchIndicator(false);
						
		//Error, show error toast and hide search indicator
		if (statusCode == 0) {
			Toast.makeText(this, R.string.no_connection_message, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, getString(R.string.search_error), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Renders each SearchResult as a row with its title, a highlight when pressed, focused or
	 * selected, and a logo loaded asynchronously by the application's ImageLoader.
	 */
	public class SearchResultsAdapter extends ArrayAdapter<SearchResult> {

		private ArrayList<SearchResult> items;
		private LayoutInflater vi;
		private Context context;
		private ImageLoader imageLoader;

		public SearchResultsAdapter(Context context,
				ArrayList<SearchResult> items) {
			// Resource id 0 is passed because getView inflates its own layout. The same list
			// reference is also kept in items.
			super(context, 0, items);
			this.imageLoader = mRalnovioApp.getImageLoader();
			this.context = context;
			this.items = items;
			this.vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			final SearchResult sr = items.get(position);

			View v = vi.inflate(R.layout.slidingmenu_searchitem, null);

			// and the listitem title
			TextView title = (TextView) v.findViewById(R.id.list_item_entry_title);
			title.setText(sr.getTitle());
			title.setTextColor(mRalnovioApp.getCommonColor("searchresult_text_color"));

			// StateListDrawable picks the first added state set that matches, and the empty set
			// matches every state. The regular color must therefore stay last, or it would hide
			// the highlight.
			StateListDrawable listColor = new StateListDrawable();
			listColor.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(mRalnovioApp.getCommonColor("first_search_highlight_color")));
			listColor.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(mRalnovioApp.getCommonColor("first_search_highlight_color")));
			listColor.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(mRalnovioApp.getCommonColor("first_search_highlight_color")));
			listColor.addState(new int[]{}, new ColorDrawable(mRalnovioApp.getCommonColor("first_search_regular_color")));
			v.setBackgroundDrawable(listColor);

			// display the image's
			final ImageView iv = (ImageView) v.findViewById(R.id.logo);
			
			final int dummyImageId = mRalnovioApp.getDrawableImage("dummy_image");

			// When loading starts, a positive id from getDrawableImage is shown as a placeholder;
			// otherwise the image is cleared.
			imageLoader.displayImage(sr.getLogo(), iv, null, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					if(dummyImageId > 0) {
						((ImageView)view).setImageResource(dummyImageId);
					} else {
						((ImageView)view).setImageBitmap(null);
					}
				}

				@Override
				public void onLoadingFailed(String imageUri,	View view, FailReason failReason) {
					// A failed load is requested once more for the same URI without a listener, so
					// this handler is not reached again by that retry.
					imageLoader.displayImage(imageUri, (ImageView) view);			
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				}
			});

			return v;
		}
	}
		
	/**
	 * Swaps the search icon and the progress indicator, looking both up by id on each call rather
	 * than through mSearchIcon.
	 */
	public void showSearchIndicator(boolean show) {
		if (show) {
			findViewById(R.id.searchicon).setVisibility(View.GONE);
			findViewById(R.id.searchindicator).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.searchicon).setVisibility(View.VISIBLE);
			findViewById(R.id.searchindicator).setVisibility(View.GONE);
		}
	}

}
