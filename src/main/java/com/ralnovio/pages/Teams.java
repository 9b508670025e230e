/*
 * Shows a searchable list of teams with thumbnails, built from a JSON response whose "items"
 * entries are turned into TeamItems, flagged as favorites from the application's store and sorted.
 * mItems is the list the adapter renders and the search filter rewrites in place, while mAllItems
 * keeps the full set that the filter reads from. A tap opens a TeamOverview fragment over this
 * one, and a long-press clears a favorite flag. The adapter styles each row and loads its
 * thumbnail through the shared ImageLoader.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.Main;
import com.ralnovio.RalnovioApplication;
import com.ralnovio.http.HttpAdapterViewFragment;
import com.ralnovio.models.TeamItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import edu.emory.mathcs.backport.java.util.Collections;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays a list of sports teams with a thumbnail
 */
public class Teams extends HttpAdapterViewFragment {
    /**
     * Created lazily in getAdapter over mItems, so the adapter renders whatever mItems holds at
     * the moment and needs notifyDataSetChanged after each in-place change.
     */
    private TeamsListAdapter mAdapter;
    private ArrayList<TeamItem> mItems;
    /**
     * Snapshot taken at the end of addItems. The search filter rebuilds mItems from it, so it must
     * keep the full, unfiltered set.
     */
    private ArrayList<TeamItem> mAllItems;//used for searching
    private EditText mEtSearchTeams;
    /**
     * Library singleton, configured with caching defaults in onCreateView before rows request
     * images.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();

    protected int getLayoutId() {
        return R.layout.teams;
    }

    protected String getRequestAction() {
        return "ACTION_GET_TEAMS";
    }

    /**
     * The adapter wraps the same list object that getItems returns, so clearing or refilling
     * mItems updates the adapter's data without creating a new adapter.
     */
    protected TeamsListAdapter getAdapter() {
        if (mAdapter == null) {
            mAdapter = new TeamsListAdapter(getActivity(), getItems());
        }
        return mAdapter;
    }

    /**
     * addItems appends to mItems directly, so the list must already exist through this method
     * before a response is parsed.
     */
    protected ArrayList<TeamItem> getItems() {
        if (mItems == null) {
            mItems = new ArrayList<TeamItem>();
        }
        return mItems;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeaderFooterHack(true);
    }

