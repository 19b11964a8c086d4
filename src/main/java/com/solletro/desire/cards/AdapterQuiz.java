/*
 * Shows quiz questions as list rows. The user answers each one with a star rating or free text,
 * sends the answer to the server, and then sees both their own answer and their partner's. getView
 * binds each recycled row: it picks the input view by quiz type, loads an optional image with
 * Glide, fills the rating and answer views, and chooses between the input panel and the results
 * panel. A successful send through AppServerMethods.setQuiz writes the answer back into the item,
 * so later binds of that position show results. A history button opens the full list for platinum
 * accounts and otherwise points the user to CoinsActivity.
 */
package com.solletro.desire.cards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.solletro.desire.CoinsActivity;
import com.solletro.desire.DesireApp;
import com.solletro.desire.R;
import com.solletro.desire.ShowQuiz;
import com.solletro.desire.common.AppServerMethods;
import com.willy.ratingbar.BaseRatingBar;
import com.willy.ratingbar.RotationRatingBar;

import java.util.Random;

public class AdapterQuiz extends ArrayAdapter<ShowQuiz.QuizClass> {

    private static final String TAG = "SampleAdapter";
    private final Random mRandom;
    private final LayoutInflater mLayoutInflater;

    private static final SparseArray<Double> sPositionHeightRatios = new SparseArray<Double>();
    private Typeface lightTypeFace = null;
    /**
     * Bold font used for the question text; the constructor loads it together with the light font,
     * and every row reuses both.
     */
    private Typeface boldTypeFace = null;

    /**
     * Caches a row's views so that recycled rows skip findViewById. The watcher field holds the
     * text listener currently attached to openTxt, so the next bind can remove it.
     */
    static class ViewHolder {
        ImageView sticker;
        TextView txtLineText;
        TextView txtYou;
        TextView txtPartner;
        TextView txtAnswerYou;
        TextView txtAnswerPartner;
        RatingBar ratingBarYou;
        RatingBar ratingBarYourPartner;
        LinearLayout panel_content;
        LinearLayout panelRating;
        LinearLayout panelResults;
        LinearLayout openTxtLine;
        Button showHistoricalbutton;
        Button sendButton;
        EditText openTxt;
        RotationRatingBar ratingBar;
        TextWatcher watcher;
    }

    private Activity myContext;

    public AdapterQuiz(Activity context, int textViewResourceId) {
        super(context, textViewResourceId);
        myContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mRandom = new Random();

        lightTypeFace = Typeface.createFromAsset(context.getAssets(),
                "fonts/Roboto-Light.ttf");

       boldTypeFace = Typeface.createFromAsset(context.getAssets(),
                "fonts/oswald.bold.ttf");
    }

    /**
     * The results panel and the rating panel are never visible together. This is called after a
     * successful send, or when the item already has an answer.
     */
    private void showResults(final ViewHolder vh) {
            vh.panelResults.setVisibility(View.VISIBLE);
            vh.panelRating.setVisibility(View.GONE);
    }

    @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder vh;
            // A null convertView means a new row is inflated and all of its views are looked up
            // once. Otherwise the holder comes back from the recycled row's tag.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.list_item_quiz, parent, false);
                vh = new ViewHolder();

                vh.sticker = convertView.findViewById(R.id.sticker);
                vh.sendButton =  convertView.findViewById(R.id.sendRate);
                vh.ratingBar = convertView.findViewById(R.id.simpleRatingBar);
                vh.ratingBarYou = convertView.findViewById(R.id.ratingBarYou);
                vh.ratingBarYourPartner= convertView.findViewById(R.id.ratingBarPartner);
                vh.txtLineText = convertView.findViewById(R.id.txt_text);
                vh.txtYou = convertView.findViewById(R.id.txt_you);
                vh.txtPartner = convertView.findViewById(R.id.txt_partner);
                vh.panelRating= convertView.findViewById(R.id.panelRating);
                vh.panelResults = convertView.findViewById(R.id.panelResults);
                vh.panel_content = convertView.findViewById(R.id.panel_content);
                vh.openTxt = convertView.findViewById(R.id.openText);
                vh.openTxtLine = convertView.findViewById(R.id.openTextLine);
                vh.txtAnswerYou= convertView.findViewById(R.id.openTextYou);
                vh.txtAnswerPartner = convertView.findViewById(R.id.openTextPartner);
                vh.showHistoricalbutton = convertView.findViewById(R.id.showHistoricalButton);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            Log.d(TAG, "getView position:" + position + " h:" + 0.0);

