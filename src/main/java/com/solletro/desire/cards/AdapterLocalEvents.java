/*
 * Binds each local event to a recycled list row, with one of two layouts chosen by the item's type
 * string. "tickets" rows show a calendar block parsed from start_time and the description. "diner"
 * rows show a star image, a review count and a tappable link image. For either type the row builds
 * an invitation text by filling placeholders in a string resource. A tap on the row panel passes
 * that text and the event's fields in a Bundle to ConfirmSendDareActivity, unless the registration
 * check sends the user to a dialog that closes the host activity.
 */
package com.solletro.desire.cards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.solletro.desire.ShowLocalEvents;
import com.solletro.desire.common.XMLParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * Adapter over LocalEventsClass items. Each row comes from list_item_localevent, whatever layout
 * id is given to the constructor.
 */
public class AdapterLocalEvents extends ArrayAdapter<ShowLocalEvents.LocalEventsClass> {

    private static final String TAG = "SampleAdapter";
    private static final SparseArray<Double> sPositionHeightRatios = new SparseArray<>();
    private final LayoutInflater mLayoutInflater;
    private final Activity myContext;
    private final Random mRandom;
    /**
     * Both typefaces are loaded from assets once per adapter in the constructor and reused for
     * every row bound.
     */
    private Typeface lightTypeFace = null;
    private Typeface oswald=null;

