/*
 * Runs a six-slice decision wheel: the user enters a question and six options, spins, and the
 * option the wheel lands on is shown and uploaded. The mode is chosen in onCreate. With a "params"
 * extra, the activity replays a stored wheel: it rebuilds the wheel from the extra, hides the
 * controls and rotates straight to the stored slice without uploading. Otherwise it loads the
 * wheel saved in default SharedPreferences under the WHEELQ and WHEELO1–WHEELO6 keys, which the
 * edit dialog writes and onActivityResult rereads. The wheel builders, the spin, the landing
 * listener and sendResults all share the question, the six option fields and target.
 */
package com.solletro.desire;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bluehomestudio.luckywheel.LuckyWheel;
import com.bluehomestudio.luckywheel.OnLuckyWheelReachTheTarget;
import com.bluehomestudio.luckywheel.WheelItem;
import com.solletro.desire.cards.AdapterInvites;
import com.solletro.desire.common.AppServerMethods;
import com.solletro.desire.common.XMLParser;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 
 * This activity lets the couple spin the wheel :-)
 * Note: Certain views are hidden if doShowResult is true
 */
public class LuckyWheelActivity extends AppCompatActivity  {

    /**
     * Slice number the wheel rotates to, 1 to 6. The landing listener maps it to option1..option6,
     * and sendResults sends it as the last payload field.
     */
    private int target = 1;
    /**
     * True only in replay mode, set from the "params" extra. It stops the wheel being redrawn
     * after an empty landing and stops the result being uploaded, so it must be decided before the
     * wheel is built in onCreate.
     */
    Boolean doShowResult = false;
    /**
     * The question becomes the action bar title. The six options fill the slices in order, with
     * alternating colors.
     */
    private String question = "";
    private String option1 = "";
    private String option2 = "";
    private String option3 = "";
    private String option4 = "";
    private String option5 = "";
    private String option6 = "";

    private AdapterInvites mAdapter;

    /**
     * Hides the Go button and the image so no further spin can start. Used in replay mode and
     * after a spin lands on a non-empty option.
     */
    public void disableViews() {
        final Button btn = findViewById(R.id.go);
        ImageView fab = findViewById(R.id.myImg);
        fab.setVisibility( View.GONE);
        btn.setVisibility(View.GONE);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // Any exception from reading preferences or rebuilding the wheel is caught and ignored,
        // which leaves the previous wheel on screen.
        try {
        super.onActivityResult(requestCode,resultCode,data);
        // 10 is the request code that history passes to startActivityForResult, so this runs on
        // return from the wheel list. resultCode and data are not checked: on any return the wheel
        // is reloaded from preferences and redrawn.
        if(requestCode == 10){
            
                    //If returning from the wheel history
                SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
                question = p.getString("WHEELQ", "");              
                option1 = p.getString("WHEELO1", "");
                option2 = p.getString("WHEELO2", "");
                option3 = p.getString("WHEELO3", "");
                option4 = p.getString("WHEELO4", "");
                option5 = p.getString("WHEELO5", "");
                option6 = p.getString("WHEELO6", "");
            
                GenerateNewTarget();
        }
        } catch (Exception ex)
        {}
    }
    
