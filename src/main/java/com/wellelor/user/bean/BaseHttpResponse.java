package com.wellelor.user.bean;

/**
 * 用户接口的应答：State 是否成功，Data 数据json，Msg 提示信息。
 */
public class BaseHttpResponse {

    private boolean State;
    private String Data;
    private String Msg;

    public boolean isState() {
        return State;
    }

    public String getData() {
        return Data;
    }

    public String getMsg() {
        return Msg;
    }
}
