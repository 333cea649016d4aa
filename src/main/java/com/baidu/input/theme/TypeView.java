/*
 * A popup list of type names shown under an arrow, anchored near the right of the keyboard area.
 * The constructor skips the first two entries of typeList, sizes the popup and builds a ListView
 * inside a PopupWindow that holds this layout. show positions the popup. Picking an item reports
 * it to the owning StoreThemeView with the skipped offset added back, then dismisses.
 * selectedIndex and itemHeight are static so the nested adapter can read them; they are shared
 * across instances.
 */
package com.baidu.input.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.input.R;
import com.baidu.input.pub.ImeGlobals;

import java.util.List;

public class TypeView extends RelativeLayout implements
		AdapterView.OnItemClickListener {
	private int popupWidth;
	private int rightOffset;
	private int anchorX;
	private int anchorY;
	private String[] items;
	private TypeAdapter adapter;
	private ListView listView;
	private PopupWindow popupWindow = null;
	public boolean showing = false;
	private NinePatch arrowPatch;
	private Bitmap arrowBitmap;
	private static int itemHeight;
	private int popupHeight;

	private Rect bounds = new Rect();
	private StoreThemeView owner;

	/**
	 * Index into items, that is typeList position minus 2; it is highlighted and scrolled to on
	 * show.
	 */
	private static int selectedIndex;

	public TypeView(Context context, StoreThemeView owner, int screenHeight,
			int selected, List<String> typeList, int xoffset) {
		super(context);
		if (popupWindow == null) {
			popupWindow = new PopupWindow(this);
			popupWindow.setAnimationStyle(android.R.style.Animation_Toast);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setFocusable(true);
		}
		this.owner = owner;
		anchorY = screenHeight;
		selectedIndex = selected - 2;
		anchorX = xoffset;
		popupWidth = ImeGlobals.keyPosX / 3;
		// If the anchor is more than half the popup width from keyPosX, the excess becomes
		// rightOffset. It narrows the list and bounds from the right. Example: keyPosX 480 gives
		// popupWidth 160; xoffset 300 gives rightValid 180, so rightOffset is 100.
		int rightValid = ImeGlobals.keyPosX - xoffset;
		if ((popupWidth >> 1) < rightValid) {
			rightOffset = rightValid - (popupWidth >> 1);
		}

		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.set_big_pop_tag);
		arrowPatch = new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);
		Paint paint = new Paint();
		paint.setAlpha(242);
		arrowPatch.setPaint(paint);
		arrowBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.lay_top_dart);

		items = new String[typeList.size() - 2];
		for (int i = 2; i < typeList.size(); ++i) {
			items[i - 2] = typeList.get(i);
		}

		itemHeight = (int) (45 * ImeGlobals.scaleX);
		// The list shows at most 6 rows when locked, 4 otherwise, and scrolls beyond that.
		int maxCount = ImeGlobals.isLocked ? 6 : 4;
		popupHeight = itemHeight * items.length;
		if (items.length > maxCount) {
			popupHeight = itemHeight * maxCount;
		}

		adapter = new TypeAdapter(context, items);
		listView = new ListView(context);
		listView.setAdapter(adapter);
		listView.setDivider(getContext().getResources().getDrawable(
				R.drawable.list_divider));
		listView.setOnItemClickListener(this);
		listView.setCacheColorHint(0x00000000);

		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		params.leftMargin = 2;
		params.rightMargin = 2 + rightOffset;
		params.topMargin = arrowBitmap.getHeight() + 3;
		params.bottomMargin = 5;
		addView(listView, params);
		// The final height adds the list margins and one more arrow height to the visible rows.
		popupHeight = popupHeight + (params.topMargin + params.bottomMargin)
				+ arrowBitmap.getHeight();

		setFocusable(true);
		setFocusableInTouchMode(true);
		setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						popupWindow.dismiss();
					}
				}
				return false;
			}
		});
	}

	/**
	 * The arrow's left edge is placed to point at anchorX, but never further right than 2 pixels
	 * short of keyPosX minus the arrow width.
	 */
	private void drawArrow(Canvas canvas) {
		arrowPatch.draw(canvas, bounds);

		Rect arrowBounds = new Rect();
		arrowBounds.left = popupWidth
				- ((ImeGlobals.keyPosX - anchorX) + arrowBitmap.getWidth() / 2);
		if ((ImeGlobals.keyPosX - (arrowBitmap.getWidth() + 2)) < arrowBounds.left) {
			arrowBounds.left = ImeGlobals.keyPosX - arrowBitmap.getWidth() - 2;
		}
		arrowBounds.right = arrowBounds.left + arrowBitmap.getWidth();
		arrowBounds.bottom = arrowBitmap.getHeight() + 2;
		arrowBounds.top = 2;
		canvas.drawBitmap(arrowBitmap, null, arrowBounds, null);
	}

	public void dismiss() {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
		showing = false;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}

	/**
	 * Painting the background and arrow just before the ListView keeps them behind the list.
	 */
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		if (child instanceof ListView) {
			drawArrow(canvas);
		}
		return super.drawChild(canvas, child, drawingTime);
	}

	public void onItemClick(AdapterView<?> av, View v, int index, long id) {
		// Adds back the two entries skipped in the constructor, so owner.setType receives the
		// typeList position.
		owner.setType(index + 3 - 1);
		selectedIndex = index;
		dismiss();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		// Touches outside the drawn background close the popup.
		if (!bounds.contains(x, y)) {
			dismiss();
			return true;
		}
		return super.onTouchEvent(ev);
	}

	public void show(View anchor) {
		bounds.right = popupWidth - rightOffset;
		bounds.left = 0;
		bounds.top = arrowBitmap.getHeight();
		bounds.bottom = popupHeight;
		int x = 0, y = 0;
		boolean anchorValid = anchor != null && anchor.getWindowToken() != null
				&& anchor.isShown();
		// The popup is first shown at 0,0 only when the anchor is attached and visible. update
		// then moves and sizes it so its right edge is at keyPosX.
		if (anchorValid) {
			popupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, x, y);
		}
		x = ImeGlobals.keyPosX - popupWidth;
		y = anchorY;
		popupWindow.update(x, y, popupWidth, popupHeight);
		showing = true;
		listView.setSelection(selectedIndex);
	}

	private static class TypeAdapter extends BaseAdapter {
		private Context context;
		private String[] items;

		public TypeAdapter(Context context, String[] items) {
			super();
			this.items = items;
			this.context = context;
		}

		public int getCount() {
			return items.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View item = convertView;
			TextView text;
			if (item == null) {
				FrameLayout wrapper = new FrameLayout(context);
				item = wrapper;
				text = new TextView(context);
				text.setTextSize(14);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER;
				wrapper.addView(text, params);

				holder = new ViewHolder();
				holder.text = text;
				item.setTag(holder);
			} else {
				holder = (ViewHolder) item.getTag();
			}
			holder.text.setText(items[position]);
			// The current type is drawn in one text colour and every other row in another.
			if (selectedIndex == position) {
				holder.text.setTextColor(0xff4faaff);
			} else {
				holder.text.setTextColor(0xddffffff);
			}
			item.setMinimumHeight(itemHeight);
			return item;
		}

		static class ViewHolder {
			TextView text;
		}
	}
}
