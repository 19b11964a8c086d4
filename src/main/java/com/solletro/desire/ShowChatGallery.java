/*
 * Shows a grid of chat images, fetched from the server a page at a time. Radio buttons filter it
 * to all images ("0"), the user's own ("1") or the partner's ("2"). Each request saves the chosen
 * filter under "key_gallery_option" in the default shared preferences, and onCreate checks the
 * matching button again. Every onResume, and every refresh tap, puts a new adapter in place and
 * loads from offset 0. Scrolling to the end appends further pages, and a reply is ignored once its
 * adapter has been replaced.
 */
package com.solletro.desire;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.solletro.desire.cards.AdapterChatGallery;
import com.solletro.desire.common.AppServerMethods;
import com.solletro.desire.common.XMLParser;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ShowChatGallery extends AppCompatActivity {

	public static final String SAVED_DATA_KEY = "SAVED_DATA";

	private AdapterChatGallery mAdapter;

	boolean isResumed = false;

	private ArrayList<ChatGalleryClass> mData;
	static ActionBar mActionBar;


	/**
	 * loadingMore blocks extra requests while one is running; stopPaging is set when a page
	 * returns no "message" elements and reset by clearData.
	 */
	public Boolean loadingMore = false, stopPaging = false;

	private ArrayList<TextView> textViews = new ArrayList<TextView>();
	private ArrayList<String> tags = new ArrayList<String>();

	/**
	 * One gallery item; own comes from Boolean.parseBoolean, so any text other than "true" in any
	 * letter case gives false.
	 */
	public class ChatGalleryClass {
		public String ID, imageUrl;
		public Boolean own;

		public ChatGalleryClass(String aID,String aimageUrl,Boolean aown) {
			ID = aID;
			imageUrl = aimageUrl;
			own = aown;
		}
	}



	/**
	 * Reads the radio buttons on every call, so changing the filter and then refreshing applies
	 * the new choice; the button labels are refreshed from the app's stored names each time.
	 */
	private void prepareListData() {
		loadingMore = true;
		ProgressBar mProgressBar=findViewById(R.id.loading);
		mProgressBar.setVisibility(View.VISIBLE);
		RadioButton radio_all = findViewById(R.id.radio_all);
		RadioButton radio_you = findViewById(R.id.radio_you);
		RadioButton radio_yourpartner = findViewById(R.id.radio_yourpartner);
		radio_you.setText(DesireApp.getInstance().myName);
		radio_yourpartner.setText(DesireApp.getInstance().partnerName);
		// Falls back to "0" (all) when neither the "you" nor the "partner" button is checked.
		String radio="0";
		if(radio_you.isChecked()) {
			radio="1";
		} else if(radio_yourpartner.isChecked()) {
			radio="2";
		}
		//Store the selected option in a preference value
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("key_gallery_option", radio);
		editor.commit();
        // Captures the adapter this request belongs to. For example: adapter A is loading, a
        // refresh swaps in B, then A's reply arrives; A != B, so it is discarded.
        final AdapterChatGallery adapter = mAdapter;
        new AppServerMethods().getChatGallery(getApplicationContext(), radio, String.valueOf(mAdapter.getCount()), new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean status, String result) {
                // A reply to a request made before the last reset belongs to an adapter no longer shown.
                if (isFinishing() || adapter != mAdapter){
                    return;
                }
                loadingMore = false;
                // A failed page keeps the bar's room, so no layout pass asks again at once; the
                // user's next scroll does.
                ProgressBar mProgressBar=findViewById(R.id.loading);
                mProgressBar.setVisibility(status ? View.GONE : View.INVISIBLE);
                if (status) {
                    XMLParser parser = new XMLParser();
                    Element element;
                    Document doc = parser.getDomElement(result);
                    mData = new ArrayList<ChatGalleryClass>();
                    NodeList nl = doc.getElementsByTagName("message");
                    int len = nl.getLength();
                    if(len==0) {
                        stopPaging = true;
                    }
                    for (int i = 0; i < len; i++) {
                        element = (Element) nl.item(i);
                        String ID = parser.getValue(element, "ID");
                        String imageUrl = parser.getValue(element, "imageUrl");
                        // The offset sent with the next request is the adapter count after these
                        // rows are added.
                        Boolean own = Boolean.parseBoolean(parser.getValue(element, "own"));

                        mAdapter.add(new ChatGalleryClass(ID,imageUrl,own));
                    }
                }
            }
        });
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	/**
	 * Builds a new adapter rather than emptying the old one; the new object identity is what lets
	 * late replies see they are stale.
	 */
	private void clearData() {
		stopPaging = false;
		mAdapter = null;
		mAdapter = new AdapterChatGallery(this, R.id.txt_text);
		mAdapter.clear();
		GridView mGridView = findViewById(R.id.grid_view);
		mGridView.setAdapter(mAdapter);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XMLParser.setUserTheme(this);
		setContentView(R.layout.activity_show_chat_images);
		ActionBar bar=getSupportActionBar();
		bar.setBackgroundDrawable(getResources().getDrawable(R.color.orange));
		bar.setStackedBackgroundDrawable(getResources().getDrawable(R.color.orange));


		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// "2" is the default, so on first run the partner filter is selected; any unrecognised
		// stored value selects it too.
		String radio = settings.getString("key_gallery_option", "2");

		RadioButton radio_all = findViewById(R.id.radio_all);
		RadioButton radio_you = findViewById(R.id.radio_you);
		RadioButton radio_yourpartner = findViewById(R.id.radio_yourpartner);
		if(radio.equals("0")) {
			radio_all.setChecked(true);
		} else if(radio.equals("1")) {
			radio_you.setChecked(true);
		} else {
			radio_yourpartner.setChecked(true);
		}

		GridView mGridView = findViewById(R.id.grid_view);
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView lw, int scrollState) {

			}

			public void onScroll(AbsListView lw, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The totalItemCount>0 test keeps an empty grid (0 + 0 == 0) from firing a
				// request; the first page is always started by onResume.
				if (firstVisibleItem + visibleItemCount == totalItemCount && !loadingMore && !stopPaging && totalItemCount>0){
					prepareListData();
				}
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate as well as on every return to the screen, so the first load happens
		// here and the gallery is rebuilt each time.
		clearData();
		prepareListData();
		DesireApp application = (DesireApp) getApplication();
		Tracker t = application.getTracker(
				DesireApp.TrackerName.APP_TRACKER);
		t.setScreenName("ShowChatGalleryScreen");
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	 * Click handler: replaces the adapter and reloads from offset 0 with the current filter, which
	 * the new request also saves.
	 */
	public void refreshGallery(View v) {
		clearData();
		prepareListData();
	}

	/**
	 * Switches the action bar to tab navigation, colours it and keeps it in the static mActionBar
	 * field, then asks for the options menu to be rebuilt.
	 */
	private void createPageAdapter() {

		mAdapter = new AdapterChatGallery(this, R.id.txt_text);

		// Set up the ActionBar.
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.orange));
		actionBar.setStackedBackgroundDrawable(getResources().getDrawable(R.color.orange));
		actionBar.setSplitBackgroundDrawable(getResources().getDrawable(R.color.white));
		mActionBar = actionBar;
		supportInvalidateOptionsMenu();



	}


	public static class PlaceholderFragment extends Fragment {

	}

}