            final ShowQuiz.QuizClass quiz = getItem(position);
            vh.txtLineText.setText(quiz.text);
            vh.txtLineText.setTypeface(boldTypeFace);
            vh.txtYou.setTypeface(lightTypeFace);
            vh.txtPartner.setTypeface(lightTypeFace);
            vh.openTxt.setTypeface(lightTypeFace);
            // Both names come from the app-wide DesireApp singleton, so every row shows the same
            // two names.
            vh.txtYou.setText(DesireApp.getInstance().myName);
            vh.txtPartner.setText(DesireApp.getInstance().partnerName);
            vh.txtAnswerYou.setTypeface(lightTypeFace);
            vh.txtAnswerPartner.setTypeface(lightTypeFace);

            // Type "0" asks for a star rating and type "1" for a free-text answer. The matching
            // input is shown and the other one is hidden.
            if(quiz.type.equals("0")) {
                vh.ratingBar.setVisibility(View.VISIBLE);
                vh.openTxt.setVisibility(View.GONE);
                vh.openTxtLine.setVisibility(View.GONE);

            }
            else if(quiz.type.equals("1")) {
                vh.ratingBar.setVisibility(View.GONE);
                vh.openTxt.setVisibility(View.VISIBLE);
                vh.openTxtLine.setVisibility(View.VISIBLE);
            }
            if(quiz.showHistoricalButton) {
                vh.showHistoricalbutton.setVisibility(View.VISIBLE);
            }
            else {
                vh.showHistoricalbutton.setVisibility(View.GONE);
            }

        // An empty imageUrl hides the sticker. Otherwise Glide loads the image at its original
        // size, scales it to fit the view and cross-fades it in. Passing the application context
        // ties the request to the application's lifecycle rather than to this activity.
        if(!quiz.imageUrl.equals("")) {
                vh.sticker.setVisibility(View.VISIBLE);

                RequestOptions options = new RequestOptions()
                        .fitCenter()
                        .override(Target.SIZE_ORIGINAL);
                    Glide.with(myContext.getApplicationContext())
                            .load(quiz.imageUrl)
                            .transition(DrawableTransitionOptions.withCrossFade())
                .apply(options)
                            .into(vh.sticker);
            }
            else {
                vh.sticker.setVisibility(View.GONE);
            }

            // ratingYou must be empty or a parsable number, because Float.valueOf throws
            // NumberFormatException otherwise. An empty value resets the input bar to 0, so a
            // recycled row does not keep an earlier rating.
            if(!quiz.ratingYou.isEmpty()) {
                vh.ratingBar.setRating(Float.valueOf(quiz.ratingYou));
            }
            else {
                vh.ratingBar.setRating(Float.valueOf("0"));
            }

      // Only a positive rating reveals the send button and copies the value into the user's result
      // bar; a rating of 0 changes nothing here.
      vh.ratingBar.setOnRatingChangeListener(new BaseRatingBar.OnRatingChangeListener() {
                    @Override
                    public void onRatingChange(BaseRatingBar ratingBar, float rating, boolean fromUser) {
                        if(rating >0) {
                            vh.sendButton.setVisibility(View.VISIBLE);
                            vh.ratingBarYou.setRating(rating);
                            vh.ratingBarYou.setVisibility(View.VISIBLE);
                        }
                    }
                });