    public void history(View view)
    {
        // Only platinum accounts open the wheel list, with showAll set. Other accounts get a
        // dialog that leads to the coins screen.
        if ( DesireApp.getInstance().platinumAccount) {
        Intent showWheels = new Intent(this, ShowLuckyWheels.class);
        Bundle params = new Bundle();
        params.putString("showAll", "true");
        showWheels.putExtras(params);
        startActivityForResult(showWheels, 10);
        }
        else {
        try {
        final Context c = view.getContext();
        // Because setCancelable(false) is set, the dialog closes only through OK, which also
        // starts CoinsActivity from the button's context.
        new AlertDialog.Builder(c)
        .setMessage(c.getString(R.string.historicalPlatinum2))
        .setCancelable(false)
        .setPositiveButton(c.getString(R.string.OK), new DialogInterface.OnClickListener () {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                
                Intent mainIntent = new Intent(c, CoinsActivity.class);
                c.startActivity(mainIntent);
            }
        })
        .show();
        }catch(Exception ex)
        {}
        }
    }
    
    public void go(View view)
    {
        
        Random rand = new Random();
        // nextInt(6) yields 0..5, so n is 1..6, matching the six slices and the option numbering.
        // For example, nextInt returning 2 gives target 3, which picks option3.
        int  n = rand.nextInt(6) + 1;
        LuckyWheel lw = findViewById(R.id.lwv);
        // target is stored before rotating because the landing listener reads this field, not the
        // wheel, to pick the option.
        target = n;
        lw.rotateWheelTo(target);
        
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XMLParser.setUserTheme(this);
        setContentView(R.layout.activity_luckywheel);
        // Reset on every creation so the mode depends only on this intent.
        doShowResult = false;
        
        
        String params = getIntent().getStringExtra("params");
        if (params != null && !params.isEmpty())
        {
            //Called from the activity show wheels.
            //Then only show the stored result.
            doShowResult = true;
            // Expected layout: question, six options, target, as built in sendResults. split drops
            // only trailing empty strings, and the numeric target is last, so eight entries
            // remain. For example, "Who?@A@B@@@@@3" gives split[7] = "3" and empty
            // option3..option6. split[7] must parse as an integer.
            String[] split = params.split("@");

            question = split[0];
            option1 = split[1];
            option2 = split[2];
            option3 = split[3];
            option4 = split[4];
            option5 = split[5];
            option6 = split[6];
            target = Integer.parseInt(split[7]);
            
        }
        
        // Colors the action bar orange. The title is set later by the wheel builders.
        ActionBar bar = getSupportActionBar();
        bar.setBackgroundDrawable(getResources().getDrawable(R.color.orange));
        bar.setStackedBackgroundDrawable(getResources().getDrawable(R.color.orange));

        Typeface.createFromAsset(getApplicationContext().getAssets(),"fonts/oswald.bold.ttf");
        Typeface.createFromAsset(getAssets(),"fonts/Roboto-Light.ttf");
        
        // Screen width in pixels, used below to size the wheel container.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        
            // Keep the wheel container square
            RelativeLayout imgcont = findViewById(R.id.layoutLW);
            ViewGroup.LayoutParams containerParams = imgcont.getLayoutParams();
            // Setting the height to the screen width makes a full-width container square. The
            // params are changed in onCreate, before the first layout pass uses them.
            containerParams.height=displaymetrics.widthPixels;
            
        
        // Replay draws the stored wheel and spins it to the stored target with the controls
        // hidden. Live mode loads the saved wheel and waits for Go.
        if (doShowResult)
        {
            disableViews();
            GenerateNewResults();
        }
        else
        {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
            question = p.getString("WHEELQ", "");              
            option1 = p.getString("WHEELO1", "");
            option2 = p.getString("WHEELO2", "");
            option3 = p.getString("WHEELO3", "");
            option4 = p.getString("WHEELO4", "");
            option5 = p.getString("WHEELO5", "");
            option6 = p.getString("WHEELO6", "");
            GenerateNewTarget();
            
        }
        LuckyWheel lw = findViewById(R.id.lwv);

         // Runs when a rotation ends, whether it was started by go or by GenerateNewResults.
         lw.setLuckyWheelReachTheTarget(new OnLuckyWheelReachTheTarget() {
         @Override
         public void onReachTarget() {
             
             String selectedText = "";
             // Maps target 1..6 to its option. Any other value leaves selectedText empty.
             if (target == 1)  selectedText = option1;
             else if (target == 2)  selectedText = option2;
             else if (target == 3)  selectedText = option3;
             else if (target == 4)  selectedText = option4;
             else if (target == 5)  selectedText = option5;
             else if (target == 6)  selectedText = option6;
             
             // An empty or spaces-only option counts as no result. In live mode the wheel is
             // rebuilt and Go stays visible, so the user can spin again. In replay nothing
             // happens.
             if (selectedText.trim().equals(""))
             {
                 if (doShowResult == false)
                 {GenerateNewTarget();}
             } else 
             {
             // For a real result, the controls are hidden and the raw option text, not the padded
             // label, is toasted. The upload runs only in live mode, so replaying a stored wheel
             // never resends it.
             disableViews();
             Toast.makeText(LuckyWheelActivity.this, selectedText, Toast.LENGTH_LONG).show();
             if (doShowResult == false)
             {
                 sendResults();
             }}
         }
                     
         });
      
        
    }
    
    /**
     * Builds a slice label. It strips '@', uppercases, then pads: \B|\b matches the empty position
     * at every index, so three spaces go before each character and at the end. For example, "yes"
     * becomes "   Y   E   S   " and "" becomes "   ". Stored and sent values keep the raw text.
     */
    String formatText(String text) {
        String formatted =  text.replace("@","");    
        formatted = formatted.toUpperCase();
        formatted = formatted.replaceAll("\\B|\\b", "   ");
        return formatted;
        
    }

    
    /**
     * Draws the live wheel: six slices built from the current fields, alternating orange and dark
     * overlay, all with the same bitmap, with the question as the title. It does not spin. It is
     * called on create, after editing, on return from history and after an empty landing.
     */
    void GenerateNewTarget()
    {
        LuckyWheel lw = findViewById(R.id.lwv);
            
            ActionBar bar = getSupportActionBar();
            bar.setTitle(question);
            List<WheelItem> wheelItems = new ArrayList<>();
            
            wheelItems.add(new WheelItem(getResources().getColor(R.color.orange),
                    BitmapFactory.decodeResource(getResources(), R.drawable.applogonoti), formatText(option1)));
            wheelItems.add(new WheelItem(getResources().getColor(R.color.dark_overlay),
                    BitmapFactory.decodeResource(getResources(), R.drawable.applogonoti), formatText(option2)));
            wheelItems.add(new WheelItem(getResources().getColor(R.color.orange),
                    BitmapFactory.decodeResource(getResources(), R.drawable.applogonoti), formatText(option3)));
            wheelItems.add(new WheelItem(getResources().getColor(R.color.dark_overlay),
                    BitmapFactory.decodeResource(getResources(), R.drawable.applogonoti), formatText(option4)));
            wheelItems.add(new WheelItem(getResources().getColor(R.color.orange),
                    BitmapFactory.decodeResource(getResources(), R.drawable.applogonoti), formatText(option5)));
            wheelItems.add(new WheelItem(getResources().getColor(R.color.dark_overlay),
                    BitmapFactory.decodeResource(getResources(), R.drawable.applogonoti), formatText(option6)));
            lw.addWheelItems(wheelItems);
    }
    
    /**
     * Same slices as GenerateNewTarget but in skin colors, and it rotates at once to the stored
     * target, so a replayed wheel looks different from a live one.
     */
    void GenerateNewResults()
    {
        LuckyWheel lw = findViewById(R.id.lwv);
        
        ActionBar bar = getSupportActionBar();
        bar.setTitle(question);
        List<WheelItem> wheelItems = new ArrayList<>();
        
        wheelItems.add(new WheelItem(getResources().getColor(R.color.skin),
                BitmapFactory.decodeResource(getResources(), R.drawable.applogonoti), formatText(option1)));
        wheelItems.add(new WheelItem(getResources().getColor(R.color.skinoverlay),
                BitmapFactory.decodeResource(getResources(), R.drawable.applogonoti), formatText(option2)));
        wheelItems.add(new WheelItem(getResources().getColor(R.color.skin),
                BitmapFactory.decodeResource(getResources(), R.drawable.applogonoti), formatText(option3)));
        wheelItems.add(new WheelItem(getResources().getColor(R.color.skinoverlay),
                BitmapFactory.decodeResource(getResources(), R.drawable.applogonoti), formatText(option4)));
        wheelItems.add(new WheelItem(getResources().getColor(R.color.skin),
                BitmapFactory.decodeResource(getResources(), R.drawable.applogonoti), formatText(option5)));
        wheelItems.add(new WheelItem(getResources().getColor(R.color.skinoverlay),
                BitmapFactory.decodeResource(getResources(), R.drawable.applogonoti), formatText(option6)));
        lw.addWheelItems(wheelItems);
        // This rotation reaches the landing listener, which toasts the stored option but skips the
        // upload because doShowResult is true.
        lw.rotateWheelTo(target);

    }


    @Override
    protected void onResume() {
        super.onResume();
        
        
        Tracker t = ((DesireApp) getApplication()).getTracker(
                DesireApp.TrackerName.APP_TRACKER);
        // Sends a screen-view hit to the app tracker on every resume, not only on the first
        // creation.
        t.setScreenName("LuckyWheelScreen");
        t.send(new HitBuilders.AppViewBuilder().build());
    }
    
    /**
     * Opens a dialog for editing the wheel. Its preset buttons overwrite only the six option
     * fields. OK validates, saves and redraws; Cancel discards the edits.
     */
    public void editLuckyWheel(View view){
        
        final Dialog d = new Dialog(this,R.style.FullHeightDialog);
        d.setContentView(R.layout.edit_luckywheel);
        d.setCancelable(true);
        
        final Button ok_button = d.findViewById(R.id.ok_button);
        final Button yesnoBtn = d.findViewById(R.id.yesnobtn);
        final Button namesBtn = d.findViewById(R.id.namesbtn);
        ProgressBar pb = d.findViewById(R.id.loading);

        // The loading indicator starts hidden, and nothing in this dialog shows it.
        pb.setVisibility(View.INVISIBLE);
        
        final Button cancel_button = d.findViewById(R.id.cancel_button);
        yesnoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {                
                EditText option1_txt = d.findViewById(R.id.option1);
                EditText option2_txt = d.findViewById(R.id.option2);
                EditText option3_txt = d.findViewById(R.id.option3);
                EditText option4_txt = d.findViewById(R.id.option4);
                EditText option5_txt = d.findViewById(R.id.option5);
                EditText option6_txt = d.findViewById(R.id.option6);

                // Alternating YES and NO gives odd slices yes and even slices no, an even split.
                option1_txt.setText(getResources().getText(R.string.YES));
                option2_txt.setText(getResources().getText(R.string.NO));
                option3_txt.setText(getResources().getText(R.string.YES));
                option4_txt.setText(getResources().getText(R.string.NO));
                option5_txt.setText(getResources().getText(R.string.YES));
                option6_txt.setText(getResources().getText(R.string.NO));


            }
        });
        namesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText option1_txt = d.findViewById(R.id.option1);
                EditText option2_txt = d.findViewById(R.id.option2);
                EditText option3_txt = d.findViewById(R.id.option3);
                EditText option4_txt = d.findViewById(R.id.option4);
                EditText option5_txt = d.findViewById(R.id.option5);
                EditText option6_txt = d.findViewById(R.id.option6);

                // Puts the user's own name on odd slices and the partner's name on even slices.
                option1_txt.setText(DesireApp.getInstance().myName);
                option2_txt.setText(DesireApp.getInstance().partnerName);
                option3_txt.setText(DesireApp.getInstance().myName);
                option4_txt.setText(DesireApp.getInstance().partnerName);
                option5_txt.setText(DesireApp.getInstance().myName);
                option6_txt.setText(DesireApp.getInstance().partnerName);


            }
        });
        
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        

        ok_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               
                EditText question_txt = d.findViewById(R.id.question);
                // Only the question is required. Options may stay empty, and a spin that lands on
                // an empty slice redraws the wheel instead of giving a result.
                if (question_txt.getText().toString().equals("")) {
                    question_txt.setError(getString(R.string.error_field_required));
                    return;
                }
                EditText option1_txt = d.findViewById(R.id.option1);
                EditText option2_txt = d.findViewById(R.id.option2);
                EditText option3_txt = d.findViewById(R.id.option3);
                EditText option4_txt = d.findViewById(R.id.option4);
                EditText option5_txt = d.findViewById(R.id.option5);
                EditText option6_txt = d.findViewById(R.id.option6);
                question = question_txt.getText().toString();
                option1 = option1_txt.getText().toString();
                option2 = option2_txt.getText().toString();
                option3 = option3_txt.getText().toString();
                option4 = option4_txt.getText().toString();
                option5 = option5_txt.getText().toString();
                option6 = option6_txt.getText().toString();
                
                
                // These keys are the ones onCreate and onActivityResult read back, so the edited
                // wheel survives restarts.
                SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(v.getContext());
                SharedPreferences.Editor e = p.edit();
                e.putString("WHEELQ", question);
                
                e.putString("WHEELO1", option1);
                e.putString("WHEELO2", option2);
                e.putString("WHEELO3", option3);
                e.putString("WHEELO4", option4);
                e.putString("WHEELO5", option5);
                e.putString("WHEELO6", option6);
                


                // commit writes synchronously, so the values are stored before the wheel is
                // redrawn and the dialog closes.
                e.commit();
                // Redraws the wheel with the new values. target is unchanged and no spin starts.
                GenerateNewTarget();
                
                d.dismiss();
            }
        });
        
       d.show();
        
    }
    
    /**
     * Called only from the landing listener in live mode, after a non-empty option is chosen.
     */
    void sendResults()
    {
        AppServerMethods asm = new AppServerMethods();
        // The payload is eight '@'-joined fields: the question, the six options, then target. This
        // is the same layout onCreate splits from the "params" extra. For example,
        // "Who?@A@B@@@@@3". An '@' typed in a field is sent as the full-width at sign
        // (U+FF20), so the fields stay eight.
        asm.sendLuckyWheel(this,question.replace('@', '\uFF20') + "@" + option1.replace('@', '\uFF20') + "@" + option2.replace('@', '\uFF20') + "@" + option3.replace('@', '\uFF20') + "@" + option4.replace('@', '\uFF20') + "@" + option5.replace('@', '\uFF20') + "@" + option6.replace('@', '\uFF20') + "@" + String.valueOf(target),new AppServerMethods.OnFinishListener() {
            // The completion callback does nothing, so a success or an error leaves the screen
            // unchanged.
            @Override
            public void onData(boolean success, String errorMsg) {
            }
                
        });
    }


}
