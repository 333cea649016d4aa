/*
 * An adapter that feeds a Gallery with images decoded from file paths. setData supplies the item
 * count and paths. setSize fixes the cell size for newly created views. getView decodes each file
 * again every time a position is shown.
 */
package com.baidu.input.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

public class GalleryAdapter extends BaseAdapter {
	private Context mContext;
	private int count;
	private String[] paths;
	/**
	 * Cell size used only when a new ImageView is created, so setSize must come before the gallery
	 * first asks for views.
	 */
	private int itemHeight, itemWidth;

	public GalleryAdapter(Context context) {
		mContext = context;
		count = 0;
		paths = null;
	}

	/**
	 * count drives getCount and can exceed paths.length; positions past the array show an empty
	 * image.
	 */
	public void setData(int count, String[] paths) {
		this.count = count;
		this.paths = paths;
		notifyDataSetChanged();
	}

	public int getCount() {
		return count;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view = (ImageView) convertView;
		if (view == null) {
			view = new ImageView(mContext);
			view.setLayoutParams(new Gallery.LayoutParams(itemWidth, itemHeight));
			view.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		Bitmap bitmap = null;
		// Positions with no path, or a null paths array, get a null bitmap, which clears any image
		// left on a recycled view.
		if (paths != null && position < paths.length) {
			bitmap = BitmapFactory.decodeFile(paths[position], null);
		}
		view.setImageBitmap(bitmap);
		return view;
	}

	/**
	 * Only views created after this call use the new size; recycled views keep their old layout
	 * params.
	 */
	public void setSize(int width, int height) {
		itemWidth = width;
		itemHeight = height;
	}
}
