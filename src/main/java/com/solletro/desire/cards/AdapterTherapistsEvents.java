/*
 * Binds rows of a list whose items are either a dated "tickets" event or a "diner" venue. getView
 * fills a cached ViewHolder and applies fonts. It shows a calendar block for events, or rating and
 * logo views for venues, loads the item image with Glide, and builds an invitation text from a
 * string resource template. Tapping a row either shows a dialog that closes the activity, when the
 * registration check reports a fake registration, or opens ConfirmSendDareActivity with the item
 * and invitation text in its extras.
 */
package com.solletro.desire.cards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.solletro.desire.ConfirmSendDareActivity;
import com.solletro.desire.R;
import com.solletro.desire.ShowTherapistsEvents;
import com.solletro.desire.common.XMLParser;

import java.util.Random;

public class AdapterTherapistsEvents extends ArrayAdapter<ShowTherapistsEvents.TherapistsEventsClass> {

    private final Activity myContext;
    private final LayoutInflater mLayoutInflater;
    private final Random mRandom;

    /**
     * Both typefaces are loaded from assets once, in the constructor, and reused for every row.
     */
    private Typeface lightTypeFace = null;
    private Typeface oswald = null;
    private static final SparseArray<Double> sPositionHeightRatios = new SparseArray<Double>();
    private static final String TAG = "SampleAdapter";

    static class ViewHolder {

        ImageView rating;
        RelativeLayout panel;
        ImageView sticker;
        TextView txtTitle;
        TextView txtVenue;
        TextView txtW;
        TextView txtM;
        TextView txtD;
        LinearLayout calendarDay;
        ImageView yelplogo;
        TextView txt_review_count;
        TextView txt_categories;
    }

