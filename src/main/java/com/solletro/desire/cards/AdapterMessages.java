/*
 * Binds message records to recycled list rows and turns a tap on a row into a server send. The tap
 * records an analytics event, blocks further taps, shows the text as a toast and checks
 * registration. It then vibrates and calls AppServerMethods.sendMessage. On success the XML reply
 * is read for a trophy. A trophy opens a dialog whose dismissal restarts StartActivity, and no
 * trophy finishes the host activity. On failure the row takes taps again.
 */
package com.solletro.desire.cards;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.solletro.desire.DesireApp;
import com.solletro.desire.R;
import com.solletro.desire.ShowMessages;
import com.solletro.desire.StartActivity;
import com.solletro.desire.common.AppServerMethods;
import com.solletro.desire.common.XMLParser;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Random;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Adapter over MessagesClass items. Each row comes from list_item_eloves, whatever layout id is
 * given to the constructor.
 */
public class AdapterMessages extends ArrayAdapter<ShowMessages.MessagesClass> {

    private static final String TAG = "SampleAdapter";
    private static final SparseArray<Double> sPositionHeightRatios = new SparseArray<>();
    private final LayoutInflater mLayoutInflater;
    private final Activity myContext;
    private final Random mRandom;
    private Typeface lightTypeFace = null;

    /**
     * The resource id only goes to the superclass; the typeface is loaded from assets once and
     * shared by all rows.
     */
    public AdapterMessages(Activity context, int resource) {
        super(context, resource);
        this.myContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mRandom = new Random();

        lightTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");

    }

