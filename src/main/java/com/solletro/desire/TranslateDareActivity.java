/*
 * Lets the user translate a dare that is shown read-only, or correct an existing translation, and
 * sends the result to the server. onCreate reads the dare, its ID and the mode from intent extras.
 * It then fills the views, shows an intro dialog and starts an email-status check. doTranslate
 * checks the two edit fields and asks for confirmation before doSendDare posts them through
 * AppServerMethods.translateDare. If the server reports the email as not validated, the user must
 * either leave or ask for validation. Pressing back with a title typed asks before leaving.
 */
package com.solletro.desire;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.solletro.desire.common.AppServerMethods;
import com.solletro.desire.common.XMLParser;

public class TranslateDareActivity extends AppCompatActivity {

    /**
     * Untranslated title and text from the intent; in suggest mode doTranslate compares the edit
     * fields against these to detect an unchanged submission.
     */
    String originalTitle="";
    String originalText="";
    /**
     * Taken from the "dareID" extra and sent with every translation so the server knows which dare
     * it belongs to.
     */
    String dareTableID="";
    /**
     * From the "suggest" extra, false when absent. True means the fields start filled with the
     * current translation and the user is correcting it.
     */
    Boolean suggestBetterTranslation=false;

    /**
     * Reads both edit fields, trims them and swaps each double quote for a single quote, so a
     * title like Say "hi" is sent as Say 'hi'. The loading spinner stays visible until the server
     * listener runs.
     */
    public void doSendDare(final Context context) {

        AppServerMethods methods=new AppServerMethods();
        String title=((EditText)findViewById(R.id.lblTitle)).getText().toString().trim();
        title=title.replace("\"","'");

        String text=((EditText)findViewById(R.id.lblText)).getText().toString().trim();
        text=text.replace("\"","'");

        final ProgressBar pb = findViewById(R.id.loading);
        pb.setVisibility(View.VISIBLE);
        // A successful result thanks the user; a failed one hides the spinner and tells so.
        methods.translateDare(context, title, text, dareTableID, new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(final boolean success, String data) {
                // The success work is posted with runOnUiThread so the spinner and dialog are
                // handled on the main thread.
                if(success)
                    TranslateDareActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pb.setVisibility(View.GONE);
                            // The dialog cannot be cancelled, so OK, which finishes the activity,
                            // is the only way out after a successful send.
                            new AlertDialog.Builder(context)
                                    .setMessage(context.getString(R.string.translateThanks))
                                    .setCancelable(false)
                                    .setNeutralButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            finish();
                                        }
                                    })
                                    .show();
                        }
                    });
                else {
                    // The send failed: the spinner goes and the user may send again.
                    pb.setVisibility(View.GONE);
                    Toast.makeText(context, R.string.error_connection, Toast.LENGTH_LONG).show();
                }
            }
        });


    }

    /**
     * Both emptiness checks run, so both fields can show an error at once, and focus moves only to
     * the text field. The check uses the untrimmed text, so a field holding only spaces passes
     * here and is later sent trimmed to empty.
     */
    public void doTranslate(final View view) {
        Boolean cancel=false;

        EditText title=findViewById(R.id.lblTitle);
        EditText text=findViewById(R.id.lblText);

        if (TextUtils.isEmpty(title.getText().toString()))
        {
            title.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        if (TextUtils.isEmpty(text.getText().toString()))
        {
            text.setError(getString(R.string.error_field_required));
            text.requestFocus();
            cancel = true;
        }

        // Blocks only when both fields still equal the originals. Changing either one lets the
        // submission through.
        if(suggestBetterTranslation)
            if(title.getText().toString().equals(originalTitle))
                if(text.getText().toString().equals(originalText))
                {
                    cancel=true;
                    new AlertDialog.Builder(TranslateDareActivity.this)
                            .setMessage(getString(R.string.pleasecorrect))
                            .setCancelable(false)
                            .setNeutralButton(getString(R.string.translateGotIt), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            })
                            .show();
                }

        // Any failed check from above stops here; the error marks or the "please correct" dialog
        // stay on screen.
        if(cancel)
            return;

        // Suggest mode shows a confirmation text of its own.
        String message=getString(R.string.translateMakeSure);
        if(suggestBetterTranslation)
            message=getString(R.string.correctMakeSure);

        new AlertDialog.Builder(TranslateDareActivity.this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
                    // Dismisses the dialog first, then sends using the context of the button view
                    // that triggered doTranslate. No simply closes the dialog because its listener
                    // is null.
                    @Override            public void onClick(DialogInterface dialogInterface, int i) {

                        dialogInterface.dismiss();
                        doSendDare(view.getContext());
                    }
                })
                .setNegativeButton(getString(R.string.NO), null)
                .show();

    }

    /**
     * Resets the optional send progress bar each time the screen returns. The null check covers a
     * layout that has no R.id.progressSend view.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ProgressBar progress=findViewById(R.id.progressSend);
        if(progress!=null)
        {
            progress.setProgress(0);
            progress.refreshDrawableState();
        }
    }



    /**
     * Only the trimmed title decides: a non-empty title asks before leaving, while an empty title
     * leaves at once even if text was typed.
     */
    @Override
    public void onBackPressed() {

        if(!((EditText)findViewById(R.id.lblTitle)).getText().toString().trim().equals(""))
        {
            new AlertDialog.Builder(TranslateDareActivity.this)
                    .setMessage(getString(R.string.reallyExitTranslation))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
                        @Override                  public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.NO), null)
                    .show();
        }
        else finish();
    }

    /**
     * The slide-out animation is applied only when the activity is really closing, and only on
     * Jelly Bean or later.
     */
    @Override
    public void onPause() {


        super.onPause();

        if (isFinishing())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    /**
     * setUserTheme runs before setContentView, and the intro dialog and email check come last,
     * after the views are filled.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            overridePendingTransition(R.anim.left_in, R.anim.left_out);

        XMLParser.setUserTheme(this);
        setContentView(R.layout.activity_translate_dare);

        String title = getIntent().getStringExtra("dareTitle");
        String text = getIntent().getStringExtra("dareText");
        originalTitle=title;
        originalText=text;
        String titleTranslated = getIntent().getStringExtra("dareTitleTranslated");
        String textTranslated = getIntent().getStringExtra("dareTextTranslated");
        String flag = getIntent().getStringExtra("flag");
        suggestBetterTranslation=getIntent().getBooleanExtra("suggest",false);
        dareTableID=getIntent().getStringExtra("dareID");

        ActionBar actionBar = getSupportActionBar();

        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.orange));
        actionBar.setStackedBackgroundDrawable(getResources().getDrawable(R.color.orange));

        // Both typefaces load the same asset; font2 is used only for the title edit field.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        Typeface font2 = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

        TextView lblTitleEN = findViewById(R.id.lblTitleEN);
        TextView lblTextEN = findViewById(R.id.lblTextEN);

        lblTitleEN.setTypeface(font);
        lblTextEN.setTypeface(font);

        lblTitleEN.setText(title);
        lblTextEN.setText(text);

        EditText lblTitle = findViewById(R.id.lblTitle);
        EditText lblText = findViewById(R.id.lblText);
        ImageView flagIMG = findViewById(R.id.flag);
        lblTitle.setTypeface(font2);
        lblText.setTypeface(font);

        // Suggest mode prefills the edit fields with the current translation and loads no flag.
        // Otherwise the fields stay empty and the "flag" extra is loaded by Glide with a
        // cross-fade into the flag image.
        if(suggestBetterTranslation)
        {
            lblTitle.setText(titleTranslated);
            lblText.setText(textTranslated);
        }
        else
            Glide.with(getApplicationContext()).load(flag).transition(DrawableTransitionOptions.withCrossFade()).into(flagIMG);

        // The intro dialog is shown on every creation and cannot be cancelled; its button only
        // closes it.
        new AlertDialog.Builder(TranslateDareActivity.this)
                .setMessage(getString(R.string.translateIntro))
                .setCancelable(false)
                .setNeutralButton(getString(R.string.translateGotIt), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .show();

        doCheckEmailStatus();
    }



    /**
     * Asks the server for the email status. When the call succeeds and the reply contains "nok", a
     * dialog forces a choice: No finishes the activity, and Yes shows the spinner and requests
     * validation, finishing only when that request succeeds.
     */
    public void doCheckEmailStatus() {

        new AppServerMethods().getEmailStatus(getApplicationContext(), new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean success, String data) {


                // A failed call, or any reply without "nok", shows nothing and leaves the user on
                // the screen.
                if (success)
                    if (data.contains("nok")) {

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TranslateDareActivity.this);
                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder
                                .setTitle(getResources().getText(R.string.app_name))
                                .setMessage(getResources().getText(R.string.emailNotValidated))
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setNegativeButton(getResources().getText(R.string.NO), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        finish();
                                    }

                                })
                                .setPositiveButton(getResources().getText(R.string.YES), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        ProgressBar pb = findViewById(R.id.loading);
                                        pb.setVisibility(View.VISIBLE);
                                        new AppServerMethods().doValidateEmail(getApplicationContext(), new AppServerMethods.OnFinishListener() {
                                            @Override
                                            public void onData(boolean success, String data) {
                                                // If the validation request fails, nothing here
                                                // hides the spinner and the activity stays open.
                                                if (success) {
                                                    ProgressBar pb = findViewById(R.id.loading);
                                                    pb.setVisibility(View.INVISIBLE);

                                                    finish();
                                                }
                                            }
                                        });
                                    }
                                }).show();

                    }
            }
        });

    }



}
