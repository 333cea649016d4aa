package com.baidu.input.multimedia;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * A media page of ImeMultiMediaActivity (location, picture, sound, graffiti, QR code): the
 * activity passes its results, configuration changes and button presses to the page shown.
 */
public interface MediaCallback {
    void onCancelUpload();

    void onCancelShare();

    void setResultData(byte[] data, byte type);

    void setStartType(byte type);

    boolean checkMultiClick();

    boolean isLast();

    // id is the button pressed; returns the saved file's path, or null when the result goes out
    // later through an upload
    String onCompelet(int id, byte param, boolean flag);

    boolean onCancel();

    void onConfigChanged(Configuration conf);

    void onDestory();

    Intent getMmIntent();

    void onFinishPicPath();
}
