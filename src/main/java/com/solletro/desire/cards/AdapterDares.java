/*
 * Binds each dare record from ShowDares into a reusable list row: text, counters, an age label, a
 * level badge, and either a header image loaded by Glide or a looping video bound through Kohii.
 * getView inflates a row once, caches its child views in a ViewHolder stored as the row's tag, and
 * then only rebinds data on later calls. Because of that, every visibility and click listener is
 * set on each bind. Taps either start another activity with extras built from the dare, or make a
 * server call through AppServerMethods whose reply is ignored. One muteAudio flag per adapter sets
 * the audio state for all the videos it binds.
 */
package com.solletro.desire.cards;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;
import static com.bumptech.glide.request.target.Target.SIZE_ORIGINAL;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.MaskFilterSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.solletro.desire.ConfirmSendDareActivity;
import com.solletro.desire.DareBlocked;
import com.solletro.desire.DesireApp;
import com.solletro.desire.R;
import com.solletro.desire.ShowDares;
import com.solletro.desire.TranslateDareActivity;
import com.solletro.desire.common.AppServerMethods;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.luseen.autolinklibrary.AutoLinkMode;
import com.luseen.autolinklibrary.AutoLinkOnClickListener;
import com.luseen.autolinklibrary.AutoLinkTextView;

import java.util.Random;

import kohii.v1.core.Binder;
import kohii.v1.exoplayer.Kohii;

/**
 * Items come from the ArrayAdapter's own list. getView is overridden and inflates list_item_dare
 * itself, so the resource id passed to the constructor does not affect what rows look like.
 */
public class AdapterDares extends ArrayAdapter<ShowDares.DaresClass> {

    /**
     * Starts true, so videos begin silent. The two audio buttons toggle it, and the artwork hint
     * listener reads it. It is one flag for the whole adapter, so changing it in one row sets the
     * starting state for rows bound later.
     */
    Boolean muteAudio = true;

    /**
     * All three typefaces are created once in the constructor rather than per row. oswald and
     * boldTypeFace load the same bold asset: oswald styles the numbers and boldTypeFace styles the
     * title.
     */
    private Typeface oswald = null;
    private Typeface lightTypeFace = null;
    private Typeface boldTypeFace = null;


    /**
     * Display density in pixels per dp, read in the constructor, for example 3.0 on an xxhdpi
     * screen.
     */
    float scale = 0;

    /**
     * These four are static, so they are shared by every AdapterDares instance in the process.
     * Each starts as the string "0".
     */
    static String myRanking = "0";
    static String myCountryRanking = "0";
    static String myPoints = "0";
    static String myLevel = "0";

    private static final String TAG = "SampleAdapter";

    private final Context myContext;
    private final LayoutInflater mLayoutInflater;
    private final Random mRandom;

    /**
     * Static cache of per-position height ratios that outlives any single adapter.
     * getPositionRatio fills it lazily.
     */
    private static final SparseArray<Double> sPositionHeightRatios = new SparseArray<>();

    /**
     * May be null. In that case video rows show the empty player view and no audio buttons,
     * because binding is skipped.
     */
    private Kohii mykohii;

