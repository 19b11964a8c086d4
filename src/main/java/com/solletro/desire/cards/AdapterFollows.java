/*
 * Fills each row of a follows list from a ShowFollowsActivity.FollowsClass item, reusing inflated
 * rows through a ViewHolder kept as the row's tag. getView sets the texts and counts, loads the
 * avatar drawable and the country flag asset, and wires the clicks. Tapping the name or the avatar
 * opens ShowDares for that user. The follow button flips the item's statusFollow between 0 and 1
 * and updates the row at once, then asks AppServerMethods to add or remove the follow while the
 * host activity's loading view is shown, and sets redrawDaresNextTime on DesireApp.
 */
package com.solletro.desire.cards;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.LruCache;

import com.solletro.desire.DesireApp;
import com.solletro.desire.R;
import com.solletro.desire.ShowDares;
import com.solletro.desire.ShowFollowsActivity;
import com.solletro.desire.common.AppServerMethods;

import java.io.IOException;
import java.io.InputStream;

public class AdapterFollows extends ArrayAdapter<ShowFollowsActivity.FollowsClass> {
	private static final String TAG = "SampleAdapter";
	
	private LruCache<String, Bitmap> mMemoryCache;

	/**
	 * Stores the bitmap only when the key has no entry yet, so the first bitmap put under a key is
	 * kept and later ones for that key are dropped.
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
	    if (getBitmapFromMemCache(key) == null) {
	        mMemoryCache.put(key, bitmap);
	    }
	}

	public Bitmap getBitmapFromMemCache(String key) {
	    return mMemoryCache.get(key);
	}
	private final LayoutInflater mLayoutInflater;
	  /**
	   * Kept as an Activity because the follow calls look up R.id.loading in its layout and pass
	   * it to AppServerMethods, so that layout must contain a view with that id.
	   */
	  private final Activity myContext;
	 
	  private static final SparseArray<Double> sPositionHeightRatios = new SparseArray<Double>();
	  Typeface lightTypeFace = null;
	  Typeface oswald = null;
	  public AdapterFollows(Activity context, int textViewResourceId, LruCache<String, Bitmap> memoryCache) {
	        super(context, textViewResourceId);
	        this.myContext = context;
	        this.mLayoutInflater = LayoutInflater.from(context);
	        this.mMemoryCache=memoryCache;
	      
	        oswald = Typeface.createFromAsset(context.getAssets(), "fonts/oswald.bold.ttf");
	        lightTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
	       
	        
	    }
	  
	  
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
		  ViewHolder vh=null;
	        // A null convertView means there is no row to reuse, so one is inflated and each child
	        // is looked up once and kept in a ViewHolder tag; a recycled row just reads its tag
	        // back.
	        if (convertView == null) {
	        	convertView = mLayoutInflater.inflate(R.layout.list_item_follows, parent, false);
	        	vh = new ViewHolder();
	        	vh.txtName = convertView.findViewById(R.id.txt_text);
	        	vh.txtUserName=convertView.findViewById(R.id.txt_username);
	        	vh.txtFollowers=convertView.findViewById(R.id.num_followers);
	        	vh.txtSharedDares=convertView.findViewById(R.id.num_dares);
	        	vh.txtFollowing=convertView.findViewById(R.id.num_following);
	        	vh.txtPreview=convertView.findViewById(R.id.preview);
	        	vh.avatar=convertView.findViewById(R.id.avatar);
	        	vh.flag=convertView.findViewById(R.id.flag);
	        	vh.btnfollow=convertView.findViewById(R.id.followaction);
	        	vh.panelTrophies=convertView.findViewById(R.id.panel_trophies);
	        	
	        	convertView.setTag(vh);
	            
	        } else {
	        	vh = (ViewHolder) convertView.getTag();
	        }
	        
