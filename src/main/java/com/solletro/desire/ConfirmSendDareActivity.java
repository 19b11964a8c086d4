/*
 * Shows one dare, whose id, title, text, points, header image, location and url arrive as intent
 * extras, and sends it once the user holds the send button long enough. Holding the button sets
 * continueSendButton and posts mUpdateClock on mHandler, which adds one to the progress bar every
 * 10 ms. At 100 the clock calls sendOwnDare, which checks the partner, the registration and the
 * dare limit, runs the explosion and, 800 ms later, calls doSendDare. doSendDare posts the dare
 * through AppServerMethods, then either shows a trophy dialog, returns to StartActivity, or
 * restores the form when the request fails. onCreate and onResume reset the bar, so no earlier
 * hold carries over.
 */
package com.solletro.desire;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;
import com.solletro.desire.common.AppServerMethods;
import com.solletro.desire.common.XMLParser;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tyrantgit.explosionfield.ExplosionField;

public class ConfirmSendDareActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    String yourRating ="0";
    String yourReview = "";

    /**
     * Holds one review's fields as plain strings, stored exactly as passed to the constructor.
     */
    public class ReviewClass {
        String name;
        String avatar;
        String rating;
        String review;
        String date;

        public ReviewClass(String n, String a, String r, String rv, String d) {
            this.name = n;
            this.avatar = a;
            this.rating = r;
            this.review = rv;
            this.date = d;
        }
    }

    private ArrayList<ReviewClass> mData;

    /**
     * Set in onCreate from the intent extras and passed unchanged to sendDare; dareTableID and
     * points read "0" until onCreate runs.
     */
    String dareTableID = "0";
    String points = "0";
    String headerImg = "";
    String location = "";
    String url = "";

    /**
     * Stays null when attach2Window throws in onCreate; sendOwnDare then skips the explosion but
     * still sends the dare.
     */
    ExplosionField mExplosionField = null;
    // Need handler for callbacks to the UI thread
    private final Handler mHandler = new Handler();

    /**
     * True only while a hold is in progress; mUpdateClock stops rescheduling itself as soon as it
     * reads false, and it is cleared on release, when the bar reaches 100, on the dare-limit path,
     * and in onCreate and onResume.
     */
    Boolean continueSendButton = false;

    // Create runnable for posting
    private final Runnable mUpdateClock = new Runnable() {
        // Each tick adds 1 and reposts itself after 10 ms, so a hold from 0 needs 100 ticks, about
        // one second plus handler delay. At 100 the flag is cleared before sendOwnDare runs, so
        // the send happens once per hold; the repost that follows runs one more tick, which sees
        // false and does nothing.
        public void run() {

            if (continueSendButton) {
                ProgressBar mProgress;
                mProgress = findViewById(R.id.progressSend);
                // Returning here skips the repost, which ends the loop when the layout has no bar.
                if (mProgress == null) return;
                int progress = mProgress.getProgress();
                if (progress < 100) {
                    progress+=1;
                    mProgress.setProgress(progress);
                } else {
                    mProgress.setProgress(100);
                    continueSendButton = false;
                    sendOwnDare(mProgress.getContext());
                }
                // Schedule the next update
                mHandler.postDelayed(mUpdateClock, 10);

            }
        }
    };

    @Override
    public void onPause(){
        super.onPause();
        // The slide-out transition plays only when the activity is finishing, not when it is
        // merely paused.
        if(isFinishing())
        {
            // animate the activity
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
        }
    }

    /** Do when user has clicked "Send" button */
    public void sendOwnDare(Context context) {
        // When the partner has not installed the app, the invite dialog replaces the send; the bar
        // is left full here and goes back to 0 in onResume.
        if (!DesireApp.getInstance().partnerInstalledApp) {
            doInvitePartnerDialog(context, DesireApp.getInstance().partnerName, DesireApp.getInstance().partnerEmail, DesireApp.getInstance().myPassword);
            return;
        }

        // When XMLParser.isFakeRegister reports true, the user is sent to StartActivity instead;
        // CLEAR_TOP removes the activities above StartActivity if it is already in the stack.
        if (XMLParser.isFakeRegister(context)) {
            new AlertDialog.Builder(context)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.registerfirst))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent i = new Intent(getApplicationContext(), StartActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                        }
                    }).show();
            return;
        }

        // Accounts without platinumAccount are stopped once numDaresSent reaches 3: the bar is
        // emptied, the hold ends, and a dialog that cannot be cancelled leads to CoinsActivity.
        if (DesireApp.getInstance().numDaresSent >= 3 && !DesireApp.getInstance().platinumAccount) {
            String title = getString(R.string.app_name);
            final String message = getString(R.string.maximumDares);
            ProgressBar mProgress;
            mProgress = (ProgressBar) findViewById(R.id.progressSend);
            if (mProgress != null) {
                mProgress.setProgress(0);
                mProgress.refreshDrawableState();
                continueSendButton = false;
            }

            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(context).setMessage(message).setCancelable(false).setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(context, CoinsActivity.class);
                                context.startActivity(intent);
                           }
                        }).show();
                    }
                });
            } catch (Exception ex) {}

            return;
        }
        // The whole scroll view explodes, and the send waits 800 ms so the explosion can play
        // first; the failure branch in doSendDare animates the view's scale and alpha back to 1.
        View mainLayout = findViewById(R.id.senddare_scroll);
        if(mExplosionField != null) mExplosionField.explode(mainLayout);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doSendDare(context);
            }
        }, 800);
    }

    /**
     * Logs an analytics event, disables the send button, fades the form out and posts the dare.
     * The button is enabled again only in the failure branch, since both success paths leave this
     * screen.
     */
    private void doSendDare(final Context context) {
        // Obtain the shared Tracker instance.
        DesireApp application = (DesireApp) getApplication();
        Tracker mTracker = application.getTracker(DesireApp.TrackerName.APP_TRACKER);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Main")
                .setAction("SendDareCategory")
                .build());

        ImageButton sendButton = findViewById(R.id.button_dare);
        sendButton.setEnabled(false);
        TextView dareTitle = findViewById(R.id.lblTitle);
        EditText dareText = findViewById(R.id.lblText);

        CrystalSeekbar daysBar =  findViewById(R.id.seekBarDays);
        LinearLayout form = findViewById(R.id.senddare_form);
        // The seek bar counts days while the server gets hours: 3 days gives 72 hours, and 0 days
        // is sent as 1 hour, matching the one-hour label set in valueChanged.
        int hour = daysBar.getSelectedMinValue().intValue() * 24;
        if (hour <= 0) hour = 1;
        AppServerMethods methods = new AppServerMethods();
        final String title = dareTitle.getText().toString().trim();
        final String txt = dareText.getText().toString();
        String hours = String.valueOf(hour);
        // This is the label text as shown, for example the "in" string, 3 and the "day" string,
        // not the bare number of days.
        String days = ((TextView)findViewById(R.id.daysValue)).getText().toString();

        Animation fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {

            // Hiding the form when the fade ends keeps it hidden after the animation is over.
            public void onAnimationEnd(Animation animation) {
                LinearLayout form = findViewById(R.id.senddare_form);
                form.setVisibility(View.INVISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        form.startAnimation(fadeOut);

        methods.sendDare(getApplicationContext(), title, txt, "", points, dareTableID, days, hours, false, "", headerImg, location, url, new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean success, String result) {
                /*
                 * On success, show the new trophy if one was earned,
                 * otherwise return to StartActivity.
                 */
                if (success) {
                    String trophy = "";
                    String trophytitle = "";
                    String trophytext = "";
                    XMLParser xmlParser = new XMLParser();
                    Document doc = xmlParser.getDomElement(result);
                    // Reads trophyID, title and text from each desire element, so when there are
                    // several the last one wins. getAttribute gives an empty string for a missing
                    // attribute, and with no element at all the defaults stay empty, so both cases
                    // lead to StartActivity.
                    NodeList gameElements = doc.getElementsByTagName("desire");
                    for (int i = 0; i < gameElements.getLength(); i++) {
                        Element element = (Element) gameElements.item(i);
                        trophy = element.getAttribute("trophyID");
                        trophytitle = element.getAttribute("title");
                        trophytext = element.getAttribute("text");
                    }
                    if (!trophy.equals("")) {
                        showNewThropy(Integer.parseInt(trophy), trophytitle, trophytext);
                    } else {
                        Intent i = new Intent(getApplicationContext(), StartActivity.class);
                        Bundle b = new Bundle();
                        // goToTab is 1 on this path and -1 on the trophy path.
                        b.putInt("goToTab", 1);
                        i.putExtras(b);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                    }
                } else {
                    // The request failed: the form, the bar and the button come back, so the user
                    // can hold it again.
                    findViewById(R.id.senddare_scroll).animate().scaleX(1f).scaleY(1f).alpha(1f).start();
                    // clearAnimation stops the fade if it is still running, and VISIBLE undoes the
                    // INVISIBLE that onAnimationEnd set.
                    form.clearAnimation();
                    form.setVisibility(View.VISIBLE);
                    ((ProgressBar) findViewById(R.id.progressSend)).setProgress(0);
                    findViewById(R.id.button_dare).setEnabled(true);
                    Toast.makeText(context, R.string.error_connection, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Returning to this screen, for example from the share chooser or CoinsActivity, starts
        // with an empty bar and no hold in progress.
        super.onResume();
        ProgressBar mProgress;
        mProgress = findViewById(R.id.progressSend);
        if (mProgress != null) {
            mProgress.setProgress(0);
            mProgress.refreshDrawableState();
            continueSendButton = false;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
            overridePendingTransition(R.anim.left_in, R.anim.left_out);

        // The theme is set before setContentView, so the layout is inflated with it.
        XMLParser.setUserTheme(this);
        setContentView(R.layout.activity_confirm_send_dare);
        ActionBar actionBar = getSupportActionBar();

        actionBar.setBackgroundDrawable(this.getResources().getDrawable(R.color.orange));
        actionBar.setStackedBackgroundDrawable(getResources().getDrawable(R.color.orange));

        // Each extra is read as a string; location and url are stored here only to be passed on to
        // sendDare.
        String dare_id = getIntent().getStringExtra("dareID");
        String dare_title = getIntent().getStringExtra("dareTitle");
        String dare_text = getIntent().getStringExtra("dareText");
        String dare_points = getIntent().getStringExtra("darePoints");
        headerImg = getIntent().getStringExtra("headerImg");
        location = getIntent().getStringExtra("location");
        url = getIntent().getStringExtra("url");

        TextView lblTitle = findViewById(R.id.lblTitle);
        EditText lblText = findViewById(R.id.lblText);
        TextView lblPoints = findViewById(R.id.lblPoints);

        Typeface text_font = Typeface.createFromAsset(getAssets(), "fonts/oswald.bold.ttf");
        Typeface lightFont = Typeface.createFromAsset(getAssets(),  "fonts/Roboto-Light.ttf");
        Typeface title_font = Typeface.createFromAsset(getAssets(), "fonts/oswald.bold.ttf");

        lblPoints.setTypeface(text_font);
        lblTitle.setTypeface(title_font);
        lblPoints.setTypeface(lightFont);
        lblText.setTypeface(lightFont);


        dareTableID = dare_id;
        lblTitle.setText(dare_title);
        lblText.setText(dare_text);
        points = dare_points;
        lblPoints.setText(points + " " + getString(R.string.points));


        CrystalSeekbar daysBar =  findViewById(R.id.seekBarDays);
        final TextView daysValue = findViewById(R.id.daysValue);
        daysValue.setTypeface(lightFont);
        daysBar.setOnSeekbarChangeListener(new OnSeekbarChangeListener() {
            @Override
            public void valueChanged(Number value) {
                // value arrives as a Number and is parsed from its string form. 0 shows the
                // one-hour label; a positive count shows the day label, so 2 gives the "in"
                // string, 2 and the "day" string.
                int total =  Integer.parseInt(String.valueOf(value));
                if (total > 0)
                    daysValue.setText(getResources().getText(R.string.in) + " " + value + " " + getResources().getText(R.string.day));
                else
                    daysValue.setText(getResources().getText(R.string.in) + " 1 " + getResources().getText(R.string.hour));
            }
        });

        ProgressBar mProgress;
        mProgress = findViewById(R.id.progressSend);
        if (mProgress != null) {
            mProgress.setProgress(0);
            mProgress.refreshDrawableState();
            continueSendButton = false;
        }

        ImageView imageView;
        imageView = findViewById(R.id.dareimg);
        Glide.with(ConfirmSendDareActivity.this)
                .load(headerImg)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView);

        // Holding the send button fills the progress bar; releasing early resets it
        ImageButton sendButton = findViewById(R.id.button_dare);
        sendButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                // Masking removes the pointer index bits, so the action can be compared with the
                // plain constants.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        continueSendButton = true;
                        mHandler.post(mUpdateClock);
                        break;
                    case MotionEvent.ACTION_UP:
                    // A drag that the scroll view takes over ends the hold with a cancel.
                    case MotionEvent.ACTION_CANCEL:
                        ProgressBar mProgress;
                        mProgress = findViewById(R.id.progressSend);
                        // A release before the bar is full empties it; a full bar is left as it
                        // is, because mUpdateClock has already started the send.
                        if (mProgress.getProgress() != 100) mProgress.setProgress(0);
                        continueSendButton = false;
                        break;
                }
                // Returning false leaves the event to the button's own touch handling as well.
                return false;
            }
        });

        try {
            // attach2Window can throw, and the catch leaves the field null.
            mExplosionField = ExplosionField.attach2Window(this);
        } catch (Exception ex) {
            mExplosionField = null;
        }
    }

    public void moreButton(View v) {
        // Anchors the popup to v. The edit item makes the dare text editable as multi-line text,
        // grey on white, so the edited text is what doSendDare sends; any other item returns
        // false.
        PopupMenu popup = new PopupMenu(v.getContext(), v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                //noinspection SimplifiableIfStatement
                if (id == R.id.action_editEntry) {
                    EditText ev = findViewById(R.id.lblText);
                    ev.setEnabled(true);
                    ev.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    ev.setBackgroundColor(Color.WHITE);
                    ev.setTextColor(Color.GRAY);
                    return true;
                }
                return false;
            }
        });
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.confirmdaremenu, popup.getMenu());
        popup.show();
    }

    public void showNewThropy(final int id, String title, String txt) {
        final Dialog trophyDialog = new Dialog(this, R.style.FullHeightDialog);
        trophyDialog.setContentView(R.layout.trophy_view_dialog);
        // The dialog cannot be cancelled, so the collect button is the way out; dismissing it
        // opens StartActivity with goToTab -1 and finishes this activity.
        trophyDialog.setCancelable(false);

        trophyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Intent i = new Intent(getApplicationContext(), StartActivity.class);
                Bundle b = new Bundle();
                b.putInt("goToTab", -1);
                i.putExtras(b);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
        });

        // set the custom dialog components - text, image and button
        TextView text = trophyDialog.findViewById(R.id.badge_title);
        text.setText(title);

        text = trophyDialog.findViewById(R.id.badge_info);
        text.setText(txt);

        ImageView image = trophyDialog.findViewById(R.id.badgeImage);
        // Looks up a drawable named "t" plus the trophy id, so trophy 12 looks for t12.
        // getIdentifier returns 0 when there is no such drawable, and the image is then left as
        // the layout has it.
        int imgID = getResources().getIdentifier("t" + id, "drawable", "com.solletro.desire");
        if (imgID > 0) {
            Bitmap bitm = BitmapFactory.decodeResource(getResources(), imgID);
            image.setImageBitmap(bitm);
        }

        Button collectButton = trophyDialog.findViewById(R.id.rank_dialog_button);
        collectButton.setText(getResources().getText(R.string.collect));
        collectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                trophyDialog.dismiss();
            }
        });
        trophyDialog.show();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    public void doInvitePartnerDialog(final Context context, final String partnerName, final String partnerEmail, final String myPassword) {

        // The dialog can be cancelled, which closes it without sharing anything.
        final Dialog inviteDialog = new Dialog(context, R.style.FullHeightDialog);
        inviteDialog.setContentView(R.layout.share_invite_partner_dialog);
        inviteDialog.setCancelable(true);
        Button shareButton = inviteDialog.findViewById(R.id.cancel_dialog_button);

        TextView mainText = inviteDialog.findViewById(R.id.invite_text);
        // Fills the partner's name into the _PARTNER_ placeholder of the text the layout already
        // holds.
        mainText.setText(mainText.getText().toString().replace("_PARTNER_", partnerName));


        // share the invite text, then close the custom dialog
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String txt = (String)context.getResources().getText(R.string.invite_partner_share);
                // Replaces the _PARTNER_, _EMAIL_ and _PASSWORD_ placeholders with the partner's
                // name, the partner's email and myPassword before the text is shared.
                txt = txt.replace("_PARTNER_", partnerName).replace("_EMAIL_", partnerEmail).replace("_PASSWORD_", myPassword);
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_TEXT, txt);

                share.setType("text/plain");
                // The chooser lets the user pick the sharing app, and the invite dialog is
                // dismissed as soon as the chooser starts.
                context.startActivity(Intent.createChooser(share, context.getResources().getText(R.string.share)));                inviteDialog.dismiss();
            }
        });
        inviteDialog.show();
    }

}
