/*
 * Binds each completed dare to a list row that shows its title, text, points, date parts and
 * comment thread, plus either an image loaded with Glide or a looping video played through Kohii.
 * getView inflates a new row or reuses a recycled one, caches its views in a ViewHolder stored as
 * the row's tag, and then resets every visibility, because a recycled row keeps the state of the
 * item it showed last. Comments typed in a row go through doSendComment, which posts them to the
 * server and, on success, appends them to the dare's list and redraws. The muteAudio flag is
 * shared by all rows, so toggling sound in one video carries over to videos bound or called back
 * afterwards.
 */
package com.solletro.desire.cards;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.solletro.desire.DesireApp;
import com.solletro.desire.R;
import com.solletro.desire.StartActivity;
import com.solletro.desire.common.AppServerMethods;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import kohii.v1.core.Binder;
import kohii.v1.core.Playback;
import kohii.v1.exoplayer.Kohii;

/**
 * The resource id passed to the constructor goes only to the superclass; getView always inflates
 * list_item_completeddares.
 */
public class AdapterCompletedDares extends ArrayAdapter<StartActivity.CompletedDaresClass> {


    private static final String TAG = "DESIRE42";
    /**
     * Holder of the row being bound. It is reassigned on every getView call, so listeners created
     * in getView must capture locals rather than read this field later.
     */
    ViewHolder vh;
    private final Context myContext;
    private final LayoutInflater mLayoutInflater;
    /**
     * Kohii instance supplied by the caller; every video row is set up and bound through it.
     */
    private Kohii mykohii;

    private Typeface oswald = null;
    private Typeface lightTypeFace = null;

    private Typeface boldTypeFace = null;
    /**
     * Sound state shared by every video row: true plays at volume 0 and false plays at 0.75. It
     * starts muted.
     */
    Boolean muteAudio = true;


    public AdapterCompletedDares(Context context, Kohii kohii, int resource) {
        super(context, resource);

        myContext = context;
        mykohii = kohii;
        mLayoutInflater = LayoutInflater.from(context);
        // Fonts are read from assets once per adapter and shared by all rows; oswald and
        // boldTypeFace load the same file.
        oswald = Typeface.createFromAsset(context.getAssets(),
                "fonts/oswald.bold.ttf");
        lightTypeFace = Typeface.createFromAsset(context.getAssets(),
                "fonts/Roboto-Light.ttf");
        boldTypeFace = Typeface.createFromAsset(context.getAssets(),
                "fonts/oswald.bold.ttf");


    }

