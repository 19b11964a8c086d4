/*
 * Renders chat messages as list rows. For each message it decides from the text whether the row
 * shows plain text, an image loaded with Glide, or an audio clip with play and stop buttons. Every
 * row is inflated anew and rebuilt from the message's fields, so state that must survive a redraw,
 * such as audioStatus and audioRead, lives on the message items. One MediaPlayer held by the
 * adapter serves all audio rows. Pressing play releases it, resets every item to not prepared and
 * builds a fresh player, whose prepared, completion and error callbacks update the item and call
 * notifyDataSetChanged. Owners call releasePlayer when the screen goes away.
 */
package com.solletro.desire.cards;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.solletro.desire.ChatActivity;
import com.solletro.desire.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

/**
 * getView inflates its own layouts, so the textViewResourceId given to super does not decide how a
 * row looks.
 */
public class AdapterChat  extends ArrayAdapter<ChatActivity.ChatClass> {

	private static final String            TAG = "SampleAdapter";
	private final Activity myContext;
	private final LayoutInflater           mLayoutInflater;
	private final Random                   mRandom;
	private Typeface lightTypeFace = null;
	private static final SparseArray<Double> sPositionHeightRatios = new SparseArray<Double>();
	/**
	 * Shared by every audio row; it is replaced on each play press and is null after
	 * releasePlayer.
	 */
	private MediaPlayer mediaPlayer = null;
	private static final String MEDIA_PREPARED = "PREPARED";
	
	public AdapterChat(Activity context, int textViewResourceId) {
	    super(context, textViewResourceId);

	    myContext = context;
	    mLayoutInflater = LayoutInflater.from(context);
	    mRandom = new Random();
		// Loaded once here and applied to the text and date views of every row.
		lightTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
		
		mediaPlayer = new MediaPlayer();
	}

