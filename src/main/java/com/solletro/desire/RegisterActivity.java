/*
 * Collects a sign-up form, checks every field, and when all checks pass it wipes the default
 * shared preferences, stores the email and password there, and sends the form to the server
 * through AppServerMethods.register. The checks never stop at the first failure, so every bad
 * field shows its own error and the last failing one takes focus. While the request runs, the
 * register button is hidden and a progress bar is shown. The reply listener restores them on
 * failure or when the reply rejects an email; otherwise it logs a Firebase event, starts
 * StartActivity and finishes. onCreate must run first, because it sets the layout the form views
 * come from and obtains the Firebase instance the reply listener uses.
 */
package com.solletro.desire;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Toast;

import com.solletro.desire.common.AppServerMethods;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

public class RegisterActivity extends Activity implements AdapterView.OnItemSelectedListener {

    /**
     * Set in onCreate and read only in the register reply listener, which logs a "login" event
     * with method "register".
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * This are the buttons to goto terms.
     */
    public void goTerms(View v) {
        // The terms page address travels to WebViewActivity as a string extra under the key "url".
        Intent webViewActivity = new Intent(this, WebViewActivity.class);
        Bundle parameterGetWeb = new Bundle();
        parameterGetWeb.putString("url", "https://www.company.example/terms.html");
        webViewActivity.putExtras(parameterGetWeb);
        startActivity(webViewActivity);
    }

    /**
     * This is the button signup.
     */
    public void register(View v) {

        // Every failing check sets this and carries on, so one tap marks all invalid fields at
        // once instead of only the first.
        boolean cancel = false;

        EditText mNameView = findViewById(R.id.lblName);
        EditText mEmailView = findViewById(R.id.lblEmail);
        EditText mPSWView = findViewById(R.id.lblPSW);
        EditText mPartnerEmailView = findViewById(R.id.lblPartnerEmail);
        EditText mPartnerNameView = findViewById(R.id.lblPartnerName);

        RadioButton mYourMale = findViewById(R.id.you_male);
        RadioButton mPartnerMale = findViewById(R.id.yourparner_male);

        CheckBox mAcceptTerms = findViewById(R.id.acceptTerms);

        RadioButton mYourFemale = findViewById(R.id.you_female);
        RadioButton mPartnerFemale = findViewById(R.id.yourpartner_female);
        RadioButton mYourNB = findViewById(R.id.you_nb);
        RadioButton mPartnerNB = findViewById(R.id.yourpartner_nb);

        // check your sex
        if (!mYourMale.isChecked() && !mYourFemale.isChecked() && !mYourNB.isChecked()) {
            // The error icon goes on the non-binary button only, as the single marker for the
            // whole group; the same holds for the partner group below.
            mYourNB.setError(getString(R.string.error_field_required));
            mYourNB.requestFocus();
            cancel = true;
        }

        // check partner sex
        if (!mPartnerMale.isChecked() && !mPartnerFemale.isChecked() && !mPartnerNB.isChecked()) {
            mPartnerNB.setError(getString(R.string.error_field_required));
            mPartnerNB.requestFocus();
            cancel = true;
        }

        // check if has name
        if (TextUtils.isEmpty(mNameView.getText().toString())) {
            mNameView.setError(getString(R.string.error_field_required));
            mNameView.requestFocus();
            cancel = true;
        }

        // check if has email
        if (TextUtils.isEmpty(mEmailView.getText().toString())) {
            mEmailView.setError(getString(R.string.error_field_required));
            mEmailView.requestFocus();
            cancel = true;
        }
        // check email is valid
        if (!mEmailView.getText().toString().contains("@")) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            mEmailView.requestFocus();
            cancel = true;
        }

        // check if has password
        if (TextUtils.isEmpty(mPSWView.getText().toString())) {
            mPSWView.setError(getString(R.string.error_field_required));
            mPSWView.requestFocus();
            cancel = true;
        }
        // check password is valid
        if (mPSWView.getText().length() < 4) {
            mPSWView.setError(getString(R.string.error_invalid_password));
            mPSWView.requestFocus();
            cancel = true;
        }

        // check if has parther name
        if (TextUtils.isEmpty(mPartnerNameView.getText().toString())) {
            mPartnerNameView.setError(getString(R.string.error_field_required));
            mPartnerNameView.requestFocus();
            cancel = true;
        }
        // check if has parther email
        if (TextUtils.isEmpty(mPartnerEmailView.getText().toString())) {
            mPartnerEmailView.setError(getString(R.string.error_field_required));
            mPartnerNameView.requestFocus();
            cancel = true;
        }

        // check partner email is valid

        if (!mPartnerEmailView.getText().toString().contains("@")) {
            mPartnerEmailView.setError(getString(R.string.error_invalid_email));
            mPartnerEmailView.requestFocus();
            cancel = true;
        }

        // check if your email is same as your partner
        if (mPartnerEmailView.getText().toString().equals(mEmailView.getText().toString())) {
            mPartnerEmailView.setError(getString(R.string.error_same_email));
            mPartnerEmailView.requestFocus();
            cancel = true;
        }


        if (!mAcceptTerms.isChecked()) {
            mAcceptTerms.setError(getString(R.string.error_field_required));
            mAcceptTerms.requestFocus();
            cancel = true;
        }