	            Log.d(TAG, "getView position:" + position + " h:" + 0.0);
	            // Every field is set again on each call because a recycled row still shows the
	            // item it was last bound to.
	            final ShowFollowsActivity.FollowsClass user = getItem(position);     
	            vh.txtName.setText(user.name); 
	            vh.txtUserName.setText(user.userName);
	            vh.txtSharedDares.setText(user.sharedDares);
	            vh.txtFollowers.setText(user.followers);
	            vh.txtPreview.setText(user.preview);
	            vh.txtFollowing.setText(user.following);
	            vh.txtPreview.setTypeface(lightTypeFace);
	            vh.txtFollowers.setTypeface(oswald);
	            vh.txtSharedDares.setTypeface(oswald);
	            vh.txtFollowing.setTypeface(oswald);
	            vh.txtName.setTypeface(lightTypeFace);
	            vh.txtUserName.setTypeface(lightTypeFace);
	            // Resolves the drawable named "a" plus the avatar value at runtime, e.g. avatar
	            // "7" looks up "a7". getIdentifier returns 0 when no such drawable exists, so the
	            // image is set only for a positive id and cleared otherwise.
	            int drawableId = convertView.getResources().getIdentifier("a"+user.avatar, "drawable", "com.solletro.desire");
	    		
	    		if(drawableId>0){
	    			Bitmap bm= BitmapFactory.decodeResource(convertView.getResources(), drawableId);	    		
	    			vh.avatar.setImageBitmap(bm);	    		
	    		} else vh.avatar.setImageDrawable(null);
	    	
	    		InputStream inputStream = null;
	    		// The country code is lowercased into an asset path, e.g. "ES" gives
	    		// "flags/es.png". If open throws, inputStream stays null, and the flag is set only
	    		// when decoding yields a bitmap, else cleared. The stream is closed once decoded.
	    		try {
	    			inputStream = convertView.getResources().getAssets().open("flags/"+user.country.toLowerCase()+".png");
	    		} catch (IOException e) {
	    			
	    		}
	    		Bitmap flagBitmap = BitmapFactory.decodeStream(inputStream);
	    		try {
	    			if (inputStream != null) inputStream.close();
	    		} catch (IOException e) {
	    		}

	    		if(flagBitmap!=null){
	    		   vh.flag.setImageBitmap(flagBitmap);
	    		} else vh.flag.setImageDrawable(null);
	    		
	    		// Listeners are replaced on every bind and each captures this position's final
	    		// user, so a recycled row never acts on the item it showed before.
	    		vh.txtName.setOnClickListener(new View.OnClickListener() {
	                
	                @Override
	                public void onClick(View v) {
	                	
	                	goToUser(user.ID);
	                }
	            });
	    		
	    		vh.avatar.setOnClickListener(new View.OnClickListener() {
	                
	                @Override
	                public void onClick(View v) {
	                	
	                	goToUser(user.ID);

	                }
	            });
	    		
	    		// Clears trophy views left in a recycled row; this method adds none back.
	    		vh.panelTrophies.removeAllViews();
	    		
	    		

	        	// Own rows hide the follow button and all other rows show it; the button's look is
	        	// then set from statusFollow below.
	        	if(user.own){
	        		vh.btnfollow.setVisibility(View.GONE);
	        	}else{
	        		vh.btnfollow.setVisibility(View.VISIBLE);
	        	}
	            // A negative statusFollow leaves the button's text and style untouched and
	            // removes the click handler. 0 means not following; any positive value means
	            // following.
	            if(user.statusFollow>=0){
	            	if(user.statusFollow==0){

	    	        		vh.btnfollow.setText(myContext.getResources().getText(R.string.follow));
	    					vh.btnfollow.setBackgroundResource(R.drawable.rounded_transparent_button);
	    					vh.btnfollow.setTextColor(myContext.getResources().getColor(R.color.white));

	            		
	            	}else{
	    	           
	    	            	vh.btnfollow.setBackgroundResource(R.drawable.rounded_white_button);
	    					vh.btnfollow.setTextColor(myContext.getResources().getColor(R.color.orange_oficial));
	    					vh.btnfollow.setText(myContext.getResources().getText(R.string.unfollow));
	    			
	    	    
	            	}

	    			// The handler runs after getView returns, so it needs a final reference to the
	    			// holder; it edits the item and these views directly instead of rebinding the
	    			// row.
	    			final ViewHolder finalVh=vh;
	    			vh.btnfollow.setOnClickListener(new View.OnClickListener() {
	    				@Override
	    				public void onClick(View v) {

	    					
	    					// The item's state is flipped in place so that later binds of this
	    					// position show it. Following adds one to the shown count, e.g. "12"
	    					// becomes "13"; unfollowing subtracts one and clamps at zero, so "0"
	    					// stays "0". The followers string must parse as an int.
	    					if(user.statusFollow==0){
	    						user.statusFollow=1;
	    						
	    					finalVh.btnfollow.setBackgroundResource(R.drawable.rounded_white_button);
	    					finalVh.btnfollow.setTextColor(myContext.getResources().getColor(R.color.orange_oficial));
	    					finalVh.btnfollow.setText(myContext.getResources().getText(R.string.unfollow));
	    					int f=Integer.parseInt(user.followers)+1;
	    					user.followers=String.valueOf(f);
	    					finalVh.txtFollowers.setText(user.followers);
	    					
	    					// The server call is made after the local change, and neither branch
	    					// waits on its result before updating the row.
	    					addFollow(user.ID);
	    					}else{
	    						
	    						
	    						user.statusFollow=0;
	    						
	    						finalVh.btnfollow.setBackgroundResource(R.drawable.rounded_transparent_button);
	    						finalVh.btnfollow.setTextColor(myContext.getResources().getColor(R.color.white));
	    						finalVh.btnfollow.setText(myContext.getResources().getText(R.string.follow));
	    						int f=Integer.parseInt(user.followers)-1;
	    						if(f<0)f=0;
	    						user.followers=String.valueOf(f);
	    				    	finalVh.txtFollowers.setText(user.followers);
	    				    	
	    						removeFollow(user.ID);
	    					}
	    					
	    					// Set on both follow and unfollow, on the shared DesireApp instance;
	    					// nothing in this adapter clears it.
	    					DesireApp.getInstance().redrawDaresNextTime=true;
	    					
	    				}
	    			});
	            } else vh.btnfollow.setOnClickListener(null);


