/*
 * Callback interface that receives each location reply as one string.
 */
package com.baidu.location;

public abstract interface ImmediateListener {
	public abstract void onReceive(String result);
}
