/*
 * A transparent View that ignores its measure specs and reports -1 for width and height;
 * setWidthHeight stores a pair in size.
 */
package solvavo.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public class TopView extends View {
	private int[] size=new int[2];
	public TopView(Context context) {
		super(context);
		this.setBackgroundColor(0);
	}	
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Passes -1 for both sizes whatever the parent's constraints.
		setMeasuredDimension(-1,-1);
	}
	public boolean onTouchEvent(MotionEvent motionEvent){
		return super.onTouchEvent(motionEvent);
		
	}
	public void remeasure()
	{
		this.requestLayout();
		this.measure(-1,-1);
		
	}
	public void setWidthHeight(int width,int height)
	{
		size[0]=width;
		size[1]=height;
	}
}
