/*
 * Builds a segmented control on top of RadioGroup, with one RadioButton per segment. Each button
 * gets a generated ID and a state-list background whose outer corners are rounded only on the
 * first and last segments. The constructor reads layout and styled attributes into fields, but no
 * buttons exist until onMeasure has recorded a non-zero width and then either the first
 * window-focus change or notifyDataSetChange calls buildButtons. Most setters only store values,
 * so style changes after a build show only after a rebuild. Checked-ID changes are mapped back to
 * a segment index through viewIds and passed to OnChangeListener.
 */
package com.wellelor.clip.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.baidu.input_by.R;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 功能：支持自定义的radio button控件
 */
@SuppressLint("Recycle")
public class SwitchButton extends RadioGroup implements RadioGroup.OnCheckedChangeListener {

	public static interface OnChangeListener {
		void onPositionChanged(int position);
	}

	/**
	 * Static, so IDs from getViewId stay distinct across every SwitchButton in the process until
	 * the counter wraps.
	 */
	private static final AtomicInteger viewIdGenerator = new AtomicInteger(1);
	private final int[] checkedState = new int[] { android.R.attr.state_checked };
	/**
	 * A negated attribute in a state set matches when that state is absent, so this entry applies
	 * whenever the button is not checked.
	 */
	private final int[] uncheckedState = new int[] { -android.R.attr.state_checked };

	private OnChangeListener listener;
	/**
	 * Index of the segment that buildButtons marks as checked; the other buttons are built
	 * unchecked.
	 */
	private int currentPosition;
	private int switchStyle;
	private int switchCount;
	/**
	 * Set by onMeasure (measured width minus 5) or by setParentWidth; while it is 0, buildButtons
	 * creates nothing.
	 */
	private int parentWidth;
	private int parentHeight;
	private float textSize;
	/**
	 * Limits onWindowFocusChanged to building the buttons on its first call only.
	 */
	private boolean initialized;
	private CharSequence[] textArray;

	/**
	 * Maps each segment index to the view ID assigned in buildButtons; onCheckedChanged searches
	 * its values to turn a checked ID back into an index.
	 */
	private SparseIntArray viewIds;
	/**
	 * Optional per-segment button drawables from setSwitchButton; segments without an entry get an
	 * empty ColorDrawable.
	 */
	private SparseArray<Drawable> switchDrawables;
	private SparseArray<StateListDrawable> stateDrawables;
	/**
	 * Buttons by segment index, kept so that a rebuild reuses them instead of creating new ones.
	 */
	private SparseArray<RadioButton> radioButtons;

	private int checkedColor;
	private int unCheckedColor;
	private float cornerRadius;
	private int strokeColor;
	private int strokeWidth;
	private ColorStateList textColor;

