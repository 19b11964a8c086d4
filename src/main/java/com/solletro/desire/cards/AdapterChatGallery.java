/*
 * Shows gallery images as 200x200 center-cropped thumbnails, opens a fullscreen view on tap, and
 * deletes an image after a yes/no confirmation. A successful server delete sets the app-wide
 * redrawChat flag and restarts the host activity with its own intent, so the gallery reloads. Rows
 * are recycled through convertView, and the ViewHolder is kept in the view's tag.
 */
package com.solletro.desire.cards;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.solletro.desire.DesireApp;
import com.solletro.desire.R;
import com.solletro.desire.ShowChatGallery;
import com.solletro.desire.common.AppServerMethods;

public class AdapterChatGallery  extends ArrayAdapter<ShowChatGallery.ChatGalleryClass> {

	 private static final String            TAG = "SampleAdapter";

	    
	  private final LayoutInflater           mLayoutInflater;
	  private Typeface lightTypeFace = null;
	  /**
	   * The Activity is kept so removeImage can finish and restart it.
	   */
	  private Activity myContext;
	  
	  public AdapterChatGallery(Activity context, int textViewResourceId) {
	      super(context, textViewResourceId);

	      this.myContext = context;

	      mLayoutInflater = LayoutInflater.from(context);
	      lightTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");    
	  }

	  /**
	   * Same fullscreen viewer as the chat rows, but any exception while building or showing the
	   * dialog is swallowed, so a failure simply shows nothing.
	   */
	  public void showFullImage( final Context context, final String imgToDisplay){
		  try {
			final Dialog imageDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			imageDialog.setContentView(R.layout.image_view_fullscreen);
			imageDialog.setCancelable(true);

			ImageView imageStore = imageDialog.findViewById(R.id.bannerStore);
	        RequestOptions options = new RequestOptions()
		            .fitCenter()
		            .override(Target.SIZE_ORIGINAL);
			// Using the application context means the load is not tied to this activity's
			// lifecycle.
			Glide.with(myContext.getApplicationContext())
				.load(imgToDisplay)
				.transition(DrawableTransitionOptions.withCrossFade())
				.apply(options)
				.into(imageStore);
			
			imageStore.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v)
			    {
			    	imageDialog.dismiss();
			    }
			});
			
			imageDialog.show();
		  } catch (Exception e) {
			  
		  }
	}
	/**
	 * Asks the server to delete the image with the given ID; the list is refreshed only through
	 * the activity restart below.
	 */
	public void removeImage(final Context context, final String imageID){
		
		AppServerMethods serverMethod = new AppServerMethods();
	    
	    serverMethod.removeImage(context, imageID, new AppServerMethods.OnFinishListener() {
	        
			@Override
			public void onData(boolean result, String data) {
		    	// On a false result nothing changes on screen.
		    	if (result) {
					// reload the gallery and let the chat redraw
					DesireApp.getInstance().redrawChat = true;
				    myContext.finish();
				    // finish followed by startActivity with the same intent recreates the gallery
				    // screen, so it reloads its list.
				    myContext.startActivity(myContext.getIntent());
		    	}
			}
		});
	  }
	  static class ViewHolder {
	      ImageView sticker;
	      RelativeLayout panel;
	      ImageButton deleteImage;
	  }
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	      final View itemView;
	      final ShowChatGallery.ChatGalleryClass galleryImage = getItem(position);
		  ViewHolder vh;

	      // Inflates and tags a new row only when the list has none to recycle; otherwise the
	      // holder is read back from the tag.
	      if (convertView == null) {
		      // if it's not recycled, initialize some attributes
	    	  itemView = mLayoutInflater.inflate(R.layout.list_item_imagegallery, parent, false);

	          vh = new ViewHolder();
	          vh.sticker = itemView.findViewById(R.id.sticker);
	          vh.panel = itemView.findViewById(R.id.panel_content);
	          vh.deleteImage = itemView.findViewById(R.id.deleteImage);
	          itemView.setTag(vh);
	      } else {
	          itemView = convertView;
	          vh = (ViewHolder) convertView.getTag();
	      }
	      
	      Log.d(TAG, "getView position:" + position + " h:" + 0.0);

		  // if Image
		  if (!galleryImage.imageUrl.equals("")) {
			  vh.sticker.setVisibility(View.VISIBLE);
			  RequestOptions options = new RequestOptions()
					  .centerCrop()
					  // use this to specify an image resolution to load.
					  .override(200, 200);
			  final ViewHolder finalVh = vh;
				  	Glide.with(myContext.getApplicationContext())
						  .load(galleryImage.imageUrl)
						  .transition(DrawableTransitionOptions.withCrossFade())
						  .apply(options)
					     .listener(new RequestListener<Drawable>() {
                               @Override
					            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
					           // show the delete button once the picture is loaded
							finalVh.deleteImage.setVisibility(View.VISIBLE);
							// Returning false lets Glide still set the drawable into the
							// thumbnail.
							return false;
					}
                               @Override
					    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
					// A failed load leaves the delete button in whatever state it already has.
					return false;
					}})
						.into(vh.sticker);

			  // click event
			  vh.sticker.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(final View view) {
						showFullImage(view.getContext(), galleryImage.imageUrl);
					}
				});
			  // click event
			  vh.deleteImage.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(final View view) {
			    		new AlertDialog.Builder(view.getContext())
			    	      .setMessage(view.getContext().getString(R.string.reallyDelete))
			    	      .setCancelable(false)
			    	      .setPositiveButton(view.getContext().getString(R.string.YES), new DialogInterface.OnClickListener() {
			    	      @Override
			    	      public void onClick(DialogInterface dialog, int id) {
			                	// Deletion goes by the image's ID, not its URL.
			                	removeImage(view.getContext(), galleryImage.ID);
			    	     }
			    	     })
			    	     .setNegativeButton(view.getContext().getString(R.string.NO), null)
			    	     .show();
					}
				});
		  } else {
			  vh.sticker.setVisibility(View.GONE);
			  vh.deleteImage.setVisibility(View.GONE);
		  }

	      return itemView;
	  }

	}
