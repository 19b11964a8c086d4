/*
 * Shows the server's category list grouped into sections, and offers keyword search and city
 * shortcuts from the action bar. onCreate calls prepareListData, and onResume calls it again when
 * the app-wide redraw flag is set. prepareListData requests the category XML and reads the stats
 * block into showNewCategories and the app-wide cities array. It then groups each category element
 * into mGroup by its group value and hands mGroup to drawListdata for the RecyclerView. Choosing a
 * city saves it to default shared preferences and opens the local events screen, and a search
 * sends the dialog's text to ShowDares.
 */
package com.solletro.desire;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.IInAppBillingService;
import com.appodeal.ads.Appodeal;
import com.solletro.desire.cards.AdapterGroup;
import com.solletro.desire.common.AppServerMethods;
import com.solletro.desire.common.XMLParser;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ShowCategories extends AppCompatActivity{
	/**
	 * Billing service binder, set and cleared by mServiceConn; onDestroy unbinds only while it is
	 * non-null.
	 */
	IInAppBillingService mService;

    private AdapterGroup mAdapter;
    /**
     * Groups in first-seen order, each holding its categories in server order; replaced by a new
     * list on every successful load.
     */
    private ArrayList<GroupClass> mGroup;

    /**
     * Set from the stats element's new value on each load; true only when that value reads true in
     * any letter case.
     */
    private boolean showNewCategories=false;

    /**
     * Keeps mService in step with the connection: the stub wrapper while connected, null after the
     * service disconnects.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
       @Override
       public void onServiceDisconnected(ComponentName name) {
           mService = null;
       }

       @Override
       public void onServiceConnected(ComponentName name, 
          IBinder service) {
           mService = IInAppBillingService.Stub.asInterface(service);
       }
    };

    /**
     * Builds a fresh adapter over mGroup on each call and attaches it with a vertical linear
     * layout, so a reload replaces the shown list instead of appending to it; mGroup must already
     * be filled.
     */
    private void drawListdata(){
        RecyclerView listView= findViewById(R.id.grid_view);

        LinearLayoutManager llm = new LinearLayoutManager(this);

        llm.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(llm);

       
        mAdapter = new AdapterGroup(this, mGroup);
       
        listView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // The flag is cleared before reloading, so one redraw request triggers exactly one reload.
        if (DesireApp.getInstance().redrawCategoriesNextTime) {
        	DesireApp.getInstance().redrawCategoriesNextTime = false;
        	prepareListData();
        }

        // Ad visibility follows the app-wide showAds setting each time the screen returns; any
        // exception from the ad library is swallowed so the rest of onResume still runs.
        try {
            	if (DesireApp.getInstance().showAds) {
            		Appodeal.show(this, 8);
            		}
            	else {
            		Appodeal.hide(this, 8);
            	}
        }
        catch (Exception e) {}
        
        // Get tracker.
        Tracker t = ((DesireApp) this.getApplication()).getTracker(
            DesireApp.TrackerName.APP_TRACKER);

        // Set screen name.
        t.setScreenName("CategoriesScreen");

        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
        
    }
    
    /**
     * One section of the list: the group title and the categories that share it.
     */
    public class GroupClass {
    	public String titleCat;
        public ArrayList<CategoryClass> mData;
        public GroupClass(String titleCat, ArrayList<CategoryClass> mData){
        	this.titleCat=titleCat;
        	this.mData=mData;
        }
        
   
    }
    
    /**
     * Holds one category element's fields as the raw strings read from the XML, with no conversion
     * to numbers or booleans.
     */
    public class CategoryClass{
        public String titleCat;
        public String ID;
        public String isLocked;
        public String isNew;
        public String isPoll;
        public String calltobuy;
        public String imageUrl;
        public String numDares;
        public String numNews;
        public String isMission;
        public String price;
        public String link;
        public String linkImg;
        public String isTherapist;
        public String followStatus;
        public String numFollowers;
        public String needsLocation;
        public String size;
       

        /**
         * Argument order differs from field order, with isNew before isLocked; the parser passes
         * numNewDares as numNews and followers as numFollowers.
         */
        public CategoryClass(String ID, String titleCat, String isNew, String isLocked, String isPoll, String calltobuy, String imageUrl, String numDares, String numNews, String isMission, String price, String link, String linkImg, String isTherapist, String followStatus, String numFollowers, String needsLocation, String size) {
        	this.ID = ID;	
        	this.titleCat = titleCat;
            this.isLocked = isLocked;
            this.isNew= isNew;
            this.isPoll= isPoll;
            this.calltobuy= calltobuy;
            this.imageUrl= imageUrl;
            this.numDares= numDares;
            this.numNews= numNews;
            this.isMission= isMission;
            this.price=price;
            this.link=link;
            this.linkImg=linkImg;
            this.isTherapist=isTherapist;
            this.followStatus=followStatus;
            this.numFollowers=numFollowers;
            this.needsLocation=needsLocation;
            this.size=size;
            
        }
        
   
    }
    
  
    

	/**
	 * Shows the spinner and starts the category request; the listener returns early if the
	 * activity is finishing, so a closing screen's views are never touched. On failure nothing is
	 * parsed and the previous list stays in place.
	 */
	private void prepareListData(){
        ProgressBar loading;
        loading=findViewById(R.id.loading);
        loading.setVisibility(View.VISIBLE);

         AppServerMethods asm = new AppServerMethods();
       
         asm.getAllCategories(getApplicationContext(), new AppServerMethods.OnFinishListener(){
         	@Override
         	public void onData(boolean corretto, String xml) {
         		// check for valid activity
                 if (isFinishing()) {
                     return;
                 }
         		if (corretto) {
         		   ProgressBar loading;
         		   loading=findViewById(R.id.loading);
         	       loading.setVisibility(View.GONE); 
         	       XMLParser parser = new XMLParser(); 
         	   	    Document doc = parser.getDomElement(xml); // getting DOM element
         	        NodeList nl = doc.getElementsByTagName("stats");
         	        Element e;
         	        // The loop runs once, so only the first stats element is read; cities is the
         	        // comma-split value, so A,,B gives three entries, and the menu later skips the
         	        // empty one.
         	        for (int i = 0; i < 1; i++) {
         	        	e= (Element) nl.item(i);
         	        	if (parser.getValue(e, "new").toLowerCase().equals("true")) showNewCategories=true;
         	        	else showNewCategories=false;
         	        	DesireApp.getInstance().cities = parser.getValue(e, "cities").split(",");
         	        }
                    // Makes onCreateOptionsMenu run again so the city items reflect the array just
                    // parsed.
                    invalidateOptionsMenu();


         	        // now all categories, grouped by their "group" value
         	        nl = doc.getElementsByTagName("category");
         	        // A new list on each load, so categories from an earlier response never mix
         	        // with the new ones.
         	        mGroup = new ArrayList<GroupClass>();
         	        int len=nl.getLength();
				   	for (int i = 0; i < len; i++) {
				   	     e= (Element) nl.item(i);
				   	     String ID=parser.getValue(e, "ID");
				   	     String titleCat=parser.getValue(e, "title");
				   	     String isNew = parser.getValue(e, "isNew");
				   	     String isLocked=parser.getValue(e, "isLocked");
				   	     String isPoll=parser.getValue(e, "isPoll");
				   	     // Concatenating with "" always yields a String object for these fields,
				   	     // while ID, title, isNew, isLocked and isPoll keep whatever getValue
				   	     // returns.
				   	     String calltobuy=""+parser.getValue(e, "callToBuy");
				   	     String imageUrl=""+parser.getValue(e, "imageUrl");
				   	     String numDares=""+parser.getValue(e, "numDares");
				   	    String numNewDares=""+parser.getValue(e, "numNewDares");
				   	     String isMission=""+parser.getValue(e, "isMission");
				   	     String price=""+parser.getValue(e, "price");
				   	     String group=""+parser.getValue(e, "group");
				   	     String link=""+parser.getValue(e, "link");
				   	     String linkImg=""+parser.getValue(e, "linkImg");
				   	     String isTherapist=""+parser.getValue(e, "isTherapist");
				   	     String followStatus=""+parser.getValue(e, "followStatus");
				   	     String followers=""+parser.getValue(e, "followers");
				   	     String needsLocation=""+parser.getValue(e, "needsLocation");
				   	     String size=""+parser.getValue(e, "size");
				   	   
				   	     
				   	     // Linear search for a group with a matching title. Titles stay unique
				   	     // because a group is added only when no match exists, so at most one
				   	     // group receives the category. Example: group values A, B, A in that
				   	     // order give two groups, with A holding the first and third categories.
				   	     Boolean groupexist=false;
				   	     for (int g = 0; g < mGroup.size(); g++) {
				   	    	    if (mGroup.get(g).titleCat.equals(group)) {
				   	    	    	mGroup.get(g).mData.add(new CategoryClass(ID, titleCat, isNew, isLocked, isPoll, calltobuy, imageUrl, numDares, numNewDares, isMission, price, link, linkImg, isTherapist, followStatus, followers, needsLocation, size));
				   	    	    	groupexist=true;
				   	    	    }
				   	     	}
				   	     // No match was found, so a new group holding only this category is
				   	     // appended after the existing groups.
				   	     if (!groupexist){
				   	    	 ArrayList<CategoryClass> categories = new ArrayList<CategoryClass>();
				   	    	 categories.add(new CategoryClass(ID, titleCat, isNew, isLocked, isPoll, calltobuy, imageUrl, numDares, numNewDares,isMission, price, link, linkImg, isTherapist, followStatus, followers, needsLocation, size));
				   	    	 mGroup.add(new GroupClass(group, categories));
				   	     }
			   	    }
         	
       	        // Runs only after every category has been placed in a group.
       	        drawListdata();
         		
         		} 
         		
         	}
         });
         
    }

	
    @Override
    public void onDestroy() {
       super.onDestroy();
       // Unbinding is attempted only while a service connection is live.
       if (mService != null) {
           unbindService(mServiceConn);
        }
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// left to right animation
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { 
		      overridePendingTransition(R.anim.left_in, R.anim.left_out); 
		}

		
		XMLParser.setUserTheme(this);
		
		
		setContentView(R.layout.activity_show_categories);
		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setBackgroundDrawable(getResources().getDrawable(R.color.orange));
		mActionBar.setStackedBackgroundDrawable(getResources().getDrawable(R.color.orange));

		
		// The placeholder fragment is added only on a fresh start; after recreation the fragment
		// manager restores it, so adding it again would duplicate it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	
		// Initial load; later reloads come from onResume when the redraw flag is set.
		prepareListData();
	
		
	}
	
    @Override
    public void onPause() {
        super.onPause();
        try {
        		Appodeal.hide(this, 8);
        		}
        catch (java.lang.Exception e) {
        	
        }
        // The exit transition is overridden only when the screen is actually closing, not when
        // another screen covers it.
        if (isFinishing() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { 
  	      overridePendingTransition(R.anim.right_in, R.anim.right_out); 
        }
        
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.search, menu);
		// Each non-empty city becomes an extra item sharing the action_city id, so
		// onOptionsItemSelected tells these items apart only by their title.
		for (String city : DesireApp.getInstance().cities)
			if (!city.isEmpty()) menu.add(Menu.NONE, R.id.action_city, Menu.NONE, city);

		return true;
	}
	
	/**
	 * Opens a full-height, cancelable dialog in which either the keyboard's search action or the
	 * button runs doSearch with the same dialog.
	 */
	public void doShowSearch() {
	  final Dialog searchDialog = new Dialog(this, R.style.FullHeightDialog);
      searchDialog.setContentView(R.layout.search_dialog);
      searchDialog.setCancelable(true);
      
      Button searchButton = searchDialog.findViewById(R.id.search_dialog_button);
      searchButton.setEnabled(true);
      EditText searchKey=  searchDialog.findViewById(R.id.searchKeyword);
      searchKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
          @Override
          public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
              if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                  
                  doSearch(searchDialog);
                  return true;
              }
              // Other editor actions return false and are left to the default handling.
              return false;
          }
      });
      

      searchButton.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
              doSearch(searchDialog);
          }
      });
      searchDialog.show();
      	  
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		switch(id) {
		case R.id.action_search:
			
			doShowSearch();
			return true;
		case R.id.action_progressive:
			Intent intentPath=new Intent(getApplicationContext(), ProgressivePathActivity.class); 
			startActivity(intentPath);
			return true;
		case R.id.action_city:
			// The city title is saved with commit, which writes synchronously, so the value is
			// stored before the local events screen starts.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString(XMLParser.PREFERENCES_CITY, item.getTitle().toString()).commit();
			startActivity(new Intent(this, ShowLocalEvents.class));
			return true;
		}
		
		
		return super.onOptionsItemSelected(item);
	}

    /**
     * Starts ShowDares with fixed extras in which only the typed keyword varies, then dismisses
     * the dialog; an empty keyword is still sent.
     */
    public void doSearch(Dialog searchDialog) {
        String categoryText = ((EditText) searchDialog.findViewById(R.id.searchKeyword)).getText().toString();

		Intent intent=new Intent(getApplicationContext(), ShowDares.class); 
		Bundle b = new Bundle();  
		b.putString("categoryID", "-3");
		b.putString("categoryInfo", "");
		b.putString("link", "");
		b.putString("linkImg", "");
		b.putString("catImg", "");
		b.putString("isTherapist", "false");
		b.putString("categoryText", categoryText);
		intent.putExtras(b);
		
		

        startActivity(intent);

        searchDialog.dismiss();
    }

    
	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}
	}

}
