/*
 * Feeds a RecyclerView with category cards. Each card is sized S, L or XL, shows badges and
 * counts, and loads its image with Glide. onCreateViewHolder inflates the card and looks up its
 * child views once. onBindViewHolder fills them from the category at that position and resets
 * every visible state, because holders are recycled. Locked cards open BonusChooseActivity with
 * purchase details. Unlocked cards send an analytics event and open ShowDares with a
 * shared-element image transition.
 */
package com.solletro.desire.cards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.solletro.desire.BonusChooseActivity;
import com.solletro.desire.DesireApp;
import com.solletro.desire.R;
import com.solletro.desire.ShowCategories;
import com.solletro.desire.ShowDares;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;

public class AdapterCategories extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context myContext;
    private ArrayList<ShowCategories.CategoryClass> clist = new ArrayList<>();
    private static final String TAG = "DESIRE42";

    // card sizes
    private int card_widthXL = dpToPx(360); // XL
    private int card_widthL = dpToPx(240); // L
    private int card_width = dpToPx(120); // S
    private int card_height = dpToPx(160);
    private int marginSize = dpToPx(10);
    private Typeface boldTypeFace = null;
    private Typeface lightTypeFace = null;


    public AdapterCategories(Context context, ArrayList<ShowCategories.CategoryClass> cl) {
        myContext = context;
        clist = cl;

        AssetManager assets = myContext.getAssets();
        lightTypeFace = Typeface.createFromAsset(assets, "fonts/Roboto-Light.ttf");
        boldTypeFace = Typeface.createFromAsset(assets, "fonts/oswald.bold.ttf");
    }

    // Converts density-independent pixels to pixels
    private int dpToPx(int dp) {
        // Uses the system display density and truncates the result: at density 2.75, 120 dp gives
        // 330 px and 10 dp gives 27 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final ViewHolderCategory vh = (ViewHolderCategory) holder;

        final ShowCategories.CategoryClass cc = clist.get(position);


        final String categoryID = cc.ID;
        final String price = cc.price;
        final String title = cc.titleCat;
        vh.txtLineTitle.setText(title);
        vh.txtLineTitle.setTypeface(boldTypeFace);
        // Flags arrive as strings and only the exact text "True" counts as set; "true" or "1" read
        // as false.
        final Boolean isNew = cc.isNew.equals("True");
        final Boolean isLocked = cc.isLocked.toString().equals("True");
        final String needsLocation = cc.needsLocation;
        final String calltobuy = cc.calltobuy;
        final String followStatus=cc.followStatus;
        final String numFollowers=cc.numFollowers;
        final String isTherapist=cc.isTherapist;
        final String link = cc.link;
        final String linkImg = cc.linkImg;


        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Any size other than "L" or "XL", including an empty string, falls through to the small
        // width. Every size shares the same height.
        if (cc.size.equals("L")) {
            lp = new RelativeLayout.LayoutParams(card_widthL, card_height);
        } else if (cc.size.equals("XL")) {
            lp = new RelativeLayout.LayoutParams(card_widthXL, card_height);
        } else {
            // normal S
            lp = new RelativeLayout.LayoutParams(card_width, card_height);
        }
        // Only a left margin is set, so adjacent cards are spaced by marginSize on one side.
        lp.setMargins(marginSize, 0, 0, 0);
        vh.categoryCard.setLayoutParams(lp);


        if (isNew) {
            vh.badgeNew.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the badge's space in the layout, so titles line up whether or not a
            // card is new.
            vh.badgeNew.setVisibility(View.INVISIBLE);
        }

        final String imageUrl = cc.imageUrl;

        vh.moreInfo.setText(cc.numDares + " " + myContext.getResources().getString(R.string.dares));

        // The news count is shown only when it is not the literal string "0".
        if (! cc.numNews.equals("0")) {
            vh.moreInfoNew.setText(cc.numNews + " " + myContext.getResources().getString(R.string.news));
            vh.moreInfoNew.setVisibility(View.VISIBLE);
        } else {
            vh.moreInfoNew.setVisibility(View.GONE);
        }


        // The category with ID "-2" shows the user's stored region instead of the dare count, or
        // an empty line when no region is stored.
        if (cc.ID.equals("-2")) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(myContext);
            String myRegion = sharedPreferences.getString("key_region_user", "");
            vh.moreInfo.setText(myRegion);
        }

        // This check runs after the news check and overrides it: a card with numDares "0" hides
        // both lines even if numNews is, say, "3".
        if (cc.numDares.equals("0")) {
            vh.moreInfoNew.setVisibility(View.GONE);
            vh.moreInfo.setVisibility(View.GONE);
        } else {
            vh.moreInfo.setVisibility(View.VISIBLE);
        }


        // Clearing first stops a recycled holder from briefly showing the previous card's image
        // while Glide loads the new one.
        vh.iconpack.setImageBitmap(null);
        // Exceptions thrown while starting the load are ignored, and the image stays cleared.
        try {
            RequestOptions requestOptions = new RequestOptions().centerCrop();
            Glide
                    .with(myContext)
                    .load(imageUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(requestOptions)
                    .into(vh.iconpack);

        } catch (Exception ex) {
        }

        // Reset on every bind so a recycled holder from a locked card does not keep the lock
        // badge.
        vh.badgeLocked.setVisibility(View.GONE);

        // Both branches set the panel color, the text color and the click listener, because a
        // recycled holder keeps whatever the previous card set.
        if (isLocked) {
            vh.panel.setBackgroundColor(myContext.getResources().getColor(R.color.orange_oficial));
            vh.moreInfo.setTextColor(myContext.getResources().getColor(R.color.white));
            vh.badgeLocked.setVisibility(View.VISIBLE);
            vh.panel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(myContext, BonusChooseActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("categoryID", categoryID);
                    bundle.putString("category", title);
                    bundle.putString("imageUrl", imageUrl);
                    bundle.putString("callToBuy", calltobuy);
                    bundle.putString("price", price);
                    i.putExtras(bundle);
                    myContext.startActivity(i);

                    // Sets an app-wide flag as the bonus screen opens, so the categories list can
                    // be redrawn later.
                    DesireApp.getInstance().redrawCategoriesNextTime = true;
                }
            });
        } else {

            vh.moreInfo.setTextColor(myContext.getResources().getColor(R.color.orange_oficial));
            vh.panel.setBackgroundColor(myContext.getResources().getColor(R.color.white));


            vh.panel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Track the category open event.
                    DesireApp.getInstance().getTracker(DesireApp.TrackerName.APP_TRACKER)
                            .send(new HitBuilders.EventBuilder().setCategory("Category")
                            .setAction("Open")
                            .setLabel(categoryID)
                            .build());

                    // The cast needs the adapter's Context to be an Activity; otherwise the tap
                    // throws ClassCastException. The card image is passed as the shared element
                    // named "sharedImg".
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) myContext, vh.iconpack, "sharedImg");


                    // All the category's details go in as string extras, so the dares screen needs
                    // no further lookup; calltobuy is sent as "categoryInfo".
                    Intent i = new Intent(myContext, ShowDares.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("categoryID", categoryID);
                    bundle.putString("categoryText", title);
                    bundle.putString("categoryInfo", calltobuy);
                    bundle.putString("link", link);
                    bundle.putString("linkImg", linkImg);
                    bundle.putString("catImg", imageUrl);
                    bundle.putString("followStatus", followStatus);
                    bundle.putString("numFollowers", numFollowers);
                    bundle.putString("isTherapist", isTherapist);
                    bundle.putString("needsLocation", needsLocation);
                    i.putExtras(bundle);

                    myContext.startActivity(i, options.toBundle());
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        // Counts the list passed to the constructor; the adapter keeps that reference rather than
        // a copy.
        return clist.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because the RecyclerView attaches the view itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_category_cardview, viewGroup, false);
        ViewHolderCategory vh = new ViewHolderCategory(v);
        return vh;
    }


    /**
     * Looks up all child views once per inflated card, so onBindViewHolder only sets their
     * contents.
     */
    public class ViewHolderCategory extends RecyclerView.ViewHolder {
        TextView txtLineTitle;
        ImageView badgeNew, iconpack;
        FrameLayout panel;
        CardView categoryCard;
        ImageView badgeLocked;
        TextView moreInfo, moreInfoNew;

        public ViewHolderCategory(View itemView) {
            super(itemView);
            categoryCard = itemView.findViewById(R.id.categorycard);
            txtLineTitle = itemView.findViewById(R.id.txt_title);
            badgeNew = itemView.findViewById(R.id.badgeNew);
            iconpack = itemView.findViewById(R.id.iconpack);

            // Starts with no image until the first bind's Glide load fills it.
            iconpack.setImageBitmap(null);
            panel = itemView.findViewById(R.id.panel_content);
            badgeLocked = itemView.findViewById(R.id.badgeLocked);
            moreInfo = itemView.findViewById(R.id.moreinfo);
            moreInfoNew = itemView.findViewById(R.id.moreinfoNew);
        }
    }

}
