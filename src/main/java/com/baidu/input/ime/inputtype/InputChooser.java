/*
 * One row in the input-type settings list: a label (checkbox or plain text) followed by either a
 * state button or a two-way switch. The first constructor builds the button form from an
 * InputType, and the low four bits of that type's state choose the button's text, icon and colors.
 * Tapping the button either starts an installer or asks in an AlertDialog whether to remove the
 * type. The dialog's positive button calls back into this class, which uninstalls the type and
 * restarts the engine. The second constructor builds the checkbox-and-switch form, where checkbox
 * taps toggle the switch and notify the listener.
 */
package com.baidu.input.ime.inputtype;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.InputTypeInstaller;
import com.baidu.input.ImeInputChooserActivity;
import com.baidu.input.R;
import com.baidu.input.pref.StateSwitchView;
import com.baidu.input.pub.ImeGlobals;

/**
 * 输入方式选择控件
 */
@SuppressWarnings("unused")
public class InputChooser extends LinearLayout
               implements DialogInterface.OnClickListener, View.OnClickListener {
	private CustImageButton typeButton;
	private StateSwitchView stateSwitch;
	private CheckBox checkBox;
	private InputType inputType;
	/**
	 * Set only by the second constructor. It is read only where stateSwitch exists, and
	 * stateSwitch is also created only by that constructor.
	 */
	private Rect switchPadding;
	private boolean checked = false;
	
	private ChangeListener listener;
	private Context mContext;
	private String label;
	/**
	 * The state argument of the first constructor. Mode 0 gives the row a checkbox label and makes
	 * state 4 ask for removal instead of installing.
	 */
	private int mode;
	
	private final static int 
		textColorDark   = Color.parseColor("#3F403D"),
		textColorGray   = Color.parseColor("#757575"),
		textColorBlack  = Color.parseColor("#343434"),
		textColorDarker = Color.parseColor("#5C5C5C");
	
	public InputChooser(Context context, ChangeListener listener, InputType type,
						boolean[][] checkedType, int state) {
		super(context);
		mContext = context;
		label = type.getName();
		int inputTypeId = type.getId();
		// Only ids 6 and 5 read their saved checked flag, and any other id leaves checked false.
		// For those ids, checkedType needs at least seven rows.
		if (inputTypeId == 6)
			checked = checkedType[6][0];
		else if (inputTypeId == 5)
			checked = checkedType[5][0];
		this.listener = listener;
		this.mode = state;

		// State 0 gets a checkbox label; any other state gets a plain text label.
		initView(state == 0 ? true : false);
		
		//初始入口使用button
		addStateButton(type, state);
	}
	
	public InputChooser(Context context, ChangeListener listener, 
			String btnLabel, String[] switchLabels, boolean checked, boolean state) {
		super(context);
		mContext = context;
		label = btnLabel;
		
		this.checked = checked;
		this.listener = listener;
		
		// Gives one pixel of top inset, passed along with the thumb drawable each time the switch
		// drawable is set.
		switchPadding = new Rect(0, 1, 0, 0); 
		
		initView(true); //初始入口使用checkbox
		addStateSwitch(switchLabels, state);
	}

	/**
	 * 初始方式选择
	 */
	private void addStateButton(InputType type, int state) {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
	    typeButton = new CustImageButton(getContext());

	    typeButton.setOnClickListener(this);
	    inputType = type;
		Log.w("ime", "addStateButton = " + type.getState());
		
		// Only the low four bits of the state choose the look. Values 0 or above 4 match no case,
		// so the button is left with no text or icon.
		switch (type.getState() & 0xf){
			case 1:
				typeButton.setText(R.string.input_type_state_installed);
				typeButton.setImage(R.drawable.input_type_icon_installed);
				typeButton.setTextColor(Color.WHITE);
				typeButton.setCustBackground(R.drawable.input_type_btn_bg_on);
				break;
			case 2:
				typeButton.setText(R.string.input_type_state_downloading);
				typeButton.setTextColor(textColorDark);
				typeButton.setCustBackground(R.drawable.input_type_btn_bg_off);
				break;
			case 3:
				typeButton.setText(R.string.input_type_state_download);
				typeButton.setImage(R.drawable.input_type_icon_download);
				typeButton.setTextColor(textColorDark);
				typeButton.setCustBackground(R.drawable.input_type_btn_bg_off);
				break;
			// State 4 is drawn as an update only outside mode 0; in mode 0 it looks the same as
			// state 3.
			case 4:
				if (state != 0) {
					typeButton.setText(R.string.input_type_state_update);
					typeButton.setImage(R.drawable.input_type_icon_update);
					typeButton.setTextColor(Color.WHITE);
					typeButton.setCustBackground(R.drawable.input_type_btn_bg_on);
				} else {
					typeButton.setText(R.string.input_type_state_download);
					typeButton.setImage(R.drawable.input_type_icon_download);
					typeButton.setTextColor(textColorDark);
					typeButton.setCustBackground(R.drawable.input_type_btn_bg_off);
				}
				
				break;
		}
	    // A fixed 90 by 30 units scaled by ImeGlobals.scaleX; for example, scaleX 1.5 gives 135 by
	    // 45 pixels.
	    layoutParams = new LinearLayout.LayoutParams(
	    		(int)(90 * ImeGlobals.scaleX), (int)(30 * ImeGlobals.scaleX));
	    layoutParams.gravity = Gravity.CENTER_VERTICAL;
	    
	    addView(typeButton, layoutParams);
	}

	/**
	 * 简繁体切换开关,labels为null说明只有一种状态
	 */
	private void addStateSwitch(String[] labels, boolean state) {
		if (labels == null)
			return;
		
		LinearLayout.LayoutParams layoutParams = 
					new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		stateSwitch = new StateSwitchView(getContext());
		
		stateSwitch.setStates(labels);
		// Index 0 is chosen when state is true, and that is what isHalf later reports. The switch
		// starts disabled unless the row is checked.
		stateSwitch.setState(!state ? 1 : 0);
		stateSwitch.setEnabled(checked);
		
		stateSwitch.setTextSize(14 * ImeGlobals.scaleX, 14 * ImeGlobals.scaleX);
		
		stateSwitch.setTextColor(textColorGray, textColorDark);
		stateSwitch.setBackgroundResource(R.drawable.state_switch_track);
		stateSwitch.setSwitchDrawable(getResources().getDrawable(R.drawable.state_switch_thumb), switchPadding);
		
		// Each label gets 45 scaled units, and the total is cut down to a multiple of the label
		// count so the labels split it evenly. Two labels at scaleX 1.5 give 135, trimmed to 134,
		// which is 67 each.
		int width = (int) (45 * labels.length * ImeGlobals.scaleX);
		width = width - width % labels.length;

		layoutParams = new LinearLayout.LayoutParams(width, (int)(30 * ImeGlobals.scaleX));
	    layoutParams.gravity = Gravity.CENTER_VERTICAL;
	    
	    addView(stateSwitch, layoutParams);
	}

	private void initView(boolean useCheckbox) {
		setBackgroundResource(android.R.drawable.list_selector_background);
		setFocusable(true);
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		setGravity(Gravity.CENTER_VERTICAL);
		// The horizontal padding uses ImeGlobals.capsState as a pixel value on both sides.
		setPadding(ImeGlobals.capsState, 0, ImeGlobals.capsState, 0);		
		setOrientation(HORIZONTAL);
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.weight = 1;
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		if (useCheckbox) {
			// With no label the row gets no checkbox at all, so isSelected then always returns
			// false.
			if (label == null)
				return;
			
			checkBox = new CheckBox(getContext());
			checkBox.setText(label);
			checkBox.setTextSize(19);
			checkBox.setTextColor(0xFF404040);
			checkBox.setChecked(checked);
			checkBox.setOnClickListener(this);
			checkBox.setButtonDrawable(R.drawable.input_chooser_check);
			addView(checkBox, layoutParams);
		} else {
			TextView text = new TextView(getContext());
			text.setText(label);
			text.setTextSize(19);
			text.setTextColor(0xFF404040);
			addView(text, layoutParams);
		}
	}

	@Override
	protected final void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);	
	}

	public int getInputTypeId(){
		// Rows built by the second constructor have no InputType and report 0.
		return inputType != null ? inputType.getId() : 0;
	}
	
	public boolean isHalf() {
		// True only when a switch exists and sits on index 0, which addStateSwitch selects when
		// its state argument is true.
		return stateSwitch != null && stateSwitch.getState() == 0;
	}
	
	@Override
	public boolean isSelected(){
		return checkBox != null ? checkBox.isChecked() : false;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the confirm button acts, because the negative button was given no listener.
		if (which == DialogInterface.BUTTON_POSITIVE)
			onInstallConfirmed();
	}

	/**
	 * 确认后删除该输入方式并重新加载引擎
	 */
	private void onInstallConfirmed() {
		 // On success the engine is closed and reinitialized while holding the lock on
		 // ImeGlobals.core. Code that also locks that object therefore cannot run between the
		 // close and the reinit. The hosting activity is then told to rebuild its list, which
		 // requires mContext to be an ImeInputChooserActivity.
		 boolean result = InputTypeManager.getInstance().uninstall(inputType.getId());
		 
		 if (result) {
			 synchronized (ImeGlobals.core) {
				 ImeGlobals.closeEngine();
				 ImeGlobals.reinitEngine(getContext());
			 }// synchronized
			
			((ImeInputChooserActivity)mContext).refreshView();
		 }// if uninstalled
	}

	@Override
	public void onClick(View v) {
		if (v instanceof CheckBox) {
			if (stateSwitch != null) { //有简繁开关才处理
				// The switch follows the checkbox state, and its colors and drawables are applied
				// again after the change.
				stateSwitch.setEnabled(((CheckBox) v).isChecked());
				stateSwitch.setTextColor(0xFF757575, 0xFF3F403D);				
				stateSwitch.setBackgroundResource(R.drawable.state_switch_track);
				stateSwitch.setSwitchDrawable(getResources().getDrawable(R.drawable.state_switch_thumb), switchPadding);
			}
            // Code 2 tells the listener that a checkbox changed; InputTypeManager.setTypeActive
            // sends 1 instead.
            listener.inform((byte) 2);
		} else if (v instanceof CustImageButton) {
			Log.i("ime", "download input chooser = " + (inputType.getState() & 0xf));
			// Uses the same low-four-bit state as addStateButton, so each action matches the
			// button's look. State 1 installs and state 3 asks to remove. State 4 installs unless
			// mode is 0, in which case it asks to remove. States 0 and 2 do nothing.
			switch (inputType.getState() & 0xf){
			case 1:
				startInstall();
				break;
			case 4: 
				AlertDialog.Builder builder = null;
				
				if (mode != 0) {
					startInstall();
				} else {
					builder = new AlertDialog.Builder(mContext);
					builder.setMessage(mContext.getString(R.string.input_type_uninstall_ask) + 
							"\"" + inputType.getName() + "\"?");
					builder.setPositiveButton(R.string.btn_confirm_ok, this);
					builder.setNegativeButton(R.string.btn_cancel_2, null);
					ImeGlobals.alertDialog = builder.create();
					ImeGlobals.alertDialog.show();
				}
				break;
			case 3: //删除
				builder = new AlertDialog.Builder(mContext);
				builder.setMessage(mContext.getString(R.string.input_type_uninstall_ask) 
						+ "\"" + inputType.getName() + "\"?");
				builder.setPositiveButton(R.string.btn_confirm_ok, this);
				builder.setNegativeButton(R.string.btn_cancel_2, null);
				ImeGlobals.alertDialog = builder.create();
				ImeGlobals.alertDialog.show();
				break;
			}
		}

	}

	private void startInstall() {
		// A type already in state 2 is not started twice. Setting state 2 before creating the
		// installer makes a second tap return here until the state changes again.
		if ((inputType.getState() & 0xf) == 2)
			return;
		inputType.setState(2);
		Log.i("ime", "downloadInputType = start installer");
		new InputTypeInstaller(mContext, inputType.getId());
	}
}
