/*
 * Binds question items into list rows and hands a tapped question's text back to whichever
 * activity started the host activity for a result. getView inflates a row or reuses a recycled
 * one, caches the row's views in a ViewHolder stored as the view tag, then sets the text, font and
 * a click handler for that position. showNewThropy works apart from the list: it shows a blocking
 * trophy dialog, and closing that dialog sends the user back to StartActivity.
 */
package com.solletro.desire.cards;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solletro.desire.R;
import com.solletro.desire.ShowQuestions;
import com.solletro.desire.StartActivity;

import java.util.Random;

public class AdapterQuestions extends ArrayAdapter<ShowQuestions.QuestionsClass> {

    private static final String TAG = "SampleAdapter";
    private final Random mRandom;
    private final LayoutInflater mLayoutInflater;

    /**
     * Static, so every AdapterQuestions instance shares it; it maps a list position to a cached
     * height ratio that getPositionRatio fills on first request.
     */
    private static final SparseArray<Double> sPositionHeightRatios = new SparseArray<Double>();
    private Typeface lightTypeFace = null;

    /*
         Die Klasse "ViewHolder" verkörpert eine bestimmte Zeile in der ListView - quasi also den Zeiger auf die komplette
         Zeile selbst
     */
    static class ViewHolder {
        ImageView sticker;
        TextView txtLineText;


    }

    /**
     * Kept as an Activity rather than a plain Context because the row click handler and the dialog
     * call setResult, finish and startActivity on it.
     */
    private final Activity myContext;

   /*
          Konstruktor für den Adapter
  */

    public AdapterQuestions(Activity context, int textViewResourceId) {
        super(context, textViewResourceId);
        myContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mRandom = new Random();

        // The font file is read from assets once here and then reused on every row bind.
        lightTypeFace = Typeface.createFromAsset(context.getAssets(),
                "fonts/Roboto-Light.ttf");

    }

    public void showNewThropy(int number, String text, String subtitle) {

        final Dialog rankDialog = new Dialog(myContext, R.style.FullHeightDialog);
        rankDialog.setContentView(R.layout.trophy_view_dialog);
        rankDialog.setCancelable(false);

        TextView textTitle = rankDialog.findViewById(R.id.badge_title);
        textTitle.setText(text);

        TextView textInfo = rankDialog.findViewById(R.id.badge_info);
        textInfo.setText(subtitle);

        ImageView image = rankDialog.findViewById(R.id.badgeImage);
        // Looks up a drawable named "t" plus the number, so number 5 resolves to t5. getIdentifier
        // returns 0 when no such drawable exists, and the image view then keeps its layout
        // default.
        int imageResource = myContext.getResources().getIdentifier("t" + number, "drawable", "com.solletro.desire");
        if (imageResource > 0) {
            image.setImageBitmap(BitmapFactory.decodeResource(myContext.getResources(), imageResource));
        }

        rankDialog.setCancelable(false);
        // The dialog is not cancelable, so only the OK button dismisses it. Dismissing it reopens
        // StartActivity with goToTab set to -1, and FLAG_ACTIVITY_CLEAR_TOP closes any activities
        // stacked above an existing StartActivity.
        rankDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Intent myIntent = new Intent(myContext, StartActivity.class);
                Bundle newExtras = new Bundle();
                newExtras.putInt("goToTab", -1);

                myIntent.putExtras(newExtras);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                myContext.startActivity(myIntent);
            }
        });

        Button buttonOK = rankDialog.findViewById(R.id.rank_dialog_button);
        buttonOK.setText(myContext.getResources().getText(R.string.collect));
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rankDialog.dismiss();
            }
        });
        rankDialog.show();

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        // A null convertView means no row is free for reuse, so one is inflated and its views are
        // looked up once. Recycled rows get the holder back from their tag.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_item_message, parent, false);
            holder = new ViewHolder();

            holder.sticker = convertView.findViewById(R.id.sticker);
            holder.txtLineText = convertView.findViewById(R.id.txt_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        double positionHeight = 0;
        Log.d(TAG, "getView position:" + position + " h:" + positionHeight);

        final ShowQuestions.QuestionsClass question = getItem(position);
        // Text and font are set on every bind because a recycled row still shows the previous
        // item.
        holder.txtLineText.setText(question.text);
        holder.txtLineText.setTypeface(lightTypeFace);

        holder.txtLineText
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reuses the activity's own launch intent as the result and adds the
                        // question text under "text". The activity that started this one with
                        // startActivityForResult receives it together with RESULT_OK.
                        Intent returnIntent = myContext.getIntent();
                        returnIntent.putExtra("text", question.text);
                        myContext.setResult(Activity.RESULT_OK, returnIntent);
                        myContext.finish();
                    }
                });

        return convertView;
    }

    private double getPositionRatio(final int position) {
        // A stored 0.0 counts as not yet computed. Because getRandomHeightRatio returns 1, the
        // first call for position 3 stores 1.0, and later calls return that cached value.
        double ratio = sPositionHeightRatios.get(position, 0.0);
        // if not yet done generate and stash the columns height
        if (ratio == 0) {
            ratio = getRandomHeightRatio();
            sPositionHeightRatios.append(position, ratio);
            Log.d(TAG, "getPositionRatio:" + position + " ratio:" + ratio);
        }
        return ratio;
    }

    private double getRandomHeightRatio() {
        return 1;
    }

}
