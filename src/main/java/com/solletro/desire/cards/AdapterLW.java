/*
 * Lists lucky wheels, with each row showing a wheel's text and its six options joined by " · ".
 * Tapping a row writes the text and the options to the default SharedPreferences under WHEELQ and
 * WHEELO1 to WHEELO6, then finishes the host activity.
 */
package com.solletro.desire.cards;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solletro.desire.R;
import com.solletro.desire.ShowLuckyWheels;

import java.util.Random;

public class AdapterLW extends ArrayAdapter<ShowLuckyWheels.LuckyWheelClass> {
	private static final String TAG = "SampleAdapter";
	private final Random mRandom;
	private final LayoutInflater mLayoutInflater;
	  /**
	   * An Activity is needed so that a row tap can call finish on it.
	   */
	  private Activity myContext;
	 
	  private static final SparseArray<Double> sPositionHeightRatios = new SparseArray<Double>();
	  private Typeface lightTypeFace = null;
	  public AdapterLW(Activity context, int textViewResourceId) {
	        super(context, textViewResourceId);
	        this.myContext = context;
	        this.mLayoutInflater = LayoutInflater.from(context);
	        this.mRandom = new Random();
	        this.lightTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
	    }
	  
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
		  ViewHolder vh=null;
	        if (convertView == null) {
	        	convertView = mLayoutInflater.inflate(R.layout.list_item_lw, parent, false);
	        	vh = new ViewHolder();
	        	vh.panel=convertView.findViewById(R.id.panel_content);
	        	vh.text = convertView.findViewById(R.id.txt_text);
	        	vh.options = convertView.findViewById(R.id.options);
	        	convertView.setTag(vh);
	            
	        } else {
	        	vh = (ViewHolder) convertView.getTag();
	        }
	        
	            final ShowLuckyWheels.LuckyWheelClass wheel = getItem(position);     
	            vh.text.setText(wheel.text); 
	            vh.text.setTypeface(lightTypeFace);
	            // Example: options A to F show as "A · B · C · D · E · F"; a null option appears
	            // as "null" because of string concatenation.
	            vh.options.setText(wheel.op1+" · "+wheel.op2+" · "+wheel.op3+" · "+wheel.op4+" · "+wheel.op5+" · "+wheel.op6);
	            vh.options.setTypeface(lightTypeFace);
	           
	    		// Replaced on every bind and capturing this position's final wheel, so a recycled
	    		// row writes the item it now shows.
	    		vh.panel.setOnClickListener(new View.OnClickListener() {
	                
	                @Override
	                public void onClick(View v) {
	                	
	                	SharedPreferences globalDef = PreferenceManager.getDefaultSharedPreferences(v.getContext());
		    			SharedPreferences.Editor editGlobal=globalDef.edit();
		    			editGlobal.putString("WHEELQ",wheel.text);
		    			editGlobal.putString("WHEELO1",wheel.op1);
		    			editGlobal.putString("WHEELO2",wheel.op2);
		    			editGlobal.putString("WHEELO3",wheel.op3);
		    			editGlobal.putString("WHEELO4",wheel.op4);
		    			editGlobal.putString("WHEELO5",wheel.op5);
		    			editGlobal.putString("WHEELO6",wheel.op6);
		    			// commit writes synchronously, so the values are stored before finish
		    			// closes the activity.
		    			editGlobal.commit();
		    			myContext.finish();
		    			
	                }
	            });
	    		
	    		

	        return convertView;
	    }
	  
	static class ViewHolder {
		TextView text;
		TextView options;
		FrameLayout panel;
	}
}
