/*
 * Lists shop items with a title, a description, a price button and an optional image, and handles
 * purchases. getView binds a recycled row and attaches a buy handler. The handler logs an
 * analytics event and then branches: unregistered users are asked to register, users with too few
 * coins are sent to CoinsActivity, and all others trigger AppServerMethods.buyShopItem. The coin
 * balance comes from the DesireApp singleton as a string, and the item price is the same string
 * shown on the button.
 */
package com.solletro.desire.cards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.solletro.desire.CoinsActivity;
import com.solletro.desire.DesireApp;
import com.solletro.desire.R;
import com.solletro.desire.ShowShop;
import com.solletro.desire.common.AppServerMethods;
import com.solletro.desire.common.XMLParser;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Random;

public class AdapterShop  extends ArrayAdapter<ShowShop.ShopClass> {

    private static final String TAG = "SampleAdapter";
    private final Random mRandom;
    private final LayoutInflater mLayoutInflater;

    /**
     * Static, so every AdapterShop instance shares it; it maps a list position to a height ratio
     * cached by getPositionRatio.
     */
    private static final SparseArray<Double> sPositionHeightRatios = new SparseArray<Double>();
    private Typeface lightTypeFace = null;

    static class ViewHolder {
        ImageView sticker;
        TextView txtLineText;
        TextView txtDescription;
        Button buttonBuy;

    }

    private final Activity myContext;

    public AdapterShop(Activity context, int textViewResourceId) {
        super(context, textViewResourceId);
        myContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mRandom = new Random();

        lightTypeFace = Typeface.createFromAsset(context.getAssets(),
                "fonts/Roboto-Light.ttf");

    }

    @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        // A null convertView means a new row is inflated and its four views are looked up once.
        // Recycled rows get the holder back from their tag.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_item_shop, parent, false);
            holder = new ViewHolder();

            holder.sticker = convertView.findViewById(R.id.sticker);
            holder.txtLineText = convertView.findViewById(R.id.txt_text);
            holder.txtDescription = convertView.findViewById(R.id.txt_usedtimes);
            holder.buttonBuy = convertView.findViewById(R.id.coinsButton);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        double positionHeight = 0;
        Log.d(TAG, "getView position:" + position + " h:" + positionHeight);

        final ShowShop.ShopClass messsageC = getItem(position);

        final String messageID = messsageC.ID;
        final String title = messsageC.title;
        // The price string is both the button label and, later, the coin cost parsed in the click
        // handler.
        holder.buttonBuy.setText(messsageC.price);
        holder.txtDescription.setText(messsageC.text);
        holder.txtLineText.setText(title);
        holder.txtLineText.setTypeface(lightTypeFace);
        holder.txtDescription.setTypeface(lightTypeFace);

        final View buyButton = holder.buttonBuy;

        // imageUrl is compared with equals, so it must be non-null. An empty value hides the
        // sticker; otherwise Glide loads the image at its original size, scaled to fit the view,
        // with its lifecycle tied to this activity.
        if(!messsageC.imageUrl.equals("")) {

            RequestOptions options = new RequestOptions()
                    .fitCenter()
                    .override(Target.SIZE_ORIGINAL);
            Glide.with(myContext)
                    .load(messsageC.imageUrl)
            .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(options)
                    .into(holder.sticker);
            holder.sticker.setVisibility(View.VISIBLE);
        }
        else {
            holder.sticker.setVisibility(View.GONE);
        }

        buyButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                // The button is disabled at once so that repeated taps do not start a second
                // purchase. In the shown code, only cancelling the register dialog enables it
                // again.
                v.setClickable(false);

                // An analytics event is sent on every tap, before any check decides whether a
                // purchase happens.
                Tracker mTracker = ((DesireApp) myContext.getApplication()).getTracker(
                        DesireApp.TrackerName.APP_TRACKER);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Shop")
                        .setAction("BuyItem")
                        .build());

                // Users flagged by XMLParser.isFakeRegister get a register-first dialog, and its
                // OK button closes the shop by finishing the activity.
                if(XMLParser.isFakeRegister(v.getContext())) {
                    new AlertDialog.Builder(v.getContext())
                            .setTitle(myContext.getString(R.string.app_name))
                            .setMessage(myContext.getString(R.string.registerfirst))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setOnCancelListener(dialog -> v.setClickable(true))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    myContext.finish();
                                }
                            }).show();

                }
                else {

                    // Both values are parsed as ints, so a non-numeric balance or price throws
                    // NumberFormatException. A purchase needs at least the price: with 40 coins
                    // and a price of 50 the funds dialog appears, and with 50 coins the purchase
                    // goes ahead.
                    int myCoins = Integer.parseInt(DesireApp.getInstance().myCoins);
                    int objectCoins = Integer.parseInt(messsageC.price);
                    if (myCoins < objectCoins) {
                        // The dialog is not cancelable, so OK is the only way out. It opens
                        // CoinsActivity and finishes the shop activity.
                        new AlertDialog.Builder(myContext)
                                .setMessage(myContext.getString(R.string.noEnoughtFunds))
                                .setCancelable(false)
                                .setPositiveButton(myContext.getString(R.string.OK), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent intent = new Intent(myContext, CoinsActivity.class);
                                        myContext.startActivity(intent);
                                        myContext.finish();
                                    }
                                })
                                .show();

                    } else {
                        AppServerMethods appServerMethods = new AppServerMethods();
                        // The callback finishes the activity when its first argument is true;
                        // otherwise nothing further happens here.
                        appServerMethods.buyShopItem(myContext, messageID, new AppServerMethods.OnFinishListener() {
                            @Override
                            public void onData(boolean error, String data) {
                                if (error) {
                                    myContext.finish();
                                }
                            }
                        });
                    }
                }
            }

        });

        return convertView;
    }

    private double getPositionRatio(final int position) {
        // A stored 0.0 counts as not yet computed. Since getRandomHeightRatio returns 1, the first
        // call for position 2 stores 1.0, and later calls return it from the cache.
        double ratio = sPositionHeightRatios.get(position, 0.0);
        // if not yet done generate and stash the columns height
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

}
