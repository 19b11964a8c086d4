/*
 * Shows server notifications in a one-column grid, loaded page by page. onCreate calls clearData
 * to bind a fresh adapter, then loads the first page and installs a scroll listener that requests
 * more whenever the last item is visible. Each request sends the adapter's current item count as
 * an offset, and the reply's item elements are appended. loadingMore keeps the scroll listener
 * from starting a request while one is pending, and stopPaging ends paging once a page comes back
 * empty.
 */
package com.solletro.desire;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.solletro.desire.cards.AdapterNotifications;
import com.solletro.desire.common.AppServerMethods;
import com.solletro.desire.common.XMLParser;

import java.util.ArrayList;
import java.util.Calendar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ShowNotifications extends AppCompatActivity
{
    /**
     * Today's date, taken in onCreate with a 1-based month, so March gives 3.
     */
    int s_dayOfMonth,s_monthOfYear,s_year;
    private ArrayList<NotificationsClass> mData;

    private AdapterNotifications mAdapter;
    /**
     * True from the start of a request until its reply is handled, whether it succeeds or fails.
     */
    public Boolean loadingMore = false;
    /**
     * Set when a page holds no items; clearData resets it.
     */
    public Boolean stopPaging = false;
    String s_anniversary ="";
    private static int positionMenuClick = 0;

    public class NotificationsClass
    {
        public String ID;
        public String title;
        public String actionLabel;
        public String actionScreen;
        public String actionUrl;
        public String actionImg;
        public String since;

        public NotificationsClass(String refID,String reftitle,String refActionLabel,String refActionScreen,String refActionUrl, String refActionImg, String refSince)
        {
            ID = refID;
            title=reftitle;
            actionLabel = refActionLabel;
            actionScreen = refActionScreen;
            actionUrl = refActionUrl;
            actionImg = refActionImg;
            since = refSince;

        }
    }

    public static final String SAVED_DATA_KEY = "SAVED_DATA";


    /**
     * Appends without clearing. mData holds only the latest page, so the adapter accumulates every
     * page loaded so far.
     */
    private void drawListdata()
    {
        for (NotificationsClass nc : mData)
        {
            mAdapter.add(nc);
        }

    }



    /**
     * Binds a new empty adapter to the grid and re-enables paging, so the next request starts
     * again from offset 0.
     */
    private void clearData()
    {
        stopPaging = false;
        mAdapter = new AdapterNotifications(this,R.id.txt_text);
        mAdapter.clear();
        GridView gv = findViewById(R.id.grid_view);
        gv.setAdapter(mAdapter);
    }


    private void prepareListData()
    {
        // Set before the request so that scroll events during the wait do not start a second one.
        loadingMore = true;
        final ProgressBar progressBar = findViewById(R.id.loading);
        progressBar.setVisibility(View.VISIBLE);

        // The item count already shown is the offset: with 20 items loaded, the request sends "20"
        // and receives what follows.
        int nCount = mAdapter.getCount();
        progressBar.setVisibility(View.VISIBLE);
        AppServerMethods sm = new AppServerMethods();
        sm.getNotifications(this, String.valueOf(nCount), new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean success, String data) {
                if (isFinishing())
                    return;
                // On failure the spinner hides (keeping its room, so no layout pass asks again at
                // once), the error shows and a later scroll may ask again.
                if (success) {
                    progressBar.setVisibility(View.GONE);
                    XMLParser parser = new XMLParser();
                    Document doc = parser.getDomElement(data); // getting DOM element

                    mData = new ArrayList<NotificationsClass>();
                    NodeList nl = doc.getElementsByTagName("item");
                    int nNodes = nl.getLength();

                    // An empty page means there is nothing more to load
                    if (nNodes==0) {
                        stopPaging = true;
                    }

                    for (int i = 0; i < nNodes; i++) {
                        Element e = (Element) nl.item(i);
                        String ID = parser.getValue(e, "ID");
                        String title = parser.getValue(e, "title");
                        String actionLabel= parser.getValue(e, "actionLabel");
                        String actionScreen = parser.getValue(e, "actionScreen");
                        String actionUrl= parser.getValue(e, "actionUrl");
                        String actionImg= parser.getValue(e, "img");
                        String since= parser.getValue(e, "since");

                        mData.add(new NotificationsClass(ID, title, actionLabel, actionScreen, actionUrl,actionImg,since));
                    }

                    drawListdata();
                    // Cleared only after the append, so the next scroll to the end requests the
                    // following page.
                    loadingMore=false;
                }
                else {
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(ShowNotifications.this, R.string.error_connection, Toast.LENGTH_LONG).show();
                    loadingMore = false;
                }
            }
        });

    }


    @Override
    public void onPause() {
        super.onPause();
        if (isFinishing()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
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
        XMLParser.setUserTheme(this);
        setContentView(R.layout.activity_show_onecolumn);
// Get a Calendar object with current time



        Calendar cal = Calendar.getInstance();
        s_dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        s_monthOfYear = cal.get(Calendar.MONTH) + 1;
        s_year = cal.get(Calendar.YEAR);

        ActionBar actionBar = getSupportActionBar();

        // Set the background color
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.orange));
        // Set the color for the stacked bar
        actionBar.setStackedBackgroundDrawable(getResources().getDrawable(R.color.orange));
        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, and adding it again would duplicate it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }

        // clearData must come first because prepareListData reads mAdapter.getCount().
        clearData();
        prepareListData();



        final GridView gv = findViewById(R.id.grid_view);
        gv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Fires when the last item is visible. For example, first 10 + visible 5 = total
                // 15. An empty grid also matches, since 0 + 0 = 0, so paging continues until a
                // reply is empty or a request is pending.
                if (firstVisibleItem+visibleItemCount == totalItemCount && !loadingMore && !stopPaging ){
                    prepareListData();
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();


    }


    /**
     * An empty fragment placed in the container on first creation; the list itself lives in the
     * activity's own grid.
     */
    public static class PlaceholderFragment extends Fragment {

        public PlaceholderFragment() {


        }
    }

}
