/*
 * Holds the keys for the "user" preferences file and the in-memory userInfo that other screens
 * read credentials from. getUserInfo is the only method shown that sets userInfo, parsing the JSON
 * saved at login. The details pair stores and loads a UserDetailsBean as JSON in the same file.
 */
package com.wellelor.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellelor.lib.utils.SPUtils;
import com.wellelor.user.bean.UserDetailsBean;

public class UserSettings {

    public static final String USER_INFO = "user_info";

    public static final String USER_INFO_DETAILS = "user_info_details";
    public static final String SHARED_USER = "user";
    // 用户登录状态，显示是否自动登录
    public static final String USER_LOGIN_IS_AUTOMATIC = "USER_LOGIN_AUTOMATIC";

    // 保存用户信息。
    public static UserInfoBean userInfo;

    public static void saveUserInfo(Context context) {
        saveUserInfo(context, true);
    }

    public static void saveUserInfo(Context context, boolean isAutomatic) {

        // With true, nothing is written. With false, the whole "user" file is cleared, including
        // the details entry and the auto-login flag.
        if (!isAutomatic) {
            // 清除用户信息
            SPUtils.clear(context, SHARED_USER);
        }
    }

    public static UserInfoBean getUserInfo(Context context) {
        String json = (String) SPUtils.get(context, SHARED_USER, USER_INFO, "");

        // Overwrites the shared field even when parsing yields nothing, so userInfo becomes null
        // if no valid entry is stored.
        userInfo = GsonHelper.fromJson(json, UserInfoBean.class);
        return userInfo;

    }

    public static UserDetailsBean getUserDetails(Context context) {

        // MODE_MULTI_PROCESS makes this read reload values written by other processes.
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                SHARED_USER, Context.MODE_MULTI_PROCESS);
        String json = (String) SPUtils.get(sharedPreferences,
                USER_INFO_DETAILS, "");
        return GsonHelper.fromJson(json, UserDetailsBean.class);
    }

    public static void saveUserDetails(Context context, UserDetailsBean bean) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                SHARED_USER, Context.MODE_MULTI_PROCESS);
        SPUtils.put(sharedPreferences, USER_INFO_DETAILS,
                GsonHelper.toJson(bean));
    }

}
