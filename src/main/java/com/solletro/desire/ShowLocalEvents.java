/*
 * Shows events and places for the city in the PREFERENCES_CITY preference in a grid, one page at a
 * time. Each request sends the number of cards already loaded as the offset. The grid's scroll
 * listener asks for the next page when the last card comes into view, and two flags control it:
 * loadingMore blocks overlapping requests, and stopPaging ends paging after an empty page. Each
 * item element of the reply becomes a LocalEventsClass.
 */
package com.solletro.desire;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solletro.desire.cards.AdapterLocalEvents;
import com.solletro.desire.common.AppServerMethods;
import com.solletro.desire.common.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The events and places to go out in the user's city (preference PREFERENCES_CITY), a page at a
 * time as the grid is scrolled to its end. A card opens the invitation to send to the partner.
 */
public class ShowLocalEvents extends AppCompatActivity {
    private AdapterLocalEvents mAdapter;
    /**
     * loadingMore is true while a page request is in flight. stopPaging, once set, stays set for
     * the life of this screen.
     */
    public Boolean loadingMore = false, stopPaging = false;

    public class LocalEventsClass {
        public String title, venue_name, start_time, type, description, review_count, venue_address, external_link, rating, imageUrl;

        /**
         * Each field comes from the child element with the same name.
         */
        public LocalEventsClass(Element e, XMLParser parser) {
            title = parser.getValue(e, "title");
            venue_name = parser.getValue(e, "venue_name");
            start_time = parser.getValue(e, "start_time");
            type = parser.getValue(e, "type");
            description = parser.getValue(e, "description");
            review_count = parser.getValue(e, "review_count");
            venue_address = parser.getValue(e, "venue_address");
            external_link = parser.getValue(e, "external_link");
            rating = parser.getValue(e, "rating");
            imageUrl = parser.getValue(e, "imageUrl");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XMLParser.setUserTheme(this);
        setContentView(R.layout.activity_show_localevents);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.orange));
        // The title is "" when no city has been stored.
        actionBar.setTitle(city());
        mAdapter = new AdapterLocalEvents(this, R.id.txt_text);
        GridView gridView = findViewById(R.id.grid_view);
        gridView.setAdapter(mAdapter);
        // The first page is requested before the listener is attached, and it sets loadingMore.
        prepareListData();
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last card is visible. On an empty grid, 0 + 0 == 0 also matches,
                // but loadingMore is already true from the first request, so no second request
                // starts.
                if (firstVisibleItem + visibleItemCount == totalItemCount && !loadingMore && !stopPaging)
                    prepareListData();
            }
        });
    }

    private String city() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString(XMLParser.PREFERENCES_CITY, "");
    }

    private void prepareListData() {
        // Set before the request, so scroll events that arrive while it runs don't send it again.
        loadingMore = true;
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
        // The offset is the current card count: with 20 cards loaded, "20" is sent.
        new AppServerMethods().getLocalEvents(getApplicationContext(), city(), String.valueOf(mAdapter.getCount()), new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean success, String xml) {
                if (isFinishing())
                    return;
                // Cleared before the result is checked, so after a failed page the next scroll to
                // the end tries again.
                loadingMore = false;
                findViewById(R.id.loading).setVisibility(View.GONE);
                // Any reply containing response="nok counts as a failure, and the grid is left as
                // it is.
                if (!success || xml.contains("response=\"nok"))
                    return;
                XMLParser parser = new XMLParser();
                Document doc = parser.getDomElement(xml);
                NodeList nl = doc.getElementsByTagName("item");
                // An empty page means no more results, so no further scroll will ask for another.
                if (nl.getLength() == 0)
                    stopPaging = true;
                for (int i = 0; i < nl.getLength(); i++)
                    mAdapter.add(new LocalEventsClass((Element) nl.item(i), parser));
            }
        });
    }
}