    public AdapterTherapistsEvents(Activity context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.myContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mRandom = new Random();

        // Typeface.createFromAsset throws a RuntimeException when the font asset is absent, so a
        // missing font makes construction fail rather than a later bind.
        lightTypeFace = Typeface.createFromAsset(myContext.getAssets(), "fonts/Roboto-Light.ttf");
        oswald = Typeface.createFromAsset(myContext.getAssets(), "fonts/oswald.bold.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        ViewHolder holder;

        // Every subview is looked up once, when the row is inflated, and cached in the holder so
        // that recycled rows skip findViewById.
        if (v == null) {

            v = mLayoutInflater.inflate(R.layout.list_item_localevent, parent, false);
            holder = new ViewHolder();
            holder.panel = v.findViewById(R.id.panel_content);
            holder.sticker = v.findViewById(R.id.sticker);
            holder.yelplogo = v.findViewById(R.id.yelplogo);
            holder.txtW = v.findViewById(R.id.txt_text_w);
            holder.txtM = v.findViewById(R.id.txt_text_m);
            holder.txtD = v.findViewById(R.id.txt_text_d);
            holder.txtTitle = v.findViewById(R.id.txt_title);
            holder.txtVenue = v.findViewById(R.id.txt_venue);
            holder.txt_review_count = v.findViewById(R.id.txt_review_count);
            holder.txt_categories = v.findViewById(R.id.txt_categories);
            holder.rating = v.findViewById(R.id.rating);
            holder.calendarDay = v.findViewById(R.id.calendarday);

            v.setTag(holder);

        } else {
            holder = (ViewHolder) v.getTag();
        }

        double h = 0.0;
        Log.d(TAG, "getView position:" + position + " h:" + h);

        // item.type, item.imageUrl and, for diner items, item.link are compared with equals below,
        // so they must be non-null.
        final ShowTherapistsEvents.TherapistsEventsClass item = getItem(position);

        holder.txtTitle.setText(item.title);

        // Typefaces are reapplied on every bind, not only at inflation.
        holder.txtTitle.setTypeface(lightTypeFace);
        holder.txtVenue.setTypeface(lightTypeFace);
        holder.txtM.setTypeface(lightTypeFace);
        holder.txtD.setTypeface(oswald);
        holder.txtW.setTypeface(lightTypeFace);
        holder.txt_categories.setTypeface(lightTypeFace);
        holder.txt_review_count.setTypeface(lightTypeFace);


        String eventToInvite = "";

        // Types are matched exactly. An item whose type is neither "tickets" nor "diner" touches
        // none of the calendar, rating, logo, venue or category views, so they keep whatever a
        // recycled row last showed, and the invite text stays empty.
        if (item.type.equals("tickets")) {
            // Each branch resets the calendar, rating, logo, venue and category views that the
            // other branch fills, so a recycled row that switches type does not keep the other
            // type's values.
            holder.calendarDay.setVisibility(View.VISIBLE);

            // An event with no start_time has no date, and the calendar block stays empty.
            holder.txtD.setText(item.dateTime == null ? "" : DateFormat.format("dd", item.dateTime));

            // The three date fields show the day of the month as two digits, the abbreviated month
            // name and the full weekday name.
            holder.txtM.setText(item.dateTime == null ? "" : DateFormat.format("MMM", item.dateTime));

            holder.txtW.setText(item.dateTime == null ? "" : DateFormat.format("EEEE", item.dateTime));

            holder.rating.setVisibility(View.GONE);
            holder.txt_review_count.setText("");
            holder.yelplogo.setVisibility(View.GONE);
            holder.txtVenue.setText("");
            holder.txt_categories.setText(item.description);

            // The template's _EVENT_ marker becomes the title and _DATE_ is removed. For example,
            // a template "See _EVENT_ _DATE_" with the title "Jazz Night" gives "See Jazz Night ".
            eventToInvite = (myContext.getString(R.string.events)).replace("_EVENT_", item.title).replace("_DATE_", "");
        } else if (item.type.equals("diner")) {
            holder.calendarDay.setVisibility(View.GONE);
            holder.txtD.setText("");
            holder.txtM.setText("");
            holder.txtW.setText("");
            holder.rating.setVisibility(View.VISIBLE);
            holder.txtVenue.setText(item.description);
            holder.txt_categories.setText("");
            holder.yelplogo.setVisibility(View.VISIBLE);

            // The diner template has only its _EVENT_ marker replaced.
            eventToInvite = (myContext.getString(R.string.eventsdiner)).replace("_EVENT_", item.title);

            final String urlToGo = item.link;

            // item.link must be non-null. The logo gets a browser listener only when the link is
            // non-empty; otherwise a recycled row's listener is removed.
            holder.yelplogo.setOnClickListener(null);
            if (!urlToGo.equals("")) {
                holder.yelplogo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToGo));
                        getContext().startActivity(browserIntent);

                    }
                });
            }
        }

        // fitCenter scales the image to fit the view, and SIZE_ORIGINAL asks Glide to decode it at
        // its full source size rather than at the view's size.
        RequestOptions options = new RequestOptions()
                .fitCenter()
                .override(Target.SIZE_ORIGINAL);

        // An empty URL hides the image view instead of loading. The view is shown again only when
        // a later item bound to it has a URL.
        if (!item.imageUrl.equals("")) {

            Glide.with(myContext)
                    .load(item.imageUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(options)
                    .into(holder.sticker);

            holder.sticker.setVisibility(View.VISIBLE);
        } else {
            holder.sticker.setVisibility(View.GONE);
        }

        // The text is copied into a final local so the anonymous click listener can capture it.
        final String finalEventToInvite = eventToInvite;

        // The listener is replaced on each bind so a recycled row acts on the item it currently
        // shows.
        holder.panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Registration state is checked at click time, not at bind time, so a change takes
                // effect without rebinding.
                boolean isFake = XMLParser.isFakeRegister(v.getContext());
                if (isFake) {

                    new AlertDialog.Builder(v.getContext())
                            .setTitle(myContext.getString(R.string.app_name))
                            .setMessage(myContext.getString(R.string.registerfirst))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // OK closes the hosting activity, not only the dialog.
                                    myContext.finish();
                                }})
                            .show();

                } else {

                    Intent intent = new Intent(myContext, ConfirmSendDareActivity.class);
                    Bundle b = new Bundle();
                    // dareID and darePoints are the same constant strings for every row; only the
                    // title, invite text and header image vary by item.
                    b.putString("dareID", "0");
                    b.putString("dareTitle", item.title);
                    b.putString("dareText", finalEventToInvite);
                    b.putString("darePoints", "25");
                    b.putString("headerImg", item.imageUrl);
                    intent.putExtras(b);

                    myContext.startActivity(intent);
                }
            }
        });


        return v;
    }


}
