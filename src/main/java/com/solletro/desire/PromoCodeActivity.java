/*
 * Lets the user redeem a promo code. onCreate styles the screen, shows a dialog that closes it
 * when DesireApp already holds a non-blank promoCodeRedemeed, and then calls doCheckEmailStatus
 * without waiting for that dialog. doCheckEmailStatus asks the server for the email status and, if
 * it is not valid, offers a non-cancelable choice: No closes the screen, and Yes asks the server
 * to validate the email and closes once that finishes. getbonus takes a View, the form an
 * android:onClick handler needs; it logs an analytics event, rejects an empty code, sends the
 * trimmed code to the server, and either shows an invalid-code dialog or toasts success and
 * closes.
 */
package com.solletro.desire;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solletro.desire.common.AppServerMethods;
import com.solletro.desire.common.XMLParser;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class PromoCodeActivity extends AppCompatActivity  {

    String categoryID = "";

    public void getbonus(View view) {

        Tracker t = ((DesireApp) getApplication()).getTracker(
                DesireApp.TrackerName.APP_TRACKER);
        // The event is sent before the input is checked, so a tap with an empty field is still
        // counted.
        t.send(new HitBuilders.EventBuilder().setCategory("Refer").setAction("RedeemCoupon").build());

        Boolean cancel = false;
        EditText lblcode = findViewById(R.id.lblCode);

        // The check uses the untrimmed text, so input of only spaces passes here and is sent below
        // as an empty string after trim.
        if (TextUtils.isEmpty(lblcode.getText().toString())) {
            lblcode.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        if (cancel)
            return;

        // Hidden again only when the callback reports finished as true; otherwise the spinner
        // stays visible.
        ProgressBar loading = findViewById(R.id.loading);
        loading.setVisibility(View.VISIBLE);

        AppServerMethods appServerMethods = new AppServerMethods();
        appServerMethods.promoCode(getApplicationContext(), lblcode.getText().toString().trim(), new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean finished, String result) {
                if (finished) {
                    ProgressBar loading = findViewById(R.id.loading);
                    loading.setVisibility(View.INVISIBLE);

                    String xml = result; // getting XML

                    // Any reply that contains the substring "nok" anywhere counts as rejection;
                    // every other finished reply, including an empty one, counts as success.
                    if (xml.contains("nok")) {
                        String couponNotValid = (String) getResources().getText(R.string.codeNotValid);
                        // The dialog is built on the tapped view's context rather than the
                        // application context the server call was given, since a dialog needs a
                        // window-owning context.
                        AlertDialog alertDialog = new AlertDialog.Builder(view.getContext())
                                //set icon
                                .setIcon(android.R.drawable.ic_dialog_info)
                                //set title
                                .setTitle(getResources().getText(R.string.app_name))
                                //set message
                                .setMessage(couponNotValid)
                                //set positive button
                                .setPositiveButton((String) getResources().getText(R.string.OK), null)
                                .show();
                    } else {
                        int duration = Toast.LENGTH_LONG;
                        String couponOK = getString(R.string.couponok);
                        Toast toast = Toast.makeText(getApplicationContext(), couponOK, duration);
                        toast.show();
                        // Closes the screen after the success toast; the toast uses the
                        // application context so it can outlive the activity.
                        finish();
                    }
                }
            }
        });

    }

    /**
     * Runs once per onCreate; when the reply does not contain "nok", nothing is shown and the
     * screen stays open for code entry.
     */
    public void doCheckEmailStatus()
    {
        AppServerMethods appServerMethods = new AppServerMethods();
        appServerMethods.getEmailStatus(getApplicationContext(), new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean finished, String result) {
                if (finished) {
                    String xml = result; // getting XML


                    if (xml.contains("nok"))
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(PromoCodeActivity.this);
                        // Without cancel the back key and outside taps cannot dismiss it, so the
                        // user must pick Yes or No and both paths end the screen.
                        builder.setCancelable(false);

                        builder.setTitle(getResources().getText(R.string.app_name))
                                .setMessage(getResources().getText(R.string.emailNotValidated))
                                .setIcon(android.R.drawable.ic_dialog_info )
                                .setNegativeButton((String) getResources().getText(R.string.NO), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .setPositiveButton((String) getResources().getText(R.string.YES), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ProgressBar loading = findViewById(R.id.loading);
                                        loading.setVisibility(View.VISIBLE);
                                        AppServerMethods appServerMethods = new AppServerMethods();
                                        // The validation reply itself is not inspected; once
                                        // finished is true the spinner is hidden and the screen
                                        // closes regardless of the outcome.
                                        appServerMethods.doValidateEmail(getApplicationContext(),new AppServerMethods.OnFinishListener() {
                                            @Override
                                            public void onData(boolean finished, String result) {
                                                if (finished) {
                                                    ProgressBar loading = findViewById(R.id.loading);
                                                    loading.setVisibility(View.INVISIBLE);
                                                    finish();
                                                }
                                            }
                                        });
                                    }
                                })
                                .show();
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        XMLParser.setUserTheme(this);
        setContentView(R.layout.activity_promocode);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(
                R.color.orange));
        actionBar.setStackedBackgroundDrawable(getResources().getDrawable(
                R.color.orange));

        //Load custom font
        Typeface font = Typeface.createFromAsset(getAssets() ,"fonts/Roboto-Light.ttf");
        TextView txt = findViewById(R.id.promoCode);
        txt.setTypeface(font);

        // promoCodeRedemeed must not be null; only a value with non-space characters counts as
        // already redeemed.
        if (!DesireApp.getInstance().promoCodeRedemeed.trim().equals("")) {
            AlertDialog alertDialog = new AlertDialog.Builder(PromoCodeActivity.this)
                    //set icon
                    .setIcon(android.R.drawable.ic_dialog_info)
                    //set title
                    .setTitle(getResources().getText(R.string.app_name))
                    //set message
                    .setMessage(getResources().getText(R.string.alreadyRedemeed))
                    //set positive button
                    .setPositiveButton((String) getResources().getText(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        }

        // Called even after the already-redeemed dialog is shown, so the email dialog can appear
        // on top of it.
        doCheckEmailStatus();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same screen-view hit as in the other activities, with this screen's name, sent on every
        // resume.
        Tracker t = ((DesireApp) getApplication()).getTracker(DesireApp.TrackerName.APP_TRACKER);
        t.setScreenName("PromoCodeScreen");
        t.send(new HitBuilders.AppViewBuilder().build());
    }




}
