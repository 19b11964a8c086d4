/*
 * Binds anniversary items to list rows for an ArrayAdapter-backed list. Each row shows the title,
 * the day, a short month name, the year and the number of whole days between that date and now.
 * Rows are recycled through a ViewHolder kept in the view's tag. The two typefaces are loaded once
 * in the constructor and reused on every bind.
 */
package com.solletro.desire.cards;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solletro.desire.R;
import com.solletro.desire.ShowAnniversaries;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class AdapterAnniversarie extends ArrayAdapter<ShowAnniversaries.AnniversaryClass> {
    private final Activity myContext;
    private final Random mRandom;
    private static final SparseArray<Double> sPositionHeightRatios = new SparseArray<Double>();
    private final LayoutInflater mLayoutInflater;
    private static final String TAG = "SampleAdapter";
    private Typeface lightTypeFace = null;
    private Typeface oswald = null;

    public AdapterAnniversarie(Activity context, int resource) {
        super(context, resource);
        myContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mRandom = new Random();
        // Both fonts are read from the app's assets when the adapter is built, so a missing font
        // file fails here and not during scrolling.
        AssetManager assets = myContext.getAssets();
        lightTypeFace = Typeface.createFromAsset(assets, "fonts/Roboto-Light.ttf");
        oswald = Typeface.createFromAsset(assets, "fonts/oswald.bold.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder vh;
        // A null convertView means no row can be reused: inflate one, look up its children once,
        // and store them in the tag so later binds skip findViewById.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_item_anniversary, parent, false);
            vh = new ViewHolder();
            vh.panel = convertView.findViewById(R.id.panel_content);
            vh.txtY = convertView.findViewById(R.id.txt_year);
            vh.txtM = convertView.findViewById(R.id.txt_month);
            vh.txtD = convertView.findViewById(R.id.txt_day);
            vh.txtDaysAgo = convertView.findViewById(R.id.txt_daysago);
            vh.txtTitle = convertView.findViewById(R.id.txt_title);
            vh.moreButton = convertView.findViewById(R.id.more_button);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }


        Log.d(TAG, "getView position:" + position + " h:" + 0.0);

        final ShowAnniversaries.AnniversaryClass anniversary = getItem(position);



        vh.txtTitle.setText(anniversary.title);
        vh.txtTitle.setTypeface(lightTypeFace);

        vh.txtM.setTypeface(oswald);
        vh.txtD.setTypeface(oswald);
        vh.txtY.setTypeface(oswald);
        vh.txtDaysAgo.setTypeface(oswald);

        // Months
        Calendar c = Calendar.getInstance();
        // Avoid rolling into the next month when today's day does not exist in the target month
        c.set(Calendar.DAY_OF_MONTH, 1);
        // Month strings are 1-based and Calendar months are 0-based, so "3" becomes index 2 and
        // formats as "Mar" in an English locale; a non-numeric string throws
        // NumberFormatException.
        c.set(Calendar.MONTH, Integer.parseInt(anniversary.month) - 1);
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");
        String monthName = monthFormat.format(c.getTime());


        // Starts from the current instant, so the time of day of now is carried into the
        // anniversary date. The fields are resolved leniently only at getTime, so 29 February of a
        // non-leap year becomes 1 March.
        Calendar dCal = Calendar.getInstance();
        dCal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(anniversary.day));
        dCal.set(Calendar.MONTH, Integer.parseInt(anniversary.month) - 1);
        dCal.set(Calendar.YEAR, Integer.parseInt(anniversary.year));
        final Date date = dCal.getTime();
        Date now = new Date();
        long diff = now.getTime() - date.getTime();
        // TimeUnit.DAYS.convert truncates toward zero: a date 10 days and 20 hours back gives
        // "10", and a date later than now gives a negative count.
        String daysAgo = String.valueOf(TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS));


        vh.txtD.setText(anniversary.day);
        vh.txtM.setText(monthName);
        vh.txtY.setText(anniversary.year);
        vh.txtDaysAgo.setText(daysAgo);


        // The listener is set on every bind because a recycled row may still hold one from an
        // earlier position.
        vh.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vh.moreButton.showContextMenu();
            }
        });

        return convertView;
    }

    static class ViewHolder {
        TextView txtTitle, txtY, txtM, txtD, txtDaysAgo;
        ImageButton moreButton;
        RelativeLayout panel;
    }

}
