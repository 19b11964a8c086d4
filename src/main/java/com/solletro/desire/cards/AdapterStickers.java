/*
 * Supplies the rows of a sticker picker. Each row loads one sticker image from its URL with Glide
 * and shows a loading spinner until the load succeeds or fails. The isGif flag given at
 * construction sets both the row layout and the crop mode for the adapter's whole life. Tapping a
 * sticker records an analytics event, hands the sticker URL back to the calling activity as its
 * result, and closes that activity.
 */
package com.solletro.desire.cards;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.solletro.desire.DesireApp;
import com.solletro.desire.R;
import com.solletro.desire.ShowStickers;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AdapterStickers extends ArrayAdapter<ShowStickers.StickersClass> {

    private final Activity myContext;
    private final LayoutInflater mLayoutInflater;
    private static final String TAG = "SampleAdapter";

    /**
     * Set only in the constructor. Because it never changes afterwards, every recycled convertView
     * was inflated from the same layout a fresh row would use.
     */
    private Boolean isGif = false;

    static class ViewHolder {
        ImageView sticker;
    }

    public AdapterStickers(Activity context, int textViewResourceId, Boolean isGif) {
        super(context, textViewResourceId);
        this.myContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        this.isGif = isGif;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        ViewHolder holder;

        // A new row is inflated only when no recycled view is offered. The holder is stored in the
        // view's tag so later binds of the same view can fetch it.
        if (v == null) {

            if(isGif) {
                v = mLayoutInflater.inflate(R.layout.list_item_img_gif, parent, false);
            } else  {
                v = mLayoutInflater.inflate(R.layout.list_item_img, parent, false);
            }
            holder = new ViewHolder();
            v.setTag(holder);
        }
        else {
            holder = (ViewHolder) v.getTag();
        }

        // The sticker's imageUrl is both loaded into the row and returned to the caller on tap.
        final ShowStickers.StickersClass item = getItem(position);
        final ImageView image = v.findViewById(R.id.sticker) ;

        final ProgressBar progressBar = v.findViewById(R.id.loading);
        // The spinner is made visible on every bind, since a recycled row may still have it hidden
        // from its previous image's load.
        progressBar.setVisibility(View.VISIBLE);

        holder.sticker = v.findViewById(R.id.sticker) ;

        // GIF rows are cropped to fill the cell, while static stickers are scaled to fit whole
        // inside it.
        RequestOptions options ;
        if(isGif) {
            options = new RequestOptions().centerCrop();
        } else {
            options = new RequestOptions().centerInside();
        }

        try {
            Glide.with(myContext)
                    .load(item.imageUrl)
                    .apply(options)
                    .listener(new RequestListener<Drawable>() {
                        // Both callbacks hide the spinner and return false, so Glide still goes on
                        // to deliver the loaded image, or its error handling, to the target.
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                            try {
                                if (progressBar != null) {progressBar.setVisibility(View.GONE);}
                            } catch (Exception ex) {

                            }
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            try {
                                if (progressBar != null) {progressBar.setVisibility(View.GONE);}
                            } catch (Exception ex) {

                            }
                            return false;
                        }
                    })
                    .into(holder.sticker);
        } catch (Exception ex) {
            // An exception while starting the load is only logged, and the row is still returned
            // with its spinner visible.
            Log.e("GLIDE", ex.getMessage());
        }

        // A new listener replaces the old one on each bind, so a recycled view always sends the
        // sticker at its current position.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get tracker.
                Tracker t = ((DesireApp) myContext.getApplication()).getTracker(DesireApp.TrackerName.APP_TRACKER);
                // Build and send an Event.
                t.send(new HitBuilders.EventBuilder().setCategory("Stickers").setAction("SendSticker").build());


                // The value passed back under the "image" key is the sticker URL.
                // Reuses the intent that started this activity, so its original extras go back
                // along with "image".
                Intent intent = myContext.getIntent();
                intent.putExtra("image", item.imageUrl);
                // RESULT_OK and the intent go to whichever activity started this one for a result,
                // and finish() then closes the picker.
                myContext.setResult(Activity.RESULT_OK, intent);
                myContext.finish();

            }
        });

        return v;
    }

}
