package com.wellelor.user.bean;

/**
 * 请求头 User-Agent 的内容，转换为json后发送。
 */
public class RequestUserAgentBean {

    private String BaoYi;
    private String BaoYiVersion;
    private String OS;
    private String OSVersion;
    private String Platform;
    private String PlatformVersion;
    private String AndroidId;

    public void setBaoYi(String baoYi) {
        BaoYi = baoYi;
    }

    public void setBaoYiVersion(String baoYiVersion) {
        BaoYiVersion = baoYiVersion;
    }

    public void setOS(String os) {
        OS = os;
    }

    public void setOSVersion(String osVersion) {
        OSVersion = osVersion;
    }

    public void setPlatform(String platform) {
        Platform = platform;
    }

    public void setPlatformVersion(String platformVersion) {
        PlatformVersion = platformVersion;
    }

    public void setAndroidId(String androidId) {
        AndroidId = androidId;
    }
}
