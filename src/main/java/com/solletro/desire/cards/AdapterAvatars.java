/*
 * Binds avatar IDs to list rows, each showing a drawable named "a" plus the ID. Tapping a row asks
 * the server to set that avatar through AppServerMethods. On success the app-wide avatar is stored
 * and the hosting activity finishes; on failure the loading indicator is hidden and an error toast
 * is shown. The ViewHolder and bitmap are instance fields, so each getView call overwrites vh.
 */
package com.solletro.desire.cards;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solletro.desire.DesireApp;
import com.solletro.desire.R;
import com.solletro.desire.common.AppServerMethods;

public class AdapterAvatars extends ArrayAdapter<String> {
    private final Activity myContext;
    private final LayoutInflater mLayoutInflater;
    private static final String TAG = "SampleAdapter";
    AdapterAvatars.ViewHolder vh;
    Bitmap bitmap;

    /**
     * The resource argument is only passed on to ArrayAdapter; rows are inflated from a fixed
     * layout in getView.
     */
    public AdapterAvatars(Activity context, int resource) {
        super(context, resource);
        myContext = context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_item_avatar, parent, false);

            vh = new AdapterAvatars.ViewHolder();
            vh.txtLineTitle = convertView.findViewById(R.id.txt_title);
            vh.badgeNew = convertView.findViewById(R.id.badgeNew);
            vh.iconpack = convertView.findViewById(R.id.iconpack);
            vh.panel = convertView.findViewById(R.id.panel_content);
            convertView.setTag(vh);
        } else {
            vh = (AdapterAvatars.ViewHolder) convertView.getTag();
        }

        // get data from the table by the ListAdapter
        final String avatarID = getItem(position);
        // The title is cleared on every bind, so a recycled row never keeps old text.
        vh.txtLineTitle.setText("");

        // set click listener
        vh.panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The progress bar belongs to the hosting activity's layout, not to the row, and
                // is shown while the request runs.
                final ProgressBar loadingAva = myContext.findViewById(R.id.loading);
                loadingAva.setVisibility(View.VISIBLE);
                AppServerMethods appServerMethods = new AppServerMethods();
                appServerMethods.setAvatar(myContext, avatarID, new AppServerMethods.OnFinishListener() {
                    @Override
                    public void onData(boolean success, String message) {
                        if (success) {
                            // The app-wide avatar changes and the activity closes only when the
                            // server reports success.
                            DesireApp.getInstance().myAvatar = avatarID;
                            myContext.finish();
                        }
                        else {
                            loadingAva.setVisibility(View.GONE);
                            Toast.makeText(myContext, R.string.error_connection, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });


        // getIdentifier looks the drawable up by name at run time, e.g. ID "7" resolves "a7". It
        // returns 0 when no such drawable exists, and then no image is set.
        int resID = myContext.getResources().getIdentifier("a" + avatarID, "drawable", "com.solletro.desire");
        if (resID > 0) {
            Bitmap bitmap = BitmapFactory.decodeResource(myContext.getResources(), resID);
            vh.iconpack.setImageBitmap(bitmap);
        }

        return convertView;
    }


    static class ViewHolder {
        TextView txtLineTitle;
        FrameLayout panel;
        ImageView badgeNew, iconpack;
    }

}