    /**
     * Caches the views of one inflated row so a recycled row skips findViewById; it is kept as the
     * row's tag.
     */
    static class ViewHolder {
        TextView txtLineTitle;
        TextView txtText;
        TextView txtPoints;
        Button moreinfo;
        RelativeLayout panel;
        ImageView dareImg;
        RelativeLayout border;
        ImageButton morebtn;
        EditText writeComments;
        PlayerView dareVideo;
        ImageButton audioON;
        ImageButton audioOFF;
        ImageView sendButton;
        LinearLayout containerComments;
        TextView txtPointsWhom;
        TextView txtDate;
        TextView txtDay;
        TextView txtYear;
        TextView txtMonth;


    }
    /**
     * Opens a full-screen, cancelable dialog that shows the image at its original size, fitted to
     * the screen, and tapping the image closes it. Glide loads with the application context rather
     * than the dialog's. Any exception thrown while the dialog is being built is caught, and
     * because show is the last step, the dialog then never appears.
     */
    public void showFullImage(Context ctx,  final String imageUrl) {

        try {

            final Dialog imageDialog = new Dialog(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            imageDialog.setContentView(R.layout.image_view_fullscreen);
            imageDialog.setCancelable(true);


            ImageView bannerStore= imageDialog.findViewById(R.id.bannerStore);


            RequestOptions myOptions = new RequestOptions()
                    .fitCenter()
                    .override(Target.SIZE_ORIGINAL);

            Glide
                    .with(myContext.getApplicationContext())
                    .load(imageUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(myOptions)
                    .into(bannerStore);
            bannerStore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageDialog.dismiss();
                }
            });

            imageDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Only the shared flag changes. A video that is already playing keeps its volume until its
     * artwork callback runs again, and the sound buttons update on the next getView.
     */
    public void mutePlayer(){
        muteAudio = true;
    }
    /**
     * On success the comment is appended to dare.lc and the list redraws; on failure nothing
     * happens. The input box was already cleared before this call. dare.lc must be non-null here.
     */
    public void doSendComment(StartActivity.CompletedDaresClass dare, String dareId, final Context context,  String comment){

        new AppServerMethods().setComment(context, dareId, comment, new AppServerMethods.OnFinishListener() {
            public void onData(boolean result, String response) {
                if(result)
                {
                    // The comment is marked "False", and getView renders that value with the local
                    // user's name (myName).
                    StartActivity.DaresCommentsClass dcc = new StartActivity.DaresCommentsClass();
                    dcc.text = comment;
                    dcc.isMine = "False";
                    dare.lc.add(dcc);
                    // Redrawing rebuilds each visible row's comment container from dare.lc, so the
                    // new comment appears at the end of the thread.
                    notifyDataSetChanged();

                }
            }
        });
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;
        // A null convertView means a fresh row must be inflated and its holder filled; otherwise
        // the holder cached in the tag is reused.
        if (convertView == null) {

            rowView = mLayoutInflater.inflate(R.layout.list_item_completeddares,
                    parent, false);

            vh = new ViewHolder();

            vh.txtLineTitle = rowView.findViewById(R.id.txt_title);
            vh.txtText = rowView.findViewById(R.id.txt_text);
            vh.txtPoints = rowView.findViewById(R.id.txt_points);
            vh.moreinfo = rowView.findViewById(R.id.moreinfo);
            vh.writeComments = rowView.findViewById(R.id.writecomments);
            vh.sendButton = rowView.findViewById(R.id.sendButton);
            vh.dareImg = rowView.findViewById(R.id.dareimg);
            vh.dareVideo = rowView.findViewById(R.id.darevideo);
            vh.audioOFF = rowView.findViewById(R.id.audioOFF);
            vh.audioON = rowView.findViewById(R.id.audioON);
            // New rows start with no image and the image view hidden; the media section further
            // down decides what to show.
            vh.dareImg.setImageBitmap(null);
            vh.dareImg.setVisibility(View.GONE);
            vh.txtPointsWhom = rowView.findViewById(R.id.txt_pointswhom);
            vh.txtDate = rowView.findViewById(R.id.txt_date);
            vh.panel = rowView.findViewById(R.id.panel_content);
            vh.txtDay = rowView.findViewById(R.id.txt_day);
            vh.txtMonth = rowView.findViewById(R.id.txt_month);
            vh.txtYear = rowView.findViewById(R.id.txt_year);

            vh.txtPoints.setTypeface(oswald);
            vh.txtPointsWhom.setTypeface(lightTypeFace);
            vh.txtDate.setTypeface(lightTypeFace);
            vh.txtLineTitle.setTypeface(lightTypeFace);
            vh.txtText.setTypeface(boldTypeFace);
            vh.txtMonth.setTypeface(oswald);
            vh.txtDay.setTypeface(oswald);
            vh.txtYear.setTypeface(lightTypeFace);


            vh.morebtn = rowView.findViewById(R.id.more_button);
            vh.border = rowView.findViewById(R.id.borderimg);

            vh.containerComments = rowView.findViewById(R.id.containerComments);


            // Stored here so the else branch can recover the holder when this view comes back
            // recycled.
            rowView.setTag(vh);

        } else {
            vh = (ViewHolder) convertView.getTag();
            rowView = convertView;
        }
        final StartActivity.CompletedDaresClass dare = getItem(position);
        // This is the same view as vh.writeComments, captured as a local so the send listener
        // keeps this row's box after vh moves on to another row.
        final EditText commentBox = rowView.findViewById(R.id.writecomments);
        vh.txtLineTitle.setText(dare.text);
        vh.txtText.setText(dare.title);
        final String points = dare.points;
        final String date = dare.date;
        vh.txtDate.setText(date);
        vh.txtPoints.setText(points);

        // A non-empty promotedUrl shows the more-info button, which opens the link with an
        // ACTION_VIEW intent. Otherwise the button is hidden so a recycled row does not keep it.
        // promotedUrl must be non-null here.
        if(!dare.promotedUrl.isEmpty()){
            vh.moreinfo.setVisibility(View.VISIBLE);
            vh.moreinfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(dare.promotedUrl));
                    myContext.startActivity(browserIntent);
                }
            });
        }else{
            vh.moreinfo.setVisibility(View.GONE);
        }

        // Only the exact string "True" counts. In that case the date line shows partnerName, and
        // any other value shows myName, replacing the date text set above.
        Boolean isMine = dare.isMine.equals("True");
        vh.txtDate.setText("");
        if(isMine) {
            vh.txtDate.setText(DesireApp.getInstance().partnerName);

        } else{
            vh.txtDate.setText(DesireApp.getInstance().myName);
        }





        // The block is skipped when dayMonth is null or empty. Otherwise it needs at least two
        // underscores: for example "a_b_c" gives month a, day b and year c, and fewer parts would
        // throw.
        if(!(dare.dayMonth==null) && !dare.dayMonth.equals("")){


            // dayMonth is "month_day_year"
            String month = dare.dayMonth.split("_")[0];
            String day = dare.dayMonth.split("_")[1];
            String year = dare.dayMonth.split("_")[2];

            vh.txtDay.setText(day);
            vh.txtMonth.setText(month);
            vh.txtYear.setText(year);

        }


        // Cleared before refilling so a recycled row does not keep the previous dare's comments.
        vh.containerComments.removeAllViews();


        DesireApp.getInstance().showAsImages.booleanValue();
        // These views are shown unconditionally, which resets anything a recycled row had hidden.
        vh.txtDay.setVisibility(View.VISIBLE);
        vh.txtMonth.setVisibility(View.VISIBLE);
        vh.txtYear.setVisibility(View.VISIBLE);



        vh.txtLineTitle.setVisibility(View.VISIBLE);
        vh.txtText.setVisibility(View.VISIBLE);
        vh.txtDate.setVisibility(View.VISIBLE);
        vh.containerComments.setVisibility(View.VISIBLE);
        vh.morebtn.setVisibility(View.VISIBLE);
        vh.writeComments.setVisibility(View.VISIBLE);
        vh.sendButton.setVisibility(View.VISIBLE);

        // Points of "0" or an empty string hide both points views; any other value, such as "15",
        // shows them.
        if(!points.equals("0") && !points.equals("")){
            vh.txtPoints.setVisibility(View.VISIBLE);
            vh.txtPointsWhom.setVisibility(View.VISIBLE);
        } else{
            vh.txtPoints.setVisibility(View.GONE);
            vh.txtPointsWhom.setVisibility(View.GONE);
        }


        // Each comment becomes a new white TextView in the container; a null list leaves the
        // container empty.
        if(dare.lc !=null){
            int totalcomments=dare.lc.size();
            for(int i=0; i<totalcomments;i++) {
                StartActivity.DaresCommentsClass dcc = dare.lc.get(i);
                String commentText = dcc.text;
                // An isMine of "False" is rendered with myName, and any other value with
                // partnerName.
                Boolean myComment = dcc.isMine.equals("False");

                TextView currentComment = new TextView(rowView.getContext());
                currentComment.setTextColor(Color.WHITE);
                currentComment.setText(commentText);
                currentComment.setTextSize(14f);
                currentComment.setGravity(Gravity.LEFT);
                currentComment.setTypeface(lightTypeFace, Typeface.NORMAL);
                if(myComment) {
                    // The comment text is HTML-escaped so any markup a user typed shows literally.
                    // The name is bold italic and is followed by three non-breaking spaces.
                    currentComment.setText(Html.fromHtml("<b><i> "+DesireApp.getInstance().myName+"</i></b>&nbsp;&nbsp;&nbsp;" + Html.escapeHtml(commentText))) ;
                }else{
                    currentComment.setText(Html.fromHtml("<b><i> "+DesireApp.getInstance().partnerName+"</i></b>&nbsp;&nbsp;&nbsp;" + Html.escapeHtml(commentText))) ;
                }
                vh.containerComments.addView(currentComment);
            }
        }


        // Single-line text input with a Done key; pressing Done sends the comment the same way the
        // send button does.
        vh.writeComments.setRawInputType(InputType.TYPE_CLASS_TEXT);
        vh.writeComments.setImeOptions(EditorInfo.IME_ACTION_DONE);
        vh.writeComments.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;
                // Done returns true even when the text is empty, which consumes the action so the
                // default Done handling does not run.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if(!v.getText().toString().equals("")){
                        String comment= v.getText().toString();
                        v.setText("");
                        doSendComment(dare, dare.ID, myContext, comment);
                    }
                    handled = true;
                }
                return handled;
            }
        });


        vh.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty box sends nothing.
                if(commentBox != null) {
                    String comment = commentBox.getText().toString();
                    if(!comment.equals("")) {
                        commentBox.setText("");
                        doSendComment(dare, dare.ID, myContext, comment);
                    }
                }

            }
        });





        // Every corner is rounded by 20 pixels, and SIZE_ORIGINAL loads the full image rather than
        // one scaled down to the view.
        RequestOptions myOptions = new RequestOptions()
                .fitCenter()
                .transform(new GranularRoundedCorners(20, 20, 20, 20))
                .override(Target.SIZE_ORIGINAL);


        // Null and empty URLs both clear the bitmap and hide the media and the border; any other
        // URL is shown as either an image or a video.
        if(dare.dareImageUrl != null) {
            if(!dare.dareImageUrl.equals("")) {
                if(myContext != null) {
                    try {
                        String ext = "";
                        // ext is the last four characters, so "pic.png" gives ".png". A URL of
                        // four characters or fewer leaves ext empty and falls to the video branch.
                        // The comparison is case-sensitive.
                        if (dare.dareImageUrl.length() > 4) {
                            ext = dare.dareImageUrl.substring(dare.dareImageUrl.length() - 4);
                        }

                        if (ext.equals(".jpg") || ext.equals(".png") || ext.equals(".bmp")) {
                            // Hides the video and both sound buttons, which a recycled row may
                            // have shown.
                            vh.dareImg.setVisibility(View.VISIBLE);
                            vh.dareVideo.setVisibility(View.GONE);
                            vh.audioOFF.setVisibility(View.GONE);
                            vh.audioON.setVisibility(View.GONE);


                            Glide
                                    .with(myContext.getApplicationContext())
                                    .load(dare.dareImageUrl)
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .apply(myOptions)
                                    .into(vh.dareImg);
                        }else {
                            // Anything that is not a known image extension is played as video
                            vh.dareImg.setVisibility(View.GONE);
                            // The sound buttons stay hidden until the binder is set up below, and
                            // they remain hidden if setup throws.
                            vh.dareVideo.setVisibility(View.VISIBLE);
                            vh.audioOFF.setVisibility(View.GONE);
                            vh.audioON.setVisibility(View.GONE);


                            try {
                                Uri vidUri = Uri.parse(dare.dareImageUrl);

                                    // The listeners below capture these locals because vh is
                                    // reassigned when the next row is bound.
                                    ImageButton buttonOn = vh.audioON;
                                    ImageButton buttonOff = vh.audioOFF;
                                    PlayerView playerView = vh.dareVideo;

                                    // Kohii prepares playback for the URI, and the options loop
                                    // the video without end.
                                    Binder binder = mykohii.setUp(vidUri);
                                    binder.getOptions().setRepeatMode(Player.REPEAT_MODE_ALL);
                                    // Runs when Kohii decides whether the artwork over the player
                                    // should show; the work happens only when the artwork is being
                                    // hidden.
                                    binder.getOptions().setArtworkHintListener((Playback playback, boolean shouldShow, long playbackPosition, int state) -> {
                                        if (!shouldShow) {
                                            // Once the player is ready, make the video square and apply the mute state
                                            Player player = playerView.getPlayer();
                                            if (!(player == null)) {
                                                ViewGroup.LayoutParams lp = playerView.getLayoutParams();
                                                // Height is set to the current width, so a player
                                                // 1080 pixels wide becomes 1080 pixels tall.
                                                lp.height = playerView.getWidth();
                                                playerView.setLayoutParams(lp);
                                                if(!(player == null)) {
                                                    // The shared flag is read when the callback runs, so
                                                    // a toggle made in another row applies here on the
                                                    // next callback.
                                                    if (muteAudio) {
                                                        player.setVolume(0f);

                                                    } else {
                                                        player.setVolume(0.75f);

                                                    }
                                                }
                                            }
                                        }
                                    });

                                    // Binding attaches the prepared playback to this row's
                                    // PlayerView.
                                    binder.bind(vh.dareVideo);


                                    // audioOFF is the button shown while muted, and tapping it
                                    // unmutes; audioON is shown while sound is on, and tapping it
                                    // mutes.
                                    if(muteAudio) {
                                        vh.audioOFF.setVisibility(View.VISIBLE);
                                        vh.audioON.setVisibility(View.GONE);

                                    }
                                    else {
                                        vh.audioOFF.setVisibility(View.GONE);
                                        vh.audioON.setVisibility(View.VISIBLE);
                                    }

                                    // Unmutes by swapping the buttons, clearing the shared flag
                                    // and raising the volume to 0.75 if a player is attached.
                                    vh.audioOFF.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            buttonOff.setVisibility(View.GONE);
                                            buttonOn.setVisibility(View.VISIBLE);
                                            muteAudio = false;
                                            Player player = playerView.getPlayer();
                                            if (player != null) player.setVolume(0.75f);
                                        }
                                    });

                                    // Mutes by swapping the buttons back, setting the shared flag
                                    // and dropping the volume to 0 if a player is attached.
                                    vh.audioON.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            buttonOn.setVisibility(View.GONE);
                                            buttonOff.setVisibility(View.VISIBLE);
                                            muteAudio = true;
                                            Player player = playerView.getPlayer();
                                            if (player != null) player.setVolume(0f);

                                        }
                                    });
                            } catch (Exception ex) {
                                Log.e("Error", ex.getMessage());
                                ex.printStackTrace();
                            }
                        }
                    }catch(Exception ep) {
                        Log.e("GLIDE", ep.getMessage());
                    }
                }
                // Reached for every non-empty URL, video ones included. Clicking the image opens
                // the full-screen viewer with the same URL.
                vh.border.setVisibility(View.VISIBLE);
                vh.dareImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        showFullImage(v.getContext(), dare.dareImageUrl);

                    }
                });
            } else {
                // Clearing the bitmap keeps a recycled row from showing the previous dare's image.
                vh.dareImg.setImageBitmap(null);
                vh.dareVideo.setVisibility(View.GONE);
                vh.dareImg.setVisibility(View.GONE);
                vh.border.setVisibility(View.GONE);
            }
        } else {
            vh.dareImg.setImageBitmap(null);
            vh.dareVideo.setVisibility(View.GONE);
            vh.dareImg.setVisibility(View.GONE);
            vh.border.setVisibility(View.GONE);
        }

        // showContextMenu passes the request up through the view's parents, so the menu comes from
        // whichever of them handles it.
        vh.morebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.showContextMenu();
            }
        });




        return rowView;

    }

}