    /**
     * The context is kept for starting activities and loading images. openNewDare casts it to
     * Activity when the header image is visible, so on that path it must be an Activity.
     */
    public AdapterDares(Context context, Kohii kohii, int textViewResourceId) {
        super(context, textViewResourceId);
        myContext = context;
        mLayoutInflater = LayoutInflater.from(context);

        mykohii = kohii;
        mRandom = new Random();

        // Load the fonts
        oswald = Typeface.createFromAsset(context.getAssets(), "fonts/oswald.bold.ttf");
        lightTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        boldTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/oswald.bold.ttf");

        scale = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Opens ConfirmSendDareActivity for this dare. The title, text, points and header image go
     * along as extras, while location and url are sent as empty strings.
     */
    public void openNewDare(ShowDares.DaresClass dare, ViewHolder viewHolder) {
        Intent mainIntent = new Intent(myContext, ConfirmSendDareActivity.class);
        Bundle extras = new Bundle();
        extras.putString("dareID", dare.ID);
        extras.putString("dareTitle", dare.title);
        extras.putString("dareText", dare.text);
        extras.putString("darePoints", dare.points);
        extras.putString("headerImg", dare.headerImg);
        extras.putString("location", "");
        extras.putString("url", "");

        mainIntent.putExtras(extras);

        // Visibility is checked at click time, not bind time. Image rows get a shared-element
        // animation keyed by "sharedImgDare", which the next screen has to use as the image's
        // transition name for the animation to match. Video rows hide adImage, so they start
        // normally.
        if (viewHolder.adImage.getVisibility() == View.VISIBLE) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) myContext,
                    viewHolder.adImage,
                    "sharedImgDare");

