/*
 * Shows a contact page: a list of contact entries, an optional general-info block at the end, and
 * a map with the location. onResume starts loadData when the list is empty, and the contact
 * response fills mItems, mGeneralInfo, street and city. When a street is present, that response
 * also asks for the address's coordinates. The ACTION_GET_LATLON response stores latlng and calls
 * setUpMapIfNeeded, which animates the camera and then drops a bouncing marker. Each fragment
 * lifecycle callback is passed on to the MapView, because the map only works when it receives
 * them.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralnovio.RalnovioApplication;
import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.ContactItem;

import fresh.mavie.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data request and its lifecycle come from HttpFragment, and this class supplies the layout,
 * the action name and the handling of the responses.
 */
public class Contact extends HttpFragment {
	private ArrayList<ContactItem> mItems;
	private ContactListAdapter mAdapter;
	private ListView mListView;
	private MapView mMapView;
	private GoogleMap mMap;
	/**
	 * An empty string means there is no general-info row; the adapter's getCount and getView both
	 * rely on this.
	 */
	private String mGeneralInfo = "";
	/**
	 * Both are filled from the contact response. They choose the branch in setUpMap and form the
	 * marker title.
	 */
	private String street, city;
	private TextView mTvIfEmptyListView;
	/**
	 * Stays null until the ACTION_GET_LATLON response has been parsed; the marker branch of
	 * setUpMap does nothing while it is null.
	 */
	private LatLng latlng;
	Drawable drawable;

	@Override
	protected int getLayoutId() {
		return R.layout.contact;
	}

