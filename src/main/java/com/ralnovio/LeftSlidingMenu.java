/*
 * Builds and drives the left sliding menu, which has two modes sharing one screen area: a list of
 * favorite sub apps and suggestions, and a list of search results. onCreateView inflates and
 * themes the views, creates both adapters and wires the listeners. onActivityCreated runs after it
 * in the Fragment lifecycle and fills the menu's items list. Typing in mSearch, or pressing the
 * code button, sends requests through HttpRequestServiceHelper. Their replies come back through
 * onHttpResponseSuccess or onHttpResponseError, which fill searchItems and refresh searchAdapter.
 * Focus on mSearch switches between the two modes, and loadSubApp moves that focus away before
 * handing the chosen code to Main.
 */
package com.ralnovio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.http.HttpResponseHandler;
import com.ralnovio.models.FavoritesItem;
import com.ralnovio.models.SearchResult;
import com.ralnovio.models.slidingmenu.Item;
import com.ralnovio.models.slidingmenu.SectionItem;
import com.ralnovio.models.slidingmenu.SlidingFavoritesItem;
import com.ralnovio.models.slidingmenu.SuggestionItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sliding menu on the left side, where the favorites and search functionality is located
 *
 */
public class LeftSlidingMenu extends Fragment implements HttpResponseHandler {

	// An array list with all the items of both sections
	ArrayList<Item> items = new ArrayList<Item>();
	// The favorites adapter
	EntryAdapter adapter;
	
	// A reference to the Main activity
	Context context;
	
	// A global reference to the app
	RalnovioApplication mRalnovioApp;
	
	/**
	 * The image loader provided by the app
	 */
	private ImageLoader imageLoader;

	
	// A reference to the Search EditText 
	EditText mSearch;

	// A reference to the search image (to set the focus when closing the tab)
	ImageView mIvSearchIcon;
	
	// The list view with the sub app search results
	ListView searchList;
	
	// Textview displayed when there are no search results to show
	TextView emptySearchView;
	
	// The items appearing in the Search list
	ArrayList<SearchResult> searchItems = new ArrayList<SearchResult>();

	// The adapter of the Search list
	SearchListAdapter searchAdapter;

