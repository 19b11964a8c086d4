/*
 * Shows a grid of therapist events that the server returns as XML, loaded one page at a time.
 * onCreate calls clearData to reset the adapter and then prepareListData to request the first
 * page. Each request sends the adapter's current item count as the offset. Each "item" element in
 * the reply becomes a TherapistsEventsClass, and drawListdata appends the new batch to the
 * adapter. The grid's scroll listener asks for the next page when the last row is on screen,
 * guarded by the shared flags loadingMore, stopPaging and failed. An empty page sets stopPaging,
 * and after a failed request a scroll state change retries.
 */
package com.solletro.desire;

import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.solletro.desire.cards.AdapterTherapistsEvents;
import com.solletro.desire.common.AppServerMethods;
import com.solletro.desire.common.XMLParser;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ShowTherapistsEvents extends AppCompatActivity {
    public static final String SAVED_DATA_KEY = "SAVED_DATA";
    /**
     * True while a page request is outstanding, so scrolling cannot start a second request. It is
     * cleared when the reply comes, whether the request succeeded or not.
     */
    public Boolean loadingMore = false;
    /**
     * Set once the server returns a page with no items. clearData resets it, so a freshly cleared
     * list can page again.
     */
    public Boolean stopPaging = false;
    /** Set when the last page request failed; the user's next scroll asks again. */
    public Boolean failed = false;
    /**
     * Holds only the most recently parsed page and is replaced on each successful reply, while the
     * adapter accumulates every page.
     */
    private ArrayList<TherapistsEventsClass> mData;
    private AdapterTherapistsEvents mAdapter;

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Appends the latest page instead of replacing the contents, so earlier pages stay visible and
     * the adapter count grows to become the next request's offset.
     */
    private void drawListdata() {
        for (TherapistsEventsClass event : mData) {
            mAdapter.add(event);
        }
    }

    /**
     * Creates the adapter on first use, empties it and attaches it to the grid. It must run before
     * prepareListData, which reads mAdapter.getCount().
     */
    private void clearData() {
        stopPaging = false;
        if (mAdapter == null) {
            mAdapter = new AdapterTherapistsEvents(this, R.id.txt_text);
        }
        mAdapter.clear();
        GridView gridView = findViewById(R.id.grid_view);
        gridView.setAdapter(mAdapter);
    }

    private void prepareListData() {
        loadingMore = true;
        ProgressBar pb = findViewById(R.id.loading);
        pb.setVisibility(View.VISIBLE);
        AppServerMethods xmlserver = new AppServerMethods();
        // The offset is the number of events already shown: for example, with 40 events in the
        // adapter the string "40" is sent, and with an empty adapter "0" is sent.
        xmlserver.getTherapistsEvents(getApplicationContext(), String.valueOf(mAdapter.getCount()), new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean success, String xml) {
                // Replies that arrive after the activity has started finishing are dropped, so no
                // views or flags are touched.
                if (isFinishing())
                    return;

                // Both flags are updated before parsing, so the scroll listener can request the
                // next page, or retry, as soon as this reply is handled.
                loadingMore = false;
                failed = !success;
                ProgressBar pb = findViewById(R.id.loading);
                pb.setVisibility(View.GONE);
                if (success) {
                    XMLParser parser = new XMLParser();
                    Document doc = parser.getDomElement(xml);
                    mData = new ArrayList<TherapistsEventsClass>();
                    NodeList nl = doc.getElementsByTagName("item");
                    int length = nl.getLength();
                    // An empty page marks the end of the list, and onScroll then stops requesting.
                    if (length == 0) {
                        stopPaging = true;
                    }
                    // One formatter serves the whole page. Parsing with a ParsePosition returns
                    // null instead of throwing when the text does not match the pattern.
                    SimpleDateFormat startFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    for (int i = 0; i < length; i++) {
                        Element e = (Element) nl.item(i);
                        String typeS = parser.getValue(e, "type");
                        String titleS = parser.getValue(e, "title");
                        String descS = parser.getValue(e, "description");
                        String externalS = parser.getValue(e, "external_link");
                        String imageUrl = parser.getValue(e, "imageUrl");
                        // dateTime is null when the item has no start_time ("yyyy-MM-dd HH:mm:ss").
                        mData.add(new TherapistsEventsClass(typeS, titleS, descS, imageUrl, externalS, startFormat.parse(parser.getValue(e, "start_time"), new ParsePosition(0))));
                    }
                    drawListdata();

                }

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // The exit animation is applied only when the activity is closing, not when it is merely
        // covered by another screen.
        if (isFinishing()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                //The call is restricted to if the version is 16 or newer.
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }
        // Called before setContentView, so the layout is inflated after whatever it applies.
        XMLParser.setUserTheme(this);
        setContentView(R.layout.activity_show_therapistsevents);
        // clearData must come first, because prepareListData reads the adapter's count as the
        // offset.
        clearData();
        prepareListData();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.orange));
        actionBar.setStackedBackgroundDrawable(getResources().getDrawable(R.color.orange));

        // The placeholder fragment is added only on a fresh start, because after recreation the
        // fragment manager restores its own fragments.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();

        }

        GridView gridView = findViewById(R.id.grid_view);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // After a failed request, any change in scroll state sends the same request again,
                // as long as none is pending.
                if (failed && !loadingMore) prepareListData();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Equals totalItemCount only when the final item is on screen: for example, first
                // 30 plus visible 10 gives 40, which matches a total of 40 and triggers a load. In
                // the empty grid 0 equals 0, but loadingMore is already true from onCreate.
                int lastInScreen = firstVisibleItem + visibleItemCount;

                // Loads more only when the end is visible, no request is pending or failed and the
                // server has not signalled the end.
                if ((lastInScreen == totalItemCount) && (!loadingMore) && (!stopPaging) && (!failed)) {
                    prepareListData();
                }
            }
        });


    }

    /**
     * Reports a screen view to the Analytics tracker on every resume, including returns from other
     * screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        DesireApp app = (DesireApp) getApplication();
        Tracker mTracker = app.getTracker(DesireApp.TrackerName.APP_TRACKER);
        mTracker.setScreenName("TherapistsEventsScreen");
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public static class PlaceholderFragment extends Fragment {

    }

    /**
     * One event per "item" element. The text fields are kept as the parser returned them, and
     * dateTime holds the parsed start time.
     */
    public class TherapistsEventsClass {
        public String title;

        public String description;
        public String type;
        public String link;
        public String imageUrl;
        public Date dateTime;

        public TherapistsEventsClass(String type, String title, String description, String imageUrl, String link, Date dateTime) {
            this.type = type;
            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
            this.link = link;
            this.dateTime = dateTime;

        }
    }
}