	        return convertView;
	    }
	  
	  /**
	   * Reads the ratio stored for a position in the static sPositionHeightRatios, which every
	   * instance shares; since getRandomHeightRatio returns 1.0, each stored ratio is 1.0.
	   */
	  private double getPositionRatio(final int position) {
	        double ratio = sPositionHeightRatios.get(position, 0.0);
	        // if not yet done generate and stash the height ratio
	        if (ratio == 0) {
	            ratio = getRandomHeightRatio();
	            sPositionHeightRatios.append(position, ratio);
	            Log.d(TAG, "getPositionRatio:" + position + " ratio:" + ratio);
	        }
	        return ratio;
	    }
	  
		/**
		 * Shows the host activity's loading view, then asks AppServerMethods to drop the follow of
		 * idUser; the callback hides the view again when success is true and does not read data.
		 */
		private void removeFollow(final String idUser) {
			myContext.findViewById(R.id.loading).setVisibility(View.VISIBLE);
			AppServerMethods servermethod = new AppServerMethods();
			servermethod.removeFollow(myContext, idUser, new AppServerMethods.OnFinishListener() {
					@Override
					public void onData(boolean success, String data) {

							if (success) {
								myContext.findViewById(R.id.loading).setVisibility(View.GONE);
							}
					}
			});	
		
		}
	  
		/**
		 * Same steps as removeFollow, but calls addFollow on the server.
		 */
		private void addFollow(final String idUser) {
			myContext.findViewById(R.id.loading).setVisibility(View.VISIBLE);
			AppServerMethods servermethod = new AppServerMethods();
			servermethod.addFollow(myContext, idUser, new AppServerMethods.OnFinishListener() {
					@Override
					public void onData(boolean success, String data) {

							if (success) {
								myContext.findViewById(R.id.loading).setVisibility(View.GONE);
							}
					}
			});	
		
		}
		
		/**
		 * Opens ShowDares with categoryID "0" and the user's ID passed in categoryText;
		 * getContext() is the Activity given to the constructor, so the activity starts on its
		 * task.
		 */
		private void goToUser(String idUser){
    		Intent i = new Intent(getContext(), ShowDares.class);
            Bundle b = new Bundle();
            b.putString("categoryID", "0");
            b.putString("categoryText", idUser);
            i.putExtras(b);
            getContext().startActivity(i);
            		
		}
	  
	  private double getRandomHeightRatio() {
	        return  1.0;
	    }
	  
	/**
	 * Holds a row's child views so that getView looks them up once per inflated row, not on every
	 * bind.
	 */
	static class ViewHolder {
		TextView txtName;
		TextView txtUserName;
		TextView txtFollowers;
		TextView txtSharedDares;
		TextView txtFollowing;
		TextView txtPreview;
		ImageView avatar;
		ImageView flag;
		Button btnfollow;
		LinearLayout panelTrophies;
	}
}
