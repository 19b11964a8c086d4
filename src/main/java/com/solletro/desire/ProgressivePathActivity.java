/*
 * Shows one category from the app server: its title, description, background image and a countdown
 * in days, hours, minutes and seconds. onCreate sets the theme and action bar, then calls
 * prepareListData, which asks AppServerMethods.getNextCategory for an XML reply, copies the
 * category fields into the instance fields and calls showData. showData writes those fields to the
 * views and passes secondsLeft to startTimerCountDownRow, which keeps the running CountDownTimer
 * in timer so onDestroy can cancel it. onResume reports a screen view to the analytics tracker.
 */
package com.solletro.desire;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.solletro.desire.common.AppServerMethods;
import com.solletro.desire.common.XMLParser;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProgressivePathActivity extends AppCompatActivity {

    /**
     * Filled from the server reply in prepareListData and read by showData; they keep these
     * defaults until a successful reply arrives.
     */
    String catImageUrl = "";
    String catName = "";
    String catDescription = "";
    int secondsLeft = 0;
    /**
     * Set only by startTimerCountDownRow, so it stays null if no reply was ever shown, which is
     * why onDestroy checks it.
     */
    CountDownTimer timer;


    private void prepareListData() {

        // The spinner is hidden only in the success branch, so a failed reply leaves it visible
        // and shows no data.
        ProgressBar loading=findViewById(R.id.loading);
        loading.setVisibility(View.VISIBLE);

        AppServerMethods appServerMethods = new AppServerMethods();
        appServerMethods.getNextCategory(getApplicationContext(), new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean success, String result) {

                // The reply can arrive after the screen has started closing or is gone, so it stops
                // here instead of touching its views (or starting a countdown no one cancels).
                if (isFinishing() || isDestroyed())
                    return;

                if (success) {
                    ProgressBar loading=findViewById(R.id.loading);
                    loading.setVisibility(View.GONE);

                    XMLParser parser = new XMLParser();
                    Document doc = parser.getDomElement(result); // getting DOM element

                    NodeList nl = doc.getElementsByTagName("category");
                    int size = nl.getLength();

                    // Each category element overwrites the same four fields, so with several
                    // elements the last one wins; with none, the fields keep their earlier values
                    // and showData still runs.
                    for(int i = 0; i<size;i++)
                    {
                        Element e = (Element) nl.item(i);
                        catName = parser.getValue(e, "title");
                        catDescription = parser.getValue(e, "description");
                        // Integer.parseInt throws NumberFormatException when remainingSeconds is
                        // not a plain whole number.
                        secondsLeft = Integer.parseInt(parser.getValue(e, "remainingSeconds"));
                        catImageUrl = parser.getValue(e, "imageUrl");
                    }

                    showData();



                }
            }
        });

    }


    @Override
    public void onPause() {
        super.onPause();
        // Plays the exit animation only when the screen is closing, not when it is merely covered,
        // and only on API 16 or later.
        if (isFinishing()  && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown ends with the screen; a new screen starts its own.
        if (timer != null) timer.cancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }

        // Called before setContentView so whatever theme it applies is in place when the layout is
        // inflated.
        XMLParser.setUserTheme(this);
        setContentView(R.layout.activity_progressivepath);

        // getSupportActionBar returns null when the theme has no action bar, so this layout's
        // theme must supply one.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(
                R.color.orange));
        actionBar.setStackedBackgroundDrawable(getResources().getDrawable(
                R.color.orange));

        prepareListData();

    }


    /**
     * Takes the count as a long so the millisecond product below is computed in long arithmetic.
     */
    public void startTimerCountDownRow(long secondsLeft) {

        //Load custom font
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/digital7.ttf");

        final TextView txtCountdown = findViewById(R.id.text_countdown);
        txtCountdown.setTypeface(font);
        txtCountdown.setTextColor(Color.WHITE);


        // Zero or negative input shows all zeros at once; the timer below is still created and
        // started with that duration.
        if (secondsLeft <= 0) {
            NumberFormat f = new DecimalFormat("00");
            txtCountdown.setText(f.format(0) + " " + f.format(0) + ":" + f.format(0) + ":" + f.format(0));
        }

        // Ticks every 1000 ms; each call replaces the timer field, so only the most recent timer
        // is the one onDestroy cancels.
        timer = new CountDownTimer(secondsLeft * 1000, 1000) { // adjust the milli seconds here

            @Override
            public void onTick(long millisUntilFinished) {

                NumberFormat f = new DecimalFormat("00");
                // Integer division drops the remainder, e.g. 4999 ms left shows as 4 seconds.
                long seconds = millisUntilFinished / 1000;
                long days = TimeUnit.SECONDS.toDays(seconds);
                // For 90061 seconds: days 1, hours 25 % 24 = 1, minutes 1501 % 60 = 1, seconds
                // 90061 % 60 = 1, giving "01 01:01:01".
                long hours = TimeUnit.SECONDS.toHours(seconds) % 24;
                long minutes = TimeUnit.SECONDS.toMinutes(seconds) % 60;
                // toSeconds on a value already in seconds returns it unchanged.
                long secondsOfMinute = TimeUnit.SECONDS.toSeconds(seconds) % 60;

                txtCountdown.setText(f.format(days) + " " + f.format(hours) + ":" + f.format(minutes) + ":" + f.format(secondsOfMinute));
            }

            @Override
            public void onFinish() {
                NumberFormat f = new DecimalFormat("00");
                txtCountdown.setText(f.format(0) + " " + f.format(0) + ":" + f.format(0) + ":" + f.format(0));
            }
        }.start();
    }


    /**
     * Reads only the instance fields, so it must run after prepareListData has filled them.
     */
    protected void showData() {

        //Load custom font
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        Typeface fontBlenda = Typeface.createFromAsset(getAssets(), "fonts/Blenda Script.otf");

        TextView title = findViewById(R.id.cattitle);
        TextView progressiveAvailable = findViewById(R.id.progressiveAvailable);

        title.setText(catName);
        title.setTypeface(fontBlenda);

        progressiveAvailable.setTypeface(font);

        TextView description = findViewById(R.id.description);
        description.setTypeface(font);

        description.setText(catDescription);


        ImageView imageBG = findViewById(R.id.backgroundImage);

        // Glide.with(this) ties the image request to this activity's lifecycle; the URL is loaded
        // into the background view with a cross-fade.
        Glide.with(this)
                .load(catImageUrl)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageBG);

        imageBG.setScaleType(ImageView.ScaleType.CENTER_CROP);

        startTimerCountDownRow(secondsLeft);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The cast requires the application class to be DesireApp; a view hit is sent on every
        // resume, not only the first.
        Tracker t = ((DesireApp) getApplication()).getTracker(DesireApp.TrackerName.APP_TRACKER);
        t.setScreenName("ProgressivePathScreen");
        t.send(new HitBuilders.AppViewBuilder().build());
    }
}
