/*
 * Binds rows of a trophy list. Each row shows a trophy icon from a bundled drawable named after
 * the trophy id, the trophy text, and two avatar views, one shown only when isLocked is false and
 * the other only when isLockedPartner is false. Locked trophies get a greyed, faded icon. Avatars
 * come from app-wide state in DesireApp: an image URL loaded through Glide when one is set,
 * otherwise a bundled avatar drawable. Tapping a row opens a dialog with the trophy's title, text
 * and image.
 */
package com.solletro.desire.cards;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.solletro.desire.DesireApp;
import com.solletro.desire.R;
import com.solletro.desire.ShowTrophies;

public class AdapterTrophies extends ArrayAdapter<ShowTrophies.TrophyClass> {

    private final Activity myContext;
    private final LayoutInflater mLayoutInflater;

    Bitmap bitmap;

    private Typeface lightTypeFace = null;

    private static final String TAG = "SampleAdapter";
    /**
     * An adapter field reassigned on every getView. The click listener reads only captured final
     * locals, not vh, so later binds do not change what it shows.
     */
    ViewHolder vh;

    static class ViewHolder {
        TextView txtLineTitle;
        TextView txtText;
        ImageView iconpack;

        ImageView avatar1;
        ImageView avatar2;

        FrameLayout panel;
    }

    public AdapterTrophies(Activity context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.myContext = context;
        mLayoutInflater = LayoutInflater.from(context);

        lightTypeFace = Typeface.createFromAsset(myContext.getAssets(), "fonts/Roboto-Light.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        // Subviews are looked up once, when the row is inflated, and cached in the tag for
        // recycled rows.
        if (v == null) {
            v = mLayoutInflater.inflate(R.layout.list_item_trophy, parent, false);
            vh = new ViewHolder();
            vh.txtLineTitle = v.findViewById(R.id.txt_title);
            vh.txtText = v.findViewById(R.id.txt_text);
            vh.iconpack = v.findViewById(R.id.iconpack);
            vh.avatar1 = v.findViewById(R.id.avatar1);
            vh.avatar2 = v.findViewById(R.id.avatar2);
            vh.panel = v.findViewById(R.id.panel_content);

            v.setTag(vh);

        } else {
            vh = (ViewHolder) v.getTag();
        }

        final ShowTrophies.TrophyClass item = getItem(position);

        final String trophyID = item.id;
        final String title = item.title;

        // txtLineTitle is given item.text and txtText is given item.title.
        vh.txtLineTitle.setText(item.text);
        vh.txtText.setText(item.title);

        vh.txtLineTitle.setTypeface(lightTypeFace);
        vh.txtText.setTypeface(lightTypeFace);

        // info and isLocked are captured as final copies for the click listener and for the icon
        // styling below.
        final String info = item.text;
        final Boolean isLocked = item.isLocked;

        // The dialog is built fresh on each tap, so nothing from an earlier dialog is reused.
        vh.panel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Dialog rankDialog = new Dialog(myContext, R.style.FullHeightDialog);
                rankDialog.setContentView(R.layout.trophy_view_dialog);
                rankDialog.setCancelable(true);

                TextView badge_title = rankDialog.findViewById(R.id.badge_title);
                badge_title.setText(title);
                TextView badge_info = rankDialog.findViewById(R.id.badge_info);
                badge_info.setText(info);

                ImageView image = rankDialog.findViewById(R.id.badgeImage);

                // getIdentifier returns 0 when no drawable has that name, so the resid > 0 check
                // leaves the dialog image at its layout default. For example, trophy id "7" looks
                // up the drawable t7.
                int resid = myContext.getResources().getIdentifier("t" + trophyID, "drawable", "com.solletro.desire");
                if (resid > 0) {Bitmap bitmap = BitmapFactory.decodeResource(myContext.getResources(), resid); image.setImageBitmap(bitmap);}

                Button rank_dialog_button = rankDialog.findViewById(R.id.rank_dialog_button);
                rank_dialog_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        rankDialog.dismiss();

                    }
                });

                rankDialog.show();
            }
        });

        // The row icon uses the same t-prefixed drawable name as the dialog, decoded synchronously
        // on each bind.
        if (item.id!=null) {
            int id = myContext.getResources().getIdentifier("t" + item.id,"drawable", "com.solletro.desire");
            Bitmap bitmap = BitmapFactory .decodeResource(myContext.getResources(), id);
            vh.iconpack.setImageBitmap(bitmap);
        }

            // An image URL in DesireApp's myImg takes priority. The bundled "a" plus myAvatar
            // drawable is used only when myImg is empty, and myImg must be non-null for equals.
            if (!item.isLocked) {

                int resid = myContext.getResources().getIdentifier("a" + DesireApp.getInstance().myAvatar, "drawable", "com.solletro.desire");

                if (DesireApp.getInstance().myImg.equals("")) {

                    if (resid > 0) {
                        Bitmap bitmap = BitmapFactory.decodeResource(myContext.getResources(), resid);
                        vh.avatar1.setImageBitmap(bitmap);
                        vh.avatar1.setVisibility(View.VISIBLE);
                    }

                } else {

                    // circleCropTransform crops the photo to a circle. Glide loads asynchronously,
                    // so the view is made visible before the image arrives.
                    Glide.with(this.getContext())
                            .load(DesireApp.getInstance().myImg)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .apply(RequestOptions.circleCropTransform())
                            .into(vh.avatar1);

                    vh.avatar1.setVisibility(View.VISIBLE);


                }

            } else {
                // INVISIBLE rather than GONE keeps the avatar's space in the row's layout.
                vh.avatar1.setVisibility(View.INVISIBLE);
            }

            // Follows the same rules as the first avatar, driven by the partner lock flag and
            // DesireApp's partner avatar fields.
            if (!item.isLockedPartner) {

                int resid = myContext.getResources().getIdentifier("a" + DesireApp.getInstance().partnerAvatar, "drawable", "com.solletro.desire");

                if (DesireApp.getInstance().partnerImg.equals("")) {

                    if (resid > 0) {
                        Bitmap bitmap = BitmapFactory.decodeResource(myContext.getResources(), resid);
                        vh.avatar2.setImageBitmap(bitmap);
                        vh.avatar2.setVisibility(View.VISIBLE);
                    }

                } else {

                    Glide.with(this.getContext())
                            .load(DesireApp.getInstance().partnerImg)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .apply(RequestOptions.circleCropTransform())
                            .into(vh.avatar2);

                    vh.avatar2.setVisibility(View.VISIBLE);


                }

            } else {
                vh.avatar2.setVisibility(View.INVISIBLE);
            }


        if (isLocked) {

            // Greyscale icon for locked trophies
            ColorMatrix matrix = new ColorMatrix();
            // Saturation 0 turns the icon greyscale, and an alpha of 90 out of 255 leaves it about
            // 35% opaque.
            matrix.setSaturation(0);

            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            vh.iconpack.setColorFilter(filter);
            vh.iconpack.setAlpha(90);

        } else {

            // Both the filter and the alpha are reset for unlocked rows, since a recycled view may
            // still carry a locked trophy's values.
            vh.iconpack.setColorFilter(null);
            vh.iconpack.setAlpha(255);

        }


        return v;
    }
}