	public SwitchButton(Context context) {
		this(context, null);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		// 布局属性
		int[] array = new int[] { android.R.attr.orientation, android.R.attr.layout_height };
		// Only orientation and layout_height are read. Orientation defaults to horizontal, and the
		// height becomes parentHeight (match_parent and wrap_content keep their layout values).
		TypedArray typedArray = context.obtainStyledAttributes(attrs, array);
		setOrientation(typedArray.getInt(0, LinearLayout.HORIZONTAL));
		parentHeight = typedArray.getLayoutDimension(1, 0);
		typedArray.recycle();

		// 设置属性，文本大小、颜色等，内容
		typedArray = context.obtainStyledAttributes(attrs, R.styleable.switchButton);
		// Indexes are positions in R.styleable.switchButton, matched to the setter that consumes
		// each one; the defaults are 2 segments, a 5dp radius, a 1dp stroke and text size 0, which
		// leaves the style's own size.
		this.setTextColor(typedArray.getColorStateList(1));
		this.setTextArray(typedArray.getTextArray(8));
		// setSwitchCount also allocates switchDrawables, and setSwitchButton needs that array to
		// exist.
		this.setSwitchCount(typedArray.getInteger(7, 2));
		this.setSwitchStyle(typedArray.getResourceId(3, 0));
		this.setCornerRadius(typedArray.getDimension(2, //
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, getResources().getDisplayMetrics())));
		this.setCheckedColor(typedArray.getColor(4, 0xFF00FF00));
		this.setUnCheckedColor(typedArray.getColor(9, Color.WHITE));
		this.setStrokeColor(typedArray.getColor(5, 0xFF00FF00));
		this.setStrokeWidth((int) typedArray.getDimension(6, //
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics())));
		this.setTextSize(typedArray.getDimension(0, 0));
		typedArray.recycle();

		// The group listens to itself, so every checked-ID change reaches onCheckedChanged and
		// from there the public listener.
		this.setOnCheckedChangeListener(this);
	}

	/**
	 * The text-count check runs before the width check, so a mismatch throws even before layout
	 * has happened. Buttons are added at their own index, and each one is checked only when its
	 * index equals currentPosition.
	 */
	@SuppressLint("NewApi")
    private void buildButtons(Context context) {
		// 按钮个数必须要和文本个数相等
		if (textArray != null && textArray.length != switchCount) {
			throw new IllegalArgumentException("The textArray's length must equal to the switchCount");
		}
		// 如果还未设置上级试图大小
		if (parentWidth == 0) {
			return;
		}

		// 创建默认的Drawable
		Drawable defDrawable = new ColorDrawable();

		// 布局参数（改变后重用）
		int strictWidth = parentWidth / (switchCount > 2 ? switchCount : switchCount + 1);
		LayoutParams layoutParams = new LayoutParams(strictWidth, parentHeight, 1);
		RadioButton button;

		// 初始化布局参数
		int strictWidth_firstItem = parentWidth/(switchCount>2 ? switchCount : switchCount + 1);
		LayoutParams layoutParams_firstItem = new LayoutParams(strictWidth_firstItem, parentHeight, 1);

		// 循环创建按钮
		for (int i = 0; i < switchCount; i++) {
			if (radioButtons == null) {
				radioButtons = new SparseArray<RadioButton>();
			}
			// Takes the cached button for index i when one exists, otherwise the newly created
			// one.
			button = radioButtons.get(i, createRadioButton());
			// The negative margin makes each later segment overlap its left neighbour's stroke, so
			// adjacent borders draw as one line; this params object is shared by every segment
			// after the first.
			layoutParams.leftMargin = i > 0 ? -strokeWidth : 0;
			button.setLayoutParams( i == 0 ? layoutParams_firstItem : layoutParams);

			// 按钮（单选/多选）背景
			button.setButtonDrawable(switchDrawables != null ? switchDrawables.get(i, defDrawable) : defDrawable);
			// setBackground exists only from API 16, so older releases fall back to
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				button.setBackground(createBackground(i));
			} else {
				button.setBackgroundDrawable(createBackground(i));
			}

			// 文本
			button.setText(textArray != null ? textArray[i] : null);

			// 设置ID、切换位置
			if (button.getId() < 0) {
				int viewId = getViewId();
				if (viewIds == null) {
					viewIds = new SparseIntArray();
				}
				viewIds.put(i, viewId);
				button.setId(viewId);
			} else {
				this.removeView(button);
			}
			button.setChecked(currentPosition == i);
			addView(button, i);

			// 加入缓存
			radioButtons.put(i, button);
		}

	}

	/**
	 * Checked state is filled with checkedColor; unchecked state is filled with unCheckedColor and
	 * outlined with the stroke. Both states share the same corner radii.
	 */
	private Drawable createBackground(int i) {
		StateListDrawable stateDrawable = null;
		//初始化背景图片
		if (stateDrawables == null) {
			stateDrawables = new SparseArray<StateListDrawable>();
		}

		// 如果缓存列表空间不够，则从缓存中取
		if (stateDrawables.size() < i + 1 || (i == switchCount - 1 && i != switchCount - 1)) {
			stateDrawable = stateDrawables.get(i);
		}

		if (stateDrawable == null) {
			// Radii are four x/y pairs in the order top-left, top-right, bottom-right,
			// bottom-left. With 3 segments and radius 5: i=0 gives {5,5,0,0,0,0,5,5}, i=2 gives
			// {0,0,5,5,5,5,0,0}, and i=1 is all 0.
			float radiusSet1 = i == 0 ? this.cornerRadius : 0;
			float radiusSet2 = i == 0 ? 0 : i == switchCount - 1 ? this.cornerRadius : 0;
			float[] radiusSet = new float[] { radiusSet1, radiusSet1, radiusSet2, radiusSet2, radiusSet2, radiusSet2, radiusSet1, radiusSet1 };

			stateDrawable = new StateListDrawable();//定义一个StateListDrawable

			//1.初始化checkedState的对应图片
			GradientDrawable checked = new GradientDrawable();
			checked.setColor(checkedColor);		//设置选中时的颜色
			checked.setCornerRadii(radiusSet);	//设置圆角（只有首尾按钮的外侧为圆角）
			stateDrawable.addState(checkedState, checked);//checked为对应按钮选中时的背景

			//2.初始化uncheckedState的对应图片
			GradientDrawable uncheckedDrawable = new GradientDrawable();
			uncheckedDrawable.setColor(unCheckedColor);	 //设置按钮未选中时的颜色
			uncheckedDrawable.setStroke(strokeWidth, strokeColor);//设置按钮未选中时的边框
			uncheckedDrawable.setCornerRadii(radiusSet); //设置圆角（只有首尾按钮的外侧为圆角）
			stateDrawable.addState(uncheckedState, uncheckedDrawable); //uncheckedDrawable为对应按钮未选中时的背景

			//加入缓存
			stateDrawables.put(i, stateDrawable);
		}
		return stateDrawable;
	}

    private RadioButton createRadioButton() {
		// With switchStyle 0, the platform radioButtonStyle is used and the text is centred and
		// end-ellipsized here; a non-zero switchStyle is passed in its place and those two
		// settings are skipped.
		RadioButton radioButton = new RadioButton(getContext(), null, switchStyle > 0 ? switchStyle : android.R.attr.radioButtonStyle );

		if (switchStyle == 0) {
			radioButton.setGravity(Gravity.CENTER);
			radioButton.setEllipsize(TruncateAt.END);
		}
		if (textColor != null) {
			radioButton.setTextColor(textColor);
		}
		// A size of 0 or less keeps whatever text size the style supplies.
		if (textSize > 0) {
			radioButton.setTextSize(textSize);
		}

		return radioButton;
	}

	public int getSwitchCount() {
		return switchCount;
	}

	/**
	 * Lock-free increment: it reads the counter, computes the next value and retries if another
	 * thread changed it in between, returning the value it read. Results run from 1 to 0x00FFFFFF
	 * and then wrap to 1, so they are never 0 or negative and stay clear of resource IDs, whose
	 * top byte is non-zero.
	 */
	public int getViewId() {
		int out, newVal;
		do {
			out = viewIdGenerator.get();
			newVal = out + 1;
			if (newVal > 0x00FFFFFF) {
				newVal = 1; // Roll over to 1, not 0.
			}
		} while (!viewIdGenerator.compareAndSet(out, newVal));
		return out;
	}

	/**
	 * 初始化界面
	 */
	@Deprecated
	public void initialize() {
		notifyDataSetChange();
	}

	/**
	 * 重新生成按钮
	 */
	public void notifyDataSetChange() {
		//先清空所有视图
		removeAllViews();
		// A text array overrides the count with its length and skips setSwitchCount's minimum of
		// 2, so the count check in buildButtons always passes on this path.
		this.switchCount = this.textArray != null ? this.textArray.length : this.switchCount;
		buildButtons(getContext());
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (listener != null) {
			// Gives the position of checkedId among viewIds' values, which is the segment index
			// when the keys run 0..n-1, and -1 when the ID is absent (clearCheck reports -1).
			listener.onPositionChanged(viewIds.indexOfValue(checkedId));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Width is re-read on every measure pass; height is taken from the spec only while neither
		// the layout attribute nor setParentHeight supplied one.
		parentWidth = MeasureSpec.getSize(widthMeasureSpec) - 5;
		parentHeight = parentHeight != 0 ? parentHeight : MeasureSpec.getSize(heightMeasureSpec);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// If parentWidth is still 0 at the first focus change, buildButtons returns without
		// building, yet initialized still flips to true, so only notifyDataSetChange can build the
		// buttons afterwards.
		if (!initialized) {
			buildButtons(getContext());
			initialized = !initialized;
		}
	}

	public void setCheckedColor(int checkedColor) {
		this.checkedColor = checkedColor;
	}

	/**
	 * 设置当前所在位置
	 * @param currentPosition
	 */
	public void setCheckedPosition(int currentPosition) {
		// Accepts 0 through switchCount inclusive. Before the buttons exist, only currentPosition
		// is stored for buildButtons to apply; afterwards check() also fires onCheckedChanged.
		if (currentPosition >= 0 && currentPosition <= this.switchCount) {
			this.currentPosition = currentPosition;
			//先判断是否数据已经加载
			if (this.viewIds != null) {
				this.check(this.viewIds.get(viewIds.keyAt(currentPosition)));
			}
		}
	}

	public void setCornerRadius(float cornerRadius) {
		this.cornerRadius = cornerRadius;
	}

	public void setCurrentPosition(int currentPosition) {
		// Stores the position without checking any button, so it appears only on the next build.
		if (currentPosition >= 0 && currentPosition <= this.switchCount) {
			this.currentPosition = currentPosition;
		}
	}

	public void setOnChangeListener(OnChangeListener listener) {
		this.listener = listener;
	}

	public void setParentHeight(int parentHeight) {
		this.parentHeight = parentHeight;
	}

	public void setParentWidth(int parentWidth) {
		this.parentWidth = parentWidth;
	}

	public void setStrokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
	}

	public void setStrokeWidth(int strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	public void setSwitchButton(int position, int resid) {
		// Takes effect on the next build; the drawable becomes the button drawable of that
		// segment.
		this.switchDrawables.put(position, getResources().getDrawable(resid));
	}

	public void setSwitchCount(int switchCount) {
		// For example, 0 or 1 both become 2.
		this.switchCount = switchCount < 2 ? 2 : switchCount;
		if (this.switchDrawables == null) {
			this.switchDrawables = new SparseArray<Drawable>();
		}
	}

	public void setSwitchStyle(int switchStyle) {
		this.switchStyle = switchStyle;
	}

	public void setTextArray(CharSequence[] textArray) {
		this.textArray = textArray;
	}

	public void setTextColor(ColorStateList textColor) {
		this.textColor = textColor;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public void setUnCheckedColor(int unCheckedColor) {
		this.unCheckedColor = unCheckedColor;
	}
}