    /**
     * The dialog cannot be cancelled with back or outside taps, so the collect button is the only
     * way to dismiss it. Dismissal then starts StartActivity. The badge drawable is looked up by
     * name as "t" plus the id, so trophy 7 needs a drawable named t7. When none exists,
     * getIdentifier returns 0 and the layout's own image stays.
     */
    public void showNewThropy(int trophyId, String trophyTitle, String trophyInfo) {
        final Dialog rankDialog = new Dialog(myContext, R.style.FullHeightDialog);
        rankDialog.setContentView(R.layout.trophy_view_dialog);
        rankDialog.setCancelable(false);

        TextView txtTitle = rankDialog.findViewById(R.id.badge_title);
        txtTitle.setText(trophyTitle);

        TextView txtInfo = rankDialog.findViewById(R.id.badge_info);
        txtInfo.setText(trophyInfo);

        ImageView imgBadge = rankDialog.findViewById(R.id.badgeImage);
        int resId = myContext.getResources().getIdentifier("t" + trophyId, "drawable", "com.solletro.desire");
        if (resId > 0) {
            Bitmap bm = BitmapFactory.decodeResource(myContext.getResources(), resId);
            imgBadge.setImageBitmap(bm);
        }
        rankDialog.setCancelable(false);

        rankDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                Intent nextActivity = new Intent(myContext, StartActivity.class);
                Bundle bundle = new Bundle();
                // goToTab is set to -1 for the started StartActivity.
                bundle.putInt("goToTab", -1);
                nextActivity.putExtras(bundle);
                // CLEAR_TOP brings back an existing StartActivity in the task and removes the
                // activities above it.
                nextActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                myContext.startActivity(nextActivity);

            }
        });

        Button btnCollect = rankDialog.findViewById(R.id.rank_dialog_button);
        btnCollect.setText(myContext.getResources().getText(R.string.collect));
        btnCollect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rankDialog.dismiss();
            }
        });
        rankDialog.show();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_item_eloves, parent, false);
            holder = new ViewHolder();
            holder.sticker = convertView.findViewById(R.id.sticker);
            holder.txtLineText = convertView.findViewById(R.id.txt_text);
            holder.txtUsedTimes = convertView.findViewById(R.id.txt_usedtimes);
            holder.btn = convertView.findViewById(R.id.coinsButton);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The coins button is hidden on every bind, new or recycled.
        holder.btn.setVisibility(View.GONE);
        Log.d(TAG, "getView position:" + position + " h:" + 0.0);
        final ShowMessages.MessagesClass message = getItem(position);
        // usedTimes must hold a decimal integer; Integer.parseInt throws NumberFormatException
        // otherwise.
        int timesUsed = Integer.parseInt(message.usedTimes);

        // With no "when" text, the count is shown with locale grouping, so 12345 becomes "12,345"
        // in an English locale, followed by the timesmessages string.
        if (message.when.equals(""))
            holder.txtUsedTimes.setText(String.format("%,d", timesUsed) + " " + convertView.getResources().getText(R.string.timesmessages));
        else
            holder.txtUsedTimes.setText(message.when);
        holder.txtLineText.setText(message.text);
        holder.txtLineText.setTypeface(lightTypeFace);
        holder.txtUsedTimes.setTypeface(lightTypeFace);
        // the sticker image, when shown, takes the click instead of the text
        View clickTarget = holder.txtLineText;
        if (!message.imageUrl.equals("")) {

            RequestOptions options = new RequestOptions().fitCenter().override(Target.SIZE_ORIGINAL);

            Glide.with(myContext)
                    .load(message.imageUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(options)
                    .into(holder.sticker);
            holder.sticker.setVisibility(View.VISIBLE);
            // Clearing the text's listener keeps a recycled row from sending through both views
            // once the sticker takes the click.
            holder.txtLineText.setOnClickListener(null);
            clickTarget = holder.sticker;
        } else {
            holder.sticker.setVisibility(View.GONE);
        }
        clickTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker mTracker = ((DesireApp) myContext.getApplication()).getTracker(
                        DesireApp.TrackerName.APP_TRACKER);

                // Each tap records one analytics event with the Quickies category and the
                // SendQuickie action before anything else runs.
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Quickies")
                        .setAction("SendQuickie")
                        .build());

                // Disabling the tapped view stops repeat sends while the request is running. Only
                // the failure branch turns it back on.
                view.setClickable(false);
                Toast.makeText(myContext, message.text, Toast.LENGTH_LONG).show();
                // This check runs after the click is disabled and the toast is shown.
                if (XMLParser.isFakeRegister(view.getContext())) {
                    new AlertDialog.Builder(view.getContext())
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

                Vibrator vibrator = (Vibrator) view.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                // Vibrates for 500 ms, using the Vibrator system service.
                vibrator.vibrate(500);//miliseconds
                AppServerMethods sender = new AppServerMethods();
                // The result is delivered through onData. success chooses the branch, and result
                // holds the server's XML text when success is true.
                sender.sendMessage(myContext,
                        message.text,
                        message.ID,
                        new AppServerMethods.OnFinishListener() {
                            @Override
                            public void onData(boolean success, String result) {
                                // On failure the view takes taps again and the activity stays
                                // open.
                                if (success) {

                                    String trophyId = "";
                                    String trophyTitle = "";
                                    String trophyInfo = "";

                                    XMLParser parser = new XMLParser();
                                    Document doc = parser.getDomElement(result);

                                    // Each "desire" element overwrites the three values, so when
                                    // there are several, the last one's attributes win. With none,
                                    // trophyId stays empty and the activity finishes.
                                    NodeList nl = doc.getElementsByTagName("desire");
                                    for (int i = 0; i < nl.getLength(); i++) {
                                        Element e = (Element) nl.item(i);
                                        trophyId = e.getAttribute("trophyID");
                                        trophyTitle = e.getAttribute("title");
                                        trophyInfo = e.getAttribute("text");

                                    }
                                    // trophyID must be a decimal integer when present; otherwise
                                    // parseInt throws inside the callback.
                                    if (!trophyId.equals(""))
                                        showNewThropy(Integer.parseInt(trophyId), trophyTitle, trophyInfo);
                                    else {
                                        myContext.finish();
                                    }
                                } else {
                                    view.setClickable(true);
                                    Toast.makeText(myContext, myContext.getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

            }
        });
        return convertView;
    }

    /**
     * Ratios are cached per position in a static SparseArray shared by every instance of this
     * adapter. A stored 0.0, the lookup default, means "not yet set". Since getRandomHeightRatio
     * returns 1, the first call for a position stores and returns 1.0.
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

    private double getRandomHeightRatio() {
        return 1;
    }

    /**
     * Caches the row's child views so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        @SuppressWarnings("UnusedDeclaration")
        TextView txtLineText;

        @SuppressWarnings("UnusedDeclaration")
        TextView txtUsedTimes;
        ImageView sticker;

        Button btn;
    }
}
