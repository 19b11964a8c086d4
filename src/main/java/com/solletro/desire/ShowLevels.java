/*
 * Shows the user's points as a count-up, next to a level meter that grows to a share of its full
 * width. onCreate styles the labels, picks a subtitle that differs when the user has no points,
 * starts the count-up runnable and animates the meter. The runnable reposts itself through
 * mHandler every 100 ms until the shown number reaches the total held in DesireApp, and onDestroy
 * removes any pending post. Both the runnable and the meter parse myPoints as a decimal integer
 * string.
 */
package com.solletro.desire;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.solletro.desire.common.XMLParser;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ShowLevels extends AppCompatActivity {

    /**
     * Created with the looper of the thread that constructs the activity, so the runnable runs on
     * that thread and may update views.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onResume() {
        super.onResume();
        Tracker t = ((DesireApp)this.getApplication()).getTracker(DesireApp.TrackerName.APP_TRACKER);
        t.setScreenName("LevelsScreen");
        t.send(new HitBuilders.AppViewBuilder().build());

    }


    @Override
    public void onPause() {
        super.onPause();

        if (isFinishing()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, a pending tick could still run after the activity is destroyed.
        mHandler.removeCallbacks(mUpdateClock);
    }

    private int TRANSPARENT_ALPHA = 100;
    /**
     * Runnable which counts the shown points up towards the user's total
     */
    private final Runnable mUpdateClock = new Runnable() {
        @Override
        public void run() {

            TextView pointsText = findViewById(R.id.txtmypoints);
            String content = pointsText.getText().toString();
            // Strips every non-digit, such as the grouping commas the ticks write, so "1,234"
            // reads back as 1234. The layout's text must hold at least one digit for parseInt to
            // succeed.
            Integer currentPoints = Integer.parseInt(content.replaceAll("\\D+",""));

            Boolean running = false;

            if (Integer.parseInt(DesireApp.getInstance().myPoints) > currentPoints)
            {
                int points = Integer.parseInt(DesireApp.getInstance().myPoints) - currentPoints;
                int step = 10000;

                // The step is the largest power of ten not above the remaining gap, capped at
                // 10000, so it never overshoots. From 0 to 347 the text shows 100, 200, 300, then
                // 310 to 340, then 341 to 347, one value per tick.
                if (points < 10)
                    step = 1;
                else if (points < 100)
                    step = 10;
                else if (points < 1000)
                    step = 100;
                else if (points < 10000)
                    step = 1000;

                pointsText.setText(String.format("%,d", currentPoints + step));
                running = true;
            }

            // Reposts only while the shown value is below the total. Once it reaches the total, or
            // if it is already higher, the loop ends.
            if (running)
                mHandler.postDelayed(mUpdateClock,100);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }

        XMLParser.setUserTheme(this);
        setContentView(R.layout.activity_show_levels);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.orange));
        actionBar.setStackedBackgroundDrawable(getResources().getDrawable(R.color.orange));


        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores it, so adding it again would duplicate it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/oswald.bold.ttf");
        TextView txtstart = findViewById(R.id.txtstart);
        TextView txt100 = findViewById(R.id.txt100);
        TextView txt200 = findViewById(R.id.txt200);
        TextView txt500 = findViewById(R.id.txt500);
        TextView txtmypoints = findViewById(R.id.txtmypoints);
        txtstart.setTypeface(font);
        txt100.setTypeface(font);
        txt200.setTypeface(font);
        txt500.setTypeface(font);
        txtmypoints.setTypeface(font);

        // The first tick is posted rather than run at once, so it runs after onCreate returns.
        mHandler.post(mUpdateClock);
        Float scaleEnd = 0.0F;
        Integer mypoints = Integer.parseInt(DesireApp.getInstance().myPoints);
        TextView txtsubtitle = findViewById(R.id.labelmypoints);
        if (mypoints == 0) {
            txtsubtitle.setText(getResources().getText(R.string.cheerup));
        }
        else {
            txtsubtitle.setText(getResources().getText(R.string.mypoints));
        }
        // The meter has two linear segments. Points from 0 to 200 fill the first half (200 gives
        // 0.5), and 200 to 800 fill the second (500 gives 300/1200 + 0.5 = 0.75). 800 and above
        // fill it fully, and zero or negative points leave it empty.
        if (mypoints >= 800) {
            scaleEnd = 1.0F;
        }
        else if (mypoints <= 0)
            scaleEnd = 0.0F;
        else if (mypoints <= 200)
            scaleEnd = (float)mypoints / 400;
        else {
            scaleEnd = (float)(mypoints - 200) / 1200;
            scaleEnd = scaleEnd + 0.5F;
            if (scaleEnd > 1)
                scaleEnd = 1.0F;
        }

        View levelProgress = findViewById(R.id.levelmeter);
        // Only the X axis scales, from 0 to scaleEnd. The default pivot of (0, 0) makes the meter
        // grow from its left edge.
        ScaleAnimation scaleAnimation = new ScaleAnimation
                (
                        0, scaleEnd, //Start and end values for the X axis scaling
                        1, 1 //Start and end values for the Y axis scaling
                );
        scaleAnimation.setFillAfter(true); //Needed to keep the result of the animation
        scaleAnimation.setFillEnabled(true);
        scaleAnimation.setInterpolator(this, android.R.anim.decelerate_interpolator);
        scaleAnimation.setDuration(2000);
        levelProgress.startAnimation(scaleAnimation);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * An empty fragment added to the container.
     */
    public static class PlaceholderFragment extends Fragment {

        public PlaceholderFragment() {
        }
    }
}
