/*
 * Callbacks a host implements for switching account views, teardown and handling back presses.
 */
package com.baidu.util.account;

public interface AccountCallback {

	public abstract void switchToView(byte login, boolean oper);

	public abstract void onDestory();

	public abstract boolean onBack();

}
