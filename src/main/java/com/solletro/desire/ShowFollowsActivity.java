/*
 * Shows a paged grid of user rankings fetched from the server, and lets the user change the
 * filters behind it or start a keyword search. onCreate builds an empty adapter through clearData
 * and asks for the first page. prepareListData reads the order and two filter switches from the
 * default SharedPreferences, sends them with the current row count, and appends each user in the
 * XML reply to the adapter. The grid's scroll listener asks for further pages, guided by the
 * loadingMore, stopPaging and failed flags, and a request counter drops replies that are no longer
 * current. doTune saves new filters and reloads from an empty grid, while doShowSearch hands a
 * keyword to ShowDares.
 */
package com.solletro.desire;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.collection.LruCache;

import com.solletro.desire.cards.AdapterFollows;
import com.solletro.desire.common.AppServerMethods;
import com.solletro.desire.common.XMLParser;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ShowFollowsActivity extends AppCompatActivity {

    /**
     * Holds one user parsed from a reply row. Each field takes the value of the like-named child
     * element, except statusFollow, which is read from followStatus, and trophyList, which gathers
     * the trophyID of every trophy element in the row. As a non-static inner class, each instance
     * is tied to this activity instance.
     */
    public class FollowsClass {

        public String name;
        public String userName;
        public String avatar;
        public String region;
        public String country;
        public String rank;
        public String sharedDares;
        public Boolean own;
        public int statusFollow;
        public String ID;
        public String followers;
        public String preview;
        public ArrayList<String> trophyList;
        public String following;


        public FollowsClass(String name, String userName, String avatar, String region, String country, String rank, String sharedDares, Boolean own, int statusFollow, String ID, String followers, String preview, ArrayList<String> trophyList, String following) {
            this.name = name;
            this.userName = userName;
            this.avatar = avatar;
            this.region = region;
            this.country = country;
            this.rank = rank;
            this.sharedDares = sharedDares;
            this.own = own;
            this.statusFollow = statusFollow;
            this.ID = ID;
            this.followers = followers;
            this.preview = preview;
            this.trophyList = trophyList;
            this.following = following;
        }
    }

    /**
     * Bitmap cache handed to the adapter when it is created; with a maximum size of 1 and
     * LruCache's default per-entry size of one, it holds a single bitmap.
     */
    private LruCache<String, Bitmap> mMemoryCache;
    private AdapterFollows mAdapter;

    /**
     * True while a page request is outstanding. prepareListData sets it and the current reply
     * clears it, which keeps the scroll listener from sending a second request for the same page.
     */
    public Boolean loadingMore = false;
    /**
     * Set once a successful reply holds no user rows, which ends paging. Only clearData resets it,
     * so paging starts again after new filters are saved.
     */
    public Boolean stopPaging = false;
    /** Set when the last page request failed; the user's next scroll asks again. */
    public Boolean failed = false;
    /**
     * Counts every request sent. prepareListData keeps the number it was given, and only a reply
     * whose number still equals this counter is applied.
     */
    private int requests = 0;

    @Override
    public void onPause() {
        super.onPause();

        // Plays the exit animation only when the activity is going away, not when another screen
        // merely covers it.
        if (isFinishing()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }

        XMLParser.setUserTheme(this);
        setContentView(R.layout.activity_leaderboard);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.orange));
        actionBar.setStackedBackgroundDrawable(getResources().getDrawable(R.color.orange));


        mMemoryCache = new LruCache<String, Bitmap>(1);

        // clearData must run first because it creates mAdapter, whose row count becomes the paging
        // argument of the first request.
        clearData();
        prepareListData();

        final GridView gridView = findViewById(R.id.grid_view);

        // Load the next page once the end of the grid is reached
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A change of scroll state retries a failed request; the loadingMore check avoids
                // doubling a request already on its way.
                if (failed && !loadingMore) prepareListData();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // The last row is visible. With an empty grid this is 0 + 0 == 0, so it fires at
                // once; loadingMore stops it from repeating the first request, and failed from
                // repeating a failed one on each layout.
                if (firstVisibleItem + visibleItemCount == totalItemCount && !loadingMore && !stopPaging && !failed) {
                    prepareListData();
                }

            }
        });

    }


    @Override
    protected void onResume() {
        super.onResume();
        Tracker t = ((DesireApp)this.getApplication()).getTracker(DesireApp.TrackerName.APP_TRACKER);
        t.setScreenName("LeaderBoard");
        t.send(new HitBuilders.AppViewBuilder().build());


    }

    /**
     * Takes a View so it can serve as a click handler; the view itself is ignored.
     */
    public void tune(View view)
    {
        doTune();
    }
    private void prepareListData()
    {
        // Any reply clears this flag and hides the bar, so after a failed request the user's next
        // scroll asks again.
        loadingMore = true;
        // Captures this request's number. If doTune later sends a new request, the counter goes
        // from 1 to 2, so a late reply tagged 1 is ignored.
        final int request = ++requests;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The order defaults to "0" and both filters to true, the same defaults doTune shows
        // before any save. The booleans go to the server as the strings "true" or "false".
        String orderBy = prefs.getString("key_order_by", "0");
        Boolean onlyCountry = prefs.getBoolean("key_only_country", true);
        Boolean onlyGender  = prefs.getBoolean("key_only_gender", true);

        final ProgressBar loadingBar = findViewById(R.id.loading);
        loadingBar.setVisibility(View.VISIBLE);
        final Context ctx = getApplicationContext();
        AppServerMethods sv = new AppServerMethods();
        // Passes the adapter's row count as text: an empty grid sends "0" and a grid holding 20
        // rows sends "20". The rows in the reply are appended after those already shown.
        sv.getCouplesRanking(ctx,orderBy,onlyCountry.toString(),onlyGender.toString(), String.valueOf(mAdapter.getCount()), new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean success, String result) {

                // The reply can arrive after the user has left, or after new filters reloaded the
                // grid, so views are not touched then.
                if (isFinishing() || request != requests)
                    return;

                loadingBar.setVisibility(View.GONE);
                loadingMore = false;
                // The flags are updated before any parsing, so they already reflect this reply
                // even if reading the XML throws.
                failed = !success;
                if (success)
                {
                    XMLParser parser = new XMLParser();
                    Document doc = parser.getDomElement(result);
                    NodeList nodes = doc.getElementsByTagName("user");
                    int count = nodes.getLength();
                    // An empty page ends paging. A non-empty page leaves stopPaging as it was, so
                    // paging goes on until the server returns no user rows.
                    if (count == 0)
                        stopPaging = true;

                    for (int i = 0; i < nodes.getLength(); i++) {
                        Element e = (Element) nodes.item(i);
                        String name = parser.getValue(e, "name");
                        String userName = parser.getValue(e, "userName");
                        String region = parser.getValue(e, "region");
                        String country = parser.getValue(e, "country");
                        String avatar = parser.getValue(e, "avatar");
                        String sharedDares = parser.getValue(e, "sharedDares");
                        String rank = parser.getValue(e, "rank");
                        // parseBoolean yields true only for "true" in any letter case; any other
                        // value, including a missing one, gives false.
                        Boolean own = Boolean.parseBoolean(parser.getValue(e, "own"));
                        // followStatus must be an integer string, since Integer.parseInt throws
                        // NumberFormatException on anything else. The boxed result is unboxed into
                        // the int field.
                        Integer followStatus = Integer.parseInt(parser.getValue(e, "followStatus"));
                        String ID  = parser.getValue(e,"ID");
                        String followers  = parser.getValue(e,"followers");
                        String preview = parser.getValue(e,"preview");
                        String followingText = parser.getValue(e, "following");
                        // getElementsByTagName searches every descendant of this user element, so
                        // trophy elements at any depth below it are gathered, in document order.
                        NodeList trophies = e.getElementsByTagName("trophy");
                        int trophyCount = trophies.getLength();
                        ArrayList<String> trophyList = new ArrayList<>();
                        for (int j = 0; j < trophyCount; j++) {
                            Element t = (Element) trophies.item(j);
                            String trophyID = parser.getValue(t, "trophyID");
                            trophyList.add(trophyID);
                        }
                        // Rows are added in the order of the reply, after those from earlier
                        // pages.
                        mAdapter.add(new FollowsClass(name, userName, avatar, region, country, rank, sharedDares, own, followStatus, ID, followers, preview, trophyList, followingText));
                    }

                }

            }
        });

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search, menu);
        // Returning true makes the inflated search item appear in the action bar.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the search action is handled here; any other item falls through to the superclass.
        switch (item.getItemId()) {
            case R.id.action_search:
                doShowSearch();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the filter dialog from the saved preferences and keeps its three order switches
     * acting as one choice. On confirmation it saves the new filters and reloads the grid from the
     * start.
     */
    public void doTune() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String orderBy = prefs.getString("key_order_by", "0");
        Boolean onlyCountry = prefs.getBoolean("key_only_country", true);
        Boolean onlyGender = prefs.getBoolean("key_only_gender", true);

        final Dialog tuneDialog = new Dialog(this,R.style.FullHeightDialog);
        tuneDialog.setContentView(R.layout.tune_dialog);
        tuneDialog.setCancelable(true);


        Button searchButton = tuneDialog.findViewById(R.id.search_dialog_button);

        final SwitchCompat orderbyFresh = tuneDialog.findViewById(R.id.orderbyFresh);
        final SwitchCompat orderbyMoreFollowers = tuneDialog.findViewById(R.id.orderbyMoreFollowers);
        final SwitchCompat orderbyMoreDares = tuneDialog.findViewById(R.id.orderbyMoreDares);
        final SwitchCompat onlymycountry = tuneDialog.findViewById(R.id.onlymycountry);
        final SwitchCompat onlymygender = tuneDialog.findViewById(R.id.onlymygender);

        // Any saved order other than "0" or "1" checks the third switch.
        if (orderBy.equals("0"))
        {
            orderbyFresh.setChecked(true);
            orderbyMoreFollowers.setChecked(false);
            orderbyMoreDares.setChecked(false);
        }
        else
        {
            if (orderBy.equals("1"))
            {
                orderbyFresh.setChecked(false);
                orderbyMoreFollowers.setChecked(true);
                orderbyMoreDares.setChecked(false);
            }
            else
            {
                orderbyFresh.setChecked(false);
                orderbyMoreFollowers.setChecked(false);
                orderbyMoreDares.setChecked(true);
            }
        }

        if (onlyCountry)
        {
            onlymycountry.setChecked(true);
        }
        else
        {
            onlymycountry.setChecked(false);
        }

        if (onlyGender)
        {
            onlymygender.setChecked(true);
        }
        else
        {
            onlymygender.setChecked(false);
        }

        // Checking one order switch turns the other two off, so at most one is on. Unchecking can
        // leave all three off, a case the confirm button maps to "2".
        orderbyFresh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if ( isChecked )
                {
                    orderbyMoreDares.setChecked(false);
                    orderbyMoreFollowers.setChecked(false);
                }

            }
        });

        orderbyMoreFollowers.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if ( isChecked )
                {
                    orderbyMoreDares.setChecked(false);
                    orderbyFresh.setChecked(false);
                }

            }
        });

        orderbyMoreDares.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if ( isChecked )
                {
                    orderbyFresh.setChecked(false);
                    orderbyMoreFollowers.setChecked(false);
                }

            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SharedPreferences.Editor editor= PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

                // The checks run in order: Fresh, then MoreFollowers, then the fallback. The
                // fallback saves "2" when MoreDares is checked or when no switch is, so all three
                // off still stores "2".
                if ( orderbyFresh.isChecked())
                {
                    orderbyMoreDares.setChecked(false);
                    orderbyMoreFollowers.setChecked(false);
                    editor.putString("key_order_by", "0");
                }
                else if ( orderbyMoreFollowers.isChecked())
                {
                    orderbyMoreDares.setChecked(false);
                    orderbyFresh.setChecked(false);
                    editor.putString("key_order_by", "1");
                }
                else
                {
                    orderbyFresh.setChecked(false);
                    orderbyMoreFollowers.setChecked(false);
                    editor.putString("key_order_by", "2");
                }

                editor.putBoolean("key_only_country", onlymycountry.isChecked());
                editor.putBoolean("key_only_gender", onlymygender.isChecked());
                // commit writes synchronously, so the prepareListData call below already reads the
                // new filters.
                editor.commit();


                tuneDialog.dismiss();

                // Empties the grid and resets stopPaging, so the new request sends offset "0"
                // instead of appending to the old rows. prepareListData also raises the request
                // counter, so any reply still due for the old filters is ignored.
                clearData();
                prepareListData();
            }
        });

        tuneDialog.show();
    }

    /**
     * Opens a keyword dialog in which either the keyboard's search action or the button runs
     * doSearch. Other editor actions return false, so their default handling still happens.
     */
    public void doShowSearch() {

        final Dialog searchDialog = new Dialog(this,R.style.FullHeightDialog);
        searchDialog.setContentView(R.layout.search_dialog);
        searchDialog.setCancelable(true);

        Button searchButton = searchDialog.findViewById(R.id.search_dialog_button);
        searchButton.setEnabled(true);
        EditText editText = searchDialog.findViewById(R.id.searchKeyword);

        editText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearch(searchDialog);
                    return true;
                }
                return false;
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                doSearch(searchDialog);

            }
        });

        searchDialog.show();
    }

    /**
     * Reads the keyword from the dialog and opens ShowDares with it. An empty keyword returns
     * early and leaves the dialog open.
     */
    public void doSearch(Dialog searchDialog)
    {
        EditText editText = searchDialog.findViewById(R.id.searchKeyword);
        String word = editText.getText().toString();
        if (word.isEmpty())
            return;

        searchDialog.dismiss();
        // A word starting with "@" is sent with categoryID "0", and any other word with "-3". In
        // both cases the word goes unchanged as categoryText, "@" included.
        if (word.startsWith("@")) {
            Intent intent = new Intent(searchDialog.getContext(), ShowDares.class);
            Bundle bundle = new Bundle();
            bundle.putString("categoryID", "0");
            bundle.putString("categoryText", word);
            intent.putExtras(bundle);
            searchDialog.getContext().startActivity(intent);
        }
        else
        {
            Intent intent = new Intent(searchDialog.getContext(), ShowDares.class);
            Bundle bundle = new Bundle();
            bundle.putString("categoryID", "-3");
            bundle.putString("categoryText",word);
            intent.putExtras(bundle);
            searchDialog.getContext().startActivity(intent);
        }
    }

    /**
     * Resets paging and empties the grid. The adapter is created only on the first call and reused
     * after that, so it keeps the same cache; each call attaches it to the grid again.
     */
    private void clearData() {


        this.stopPaging = false;

        if (mAdapter == null) {
            mAdapter = new AdapterFollows(this, R.id.txt_text, mMemoryCache);
        }
        mAdapter.clear();
        final GridView gridView = findViewById(R.id.grid_view);
        gridView.setAdapter(mAdapter);

    }
}
