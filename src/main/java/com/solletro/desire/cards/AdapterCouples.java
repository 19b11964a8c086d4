/*
 * Binds each couple in a championship list to a row that shows both names, the rank with a leading
 * "#", the points and both avatars. getView inflates list_item_couple only for new rows, caches
 * their views in a ViewHolder kept as the row's tag, and on every call refills the texts. Each
 * avatar is looked up as a drawable by name and is cleared when no such drawable exists.
 */
package com.solletro.desire.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solletro.desire.R;
import com.solletro.desire.ShowChampionship;

/**
 * The resource id passed to the constructor goes only to the superclass; rows always use
 * list_item_couple.
 */
public class AdapterCouples extends ArrayAdapter<ShowChampionship.CoupleClass> {


    private static final String TAG = "DESIRE42";
    ViewHolder vh;
    private final Context myContext;
    private final LayoutInflater mLayoutInflater;
    Bitmap bitmap;

    private Typeface oswald = null;
    private Typeface lightTypeFace = null;

    private Typeface boldTypeFace = null;


    /**
     * Fonts are read from assets once per adapter; lightTypeFace and boldTypeFace load the same
     * file.
     */
    public AdapterCouples(Context context, int resource) {
        super(context, resource);

        myContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        oswald = Typeface.createFromAsset(context.getAssets(),
                "fonts/oswald.bold.ttf");
        lightTypeFace = Typeface.createFromAsset(context.getAssets(),
                "fonts/Roboto-Light.ttf");
        boldTypeFace = Typeface.createFromAsset(context.getAssets(),
                "fonts/Roboto-Light.ttf");


    }

    /**
     * Cached views of one row, stored as the row's tag so a recycled row skips findViewById.
     */
    static class ViewHolder {
        TextView txtName;
        TextView txtNamePartner;
        ImageView avatar;
        ImageView avatarPartner;
        TextView txtPoints;
        TextView lblPoints;
        TextView txtRank;


    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Only a null convertView is inflated; a recycled view reuses the holder from its tag.
        if (convertView == null) {


            convertView = mLayoutInflater.inflate(R.layout.list_item_couple,
                    parent, false);

                vh = new ViewHolder();



                vh.txtNamePartner = convertView.findViewById(R.id.lblNamePartner);

                vh.txtName = convertView.findViewById(R.id.lblName);
                vh.avatar = convertView.findViewById(R.id.avatar);
                vh.avatarPartner = convertView.findViewById(R.id.avatarPartner);
                vh.txtPoints = convertView.findViewById(R.id.Points);
                vh.lblPoints = convertView.findViewById(R.id.lblPoints);
                vh.txtRank = convertView.findViewById(R.id.Rank);


                vh.txtName.setTypeface(lightTypeFace);
                vh.txtNamePartner.setTypeface(lightTypeFace);


                vh.txtPoints.setTypeface(oswald);
                vh.txtRank.setTypeface(lightTypeFace);
                vh.lblPoints.setTypeface(lightTypeFace);


                convertView.setTag(vh);

        } else {
            vh = (ViewHolder) convertView.getTag();
        }


        ShowChampionship.CoupleClass couple = getItem(position);
        vh.txtName.setText(couple.name);
        vh.txtNamePartner.setText(couple.namePartner);
        // The rank is prefixed with "#", so rank 3 shows "#3".
        vh.txtRank.setText("#"+couple.rank);
        vh.txtPoints.setText(couple.points);

        // Avatars are drawables named "a" followed by the avatar number
        int avatarId = convertView.getResources().getIdentifier("a"+couple.avatar, "drawable", "com.solletro.desire");
        // getIdentifier returns 0 when no drawable named, e.g., "a7" exists. In that case the
        // avatar view is cleared.
        if(avatarId > 0) {


            // The bitmap is decoded again every time the row is bound; nothing is kept between
            // calls.
            Bitmap bitmap = BitmapFactory.decodeResource(convertView.getResources(), avatarId);

            vh.avatar.setImageBitmap(bitmap);
        } else vh.avatar.setImageDrawable(null);
        // The partner avatar follows the same rule: "a" plus avatarPartner, so 5 gives "a5". A
        // result of 0 clears the view so a recycled row shows no leftover picture.
        int partnerAvatarId = convertView.getResources().getIdentifier("a"+couple.avatarPartner, "drawable", "com.solletro.desire");
        if(partnerAvatarId > 0) {


            Bitmap bitmap = BitmapFactory.decodeResource(convertView.getResources(), partnerAvatarId);

            vh.avatarPartner.setImageBitmap(bitmap);
        } else vh.avatarPartner.setImageDrawable(null);


        return convertView;

    }

}
