/*
 * Keeps the two optional input types, ids 5 and 6, in inputTypes[0] and inputTypes[1]. Each type's
 * state comes from whether its library files exist in ImeGlobals.libDir and from a value saved in
 * shared preferences. initInputTypes must run first: it creates both entries, sets their states
 * and rebuilds the enabled list that isTypeEnabled and getEnabledCount read. uninstall deletes the
 * files and clears reserved-key flags in ImeGlobals.featureFlags. setTypeActive marks a download
 * as running or finished and tells the listener. Creating the single instance also fills the
 * static symbolMap from symbolTable.
 */
package com.baidu.input.ime.inputtype;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseIntArray;

import com.baidu.input.pub.ConfigStore;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.io.File;
import java.util.ArrayList;

public class InputTypeManager{
	private static InputTypeManager instance;
	private ChangeListener listener;
	private InputType[] inputTypes = new InputType[2];
	/**
	 * 可用输入类型列表
	 */
	private ArrayList<Byte> enabledTypes = new ArrayList<Byte>();
	
	/**
	 * Null until getInstance first creates the instance; from then on it is filled from
	 * symbolTable.
	 */
	public static SparseIntArray symbolMap;
	/**
	 * 按键ASCII，字符对应unicode
	 */
	private final static int[][] symbolTable = {
		{49,12549}, {113,12550}, {97,12551}, {122,12552}, 
		{50,12553}, {119,12554}, {115,12555}, {120,12556}, 
		{101,12557}, {100,12558}, {99,12559}, {114,12560}, 
		{102,12561}, {118,12562}, {53,12563}, {116,12564}, 
		{103,12565}, {98,12566}, {121,12567}, {104,12568}, 
		{110,12569}, {56,12570}, {105,12571}, {107,12572}, 
		{44,12573}, {57,12574}, {111,12575}, {108,12576}, 
		{46,12577}, {48,12578}, {112,12579}, {59,12580}, 
		{47,12581}, {45,12582}, {117,12583}, {106,12584}, 
		{109,12585}, {54,714}, {51,711}, {52,715}, 
		{55,729}
	};
	
	private InputTypeManager() {
		symbolMap = new SparseIntArray(symbolTable.length);
		for (int i = 0; i < symbolTable.length; i++)
			symbolMap.put(symbolTable[i][0], symbolTable[i][1]);
	}
	
	/**
	 * 根据版本决定状态，正在下载中的直接返回
	 */
	private void updateState(InputType type) {
		if ((type.getState() & 0xf) == 2)
			return;
		// With the files installed, the state is 4 when the saved value exceeds the installed
		// version and 3 otherwise. Without files, a positive saved value gives 1 and anything else
		// gives 0. For example, installed files with a saved value of 0 give 3.
		type.setState(getInstalledVersion(type.getId()) > 0 ?
				(getSavedValue(type.getId()) > getInstalledVersion(type.getId()) ?
						4 : 3)
		     : getSavedValue(type.getId()) > 0 ?
		    		 1 : 0);		
	}
	
	/**
	 * 在start起的5个位置中标记第一个未标记的位置
	 */
	private void reserveKeys(int start, int end) {
		// Scans the five bytes from start and writes 16, the 0x10 flag, into the first byte that
		// lacks it. flush runs even when all five bytes already had the flag.
		if (ImeGlobals.featureFlags != null) {
			for (int i = 0; i < 5; i++)	{
				if ((ImeGlobals.featureFlags.readByte(start + i) & 0x10) == 0) {
					ImeGlobals.featureFlags.writeByte(start + i, 16);
					break;
				}
			}
			
			ImeGlobals.featureFlags.flush(true);
		}		
	}

