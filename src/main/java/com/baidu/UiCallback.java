package com.baidu;

/** UI回调 */
public interface UiCallback {
    /**
     * UI回调接口
     * @param requestType 请求的类型
     * @param results 请求得到的返回参数
     */
    public void toUI(int requestType, String[] results);
}