            myContext.startActivity(mainIntent, options.toBundle());
        }
        else {
            myContext.startActivity(mainIntent);
        }

    }

    /**
     * Opens DareBlocked with only the ID and title, so the locked dare's text, points and media
     * are not passed on.
     */
    public void doNotHaveLevel(ShowDares.DaresClass dare) {
        Intent mainIntent = new Intent(myContext, DareBlocked.class);
        Bundle extras = new Bundle();
        extras.putString("dareID", dare.ID);
        extras.putString("dareTitle", dare.title);

        mainIntent.putExtras(extras);

        myContext.startActivity(mainIntent);
    }

    /**
     * ListView passes back a recycled row as convertView, and that row keeps whatever state the
     * previous dare gave it. This is why every branch below sets visibility both ways and replaces
     * or clears listeners.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View row = convertView;
        final ViewHolder viewHolder;

            // Passing parent with attachToRoot false gives the row the parent's layout params
            // without attaching it, because the ListView adds the returned view itself.
            if (row == null) {
                row = mLayoutInflater.inflate(R.layout.list_item_dare, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.txtLineText = row.findViewById(R.id.txt_text);
                viewHolder.txtLineTitle = row.findViewById(R.id.txt_title);
                viewHolder.txtLinePoints = row.findViewById(R.id.txt_points);
                viewHolder.txtLinePointsText = row.findViewById(R.id.txt_pointstext);

                viewHolder.badgeNew = row.findViewById(R.id.badgeNew);
                viewHolder.badgeLevel = row.findViewById(R.id.badgeLevel);

                viewHolder.txtViewTimes = row.findViewById(R.id.txt_viewtimes);
                viewHolder.txtFavTimes = row.findViewById(R.id.txt_favtimes);
                viewHolder.txtUsedTimes = row.findViewById(R.id.txt_usedtimes);
                viewHolder.txtWrittenBy = row.findViewById(R.id.txt_contributedName);
                viewHolder.txtTags = row.findViewById(R.id.txt_hashtags);
                viewHolder.txtDaysOld = row.findViewById(R.id.txt_dayold);
                viewHolder.adImage = row.findViewById(R.id.adimg);
                viewHolder.dareVideo = row.findViewById(R.id.darevideo);
                viewHolder.audioOFF = row.findViewById(R.id.audioOFF);
                viewHolder.audioON = row.findViewById(R.id.audioON);
                viewHolder.iconFlag = row.findViewById(R.id.flag);
                // Clears any bitmap coming from the layout so a freshly inflated row starts blank
                // until Glide delivers the header.
                viewHolder.adImage.setImageBitmap(null);
                viewHolder.iconCheck = row.findViewById(R.id.completedCheck);
                viewHolder.panelviews = row.findViewById(R.id.panel_views);
                viewHolder.panelpromoted = row.findViewById(R.id.panel_promoted);
                viewHolder.favoritebtn = row.findViewById(R.id.favorite_button);
                viewHolder.morebtn = row.findViewById(R.id.more_button);

                viewHolder.gopromotionbtn = row.findViewById(R.id.go_promotion_button);
                viewHolder.map = row.findViewById(R.id.map);
                viewHolder.link = row.findViewById(R.id.world);
                viewHolder.external_link = row.findViewById(R.id.moreinfo);

                // The holder rides on the row, so the else branch can get it back without
                // repeating the findViewById lookups.
                row.setTag(viewHolder);

            }
            else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            double positionHeight = 0.0;
            Log.d(TAG, "getView position:" + position + " h:" + positionHeight);


            // From here on, the string fields are read through equals() and Integer.parseInt
            // without guards. They must be non-null, and the numeric ones must parse, or getView
            // throws.
            final ShowDares.DaresClass dareC = this.getItem(position);

            viewHolder.txtLineTitle.setText(dareC.title);
            viewHolder.txtLineTitle.setTypeface(boldTypeFace);

            viewHolder.txtLineText.setText(dareC.text);
            viewHolder.txtLineText.setTypeface(lightTypeFace);

            viewHolder.txtLinePoints.setText(dareC.points);
            // Fetches the localized "points" label from resources on every bind.
            viewHolder.txtLinePointsText.setText(row.getResources().getText(R.string.points));
            viewHolder.txtLinePoints.setTypeface(oswald);

            // This is an exact, case-sensitive match against "True", so "true" leaves the badge
            // hidden. INVISIBLE keeps the badge's space in the layout.
            Boolean isNew = dareC.isNew.equals("True");
            if (isNew) {
                viewHolder.badgeNew.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.badgeNew.setVisibility(View.INVISIBLE);
            }

            // An empty minutesOld clears the label, so a recycled row never shows the previous
            // dare's age.
            if (!dareC.minutesOld.equals(null) && !dareC.minutesOld.equals("")) {
                String textDaysOld;

                // The unit is picked in steps. minutesOld "45" fills _MINUTES_ with 45. minutesOld
                // "130" with hoursOld "2" fills _HOURS_. hoursOld "30" falls through to the days
                // template filled with daysOld.
                if (Integer.parseInt(dareC.minutesOld)<60) {
                    textDaysOld = getContext().getResources().getString(R.string.minutesOld);
                    textDaysOld = textDaysOld.replace("_MINUTES_", dareC.minutesOld);
                }
                else {
                    if (Integer.parseInt(dareC.hoursOld)<24) {
                        textDaysOld = getContext().getResources().getString(R.string.hoursOld);
                        textDaysOld = textDaysOld.replace("_HOURS_", dareC.hoursOld);
                    }
                    else {
                        textDaysOld = getContext().getResources().getString(R.string.daysOld);
                        textDaysOld = textDaysOld.replace("_DAYS_", dareC.daysOld);
                    }
                }

                viewHolder.txtDaysOld.setText(textDaysOld);
            }
            else {
                viewHolder.txtDaysOld.setText("");
            }


            // GONE collapses the check icon's space, unlike the INVISIBLE used for the new badge.
            Boolean isCompleted = dareC.isCompleted.equals("True");
            if (isCompleted) {
                viewHolder.iconCheck.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.iconCheck.setVisibility(View.GONE);
            }


            Integer
                    minLevel, viewTimes, favTimes, usedTimes, level;
            String
                    tags,
                    contributor,
                    badgeLevelName, headerImg,
                    contributorID;

            // A non-numeric value throws NumberFormatException here. The try block further down
            // only wraps video setup, so it does not catch this.
            minLevel = Integer.parseInt(dareC.minlevel);
            tags = dareC.tags;
            viewTimes = Integer.parseInt(dareC.viewTimes);
            favTimes = Integer.parseInt(dareC.favTimes);
            usedTimes = Integer.parseInt(dareC.usedTimes);
            contributor = dareC.contributor;
            level = Integer.parseInt(dareC.level);
            contributorID = dareC.contributorID;


            // "%,d" groups thousands using the default locale. In an English locale, 12345 becomes
            // "12,345".
            viewHolder.txtViewTimes.setText(String.format("%,d", viewTimes));
            viewHolder.txtViewTimes.setTypeface(oswald);

            viewHolder.txtFavTimes.setText(String.format("%,d", favTimes));
            viewHolder.txtFavTimes.setTypeface(oswald);

            viewHolder.txtUsedTimes.setText(String.format("%,d", usedTimes));
            viewHolder.txtUsedTimes.setTypeface(oswald);

            // Any nonzero statusFavorite counts as liked.
            if (dareC.statusFavorite==0) {
                viewHolder.favoritebtn.setLiked(false);
            }
            else {
                viewHolder.favoritebtn.setLiked(true);
            }

            // Records the promotion tap on the server. The listener is replaced on every bind, so
            // it always carries the current dare's ID.
            viewHolder.gopromotionbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                    public void onClick(View v) {
                    promotionClick(v.getContext(), dareC.ID);
                }
            });

            // Opens the context menu for this button. Its items come from whatever context-menu
            // handling the hosting screen sets up.
            viewHolder.morebtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.showContextMenu();
                }
            });

            // The new count is written back into dareC.favTimes, so it survives when the row
            // scrolls away and is rebound. The label changes before the server call, without
            // waiting for its reply. For example, favTimes "9" becomes 10 and shows as "10".
            viewHolder.favoritebtn.setOnLikeListener(new OnLikeListener() {
                @Override
                public void liked(LikeButton likeButton) {
                    int favCount = Integer.parseInt(dareC.favTimes) + 1;
                    dareC.favTimes = String.valueOf(favCount);
                    viewHolder.txtFavTimes.setText(String.format("%,d", favCount));
                    addFavorite(likeButton.getContext(), dareC.ID);
                }

                @Override
                public void unLiked(LikeButton likeButton) {
                    // The count is clamped at zero, so unliking when favTimes is "0" stores "0",
                    // not "-1".
                    int favCount = Integer.parseInt(dareC.favTimes) - 1;
                    if (favCount < 0) favCount = 0;
                    dareC.favTimes = String.valueOf(favCount);
                    viewHolder.txtFavTimes.setText(String.format("%,d", favCount));
                    removeFavorite(likeButton.getContext(), dareC.ID);
                }
            });

            viewHolder.txtTags.setTypeface(lightTypeFace);
            viewHolder.txtTags.addAutoLinkMode(
                    AutoLinkMode.MODE_HASHTAG);
            viewHolder.txtTags.setText("");
            viewHolder.txtTags.setTextColor(getContext().getResources().getColor(R.color.transprarent_white));
            viewHolder.txtTags.setHashtagModeColor(getContext().getResources().getColor(R.color.transprarent_white));
            viewHolder.txtTags.setSelectedStateColor(getContext().getResources().getColor(R.color.orange_oficial));
            // Tags are shown with clickable hashtag links. The white colours are set before the
            // text, so the new text is drawn with them.
            viewHolder.txtTags.setAutoLinkText(tags);

            // Tapping a hashtag opens a new ShowDares with the pseudo-category "-3" and the
            // trimmed tag as categoryText. FLAG_ACTIVITY_NO_HISTORY keeps that screen off the back
            // stack once the user leaves it.
            viewHolder.txtTags.setAutoLinkOnClickListener(new AutoLinkOnClickListener() {
                @Override
                public void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText) {
                    matchedText = matchedText.trim();

                    Intent mainIntent = new Intent(getContext(), ShowDares.class);
                    Bundle extras = new Bundle();
                    extras.putString("categoryID", "-3");
                    extras.putString("categoryText", matchedText);

                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    mainIntent.putExtras(extras);
                    getContext().startActivity(mainIntent);
                }
            });


            viewHolder.txtWrittenBy.setTypeface(lightTypeFace);
            viewHolder.txtWrittenBy.setText(dareC.author);

            // All three link buttons are hidden first so a recycled row does not keep them. Only
            // map and external_link can be shown again below; link stays hidden.
            viewHolder.link.setVisibility(View.GONE);
            viewHolder.external_link.setVisibility(View.GONE);
            viewHolder.map.setVisibility(View.GONE);

            // A non-empty address shows the map button.
            if (!dareC.address.equals("")) {

                viewHolder.map.setVisibility(View.VISIBLE);

                viewHolder.map.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Map point based on address
                        Uri location = Uri.parse("geo:0,0?q=" + Uri.encode(dareC.address));
                        // With geo:0,0 and a q parameter, the maps app searches for the query text
                        // instead of a coordinate. Uri.encode escapes spaces, so "Main St 5"
                        // becomes "Main%20St%205".
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, location);
                        // The intent is limited to one maps package. resolveActivity returns null
                        // when that package is not installed, and the tap then does nothing
                        // instead of throwing ActivityNotFoundException.
                        mapIntent.setPackage("com.google.android.apps.maps");

                        if (mapIntent.resolveActivity(myContext.getPackageManager()) != null) {
                            myContext.startActivity(mapIntent);
                        }
                        }
                });


            }

            // Tapping the author opens ShowDares filtered by that author under category "-3", with
            // empty link and image extras and isTherapist "false". The else branch clears the
            // listener so a recycled row does not keep the previous author's click.
            if (!dareC.author.equals("")) {

                viewHolder.txtWrittenBy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent mainIntent = new Intent(myContext, ShowDares.class);
                        Bundle extras = new Bundle();
                        extras.putString("categoryID", "-3");
                        extras.putString("categoryInfo", "");
                        extras.putString("link", "");
                        extras.putString("linkImg", "");
                        extras.putString("catImg", "");
                        extras.putString("isTherapist", "false");
                        extras.putString("categoryText", dareC.author);

                        mainIntent.putExtras(extras);

                        myContext.startActivity(mainIntent);

                    }
                });
            }
            else viewHolder.txtWrittenBy.setOnClickListener(null);

            // A non-empty URL shows the button, which hands the URI to whichever app handles
            // ACTION_VIEW for it.
            if (!dareC.url.equals("")) {

                viewHolder.external_link.setVisibility(View.VISIBLE);

                viewHolder.external_link.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(dareC.url));
                        myContext.startActivity(browserIntent);

                    }
                });

            }

        // Any minLevel above zero counts as locked. Together with the ownership check further
        // down, this decides whether the row is blurred.
        Boolean lacksLevel = minLevel > 0;

        // The level badge is looked up by name, so level 3 resolves to drawable "l3" in
        // com.solletro.desire. getIdentifier returns 0 when no such drawable exists.
        badgeLevelName = "l"+String.valueOf(level);
        int drawableID = myContext.getResources().getIdentifier(badgeLevelName, "drawable", "com.solletro.desire");
        // When the identifier is 0, decodeResource returns null and the badge shows nothing. The
        // bitmap is decoded again on every bind.
        Bitmap bmp = BitmapFactory.decodeResource(myContext.getResources(), drawableID);
        viewHolder.badgeLevel.setImageBitmap(bmp);
        viewHolder.badgeLevel.setVisibility(View.VISIBLE);


        headerImg = dareC.headerImg;
        String extension;

        // The type is taken from the last four characters, so "a.jpg" gives ".jpg". A header of
        // exactly four characters gives "" and is treated as video. The match is case-sensitive,
        // so ".JPG" or ".jpeg" also take the video branch.
        if (dareC.headerImg.length()>4) {
            extension = headerImg.substring(headerImg.length() - 4);
        }
        else {
            extension = "";
        }

        if (extension.equals(".jpg") || extension.equals(".png") || extension.equals(".bmp")) {

            viewHolder.adImage.setVisibility(View.VISIBLE);
            viewHolder.dareVideo.setVisibility(View.GONE);
            viewHolder.audioOFF.setVisibility(View.GONE);
            viewHolder.audioON.setVisibility(View.GONE);

            // The image loads at its source size and is then scaled to fit the view, keeping its
            // aspect ratio.
            RequestOptions options = new RequestOptions()
                    .fitCenter()
                    .override(SIZE_ORIGINAL);

            // Glide.with(myContext) ties the request to that context's lifecycle. Calling into()
            // on a recycled ImageView cancels its earlier load, so a fast scroll does not leave
            // the previous dare's image in place.
            Glide.with(myContext).load(headerImg)
                    .transition(withCrossFade())
                    .apply(options)
                    .into(viewHolder.adImage);


        }
        else {
            // Any header that is not an image is treated as a video URI. The audio buttons stay
            // hidden until binding succeeds, so a null mykohii or a thrown exception leaves the
            // row without audio controls.
            viewHolder.adImage.setVisibility(View.GONE);
            viewHolder.dareVideo.setVisibility(View.VISIBLE);
            viewHolder.audioOFF.setVisibility(View.GONE);
            viewHolder.audioON.setVisibility(View.GONE);

            // Any failure during setup or bind is logged here and the row is still returned,
            // showing the empty player view.
            try {

                if (mykohii!=null) {

                    final Uri uri = Uri.parse(headerImg);

                    // Create a new Playback instance, or reuse an existing one.
                    // Here, the Uri of the media is used as an identifier for a [kohii.v1.core.Playback].
                     Binder binder = mykohii.setUp(uri);

                    // With the Binder, configure Options to customize certain behaviors of the Playback.
                    binder.getOptions().setRepeatMode(Player.REPEAT_MODE_ALL);

                     // These final copies of this row's views are captured by the listeners below.
                     final ImageButton buttonOn = viewHolder.audioON;
                     final ImageButton buttonOff = viewHolder.audioOFF;
                     final PlayerView pv = viewHolder.dareVideo;

                    // Apply the current mute state to the player whenever the playback is released
                    binder.getOptions().setArtworkHintListener((playback, isPlaybackActive, thumbWidth, thumbHeight) -> {

                        if (isPlaybackActive) {
                        } else {
                                // getPlayer() returns null while no player is attached to the
                                // view. In that case the hint does nothing.
                                Player p = pv.getPlayer();

                                if (p != null) {

                                    if (p==null) {
                                        return;
                                    }
                                    else {
                                        // muteAudio is read when the callback runs, not when the
                                        // row is bound, so a toggle made in any row applies here
                                        // the next time the hint fires. 0.75 is the unmuted
                                        // volume, the same level the audioOFF button uses.
                                        if (muteAudio) {
                                            p.setVolume(0);
                                        } else {
                                            p.setVolume((float) .75);
                                        }
                                    }

                                }

                        }
                    });


                    // Bind (attach) the Binder to produce a Media Playback, then add it as a child of binding view.
                    binder.bind(viewHolder.dareVideo);

                    // audioOFF is shown while muted and tapping it unmutes; audioON is the
                    // reverse.
                    if (muteAudio) {
                        viewHolder.audioOFF.setVisibility(View.VISIBLE);
                        viewHolder.audioON.setVisibility(View.GONE);
                    }
                    else {
                        viewHolder.audioOFF.setVisibility(View.GONE);
                        viewHolder.audioON.setVisibility(View.VISIBLE);
                    }

                    // Swaps the buttons, clears the shared mute flag, and raises the attached
                    // player, if there is one, to 0.75.
                    viewHolder.audioOFF.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            buttonOff.setVisibility(View.GONE);
                            buttonOn.setVisibility(View.VISIBLE);
                            muteAudio = false;


                            Player p = pv.getPlayer();

                            if (p != null) {
                                p.setVolume((float) .75);
                            }

                        }
                    });

                    // Swaps the buttons back, sets the shared mute flag, and silences the attached
                    // player, if there is one.
                    viewHolder.audioON.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            buttonOn.setVisibility(View.GONE);
                            buttonOff.setVisibility(View.VISIBLE);
                            muteAudio = true;


                            Player p = pv.getPlayer();

                            if (p != null) {
                                p.setVolume((float) 0);
                            }

                        }
                    });

                }

            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }


        }

        // Promoted rows hide the level badge (INVISIBLE keeps its space) and show the promoted
        // panel. This overrides the VISIBLE set right after the badge was decoded.
        Boolean isPromoted = dareC.promoted.equals("True");
        if (isPromoted) {
            viewHolder.badgeLevel.setVisibility(View.INVISIBLE);
            viewHolder.panelpromoted.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.badgeLevel.setVisibility(View.VISIBLE);
            viewHolder.panelpromoted.setVisibility(View.INVISIBLE);
        }

        // The dare counts as the user's own when its contributor equals the app's nickname with
        // every "@" removed from both, so "@user1" matches "user1". myNickName has to be non-null
        // for this comparison.
        Boolean mine = false;

        if (dareC.contributor!=null && !dareC.contributor.equals("")) {
            if (dareC.contributor.replace("@","").equals(DesireApp.getInstance().myNickName.replace("@",""))) {
                mine = true;
            }
        }

        // Locked dares that are not the user's own hide the favorite, more and flag controls. The
        // whole text is blurred with a NORMAL BlurMaskFilter of radius 13. The title and points
        // stay readable.
        if (lacksLevel && !mine) {


            viewHolder.favoritebtn.setVisibility(View.GONE);
            viewHolder.morebtn.setVisibility(View.GONE);
            viewHolder.iconFlag.setVisibility(View.GONE);

            SpannableString sp = new SpannableString(dareC.text);
            sp.setSpan(new MaskFilterSpan(new BlurMaskFilter(13, BlurMaskFilter.Blur.NORMAL)), 0, sp.length(), 0);
            viewHolder.txtLineText.setText(sp);

            // Taps on the text, image or video go to the blocked screen. This replaces any
            // open-dare listener left on a recycled row.
            viewHolder.txtLineText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doNotHaveLevel(dareC);

                }
            });

            viewHolder.adImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doNotHaveLevel(dareC);

                }
            });

            viewHolder.dareVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doNotHaveLevel(dareC);

                }
            });
        }
        else {

            // A non-empty flag shows the flag image in place of the more button. Tapping it offers
            // to translate the dare.
            if (!dareC.flag.equals("")) {

                viewHolder.morebtn.setVisibility(View.GONE);
                viewHolder.iconFlag.setVisibility(View.VISIBLE);

                Glide.with(myContext).load(dareC.flag)
                        .transition(withCrossFade())
                        .into(viewHolder.iconFlag);

                viewHolder.iconFlag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Html.fromHtml turns the line breaks and the anchor into styled text.
                        String message = "This dare is not in your language yet.<br/>" +
                                "You will earn 30 Magic Coins for each dare that you translate.<br/><br/>" +
                                "By using this feature, you agree to this <a href=\"https://apps.example/termstranslate.html\">terms and conditions</a>.<br/><br/><br/>" +
                                "Do you want to translate this dare?</p>";

                        // The positive button opens TranslateDareActivity with the master title
                        // and text rather than the shown ones, plus the flag. The negative button
                        // has a null listener, so it only dismisses the dialog.
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Intent translateIntent;
                                translateIntent = new Intent(myContext, TranslateDareActivity.class);
                                Bundle extras = new Bundle();
                                extras.putString("dareID", dareC.ID);
                                extras.putString("dareTitle", dareC.masterTitle);
                                extras.putString("dareText", dareC.masterText);
                                extras.putString("flag", dareC.flag);
                                translateIntent.putExtras(extras);
                                myContext.startActivity(translateIntent);
                            }
                        };

                        // setCancelable(false) means back presses and outside taps do not close
                        // the dialog; only its two buttons do.
                        AlertDialog alert = new AlertDialog.Builder(myContext)
                                .setMessage(Html.fromHtml(message))
                                .setCancelable(false)
                                .setPositiveButton(myContext.getString(R.string.YES), dialogClickListener)
                                .setNegativeButton(myContext.getString(R.string.NO), null)
                                .show();


                        // The message view exists only after show(), so it is looked up here. The
                        // anchor in the message becomes clickable only once LinkMovementMethod is
                        // set on it.
                        TextView textView = alert.findViewById(android.R.id.message);
                        textView.setMovementMethod(LinkMovementMethod.getInstance());


                    }
                });

            }
            else {
                // Without a flag the more button returns, in case this recycled row had shown a
                // flag.
                viewHolder.morebtn.setVisibility(View.VISIBLE);
                viewHolder.iconFlag.setVisibility(View.GONE);
            }

            // The favorite button is shown again because a recycled row may have been locked
            // before.
            viewHolder.favoritebtn.setVisibility(View.VISIBLE);

            // The holder is passed along so openNewDare can check at click time whether the image
            // is visible and so choose the transition.
            viewHolder.adImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openNewDare(dareC, viewHolder);
                }
            });

            viewHolder.txtLineText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openNewDare(dareC, viewHolder);
                }
            });

            viewHolder.dareVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openNewDare(dareC, viewHolder);
                }
            });
        }


        // The same row is returned whether it was freshly inflated or recycled.
        return row;
    }

    /**
     * Holds the findViewById results for one inflated row, stored as that row's tag. Its fields
     * are filled only when the row is inflated and are reused on every later bind.
     */
    static class ViewHolder {
        LinearLayout panelviews;
        ImageView adImage;
        PlayerView dareVideo;
        TextView txtLineTitle;
        TextView txtLineText;
        TextView txtLinePoints;
        TextView txtWrittenBy;
        TextView txtLinePointsText;
        ImageView badgeNew;
        LinearLayout panelpromoted;
        ImageView badgeLevel;
        TextView txtViewTimes;
        TextView txtFavTimes;
        TextView txtUsedTimes;
        TextView txtDaysOld;
        AutoLinkTextView txtTags;

        ImageButton morebtn;
        ImageButton audioOFF;
        ImageButton audioON;
        ImageView iconCheck;
        ImageView iconFlag;

        ImageButton link;
        Button external_link;
        ImageButton map;
        Button gopromotionbtn;

        com.like.LikeButton favoritebtn;
    }

    /**
     * Computes a position's ratio once and caches it. A stored 0.0 is treated as missing, which is
     * also SparseArray's default here. append is fast for increasing positions and falls back to a
     * normal insert otherwise.
     */
    private double getPositionRatio(final int position) {
        double ratio = sPositionHeightRatios.get(position, 0.0);
        // if not yet done, generate and stash the height ratio for this position
        if (ratio == 0) {
            ratio = getRandomHeightRatio();
            sPositionHeightRatios.append(position, ratio);
            Log.d(TAG, "getPositionRatio:" + position + " ratio:" + ratio);
        }
        return ratio;
    }

    /**
     * Each call makes a new AppServerMethods and ignores both the success flag and the response,
     * so the UI change made before it stays no matter what the server answers.
     */
    public void addFavorite(final Context cnt, String id) {
        new AppServerMethods().addFavorite(cnt, id, new AppServerMethods.OnFinishListener() {

            @Override
            public void onData(boolean success, String response) {

            }
        });
    }


    /**
     * Same pattern as addFavorite: the request goes out and its result is ignored.
     */
    public void removeFavorite(final Context cnt, String id) {
        new AppServerMethods().removeFavorite(cnt, id, new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean success, String response) {

            }
        });
    }

    /**
     * Reports the promotion tap the same way: a new AppServerMethods per call and an empty
     * callback.
     */
    public void promotionClick(final Context cnt, String id) {
        new AppServerMethods().promotionClick(cnt, id, new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean success, String response) {

            }
        });
    }

    /**
     * No random value is drawn; the constant is returned, so getPositionRatio caches 1.0 for every
     * position.
     */
    private double getRandomHeightRatio() {
        return 1.0; // height will be same (1.0) as the width

    }

}