    /**
     * A JSONException on any entry, such as a missing "thumbnail", ends the loop. Entries added
     * before it stay, and the snapshot and search reveal after the catch still run.
     */
    protected void addItems(JSONObject jsonItems) {
        try {
            JSONArray jsonarray = jsonItems.getJSONArray("items");
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject jsonTeam = jsonarray.getJSONObject(i);
                // Description falls back to the name, e.g.
                // {"id":3,"name":"Lakers","thumbnail":"..."} gives description "Lakers".
                String description = jsonTeam.has("description") ? jsonTeam.getString("description")
                        : jsonTeam.getString("name");
                TeamItem teamItem = new TeamItem(jsonTeam.getInt("id"), jsonTeam.getString("name"),
                        description, jsonTeam.getString("thumbnail"));

                if (getRalnovioApp().isFavoriteTeamId(teamItem.getId()))
                    teamItem.setIsFavorite(true);
                mItems.add(teamItem);
            }
            // Sorting uses TeamItem's own ordering, which can depend on the favorite flag set just
            // above.
            Collections.sort(mItems);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // ArrayList.clone is shallow, so both lists hold the same TeamItem objects. A favorite
        // flag set through one list is seen through the other.
        mAllItems = (ArrayList<TeamItem>) mItems.clone();
        // The field is null until onCreateView has run. In that case only the item data is
        // prepared here.
        if (mEtSearchTeams != null) {
            ((View) mEtSearchTeams.getParent()).setVisibility(View.VISIBLE);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        ListView listView = (ListView) getAdapterView();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
                int i = position - 1;//offset for the list header
                // Index into the current, possibly filtered mItems, so the team opened is the one
                // on screen. Position 3 with one header row maps to mItems index 2.
                int teamId = mItems.get(i).getId();
                // Two teams with the same name produce the same tag.
                String fragmentTag = "team-" + mItems.get(i).getName();
                Bundle args = new Bundle();
                args.putInt("teamId", teamId);
                args.putString("teamName", mItems.get(i).getName());//needed for display purposes
                args.putString("fragmentTag", fragmentTag);//tag of the new fragment
                args.putString("code", getSubAppCode());
                Fragment newfragment = Fragment.instantiate(getActivity(),
                        TeamOverview.class.getName(), args);

                // The list fragment is hidden rather than removed, so its filtered list and search
                // text are still there when the back stack pops the overview.
                Fragment curFragment = getActivity().getSupportFragmentManager()
                        .findFragmentByTag(getFragmentTag());
                FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                        .beginTransaction();
                // Arguments are enter, exit, pop-enter and pop-exit, so going back plays the same
                // slide animations.
                transaction.setCustomAnimations(android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right, android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right);

                //Hide the current fragment and add the new one on top
                transaction.hide(curFragment);
                transaction.add(android.R.id.tabcontent, newfragment, fragmentTag);
                transaction.addToBackStack(null);
                transaction.commit();//Start the animated transition.
                // add back button to Main Activity
                ((Main) getActivity()).setBackButton();

                //Hide virtual keyboard after selection
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // Uses the search field's window token. This assumes onCreateView has set the
                // field.
                imm.hideSoftInputFromWindow(mEtSearchTeams.getWindowToken(), 0);
            }

        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View clickedView, int position,
                    long id) {
                // Only removes a favorite. Returns true when it did, and false otherwise so the
                // long-press is reported as unhandled.
                int teamId = mItems.get(position - 1).getId();//offset for the list header
                boolean teamItemWasAddedOrRemoved = false;
                if (getRalnovioApp().isFavoriteTeamId(teamId)) {
                    getRalnovioApp().removeFavoriteTeamId(teamId);
                    // The item's own flag must change too, because the sort and the row borders
                    // read the flag and not the application store.
                    mItems.get(position - 1).setIsFavorite(false);
                    Collections.sort(mItems);
                    mAdapter.notifyDataSetChanged();
                    teamItemWasAddedOrRemoved = true;
                }
                return teamItemWasAddedOrRemoved;
            }
        });
        // The parent container carries the input background and the field's own background is
        // cleared, so only the container's image shows.
        mEtSearchTeams = (EditText) view.findViewById(R.id.etSearchTeams);
        ((View) mEtSearchTeams.getParent()).setBackgroundResource(getRalnovioApp().getCommonImage(
                "input_background"));
        ((View) mEtSearchTeams.getParent()).setPadding(0, 0, 0, 0);
        mEtSearchTeams.setBackgroundDrawable(null);
        mEtSearchTeams.setTextColor(getRalnovioApp().getCommonColor("search_input_text_color"));
        mEtSearchTeams.setHintTextColor(getRalnovioApp().getCommonColor("search_input_text_color"));

        // Reveals the field only when an item list already exists at the time the view is built.
        if (mItems != null) {
            mEtSearchTeams.setVisibility(View.VISIBLE);
        }

        // Case-insensitive substring match of the trimmed text against each team name in
        // mAllItems. For example "  lak " becomes "lak" and matches "Lakers". Empty text matches
        // every team because contains("") is true.
        mEtSearchTeams.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // filter your list from your input
                String search = mEtSearchTeams.getText().toString();
                search = search.trim();
                Log.i("", "search: " + search);
                // Cleared in place so the adapter, which wraps this same list, sees the filtered
                // result.
                mItems.clear();
                for (TeamItem item : mAllItems) {
                    String name = item.getName();
                    Log.i("", "name: " + name);
                    if (name.toLowerCase().contains(search.toLowerCase())) {
                        mItems.add(item);
                    }
                }
                Collections.sort(mItems);//begin with team that is user is interested in
                getAdapter().notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });
        view.findViewById(R.id.edittext_container_container).setPadding(
                getRalnovioApp().getPaddingLeft(), getRalnovioApp().getPaddingTop(),
                getRalnovioApp().getPaddingRight(), 0);
        view.findViewById(R.id.edittext_container).setBackgroundDrawable(
                getRalnovioApp().getContentBlockBackground());
        ((ImageView) view.findViewById(R.id.searchicon)).setImageResource(getRalnovioApp()
                .getCommonImage("search_icon"));

        //configure to show images inside listview
        // Create default options which will be used for every
        //  displayImage(...) call if no options will be passed to this method
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory()
                .cacheOnDisc().build();
        ImageLoaderConfiguration config =
                new ImageLoaderConfiguration.Builder(getActivity().getApplicationContext())
                        .defaultDisplayImageOptions(defaultOptions).build();
        // Initialize ImageLoader with configuration.
        imageLoader.init(config);

        return view;

    }

    /**
     * Re-reads every shown item's favorite flag from the application store, since it may have
     * changed while another fragment was on top. Then it re-sorts and redraws.
     */
    public void onFragmentResumeFromBackStack() {
        for (TeamItem item : mItems) {
            item.setIsFavorite(getRalnovioApp().isFavoriteTeamId(item.getId()));
        }
        Collections.sort(mItems);//if becomes favorite --> appears on top of list
        getAdapter().notifyDataSetChanged();
    }

    protected int getErrorMessageId() {
        return R.string.teams_get_error;
    }

    /**
     * Renders rows from mItems by position and styles every view property on each call.
     */
    private class TeamsListAdapter extends ArrayAdapter<TeamItem> {

        LayoutInflater mInflater;
        Context context;

        public TeamsListAdapter(Context context, ArrayList<TeamItem> items) {
            super(context, R.layout.teamlistitem, items);
            this.context = context;
            this.mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View view;

            // Recycled row views are reused. Every visibility below is set in both branches,
            // except the divider, so old row state is overwritten.
            if (convertView == null) {

                view = mInflater.inflate(R.layout.teamlistitem, parent, false);

            } else {

                view = convertView;

            }

            view.setBackgroundResource(((RalnovioApplication) context.getApplicationContext())
                    .getDrawableImage("list_selector"));

            if (getRalnovioApp().getBool("has_teams_divider")) {
                ((ImageView) view.findViewById(R.id.ivTeamsVerticalBorder))
                        .setBackgroundDrawable(getResources().getDrawable(
                                getRalnovioApp().getDrawableImage("teams_divider")));
            } else {
                ((ImageView) view.findViewById(R.id.ivTeamsVerticalBorder))
                        .setVisibility(View.GONE);
            }
            Typeface titleFont = ((RalnovioApplication) context.getApplicationContext()).getTitleFont();
            ((TextView) view.findViewById(R.id.title)).setText(mItems.get(position).getName());
            ((TextView) view.findViewById(R.id.title)).setTypeface(titleFont);
            ((TextView) view.findViewById(R.id.title)).setTextColor(((RalnovioApplication) context
                    .getApplicationContext()).getColor("regular_text_color"));
            ((TextView) view.findViewById(R.id.title)).setMaxLines(1);//only one line, for formatting
            ((TextView) view.findViewById(R.id.title)).setSingleLine();
            // An empty description collapses the second text line, for example when a team's name
            // was empty and copied as its description.
            if (mItems.get(position).getDescription().equals("")) {
                ((TextView) view.findViewById(R.id.text)).setVisibility(View.GONE);
            } else {
                ((TextView) view.findViewById(R.id.text)).setVisibility(View.VISIBLE);
            }
            ((TextView) view.findViewById(R.id.text)).setText(mItems.get(position)
                    .getDescription());

            ((ImageView) view.findViewById(R.id.arrow)).setImageResource(((RalnovioApplication)
                    context.getApplicationContext()).getDrawableImage("news_arrow"));

            // A positive id shows the placeholder drawable while loading. Otherwise the image is
            // cleared so a recycled row does not show another team's thumbnail.
            final int dummyImageId = ((RalnovioApplication) context.getApplicationContext())
                    .getDrawableImage("dummy_image");
            imageLoader.displayImage(mItems.get(position).getThumbnail(),
                    ((ImageView) view.findViewById(R.id.icon)), null,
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
                            ((ImageView) view).setImageResource(android.R.drawable.ic_delete);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                        }

                    }
            );

            // Draws a separator under the last favorite when the next row is not a favorite. With
            // favorites at 0 and 1 and a non-favorite at 2, only row 1 gets it. The last row never
            // does.
            if (mItems.get(position).isFavorite() && position < mItems.size() - 1
                    && !mItems.get(position + 1).isFavorite()) {
                view.findViewById(R.id.ivBorderBottom).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.ivBorderBottom).setVisibility(View.GONE);
            }

            // Copies of the application's content block background are tinted with the even and
            // odd list colors.
            GradientDrawable backgroundEven = (GradientDrawable) getRalnovioApp()
                    .getContentBlockBackground().getConstantState().newDrawable();
            backgroundEven.setColor(getRalnovioApp().getColor("list_even"));
            GradientDrawable backgroundOdd = (GradientDrawable) getRalnovioApp()
                    .getContentBlockBackground().getConstantState().newDrawable();
            backgroundOdd.setColor(getRalnovioApp().getColor("list_odd"));

            ColorDrawable backgroundPressed = new ColorDrawable(getRalnovioApp().getColor(
                    "list_selected"));
            // StateListDrawable uses the first state set that matches. The empty set matches any
            // state, so it must be added last or it would hide the pressed colour.
            StateListDrawable statesEven = new StateListDrawable();
            statesEven.addState(new int[]{android.R.attr.state_pressed}, backgroundPressed);
            statesEven.addState(new int[]{android.R.attr.state_focused}, backgroundPressed);
            statesEven.addState(new int[]{android.R.attr.state_selected}, backgroundPressed);
            statesEven.addState(new int[]{}, backgroundEven);

            StateListDrawable statesOdd = new StateListDrawable();
            statesOdd.addState(new int[]{android.R.attr.state_pressed}, backgroundPressed);
            statesOdd.addState(new int[]{android.R.attr.state_focused}, backgroundPressed);
            statesOdd.addState(new int[]{android.R.attr.state_selected}, backgroundPressed);
            statesOdd.addState(new int[]{}, backgroundOdd);

            // Row 0 uses the even background and row 1 the odd one. This replaces the
            // list_selector background set near the top of the method.
            view.setBackgroundDrawable(position % 2 == 0 ? statesEven : statesOdd);

            return view;

        }
    }
}