                // This runs on every edit. Empty text hides the send button. Otherwise the typed
                // text is copied live into your answer preview. The row's previous watcher is
                // removed first, so only one runs.
                vh.openTxt.removeTextChangedListener(vh.watcher);
                vh.openTxt.addTextChangedListener(vh.watcher = new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {

                        if(vh.openTxt.getText().toString().equals("")) {
                            vh.sendButton.setVisibility(View.GONE);
                        }
                        else {
                            vh.sendButton.setVisibility(View.VISIBLE);
                            vh.txtAnswerYou.setText(vh.openTxt.getText());
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

            // Both "0" and an empty string mean no rating, so the user's result bar is hidden. For
            // example, "4" shows the bar with four stars.
            if(!quiz.ratingYou.isEmpty() && !quiz.ratingYou.equals("0")) {
                vh.ratingBarYou.setVisibility(View.VISIBLE);
                vh.ratingBarYou.setRating(Float.valueOf(quiz.ratingYou));

            }
            else {
                vh.ratingBarYou.setVisibility(View.GONE);
            }

        // The partner's result bar follows the same rule, with "0" and an empty string both hiding
        // it.
        if(!quiz.ratingPartner.isEmpty() && !quiz.ratingPartner.equals("0")){
                vh.ratingBarYourPartner.setVisibility(View.VISIBLE);
                vh.ratingBarYourPartner.setRating(Float.valueOf(quiz.ratingPartner));
            }
            else {
                vh.ratingBarYourPartner.setVisibility(View.GONE);
            }

            // A null answer skips the update and leaves whatever text the view already holds.
            if(quiz.textYou != null) {
                vh.txtAnswerYou.setText(quiz.textYou);
            }

        if(quiz.textPartner != null) {
                vh.txtAnswerPartner.setText(quiz.textPartner);
            }

            // && binds tighter than ||, so results show for a nonzero rating or any non-empty text
            // answer. textYou must be non-null here because equals is called on it. Otherwise the
            // rating input shows again, empty, as a recycled row may still show another item.
            if(!quiz.ratingYou.isEmpty() && !quiz.ratingYou.equals("0") || !quiz.textYou.equals("")) {
                showResults(vh);
            }
            else {
                vh.panelResults.setVisibility(View.GONE);
                vh.panelRating.setVisibility(View.VISIBLE);
                // Clearing openTxt fires the watcher attached above, which also hides the send
                // button when the text is empty.
                vh.openTxt.setText("");
                vh.sendButton.setVisibility(View.GONE);
            }

        // Listeners are replaced on every bind, so each click acts on the item currently bound to
        // this row.
        vh.showHistoricalbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Platinum accounts open ShowQuiz with showAll set to "true", using request
                    // code 10, so the host activity receives the result.
                    if(DesireApp.getInstance().platinumAccount) {
                        Intent intent = new Intent(myContext, ShowQuiz.class);
                        Bundle b = new Bundle();
                        b.putString("showAll", "true");
                        intent.putExtras(b);
                        myContext.startActivityForResult(intent, 10);

                    }
                    else {
                        try {

                            // Click handlers already run on the UI thread, and there runOnUiThread
                            // executes the runnable at once. The dialog's OK button opens
                            // CoinsActivity.
                            myContext.runOnUiThread(new Runnable(){

                                @Override
                                public void run(){
                                    new AlertDialog.Builder(getContext())
                                            .setMessage(getContext().getString(R.string.historicalPlatinum))
                                            .setCancelable(false)
                                            .setPositiveButton(getContext().getString(R.string.OK), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    Intent intent = new Intent(getContext(), CoinsActivity.class);
                                                    getContext().startActivity(intent);
                                                }
                                            })
                                            .show();
                                }

                            });
                        }
                        catch (Exception e) {}
                    }
                }
            });

        vh.sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The progress bar belongs to the host activity's layout, not to the row, so
                    // that layout must contain a view with id loading.
                    final ProgressBar pB = myContext.findViewById(R.id.loading);
                    pB.setVisibility(View.VISIBLE);

                    AppServerMethods appServerMethods = new AppServerMethods();
                    // The rating is cut to a whole number, so 3.5 stars is sent as "3". The text
                    // box content is sent as well, whatever the quiz type.
                    String newRatingValue = Integer.toString((int) vh.ratingBarYou.getRating());
                    String newTextValue = vh.openTxt.getText().toString();

                    // On success the item's fields are updated before showResults, so a later
                    // rebind of this position keeps showing results. On failure only a toast
                    // appears, and the inputs stay visible for another attempt.
                    appServerMethods.setQuiz(myContext, String.valueOf(quiz.ID), newRatingValue, newTextValue, new AppServerMethods.OnFinishListener() {
                        @Override
                        public void onData(boolean success, String data) {
                            pB.setVisibility(View.INVISIBLE);
                            if(success) {
                                quiz.ratingYou = newRatingValue;
                                quiz.textYou = newTextValue;
                                showResults(vh);
                            }
                            else {
                                Toast.makeText(myContext, R.string.error_connection, Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                }
            });
		
       
        return convertView;
    }
}
