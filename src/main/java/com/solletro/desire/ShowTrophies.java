/*
 * Fetches the user's trophies from the server as XML and shows them in a grid. onCreate starts the
 * first load. onResume loads again only when the static redrawNextTime flag is set, clearing the
 * flag first. Each successful reply turns the "trophy" elements into TrophyClass objects in mData.
 * drawListdata then builds a fresh adapter from them, replacing whatever the grid showed before.
 */
package com.solletro.desire;

import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.solletro.desire.cards.AdapterTrophies;
import com.solletro.desire.common.AppServerMethods;
import com.solletro.desire.common.XMLParser;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ShowTrophies extends AppCompatActivity {
    /**
     * Being static, it outlives any single instance of the activity. onResume reads it and clears
     * it.
     */
    public static Boolean redrawNextTime = false;
    private ArrayList<TrophyClass> mData;
    private AdapterTrophies mAdapter;

    /**
     * Builds a new adapter on every call, so a reload replaces the grid's contents instead of
     * appending to them.
     */
    private void drawListdata() {
        GridView gridview = findViewById(R.id.grid_view);
        this.mAdapter = new AdapterTrophies(ShowTrophies.this, R.id.txt_title);
        this.mAdapter.clear();

        for (TrophyClass t : this.mData) {
            this.mAdapter.add(t);
        }
        gridview.setAdapter(mAdapter);
    }

    private void prepareListData() {
        ProgressBar pb = findViewById(R.id.loading);
        pb.setVisibility(View.VISIBLE);
        AppServerMethods xmlserver = new AppServerMethods();
        xmlserver.getTrophies(getApplicationContext(), new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean result, String xml) {
                // Replies that arrive after the activity has started finishing are ignored.
                if (isFinishing()) return;

                // On failure the spinner stays visible and the grid keeps its previous contents.
                if (result) {
                    ProgressBar pb = findViewById(R.id.loading);
                    pb.setVisibility(View.GONE);
                    XMLParser parser = new XMLParser();
                    Document doc = parser.getDomElement(xml);
                    mData = new ArrayList<TrophyClass>();
                    NodeList nl = doc.getElementsByTagName("trophy");
                    int length = nl.getLength();

                    for (int i = 0; i < length; i++) {
                        Element e = (Element) nl.item(i);
                        String idS = parser.getValue(e, "trophyID");
                        String titleS = parser.getValue(e, "title");
                        String textS = parser.getValue(e, "text");
                        String blockedS = parser.getValue(e, "isLocked");
                        String blockedPartnerS = parser.getValue(e, "isLockedPartner");
                        // Boolean.parseBoolean gives true only for "true" in any letter case; any
                        // other value, including null, gives false. For example, "TRUE" gives true
                        // and "1" gives false.
                        mData.add(new TrophyClass(idS, titleS, textS, Boolean.parseBoolean(blockedS), Boolean.parseBoolean(blockedPartnerS)));
                    }

                    // An empty reply shows a toast but still redraws, which leaves the grid empty.
                    if (length == 0)
                        Toast.makeText(getApplicationContext(), getString(R.string.noTrohpiesYet), Toast.LENGTH_LONG).show();

                    drawListdata();
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (redrawNextTime) {
            // Cleared before reloading, so later resumes do not fetch again unless the flag is set
            // anew.
            redrawNextTime = false;
            prepareListData();
        }
        DesireApp app = (DesireApp) getApplication();
        Tracker mTracker = app.getTracker(DesireApp.TrackerName.APP_TRACKER);
        mTracker.setScreenName("TrophiesScreen");
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }
        XMLParser.setUserTheme(this);
        setContentView(R.layout.activity_show_trophies);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.orange));
        actionBar.setStackedBackgroundDrawable(getResources().getDrawable(R.color.orange));

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();

        }
        // Runs after setContentView because prepareListData looks up the spinner view.
        prepareListData();

    }

    @Override
    public void onPause() {
        super.onPause();
        // The exit animation plays only when the activity is closing.
        if (isFinishing()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                //The call is restricted to if the version is 16 or newer.
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        mi.getItemId();

        return super.onOptionsItemSelected(mi);
    }

    public static class PlaceholderFragment extends Fragment {

    }

    /**
     * One trophy per "trophy" element. The two lock flags come from the "isLocked" and
     * "isLockedPartner" values.
     */
    public class TrophyClass {
        public String id;
        public String title;
        public String text;
        public Boolean isLocked;
        public Boolean isLockedPartner;

        public TrophyClass(String id, String title, String text, Boolean isLocked, Boolean isLockedPartner) {
            this.id = id;
            this.text = text;
            this.title = title;
            this.isLocked = isLocked;
            this.isLockedPartner = isLockedPartner;
        }
    }
}
