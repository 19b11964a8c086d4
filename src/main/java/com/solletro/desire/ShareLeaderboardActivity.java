/*
 * Shows a leaderboard received through intent extras (title, description and ID) and shares an
 * invitation text through the system chooser. onCreate copies the extras into fields and fills the
 * views. getbonus, bound to the share button, reuses the title and ID to fill in the message
 * template. onResume reports a screen view.
 */
package com.solletro.desire;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solletro.desire.common.XMLParser;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ShareLeaderboardActivity extends AppCompatActivity {

    private String leaderboard_title = "";
    private String leaderboard_description = "";
    private String leaderboard_ID = "0";


    public void getbonus(View v) {

        DesireApp application = (DesireApp) getApplication();
        Tracker tracker = application.getTracker(DesireApp.TrackerName.APP_TRACKER);
        tracker.send(new HitBuilders.EventBuilder().setCategory("Refer").setAction("GetLeaderboard").build());

        String shareMessage = (String) getResources().getText(R.string.shareLeaderboardMessage);
        // Every "_NAME_" in the template becomes the title and every "_CODE_" becomes the ID;
        // String.replace substitutes all occurrences.
        shareMessage = shareMessage.replace("_NAME_",leaderboard_title);
        shareMessage = shareMessage.replace("_CODE_",leaderboard_ID);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        sendIntent.setType("text/plain");

        // createChooser always shows the app picker instead of opening a default sharing app.
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share)));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        XMLParser.setUserTheme(this);
        setContentView(R.layout.activity_shareleaderboard);

        // get the leaderboard to show
        Intent intent = getIntent();
        // All three extras are expected. A missing one yields null, and a null title or ID passed
        // to String.replace here or in getbonus throws.
        leaderboard_title = intent.getStringExtra("leaderboard_title");
        leaderboard_description = intent.getStringExtra("leaderboard_description");
        leaderboard_ID = intent.getStringExtra("leaderboard_ID");


        // set the action bar colors
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.orange));
        actionBar.setStackedBackgroundDrawable(getResources().getDrawable(R.color.orange));

        Button shareButton = findViewById(R.id.referealButton);

        TextView title = findViewById(R.id.title);
        TextView description = findViewById(R.id.description);
        TextView code = findViewById(R.id.code);

        // Three asset fonts: the script font goes on the title, the light one on the description,
        // and the bold one on the code.
        Typeface oswald = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/oswald.bold.ttf");
        Typeface lightTypeFace = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        Typeface scriptTypeFace = Typeface.createFromAsset(getAssets(), "fonts/Blenda Script.otf");

        // change the fonts
        title.setTypeface(scriptTypeFace);
        description.setTypeface(lightTypeFace);

        title.setText(leaderboard_title);
        description.setText(getResources().getString(R.string.leaderboard_share_info).replace("_NAME_",leaderboard_title));
        code.setText(leaderboard_ID);

        code.setTypeface(oswald);

        shareButton.setText(getResources().getText(R.string.share));

    }

    @Override
    protected void onResume() {
        // Each time the screen returns to the front, a view of "ShareLeaderboardScreen" is sent on
        // the app tracker.
        super.onResume();
        // Get tracker.
        Tracker t = ((DesireApp)getApplication()).getTracker(DesireApp.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName("ShareLeaderboardScreen");
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
    }

}