	@Override
	protected String getRequestAction() {
		// onHttpResponseSuccess matches this same string to recognise the contact data response.
		return "ACTION_GET_CONTACT_DATA";
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(mMapView != null) {
			mMapView.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mMapView != null) {
			mMapView.onResume();
		}
		// If a request for this page is still running, only the spinner is shown. With nothing
		// loaded yet, a new load starts. Otherwise the data already shown is kept. mItems is
		// created in onCreateView, which runs before onResume.
		if (HttpRequestServiceHelper.isRequestingForPageId(getRalnovioApp(),
				getPageId())) {
			startSpinner();
		} else if (mItems.size() == 0) {
			loadData();
		} else {
			removeSpinner();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mMapView != null) {
			mMapView.onPause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mMapView != null) {
			mMapView.onDestroy();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mMapView != null) {
			mMapView.onLowMemory();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// The views are set up only once per fragment instance, so a recreated view keeps the
		// existing map, list and adapter.
		if (mMapView == null) {
			try {
				// A failure to initialise is swallowed, and setup continues with the MapView
				// anyway.
				MapsInitializer.initialize(this.getActivity());
			} catch (GooglePlayServicesNotAvailableException e) {
			}
			mMapView = (MapView) view.findViewById(R.id.map);
			mMapView.onCreate(savedInstanceState);
			// At this point street and city are usually still null, so this call mostly just
			// obtains and caches mMap.
			setUpMapIfNeeded();
			
			mTvIfEmptyListView = (TextView) view.findViewById(R.id.empty_list_view_message);
			mTvIfEmptyListView.setTextColor(getRalnovioApp().getColor(
					"regular_text_color"));
	
			mItems = new ArrayList<ContactItem>();
			mAdapter = new ContactListAdapter(getActivity(), mItems);
	
			mListView = (ListView) view.findViewById(R.id.mlist);
			// The empty header and footer become extra rows, so the divider height also shows as a
			// gap before the first item and after the last.
			mListView.addHeaderView(new LinearLayout(getActivity()));
			mListView.addFooterView(new LinearLayout(getActivity()));
	                mListView.setAdapter(mAdapter);
	
			if (getRalnovioApp().getBool("has_list_divider")) {
				((ImageView) view.findViewById(R.id.divider))
						.setImageResource(getRalnovioApp().getDrawableImage(
								"list_divider"));
			} else {
				view.findViewById(R.id.divider).setVisibility(View.GONE);
			}
	
			// The transparent divider turns the divider height from getPaddingBetween into plain
			// spacing between rows.
			mListView.setDivider(getResources().getDrawable(
					android.R.color.transparent));
			mListView.setDividerHeight(getRalnovioApp().getPaddingBetween());
			mListView.setBackgroundColor(getResources().getColor(
					R.color.transparent));
			mListView.setFadingEdgeLength(0);
			mListView.setPadding(getRalnovioApp().getPaddingLeft(), 0,
					getRalnovioApp().getPaddingRight(), 0);
			mListView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		}
		view.setBackgroundResource(getResources().getColor(R.color.transparent));
		return view;
	}

	/**
	 * Caches the GoogleMap on first success. It is called from onCreateView and again after the
	 * coordinates arrive, and only sets up the map if one could be obtained.
	 */
	private void setUpMapIfNeeded() {
		if (mMap == null) {
			mMap = mMapView.getMap();
		}
		if (mMap != null) {
			setUpMap();
		}
	}

	private void setUpMap() {
		// An empty street centres the map on the device's country with no marker. A non-empty
		// street needs latlng and places a marker.
		if (street != null || city != null) {
			try {
				if (street.equals("")) {
					// The country code comes from the resource configuration. For example, "DE"
					// becomes a display name such as "Germany", which is then geocoded, asking for
					// at most one result.
					String countryCode = getResources().getConfiguration().locale
							.getCountry();
					Locale loc = new Locale("", countryCode);
					String countryName = loc.getDisplayCountry();

					List<Address> addressResult = new Geocoder(getActivity(),
							Locale.getDefault()).getFromLocationName(
							countryName, 1);
					if (addressResult == null || addressResult.isEmpty()) {
						return;
					}
					Address resultAddress = addressResult.get(0);

					// The camera jumps to the country at zoom 4 and then zooms to 8 over 4000 ms.
					mMap.clear();
					LatLng pos = new LatLng(resultAddress.getLatitude(),
							resultAddress.getLongitude());
					Log.v("contactpos", String.valueOf(pos.latitude) + "_"
							+ String.valueOf(pos.longitude));
					mMap.moveCamera(CameraUpdateFactory
							.newLatLngZoom(pos, 4.0f));
					mMap.animateCamera(CameraUpdateFactory.zoomTo(8.0f), 4000,
							null);
				} else {
					if (latlng != null) {
						mMap.clear();
						// This listener runs on camera changes until the zoom equals 13, the target
						// of the animation below; then it adds the marker and its click handler
						// and removes itself, so later moves add no more markers.
						mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
							public void onCameraChange(CameraPosition cameraPosition) {
								if (cameraPosition.zoom == 13.0f) {
									mMap.setOnCameraChangeListener(null);
									mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
										public boolean onMarkerClick(Marker marker) {
											// Tapping the marker starts a navigation intent with
											// "lat,lng" of the marker. Returning true consumes the
											// click.
											Intent mapIntent = new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("google.navigation:ll="
															+ marker.getPosition().latitude
															+ ","
															+ marker.getPosition().longitude));
											getActivity().startActivity(
													mapIntent);
											return true;
										}
									});
									// The marker is added hidden. bounceMarker makes it visible
									// only when its drop animation starts.
									bounceMarker(mMap
											.addMarker(new MarkerOptions()
													.position(latlng)
													.title(street + ", " + city)
													.visible(false)));
								}
							}
						});
						// The camera jumps to zoom 5 and then animates to zoom 13 over 4000 ms.
						// The listener above waits for that zoom before adding the marker.
						mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
								latlng, 5.0f));
						mMap.animateCamera(CameraUpdateFactory.zoomTo(13.0f),
								4000, null);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Drops the marker from 100 screen pixels above its real position into place, with a bounce.
	 * This starts 2000 ms after the call and lasts 1500 ms, one frame being posted every 16 ms.
	 */
	private void bounceMarker(final Marker marker) {
		final LatLng markerPos = marker.getPosition();
		final Handler handler = new Handler();
		final long startingDelay = 2000;
		// animation time is measured from the moment the delayed start fires
		final long start = SystemClock.uptimeMillis() + startingDelay;
		// The projection is taken from the camera as it is now, so the 100-pixel offset is
		// converted at the zoom reached when this is called.
		final Projection proj = mMap.getProjection();
		final Point startPoint = proj.toScreenLocation(markerPos);
		startPoint.offset(0, -100);
		final LatLng startLatLng = proj.fromScreenLocation(startPoint);
		final long duration = 1500;

		final Interpolator interpolator = new BounceInterpolator();

		handler.postDelayed(new Runnable() {
			boolean visible = false;

			public void run() {
				Log.i("contact", "bounce!");
				if (!visible) {
					marker.setVisible(true);
					visible = true;
				}
				long elapsed = SystemClock.uptimeMillis() - start;
				// For example, 750 ms after the start the input is 0.5. The output t blends the
				// two positions: t = 0 is the raised start point and t = 1 is the real position.
				float t = interpolator.getInterpolation((float) elapsed
						/ duration);
				double lng = t * markerPos.longitude + (1 - t)
						* startLatLng.longitude;
				double lat = t * markerPos.latitude + (1 - t)
						* startLatLng.latitude;
				marker.setPosition(new LatLng(lat, lng));

				// Frames keep being posted until the interpolated value reaches 1.0, which leaves
				// the marker at its real position.
				if (t < 1.0) {
					// Post again 16ms later.
					handler.postDelayed(this, 16);
				}
			}
		}, startingDelay);
	}

	/**
	 * The rows are the contact items in order, followed by one general-info row when mGeneralInfo
	 * is not empty.
	 */
	private class ContactListAdapter extends ArrayAdapter<ContactItem> {
		Context context;
		LayoutInflater mInflater;
		final Typeface titleFont = getRalnovioApp().getTitleFont();

		public ContactListAdapter(Context context, ArrayList<ContactItem> items) {
			super(context, R.layout.contactitem, items);
			this.context = context;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// For example, with 3 items and general info present there are 4 rows. Position 3
			// equals mItems.size(), so getView renders it as the general-info row.
			return mGeneralInfo.equals("") ? mItems.size() : mItems.size() + 1;
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows cannot be selected. Links made by Linkify inside the text views still respond
			// to taps.
			return false;
		}

		private class ViewHolder {
			TextView tvTitle, tvName, tvTel, tvEmail, tvExtra, tvGeneralInfo;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Fonts, sizes and colours are applied only when a row view is inflated. Recycled
			// views reuse the holder stored in the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.contactitem, parent,
						false);
				holder = new ViewHolder();
				holder.tvGeneralInfo=(TextView)convertView.findViewById(R.id.tvGeneralInfo);
				holder.tvGeneralInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						getRalnovioApp().getInt(
								"regular_text_size"));
				holder.tvGeneralInfo.setTextColor(((RalnovioApplication) context
						.getApplicationContext()).getColor("regular_text_color"));
				holder.tvGeneralInfo.setLinkTextColor(((RalnovioApplication) context
						.getApplicationContext()).getColor("selected_color"));
				holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
				holder.tvTitle.setTypeface(titleFont);
				holder.tvTitle.setTextColor(getRalnovioApp().getColor(
						"title_color"));
				holder.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						getRalnovioApp().getInt("title_size"));

				holder.tvName = (TextView) convertView.findViewById(R.id.name);
				holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						getRalnovioApp().getInt(
								"regular_text_size"));
				holder.tvName.setTextColor(((RalnovioApplication) context.getApplicationContext()).getColor("regular_text_color"));
				holder.tvName.setLinkTextColor(((RalnovioApplication) context.getApplicationContext()).getColor("selected_color"));

				holder.tvTel = (TextView) convertView.findViewById(R.id.tel);
				holder.tvTel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						getRalnovioApp().getInt(
								"regular_text_size"));
				holder.tvTel.setTextColor(((RalnovioApplication) context.getApplicationContext()).getColor("regular_text_color"));
				holder.tvTel.setLinkTextColor(((RalnovioApplication) context.getApplicationContext()).getColor("selected_color"));

				holder.tvEmail = (TextView) convertView.findViewById(R.id.email);
				holder.tvEmail.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						getRalnovioApp().getInt(
								"regular_text_size"));
				holder.tvEmail.setTextColor(((RalnovioApplication) context.getApplicationContext()).getColor("regular_text_color"));
				holder.tvEmail.setLinkTextColor(((RalnovioApplication) context.getApplicationContext()).getColor("selected_color"));

				holder.tvExtra = (TextView) convertView.findViewById(R.id.extra);
				holder.tvExtra.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						getRalnovioApp().getInt(
								"regular_text_size"));
				holder.tvExtra.setTextColor(((RalnovioApplication) context.getApplicationContext()).getColor("regular_text_color"));
				holder.tvExtra.setLinkTextColor(((RalnovioApplication) context.getApplicationContext()).getColor("selected_color"));

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

            GradientDrawable backgroundEven = (GradientDrawable)getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable();
            backgroundEven.setColor(getRalnovioApp().getColor("list_even"));
	    	
            GradientDrawable backgroundOdd = (GradientDrawable)getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable();
            backgroundOdd.setColor(getRalnovioApp().getColor("list_odd"));
	    	
			// Rows alternate by position parity: position 0 takes the "list_even" colour and
			// position 1 takes "list_odd".
			convertView.setBackgroundDrawable(position % 2 == 0 ? backgroundEven : backgroundOdd);
			// This position is reached only when getCount added the extra row, that is, when
			// mGeneralInfo is not empty.
			if (position == mItems.size()) {
				// general info at the end
				holder.tvTitle.setVisibility(View.GONE);
				holder.tvName.setVisibility(View.GONE);
				holder.tvTel.setVisibility(View.GONE);
				holder.tvEmail.setVisibility(View.GONE);
				holder.tvExtra.setVisibility(View.GONE);
				holder.tvGeneralInfo.setVisibility(View.VISIBLE);
				holder.tvGeneralInfo.setText(Html.fromHtml(mGeneralInfo));
			} else {
				holder.tvGeneralInfo.setVisibility(View.GONE);
				ContactItem item = mItems.get(position);
				// Recycled rows may carry any earlier state, so each field sets its visibility in
				// both branches. An empty string hides the field. Otherwise Linkify turns phone
				// numbers, emails and web addresses into links.
				if (item.getTitle().equals("")) {
					holder.tvTitle.setVisibility(View.GONE);
				} else {
					holder.tvTitle.setVisibility(View.VISIBLE);
					holder.tvTitle.setText(item.getTitle());
				}
				if (item.getName().equals("")) {
					holder.tvName.setVisibility(View.GONE);
				} else {
					holder.tvName.setText(item.getName());
					holder.tvName.setVisibility(View.VISIBLE);
					Linkify.addLinks(holder.tvName, Linkify.ALL);
				}
				if (item.getTel().equals("")) {
					holder.tvTel.setVisibility(View.GONE);
				} else {
					holder.tvTel.setVisibility(View.VISIBLE);
					holder.tvTel.setText(item.getTel());
					Linkify.addLinks(holder.tvTel, Linkify.ALL);
				}
				if (item.getEmail().equals("")) {
					holder.tvEmail.setVisibility(View.GONE);
				} else {
					holder.tvEmail.setText(item.getEmail());
					holder.tvEmail.setVisibility(View.VISIBLE);
					Linkify.addLinks(holder.tvEmail, Linkify.ALL);
				}
				if (item.getExtra().equals("")) {
					holder.tvExtra.setVisibility(View.GONE);
				} else {
					holder.tvExtra.setText(item.getExtra());
					holder.tvExtra.setVisibility(View.VISIBLE);
					Linkify.addLinks(holder.tvExtra, Linkify.ALL);
				}
			}

			return convertView;
		}
	}

	@Override
	public void onHttpResponseSuccess(String action, String responseBody,
			JSONObject json, Intent intent) {
		if (action.equals("ACTION_GET_CONTACT_DATA")) {
			// The list is cleared before parsing. If a JSONException occurs, items added before it
			// stay in the list.
			mItems.clear();
			if (json != null) {
				JSONArray jsonarray;
				try {
					if (json.has("items")) {
						jsonarray = json.getJSONArray("items");
						for (int k = 0; k < jsonarray.length(); k++) {
							JSONObject item = jsonarray.getJSONObject(k);
							Log.v("item", item.getString("title"));
							mItems.add(new ContactItem(item
									.getString("title"), item.getString("name"),
									item.getString("tel"), item
											.getString("email"), item
											.getString("extra")));
						}
					}
					// A street triggers a coordinate request for this page. Its answer comes back
					// later as the ACTION_GET_LATLON action.
					if (json.has("street")) {
						street = json.getString("street");
						city = json.getString("city");
						HttpRequestServiceHelper.getLatLonByAddress(
								getRalnovioApp(), getSubAppCode(), getPageId(),
								street, city);
					}
					if (json.has("general")) {
						mGeneralInfo = json.getString("general");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The adapter is refreshed even when json is null, so an empty response empties the
			// list.
			mAdapter.notifyDataSetChanged();
            // The parent's handling runs only for the contact data action, after the list has been
            // refreshed.
            super.onHttpResponseSuccess(action, responseBody, json, intent);
		}else if (action.equals("ACTION_GET_LATLON")) {
			try {
				
				// Reads results[0].geometry.location from the response, taking lng and lat from
				// that first result only.
				double lon = ((JSONArray) json.get("results")).getJSONObject(
						0).getJSONObject("geometry").getJSONObject("location")
						.getDouble("lng");
				double lat = ((JSONArray) json.get("results")).getJSONObject(
						0).getJSONObject("geometry").getJSONObject("location")
						.getDouble("lat");
				latlng = new LatLng(lat, lon);
				// With latlng set and a non-empty street, setUpMap takes the marker branch.
				setUpMapIfNeeded();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected int getErrorMessageId() {
		// The parent class uses this when the contact request fails.
		return R.string.contact_get_error;
	}
}
