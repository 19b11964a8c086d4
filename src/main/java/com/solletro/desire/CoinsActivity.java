/*
 * Runs the in-app store screen: it shows coin packs, extra items and two subscriptions, sells them
 * through the Play Billing client, and reports results to the app server through AppServerMethods.
 * onCreate reads the promotion settings, builds the views, and calls initializeGooglePlayBilling,
 * which connects asynchronously, fills the button prices and reports which subscriptions are
 * owned. Purchase results arrive in onPurchasesUpdated. Subscriptions are acknowledged and then
 * reported. Every other item is consumed, and its SKU and token are written to default
 * SharedPreferences for CommunicatePurchaseToSever, which updates the coin display, clears the
 * stored SKU and sends the purchase to the server. The static BillingSetup flag and the
 * disableButtons/enableButtons pair keep purchases from starting before the client is ready.
 */
package com.solletro.desire;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.appodeal.ads.Appodeal;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.denzcoskun.imageslider.ImageSlider;
import com.denzcoskun.imageslider.constants.ScaleTypes;
import com.denzcoskun.imageslider.models.SlideModel;
import com.solletro.desire.common.AppServerMethods;
import com.solletro.desire.common.XMLParser;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the PurchasesUpdatedListener of the client built in
 * initializeGooglePlayBilling, so every purchase launched from buyCoins comes back through
 * onPurchasesUpdated.
 */
