/*
 * Builds the notification sync request. The constructor assembles the request URL from global
 * status values. getPostBody supplies a body exported by the shared notification manager, and
 * handleResponse feeds the server reply back into that same manager before notifying the listener.
 * The flag given at construction only changes what exportData returns for the body.
 */
package com.baidu.input.noti;

import com.baidu.NetworkRequest;
import com.baidu.UiCallback;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.DeviceEnv;

import java.io.UnsupportedEncodingException;

final public class NotiRequest extends NetworkRequest {
    private boolean flag;

    public NotiRequest(UiCallback listener, String baseUrl,
                       boolean flag) {
        super(listener);
        // The same requestType is passed back to the listener in handleResponse, so callbacks can
        // tell this request from others.
        requestType = 102;
        this.flag = flag;
        StringBuilder sb = new StringBuilder();
        // baseUrl is used exactly as given, so it must already end where a query parameter can
        // begin. The result is baseUrl followed by sp, pm3 and ptime.
        sb.append(baseUrl).append("sp=").append(ImeGlobals.resetStatus)
                .append('&').append("pm3=").append(computePm3())
                .append('&').append("ptime=");
        // ptime is whole seconds since the session start, truncated. It is -1 when sessionStart is
        // 0; for example, 90500 ms elapsed gives 90.
        long timeSpan = ImeGlobals.sessionStart == 0 ? -1
                            : (System.currentTimeMillis() - ImeGlobals.sessionStart)
                                / 1000;
        sb.append(timeSpan);
        requestUrl = sb.toString();
        setCheckHtml(false);
    }

    /**
     * 将若干功能开关的状态按位编码，再加上统计参数前5位十六进制字符的值。
     */
    private int computePm3() {
        // Seven flag tests are packed into bits 6 down to 0, highest first: byte 1911 (>=1), 1907,
        // 1906, 1910 (>1), 1912 (>1), boolean 1909 and byte 1908 (>3). Each shift makes room for
        // the next bit, so all set gives 127.
        int res = ((ImeGlobals.featureFlags.readByte(1911) & 0XFF) >= 1) ? 1 : 0;
        // Unlike the other byte reads these are not masked with 0xFF, so a negative stored byte
        // counts as off.
        boolean bF1906 = (ImeGlobals.featureFlags.readByte(1906)) >= 1;
        boolean bF1907 = (ImeGlobals.featureFlags.readByte(1907)) >= 1;
        res <<= 1;
        if (bF1907) ++res;
        res <<= 1;
        if (bF1906) ++res;
        res <<= 1;
        if ((ImeGlobals.featureFlags.readByte(1910) & 0xFF) > 1) ++res;
        res <<= 1;
        if ((ImeGlobals.featureFlags.readByte(1912) & 0xFF) > 1) ++res;
        res <<= 1;
        if (ImeGlobals.featureFlags.readBoolean(1909)) ++res;
        res <<= 1;
        if ((ImeGlobals.featureFlags.readByte(1908) & 0xFF) > 3) ++res;
        // Only seven bits are used, so this mask leaves the value unchanged.
        res &= 0xFF;
        char[] buf = DeviceEnv.md5HexOfString(DeviceEnv.statParams[1]);
        // The first five hex digits add 0 to 1048575 on top of the flag bits; for example, flags
        // 127 and digits 0000a give 137.
        res += Integer.parseInt(new String(buf, 0, 5), 16);
        return res;
    }

    /**
     * 对服务器端返回的串进行解析；
     *
     * @param response 服务器端返回的串
     * @throws UnsupportedEncodingException 如果发生了不支持的编码异常
     */
    @Override
    protected final void handleResponse(byte[] response)
            throws UnsupportedEncodingException {
        // The reply is decoded as UTF-8, and the manager's import result is sent to the listener
        // as the second string after "success".
        int parseResult = ImeGlobals.notiManager.importData(new String(response, "UTF-8"));
        if (listener != null)
            listener.toUI(requestType, new String[] {
                     "success",
                     Integer.toString(parseResult)
                 });
        System.gc();
    }

    @Override
    protected final byte[] getPostBody() {
        String response = ImeGlobals.notiManager.exportData(flag);
        // A null export means no body is sent; null is also returned if UTF-8 encoding fails.
        if (response == null) return null;
        try {
            return response.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
