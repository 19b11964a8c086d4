/*
 * Shows an animated splash screen, then after a fixed delay opens either the main screen or the
 * welcome screen. onCreate first moves a stored device id from an older private preference file
 * into the default preferences. It then reads the device id, password and keep-login flag. The
 * delayed task calls doLogin only when keep-login is on and both the id and the password are
 * non-empty. doLogin opens StartActivity when the call succeeds and the reply lacks
 * response="nok", and WelcomeActivity otherwise. Each path finishes the splash, so Back does not
 * return to it.
 */
package com.solletro.desire;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;

import com.solletro.desire.common.AppServerMethods;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jaredrummler.android.widget.AnimatedSvgView;

public class SplashScreen extends Activity {

    /**
     * Delay in milliseconds before the next screen is chosen.
     */
    private static int SPLASH_TIME_OUT = 1500;
    /**
     * Holds the stored "deviceid" value. Here it is only checked for emptiness.
     */
    private String mEmail;
    private String mPassword;
    private FirebaseAnalytics mFirebaseAnalytics;

    private void doLogin() {

        // Show a progress spinner, and kick off a background task to
        // perform the user login attempt.
        ProgressBar pb = findViewById(R.id.loading);
        pb.setVisibility(View.VISIBLE);
        AppServerMethods xmlserver = new AppServerMethods();
        // Only the stored password is passed to the login request.
        xmlserver.doLogin(getApplicationContext(), mPassword, new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean result, String xml) {
                ProgressBar pb = findViewById(R.id.loading);
                pb.setVisibility(View.GONE);
                // A login counts as successful only if the request succeeded and the reply body
                // does not contain response="nok". Any other outcome opens the welcome screen.
                if (result && !xml.contains("response=\"nok\"")) {

                    Bundle params = new Bundle();
                    params.putString("method", "directly");
                    // Records a Firebase "login" event with the method "directly".
                    mFirebaseAnalytics.logEvent("login", params);
                    Intent i = new Intent(SplashScreen.this, StartActivity.class);
                    startActivity(i);
                    finish();// close this activity
                } else {
                    Intent i = new Intent(SplashScreen.this, WelcomeActivity.class);
                    startActivity(i);
                    finish();// close this activity
                }
            }
        });


    }

    @Override
    protected void onPause() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            //The call is restricted to if the version is 16 or newer.
            overridePendingTransition(0, 0);
        }
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_splash);
        Intent intent = getIntent();
        intent.getAction();
        intent.getData();
        AnimatedSvgView svgView = findViewById(R.id.animated_svg_view);

        svgView.start();

        // The migration runs before the default preferences are read, so a moved device id is
        // found on the same launch.
        migrateFromPreviousPreferences();

        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this.getApplicationContext());
        mEmail = sharedPref.getString("deviceid", "");
        mPassword = sharedPref.getString("key_psw", "");
        final Boolean keepLoggedIn = sharedPref.getBoolean("key_keeplogin", false);

        // The Handler is bound to the main thread's looper because onCreate runs there, so the
        // Runnable runs on the UI thread after SPLASH_TIME_OUT.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (keepLoggedIn && (!mPassword.equals("")) && (!mEmail.equals(""))) {
                    doLogin();
                } else {
                    Intent i = new Intent(SplashScreen.this, WelcomeActivity.class);
                    startActivity(i);
                    finish();// close this activity
                }
            }
        }, SPLASH_TIME_OUT);


    }

    /**
     * Returns at once when the old file holds no device id. Otherwise it copies only the trimmed
     * device id and then clears the old file, so the next launch returns early.
     */
    private void migrateFromPreviousPreferences() {
        SharedPreferences prefs = getSharedPreferences("userpreferences", MODE_PRIVATE);
        SharedPreferences appPrefs = null;
        String deviceID = prefs.getString("deviceid", "");
        if (deviceID.equals("")) return;

        prefs.getString("key_psw", "");
        prefs.getBoolean("key_keeplogin", false);
        prefs.getString("key_language", "");


        appPrefs = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());

        SharedPreferences.Editor editor = appPrefs.edit();

        // Surrounding spaces are trimmed, so " abc " is stored as "abc".
        editor.putString("deviceid", deviceID.trim());
        // commit writes synchronously, so the value is in place before onCreate reads the default
        // preferences.
        editor.commit();

        SharedPreferences.Editor eraseprefs = prefs.edit();
        eraseprefs.clear();
        eraseprefs.commit();


    }
}
