/*
 * Binds championship leaderboards to list_item_leaderboard rows, with a script-font title and a
 * light-font description. Tapping a row starts ShowChampionship and passes the leaderboard's
 * title, description and ID as the extras leaderboard_title, leaderboard_description and
 * leaderboard_ID.
 */
package com.solletro.desire.cards;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solletro.desire.R;
import com.solletro.desire.ShowChampionship;
import com.solletro.desire.ShowChampionships;

public class AdapterLeaderboards extends ArrayAdapter<ShowChampionships.LeaderboardClass> {
	private static final String TAG = "DESIRE42";
	private final Context myContext;

	private final LayoutInflater mLayoutInflater;
	Bitmap bitmap;
	
	/**
	 * Held as a field, so it refers to the holder of the row last bound; getView assigns it on
	 * every call before use.
	 */
	ViewHolder vh;

  
	private Typeface oswald=null;
	private Typeface lightTypeFace=null;
	/**
	 * Loaded from Blenda Script.otf and applied to the title.
	 */
	private Typeface boldTypeFace=null;

	public AdapterLeaderboards(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        myContext = context;
        this.mLayoutInflater = LayoutInflater.from(context);
        oswald = Typeface.createFromAsset(context.getAssets(), "fonts/oswald.bold.ttf");
        lightTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        boldTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Blenda Script.otf");
        
   		
    }
  
  
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.list_item_leaderboard,
					parent, false);
			vh=new ViewHolder();
			vh.txtDescription = convertView.findViewById(R.id.txt_description);
			vh.txtTitle = convertView.findViewById(R.id.txt_title);
			vh.panel=convertView.findViewById(R.id.panel_content);
			// Typefaces are applied only when a row is inflated, and reused rows keep them.
			vh.txtTitle.setTypeface(boldTypeFace);			
			vh.txtDescription.setTypeface(lightTypeFace);
			
			convertView.setTag(vh);
		} else {
			vh=(ViewHolder) convertView.getTag();
		}

		final ShowChampionships.LeaderboardClass leaderboard = getItem(position);
		vh.txtTitle.setText(leaderboard.title);
		vh.txtDescription.setText(leaderboard.description);		
		// Replaced on every bind and capturing this position's leaderboard, so a reused row opens
		// the item it now shows.
		vh.panel.setOnClickListener(new View.OnClickListener() {
	        
	        @Override
	        public void onClick(View v) {
	        	// The intent is built with the application context but started through myContext,
	        	// the context the adapter was created with.
	        	Intent i = new Intent(myContext.getApplicationContext(), ShowChampionship.class);
	            Bundle b = new Bundle();
	            b.putString("leaderboard_title",leaderboard.title);
	            b.putString("leaderboard_description",leaderboard.description);
	            b.putString("leaderboard_ID",leaderboard.ID);
	            i.putExtras(b);
	            myContext.startActivity(i);
	        }
	    		});

		return convertView;
	}
	
	static class ViewHolder {
		TextView txtTitle;
		TextView txtDescription;
		FrameLayout panel;
	}
}
