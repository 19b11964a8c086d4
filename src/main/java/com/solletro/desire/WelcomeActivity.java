/*
 * Entry screen that sends the user on as a guest, to login or to registration. It uses default
 * shared preferences: "deviceid" holds the stored email, with XMLParser.FAKE_EMAIL meaning a
 * guest, and "key_keeplogin" is cleared by LogOut. onCreate clears that flag when no real email is
 * stored. Each button clears the flag, starts the next activity and closes this screen only when
 * didLogIn finds a real email. onResume and the login and register buttons report to the app's
 * analytics tracker.
 */
package com.solletro.desire;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.solletro.desire.common.XMLParser;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jaredrummler.android.widget.AnimatedSvgView;

public class WelcomeActivity extends Activity {

    /**
     * Loaded from "deviceid" in onCreate and blanked when XMLParser reports a fake registration.
     */
    private  String mEmail;
    /**
     * Clears only the keep-login flag; the stored email and other preferences stay. commit writes
     * synchronously.
     */
    private  void LogOut()
    {

        SharedPreferences.Editor editor  = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("key_keeplogin", false);
        editor.commit();

    }

    /**
     * Returns false for an empty "deviceid" or for the guest value XMLParser.FAKE_EMAIL; any other
     * string counts as logged in.
     */
    private Boolean didLogIn()
    {
        SharedPreferences p= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String email= p.getString("deviceid","");
        if (email.equals("") || email.equals(XMLParser.FAKE_EMAIL))
            return false;
        else return true;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            overridePendingTransition(R.anim.left_in, R.anim.left_out);

        setContentView(R.layout.activity_welcome);

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mEmail=p.getString("deviceid","");
        Typeface roboto = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

        TextView title=findViewById(R.id.title);
        title.setTypeface(roboto);

        // A fake registration blanks mEmail first, so the following check logs the user out.
        if(XMLParser.isFakeRegister(getApplicationContext()))
            mEmail="";
        if(mEmail.equals(""))
            LogOut();

        if(!mEmail.equals(""))
        {


            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean isAutoSignIn = prefs.getBoolean("key_keeplogin", false);

        }

        // Starts the welcome SVG animation once the layout is inflated.
        AnimatedSvgView svgView = findViewById(R.id.animated_svg_view);
        svgView.start();

    }


    /**
     * Every resume sends a screen view named "WelcomeScreen", with advertising ID collection
     * turned on.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Get a Tracker

        final Tracker t = ((DesireApp) getApplication()).getTracker(
                DesireApp.TrackerName.APP_TRACKER);
        t.enableAdvertisingIdCollection(true);

        // Set screen name.
        t.setScreenName("WelcomeScreen");

        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
    }


    /**
     * clear wipes every default preference, the keep-login flag and any stored email included,
     * before the guest value is written. Because "deviceid" then equals FAKE_EMAIL, didLogIn
     * returns false and this screen stays in the back stack.
     */
    public void goGuest(View v)
    {
        LogOut();

        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor spe=sp.edit();
        spe.clear();
        spe.putString("deviceid", XMLParser.FAKE_EMAIL);
        spe.commit();

        Intent intent = new Intent(getApplicationContext(), StartActivity.class);
        startActivity(intent);
        if(didLogIn())
            finish();
    }

    /**
     * Logs a "GoSignIn" event and opens login. This screen finishes only if a real email was
     * already stored before the tap.
     */
    public void goLogin(View v)
    {
        LogOut();
        final Tracker t = ((DesireApp) getApplication()).getTracker(DesireApp.TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder().setCategory("Welcome").setAction("GoSignIn").build());

        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(intent);
        if(didLogIn())
            finish();
    }

    /**
     * Same flow as goLogin, logging "GoSignUp" and opening registration instead.
     */
    public void goRegister(View v)
    {

        LogOut();
        final Tracker t = ((DesireApp) getApplication()).getTracker(DesireApp.TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder().setCategory("Welcome").setAction("GoSignUp").build());

        Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
        startActivity(intent);
        if(didLogIn())
            finish();
    }
}