	/**
	 * 获取已保存的值
	 */
	private int getSavedValue(int type) {
		if (ImeGlobals.imeService == null)
			return 0;
		
		SharedPreferences prefs = ImeGlobals.imeService.getSharedPreferences(
				ImeGlobals.imeService.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		String key;
		// Only ids 6 and 5 have a key; any other id, or a missing service, reads as 0.
		if (type == 6)
			key = "cangjie";
		else if (type == 5)
			key = "zhuyin";
		else
			return 0;
		return prefs.getInt(key, 0);
	}
	
	public static InputTypeManager getInstance() {
		// The instance is created on the first call, and later calls return the same object.
		if (instance == null)
			instance = new InputTypeManager();
		return instance;
	}
	
	private void rebuildEnabledTypes() {
		enabledTypes.clear();
		
		// Compares the whole state, not just the low four bits, so only a plain 3 or 4 enables a
		// type. Id 6 is added before id 5. Both entries must already exist, so initInputTypes has
		// to run first.
		if (inputTypes[1].getState() == 4 ||  
				inputTypes[1].getState() == 3) {
			
			enabledTypes.add((byte) 6);
		}
		
		if (inputTypes[0].getState() == 4 ||
				inputTypes[0].getState() == 3) {
			
			enabledTypes.add((byte) 5);
		}
	}
	
	public boolean isTypeEnabled(byte inputType) {
		// Ids below 5 are always enabled; 5 and 6 are enabled only when rebuildEnabledTypes added
		// them.
		if (inputType < 5 || enabledTypes == null)
			return true;
		
		return enabledTypes.contains(inputType);
	}
	
	public void setListener(ChangeListener listener) {
		this.listener = listener;
	}
	
	/**
	 * 保存选中的输入方式
	 */
	public void saveValue(int type, int value) {
		if (ImeGlobals.imeService == null)
			return;
		SharedPreferences prefs = ImeGlobals.imeService.getSharedPreferences(
				ImeGlobals.imeService.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		// For any other id, the editor is committed with no changes.
		if (type == 6)
			editor.putInt("cangjie", value);
		else if (type == 5)
			editor.putInt("zhuyin", value);
		
		editor.commit();
	}
	
	/**
	 * 删除输入法
	 */
	public boolean uninstall(int type) {
		String fn;
		File file;
		// Holds the outcome of the last delete that ran; a file that does not exist leaves it
		// true.
		boolean result = true;
		int shortcutType;

		switch (type) {
		case 6:// 仓颉
			shortcutType = 6;
			fn = ResourceStrings2.prefixTable[19];
			file = new File(ImeGlobals.libDir + fn);
			if (file.exists())
				result = file.delete(); // uninstall
			break;
		// Any id other than 6 is treated as 5 and removes two files.
		default:// 注音
			shortcutType = 5;
			fn = ResourceStrings2.prefixTable[21];
			file = new File(ImeGlobals.libDir + fn);
			if (file.exists())
				result = file.delete(); // uninstall
			
			fn = ResourceStrings2.prefixTable[20];
			file = new File(ImeGlobals.libDir + fn);
			if (file.exists())
				result = file.delete();
			break;
		}

		// The remapped index selects one byte in each of two flag regions, starting at 134 and
		// 128. If that byte carries 0x10, it is cleared, and reserveKeys marks the first unflagged
		// slot among the five bytes from the region start.
		int reserve_idx = ConfigStore.remapIndex(shortcutType);

		//重置按键保留区域
		if ((ImeGlobals.featureFlags.readByte(134 + reserve_idx) & 
				0x10) == 0x10) {
			ImeGlobals.featureFlags.writeByte(134 + reserve_idx, 0);
			reserveKeys(134, 160);
		}

		if ((ImeGlobals.featureFlags.readByte(128 + reserve_idx) & 
				0x10) == 0x10) {
			ImeGlobals.featureFlags.writeByte(128 + reserve_idx, 0);
			reserveKeys(128, 156);		
		}
		
		return result;
	}
	
	/**
	 * 获取已安装的输入类型版本号
	 */
	public int getInstalledVersion(int type) {
		String fn;
		File file;

		switch (type) {
		case 5: // 注音
			fn = ResourceStrings2.prefixTable[21];
			file = new File(ImeGlobals.libDir + fn);
			boolean zyCzExists = file.exists();
			fn = ResourceStrings2.prefixTable[20];
			file = new File(ImeGlobals.libDir + fn);
			boolean zyHzExists = file.exists();
			// Both files must exist. The core version calls run only when the engine exists, but
			// either way the same fixed constant is returned, so callers only learn whether the
			// files exist.
			if (zyCzExists && zyHzExists) {
				if (ImeGlobals.core != null) {
					ImeGlobals.core.PlGetZhuyinCzVer();
					ImeGlobals.core.PlGetZhuyinHzVer();

					return 20130821; // build version
				} else
					return 20130821; // build version
			}
			break;
		// Any id other than 5 is checked as 6, against a single file.
		default: // 仓颉
			fn = ResourceStrings2.prefixTable[19];
			file = new File(ImeGlobals.libDir + fn);
			if (file.exists()) {
				if (ImeGlobals.core != null) {
					ImeGlobals.core.PlGetCangjieVer();
					return 20130821; // build version
				} else
					return 20130821; // build version
			}
			break;
		}
		
		return 0;
	}
	
	/**
	 * 更新输入类型状态并通知监听者
	 */
	public void setTypeActive(int type, boolean active) {
		// Active sets state 2, which updateState leaves untouched; inactive sets state 1. Other
		// ids change nothing, but the listener is still told, with code 1.
		if (type == 6)
			inputTypes[1].setState(active ? 2 : 1);
		else if (type == 5)
			inputTypes[0].setState(active ? 2 : 1);
		
		if (listener != null)
			listener.inform((byte) 1);
	}
	
	public InputType[] getInputTypes() {
		// Returns the internal array itself, so callers see later state changes.
		return inputTypes;
	}

	/**
	 * 更新输入方式安装状态
	 */
	public void initInputTypes() {
		// Existing entries are kept, so a state set by setTypeActive survives until updateState
		// recomputes it; state 2 is left as it is.
		if (inputTypes[1] == null)
			inputTypes[1] = new InputType(6, 
					ResourceStrings2.listItems[6]);
		
		if (inputTypes[0] == null)
			inputTypes[0] = new InputType(5, 
					ResourceStrings2.listItems[5]);
		
		updateState(inputTypes[1]);
		updateState(inputTypes[0]);
		
		rebuildEnabledTypes();
	}
	
	public int getEnabledCount() {
		// Counts the five ids below 5, which are always enabled, plus each enabled optional type;
		// with both optional types enabled the count is 7.
		return enabledTypes.size() + 5;
	}
}
