/*
 * Shows the user's leaderboards in a grid, fetched from the server one page at a time as the user
 * scrolls, and offers dialogs to create or join a leaderboard. prepareListData sends the adapter's
 * current row count as the offset, parses the XML reply and appends one LeaderboardClass per
 * "leaderboard" element. A successful create or join dismisses its dialog, then calls clearData
 * followed by prepareListData, so the list reloads from offset 0. The flags loadingMore,
 * stopPaging and failed, with the requests counter, are shared by the scroll listener and the
 * reply callback to decide when another page may be asked for.
 */
package com.solletro.desire;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.solletro.desire.cards.AdapterLeaderboards;
import com.solletro.desire.common.AppServerMethods;
import com.solletro.desire.common.XMLParser;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ShowChampionships extends AppCompatActivity {

	public static final String SAVED_DATA_KEY = "SAVED_DATA";
	private AdapterLeaderboards mAdapter;
	/**
	 * loadingMore is true from sending a request until its current reply arrives, stopPaging is
	 * set once a page comes back empty, and failed holds whether the last current reply had status
	 * false.
	 */
	public Boolean loadingMore = false, stopPaging = false, failed = false;
	/**
	 * Counts the list requests started, so each reply can tell whether a newer request has
	 * overtaken it.
	 */
	private int requests = 0;

	/**
	 * The adapter is created on the first call and reused afterwards; emptying it makes the next
	 * prepareListData ask for offset 0.
	 */
	private void clearData() {
		stopPaging = false;
		if (mAdapter == null) {
			mAdapter = new AdapterLeaderboards(this, R.id.txt_text);
		}
		mAdapter.clear();
		GridView gridView = findViewById(R.id.grid_view);
		gridView.setAdapter(mAdapter);

	}

	/**
	 * One grid row: the title, description and ID read from a "leaderboard" element. As an inner
	 * class, each instance also holds a reference to the activity.
	 */
	public class LeaderboardClass {
		public String title,description,ID;

		public LeaderboardClass(String atitle, String adescription, String aID) {
			title = atitle;
			description = adescription;
			ID = aID;
		}

	}

	
	/**
	 * Paging works by offset: with 20 rows already in the adapter the request carries "20", and
	 * the reply's rows are appended after them.
	 */
	private void prepareListData() {

		ProgressBar progressBar=findViewById(R.id.loading);
		progressBar.setVisibility(View.VISIBLE);
		loadingMore = true;
		// For example, request 3 is in flight when a join reloads the list and sends request 4;
		// when reply 3 arrives, 3 != 4, so it is dropped.
		final int request = ++requests;
        new AppServerMethods().getLeaderboardsFromUser(getApplicationContext(),String.valueOf(mAdapter.getCount()),new AppServerMethods.OnFinishListener() {
			@Override
			public void onData(boolean status, String result) {
				// The reply can arrive after the activity has begun closing, or after a newer
				// request has reloaded the list. In that case the views are left alone.
				if (isFinishing() || request != requests){
					return;
				}
				loadingMore = false;
				failed = !status;
				ProgressBar progressBar=findViewById(R.id.loading);
				progressBar.setVisibility(View.GONE);
				if (status) {
					XMLParser parser = new XMLParser();
					Element element;
					Document doc = parser.getDomElement(result);
					NodeList nl = doc.getElementsByTagName("leaderboard");
					int len = nl.getLength();
					// An empty page ends paging; the toast appears only when the list is still
					// empty, that is, when the very first page had nothing.
					if(len==0) {
						stopPaging = true;
						if(mAdapter.getCount()==0) {
							Toast.makeText(getApplicationContext(),
									getString(R.string.noLeaderBoard),
									Toast.LENGTH_LONG).show();
						}
					}
					for (int i = 0; i < len; i++) {
						element = (Element) nl.item(i);
						String title= parser.getValue(element, "title");
						String description= parser.getValue(element, "description");
						String ID= parser.getValue(element, "ID");
						mAdapter.add(new LeaderboardClass(title,description,ID));
					}
				}
			}
		});

	}

	/**
	 * Takes a View so it can serve as a click handler; it only opens the create dialog.
	 */
	public void onCreateLeaderboard(View v) {
		createLeaderBoard();
	}

	public void onJoinLeaderboard(View v) {
		joinLeaderBoard();
	}
	
	/**
	 * The dialog checks the typed title before joining; the button is disabled while the request
	 * runs so a second tap cannot send it twice.
	 */
	public void joinLeaderBoard() {
		final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.join_leaderboard_dialog);
		dialog.setCancelable(true);
		final Button joinButton = dialog
				.findViewById(R.id.search_dialog_button);
		joinButton.setEnabled(true);

		final EditText title = dialog.findViewById(R.id.title);

		joinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String titleS = title.getText().toString();
				// The check runs on the trimmed text, so "  @ " counts as "@" and is rejected like
				// a blank title.
				if (titleS.trim().equals("") || titleS.trim().equals("@")) {
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.cantbeempty),
							Toast.LENGTH_LONG).show();
				} else {

					joinButton.setEnabled(false);
					doJoinLeaderBoard(dialog);

				}

			}

		});

		dialog.show();
	}

	/**
	 * Reads the title again from the dialog's own view. A reply that contains "nok" means no such
	 * leaderboard: the button is re-enabled so the user can correct the title.
	 */
	public void doJoinLeaderBoard(final Dialog dialog) {
		EditText title = dialog.findViewById(R.id.title);
		final Button joinButton = dialog.findViewById(R.id.search_dialog_button);
		String titleS = title.getText().toString();
		new AppServerMethods().joinLeaderboard(getApplicationContext(), titleS, new AppServerMethods.OnFinishListener() {
			@Override
			public void onData(boolean status, String result) {
				if (status) {
					if (result.contains("nok")) {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.leaderboarddoesnotexist),
								Toast.LENGTH_LONG).show();
						joinButton.setEnabled(true);
					} else {
						dialog.dismiss();
						// clearData must run first, so the reload asks for offset 0 and the joined
						// board appears in a fresh list.
						clearData();
						prepareListData();
					}
				}
			}
		});
	}

	/**
	 * Same flow as joining, except that the description must not be blank either.
	 */
	public void createLeaderBoard() {
		final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.write_leaderboard_dialog);
		dialog.setCancelable(true);
		final Button createButton = dialog
				.findViewById(R.id.search_dialog_button);
		createButton.setEnabled(true);

		final EditText title = dialog.findViewById(R.id.title);
		final EditText desc = dialog.findViewById(R.id.description);

		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String titleS = title.getText().toString();
				String descS = desc.getText().toString();
				if (titleS.trim().equals("") || titleS.trim().equals("@")
						|| descS.trim().equals("")) {
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.cantbeempty),
							Toast.LENGTH_LONG).show();
				} else {

					createButton.setEnabled(false);
					doCreateLeaderBoard(dialog);

				}

			}

		});

		dialog.show();
	}

	public void doCreateLeaderBoard(final Dialog dialog) {
		EditText title = dialog.findViewById(R.id.title);
		final EditText desc = dialog.findViewById(R.id.description);
		final Button createButton = dialog
				.findViewById(R.id.search_dialog_button);
		String titleS = title.getText().toString();
		String descS = desc.getText().toString();
		new AppServerMethods().addLeaderboard(getApplicationContext(), titleS, descS, "", new AppServerMethods.OnFinishListener() {
			@Override
			public void onData(boolean status, String result) {
				if (status) {
					// Here "nok" means the title is already taken.
					if (result.contains("nok")) {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.leaderboardused),
								Toast.LENGTH_LONG).show();
						createButton.setEnabled(true);
					} else {
						dialog.dismiss();
						clearData();
						prepareListData();
					}
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView, so the inflated views use it.
		XMLParser.setUserTheme(this);
		setContentView(R.layout.activity_show_championships);
		ActionBar bar=getSupportActionBar();
		bar.setBackgroundDrawable(getResources().getDrawable(R.color.orange));
		bar.setStackedBackgroundDrawable(getResources().getDrawable(R.color.orange));
		// The fragment is added only on first creation; after a recreation the fragment manager
		// restores it, and adding it again would stack a second one.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
		clearData();
		prepareListData();


		GridView gridView = findViewById(R.id.grid_view);
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// After a failed page, the user's next scroll asks for it again.
				if (failed && !loadingMore) prepareListData();
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Loads the next page once the last row is visible. loadingMore stops a burst of
				// scroll events from sending a second request while one is running. stopPaging
				// stops requests after an empty page, until clearData() resets it, and failed
				// after a failed one, so each layout does not ask again.
				if (firstVisibleItem + visibleItemCount == totalItemCount && !loadingMore && !stopPaging && !failed){

					prepareListData();
				}
			}
		});

		
	}

	/** Back from a leaderboard, which may have been left: the list is loaded again. */
	@Override
	protected void onRestart() {
		super.onRestart();
		clearData();
		prepareListData();
	}

	/**
	 * Reports a screen view to the analytics tracker every time the activity comes to the front.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		DesireApp application = (DesireApp) getApplication();
		Tracker t = application.getTracker(
				DesireApp.TrackerName.APP_TRACKER);
		t.setScreenName("LeaderboardsScreen");
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so no menu items appear.
		return true;
	}

	public static class PlaceholderFragment extends Fragment {

	}

}
