/*
 * Static process-wide slots for the running ImeService and ImeController, the latest speech text,
 * a speech type index starting at -1, and two default strings.
 */
package com.baidu;

import com.baidu.input.ImeService;
import com.baidu.input.ime.ImeController;

/**
 * 保存应用状态的类
 */
public class AppState {
    public static ImeService imeService = null;
    public static ImeController imeController = null;
    public static String speechText = null;
    public static int speechTypeIndex = -1;
    public static String voiceDefault = "voice_default";
    public static String iflyTypeDefault = "ifly_type_default";

}
