/*
 * Shows one team's page: on first resume it requests the team info for mTeamId, and
 * onHttpResponseSuccess parses photo, description, players, program, training and competitions
 * into fields before fillViewsWithContent builds the views. The description goes into an inline
 * WebView, while the other parts become tappable tiles in a collapsible menu, with competitions
 * wrapping into rows of three. Tapping a tile hides this fragment and pushes a detail fragment
 * onto the back stack. One header icon toggles the team as a favourite after a confirmation
 * dialog, and another expands or collapses the menu with a height animation whose target height is
 * measured after filling.
 */
package com.ralnovio.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnovio.Main;
import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpRequestServiceHelper;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamOverview extends HttpFragment {

	/**
	 * Set as the page id in onCreate; performHttpRequest sends it with the request and onResume
	 * checks it with isRequestingForPageId.
	 */
	public static final int PAGE_ID = 1212345671;

	private int mTeamId;

	private ImageView mIvTeamPhoto, mIvIconTeamFavorite, mIvIconTeamMore;

	private LinearLayout mllTeamMenu;

	private String mTeamContactInfo, mTeamName, mTeamPlayers, mTeamProgram,
			mTeamTraining, mTeamPhotoUrl, mTeamTrainingType;

	/**
	 * Stays null until a response has been parsed; onResume treats null as not loaded yet.
	 */
	private ArrayList<CompetitionItem> mCompetitions;

	private boolean mIsFavorite;

	private Context mContext;

	@Override
	protected int getLayoutId() {
		return R.layout.team_overview;
	}

	@Override
	protected String getRequestAction() {
		return "ACTION_GET_TEAM_INFO";
	}

	@Override
	protected void performHttpRequest() {
		// Passes the same page id that onResume later checks, so an in-flight request for this
		// page can be recognised.
		HttpRequestServiceHelper.getTeamInfo(getRalnovioApp(), getSubAppCode(),
				getPageId(), mTeamId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageId(PAGE_ID);
		mContext = getActivity();
		// Without arguments the team id is 0 and the name is empty.
		mTeamId = getArguments() != null ? getArguments().getInt("teamId") : 0;
		mTeamName = getArguments() != null ? getArguments()
				.getString("teamName") : "";
		// Read once here; afterwards the favourite dialog keeps this flag and the application's
		// list in step.
		mIsFavorite = getRalnovioApp().isFavoriteTeamId(mTeamId);
	}

	@Override
	public void onResume() {
		super.onResume();
		((Main) getActivity()).setSubTabFragment(this);
		// A request still running for this page just shows the spinner. Data is loaded only when
		// mCompetitions is null, that is until a response has arrived.
		if (HttpRequestServiceHelper.isRequestingForPageId(getRalnovioApp(),
				getPageId())) {
			startSpinner();
		} else if (mCompetitions == null) {
			loadData();
		} else {
			removeSpinner();
		}
	}

	@Override
	public void onPause() {
		((Main) getActivity()).setSubTabFragment(null);
		super.onPause();
	}

	private ViewGroup mContentView;
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Tags are either a bare type such as "players" or "competition:index";
			// "competition:2" splits into "competition" and "2".
			String[] tagParts = ((String) v.getTag()).split("\\:");
			String type = tagParts[0];
			if (type.equals("players")) {
				Bundle args = new Bundle();
				args.putString("teamName", mTeamName);
				args.putString("title", getRalnovioApp().getString(R.string.team_players));
				args.putString("content", mTeamPlayers);
				Fragment newfragment = Fragment.instantiate(getActivity(),
						TeamPlayers.class.getName(), args);
				// Looked up by this page's own tag so that this page is the one hidden; popping
				// the back stack entry reverses the transaction and shows it again.
				Fragment curFragment = getActivity()
						.getSupportFragmentManager().findFragmentByTag(
								getFragmentTag());
				FragmentTransaction transaction = getActivity()
						.getSupportFragmentManager().beginTransaction();
				transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
						android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				transaction.hide(curFragment);
				// The child's tag is this page's tag plus a suffix, so several detail pages can
				// coexist in the same container.
				transaction.add(android.R.id.tabcontent, newfragment, getFragmentTag()+"-players");
				transaction.addToBackStack(null);
				transaction.commit();

			} else if (type.equals("competition")) {
				// The index after the colon is the position j given in fillViewsWithContent, which
				// matches the order of mCompetitions.
				CompetitionItem c = mCompetitions.get(Integer
						.valueOf(tagParts[1]));
				Bundle args = new Bundle();
				args.putString("teamName", mTeamName);
				args.putString("title", c.name);
				args.putString("json", c.json.toString());
				args.putString("code", getSubAppCode());
				// The same string is used as the tag in the add call below.
				args.putString("fragmentTag", getFragmentTag()+"-competition-"+c.name);
				Fragment newfragment = Fragment.instantiate(getActivity(),
						TeamCompetition.class.getName(), args);
				Fragment curFragment = getActivity()
						.getSupportFragmentManager().findFragmentByTag(
								getFragmentTag());
				FragmentTransaction transaction = getActivity()
						.getSupportFragmentManager().beginTransaction();
				transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
						android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				transaction.hide(curFragment);
				transaction.add(android.R.id.tabcontent, newfragment, getFragmentTag()+"-competition-"+c.name);
				transaction.addToBackStack(null);
				transaction.commit();

			} else if (type.equals("program")) {
				Bundle args = new Bundle();
				args.putString("teamName", mTeamName);
				args.putString("title", getRalnovioApp().getString(R.string.team_program));
				args.putString("jsonProgram", mTeamProgram);
				args.putString("code", getSubAppCode());
				args.putString("fragmentTag", getFragmentTag()+"-program");
				Fragment newfragment = Fragment.instantiate(getActivity(),
						TeamProgram.class.getName(), args);
				Fragment curFragment = getActivity()
						.getSupportFragmentManager().findFragmentByTag(
								getFragmentTag());
				FragmentTransaction transaction = getActivity()
						.getSupportFragmentManager().beginTransaction();
				transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
						android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				transaction.hide(curFragment);
				transaction.add(android.R.id.tabcontent, newfragment, getFragmentTag()+"-program");
				transaction.addToBackStack(null);
				transaction.commit();

			} else if (type.equals("training")) {
				Bundle args = new Bundle();
				args.putString("teamName", mTeamName);
				args.putString("title", getRalnovioApp().getString(R.string.team_training));
				args.putString("trainingType", mTeamTrainingType); // "html" or "url"
				args.putString("trainingContent", mTeamTraining);
				args.putString("code", getSubAppCode());
				args.putString("fragmentTag", getFragmentTag()+"-training");
				Fragment newfragment = Fragment.instantiate(getActivity(),
						TeamTraining.class.getName(), args);
				Fragment curFragment = getActivity()
						.getSupportFragmentManager().findFragmentByTag(
								getFragmentTag());
				FragmentTransaction transaction = getActivity()
						.getSupportFragmentManager().beginTransaction();
				transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
						android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				transaction.hide(curFragment);
				transaction.add(android.R.id.tabcontent, newfragment, getFragmentTag()+"-training");
				transaction.addToBackStack(null);
				transaction.commit();

			} else {
				// Any other tag just shows its type as a toast.
				Toast.makeText(mContext, tagParts[0], Toast.LENGTH_SHORT).show();
			}

		}
	};

	private ViewGroup mRootView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The superclass inflates the layout; the team views live in its first child.
		ViewGroup v = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
		// Setup runs only while mRootView is still null, so views are looked up and listeners
		// attached once per fragment instance.
		if (mRootView == null) {
			mRootView = (ViewGroup) v.getChildAt(0);
			((TextView) mRootView.findViewById(R.id.tvTeamName))
			.setText(mTeamName);
			mIvTeamPhoto = (ImageView) mRootView.findViewById(R.id.ivTeamPhoto);
			mllTeamMenu = (LinearLayout) mRootView.findViewById(R.id.llTeamMenu);

			mIvIconTeamFavorite = (ImageView) mRootView.findViewById(R.id.ivIconTeamFavorite);
			// The icon mirrors the state read in onCreate.
			if (mIsFavorite)
				mIvIconTeamFavorite.setImageResource(getRalnovioApp()
						.getDrawableImage("icon_favorite_active"));
			else
				mIvIconTeamFavorite.setImageResource(getRalnovioApp()
						.getDrawableImage("icon_favorite"));

			mIvIconTeamFavorite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The title and message depend on whether the team is currently a favourite.
					AlertDialog.Builder aBuilder = new AlertDialog.Builder(mContext);
					if (mIsFavorite) {
						aBuilder.setTitle("Verwijderen uit favorieten");
						aBuilder.setMessage("Dit team niet meer volgen? Je wordt dan ook afgemeld voor pushberichten over dit team.");
					} else {
						aBuilder.setTitle("Toevoegen aan favorieten");
						aBuilder.setMessage("Dit team volgen? Je wordt dan ook aangemeld van pushberichten over dit team.");
					}
					aBuilder.setCancelable(true);
					aBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// On OK the application's favourites and the icon change first, then
							// the flag flips, so the next dialog offers the opposite action.
							if (mIsFavorite) {
								getRalnovioApp().removeFavoriteTeamId(mTeamId);
								mIvIconTeamFavorite.setImageResource(getRalnovioApp().getDrawableImage("icon_favorite"));
							} else {
								getRalnovioApp().addFavoriteTeamId(mTeamId);
								mIvIconTeamFavorite.setImageResource(getRalnovioApp().getDrawableImage("icon_favorite_active"));
							}
							mIsFavorite = !mIsFavorite;
							mIvIconTeamFavorite.requestLayout();
							mIvIconTeamFavorite.getParent().requestLayout();
						}
					});
					// Cancel has no listener; the dialog just closes and nothing changes.
					aBuilder.setNegativeButton(android.R.string.cancel, null);
					AlertDialog dialog = aBuilder.create();
					dialog.show();
				}
			});

			mIvIconTeamMore = (ImageView) mRootView.findViewById(R.id.ivIconTeamMore);
			mIvIconTeamMore.setImageResource(getRalnovioApp().getDrawableImage("menu"));
			mIvIconTeamMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i("", "click!");
					// Taps during a running animation are ignored; ExpandCollapseAnimation clears
					// the flag on its final frame.
					if (mIsAnimating)
						Log.e("", "already animating!");
					else {
						mIsAnimating = true;
						Animation animation;
						// A visible menu collapses (type 1); a hidden one expands (type 0).
						if (mllTeamMenu.getVisibility() == View.VISIBLE)
							animation = new ExpandCollapseAnimation(mllTeamMenu, 200, 1);
						else
							animation = new ExpandCollapseAnimation(mllTeamMenu, 200, 0);
						mllTeamMenu.startAnimation(animation);
						View parent = (View) mllTeamMenu.getParent();
						parent.invalidate();
					}
				}
			});
			// set padding
			v.findViewById(R.id.container).setPadding(
					getRalnovioApp().getPaddingLeft(),
					getRalnovioApp().getPaddingTop(),
					getRalnovioApp().getPaddingRight(),
					getRalnovioApp().getPaddingBottom());

	

			// This container later receives the description WebView.
			mContentView = (ViewGroup) v.findViewById(R.id.container2);
			mContentView.setBackgroundDrawable(getRalnovioApp()
					.getContentBlockBackground());
			
			v.setBackgroundDrawable(getResources().getDrawable(
					android.R.color.transparent));
		}
		return v;
		
	}

	@Override
	protected int getErrorMessageId() {
		return R.string.team_get_error;
	}

	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse,
			JSONObject jsonResponse, Intent intent) {
		super.onHttpResponseSuccess(requestAction, strResponse, jsonResponse,
				intent);
		try {
			// Each optional key that is absent leaves its field null.
			mTeamPhotoUrl = jsonResponse.has("image") ? jsonResponse
					.getString("image") : null;

			mTeamContactInfo = jsonResponse.has("description") ? jsonResponse
					.getString("description") : null;

			mTeamPlayers = jsonResponse.has("players") ? jsonResponse
					.getString("players") : null;

			mTeamProgram = jsonResponse.has("program") ? jsonResponse
					.getString("program") : null;

			JSONObject training = null;
			if (jsonResponse.has("training")) {
				training = jsonResponse.getJSONObject("training");
			}

			if (training != null) {
				// If both keys exist, html wins; if neither does, the type is null, mTeamTraining
				// is left as it was and no training tile appears.
				mTeamTrainingType = training.has("html") ? "html" : training
						.has("url") ? "url" : null;
				if (mTeamTrainingType != null) {
					mTeamTraining = training.getString(mTeamTrainingType);
				}
			}
			// An empty default makes the loop below run zero times when the key is absent.
			JSONArray competitions = new JSONArray();
			if (jsonResponse.has("competitions")) {
				competitions = jsonResponse.getJSONArray("competitions");
			}

			// A missing or empty array gives an empty, non-null list, which stops onResume from
			// reloading.
			mCompetitions = new ArrayList<TeamOverview.CompetitionItem>();
			for (int i = 0; i < competitions.length(); i++) {
				mCompetitions.add(new CompetitionItem(competitions
						.getJSONObject(i)));
			}
			fillViewsWithContent();

		} catch (JSONException e) {
			// A JSONException skips the rest of the parsing and fillViewsWithContent; if it occurs
			// before the list is created, mCompetitions keeps its old value, so on a first load
			// onResume requests again.
			e.printStackTrace();
		}
	}

	private void fillViewsWithContent() {
		// The photo URL may be null when the response had no image.
		getRalnovioApp().getImageLoader().displayImage(mTeamPhotoUrl, mIvTeamPhoto,
				null, null);

		// Counts everything shown, the description as well as each tile; zero at the end means an
		// empty page.
		int i = 0;
		if (mTeamContactInfo != null && mTeamContactInfo.length() > 0) {
			i++;
			WebView wv = new WebView(getActivity());
			LinearLayout.LayoutParams itemImageParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			wv.clearView();
			wv.setLayoutParams(itemImageParams);
			wv.setVerticalScrollBarEnabled(false);
			wv.setHorizontalScrollBarEnabled(false);
			wv.setBackgroundColor(Color.TRANSPARENT);
			// The first three characters of the colour string are dropped and the rest is placed
			// after the '#' of a CSS rule applied to every element.
			String htmlcolor = getRalnovioApp().getColorHtml("regular_text_colorhtml").substring(3);
			String html = "<html><head><meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=1'/><style type='text/css'>* {color: #"+htmlcolor+";}</style></head><body>"+mTeamContactInfo+"</body></html>";
			// The HTML comes from the string itself; the base URL only resolves relative
			// references inside it.
			wv.loadDataWithBaseURL("http://baseurl.baseurl.net", html, "text/html", "utf-8","");
			mContentView.addView(wv);
			WebViewClient webClient = new WebViewClient() {
				@Override
				public void onReceivedSslError(WebView view,
						SslErrorHandler handler, SslError error) {
					handler.cancel();
				} // refuse content with an invalid certificate
		
				// Every tapped link becomes an ACTION_VIEW intent, and returning true stops the
				// WebView from loading it itself.
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace(); // no app handles this link
					}
					return true;
				}
		
			};
			wv.setWebViewClient(webClient);
			
			
		}

		LinearLayout llMenuRow = new LinearLayout(getActivity());
		llMenuRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		llMenuRow.setOrientation(LinearLayout.HORIZONTAL);
		// Players need non-empty text, while program only needs to be non-null.
		if (mTeamPlayers != null && mTeamPlayers.length() > 0) {
			i++;
			addTeamMenuItem(i, getRalnovioApp().getString(R.string.team_players),llMenuRow)
					.setTag("players");
		}
		if (mTeamProgram != null) {
			i++;
			addTeamMenuItem(i, getRalnovioApp().getString(R.string.team_program),llMenuRow)
					.setTag("program");
		}
		if (mTeamTrainingType != null) {
			i++;
			addTeamMenuItem(i, getRalnovioApp().getString(R.string.team_training),llMenuRow)
					.setTag("training");
		}
		if (mCompetitions != null) {
			int j = 0;
			for (CompetitionItem c : mCompetitions) {
				// The row is checked before each competition is added: with players, program and
				// training filling the first row, competition 1 starts a second row, and
				// competition 4 would start a third.
				if (llMenuRow.getChildCount() == 3) {
					mllTeamMenu.addView(llMenuRow);	
					llMenuRow = new LinearLayout(getActivity());
					llMenuRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					llMenuRow.setOrientation(LinearLayout.HORIZONTAL);
				}
				i++;
				TextView tv = addTeamMenuItem(i, c.name,llMenuRow);
				// j counts only competitions, so it is the list index the click listener reads
				// back.
				tv.setTag("competition:" + j);
				j++;
			}
		}
		// The last row is always attached, even if it holds no tiles.
		mllTeamMenu.addView(llMenuRow);
		// nothing could be shown, display message
		if (i == 0) {
			mRootView.findViewById(R.id.empty_list_view_message).setVisibility(View.VISIBLE);
			mIvIconTeamMore.setVisibility(View.INVISIBLE);
		} else {
			mIvIconTeamMore.setVisibility(View.VISIBLE);
			// Measured only after every row is added, giving the full height that the expand
			// animation grows to.
			mMeasuredHeight = getHeightForWrapContent(getActivity(), mllTeamMenu);
		}
	}

	/**
	 * Inflated against ll without attaching, so ll's layout params apply; then added explicitly.
	 * The shared listener routes clicks by the tag the caller sets.
	 */
	private TextView addTeamMenuItem(int position, String title, LinearLayout ll) {
		LayoutInflater inflater = (LayoutInflater) getRalnovioApp().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TextView tv = (TextView) inflater.inflate(R.layout.team_menu_item, ll,false);
		tv.setText(title);
		tv.setOnClickListener(mOnClickListener);
		ll.addView(tv);
		return tv;
	}

	/**
	 * Only a "name" field is read. If it is missing, the exception is printed and name stays null;
	 * json is kept.
	 */
	private class CompetitionItem {
		/**
		 * Shown as the tile text and used in the detail page's title and tag.
		 */
		public String name;
		/**
		 * Kept whole and passed to TeamCompetition as a string.
		 */
		public JSONObject json;

		public CompetitionItem(JSONObject json) {
			try {
				this.json = json;
				name = json.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Zero until fillViewsWithContent measures the menu; each animation copies it when
	 * constructed.
	 */
	int mMeasuredHeight;
	boolean mVisible = true;

	/**
	 * Animates a view's layout height between 0 and mMeasuredHeight, one layout pass per frame.
	 */
	public class ExpandCollapseAnimation extends Animation {
		private View mAnimatedView;
		private int mEndHeight;
		private int mType;

		public ExpandCollapseAnimation(View view, int duration, int type) {
			setDuration(duration);
			mAnimatedView = view;
			// Captured once, so a later re-measure does not affect an animation already created.
			mEndHeight = mMeasuredHeight;
			mType = type;
			// Expanding starts from zero height but visible, so the first frames grow from nothing
			// instead of flashing at full size.
			if (mType == 0) { // expand
				mAnimatedView.getLayoutParams().height = 0;
				mAnimatedView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			if (interpolatedTime < 1.0f) {

				if (mType == 0)
					mAnimatedView.getLayoutParams().height = (int) (mEndHeight * interpolatedTime); // expand
				else
					mAnimatedView.getLayoutParams().height = mEndHeight - (int) (mEndHeight * interpolatedTime); // collapse
				mAnimatedView.requestLayout();
			} else {
				if (mType == 0) {
					mAnimatedView.getLayoutParams().height = mEndHeight;
					mAnimatedView.requestLayout();
				} else {
					// Collapse ends hidden, then the height is put back to full in the params
					// while the view stays gone.
					mAnimatedView.getLayoutParams().height = 0;
					mAnimatedView.setVisibility(View.GONE);
					mAnimatedView.requestLayout();
					mAnimatedView.getLayoutParams().height = mEndHeight;
				}
				// Lets the menu icon start the next animation.
				mIsAnimating = false;
			}
		}
	}

	/**
	 * Set by the menu icon's click and cleared at the end of ExpandCollapseAnimation.
	 */
	boolean mIsAnimating = false;

	/**
	 * Measures how tall the view wants to be when given the full display width.
	 */
	public static int getHeightForWrapContent(Activity activity, View view) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int width = displaymetrics.widthPixels;
		// UNSPECIFIED height lets the view report its natural height; the width is fixed to the
		// screen width, for example 1080 pixels.
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int widthSpec = View.MeasureSpec.makeMeasureSpec(width,View.MeasureSpec.EXACTLY);
		view.measure(widthSpec, heightSpec);
		return view.getMeasuredHeight();
	}

}
