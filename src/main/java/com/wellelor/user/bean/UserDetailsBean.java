package com.wellelor.user.bean;

/**
 * 已登录用户的凭证，由助手应用的 user_info_json 转换而来。
 */
public class UserDetailsBean {

    private String UserId;
    private String Token;

    public String getUserId() {
        return UserId;
    }

    public String getToken() {
        return Token;
    }
}