public class CoinsActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    private static final String TAG = "coins42";

    // SKUs for our products: subscriptions, the no-ads upgrade, coin packs and other items
    private static final String SKU_SUBSCRIPTION = "platinum_subscription";
    /**
     * Second subscription ID. It is queried, priced, acknowledged and reported alongside
     * SKU_SUBSCRIPTION, but always through CommunicateSubscription2ToSever and its own button.
     */
    private static final String SKU_SUBSCRIPTION2 = "platinum_subscription2";
    private static final String SKU_NO_ADS = "noads";
    private static final String SKU_3000 = "3000_coins";
    private static final String SKU_675 = "675_coins";
    private static final String SKU_250 = "250_coins";
    private static final String SKU_115 = "115_coins";
    private static final String SKU_20   = "20_coins";
    private static final String SKU_GIFT_250 = "250_gift";
    private static final String SKU_CHILLI = "chili";
    private static final String SKU_DONATION = "donation";
    private static final String SKU_TROPHY = "trophy";
    /**
     * The three promotion fields are replaced in onCreate from DesireApp. An empty SKU_PROMOTION
     * means no promotion: it is then left out of the price query, no price is set, the promotion
     * button stays unclickable and the promotion layout is hidden. Because the fields are static,
     * their values outlive the activity instance.
     */
    private static String SKU_PROMOTION = "";
    private static String SKU_PROMOTION_TEXT = "";
    private static String SKU_PROMOTION_IMG = "";

    /**
     * Becomes true only when billing setup reports OK, and is reset to false at every
     * initializeGooglePlayBilling call. buyCoins and checkForSubscriptions return immediately
     * while it is false. Being static, it is shared by every instance of this activity.
     */
    static private Boolean BillingSetup = false;

    /**
     * Kept so the asynchronous SKU-details callback in buyCoins has an Activity to pass to
     * launchBillingFlow.
     */
    private Activity mActivity;
    private  BillingClient billingClient;

    /**
     * Builds a new billing client and connects it. Everything that needs a ready client (the price
     * queries, checkForSubscriptions and re-enabling the buttons) runs only inside the setup
     * callback, after the response code is confirmed OK.
     */
    public void initializeGooglePlayBilling() {
        // Buttons stay disabled and the loader visible until setup succeeds. On a failed setup
        // they are never re-enabled, so no purchase can start.
        disableButtons();
        BillingSetup = false;

        mActivity = this;
        // The library requires enablePendingPurchases before build. The listener set here is the
        // activity itself, so purchase results reach onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                // Setting BillingSetup here, before checkForSubscriptions is called below, is what
                // lets that method's guard pass.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    enableButtons();
                    BillingSetup = true;

                    Log.i(TAG, "Setup successful.");

                    // One list serves both the INAPP and the SUBS query. Each reply goes to
                    // ShowAvailableItems, which prices only the IDs that reply holds, so together
                    // the two replies fill every button in whichever order they arrive.
                    List<String> skuList = new ArrayList<> ();
                    skuList.add(SKU_20);
                    skuList.add(SKU_115);
                    skuList.add(SKU_250);
                    skuList.add(SKU_675);
                    skuList.add(SKU_3000);
                    skuList.add(SKU_NO_ADS);
                    skuList.add(SKU_GIFT_250);
                    skuList.add(SKU_CHILLI);
                    skuList.add(SKU_TROPHY);
                    skuList.add(SKU_DONATION);
                    skuList.add(SKU_SUBSCRIPTION);
                    skuList.add(SKU_SUBSCRIPTION2);

                    // The promotion ID is queried only when one is set, so an empty ID is never
                    // sent to the store.
                    if (!SKU_PROMOTION.equals("")) {
                        skuList.add(SKU_PROMOTION);
                    }

                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

                    billingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult,
                                                             List<SkuDetails> skuDetailsList) {
                                ShowAvailableItems(billingResult, skuDetailsList);
                            }
                        });

                    SkuDetailsParams.Builder paramsSubs = SkuDetailsParams.newBuilder();
                    paramsSubs.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

                    billingClient.querySkuDetailsAsync(paramsSubs.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult,
                                                                 List<SkuDetails> skuDetailsList) {
                                    ShowAvailableItems(billingResult, skuDetailsList);
                                }
                            });

                    // Runs in parallel with the two price queries above. Its server reports do not
                    // depend on their results.
                    checkForSubscriptions();
                }
                else {
                    // Only logs the failure and shows a toast with the debug message; the screen
                    // stays in its disabled loading state.
                    Log.i(TAG, "Problem setting google Billing.");
                    Toast.makeText(getApplicationContext(), "Google Play error: Problem setting google Billing: " + billingResult.getDebugMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Writes the store's formatted price onto the button that matches each returned SKU. Pack
     * buttons run from buy_0 for 3000 coins down to buy_4 for 20 coins. A non-OK result returns at
     * once, so the buttons keep their layout text. SKUs with no matching branch are ignored.
     */
    void ShowAvailableItems(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "Failed to query inventory.");
            return;
        }

        for (SkuDetails skuDetails : skuDetailsList) {
            if (skuDetails.getSku().equals(SKU_20)) {
                Button button_0 = (Button) findViewById(R.id.buy_4);
                String coinsPrice = skuDetails.getPrice();
                button_0.setText(coinsPrice);
            }
            if (skuDetails.getSku().equals(SKU_115)) {
                Button button_0 = (Button) findViewById(R.id.buy_3);
                String coinsPrice = skuDetails.getPrice();
                button_0.setText(coinsPrice);
            }
            if (skuDetails.getSku().equals(SKU_250)) {
                Button button_0 = (Button) findViewById(R.id.buy_2);
                String coinsPrice = skuDetails.getPrice();
                button_0.setText(coinsPrice);
            }
            if (skuDetails.getSku().equals(SKU_675)) {
                Button button_0 = (Button) findViewById(R.id.buy_1);
                String coinsPrice = skuDetails.getPrice();
                button_0.setText(coinsPrice);
            }
            if (skuDetails.getSku().equals(SKU_3000)) {
                Button button_0 = (Button) findViewById(R.id.buy_0);
                String coinsPrice = skuDetails.getPrice();
                button_0.setText(coinsPrice);
            }
            if (skuDetails.getSku().equals(SKU_NO_ADS)) {
                Button button_0 = (Button) findViewById(R.id.buy_noads);
                String coinsPrice = skuDetails.getPrice();
                button_0.setText(coinsPrice);
            }
            if (skuDetails.getSku().equals(SKU_GIFT_250)) {
                Button button_0 = (Button) findViewById(R.id.buy_250gift);
                String coinsPrice = skuDetails.getPrice();
                button_0.setText(coinsPrice);
            }
            if (skuDetails.getSku().equals(SKU_CHILLI)) {
                Button button_0 = (Button) findViewById(R.id.buy_chilli);
                String coinsPrice = skuDetails.getPrice();
                button_0.setText(coinsPrice);
            }
            if (skuDetails.getSku().equals(SKU_TROPHY)) {
                Button button_0 = (Button) findViewById(R.id.buy_trophy);
                String coinsPrice = skuDetails.getPrice();
                button_0.setText(coinsPrice);
            }
            if (skuDetails.getSku().equals(SKU_DONATION)) {
                Button button_0 = (Button) findViewById(R.id.buy_donation);
                String coinsPrice = skuDetails.getPrice();
                button_0.setText(coinsPrice);
            }
            if (skuDetails.getSku().equals(SKU_SUBSCRIPTION)) {
                Button button_0 = (Button) findViewById(R.id.buy_subscription);
                String coinsPrice = skuDetails.getPrice();
                button_0.setText(coinsPrice);
            }
            if (skuDetails.getSku().equals(SKU_SUBSCRIPTION2)) {
                Button button_0 = (Button) findViewById(R.id.buy_subscription2);
                String coinsPrice = skuDetails.getPrice();
                button_0.setText(coinsPrice);
            }
            // The empty-string check keeps an unset promotion from ever matching a returned SKU.
            if (!SKU_PROMOTION.equals("") && skuDetails.getSku().equals(SKU_PROMOTION)) {
                Button button_0 = (Button) findViewById(R.id.buy_promotion);
                String coinsPrice = skuDetails.getPrice();
                button_0.setText(coinsPrice);
            }
        }
    }

    /**
     * Asks the client for owned subscriptions and reports each of the two subscription IDs to the
     * server on every run, sending true if owned and false otherwise. It does nothing before
     * billing setup has succeeded.
     */
    private void checkForSubscriptions(){
        try {
            if (billingClient == null) return;
            if (!BillingSetup) return;

            // Single-element arrays let the anonymous callback below set flags that Java only
            // allows it to capture as final locals.
            final Boolean[] hasPurchasesP1 = {false};
            final Boolean[] hasPurchasesP2 = {false};

            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS,
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult,
                                                             List<Purchase> purchases) {
                            // Report every subscription to the server as active or inactive
                            hasPurchasesP1[0] = false;
                            hasPurchasesP2[0] = false;

                            // A null list counts as owning nothing, so both IDs are then reported
                            // as false.
                            if (purchases != null) {
                                for (Purchase p : purchases) {
                                    // A purchase is checked for both IDs independently, and each
                                    // matching purchase sends its own true report. If the same ID
                                    // appears in two purchases, the server is told twice.
                                    if (p.getSkus().contains(SKU_SUBSCRIPTION)) {
                                        hasPurchasesP1[0] = true;
                                        CommunicateSubscriptionToSever(true);
                                    }
                                    if (p.getSkus().contains(SKU_SUBSCRIPTION2)) {
                                        hasPurchasesP2[0] = true;
                                        CommunicateSubscription2ToSever(true);
                                    }
                                }
                            }
                            // For example, if only SKU_SUBSCRIPTION is owned, the loop sends true
                            // for it and this step sends false for SKU_SUBSCRIPTION2.
                            if (!hasPurchasesP1[0]) {
                                CommunicateSubscriptionToSever(false);
                            }
                            if (!hasPurchasesP2[0]) {
                                CommunicateSubscription2ToSever(false);
                            }
                        }
                    });
        }
        catch(Exception e) {

        }
    }


    // user clicked buy3000 button
    public void buy3000(View arg0) {
        // Each buy handler locks the buttons and passes one SKU to buyCoins. Only the two
        // subscription handlers pass true, which selects the SUBS query type.
        disableButtons();
        buyCoins(SKU_3000, false);
    }

    public void buysubscription(View arg0) {
        disableButtons();
        buyCoins(SKU_SUBSCRIPTION, true);
    }
    public void buysubscription2(View arg0) {
        disableButtons();
        buyCoins(SKU_SUBSCRIPTION2, true);
    }

    public void buy675(View arg0) {
        disableButtons();
        buyCoins(SKU_675, false);
    }

    public void buy250(View arg0) {
        disableButtons();
        buyCoins(SKU_250, false);
    }
    public void buy115(View arg0) {
        disableButtons();
        buyCoins(SKU_115, false);
    }
    public void buy20(View arg0) {
        disableButtons();
        buyCoins(SKU_20, false);
    }
    public void buynoads(View arg0) {
        disableButtons();
        buyCoins(SKU_NO_ADS, false);
    }
    public void buygift250(View arg0) {
        disableButtons();
        buyCoins(SKU_GIFT_250, false);
    }
    public void buydonation(View arg0) {
        disableButtons();
        buyCoins(SKU_DONATION, false);
    }
    public void buychilli(View arg0) {
        disableButtons();
        buyCoins(SKU_CHILLI, false);
    }
    public void buytrophy(View arg0) {
        disableButtons();
        buyCoins(SKU_TROPHY, false);
    }
    /**
     * The promotion button is made clickable only by enableButtons and only while SKU_PROMOTION is
     * non-empty, so in practice this runs only with a promotion set.
     */
    public void buypromotion(View arg0) {
        disableButtons();
        buyCoins(SKU_PROMOTION, false);
    }

    /**
     * Shows the loader and makes every buy button unclickable, including the promotion button. It
     * is called both while billing connects and whenever a purchase starts.
     */
    private void disableButtons(){
        ProgressBar loader = (ProgressBar) findViewById(R.id.loading);
        loader.setVisibility(View.VISIBLE);
        findViewById(R.id.buy_0).setClickable(false);
        findViewById(R.id.buy_1).setClickable(false);
        findViewById(R.id.buy_2).setClickable(false);
        findViewById(R.id.buy_3).setClickable(false);
        findViewById(R.id.buy_4).setClickable(false);
        findViewById(R.id.buy_noads).setClickable(false);
        findViewById(R.id.buy_250gift).setClickable(false);
        findViewById(R.id.buy_chilli).setClickable(false);
        findViewById(R.id.buy_trophy).setClickable(false);
        findViewById(R.id.buy_promotion).setClickable(false);
        findViewById(R.id.buy_donation).setClickable(false);
        findViewById(R.id.buy_subscription).setClickable(false);
        findViewById(R.id.buy_subscription2).setClickable(false);
    }
    /**
     * Hides the loader with INVISIBLE, which keeps its layout space, and restores clicks on all
     * buttons. The promotion button is restored only when a promotion is set.
     */
    private void enableButtons(){
        ProgressBar loader = (ProgressBar) findViewById(R.id.loading);
        loader.setVisibility(View.INVISIBLE);
        findViewById(R.id.buy_0).setClickable(true);
        findViewById(R.id.buy_1).setClickable(true);
        findViewById(R.id.buy_2).setClickable(true);
        findViewById(R.id.buy_3).setClickable(true);
        findViewById(R.id.buy_4).setClickable(true);
        findViewById(R.id.buy_noads).setClickable(true);
        findViewById(R.id.buy_250gift).setClickable(true);
        findViewById(R.id.buy_chilli).setClickable(true);
        findViewById(R.id.buy_trophy).setClickable(true);
        findViewById(R.id.buy_donation).setClickable(true);
        findViewById(R.id.buy_subscription).setClickable(true);
        findViewById(R.id.buy_subscription2).setClickable(true);
        if (!SKU_PROMOTION.equals("")) findViewById(R.id.buy_promotion).setClickable(true);

    }


    /**
     * Sends a "Refer"/"LookInviteFriends" analytics event, then opens InviteFriendsActivity.
     */
    public void getbonus(View arg0) {
        // Get tracker.
        Tracker t = ((DesireApp) getApplication()).getTracker(DesireApp.TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Refer")
                .setAction("LookInviteFriends")
                .build());

        Intent intent = new Intent(getApplicationContext(), InviteFriendsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The entry animation is applied only on API 16 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }
        // Called before setContentView so that any theme it applies is in effect when the layout
        // inflates.
        XMLParser.setUserTheme(this);
        setContentView(R.layout.activity_coins);

        // Promotion values must be read before the layout checks below and before
        // initializeGooglePlayBilling builds its SKU list. Otherwise the previous static values
        // would be used.
        SKU_PROMOTION = DesireApp.getInstance().promotionSKU;
        SKU_PROMOTION_TEXT = DesireApp.getInstance().promotionText;
        SKU_PROMOTION_IMG = DesireApp.getInstance().promotionImg;

        ImageSlider imageSlider = findViewById(R.id.image_slider);

        // Seven slides, each pairing an image with a caption from the subscriptionWhy1 to
        // subscriptionWhy7 string resources, cropped to fill the slider.
        List<SlideModel> slideModels = new ArrayList<>();
        slideModels.add(new SlideModel("https://www.app-assets.example/badges/reason/reason1.png", getResources().getString(R.string.subscriptionWhy1), ScaleTypes.CENTER_CROP));
        slideModels.add(new SlideModel("https://www.app-assets.example/badges/reason/reason2.png", getResources().getString(R.string.subscriptionWhy2), ScaleTypes.CENTER_CROP));
        slideModels.add(new SlideModel("https://www.app-assets.example/badges/reason/reason3.png", getResources().getString(R.string.subscriptionWhy3), ScaleTypes.CENTER_CROP));
        slideModels.add(new SlideModel("https://www.app-assets.example/badges/reason/reason4.png", getResources().getString(R.string.subscriptionWhy4), ScaleTypes.CENTER_CROP));
        slideModels.add(new SlideModel("https://www.app-assets.example/badges/reason/reason5.png", getResources().getString(R.string.subscriptionWhy5), ScaleTypes.CENTER_CROP));
        slideModels.add(new SlideModel("https://www.app-assets.example/badges/reason/reason6.png", getResources().getString(R.string.subscriptionWhy6), ScaleTypes.CENTER_CROP));
        slideModels.add(new SlideModel("https://www.app-assets.example/badges/reason/reason7.png", getResources().getString(R.string.subscriptionWhy7), ScaleTypes.CENTER_CROP));

        imageSlider.setImageList(slideModels);

        // Buttons start locked; initializeGooglePlayBilling at the end of onCreate unlocks them
        // once setup succeeds.
        disableButtons();

        ActionBar actBar = getSupportActionBar();
        actBar.setBackgroundDrawable(getResources().getDrawable(R.color.orange));
        actBar.setStackedBackgroundDrawable(getResources().getDrawable(R.color.orange));

        Typeface lightTypeFace = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        Typeface boldTypeFace = Typeface.createFromAsset(getAssets(), "fonts/oswald.bold.ttf");

        // The whole promotion block is hidden with GONE when no promotion is set, so none of its
        // views take space.
        LinearLayout promotionLayout = findViewById(R.id.promotionLayout);
        if (SKU_PROMOTION.equals("")) {
            promotionLayout.setVisibility(View.GONE);
        }
        else {
            promotionLayout.setVisibility(View.VISIBLE);
            TextView promotionText  = findViewById(R.id.promotionText);
            promotionText.setText(SKU_PROMOTION_TEXT);
            promotionText.setTypeface(lightTypeFace);

            ImageView promotionImage = findViewById(R.id.promotionImage);
            // The image load is skipped when the layout has no promotionImage view. Exceptions
            // thrown while starting the load are only logged.
            if (promotionImage != null) {
                try {
                    Glide.with(getApplicationContext()).load(SKU_PROMOTION_IMG).transition(DrawableTransitionOptions.withCrossFade()).into(promotionImage);
                } catch (Exception e) {
                    Log.e("GLIDE", e.getMessage());
                }
            }
        }

        TextView coins  = findViewById(R.id.numcoins);
        // Shows the coin total held as a string in DesireApp.myCoins. redrawCoins later rewrites
        // this same view after a coin purchase.
        coins.setText(getResources().getString(R.string.coinsHave) + "  " + DesireApp.getInstance().myCoins + " " + getResources().getString(R.string.coins));
        coins.setTypeface(boldTypeFace);

        TextView moreItems = findViewById(R.id.moreItems);
        moreItems.setTypeface(boldTypeFace);

        TextView titleSubscription = findViewById(R.id.titleSubscription);
        titleSubscription.setTypeface(boldTypeFace);


        TextView s0 = findViewById(R.id.s0);
        TextView s1 = findViewById(R.id.s1);
        TextView s2 = findViewById(R.id.s2);
        TextView s3= findViewById(R.id.s3);
        s0.setTypeface(lightTypeFace);
        s1.setTypeface(lightTypeFace);
        s2.setTypeface(lightTypeFace);
        s3.setTypeface(lightTypeFace);

        TextView t0 = findViewById(R.id.t_0);
        TextView t1 = findViewById(R.id.t_1);
        TextView t2 = findViewById(R.id.t_2);
        TextView t3 = findViewById(R.id.t_3);
        TextView t4 = findViewById(R.id.t_4);
        TextView t5 = findViewById(R.id.t_5);
        TextView t6 = findViewById(R.id.t_6);
        TextView t7 = findViewById(R.id.t_7);
        TextView t8 = findViewById(R.id.t_8);
        TextView t9 = findViewById(R.id.t_9);
        TextView t10= findViewById(R.id.t_10);
        TextView t11= findViewById(R.id.t_11);
        t0.setTypeface(lightTypeFace);
        t1.setTypeface(lightTypeFace);
        t2.setTypeface(lightTypeFace);
        t3.setTypeface(lightTypeFace);
        t4.setTypeface(lightTypeFace);
        t5.setTypeface(lightTypeFace);
        t6.setTypeface(lightTypeFace);
        t7.setTypeface(lightTypeFace);
        t8.setTypeface(lightTypeFace);
        t9.setTypeface(lightTypeFace);
        t10.setTypeface(lightTypeFace);
        t11.setTypeface(lightTypeFace);

        LinearLayout removeAds = findViewById(R.id.removeAds);
        // The remove-ads section appears only while DesireApp reports that ads are shown.
        if (DesireApp.getInstance().showAds) {
            removeAds.setVisibility(View.VISIBLE);
        }
        else {
            removeAds.setVisibility(View.GONE);
        }

        // The rewarded-video section is hidden first and shown only if a rewarded video is already
        // loaded at this moment. It is not checked again while the screen stays open.
        findViewById(R.id.watchadLayout).setVisibility(View.GONE);
        try {
            if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
                findViewById(R.id.watchadLayout).setVisibility(View.VISIBLE);
            }
            else {
                findViewById(R.id.watchadLayout).setVisibility(View.GONE);
            }
        } catch(Exception e) {

        }
        // Tapping the watch-ad view asks Appodeal to show a rewarded video over this activity, and
        // any exception is swallowed.
        findViewById(R.id.watchad).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Appodeal.show(CoinsActivity.this, Appodeal.REWARDED_VIDEO);
                        } catch(Exception e) {

                        }
                    }
                });

        // Billing setup starts here. CommunicatePurchaseToSever then sends any purchased SKU still
        // stored in preferences from an earlier consumption.
        initializeGooglePlayBilling();
        CommunicatePurchaseToSever();
    }

    /**
     * Tells the server, via AppServerMethods.rewardVideoAd, that a rewarded video was watched. The
     * server's reply is ignored.
     */
    public void rewardUser() {
        AppServerMethods serverMethods = new AppServerMethods();
        serverMethods.rewardVideoAd(getApplicationContext(), new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean result, String message) {
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // The exit animation plays only when the activity is really finishing, not when it is
        // paused for another screen, and only on API 16 and above.
        if (isFinishing() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records a "CoinsScreen" screen view on every resume, not just on first creation.
        Tracker t = ((DesireApp) getApplication()).getTracker(DesireApp.TrackerName.APP_TRACKER);

        // set screen name
        t.setScreenName("CoinsScreen");

        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Fetches fresh details for the single SKU and launches the purchase flow with them. If
     * billing is not set up, it returns with the buttons still disabled and the loader showing.
     */
    private void buyCoins(String sku, Boolean subs) {
        disableButtons();
        if (!BillingSetup) return;
        List<String> skuList = new ArrayList<> ();
        skuList.add(sku);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

        if (subs)
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        else
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        // Buttons are unlocked as soon as the details reply arrives, before the
                        // purchase sheet opens. An empty list launches nothing.
                        enableButtons();
                        for (SkuDetails skuDetails : skuDetailsList) {
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetails)
                                    .build();
                            // The outcome of the flow, including cancellation, is delivered to
                            // onPurchasesUpdated rather than returned here.
                            billingClient.launchBillingFlow(mActivity, billingFlowParams);
                        }
                    }
                });
    }

    // Checks that the purchase payload matches the stored device id.
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String deviceID = prefs.getString("deviceid","");

        return payload.equals(deviceID);
    }

    /**
     * Updates the on-screen coin count only, by adding the pack size for a coin SKU to
     * DesireApp.myCoins parsed as an int. For example, myCoins "100" with "675_coins" shows 775.
     * Non-coin SKUs such as noads show the count unchanged. DesireApp.myCoins itself is not
     * modified, and parseInt throws if that string is not numeric.
     */
    private void redrawCoins(String payload) {
        if (payload.equals("")) return;

        int coins = Integer.parseInt(DesireApp.getInstance().myCoins);

        if (payload.equals(SKU_3000)) {
            coins += 3000;
        }
        else if (payload.equals(SKU_675)) {
            coins += 675;
        }
        else if (payload.equals(SKU_250)) {
            coins += 250;
        }
        else if (payload.equals(SKU_115)) {
            coins += 115;
        }
        else if (payload.equals(SKU_20)) {
            coins += 20;
        }

        TextView rtv = (TextView) findViewById(R.id.numcoins);
        rtv.setText(getResources().getString(R.string.coinsHave) + "  " + coins + " " + getResources().getString(R.string.coins));
    }

    /**
     * Sends the first subscription's status as the string "true" or "false" via Boolean.toString.
     * The server reply is ignored.
     */
    void CommunicateSubscriptionToSever(final Boolean isSubscribed) {
        AppServerMethods serverMethods = new AppServerMethods();
        serverMethods.subscriptionStatus(getApplicationContext(), isSubscribed.toString(), new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean result, String message) {
            }
        });
    }

    /**
     * Same as CommunicateSubscriptionToSever but for SKU_SUBSCRIPTION2, using subscription2Status.
     */
    void CommunicateSubscription2ToSever(final Boolean isSubscribed) {
        AppServerMethods serverMethods = new AppServerMethods();
        serverMethods.subscription2Status(getApplicationContext(), isSubscribed.toString(), new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean result, String message) {
            }
        });
    }


    /**
     * Hands a consumed purchase stored by handlePurchaseInApp to the server. With a stored SKU it
     * redraws the coin count, clears the SKU and then sends the SKU and token. An empty stored SKU
     * does nothing, so a second call (for example from a later onCreate) sends nothing again.
     */
    void CommunicatePurchaseToSever() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final String lastSKU = prefs.getString("sku_purchased","");
        final String lastToken = prefs.getString("token_purchased","");
        if (!lastSKU.equals("")) {
            redrawCoins(lastSKU);

            AppServerMethods serverMethods = new AppServerMethods();
            // The SKU is cleared with a synchronous commit before the request is made, so it is
            // gone whether or not the server call later succeeds. The token entry is left in place
            // and overwritten by the next purchase.
            SharedPreferences.Editor editPref = prefs.edit();
            editPref.putString("sku_purchased", "");
            editPref.commit();

            serverMethods.purchaseCoins(getApplicationContext(), lastSKU, lastToken, new AppServerMethods.OnFinishListener() {
                @Override
                public void onData(boolean result, String message) {
                }
            });
        }
    }


    /**
     * Only logs when the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            Log.d(TAG, "Destroying helper.");
        }
        catch(Exception e) {
            Toast.makeText(getApplicationContext(), "Google Play error" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ignores any non-OK result, including a user cancel, and a null list. The buttons were
     * already re-enabled in buyCoins. Purchases containing either subscription ID are
     * acknowledged. Every other SKU, including noads and the promotion, is consumed.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getSkus().contains(SKU_SUBSCRIPTION))
                    handlePurchaseSubs(purchase);
                else if (purchase.getSkus().contains(SKU_SUBSCRIPTION2))
                    handlePurchaseSubs(purchase);
                else
                    handlePurchaseInApp(purchase);
            }
        }
    }

    /**
     * Acknowledges a subscription only when it is PURCHASED and not yet acknowledged. Pending
     * purchases and already acknowledged ones are left alone here and are reported to the server
     * by checkForSubscriptions on a later setup.
     */
    void handlePurchaseSubs(final Purchase purchase) {

        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                // The server is told about the subscription only after the acknowledgement
                // succeeds. SKU_SUBSCRIPTION is checked first, so a purchase holding both IDs
                // reports only the first.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (purchase.getSkus().contains(SKU_SUBSCRIPTION))
                        CommunicateSubscriptionToSever(true);
                    else if (purchase.getSkus().contains(SKU_SUBSCRIPTION2))
                        CommunicateSubscription2ToSever(true);
                }
            }
        };

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
        }
    }

    /**
     * Consumes the purchase by its token. On success it stores the SKU and token in the same
     * preference keys that CommunicatePurchaseToSever reads, then calls that method, so a purchase
     * made here and one left over at onCreate both go through one path.
     */
    void handlePurchaseInApp(final Purchase purchase) {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Only the first SKU of the purchase is stored. With an empty SKU list nothing
                    // is written, so the stored SKU stays as it was (normally empty after the last
                    // hand-off) and nothing is sent.
                    if (purchase.getSkus().size() > 0) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editPref = prefs.edit();
                        editPref.putString("sku_purchased", purchase.getSkus().get(0).toString());
                        // String concatenation turns a null token into the text "null" rather than
                        // failing.
                        editPref.putString("token_purchased", "" + purchase.getPurchaseToken());
                        editPref.commit();
                    }

                    CommunicatePurchaseToSever();
                }
            }
        };
        // Consumption runs asynchronously; the listener above handles its result.
        billingClient.consumeAsync(consumeParams, listener);
    }

}