	/**
	 * Fills the menu in this order: a favorites header, the favorite for the current sub app, the
	 * other favorites in stored order, and then any suggestions not already favorites. The
	 * suggestions get a blank spacer row and a header of their own. In the Fragment lifecycle this
	 * runs after onCreateView, so the adapter created there already exists when these rows are
	 * added.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
				
		// Get a reference to the app
		mRalnovioApp = ((RalnovioApplication)getActivity().getApplication());
		
		// Get the image loader from the app
		imageLoader = mRalnovioApp.getImageLoader();	
		
		
		// Header row for the favorites section; its title is uppercased to match the suggestions
		// header.
		items.add(new SectionItem(getResources().getString(R.string.leftmenu_favorites_title).toUpperCase()));
		ArrayList<FavoritesItem> alFavoriteItems = mRalnovioApp.readFavorites();
		ArrayList<SlidingFavoritesItem> otherFavorites = new ArrayList<SlidingFavoritesItem>();
		
		
		// Get the code of the current sub app
		SharedPreferences sp = getActivity().getSharedPreferences("Prefs",Context.MODE_PRIVATE);
		// The stored code identifies the currently loaded sub app; "NoCode" is the default when
		// nothing is stored.
		String code = sp.getString("code", "NoCode");

		
		// Favorites matching the current code go straight into items, and the rest wait in
		// otherFavorites. Example: favorites A, B, C with current code B give the order B, A, C.
		for (int i = 0; i < alFavoriteItems.size(); i++) {
			if (alFavoriteItems.get(i).getCode().equals(code)) {
				// the currently selected app, should be the first in the list
				SlidingFavoritesItem favItem = new SlidingFavoritesItem(
                        alFavoriteItems.get(i).getCode(),
                        alFavoriteItems.get(i).getName(),
                        alFavoriteItems.get(i).getStyle(),
                        alFavoriteItems.get(i).getNumCategories(),
                        alFavoriteItems.get(i).getNumMessages()
                );
				items.add(favItem);
			}
			else {
				otherFavorites.add(new SlidingFavoritesItem(
                        alFavoriteItems.get(i).getCode(),
                        alFavoriteItems.get(i).getName(),
                        alFavoriteItems.get(i).getStyle(),
                        alFavoriteItems.get(i).getNumCategories(),
                        alFavoriteItems.get(i).getNumMessages()
                ));
			}
		}
		// The remaining favorites follow the current one, keeping their stored order.
		items.addAll(otherFavorites);
		
		// Add suggested apps
		ArrayList<SuggestionItem> suggestions = mRalnovioApp.getSuggestions();
		// With no suggestions at all, neither the spacer nor the suggestions header is added.
		if (suggestions.size() > 0) {
			ArrayList<SuggestionItem> newSuggestions = new ArrayList<SuggestionItem>();
			// Create a new temporary list with the suggestions that are not already favorites
			
			for (int i = 0; i < suggestions.size(); i++) {
				// A suggestion is dropped when any favorite has the same code. The inner loop does
				// not break, so it checks every favorite. Example: suggestions X, Y and favorites
				// Y, Z leave only X.
				boolean found = false;
				for (int j = 0; j < alFavoriteItems.size(); j++) {
					if (suggestions.get(i).getCode().equals(alFavoriteItems.get(j).getCode())) {
						found = true;				
					}
				}
				if (!found) {
					newSuggestions.add(suggestions.get(i));
				}
			}
			if (newSuggestions.size() > 0) {
				// A section with an empty title acts as a spacer between the favorites and the
				// suggestions.
				items.add(new SectionItem(""));
				items.add(new SectionItem(getResources().getString(R.string.leftmenu_suggestions_title).toUpperCase()));
				items.addAll(newSuggestions);
			}
		}
				
		// Save a reference to the Main activity
		this.context = getActivity();
	}
	
	/**
	 * Updates the number of unread messages.
	 * @return the total number of unread messages
	 */
	public int updateNumUnreadMessages() {
		// For each favorite row, unread equals the favorite's message count minus the number of
		// stored read ids for its code. Example: 10 messages with 4 read ids gives 6. Favorites
		// with 6 and 2 unread give a total of 8. Section and suggestion rows are skipped. With an
		// empty list the method returns 0 and never touches the adapter.
		int totalNumUnreadMessages = 0;
		if (items.size() > 0) {
			for (Item item : items) {
				if (item instanceof SlidingFavoritesItem) {
					SlidingFavoritesItem menuItem = (SlidingFavoritesItem) item;
					FavoritesItem favItem = mRalnovioApp.getFavoriteByCode(menuItem.getCode());
					int numUnreadMessages = favItem.getNumMessages() - mRalnovioApp.readMessageIdsRead(favItem.getCode()).size();
					totalNumUnreadMessages = totalNumUnreadMessages + numUnreadMessages;
					menuItem.setNumUnreadMessages(numUnreadMessages);
				}
			}
			
			adapter.notifyDataSetChanged();
			return totalNumUnreadMessages;
		} else {
			return totalNumUnreadMessages;
		}
	}
	
