/*
 * Adapts notification records from a NotiManager into list rows, with an optional selection mode
 * for picking rows to delete. getView builds each row from the item at that position. It sets the
 * title, a formatted timestamp and an icon chosen by type, greys out cancelled items and shows a
 * checkbox. Row clicks and checkbox changes both read the row position from view tags. In
 * selection mode they flip flags in a boolean array, and setSelection reports the new count to the
 * listener. Outside selection mode, a click opens the item's detail through the hosting activity.
 */
package com.baidu.input.noti;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.input.ImeNotiCenterActivity;
import com.baidu.input.R;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class NotificationListAdapter extends BaseAdapter implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	public interface SelectionListener {
		void onSelectionChanged(int count);
	}

	private NotiManager dataSource;
	private Context mContext;
	private LayoutInflater inflater;

	private boolean selectionMode;
	private boolean[] selectedItems;

	private SelectionListener selectionListener;

	public NotificationListAdapter(Context context,
			NotiManager dataSource) {
		this.dataSource = dataSource;
		mContext = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Draws the source onto a new ARGB_8888 bitmap through a zero-saturation colour matrix at
	 * alpha 128, so the result is a desaturated, half-transparent copy of the same size.
	 */
	public static Bitmap toGrayscale(Bitmap bmpOriginal) {
		int height = bmpOriginal.getHeight();
		int width = bmpOriginal.getWidth();

		Bitmap bmpGrayscale = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmpGrayscale);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		paint.setAlpha(128);
		c.drawBitmap(bmpOriginal, 0, 0, paint);
		return bmpGrayscale;
	}

	/**
	 * The flag array is sized from the item count at this moment, and getView, onClick and delete
	 * index it by position. Clearing the flags goes through selectAll, which does not call the
	 * listener.
	 */
	public void setSelectionMode(boolean selectionMode,
			SelectionListener listener) {
		this.selectionMode = selectionMode;
		this.selectionListener = listener;
		if (selectionMode) {
			selectedItems = new boolean[dataSource.getCount()];
			selectAll(false);
		} else {
			selectedItems = null;
		}
		notifyDataSetChanged();
	}

	/**
	 * Walks from the last index down, so removing item i never shifts an index still to be
	 * visited. For example, with flags at 1 and 3, item 3 goes first and item 1 is still at index
	 * 1.
	 */
	public void delete() {
		if (dataSource == null || selectedItems == null)
			return;
		for (int i = dataSource.getCount() - 1; i >= 0; i--) {
			if (selectedItems[i]) {
				dataSource.removeItem(i);
			}
		}
		notifyDataSetChanged();
	}

	public int getCount() {
		return dataSource.getCount();
	}

	/**
	 * Always null; code that needs the record reads it from dataSource by position.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// reuse a given view, or inflate a new one from the xml
		View view;
		if (convertView == null) {
			view = inflater.inflate(R.layout.imenoti_item, null);
		} else {
			view = convertView;
		}

		final NotiItem item = dataSource.getItem(position);
		
		view.setBackgroundResource(position % 2 == 0 ? R.drawable.bg_noti_item_odd
						: R.drawable.bg_noti_item_even);
		// onClick reads this tag back as the row position.
		view.setTag(position);
		view.setOnClickListener(this);

		// With no item, only the background, tag and click listener are refreshed, and a recycled
		// view keeps its earlier content.
		if(item == null){
			return view;
		}
		((TextView) view.findViewById(R.id.itemTitle)).setText(item.title);

		SimpleDateFormat format = new SimpleDateFormat(
				ResourceStrings2.defaultTable[13]);
		((TextView) view.findViewById(R.id.itemDate)).setText(format
				.format(new Date(item.stamp)));

		ImageView imgActionType = (ImageView) view
				.findViewById(R.id.img_action_type);
		int actionIcon = 0;
		int actionIconGrey = 0;
		// Picks a coloured and grey icon pair per type. Any type not listed falls to the URL
		// icons.
		switch (item.type) {
		case 32:
			actionIcon = R.drawable.noti_act_patch;
			actionIconGrey = R.drawable.noti_act_patch_grey;
			break;
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 17:
			actionIcon = R.drawable.noti_act_cellselect;
			actionIconGrey = R.drawable.noti_act_cellselect_grey;
			break;
		case 18:
		case 19:
			actionIcon = R.drawable.noti_act_web;
			actionIconGrey = R.drawable.noti_act_web_grey;
			break;
		default:
			actionIcon = R.drawable.noti_act_url;
			actionIconGrey = R.drawable.noti_act_url_grey;
			break;
		}

		if (!item.cancelled) {
			((TextView) view.findViewById(R.id.itemTitle)).setTextColor(0xFF424242);
			imgActionType.setImageResource(actionIcon);
		} else {
			((TextView) view.findViewById(R.id.itemTitle)).setTextColor(0xFF9E9E9E);
			// At a scale factor up to 1.25, the grey icon is made at runtime from the coloured one
			// through toGrayscale. Above that, the prepared grey drawable is used.
			if (ImeGlobals.scaleX <= 1.25f) {
				Bitmap bmpOriginal = BitmapFactory.decodeResource(
						mContext.getResources(), actionIcon);
				imgActionType
						.setImageBitmap(toGrayscale(bmpOriginal));
			} else {
				imgActionType.setImageResource(actionIconGrey);
			}
		}

		CheckBox chk = (CheckBox) view.findViewById(R.id.chk_selected);
		// The checkbox tag is the position onCheckedChanged passes to setSelection.
		chk.setTag(position);
		if (selectionMode) {
			chk.setVisibility(View.VISIBLE);
			chk.setChecked(selectedItems[position]);
			chk.setOnCheckedChangeListener(this);
		} else {
			chk.setVisibility(View.GONE);
			chk.setOnCheckedChangeListener(null);
		}

		// Row height is 66 times the global scale, truncated; a scale of 1.5 gives 99.
		view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
				(int)(66 * ImeGlobals.scaleX)));
		// return the completed view to render on screen
		return view;
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		setSelection((Integer) buttonView.getTag(), isChecked);
	}

	public void onClick(View v) {
		final int position = ((Integer) v.getTag()).intValue();
		if (selectionMode) {
			// A row tap in selection mode toggles the same flag the checkbox sets.
			setSelection(position, !selectedItems[position]);
		} else {
			// The detail is shown after 20 ms through the activity, so mContext must be an
			// ImeNotiCenterActivity or the cast throws.
			v.postDelayed(new Runnable() {
				public void run() {
					((ImeNotiCenterActivity) mContext)
							.showDetail(dataSource.getItem(position));
				}
			}, 20);
		}
	}

	/**
	 * Requires selection mode, since selectedItems is null otherwise.
	 */
	public void selectAll(boolean select) {
		for (int i = 0; i < selectedItems.length; i++) {
			selectedItems[i] = select;
		}
		notifyDataSetChanged();
	}

	/**
	 * Ignores calls with no selection array or an out-of-range position. It recounts every flag
	 * each time and reports the total, so flags {true, false, true} give 2.
	 */
	public void setSelection(int position, boolean selected) {
		if (selectedItems == null) {
			return;
		}
		if (position < 0 || position >= selectedItems.length)
			return;
		selectedItems[position] = selected;
		int sum = 0;
		for (int i = 0; i < selectedItems.length; i++) {
			if (selectedItems[i]) {
				sum++;
			}
		}
		if (selectionListener != null) {
			selectionListener.onSelectionChanged(sum);
		}
		notifyDataSetChanged();
	}
}