    /**
     * The resource id is only handed to the ArrayAdapter superclass; getView inflates its own
     * layout.
     */
    public AdapterLocalEvents(Activity context, int resource) {
        super(context, resource);
        this.myContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mRandom = new Random();
        lightTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        oswald = Typeface.createFromAsset(context.getAssets(), "fonts/oswald.bold.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its view lookups are cached in a ViewHolder stored as the
        // view's tag; recycled rows reuse that holder. Because rows are reused, each branch below
        // resets every view it shows, hides or fills.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_item_localevent, parent, false);
            holder = new ViewHolder();
            holder.panel = convertView.findViewById(R.id.panel_content);
            holder.sticker = convertView.findViewById(R.id.sticker);
            holder.yelplogo = convertView.findViewById(R.id.yelplogo);
            holder.txtW = convertView.findViewById(R.id.txt_text_w);
            holder.txtM = convertView.findViewById(R.id.txt_text_m);
            holder.txtD = convertView.findViewById(R.id.txt_text_d);
            holder.txtTitle = convertView.findViewById(R.id.txt_title);
            holder.txtVenue = convertView.findViewById(R.id.txt_venue);
            holder.txt_review_count = convertView.findViewById(R.id.txt_review_count);
            holder.txt_categories = convertView.findViewById(R.id.txt_categories);
            holder.rating = convertView.findViewById(R.id.rating);
            holder.calendarDay = convertView.findViewById(R.id.calendarday);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Log.d(TAG, "getView position:" + position + " h:" + 0.0);
        ShowLocalEvents.LocalEventsClass event = getItem(position);
        holder.txtTitle.setText(event.title);
        holder.txtVenue.setText(event.venue_name);

        String whenDate = event.start_time;
        Date dateWhen = null;
        // start_time must match this pattern exactly. Any parse failure is swallowed, leaving
        // dateWhen null, which blanks the calendar texts and the date in the invitation.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        holder.txtTitle.setTypeface(lightTypeFace);
        holder.txtVenue.setTypeface(lightTypeFace);
        holder.txtM.setTypeface(lightTypeFace);
        holder.txtD.setTypeface(oswald);
        holder.txtW.setTypeface(lightTypeFace);
        holder.txt_categories.setTypeface(lightTypeFace);
        holder.txt_review_count.setTypeface(lightTypeFace);


        String eventToInvite = "";
        // The type is compared to "tickets" and "diner"; any other value skips both branches and
        // leaves eventToInvite empty.
        if (event.type.equals("tickets")) {
            if (whenDate != "") {
                try {
                    dateWhen = formatter.parse(whenDate);
                } catch (Exception e) {
                }
            }
            holder.calendarDay.setVisibility(View.VISIBLE);
            if (dateWhen != null) {
                // The day is printed as two digits, the month as a short name and the weekday as a
                // full name, all in the device's default locale.
                holder.txtD.setText(DateFormat.format("dd", dateWhen));
                holder.txtM.setText(DateFormat.format("MMM", dateWhen));
                holder.txtW.setText(DateFormat.format("EEEE", dateWhen));
            } else {
                holder.txtD.setText("");
                holder.txtM.setText("");
                holder.txtW.setText("");
            }
            // Ticket rows hide the star image and the link image and put the description in the
            // categories line.
            holder.rating.setVisibility(View.GONE);
            holder.txtVenue.setText(event.venue_name);
            holder.txt_review_count.setText("");
            holder.yelplogo.setVisibility(View.GONE);
            holder.txt_categories.setText(event.description);


            String dateText = "";
            // When parsing failed, dateText stays empty, so the _DATE_ placeholder is replaced by
            // nothing.
            if (dateWhen != null) dateText = DateFormat.format("EEEE, d MMMM", dateWhen).toString();
            // String.replace swaps every occurrence of each placeholder, so the template may
            // repeat _EVENT_, _VENUE_ or _DATE_.
            eventToInvite = myContext.getString(R.string.events);
            eventToInvite = eventToInvite.replace("_EVENT_", event.title);
            eventToInvite = eventToInvite.replace("_VENUE_", event.venue_name);
            eventToInvite = eventToInvite.replace("_DATE_", dateText);

        } else {
            // Diner rows hide the calendar, use the venue line for the description and the
            // categories line for the address.
            if (event.type.equals("diner")) {
                holder.calendarDay.setVisibility(View.GONE);
                holder.txtD.setText("");
                holder.txtM.setText("");
                holder.txtW.setText("");
                holder.rating.setVisibility(View.VISIBLE);
                holder.txtVenue.setText(event.description);
                // For example, a review_count of 12 shows "12 reviews".
                holder.txt_review_count.setText(event.review_count + " reviews");
                holder.yelplogo.setVisibility(View.VISIBLE);
                holder.txt_categories.setText(event.venue_address);


                eventToInvite = myContext.getString(R.string.eventsdiner);
                eventToInvite = eventToInvite.replace("_EVENT_", event.title);
                // The diner template takes the address, not the venue name, for _VENUE_, and it
                // has no date placeholder.
                eventToInvite = eventToInvite.replace("_VENUE_", event.venue_address);
                final String urlToGo = event.external_link;
                // The browser listener is attached only when a link exists. An empty link removes
                // any click action a recycled row had.
                holder.yelplogo.setOnClickListener(null);
                // external_link must not be null here, since equals is called on it.
                if (!urlToGo.equals("")) {
                    holder.yelplogo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToGo));
                            getContext().startActivity(browserIntent);
                        }
                    });
                }

                // Only the exact strings "0", "1", "1.5" through "5" in half steps map to a
                // drawable. Values such as "4.0" or "0.5" leave resId at -1, and the image is cleared.
                int resId = -1;
                if (event.rating.equals("0"))
                    resId = getContext().getResources().getIdentifier("stars_small_0", "drawable", "com.solletro.desire");
                else if (event.rating.equals("1"))
                    resId = getContext().getResources().getIdentifier("stars_small_1", "drawable", "com.solletro.desire");
                else if (event.rating.equals("1.5"))
                    resId = getContext().getResources().getIdentifier("stars_small_1_half", "drawable", "com.solletro.desire");
                else if (event.rating.equals("2"))
                    resId = getContext().getResources().getIdentifier("stars_small_2", "drawable", "com.solletro.desire");
                else if (event.rating.equals("2.5"))
                    resId = getContext().getResources().getIdentifier("stars_small_2_half", "drawable", "com.solletro.desire");
                else if (event.rating.equals("3"))
                    resId = getContext().getResources().getIdentifier("stars_small_3", "drawable", "com.solletro.desire");
                else if (event.rating.equals("3.5"))
                    resId = getContext().getResources().getIdentifier("stars_small_3_half", "drawable", "com.solletro.desire");
                else if (event.rating.equals("4"))
                    resId = getContext().getResources().getIdentifier("stars_small_4", "drawable", "com.solletro.desire");
                else if (event.rating.equals("4.5"))
                    resId = getContext().getResources().getIdentifier("stars_small_4_half", "drawable", "com.solletro.desire");
                else if (event.rating.equals("5"))
                    resId = getContext().getResources().getIdentifier("stars_small_5", "drawable", "com.solletro.desire");
                // getIdentifier returns 0 when no drawable has that name, so both 0 and -1 skip
                // decoding and clear the image.
                if (resId > 0) {
                    Bitmap bm = BitmapFactory.decodeResource(getContext().getResources(), resId);
                    holder.rating.setImageBitmap(bm);
                } else holder.rating.setImageDrawable(null);
            }
        }
        // A non-empty imageUrl is loaded by Glide at its original size, fit-centered, with a
        // cross-fade. An empty one hides the image view.
        if (!event.imageUrl.equals("")) {

            RequestOptions options = new RequestOptions().fitCenter().override(Target.SIZE_ORIGINAL);

            Glide.with(myContext)
                    .load(event.imageUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(options)
                    .into(holder.sticker);

            holder.sticker.setVisibility(View.VISIBLE);
        } else holder.sticker.setVisibility(View.GONE);


        // Copied into a final local so the anonymous click listener can capture the value built
        // for this row.
        final String finalEventToInvite = eventToInvite;
        // The listener is replaced on every bind, so a recycled row always opens the event it
        // currently shows.
        holder.panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An unregistered user gets a dialog whose OK button finishes the host activity;
                // the return skips the navigation below.
                if (XMLParser.isFakeRegister(v.getContext())) {
                    new AlertDialog.Builder(v.getContext())
                            .setTitle(myContext.getString(R.string.app_name))
                            .setMessage(myContext.getString(R.string.registerfirst))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    myContext.finish();
                                }
                            }).show();
                    return;
                }
                Intent nextActivity = new Intent(myContext, ConfirmSendDareActivity.class);
                Bundle bundle = new Bundle();
                // Every event is sent with the same fixed id "0" and points "25".
                bundle.putString("dareID", "0");
                bundle.putString("dareTitle", event.title);
                bundle.putString("dareText", finalEventToInvite);
                bundle.putString("darePoints", "25");
                bundle.putString("headerImg", event.imageUrl);
                // The location falls back from the address to the venue name and then to an empty
                // string. For example, an empty address and the venue name "Hall" gives "Hall".
                if (!event.venue_address.equals(""))
                    bundle.putString("location", event.venue_address);
                else {
                    if (!event.venue_name.equals(""))
                        bundle.putString("location", event.venue_name);
                    else
                        bundle.putString("location", "");
                }

                // Only ticket events pass their external link on. A diner's link is reachable only
                // through the link image's own listener.
                if (event.type.equals("tickets"))
                    bundle.putString("url", event.external_link);
                else
                    bundle.putString("url", "");
                nextActivity.putExtras(bundle);
                myContext.startActivity(nextActivity);
            }
        });

        return convertView;
    }

    /**
     * Caches the row's child views so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        RelativeLayout panel;
        TextView txtTitle;
        TextView txtVenue;
        TextView txt_review_count;
        TextView txt_categories;
        LinearLayout calendarDay;
        TextView txtW;
        TextView txtM;
        TextView txtD;
        ImageView sticker;
        ImageView rating;
        ImageView yelplogo;
    }

}