	/**
	 * Removes the first favorite row whose code matches, and breaks right after removing so the
	 * shifted indexes never matter. Section headers stay in place even when no favorites remain.
	 * The adapter is refreshed whether or not a row was found.
	 */
	public void removeFavorite(String subAppCode) {
		for (int i = 0; i < items.size(); i ++) {
			if (items.get(i) instanceof SlidingFavoritesItem) {
				if (((SlidingFavoritesItem)items.get(i)).getCode().equals(subAppCode)) {
					items.remove(i);
					break;
				}
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Called when the view is created. This also creates the content.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates the layout and colors each part from the app's theme values, which are looked
		// up by key.
		View view = inflater.inflate(R.layout.leftslidingmenu, container, false);
		view.setBackgroundColor(((RalnovioApplication)getActivity().getApplicationContext()).getColor("menu_background"));
		
		// Find references (views) to the search field
		final ImageView mStopSearch = (ImageView) view.findViewById(R.id.stopsearch);
		final Button mStartSearch = (Button) view.findViewById(R.id.startsearch);
		LinearLayout mStopSearchContainer = (LinearLayout) view.findViewById(R.id.stopsearchcontainer);
		// Declared final because the focus listener below switches this list's visibility.
		final ListView mListView = (ListView) view.findViewById(R.id.mlist);
		mSearch = (EditText) view.findViewById(R.id.search);
		mIvSearchIcon = (ImageView) view.findViewById(R.id.searchicon);
		
		searchList = (ListView) view.findViewById(R.id.searchlist);
		emptySearchView = (TextView)view.findViewById(R.id.empty_search_view);
		
		emptySearchView.setTextColor(((RalnovioApplication)getActivity().getApplicationContext()).getColor("menu_item_text"));
		
		LinearLayout searchcontainer = (LinearLayout)view.findViewById(R.id.searchcontainer);
		searchcontainer.setBackgroundColor(((RalnovioApplication)getActivity().getApplicationContext()).getColor("menu_searchbar_background"));
		mIvSearchIcon.setImageResource(((RalnovioApplication)getActivity().getApplicationContext()).getDrawableImage("menu_search_icon"));
		
		//Start the searching when clicking on the 'start search' button
		mStartSearch.setBackgroundColor(((RalnovioApplication)getActivity().getApplicationContext()).getColor("menu_searchbutton_background"));
		// Sends the current sub app's code and the typed text to the server for checking. The
		// reply arrives as ACTION_CHECK_CODE in onHttpResponseSuccess, and the indicator stays on
		// until then.
		mStartSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Check the entered code with the server
				SharedPreferences sp = getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
				String curAppCode = sp.getString("code", "NoCode");
				HttpRequestServiceHelper.checkSubAppCode(mRalnovioApp, curAppCode, mSearch.getText().toString());
				showSearchIndicator(true);
			}
		});
		mStartSearch.setText(getResources().getString(R.string.leftmenu_startsearch_button));
		mStartSearch.setTextColor(((RalnovioApplication)getActivity().getApplicationContext()).getColor("menu_searchbutton_title"));
		mSearch.setBackgroundColor(((RalnovioApplication)getActivity().getApplicationContext()).getColor("menu_searchbar"));
		
		mSearch.setHintTextColor(((RalnovioApplication)getActivity().getApplicationContext()).getColor("menu_searchbar_hint"));
		mSearch.setTextColor(((RalnovioApplication)getActivity().getApplicationContext()).getColor("menu_searchbar_hint"));
		