        // Nothing more happens here; the errors and focus set above are the only feedback.
        if (cancel) {
            // There was an error; don't attempt the registration.
        } else {

            // delete all sharedpreferences
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            // In SharedPreferences, clear() is applied before the puts of the same editor on
            // commit, so every earlier key is removed and only these two values remain; commit()
            // writes them synchronously before the request starts.
            editor.clear();

            // store the email+ psw in sharedpreferences
            editor.putString("deviceid", mEmailView.getText().toString().trim());
            editor.putString("key_psw", mPSWView.getText().toString().trim());
            editor.commit();

            // Hiding the button keeps a second tap from sending the form again while the request
            // is pending; every failure path in the listener makes it visible again.
            Button mRegisterButton = findViewById(R.id.register_button);
            mRegisterButton.setVisibility(View.GONE);
            final ProgressBar loading = findViewById(R.id.loading);
            loading.setVisibility(View.VISIBLE);

            AppServerMethods theServer = new AppServerMethods();

            DesireApp application = (DesireApp) getApplication();
            Tracker mTracker = application.getTracker(DesireApp.TrackerName.APP_TRACKER);
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Register").setAction("SignUp").build());

            // Maps the checked button to a code: male "0", female "1", non-binary "2". The "0"
            // starting value stays only when male is chosen, because validation has already made
            // sure one button is checked; the partner code below follows the same mapping.
            String gender = "0";
            if (mYourMale.isChecked()) {
                gender = "0";
            } else {
                if (mYourFemale.isChecked()) {
                    gender = "1";
                } else {
                    if (mYourNB.isChecked()) {
                        gender = "2";
                    }
                }
            }

            String genderpartner = "0";
            if (mPartnerMale.isChecked()) {
                genderpartner = "0";
            } else {
                if (mPartnerFemale.isChecked()) {
                    genderpartner = "1";
                } else {
                    if (mPartnerNB.isChecked()) {
                        genderpartner = "2";
                    }
                }
            }


            // register new user
            theServer.register(getApplicationContext(), mNameView.getText().toString().trim(),
                    gender,
                    mPSWView.getText().toString().trim(),
                    mPartnerNameView.getText().toString().trim(),
                    genderpartner,
                    mPartnerEmailView.getText().toString().trim(),
                    new AppServerMethods.OnFinishListener() {
                        // isOk false means the request itself failed, and the form comes back with
                        // no message. A true result is then searched for rejection markers in the
                        // reply text.
                        @Override
                        public void onData(boolean isOk, String xml) {
                            if (isOk) {

                                ProgressBar loading = findViewById(R.id.loading);
                                loading.setVisibility(View.GONE);

                                // Markers are found by substring anywhere in the reply. The
                                // own-email marker is tested first, so a reply holding both
                                // markers shows only the own-email message.
                                if (xml.contains("nokYourEmail") ) {
                                    Button mRegisterButton = findViewById(R.id.register_button);
                                    mRegisterButton.setVisibility(View.VISIBLE);
                                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.registerErrorYourEmail), Toast.LENGTH_LONG);
                                    toast.show();

                                } else {
                                    if (xml.contains("nokYourPartnerEmail")) {
                                        Button mRegisterButton = findViewById(R.id.register_button);
                                        mRegisterButton.setVisibility(View.VISIBLE);
                                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.registerErrorYourPartnerEmail), Toast.LENGTH_LONG);
                                        toast.show();

                                    } else {

                                        Bundle params = new Bundle();
                                        params.putString("method", "register");
                                        mFirebaseAnalytics.logEvent("login", params);
                                        // On success the user moves to StartActivity, and finish()
                                        // removes this form from the back stack, so Back does not
                                        // return to it.
                                        Intent startActivity = new Intent(getApplicationContext(), StartActivity.class);
                                        startActivity(startActivity);
                                        finish();
                                    }
                                }
                            } else {
                                // something went wrong..
                                Button mRegisterButton = findViewById(R.id.register_button);
                                // Brings the button back for another try. The preferences written
                                // before the request are not rolled back.
                                mRegisterButton.setVisibility(View.VISIBLE);
                                final ProgressBar loading = findViewById(R.id.loading);
                                loading.setVisibility(View.GONE);
                            }
                        }
                    });

        }
    }

    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Plays the left_in/left_out slide as this screen opens; onPause plays the matching
            // right-hand pair when it closes.
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }

        setContentView(R.layout.activity_register);

        // One light font from assets is applied to the text fields and to the male and female
        // buttons; the non-binary buttons keep the default typeface.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

        // Set up the input
        EditText mName = findViewById(R.id.lblName);
        EditText mEmail = findViewById(R.id.lblEmail);
        EditText mPsw = findViewById(R.id.lblPSW);
        EditText mEmailPartner = findViewById(R.id.lblPartnerEmail);
        EditText mNamePartner = findViewById(R.id.lblPartnerName);
        RadioButton mSexYouF = findViewById(R.id.you_female);
        RadioButton mSexPartnerF = findViewById(R.id.yourpartner_female);
        RadioButton mSexYouM = findViewById(R.id.you_male);
        RadioButton mSexPartnerM = findViewById(R.id.yourparner_male);


        mName.setTypeface(tf);
        mEmail.setTypeface(tf);
        mPsw.setTypeface(tf);
        mEmailPartner.setTypeface(tf);
        mNamePartner.setTypeface(tf);
        mSexYouF.setTypeface(tf);
        mSexPartnerF.setTypeface(tf);
        mSexYouM.setTypeface(tf);
        mSexPartnerM.setTypeface(tf);


    }

    @Override
    public void onPause() {
        super.onPause();
        // The exit slide runs only when the activity is really closing, not when another screen
        // merely covers it.
        if (isFinishing()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
            }
        }
    }

    /**
     * Required by OnItemSelectedListener; both selection callbacks do nothing.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    protected void onResume() {
        // Every time the screen comes to the front, a screen view named "RegisterScreen" is sent
        // on the app tracker.
        super.onResume();
        // Get tracker.
        Tracker t = ((DesireApp)getApplication()).getTracker(DesireApp.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName("RegisterScreen");
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
    }
}
