/*
 * Shows a leaderboard's ranked couples in a grid that loads further pages as the user scrolls to
 * the bottom, with leave and share actions. onCreate reads the leaderboard title, description and
 * ID from the intent and puts the current month's name in the action bar title. It then calls
 * clearData before prepareListData, because prepareListData uses the adapter's count as the paging
 * offset. loadingMore keeps at most one page request in flight, and stopPaging ends paging after
 * an empty page. Leaving asks for confirmation first and closes the screen once the server reports
 * success.
 */
package com.solletro.desire;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.solletro.desire.cards.AdapterCouples;
import com.solletro.desire.common.AppServerMethods;
import com.solletro.desire.common.XMLParser;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ShowChampionship extends AppCompatActivity {

    /**
     * Defaults used until onCreate overwrites them from the intent extras; getStringExtra returns
     * null for any extra that is absent.
     */
    private String leaderboard_title="";
    private String leaderboard_description="";
    private String leaderboard_ID="0";

	public static final String SAVED_DATA_KEY = "SAVED_DATA";

    private AdapterCouples mAdapter;


    /**
     * True while a page request is pending; the scroll listener starts no new request until the
     * reply arrives.
     */
    public Boolean loadingMore=false;

    /**
     * Set when a page comes back with no couples; reset by clearData.
     */
    public Boolean stopPaging=false;
	
	/**
	 * One leaderboard row as read from the XML; own marks the user's own couple.
	 */
	public class CoupleClass{
	    public String name;
	    public String namePartner;
	    public String avatar;
	    public String avatarPartner;
	    public String points;
	    public String rank;
	    public Boolean own;

	    public CoupleClass(String name, String namePartner, String avatar, String avatarPartner, String points, String rank, Boolean own) {
	    	this.name = name;
	    	this.namePartner = namePartner;
	    	this.avatar = avatar;
	    	this.avatarPartner = avatarPartner;
	    	this.points = points;
	    	this.rank= rank;
	    	this.own=own;
	    }
	}



    /**
     * Sends the leave request for the current leaderboard ID and finishes the activity only when
     * the server reports success.
     */
    public void doLeave(){
        ProgressBar loading;
        loading=findViewById(R.id.loading);
        loading.setVisibility(View.VISIBLE);

        AppServerMethods asm = new AppServerMethods();

        asm.leaveLeaderboard(getApplicationContext(), leaderboard_ID, new AppServerMethods.OnFinishListener() {

            @Override
            public void onData(boolean success, String xml) {
                if (success) {
                    ProgressBar loading;
                    loading=findViewById(R.id.loading);
                    loading.setVisibility(View.GONE);
                    finish();
                }
            }
        });

    }

    /**
     * Asks for confirmation first; only YES calls doLeave, and NO just dismisses the dialog.
     */
    public void onLeave(View view) {

        String message = (String) getResources().getText(R.string.reallyWantLeave);
        new AlertDialog.Builder(view.getContext()) 
        .setTitle(getResources().getText(R.string.app_name))
        .setMessage(message)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setPositiveButton(getResources().getText(R.string.YES), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
        	 ShowChampionship.this.doLeave();
         }})
         .setNegativeButton(getResources().getText(R.string.NO), null).show();

    }

    /**
     * Passes the three leaderboard values on to the share screen under the same keys this screen
     * received them with.
     */
    public void onShare(View view){
        Intent intent=new Intent(getApplicationContext(), ShareLeaderboardActivity.class);
        Bundle b = new Bundle();
        b.putString("leaderboard_title", leaderboard_title);
        b.putString("leaderboard_description", leaderboard_description);
        b.putString("leaderboard_ID", leaderboard_ID);
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * Creates the adapter on first use, empties it and reattaches it to the grid, so the next page
     * request starts from offset zero.
     */
    private void clearData() {
    	stopPaging=false;
    	if (mAdapter == null) mAdapter = new AdapterCouples(this, R.id.txt_text);
    	mAdapter.clear();
    	final GridView gridView= findViewById(R.id.grid_view);
        
        gridView.setAdapter(mAdapter);
        
    }


    private void prepareListData(){
        ProgressBar loading;
        loading=findViewById(R.id.loading);
        loading.setVisibility(View.VISIBLE);
        
        // Set before the request is sent, so scroll events during the wait cannot start a second
        // request.
        loadingMore=true;
         AppServerMethods asm = new AppServerMethods();

         // request the next page, starting after the entries already loaded
         asm.getRanking(getApplicationContext(), leaderboard_ID, String.valueOf(mAdapter.getCount()), new AppServerMethods.OnFinishListener() {

             @Override
             public void onData(boolean success, String xml) {
                 // check for valid activity
                 if (isFinishing()) {
                     return;
                 }

                 // Success clears loadingMore and appends each couple in XML order; an empty page
                 // sets stopPaging so scrolling stops asking. Failure only clears loadingMore, so
                 // the next scroll to the bottom retries.
                 if (success) {
                	 	loadingMore=false;
                        ProgressBar loading;
                        loading=findViewById(R.id.loading);
                        loading.setVisibility(View.GONE);
                        XMLParser parser = new XMLParser();
                        Document doc = parser.getDomElement(xml); // getting DOM element
                        NodeList nl = doc.getElementsByTagName("couple");
                        Element e;
                        int len=nl.getLength();
                        if (len==0) stopPaging=true;
                        for (int i=0; i<len; i++){
                            e= (Element) nl.item(i);
                            String name=parser.getValue(e, "name");
                            String namePartner=parser.getValue(e, "partnerName");
                            String avatar=parser.getValue(e, "avatar");
                            String avatarPartner=parser.getValue(e, "partnerAvatar");
                            String points=parser.getValue(e, "points");
                            String rank=parser.getValue(e, "rank");
                            // parseBoolean returns true only for the text true in any letter case,
                            // and false otherwise, including for null.
                            Boolean own= Boolean.parseBoolean(parser.getValue(e, "own"));
                           
                            mAdapter.add(new CoupleClass(name, namePartner, avatar, avatarPartner, points, rank, own));
                            
                        }
                        
                        } else {
                        	loadingMore=false;
                        }

             }
         });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XMLParser.setUserTheme(this);

		setContentView(R.layout.activity_show_championship);
        
        leaderboard_title = getIntent().getStringExtra("leaderboard_title");
        leaderboard_description = getIntent().getStringExtra("leaderboard_description");
        leaderboard_ID = getIntent().getStringExtra("leaderboard_ID");

		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.orange));
		actionBar.setStackedBackgroundDrawable(getResources().getDrawable(R.color.orange));

		String monthName;
		Calendar c = Calendar.getInstance();   // this takes current date
		    
	    // Month name for the current date, spelled in the language given by the locale string
	    // resource.
	    monthName = c.getDisplayName(Calendar.MONTH, Calendar.LONG,
                    new Locale(getString(R.string.locale)));
	    actionBar.setTitle(getResources().getText(R.string.leaderboard_instructions) + " " + monthName + " (" + leaderboard_title + ")");
		
		
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
			.add(R.id.container, new PlaceholderFragment()).commit();
		}
		
		// Order matters: prepareListData reads mAdapter.getCount(), which needs the adapter that
		// clearData creates.
		clearData();
		prepareListData();
		
        final GridView gridView= findViewById(R.id.grid_view);


        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // At the bottom when the first visible index plus the visible count reaches the total:
            // first 10, visible 5 and total 15 loads the next page. On the first layout 0 + 0 == 0
            // also holds, but loadingMore is already true from onCreate's request, so no duplicate
            // request starts.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // on bottom 
                if (firstVisibleItem + visibleItemCount == totalItemCount && (!loadingMore && !stopPaging)) {
                    prepareListData();
                }

            }
        });
        
	}
	
    /**
     * Reports a screen view on every resume, not only when the screen is created.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        // Get tracker.
        Tracker t = ((DesireApp) this.getApplication()).getTracker(
            DesireApp.TrackerName.APP_TRACKER);

        // Set screen name.
        t.setScreenName("RankingScreen");

        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
        
    }
	
		/**
		 * Returns true without inflating anything, so the action bar shows no menu items here.
		 */
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			return true;
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
		
			return super.onOptionsItemSelected(item);
		}

		/**
		 * A placeholder fragment containing a simple view.
		 */
		public static class PlaceholderFragment extends Fragment {

			public PlaceholderFragment() {
			}
		}

}
