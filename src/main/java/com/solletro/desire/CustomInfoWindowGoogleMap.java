/*
 * Builds the inside of a map marker's info window from the marker's title and a snippet of fields
 * joined by "##", showing the dare text, its image and a button that opens ConfirmSendDareActivity
 * with those fields. getInfoWindow returns null, so the map keeps its default frame and asks
 * getInfoContents for the contents. Glide loads the image in the background, and its listener
 * shows the window again when the image arrives, because the map draws the returned view once as a
 * still image.
 */
package com.solletro.desire;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class CustomInfoWindowGoogleMap implements GoogleMap.InfoWindowAdapter {

    /**
     * Must be an Activity, since getInfoContents casts it to get the layout inflater.
     */
    private Context context;

    public CustomInfoWindowGoogleMap(Context ctx){
        context = ctx;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }


    @Override
    public View getInfoContents(final Marker marker) {

        View view = ((Activity)context).getLayoutInflater()
                .inflate(R.layout.map_dare_info, null);

        final TextView title = view.findViewById(R.id.text);
        final ImageView img = view.findViewById(R.id.img);
        Button btn = view.findViewById(R.id.send_button);

        Typeface lightFont = Typeface.createFromAsset(context.getAssets(),  "fonts/Roboto-Light.ttf");
        title.setTypeface(lightFont);

        RequestOptions options = new RequestOptions()
                .centerCrop()
                .override(Target.SIZE_ORIGINAL);
        // Snippet format: id##points##image##text
        String details = marker.getSnippet();
        // With fewer than four fields, the text and image stay unset and the button gets no
        // listener, but the inflated view is still returned. Only the first four fields are read,
        // so any text after a further "##" is left out.
        final String[] dataArray = details.split("##");
        if (dataArray.length > 3) {
            final String dareTitle = marker.getTitle();
            final String dareID = dataArray[0];
            final String darePoints = dataArray[1];
            final String dareImg = dataArray[2];
            final String dareText = dataArray[3];

            // Texts longer than 300 characters are cut to the first 300 plus "...": a
            // 450-character text shows 303 characters, while the button still passes the full
            // text.
            String shortText = (dareText.length() > 300) ? dareText.substring(0, 300) + "..." : dareText;
            title.setText(dareTitle + "\n\n" + shortText);
            Glide.with(context)
                    .asBitmap()
                    .load(dataArray[2])
                    .apply(options)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // Re-show the info window so the loaded image is drawn; the re-shown
                            // window gets it from the memory cache, and is not re-shown again
                            if(dataSource != DataSource.MEMORY_CACHE && marker.isInfoWindowShown()) {
                                marker.hideInfoWindow();
                                marker.showInfoWindow();
                            }
                            return false;
                        }
                    })
                    .into(img);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Fills the extras that ConfirmSendDareActivity reads in onCreate; location
                    // and url go as empty strings.
                    Intent i = new Intent(context, ConfirmSendDareActivity.class);
                    Bundle b = new Bundle();

                    b.putString("dareID", dareID);
                    b.putString("dareTitle", dareTitle);
                    b.putString("dareText", dareText);
                    b.putString("darePoints", darePoints);
                    b.putString("headerImg", dareImg);
                    b.putString("location", "");
                    b.putString("url", "");
                    i.putExtras(b);
                    context.startActivity(i);
                }
        });
        }
            return view;
    }


}
