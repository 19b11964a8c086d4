/*
 * Binds InviteFriendsActivity.InvitesClass items to list_item_invites rows, showing the name, the
 * date and either an icon or the invite number. A row whose num is "10" uses the t33 drawable, and
 * any other row looks up "a" plus its avatar; a found drawable replaces the number text. Tapping
 * the icon opens a dialog built from trophy_view_dialog with fixed strings and the coins1 image,
 * which its button closes.
 */
package com.solletro.desire.cards;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solletro.desire.InviteFriendsActivity;
import com.solletro.desire.R;

public class AdapterInvites extends ArrayAdapter<InviteFriendsActivity.InvitesClass> {
	private static final String TAG = "DESIRE42";
	private final Context myContext;

	private final LayoutInflater mLayoutInflater;
	Bitmap bitmap;
	
	/**
	 * Held as a field, so it refers to the holder of the row last bound; getView assigns it on
	 * every call before any use.
	 */
	ViewHolder vh;

  
	private Typeface oswald=null;
	private Typeface lightTypeFace=null;
	private Typeface boldTypeFace=null;

	public AdapterInvites(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        myContext = context;
        this.mLayoutInflater = LayoutInflater.from(context);
        oswald = Typeface.createFromAsset(context.getAssets(), "fonts/oswald.bold.ttf");
        lightTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        boldTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        
   		
    }
  
  
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.list_item_invites,
					parent, false);
			vh=new AdapterInvites.ViewHolder();
			vh.txtName = convertView.findViewById(R.id.lblName);
			vh.txtDate = convertView.findViewById(R.id.lblDate);
			vh.txtNum= convertView.findViewById(R.id.lblNum);
			vh.iconpack= convertView.findViewById(R.id.iconpack);
			// Typefaces are set only when a row is inflated; a recycled row keeps them, so binds
			// don't set them again.
			vh.txtNum.setTypeface(oswald);
			vh.txtName.setTypeface(lightTypeFace);
			vh.txtDate.setTypeface(lightTypeFace);
			
			convertView.setTag(vh);
		} else {
			vh=(ViewHolder) convertView.getTag();
		}

		final InviteFriendsActivity.InvitesClass invite = getItem(position);
		vh.txtName.setText(invite.name);
		vh.txtDate.setText(invite.date);
		// This text is overwritten below and is emptied when an icon is found.
		vh.txtNum.setText(invite.num);
		int drawableId;
		// Example: num "10" looks up "t33", while num "3" with avatar "5" looks up "a5";
		// getIdentifier returns 0 when the name is not found.
		if(invite.num.equals("10")){
			drawableId = myContext.getResources().getIdentifier("t33", "drawable", "com.solletro.desire");
		}else{
			drawableId = myContext.getResources().getIdentifier("a"+invite.avatar, "drawable", "com.solletro.desire");
		}
		
		// When a drawable is found, the icon replaces the number and the text is cleared.
		// Otherwise the number is shown, with no icon.
		if(drawableId>0){
			Bitmap bm= BitmapFactory.decodeResource(myContext.getResources(), drawableId);	    		
			vh.iconpack.setImageBitmap(bm);
			vh.txtNum.setText("");
		}else{
			vh.iconpack.setImageDrawable(null);
			vh.txtNum.setText(invite.num);
		}
		// Replaced on every bind; it reads no item data, so every row opens the same dialog.
		vh.iconpack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // A new Dialog is built on each tap, and setCancelable(true) lets the back key
                // dismiss it as well as the button.
                final Dialog rankDialog = new Dialog(myContext, R.style.FullHeightDialog);
                rankDialog.setContentView(R.layout.trophy_view_dialog);
                rankDialog.setCancelable(true);
                
                TextView titleText = rankDialog.findViewById(R.id.badge_title);
                titleText.setText(myContext.getResources().getString(R.string.refermenu));
                TextView infoText = rankDialog.findViewById(R.id.badge_info);
                infoText.setText(myContext.getResources().getString(R.string.freeMagicCoinsInfo));
                
                TextView infoBottomText = rankDialog.findViewById(R.id.badge_bottominfo);
                infoBottomText.setText(myContext.getResources().getString(R.string.getplatinium));
                
                ImageView imgBadge=  rankDialog.findViewById(R.id.badgeImage);
                int drawableId = myContext.getResources().getIdentifier("coins1", "drawable", "com.solletro.desire");
        		// If coins1 is not found, the badge image keeps whatever the layout gives it.
        		if(drawableId>0){
	    			Bitmap bm= BitmapFactory.decodeResource(myContext.getResources(), drawableId);	    		
	    			imgBadge.setImageBitmap(bm);	    		
	    		}
                
                Button  declineButton = rankDialog.findViewById(R.id.rank_dialog_button);
                declineButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rankDialog.dismiss();
                    }
                });

                rankDialog.show();


            }
        });

		return convertView;
	}
	
	static class ViewHolder {
		TextView txtName;
		TextView txtNum;
		TextView txtDate;
		ImageView iconpack;
	}
}