		// Switch between the menu list and the search results when mSearch gains or loses focus
		mSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			// Gaining focus hides the menu list and shows the search list, with emptySearchView as
			// its empty view. Losing focus reverses this, hides the keyboard and clears the text.
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Add the results list
					mListView.setVisibility(View.GONE);
					mStopSearch.setVisibility(View.VISIBLE);
					searchList.setVisibility(View.VISIBLE);
					searchList.setEmptyView(emptySearchView);
					// Only show the button if a login screen is configured
					if (getResources().getBoolean(R.bool.login_screen)) {
						// With a login screen configured, the code button replaces live searching,
						// because the TextWatcher below is not registered in that case.
						mStartSearch.setVisibility(View.VISIBLE);
					} else {
						mStartSearch.setVisibility(View.GONE);
					}
				}
				else {
					mListView.setVisibility(View.VISIBLE);
					mStopSearch.setVisibility(View.GONE);
					searchList.setVisibility(View.GONE);
					mStartSearch.setVisibility(View.GONE);
					// Hide the results list (using the emptyview)
					emptySearchView.setVisibility(View.GONE);
					// Uses the context saved in onActivityCreated to reach the input method
					// service.
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);	
					// When the TextWatcher is registered, clearing the text fires it with length
					// 0. That shows the minimum-characters message, empties the results and stops
					// the indicator.
					mSearch.setText("");
				}
			}
		});
		
		// Don't add these actions if a login screen is configured - only do this if the login screen is not available
		if (!getResources().getBoolean(R.bool.login_screen)) {
			
			// Listen to changes in the mSearchBox
			mSearch.addTextChangedListener(new TextWatcher() {
				   public void afterTextChanged(Editable s) {}
				   public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				   // Text shorter than 3 characters after trimming only resets the search.
				   // Example: "  ab " trims to "ab", so no request is sent. Three or more
				   // characters widen the menu shadow and send a search on every change. Replies
				   // to older text are discarded in onHttpResponseSuccess by comparing the reply's
				   // search string with the current text.
				   public void onTextChanged(CharSequence s, int start, int before, int count) {
					   String search = mSearch.getText().toString();
					   search = search.trim();
					   if (search.length() < 3) {
						   emptySearchView.setText(mRalnovioApp.getCommonString("leftmenu_search_min_characters"));
						   // Clear the list
						   searchItems.clear();
						   searchAdapter.notifyDataSetChanged();
						   
						   // Stop the indication
						   showSearchIndicator(false);
					   } else {
						   ((Main)getActivity()).getSlidingMenu().setShadowWidthRes(R.dimen.slidingmenu_offset2);
						   ((Main)getActivity()).getSlidingMenu().invalidate();
						   // One request goes out per keystroke, so several replies can be pending
						   // at the same time.
						   HttpRequestServiceHelper.searchSubApps(mRalnovioApp, search);
						   showSearchIndicator(true);
					   }
				   }
				});
		}

		// The stop icon stays hidden until the search field gains focus.
		mStopSearch.setImageResource(((RalnovioApplication)getActivity().getApplicationContext()).getDrawableImage("menu_icon_stop"));
		mStopSearch.setVisibility(View.GONE);
		
		// Remove the searched text when clicking on the X
		mStopSearchContainer.setOnClickListener(new View.OnClickListener() {
			// The first tap clears typed text but keeps search mode. A tap with the field already
			// empty moves focus to the search icon, which runs the focus-lost branch and returns
			// to the menu.
			public void onClick(View v) {
				if (!mSearch.getText().toString().equals("")) {
					mSearch.setText("");		
					// Clear the list
					searchItems.clear();
					searchAdapter.notifyDataSetChanged();
				} else {
					mIvSearchIcon.requestFocus();
					// Clear the list
					searchItems.clear();
					searchAdapter.notifyDataSetChanged();
					emptySearchView.setVisibility(View.GONE);
				}
			}
		});
		mStopSearchContainer.setBackgroundColor(((RalnovioApplication)getActivity().getApplicationContext()).getColor("menu_searchbar"));
		
		
		
		// The search list gets the same divider and padding as the menu list below, with the dip
		// values converted to pixels and the bottom padding fixed at 0.
		searchList.setDivider(new ColorDrawable(((RalnovioApplication)getActivity().getApplication()).getColor("menu_divider_color")));
		searchList.setDividerHeight(Utils.dipToPixels(
				getActivity(),
				((RalnovioApplication)getActivity().getApplication()).getInt("menu_divider_height")
		));
		
		searchList.setPadding(
				Utils.dipToPixels(getActivity(), ((RalnovioApplication)getActivity().getApplication()).getInt("menu_padding_left")),
				Utils.dipToPixels(getActivity(), ((RalnovioApplication)getActivity().getApplication()).getInt("menu_padding_top")),
				Utils.dipToPixels(getActivity(), ((RalnovioApplication)getActivity().getApplication()).getInt("menu_padding_right")),
				0
		);
		
		// Wraps searchItems, so the response handlers change that list and then call
		// notifyDataSetChanged on this adapter.
		searchAdapter = new SearchListAdapter(getActivity(), searchItems);
		
		searchList.setAdapter(searchAdapter);
		searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
				
				// A result flagged as replaced needs confirmation in a dialog first; any other
				// result loads at once.
				boolean subAppReplaced = searchItems.get(position).isReplaced();
				final String code = searchItems.get(position).getCode();
				
				if (subAppReplaced) {
					showReplacedAppDialog(code);
				} else {
					// All fine, continue with loading the subapp
					loadSubApp(code);
				}
			}			
		});
		
		// Divider and padding matching the search list, so both modes line up.
		mListView.setDivider(new ColorDrawable(((RalnovioApplication)getActivity().getApplication()).getColor("menu_divider_color")));
		mListView.setDividerHeight(Utils.dipToPixels(
				getActivity(),
				((RalnovioApplication)getActivity().getApplication()).getInt("menu_divider_height")
		));
		
		mListView.setPadding(
				Utils.dipToPixels(getActivity(), ((RalnovioApplication)getActivity().getApplication()).getInt("menu_padding_left")),
				Utils.dipToPixels(getActivity(), ((RalnovioApplication)getActivity().getApplication()).getInt("menu_padding_top")),
				Utils.dipToPixels(getActivity(), ((RalnovioApplication)getActivity().getApplication()).getInt("menu_padding_right")),
				0
		);
				
		// The adapter is given the same items list that onActivityCreated fills later.
		adapter = new EntryAdapter(getActivity(), items);
		mListView.setAdapter(adapter);
		  
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    {
	      public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id)
	      {
	    	  // Tapping a section header does nothing; only favorite and suggestion rows load a
	    	  // sub app.
	    	  if (items.get(position) instanceof SlidingFavoritesItem) {
	    		  loadSubApp(((SlidingFavoritesItem)items.get(position)).getCode());
	    	  } else if (items.get(position) instanceof SuggestionItem) {
	    		  loadSubApp(((SuggestionItem)items.get(position)).getCode());
	    	  }
	      }
	      
	    });
	    
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
	    {
	      public boolean onItemLongClick(AdapterView<?> parent, View clickedView, int position, long id)	      
	      {
	    	  // Only favorite rows can be deleted, and the favorite of the currently loaded sub
	    	  // app is refused with a toast.
	    	  if (items.get(position) instanceof SlidingFavoritesItem) {
	    		  // Show a dialog asking if the user wants to delete the chosen item. This can not be done if
	    		  // the selected app is currently the login subapp
	    		  if (!((SlidingFavoritesItem)items.get(position)).getCode().equals(getActivity().getSharedPreferences("Prefs",Context.MODE_PRIVATE)
						.getString("code", "NoCode"))) {
		    		  AlertDialog dialog = new AlertDialog.Builder(context).create();
		    		  dialog.setTitle(getResources().getString(R.string.leftmenu_delete_app_title));
		    		  dialog.setMessage(getResources().getString(R.string.leftmenu_delete_app_msg));
		    		  // Not cancelable, so the dialog closes only through Yes or No.
		    		  dialog.setCancelable(false);
		    		  dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.leftmenu_delete_yes), new DialogInterface.OnClickListener() {
		    			    public void onClick(DialogInterface dialog, int buttonId) {
		    			    	// Do the delete
		    			    	((Main)context).deleteSubApp(((SlidingFavoritesItem)items.get(position)).getCode());
		    			    }
		  				});
		    		  dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.leftmenu_delete_no), new DialogInterface.OnClickListener() {
		    			    public void onClick(DialogInterface dialog, int buttonId) {}
		  				});
		    		  dialog.setIcon(android.R.drawable.ic_dialog_alert);
		    		  dialog.show();
	    		  } else {
	    			  Toast.makeText(getActivity(), R.string.leftmenu_delete_current, Toast.LENGTH_SHORT).show();
	    		  }
	    	  }
	    	  // Returns true for every row, so a long press on any row is consumed and no tap
	    	  // follows it.
	    	  return true;
	      }
	    });
		return view;
	}
	
	/**
	 * Clearing focus runs the focus-lost branch, which puts the menu back in list mode. The null
	 * check covers calls made before onCreateView.
	 */
	public void resetScreen() {
		if (mSearch != null) {
			mSearch.clearFocus();
		}
	}
	
	/**
	 * Keeping the dialog in a field lets repeated taps avoid stacking dialogs and lets onPause
	 * dismiss it.
	 */
	private AlertDialog mReplacedAppDialog; 
	private void showReplacedAppDialog(final String code) {
		// Build the dialog for the chosen app, unless one is already showing

		if (mReplacedAppDialog == null || !mReplacedAppDialog.isShowing()) {
			// The dialog is rebuilt whenever it is not showing, so its Yes button loads the most
			// recently tapped code. No has a null listener and only closes the dialog.
			mReplacedAppDialog = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.search_app_not_available_title)
					.setMessage(R.string.search_app_not_available_msg)
					.setPositiveButton(R.string.search_app_not_available_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// All fine, continue with loading the subapp
							loadSubApp(code);
						}
					})
					.setNegativeButton(R.string.search_app_not_available_no, null)
					.create();
		}
    	if (!mReplacedAppDialog.isShowing()) {
    		mReplacedAppDialog.show();
    	}
    }

	@Override
	public void onPause() {
		super.onPause();
	   	// The dialog is dismissed on pause so it is not left open over a fragment that is no
	   	// longer active.
	   	if (mReplacedAppDialog != null && mReplacedAppDialog.isShowing()) {
	   		mReplacedAppDialog.dismiss();
	   	}
	}
	
	/**
	 * Posts the toast to the UI thread, so it works when called from another thread.
	 */
	public void toastStandardError() {
		// show standard error toast
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getActivity(), getString(R.string.search_error), Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent) {
		// A code check clears old results. A wrong code shows a toast and leaves the list empty. A
		// correct code turns each app into a SearchResult with replaced set to false, so two apps
		// give two rows. A JSONException is logged and keeps the rows parsed before it.
		if (requestAction.equals("ACTION_CHECK_CODE")) {
			// Clear the list
			searchItems.clear();
			try{		
				if (!jsonResponse.getBoolean("correctcode")) 
				{
					Toast.makeText(getActivity(), R.string.login_label_incorrectcode, Toast.LENGTH_SHORT).show();
				}
				else
				{
					JSONArray apps = jsonResponse.getJSONArray("apps");
					
					for (int i=0; i < apps.length(); i++)
					{
						JSONObject app = apps.getJSONObject(i);
						SearchResult newItem = new SearchResult(app.getString("title"), app.getString("code"), app.getString("logo"), false, "");
						searchItems.add(newItem);
					};
					

				}
			} catch (JSONException e){
				Log.v("error", e.toString());
			}	
		
			// refresh dataset for search results widget
			searchAdapter.notifyDataSetChanged();
			
			// stop search indication, only if no new requests for search
			// (might be the case in rapid input fields).
			if (!HttpRequestServiceHelper.isRequestingAction(context.getApplicationContext(), "ACTION_CHECK_CODE")) {
				// Stops the indicator only when no other code check is still pending.
				showSearchIndicator(false);
			}
		} else if (requestAction.equals("ACTION_SEARCH_SUBAPPS")) {
			// only process search results for matching search query
			if (mSearch != null && intent.getExtras().getString("searchstring").equals(mSearch.getText().toString().trim())) {
				// Clear the list
				searchItems.clear();
				// Runs only when the reply's search string equals the current trimmed text.
				// Example: typing "abc" then "abcd" means the "abc" reply is ignored, leaving the
				// list and indicator untouched. An empty apps array sets the no-results text on
				// the empty view.
				try{		
						JSONArray apps = jsonResponse.getJSONArray("apps");
						// No apps found that match the search, show a message
						if (apps.length() == 0) {
							emptySearchView.setText(mRalnovioApp.getCommonString("leftmenu_search_no_results"));
						// We do have apps found, fill the list
						} else {
							for (int i=0; i < apps.length(); i++)
							{
								JSONObject app = apps.getJSONObject(i);
								SearchResult newItem = new SearchResult(app.getString("title"), app.getString("code"), app.getString("logo"), app.getBoolean("replaced"), "");
								searchItems.add(newItem);
							};
						}
				} catch (JSONException e){
					Log.v("error", e.toString());
				}	
			
			// refresh dataset for search results widget
			searchAdapter.notifyDataSetChanged();
			
			// stop search indication, only if no new requests for search
			// (might be the case in rapid input fields).
			if (!HttpRequestServiceHelper.isRequestingAction(context.getApplicationContext(), "ACTION_SEARCH_SUBAPPS")) {
				// The indicator stays on while another search request is pending, so it stops only
				// after the last reply.
				showSearchIndicator(false);
			}
			};
		}
	}

	@Override
	public void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent) {
		// A status code of 0 is treated as no connection and shows a long toast; any other status
		// shows the standard error.
		if (statusCode == 0) {
			  Toast.makeText(getActivity(), getString(R.string.no_connection_message), Toast.LENGTH_LONG).show();
		} else {
			toastStandardError();
		}			
		
		// stop search indication, only if no new requests for search
		// (might be the case in rapid input fields).	
		if (!HttpRequestServiceHelper.isRequestingAction(context.getApplicationContext(), "ACTION_SEARCH_SUBAPPS") && 
				(requestAction.equals("ACTION_CHECK_CODE") || requestAction.equals("ACTION_SEARCH_SUBAPPS"))) {
			// Stops the indicator only for the two search actions, and only when no subapp search
			// is pending.
			showSearchIndicator(false);
		}
	}
	
	/**
	 * Inflates a new row on every call, since convertView is not reused. Rows alternate even and
	 * uneven colors by position, and each logo loads through the app's image loader.
	 */
	public class SearchListAdapter extends ArrayAdapter<SearchResult> {

		private Context context;
		private ArrayList<SearchResult> items;
		private LayoutInflater vi;
		
		public SearchListAdapter(Context context, ArrayList<SearchResult> items)
		{
			super(context,0, items);
			this.context = context;
			this.items = items;
			vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			final SearchResult si = items.get(position);

			// The highlight applies when a row is pressed, focused or selected. The empty state
			// set is added last because StateListDrawable picks the first state that matches, and
			// an empty set matches every state.
			final StateListDrawable uneven = new StateListDrawable();
	        uneven.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(((RalnovioApplication)context.getApplicationContext()).getColor("menu_highlight")));
	        uneven.addState(new int[] {android.R.attr.state_focused}, new ColorDrawable(((RalnovioApplication)context.getApplicationContext()).getColor("menu_highlight")));
	        uneven.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(((RalnovioApplication)context.getApplicationContext()).getColor("menu_highlight")));
	        uneven.addState(new int[] { }, new ColorDrawable(((RalnovioApplication)context.getApplicationContext()).getColor("menu_uneven")));
	        
	        final StateListDrawable even = new StateListDrawable();
	        even.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(((RalnovioApplication)context.getApplicationContext()).getColor("menu_highlight")));
	        even.addState(new int[] {android.R.attr.state_focused}, new ColorDrawable(((RalnovioApplication)context.getApplicationContext()).getColor("menu_highlight")));
	        even.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(((RalnovioApplication)context.getApplicationContext()).getColor("menu_highlight")));
	        even.addState(new int[] { }, new ColorDrawable(((RalnovioApplication)context.getApplicationContext()).getColor("menu_even")));
	        
            View v = vi.inflate(R.layout.slidingmenu_searchitem, null);
            
            //set title
            TextView tvTitle = (TextView) v.findViewById(R.id.list_item_entry_title);
            tvTitle.setText(si.getTitle());
            tvTitle.setTextColor(((RalnovioApplication)context.getApplicationContext()).getColor("menu_item_title"));
            
            
            // Position 0 counts as even and position 1 as uneven, and so on alternately.
            if(position % 2 == 1) {
                v.findViewById(R.id.logo_container).setBackgroundColor(((RalnovioApplication)context.getApplicationContext()).getColor("menu_uneven_thumb"));
            }
            else {
                v.findViewById(R.id.logo_container).setBackgroundColor(((RalnovioApplication)context.getApplicationContext()).getColor("menu_even_thumb"));
            }
            
            if(position % 2 == 1) {
                v.setBackgroundDrawable(uneven);
            }
            else {
                v.setBackgroundDrawable(even);
            }
            ImageView logo = (ImageView) v.findViewById(R.id.logo);
            // A positive id marks a placeholder image to show while the logo loads; otherwise the
            // view is blanked.
            final int dummyImageId = mRalnovioApp.getDrawableImage("dummy_image");      			 
			 imageLoader.displayImage(si.getLogo(), logo, null, new SimpleImageLoadingListener() {
			 	@Override
			 	public void onLoadingStarted(String imageUri, View view) {
			 		if (dummyImageId > 0) {
			 			((ImageView)view).setImageResource(dummyImageId);
			 		} else {
			 			((ImageView)view).setImageBitmap(null);
			 		}
			 	}
			 	
			 	@Override 
			 	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			 		// After a failure the same URI is retried with the loader's defaults and no
			 		// listener, so this retry does not re-enter this listener.
			 		imageLoader.displayImage(imageUri, (ImageView)view);
			 	}

				 @Override
				 public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				 }
			 });
            
            return v;
		}
	}

	/**
	 * Swaps the search icon for the progress indicator and back. It looks up both through
	 * getView(), so it needs the fragment's view to exist.
	 */
	public void showSearchIndicator(boolean showIndicator) {
		if (showIndicator) {
			getView().findViewById(R.id.searchicon).setVisibility(View.GONE);
			getView().findViewById(R.id.searchindicator).setVisibility(View.VISIBLE);
		} else {
			getView().findViewById(R.id.searchicon).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.searchindicator).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Loads the given subapp
	 * @param subAppCode: The code of the subapp to load
	 */
	public void loadSubApp(final String subAppCode) {
		// Moving focus off mSearch first closes search mode through the focus listener, clearing
		// the text and hiding the keyboard, before Main logs into the sub app.
		mIvSearchIcon.requestFocus();
		((Main)getActivity()).logintoSubApp(subAppCode);
	}
}
