/*
 * Shows an offer to unlock a category with coins and performs the purchase. onCreate copies the
 * category ID, title, call-to-action text, price and image URL from the launching intent into
 * fields and fills the layout. The coin button's handler useCoins compares the app-wide balance
 * held by DesireApp with the price. It either sends the user to CoinsActivity or asks the server
 * to unlock the category, then closes the screen. onResume reports a screen view to analytics.
 */
package com.solletro.desire;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.solletro.desire.common.AppServerMethods;
import com.solletro.desire.common.XMLParser;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class BonusChooseActivity extends AppCompatActivity {
    /**
     * These four fields are set only in onCreate from intent extras, so useCoins relies on
     * onCreate having run first.
     */
    String category = "";
    String categoryID = "";
    String callToBuy = "";
    String price = "";

    public void useCoins(View v) {
        // Balance and price are kept as strings and parsed here, so a non-numeric value throws
        // NumberFormatException. For example, with balance "50" and price "80" the dialog appears;
        // with "100" and "80" the unlock request is sent.
        if (Integer.parseInt(DesireApp.getInstance().myCoins) < Integer.parseInt(price)) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.noEnoughtFunds))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                        // The dialog is not cancelable, so OK is the only way out, and it replaces
                        // this screen with the coin store.
                        public void onClick(DialogInterface dialog, int id) {
                            Intent openCoins = new Intent(getApplicationContext(), CoinsActivity.class);
                            startActivity(openCoins);
                            finish();
                        }
                    })
                    .show();
        } else {
            // The spinner stays visible while the server call runs; the callback hides it only
            // when res is true.
            ProgressBar loading = findViewById(R.id.loading);
            loading.setVisibility(View.VISIBLE);
            new AppServerMethods().coinsXCategory(getApplicationContext(), categoryID, new AppServerMethods.OnFinishListener() {
                @Override
                public void onData(boolean res, String error) {
                    if (res) {
                        ProgressBar loading = findViewById(R.id.loading);
                        loading.setVisibility(View.GONE);
                        // The balance is reduced locally rather than re-fetched, for example "100"
                        // minus "80" stores "20".
                        DesireApp.getInstance().myCoins = "" + (Integer.parseInt(DesireApp.getInstance().myCoins) - Integer.parseInt(price));
                        Toast.makeText(getApplicationContext(), getString(R.string.categoryUnlocked), Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            });

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XMLParser.setUserTheme(this);
        setContentView(R.layout.activity_bonuschoose);
        categoryID = getIntent().getStringExtra("categoryID");
        category = getIntent().getStringExtra("category");
        callToBuy = getIntent().getStringExtra("callToBuy");
        price = getIntent().getStringExtra("price");
        String imageUrl = getIntent().getStringExtra("imageUrl");
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.orange));
        actionBar.setStackedBackgroundDrawable(getResources().getDrawable(R.color.orange));
        TextView categoryTitle = findViewById(R.id.referralPoints);
        TextView unlockTitle = findViewById(R.id.unlockTitle);
        Typeface lightFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        Typeface blenda = Typeface.createFromAsset(getAssets(), "fonts/Blenda Script.otf");
        categoryTitle.setTypeface(blenda);
        unlockTitle.setTypeface(lightFont);
        categoryTitle.setText(category);
        Button coins = findViewById(R.id.coinsButton);

        String text = coins.getText().toString();
        // The button label's _COINS_ placeholder is replaced with the price, so a label such as
        // "Unlock for _COINS_" with price "80" reads "Unlock for 80".
        text = text.replace("_COINS_", price);
        coins.setText(text);

        TextView tv_call_to_action = findViewById(R.id.callToBuy);
        tv_call_to_action.setText(callToBuy);
        tv_call_to_action.setTypeface(lightFont);
        ImageView backgroundImage = findViewById(R.id.backgroundImage);
        RequestOptions myOptions = new RequestOptions()
                .fitCenter()
                .override(Target.SIZE_ORIGINAL);
        Glide.with(getApplicationContext()).load(imageUrl).transition(DrawableTransitionOptions.withCrossFade()).apply(myOptions).into(backgroundImage);
        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // An exact "0" price hides the coin button; any other string, even "00", keeps it visible.
        if (price.equals("0")) {
            coins.setVisibility(View.GONE);
        } else {
            coins.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Tracker t = ((DesireApp) getApplication()).getTracker(DesireApp.TrackerName.APP_TRACKER);
        t.setScreenName("BonusScreen");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

}
