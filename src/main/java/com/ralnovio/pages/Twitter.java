/*
 * Fetches a feed in two requests: loadData asks for the page's Twitter id, and that answer
 * triggers a request for the tweets, whose raw JSON is parsed into Tweet items. The raw tweets
 * response is kept and written to the instance state, so a recreated fragment rebuilds its list by
 * parsing it again instead of fetching. The adapter shows each tweet's text as HTML with linked
 * web addresses and a profile image, and its rows cannot be selected.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.RalnovioApplication;
import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.Tweet;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Twitter extends HttpFragment {

    /**
     * Shared with the adapter, which reads it by position. It is cleared and refilled in place,
     * never replaced once created.
     */
    private ArrayList<Tweet> mItems;
    private TwitterListAdapter mAdapter;
    private TextView mTvIfEmptyListView;
    private ListView mListView;
    /**
     * Last raw tweets response. It is saved in onSaveInstanceState and parsed again in onCreate.
     */
    private String mStrResponse;

    protected int getLayoutId() {
        return R.layout.twitter;
    }

    protected String getRequestAction() {
        return "ACTION_GET_TWITTER_USERNAME";
    }

    /**
     * For a retweet, the message and image come from the original post and its author, and the
     * outer tweet's text goes in the third argument. For other tweets the same text is passed
     * twice. A JSONException ends the loop, and earlier tweets stay.
     */
    private void addItems(String strResponse) {
        try {
            JSONArray jsonArray = new JSONArray(strResponse);
            for (int i = 0; i < jsonArray.length(); i++) {
                Tweet tweet;
                if (jsonArray.getJSONObject(i).has("retweeted_status")) {
                    tweet = new Tweet(jsonArray.getJSONObject(i)
                            .getJSONObject("retweeted_status").get("text").toString(),
                            ((JSONObject) ((JSONObject) jsonArray.getJSONObject(i)
                                    .get("retweeted_status")).get("user"))
                                    .get("profile_image_url_https").toString(), jsonArray.getJSONObject(i).get("text").toString());

                } else {
                    tweet = new Tweet(
                            jsonArray.getJSONObject(i).get("text").toString(),
                            ((JSONObject) jsonArray.getJSONObject(i).get("user"))
                                    .get("profile_image_url_https").toString(),
                            jsonArray.getJSONObject(i).get("text").toString());
                }
                mItems.add(tweet);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restoring before super.onCreate means onCreateView finds mItems already filled and keeps
        // this list and adapter.
        if (savedInstanceState != null) {
            mStrResponse = savedInstanceState.getString("strResponse");
            mItems = new ArrayList<Tweet>();
            mAdapter = new TwitterListAdapter(getActivity(), mItems);
            if (mStrResponse != null) {
                addItems(mStrResponse);
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("strResponse", mStrResponse);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A request still running for this page shows the spinner. An empty list starts a fetch.
        // Otherwise the list is already filled and the spinner is removed.
        if (HttpRequestServiceHelper.isRequestingForPageId(getRalnovioApp(), getPageId())) {
            startSpinner();
        } else if (mItems.size() == 0) {
            loadData();
        } else {
            removeSpinner();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mTvIfEmptyListView = (TextView) view.findViewById(R.id.empty_list_view_message);
        mTvIfEmptyListView.setTextColor(getRalnovioApp().getColor("regular_text_color"));
        // Creates the list only when nothing was restored, so a recreated view reuses the existing
        // data.
        if (mItems == null) {
            mItems = new ArrayList<Tweet>();
            mAdapter = new TwitterListAdapter(getActivity(), mItems);
        }

        mListView = (ListView) view.findViewById(R.id.mlist);
        mListView.setHeaderDividersEnabled(false);
        mListView.setAdapter(mAdapter);

        if (getRalnovioApp().getBool("has_twitter_divider")) {
            mListView.setDivider(getResources().getDrawable(getRalnovioApp().getDrawableImage("twitter_divider")));
        } else {
            mListView.setDividerHeight(0);
        }
        return view;
    }

    /**
     * Cuts the string after the first whole-word match of target, keeping a comma just before it.
     * For example ("a,b,c", "b") matches ",b,c" and gives "a,b". The target is placed into the
     * pattern and replacement unescaped, so regex or "$" characters in it take effect.
     */
    public static String deleteLastOccurrence(String original, String target) {
        return original.replaceAll("(,)?\\b" + target + "\\b.*", "$1" + target);
    }

    @Override
    protected void loadData() {
        super.loadData();
        // First of the two requests. Its answer arrives as ACTION_GET_TWITTER_USERNAME.
        HttpRequestServiceHelper.getByRequestAction(getRalnovioApp(), getSubAppCode(), getPageId(), getRequestAction());
    }

    public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent data) {
        if (requestAction.equals("ACTION_GET_TWITTER_USERNAME")) {
            // A null JSON body does nothing, so no tweets request is made.
            if (jsonResponse != null) {
                try {
                    String username = jsonResponse.getString("twitterid");
                    HttpRequestServiceHelper.getTweetsByUsername(getRalnovioApp(), getSubAppCode(), getPageId(), username);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An answer without the id is handled as a failed request.
                    onHttpResponseError(requestAction, HttpURLConnection.HTTP_OK, strResponse, jsonResponse, data);
                }
            }
        } else if (requestAction.equals("ACTION_GET_TWEETS")) {
            // Saved for instance state before parsing, and the list is cleared so a new response
            // replaces the old tweets rather than adding to them.
            mStrResponse = strResponse;
            mItems.clear();
            addItems(strResponse);
            mAdapter.notifyDataSetChanged();
            // Base success handling runs only after the tweets arrive, not after the id step.
            super.onHttpResponseSuccess(requestAction, strResponse, jsonResponse, data);
        }
    }

    protected int getErrorMessageId() {
        return R.string.twitter_get_error;
    }

    private class TwitterListAdapter extends ArrayAdapter<Tweet> {

        Context context;
        LayoutInflater mInflater;

        /**
         * Taken from the application rather than through ImageLoader.getInstance.
         */
        ImageLoader imageLoader = getRalnovioApp().getImageLoader();

        public TwitterListAdapter(Context context, ArrayList<Tweet> items) {
            super(context, R.layout.twitterlistitem, items);
            this.context = context;
            this.mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.twitterlistitem, parent, false);
            } else {
                view = convertView;
            }

            Tweet item = mItems.get(position);
            ((TextView) view.findViewById(R.id.text)).setText(Html.fromHtml(item.getMessage()));
            ((TextView) view.findViewById(R.id.text)).setTextColor(((RalnovioApplication) context
                    .getApplicationContext()).getColor("regular_text_color"));
            Linkify.addLinks((TextView) view.findViewById(R.id.text), Linkify.WEB_URLS);
            ((TextView) view.findViewById(R.id.text)).setLinkTextColor(((RalnovioApplication) context
                    .getApplicationContext()).getColor("selected_color"));

            ImageView itemImage = ((ImageView) view.findViewById(R.id.thumbnail));
            final int dummyImageId = getRalnovioApp().getDrawableImage("dummy_image");
            // Swaps "_normal" in the image URL, e.g. "pic_normal.png" becomes
            // "pic_reasonably_small.png".
            imageLoader.displayImage(item.getThumbnail().replace("_normal", "_reasonably_small"), itemImage, null,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            if (dummyImageId > 0) {
                                ((ImageView) view).setImageResource(dummyImageId);
                            } else {
                                ((ImageView) view).setImageBitmap(null);
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // Retries the same URI once with default options and no listener, so a
                            // second failure does not trigger another retry.
                            imageLoader.displayImage(imageUri, (ImageView) view);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                        }
                    }
            );

            return view;
        }

        /**
         * Every row is disabled, so list rows do not react to selection.
         */
        public boolean isEnabled(int position) {
            return false;
        }

    }

}
