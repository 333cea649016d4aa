/*
 * A horizontal row holding an icon followed by a text label, acting as one clickable, focusable
 * button. The setters only forward resource ids and colors to the inner views, so the icon stays
 * empty until setImage is called.
 */
package com.baidu.input.ime.inputtype;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustImageButton extends LinearLayout {
	private ImageView image;
	private TextView text;	
	
	public CustImageButton(Context context) {	
	    super(context, null);
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
				
	    image = new ImageView(context);
	    image.setPadding(0, 0, 0, 0);
	    layoutParams.gravity = Gravity.CENTER_VERTICAL;
	    layoutParams.weight = 1;
	    this.addView(image, layoutParams);
	    
	    // A fresh params object is needed because the first one now belongs to the image view.
	    // Both children get weight 1, so they share any spare width.
	    layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
	    layoutParams.gravity = Gravity.CENTER_VERTICAL;   
	    layoutParams.weight = 1;
	    text = new TextView(context);
	    text.setTextSize(14);
	    text.setPadding(0, 0, 0, 0);
	    
	    this.setClickable(true);
	    this.setFocusable(true);
	    this.setOrientation(LinearLayout.HORIZONTAL);
	    this.addView(text, layoutParams);
	}
	
	public void setCustBackground(int resId) {
		this.setBackgroundResource(resId);
	}
	
	public void setImage(int resId) {
		image.setImageResource(resId);
	}
	
	public void setText(int resId){
		text.setText(resId);
	}
	
	public void setTextColor(int color){
		text.setTextColor(color);
	}
}