	/** Releases the shared player when the chat screen is destroyed. */
	public void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			// Nulling it lets the play handler's null check skip a second release.
			mediaPlayer = null;
		}
	}
	/**
	 * Opens the image in a fullscreen dialog at its original size, scaled to fit; tapping the
	 * image or pressing back closes it.
	 */
	public void showFullImage( final Context context, final String imgToDisplay){
		final Dialog imageDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		imageDialog.setContentView(R.layout.image_view_fullscreen);
		imageDialog.setCancelable(true);

		ImageView imageStore = imageDialog.findViewById(R.id.bannerStore);
	    RequestOptions options = new RequestOptions()
	            .fitCenter()
	            .override(Target.SIZE_ORIGINAL);
		Glide.with(myContext)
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
	}

	  /**
	   * Holds one row's views so the listeners built in getView can reach them; a new holder is
	   * made for each row.
	   */
	  static class ViewHolder {
	      TextView txtLineText;
	      TextView txtDateTime;
	      ImageView sticker;
	      ProgressBar pb;
	      ProgressBar sendingLoading;
	      LinearLayout panel;
			ImageView playaudio;
			ImageView stopaudio;
	  }

	  /**
	   * Marks every item not prepared, so after the redraw no row shows a spinner or a stop icon.
	   * It does not touch the player itself; the play handler stops and releases that first.
	   */
	  private void stopAllAudios() {
			for (int i=0;i<getCount(); i++) {
				ChatActivity.ChatClass item = getItem(i);
				item.audioStatus = item.AUDIO_STATUS_NOT_PREPARED;
			}
			this.notifyDataSetChanged();
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	      final View itemView;
	      Boolean isImage = false;
	      Boolean isAudio = false;
	      final ChatActivity.ChatClass chatMessage = getItem(position);
	      final ViewHolder vh;

	      // When isMe is true the list_item_chat_partner layout is used, otherwise
	      // list_item_chat_me.
	      if (chatMessage.isMe) {
	    	  itemView = mLayoutInflater.inflate(R.layout.list_item_chat_partner, parent, false);
	      } else {
	    	  itemView = mLayoutInflater.inflate(R.layout.list_item_chat_me, parent, false);
	      }
          vh = new ViewHolder();
          vh.panel = itemView.findViewById(R.id.panel_content);
          vh.sticker = itemView.findViewById(R.id.sticker);
          vh.playaudio = itemView.findViewById(R.id.playaudio);
          vh.stopaudio = itemView.findViewById(R.id.stopaudio);
          vh.pb = itemView.findViewById(R.id.loading);
          vh.sendingLoading = itemView.findViewById(R.id.sendingLoading);
          vh.txtLineText = itemView.findViewById(R.id.txt_text);
          vh.txtDateTime = itemView.findViewById(R.id.txt_date);
          vh.sticker.setImageBitmap(null);// clear image, sometimes are previous images
          itemView.setTag(vh);

	      Log.d(TAG, "getView position:" + position + " h:" + 0.0);

	      String imgToDisplay = chatMessage.text;
	      vh.txtDateTime.setText(chatMessage.date);
	      vh.txtLineText.setText(imgToDisplay);
	      vh.txtLineText.setTypeface(lightTypeFace);
	      vh.txtDateTime.setTypeface(lightTypeFace);
	      // An empty date hides the date view; the row is freshly inflated, so there is no earlier
	      // GONE to undo.
	      if (chatMessage.date.equals("")) {
		      vh.txtDateTime.setVisibility(View.GONE);
	      }

			if (chatMessage.sendingLoading) {
				vh.sendingLoading.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the indicator's space, so the row does not
				// shift when sending ends.
				vh.sendingLoading.setVisibility(View.INVISIBLE);
			}

	      // an image message is a valid URL ending with an image extension
	      if(imgToDisplay.endsWith(".png") || imgToDisplay.endsWith(".gif") || imgToDisplay.endsWith(".jpg") || imgToDisplay.endsWith(".jpeg") ) {
	    	  isImage = true;
	    	  try {
	    		  URL url = new URL(imgToDisplay);
	    	  }
	    	  catch (MalformedURLException e) {
					isImage = false;
	    	  }
	    	  
	      }
	      // Stickers are images whose URL contains "sticker"; they get no fullscreen tap handler
	      // below.
	      Boolean isSticker = isImage && imgToDisplay.contains("sticker");

	      // an audio message is a valid URL ending with an audio extension
	      if(imgToDisplay.endsWith(".3gpp") || imgToDisplay.endsWith(".m4a") || imgToDisplay.endsWith(".mp3") || imgToDisplay.endsWith(".wav")
	    		  || imgToDisplay.endsWith(".mp4") ) {
	    	  try {
	    		  URL url = new URL(imgToDisplay);
	    		  // Set only after the parse succeeds, so a malformed audio link stays a text row.
	    		  // The image and audio suffix sets do not overlap, so a message cannot be both.
	    		  isAudio = true;
	    	  }
	    	  catch (MalformedURLException e) {
	    	  }
	      }
	      
	      // if Image
	      if (isImage == true) {
			  vh.panel.setBackgroundColor(Color.TRANSPARENT);
			vh.pb = itemView.findViewById(R.id.loading);
			vh.pb.setVisibility(View.GONE);
		      RequestOptions options = new RequestOptions()
		              .fitCenter()
		            .override(Target.SIZE_ORIGINAL);
			vh.sticker.setVisibility(View.VISIBLE);
			// images from Desire Games get the stored timestamp appended
			  String timeStamp = PreferenceManager.getDefaultSharedPreferences(this.myContext).getString("key_glide_timestamp", "none");
			  Boolean isDesireGames = chatMessage.text.contains("desire.games");
			  if (isDesireGames) {
				  imgToDisplay = imgToDisplay + "&timeStamp=" + timeStamp;
			  }
                  // Captured after the timestamp is appended, so the fullscreen view loads the
                  // same URL as the row.
                  final String finalImgToDisplay = imgToDisplay;
			try {
				final ProgressBar progressbar = vh.pb;
				Glide.with(myContext)
						.load(imgToDisplay)
						.transition(DrawableTransitionOptions.withCrossFade())
						.apply(options)
						.listener(new RequestListener<Drawable>() {
							@Override
							public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
								try {
									if (progressbar != null) {
										progressbar.setVisibility(View.GONE);
									}
								} catch (Exception ee) {
								}
								// Returning false lets Glide carry on with its normal failure
								// handling on the target; the listener only hides the spinner.
								return false;
							}
							@Override
							public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
								try {
									if (progressbar != null) {
										progressbar.setVisibility(View.GONE);
									}
								} catch (Exception ee) {
								}

								// Returning false lets Glide put the drawable into the sticker
								// view itself.
								return false;
							}
						})
						.into(vh.sticker);
			} catch (Exception e) {
			Log.e("GLIDE",String.valueOf(e.getMessage()));
			}
			vh.playaudio.setVisibility(View.GONE);
			vh.stopaudio.setVisibility(View.GONE);
		  	vh.txtLineText.setVisibility(View.GONE);
		  	if (!isSticker){
				vh.sticker.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View view) {
						showFullImage(myContext, finalImgToDisplay);
					}
				});
		  	}
	      } else if (isAudio == true) {
	  		vh.sticker.setVisibility(View.GONE);
			  vh.txtLineText.setVisibility(View.GONE);
			  vh.playaudio.setVisibility(View.VISIBLE);
			  vh.stopaudio.setVisibility(View.GONE);
			  final ImageView stopaudio = vh.stopaudio;
			  final ImageView playaudio = vh.playaudio;
        // A clip that was already heard shows its play icon at half opacity.
        if (chatMessage.audioRead) {
            vh.playaudio.setAlpha((float) 0.5);
        } else {
            vh.playaudio.setAlpha((float) 1.0);
        }
              final ProgressBar progressBarAudio = itemView.findViewById(R.id.loadingAudio);
      		// Maps the item's audioStatus to which of the spinner, play icon or stop icon shows;
      		// only PLAYING spins the stop icon with R.anim.spin.
      		if (chatMessage.audioStatus == chatMessage.AUDIO_STATUS_NOT_PREPARED) {
          	progressBarAudio.setVisibility(View.GONE);
              vh.playaudio.setVisibility(View.VISIBLE);
              vh.stopaudio.setVisibility(View.GONE);
              vh.stopaudio.clearAnimation();
            } else  if (chatMessage.audioStatus == chatMessage.AUDIO_STATUS_PREPARING) {
          	progressBarAudio.setVisibility(View.VISIBLE);
              vh.playaudio.setVisibility(View.GONE);
              vh.stopaudio.setVisibility(View.GONE);
              vh.stopaudio.clearAnimation();
            } else if (chatMessage.audioStatus == chatMessage.AUDIO_STATUS_PLAYING) {
              progressBarAudio.setVisibility(View.GONE);
              vh.playaudio.setVisibility(View.GONE);
              vh.stopaudio.setVisibility(View.VISIBLE);
      		  Animation spin=AnimationUtils.loadAnimation(myContext, R.anim.spin);
      		vh.stopaudio.startAnimation(spin);
            } else if (chatMessage.audioStatus == chatMessage.AUDIO_STATUS_STOPPED) {
          	progressBarAudio.setVisibility(View.GONE);
              vh.playaudio.setVisibility(View.VISIBLE);
              vh.stopaudio.setVisibility(View.GONE);
              vh.stopaudio.clearAnimation();
            }

			  vh.stopaudio.setOnClickListener(new View.OnClickListener() {
				  @Override
				  public void onClick(View view) {
	                  // Pauses rather than stops. The player stays as it is, but the next play
	                  // press replaces it anyway.
	                  chatMessage.audioStatus = chatMessage.AUDIO_STATUS_STOPPED;
	                  playaudio.setVisibility(View.VISIBLE);
	                  stopaudio.clearAnimation();
	                  stopaudio.setVisibility(View.GONE);
					  if (mediaPlayer.isPlaying()) {
						  mediaPlayer.pause();
					  }
}
			  });
			  vh.playaudio.setOnClickListener(new View.OnClickListener() {
				  @Override
				  public void onClick(View view) {
	                  if (mediaPlayer != null) {
			            	  if (mediaPlayer.isPlaying()) {
			                       mediaPlayer.stop();

			            	  }
	                       mediaPlayer.release();
	                  }
	                  // Runs before this item is set to PREPARING at the line further down; the
	                  // reverse order would let the reset overwrite it.
	                  stopAllAudios();
	                  mediaPlayer = null;
	                  mediaPlayer = new MediaPlayer();
	    		      mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
	    		    	    @Override
	    		    	    public boolean onError(MediaPlayer mediaplayer, int what, int extra) {
	    		                chatMessage.audioStatus = chatMessage.AUDIO_STATUS_NOT_PREPARED;
				                  playaudio.setVisibility(View.VISIBLE);
				                  stopaudio.setVisibility(View.GONE);
					              notifyDataSetChanged();
	                              // Returning true marks the error as handled, so MediaPlayer does
	                              // not also call the completion listener.
	                              return true;
	    		    	    }
	    		      });

	    		      mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	    		    	    @Override
	    		    	    public void onPrepared(MediaPlayer mediaplayer) {
		                        // Playback starts only once asynchronous preparation has finished.
		                        // The redraw then shows this row's spinning stop icon.
		                        chatMessage.audioStatus = chatMessage.AUDIO_STATUS_PLAYING;
	                            progressBarAudio.setVisibility(View.GONE);
	                            stopaudio.setVisibility(View.VISIBLE);
	    		    	        try { mediaplayer.start(); } catch (Exception e) { Log.e("AUDIO", String.valueOf(e.getMessage())); }
	    		    	        notifyDataSetChanged();
	    		    	    }
	    		      });
	    		      mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	    		    	  @Override
	    		    	  public void onCompletion(MediaPlayer mediaplayer) {
                              playaudio.setAlpha((float) 0.5);
	                          chatMessage.audioStatus = chatMessage.AUDIO_STATUS_STOPPED;
                              // Marking the clip read makes later redraws dim its play icon.
                              chatMessage.audioRead = true;
	                          playaudio.setVisibility(View.VISIBLE);
	                          stopaudio.setVisibility(View.GONE);
					          notifyDataSetChanged();
	    		    	  }
	    		      });
                      chatMessage.audioStatus = chatMessage.AUDIO_STATUS_PREPARING;
	    		      try {
		    			      mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			      		      // The message text, already checked to be an audio URL, is the
			      		      // stream source.
			      		      mediaPlayer.setDataSource(chatMessage.text);
					      stopaudio.setVisibility(View.GONE);
      					  playaudio.setVisibility(View.GONE);
		    		          progressBarAudio.setVisibility(View.VISIBLE);
                          	  notifyDataSetChanged();
	    		          // prepareAsync returns at once; onPrepared or onError fires later and
	    		          // drives the row's next state.
	    		          mediaPlayer.prepareAsync();
	    		      } catch (Exception e) {
	    		    	  Log.e("AUDIO", String.valueOf(e.getMessage()));
	    		    	  // If setting the source or preparing fails, the item goes back to not
	    		    	  // prepared so the play button returns after the redraw.
	    		    	  chatMessage.audioStatus = chatMessage.AUDIO_STATUS_NOT_PREPARED;
	    		    	  notifyDataSetChanged();
	    		      }
				  }
			  }); 
		  } else {
	          vh.playaudio.setVisibility(View.GONE);
	      	  vh.stopaudio.setVisibility(View.GONE);
	      	  // Plain text rows hide every media control and show only the message text.
	      	  vh.pb.setVisibility(View.GONE);
		      vh.txtLineText.setVisibility(View.VISIBLE);
		      vh.sticker.setVisibility(View.GONE);
	      }

	      return itemView;
	  }

}
