/*
 * Feeds a grid or list of locally stored themes whose size comes from ThemeManager's local count,
 * where position 0 is the built-in first entry and later positions are stored themes. Each row
 * shows the theme name and a mark when the theme's file path equals the activity's current skin
 * path. The thumbnail first gets the shared placeholder, and then a delayed message posted through
 * the base class for 100 ms later calls back onItemReady, which decodes the real image scaled down
 * to the cell size.
 */
package com.baidu.input.theme;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.baidu.input.ImeThemeActivity;
import com.baidu.input.R;

public final class LocalThemeAdapter extends ThumbnailAdapter {

	View.OnClickListener clickListener;
	
	public LocalThemeAdapter(Context context,View.OnClickListener listener) {
		super(context);
		clickListener = listener; 
	}
	
	@Override
	public int getCount() {
		return ThemeManager.getLocalCount();
	}

	@Override
	public Object getItem(int position) {
		return Integer.valueOf(position);
	}

	@Override
	public long getItemId(int position) {
		return Integer.valueOf(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater=((Activity)mContext).getLayoutInflater();
		if(convertView==null)
			convertView=inflater.inflate(R.layout.theme_item, null);
		// Stores the position as the view id, which gives the shared click listener a way to read
		// the position from the clicked view.
		convertView.setId(position);
		//得到当前要显示的项目
		ThemeEntry entry=ThemeManager.getThemeAt(position);
		String name=entry.name;
		String path=entry.filePath;
		convertView.setOnClickListener(clickListener);
		ImageView img=(ImageView)convertView.findViewById(R.id.image);
		img.setImageBitmap(null);
		img.setVisibility(View.VISIBLE);
		img.setScaleType(ScaleType.FIT_XY);
		//标签文字
		TextView text=(TextView)convertView.findViewById(R.id.label);
		text.setTextColor(0xffebebed);
		text.setText(name);
		//判断是否为当前使用的皮肤
		View mark=convertView.findViewById(R.id.mark);
		// The context must be an ImeThemeActivity. Its skinPath is compared by value, and a theme
		// with a null file path never shows the mark.
		if(path!=null&&path.equals(((ImeThemeActivity)mContext).skinPath))
			mark.setVisibility(View.VISIBLE);
		else
			mark.setVisibility(View.GONE);
		// Cancels delayed messages still queued for this recycled ImageView before a new one is
		// posted for the current position.
		cancelMessages(img);
		//将图片占位并延时装载
		img.getLayoutParams().width=columnWidth;
		img.getLayoutParams().height=columnHeight;
		img.setScaleType(ScaleType.CENTER);
		img.setBackgroundColor(0xff888888);
		img.setImageBitmap(sharedBackground);
		postDelayedMessage(img, position, 0, 100);
		return convertView;
	}
	
	@Override
	protected void onItemReady(View view,int index,int retry){
		if(view==null)
			return;
		//第一项显示预设背景
		Bitmap image;
		if(index==0)
			image=BitmapFactory.decodeResource(mContext.getResources(),R.drawable.theme_1);
		else{
			ThemeEntry entry=ThemeManager.getThemeAt(index);
			if(entry==null)
				return;
			if(entry.basePath==null)
				return;
			BitmapFactory.Options options=new BitmapFactory.Options();
			options.inJustDecodeBounds=true;
			BitmapFactory.decodeFile(entry.basePath, options);
			// A bounds-only decode gives the file size first. The sample size is the smaller of
			// the rounded width and height ratios: a 480x320 image in 160x160 cells gives 3 and 2,
			// so 2 is used, and the 240x160 result still covers the cell along one axis.
			int scaleX=Math.round((float)options.outWidth/columnWidth);
			int scaleY=Math.round((float)options.outHeight/columnHeight);
			options.inSampleSize=(scaleX<scaleY)?scaleX:scaleY;
			options.inJustDecodeBounds=false;
			image=BitmapFactory.decodeFile(entry.basePath, options);
		}
		ImageView img=((ImageView)view);
		img.setScaleType(ScaleType.FIT_XY);
		img.setImageBitmap(image);
	}
	
}
