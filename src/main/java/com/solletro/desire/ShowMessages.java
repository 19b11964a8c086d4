/*
 * Fetches messages from the app server, parses the XML reply into MessagesClass records and builds
 * one action-bar tab and one pager page for each distinct tag. prepareListData runs from onCreate.
 * Its callback fills mData and tags and only then calls createPageAdapter, because the pager's
 * count and titles are read from tags. Every page's grid shows the one static mAdapter, which
 * onTabSelected or filter refill with the records whose tag matches. Each page also has a text
 * box: pressing Enter sends its text to the server, and the reply either opens a trophy dialog or
 * closes the screen.
 */
package com.solletro.desire;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.solletro.desire.cards.AdapterMessages;
import com.solletro.desire.common.AppServerMethods;
import com.solletro.desire.common.XMLParser;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ShowMessages  extends  AppCompatActivity implements ActionBar.TabListener
{
    /**
     * Stays null until the first successful server reply replaces it; each later load builds a new
     * list rather than appending.
     */
    private ArrayList<MessagesClass> mData;
    /**
     * Static so the static PlaceholderFragment can bind it to its grid; because every page shares
     * it, all pages show whatever tag was last chosen.
     */
    private static AdapterMessages mAdapter = null;
    private ArrayList<TextView> textViews = new ArrayList<TextView>();
    /**
     * Distinct non-empty tags in first-seen order; index i is both tab i and pager page i. For
     * example, messages tagged "a", "b", "a", "" give ["a", "b"] and two tabs.
     */
    private ArrayList<String> tags = new ArrayList<String>();

    /**
     * One parsed message; every field is the raw string taken from the XML element, with no
     * conversion.
     */
    public class MessagesClass
    {
        public String ID;
        public String text;
        public String usedTimes;
        public String tag;
        public String imageUrl;
        public String when;
        public MessagesClass(String refID,String refText,String refUsedTimes,String refTag,String refImageUrl,String refWhen)
        {
            ID = refID;
            text = refText;
            usedTimes = refUsedTimes;
            tag = refTag;
            imageUrl = refImageUrl;
            when = refWhen;
        }
    }

    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    static ActionBar mActionBar;

    public static final String SAVED_DATA_KEY = "SAVED_DATA";



    /**
     * Creates the shared adapter on first use, refills it with the messages whose tag equals the
     * clicked view's tag object, and binds it to this activity's grid. A non-String view tag never
     * matches.
     */
    public void filter(View v)
    {
        GridView gv = findViewById(R.id.grid_view);
        if (mAdapter==null)
            mAdapter = new AdapterMessages(this,R.id.txt_text);
        mAdapter.clear();

        for (MessagesClass mc : mData)
        {
            if (mc.tag.equals(v.getTag()))
            {
                mAdapter.add(mc);
            }
        }
        gv.setAdapter(mAdapter);
    }

    /**
     * Static so the fragment can call it with any Context. The dialog cannot be cancelled by back
     * or outside taps, so only its button closes it.
     */
    public static void showNewThropy(int nTrophy,final String title,final String text,Context context)
    {
        final Dialog rankDialog = new Dialog(context, R.style.FullHeightDialog);
        rankDialog.setContentView(R.layout.trophy_view_dialog);
        rankDialog.setCancelable(false);
        TextView trophy_title = rankDialog.findViewById(R.id.badge_title);
        trophy_title.setText(title);
        TextView trophy_text = rankDialog.findViewById(R.id.badge_info);
        trophy_text.setText(text);
        ImageView imgBadge = rankDialog.findViewById(R.id.badgeImage);
        // Looks up a drawable by name, so trophy 3 looks for "t3". getIdentifier returns 0 when no
        // such resource exists, and the image then keeps its layout default.
        int nImageTrophy = context.getResources().getIdentifier("t"+String.valueOf(nTrophy), "drawable", "com.solletro.desire");
        if (nImageTrophy>0) {
            Bitmap bMap = BitmapFactory.decodeResource(context.getResources(), nImageTrophy);
            imgBadge.setImageBitmap(bMap);
        }
        Button btnRank = rankDialog.findViewById(R.id.rank_dialog_button);
        btnRank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rankDialog.dismiss();
            }
        });
        rankDialog.show();
    }


    /**
     * Shows the spinner and asks the server for messages. The callback ignores the reply if the
     * activity is already finishing, so no views of a closing screen are touched.
     */
    private void prepareListData() {
        final ProgressBar progressBar = findViewById(R.id.loading);
        progressBar.setVisibility(View.VISIBLE);

        AppServerMethods sm = new AppServerMethods();
        sm.getMessages(getApplicationContext(), new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean success, String data) {
                if (isFinishing())
                    return;
                if (success) {
                    progressBar.setVisibility(View.GONE);
                    XMLParser parser = new XMLParser();
                    Document doc = parser.getDomElement(data); // getting DOM element

                    mData = new ArrayList<MessagesClass>();
                    NodeList nl = doc.getElementsByTagName("message");
                    int nNodes = nl.getLength();
                    for (int i = 0; i < nNodes; i++) {
                        Element e = (Element) nl.item(i);
                        String ID = parser.getValue(e, "ID");
                        String usedTimes = parser.getValue(e, "usedTimes");
                        String text = parser.getValue(e, "text");
                        String tag = parser.getValue(e, "tag");
                        String imageUrl = parser.getValue(e, "imageUrl");
                        String when = parser.getValue(e, "when");


                        mData.add(new MessagesClass(ID, text, usedTimes,tag, imageUrl,when));
                    }
                    // Cleared before rebuilding so a repeated load does not duplicate tabs.
                    tags.clear();
                    for (MessagesClass mc : mData)
                    {
                        // Messages with a null or empty tag get no tab, so onTabSelected never
                        // shows them.
                        if ((!tags.contains(mc.tag)) && mc.tag != null && !mc.tag.equals(""))
                        {
                            tags.add(mc.tag);
                        }
                    }
                    // Must run after tags is built, because the pager adapter's count and titles
                    // read it.
                    createPageAdapter();

                }
                else {
                    // On failure the spinner hides, the error shows and no tabs are built.
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(ShowMessages.this, R.string.error_connection, Toast.LENGTH_LONG).show();
                }
                }
                });

                }


        @Override
        public void onPause() {
            super.onPause();
            // The exit animation is applied only when the screen is really closing, not when it is
            // merely covered.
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
            // Called before setContentView so that any theme it applies reaches the inflated
            // layout.
            XMLParser.setUserTheme(this);
            setContentView(R.layout.activity_sticker_pager);

            ActionBar actionBar = getSupportActionBar();

            // Set the background color
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.orange));
            // Set the color for the stacked bar
            actionBar.setStackedBackgroundDrawable(getResources().getDrawable(R.color.orange));
            // The pager and tabs are built later, in the reply callback, so the screen starts with
            // only the spinner.
            prepareListData();

        }

        @Override
        protected void onResume() {
            super.onResume();

            // Sends a screen-view hit under this name on every resume, including returns from
            // other screens.
            Tracker mTracker = ((DesireApp) getApplication()).getTracker(
                    DesireApp.TrackerName.APP_TRACKER);
            mTracker.setScreenName("QuickiesScreen");
            mTracker.send(new HitBuilders.AppViewBuilder().build());

        }


        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // Returning true without inflating anything leaves the options menu empty.
            return true;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            return super.onOptionsItemSelected(item);
        }


        @Override
        public void onTabSelected(ActionBar.Tab tab,FragmentTransaction fragmentTransaction) {
            // Keeps the pager in step with tab taps. The shared adapter is then refilled with the
            // messages whose tag is the one at the tab's position in tags.
            mViewPager.setCurrentItem(tab.getPosition());
            if (mAdapter!=null)
            {
                mAdapter.clear();
                for (MessagesClass mc : mData)
                {
                    if (mc.tag.equals(tags.get(tab.getPosition())))
                    {
                        mAdapter.add(mc);
                    }
                }
            }

        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab,
                                    FragmentTransaction fragmentTransaction) {
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab,
                                    FragmentTransaction fragmentTransaction) {
        }

        /**
         * Builds the tabbed pager from tags. The order matters: mAdapter and mViewPager are
         * assigned before the first tab is selected, because that selection calls onTabSelected,
         * which uses both.
         */
        private void createPageAdapter()
        {
            mAdapter = new AdapterMessages(this, R.id.txt_text);
            mActionBar = getSupportActionBar();
            mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            // Set the background color
            mActionBar.setBackgroundDrawable(getResources().getDrawable(R.color.orange));
            mActionBar.setStackedBackgroundDrawable(getResources().getDrawable(R.color.orange));
            mActionBar.setSplitBackgroundDrawable(getResources().getDrawable(R.color.white));
            mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
            mViewPager = findViewById(R.id.pager);
            // Swiping the pager selects the matching tab, which in turn refills the shared adapter
            // through onTabSelected.
            mViewPager.setOnPageChangeListener(
                    new ViewPager.SimpleOnPageChangeListener() {
                        @Override
                        public void onPageSelected(int position) {
                            mActionBar.setSelectedNavigationItem(position);
                        }
                    });

            // Removes tabs from an earlier load so a reload does not stack them.
            mActionBar.removeAllTabs();
            for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
                // Tabs are added with selection off so that no tab fires onTabSelected while the
                // list is still incomplete.
                mActionBar.addTab(mActionBar.newTab()
                        .setText(mSectionsPagerAdapter.getPageTitle(i))
                        .setTabListener(this), false);
            }

            // With no tags there are no tabs to select, and the new adapter stays empty.
            if (!tags.isEmpty())
                mActionBar.setSelectedNavigationItem(0);
            mViewPager.setAdapter(mSectionsPagerAdapter);
            supportInvalidateOptionsMenu();
        }

        /**
         * Page count and titles come straight from tags. getItem passes a 1-based section number,
         * so page 0 gets 1.
         */
        public class SectionsPagerAdapter extends FragmentPagerAdapter {
            public SectionsPagerAdapter(FragmentManager fm) {
                super(fm);
            }

            @Override
            public Fragment getItem(int position) {
                return PlaceholderFragment.newInstance(position + 1);
            }

            @Override
            public int getCount() {
                return tags.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tags.get(position);
            }
        }

    /**
     * Static nested fragment; it reaches the activity's data only through the static mAdapter and
     * showNewThropy.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The section number is stored in the arguments Bundle, which the framework keeps when
            // it recreates the fragment.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {


        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.activity_show_messages, null, false);

            GridView gv = rootView.findViewById(R.id.grid_view);
            // Every page binds the same shared adapter, so its contents depend on the selected tab
            // rather than on this page.
            gv.setAdapter(mAdapter);

            EditText lblQuickie = rootView.findViewById(R.id.lblQuickie);

            // Only the key-down of Enter sends. Returning true consumes it so the key does nothing
            // else, while every other key returns false and reaches the text box normally.
            lblQuickie.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // If the event is a key-down event on the "enter" button
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                            (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        // Perform action on key press
                        sendOwnQuickie(v);
                        return true;
                    }
                        return false;
                }
            });

            return rootView;
        }

        /**
         * view is the EditText from onKey, and View.findViewById returns the view itself when the
         * id matches, so lblQuickie is that same box. The id "0" is sent along with the typed
         * text.
         */
        private void sendOwnQuickie(View view)
        {
            EditText lblQuickie = view.findViewById(R.id.lblQuickie);
            String messageText = lblQuickie.getText().toString();
            String messageId = "0";

            AppServerMethods sm = new AppServerMethods();
            sm.sendMessage(view.getContext(),messageText,messageId, new AppServerMethods.OnFinishListener() {
                @Override
                public void onData(boolean success, String data) {
                    // The toast and clearing wait for the server; a failed send keeps the text.
                    if (success) {
                        Toast.makeText(view.getContext(),view.getContext().getString(R.string.messageSent),Toast.LENGTH_SHORT).show();
                        lblQuickie.setText("");
                        XMLParser parser = new XMLParser();
                Document doc = parser.getDomElement(data); // getting DOM element
                NodeList nl = doc.getElementsByTagName("desire");
                // Start empty and are overwritten for each desire element, so the last element
                // wins. A reply with no such element, or with no trophyID attribute (getAttribute
                // returns ""), leaves trophyID empty.
                String trophyID="";
                String trophyTitle="";
                String trophyText="";
                int nNodes = nl.getLength();
                for (int i = 0; i < nNodes; i++) {
                    Element e = (Element) nl.item(i);
                    trophyID = e.getAttribute("trophyID");
                    trophyTitle = e.getAttribute("title");
                    trophyText = e.getAttribute("text");
                }
                if (!trophyID.equals("")) {
                    // The dialog uses the context of the view passed in. trophyID must parse as
                    // an int.
                    showNewThropy(Integer.parseInt(trophyID), trophyTitle, trophyText, view.getContext());
                }
                else if (getActivity() != null)
                {
                    // A send that earns no trophy closes the messages screen. The null check
                    // covers a fragment that is no longer attached when the reply arrives.
                    getActivity().finish();
                }
            } else {
                // On failure the typed text stays in the box, so the user can press Enter again.
                Toast.makeText(view.getContext(),view.getContext().getString(R.string.error_connection),Toast.LENGTH_SHORT).show();
            }}});
        }

    }

}
