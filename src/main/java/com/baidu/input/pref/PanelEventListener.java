/*
 * Callback for button clicks, panel clicks and long clicks, each identified by an index.
 */
package com.baidu.input.pref;

public interface PanelEventListener
{
    void onClickButton(int which);
    void onClickPanel(int which);
    void onLongClick(int which);
}
