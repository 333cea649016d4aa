package com.baidu.voicerecognition.android;

import java.util.ArrayList;

/**
 *package_private
 * ** 简介：保存识别结果
 */
class ResultHolder {

	/**
	 * 识别结果的标签
	 */
	public String label;
	
	/**
	 * 识别结果
	 */
	public ArrayList<String> values;
	
}
