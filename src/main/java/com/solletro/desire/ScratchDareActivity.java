/*
 * Shows one dare received through intent extras and scrolls its text slowly in an endless loop,
 * pausing at the top and bottom. It lets the user accept or refuse the dare through a confirmation
 * dialog followed by a server call. The extras are copied into static fields in onCreate, and the
 * answer methods later read the dare id from there. The scroll loop is two methods that call each
 * other: each sleeps on a new background thread, then posts one step to the main thread, and the
 * loop stops once the activity is destroyed. Accepting and refusing follow the same path: send a
 * tracker event, block users flagged by XMLParser.isFakeRegister, confirm, hide the buttons, call
 * the server, then finish or restore the buttons through answerFailed.
 */
package com.solletro.desire;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.solletro.desire.common.AppServerMethods;
import com.solletro.desire.common.XMLParser;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ScratchDareActivity extends AppCompatActivity {


    /**
     * Static, so these values are shared by every instance and outlive it; each onCreate
     * overwrites them from its own intent.
     */
    static String myDareID = "" ;
    static String myDarePeriod = "";
    static String myDareStatus = "";
    static String myDareText = "";
    static  String myDareTitle = "" ;
    static  String myDarePoints = "" ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView, so the layout is inflated with it.
        XMLParser.setUserTheme(this);
        setContentView(R.layout.activity_scratch_dare);

        // get the dare to show
        Intent intent = getIntent();
        myDareID = intent.getStringExtra("myDareID");
        myDareStatus = intent.getStringExtra("myDareStatus");
        myDareTitle = intent.getStringExtra("myDareTitle");
        myDareText = intent.getStringExtra("myDareText");
        // myDarePoints must be present and hold an integer string, because it is passed to
        // Integer.parseInt below.
        myDarePoints = intent.getStringExtra("myDarePoints");
        myDarePeriod = intent.getStringExtra("myDarePeriod");

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        // set the action bar colors
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.orange));
            actionBar.setStackedBackgroundDrawable(getResources().getDrawable(R.color.orange));



        // The fragment is added only on first creation. After the activity is re-created, the
        // fragment manager restores the existing fragment, and adding it again would stack a
        // second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }


        TextView mText = findViewById(R.id.scratchText);
        TextView mInfo = findViewById(R.id.dareinfo);

        // Points of zero or less leave the info line empty. For example, period "Today" and points
        // "5" give "Today. 5 " followed by the points string and "!".
        if (Integer.parseInt(myDarePoints)>0) {
            mInfo.setText(myDarePeriod + ". " + myDarePoints + " " + getString(R.string.points) + "!");
        } else {
            mInfo.setText("");
        }

        // Two platform line separators put a blank line between the title and the dare text.
        mText.setText(myDareTitle + System.getProperty("line.separator") +
                System.getProperty("line.separator") +
                myDareText);

        mText.setTypeface(tf);
        mInfo.setTypeface(tf);

        // Scrolling begins with sendUpAndScroll, so the text stays still for ten seconds before it
        // starts moving.
        ScrollView mScroll = findViewById(R.id.scrollview);
        mText.getHeight();
        // start the scrolling
        sendUpAndScroll(mScroll, 1);

    }

    /**
     * Each step waits 50 ms off the main thread and then scrolls px pixels down on the main
     * thread; with px 1 that is about 20 pixels per second. Reaching the bottom hands over to
     * sendUpAndScroll, otherwise the method schedules itself again.
     */
    private void sendScroll(final ScrollView scrollV,final int px){
        // The Handler binds to the looper of the calling thread, and that is always the main
        // thread here, so the posted steps change the view on the UI thread.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            public void run() {
                try {
                    // An interrupt is ignored, and the step is still posted.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                handler.post(new Runnable() {
                    public void run() {
                        // the loop ends with the screen
                        if (isDestroyed()) return;
                        scrollV.smoothScrollBy(0, px);
                        // at the bottom: go back up after a pause, otherwise keep scrolling
                        if ( (scrollV.getChildAt(0).getBottom()- (scrollV.getHeight() +  scrollV.getScrollY()))<=0 ){
                            sendUpAndScroll(scrollV, px);
                        } else
                            sendScroll(scrollV, px);
                    }
                });
            }
        }).start();
    }

    /**
     * Waits ten seconds, then jumps back to the top and restarts the downward stepping, so every
     * cycle pauses at the bottom before returning to the top.
     */
    private void sendUpAndScroll(final ScrollView scrollV,final int px){
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                }
                handler.post(new Runnable() {
                    public void run() {
                        // the loop ends with the screen
                        if (isDestroyed()) return;
                        scrollV.smoothScrollBy(0, px);
                        scrollV.fullScroll(View.FOCUS_UP);
                        sendScroll(scrollV, px);
                    }
                });
            }
        }).start();
    }



    /**
     * The tracker event is sent before the registration check, so it is counted even for users who
     * are then blocked.
     */
    public void onAcceptDare(View v) {

        DesireApp application = (DesireApp) getApplication();
        Tracker mTracker = application.getTracker(DesireApp.TrackerName.APP_TRACKER);
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Main").setAction("AcceptDare").build());


        // Users flagged by isFakeRegister get a notice whose OK button closes this screen without
        // contacting the server.
        if (XMLParser.isFakeRegister(v.getContext())) {

            new AlertDialog.Builder(v.getContext())
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.registerfirst))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            finish();

                        }

                    })
                    .show();
        } else {

            // ask if really want to accept
            String message = (String) getResources().getText(R.string.reallyWantAccept);

            // Only the YES button leads to doAcceptDare; NO has a null listener and just dismisses
            // the dialog.
            new AlertDialog.Builder(v.getContext())

                    .setTitle(getResources().getText(R.string.app_name))

                    .setMessage(message)

                    .setIcon(android.R.drawable.ic_dialog_info)

                    .setPositiveButton(getResources().getText(R.string.YES), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            //user pressed ok button
                            doAcceptDare();

                        }

                    })

                    .setNegativeButton(getResources().getText(R.string.NO), null).show();


        }


    }

    /**
     * Hides both answer buttons while the request runs, so neither answer can be sent twice.
     * Success closes the screen, and failure hands over to answerFailed.
     */
    public void doAcceptDare() {

        ProgressBar loading = findViewById(R.id.loading);
        loading.setVisibility(View.VISIBLE);

        Button mButton = findViewById(R.id.acceptDare_button);
        mButton.setVisibility(View.GONE);

        mButton = findViewById(R.id.denyDare_button);
        mButton.setVisibility(View.GONE);

        AppServerMethods theServer = new AppServerMethods();
        theServer.acceptDare(getApplicationContext(), myDareID, new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean isOk, String xml) {
                // Only isOk decides the outcome; the reply text is not read.
                if (isOk) {

                    ProgressBar loading = findViewById(R.id.loading);
                    loading.setVisibility(View.GONE);
                    finish();

                } else {
                    answerFailed();
                }

            }
        });

    }

    /** The accept or deny request failed: the buttons come back for another try. */
    private void answerFailed() {
        findViewById(R.id.loading).setVisibility(View.GONE);
        findViewById(R.id.acceptDare_button).setVisibility(View.VISIBLE);
        findViewById(R.id.denyDare_button).setVisibility(View.VISIBLE);
        Toast.makeText(getApplicationContext(), R.string.error_connection, Toast.LENGTH_LONG).show();
    }

    /**
     * Same flow as onAcceptDare, but with the "RefuseDare" event and the deny confirmation text,
     * leading to doDenyDare.
     */
    public void onDenyDare(View v) {

        DesireApp application = (DesireApp) getApplication();
        Tracker mTracker = application.getTracker(DesireApp.TrackerName.APP_TRACKER);
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Main").setAction("RefuseDare").build());


        if (XMLParser.isFakeRegister(v.getContext())) {

            new AlertDialog.Builder(v.getContext())
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.registerfirst))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            finish();

                        }

                    })
                    .show();
        } else {

            // ask if really want to deny
            String message = (String) getResources().getText(R.string.reallyWantDeny);

            new AlertDialog.Builder(v.getContext())

                    .setTitle(getResources().getText(R.string.app_name))

                    .setMessage(message)

                    .setIcon(android.R.drawable.ic_dialog_info)

                    .setPositiveButton(getResources().getText(R.string.YES), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            //user pressed ok button
                            doDenyDare();

                        }

                    })

                    .setNegativeButton(getResources().getText(R.string.NO), null).show();


        }


    }

    /**
     * Same flow as doAcceptDare, but it calls denyDare with the same myDareID from the static
     * field.
     */
    public void doDenyDare() {

        ProgressBar loading = findViewById(R.id.loading);
        loading.setVisibility(View.VISIBLE);

        Button mButton = findViewById(R.id.acceptDare_button);
        mButton.setVisibility(View.GONE);

        mButton = findViewById(R.id.denyDare_button);
        mButton.setVisibility(View.GONE);

        AppServerMethods theServer = new AppServerMethods();
        theServer.denyDare(getApplicationContext(), myDareID, new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean isOk, String xml) {
                if (isOk) {

                    ProgressBar loading = findViewById(R.id.loading);
                    loading.setVisibility(View.GONE);
                    finish();

                } else {
                    answerFailed();
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();


        // Every item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * A placeholder fragment.
     */
    public static class PlaceholderFragment extends Fragment {
    }
}
