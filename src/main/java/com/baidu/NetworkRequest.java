/*
 * Runs one network request on its own thread: connect starts run, which calls doRequest for HTTP
 * or requestUdp when useUdp is set. Subclasses shape the exchange through getPostBody, getHeaders
 * and handleResponse, or through the UDP hooks. doRequest returns true on failure, and run then
 * calls the callback with the request type and null results. setContext must have stored a context
 * first, or every HTTP request fails at once.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NetworkRequest implements Runnable {
    private static Context appContext;

    public byte requestType;
    protected boolean isJson;

    /**
     * Checked after execute, after every read and during the HTML scan; an abort ends the attempt
     * with no callback.
     */
    private boolean aborted;
    private boolean progressEnabled;
    private boolean checkHtml = true;// 屏蔽页面
    private boolean sizeOnly = false;

    protected boolean useUdp;

    protected String requestUrl;

    /**
     * Chooses 10 s over 5 s for both the connect and read timeouts, and adds a 511 ms pause before
     * the first attempt.
     */
    protected boolean useLongTimeout = true;

    protected UiCallback listener;// UI监听器

    /**
     * When set, the body goes to this path instead of memory, and is appended when a RANGE header
     * was sent.
     */
    protected String filePath;

    protected boolean multipart;

    private HttpClientWrapper httpClient;

    /**
     * Last-Modified from the server in milliseconds, compared with localFileTime when resuming.
     */
    private long serverLastModified = 0;
    private long localFileTime = 0;

    /** 设置应用程序上下文 */
    public static final void setContext(Context context) {
        // Only the first non-null context is kept, and its application context is stored rather
        // than the one given.
        if (context != null && appContext == null) {
            appContext = context.getApplicationContext();
        }
    }

    /** 应用程序上下文是否尚未设置 */
    public static final boolean isContextMissing() {
        return appContext == null;
    }

    public NetworkRequest(UiCallback callback) {
        listener = callback;
        multipart = false;
        useUdp = false;
        localFileTime = 0;
        // Rebuilds the shared stat parameters whenever any of the three globals is missing, using
        // the stored context, which may still be null.
        if (ImeGlobals.cloudUrl == null || DeviceEnv.statParams == null || ImeGlobals.lastInput == null) {
            DeviceEnv.buildStatParams(appContext);
        }
    }

    /** 在线请求入口 */
    public final void connect() {
        new Thread(this).start();
    }

    /**
     * Makes one HTTP attempt. Returns true for failure (no context, unexpected status, HTML page)
     * and false for success or a deliberate stop (abort, size-only, newer server file); exceptions
     * go to run.
     */
    private final boolean doRequest(final String url) throws Exception {
        if (appContext == null) {
            return true;
        }
        InputStream stream = null;
        httpClient = new HttpClientWrapper(appContext, null);
        StringBuilder builder = new StringBuilder(url); // 发送的地址
        boolean checkRange = false; // 是否需要断点续传支持

        // Every request except type 36 carries lastInput as extra query text, joined with '?' when
        // the URL has no query yet and with '&' otherwise.
        if (ImeGlobals.lastInput != null && requestType != 36) {
            if (url.indexOf('?') <= 0) {
                builder.append('?');
            } else {
                builder.append('&');
            }
            builder.append(ImeGlobals.lastInput);
        }

        int connectTimeout = useLongTimeout ? 10000 : 5000;
        byte[] postData = getPostBody();
        HttpRequestBase request;
        // A null POST body means GET, and only GET requests send getHeaders; a RANGE header also
        // makes 206 acceptable and makes file output append.
        if (postData == null) {
            HttpGet getReq = new HttpGet(builder.toString());
            request = getReq;
            String[][] headers = getHeaders();
            if (headers != null) {
                for (int count = 0; count < headers.length; ++count) {
                    String key = headers[count][0];
                    request.addHeader(key, headers[count][1]);
                    if ("RANGE".equals(key)) {
                        checkRange = true;
                    }
                }
            }
        } else {
            HttpPost postReq = new HttpPost(builder.toString());
            ByteArrayEntity data = new ByteArrayEntity(postData);
            data.setContentType(multipart ? "multipart/form-data; boundary=6261696475696D65"
                    : "application/x-www-form-urlencoded");
            postReq.setEntity(data);
            request = postReq;
        }
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), connectTimeout);
        // A server that stops answering times out as well (SocketTimeoutException: one more try).
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), connectTimeout);
        HttpResponse response = httpClient.execute(request);
        if (aborted) {
            httpClient.close();
            return false;
        }
        int code = response.getStatusLine().getStatusCode();
        if (code == HttpStatus.SC_OK || (checkRange && code == HttpStatus.SC_PARTIAL_CONTENT)) {
            HttpEntity entity = response.getEntity();
            stream = entity.getContent();
            int streamLen = (int) entity.getContentLength();
            isJson = entity.getContentType().getValue().equals("application/json");
            // 仅读取获取文件大小
            if (sizeOnly) {
                // Reports the length and filePath as type 39 and returns false, so run sends no
                // failure callback.
                listener.toUI(39, new String[] { Integer.toString(streamLen), filePath });
                httpClient.close();
                return false;
            }

            // Types 68 and 6, when resuming, compare file times. A local partial file older than
            // the server copy is not extended; type 40 with "-1" is reported instead and
            // localFileTime is cleared.
            if (checkRange && (requestType == 68 || requestType == 6)) {
                parseLastModified(response);
                if (localFileTime > 0 && localFileTime < serverLastModified) {
                    listener.toUI(40, new String[] { "-1" });
                    localFileTime = 0;
                    httpClient.close();
                    return false;
                }
            }

            OutputStream outstream;
            if (filePath != null) {
                // Paths under /sdcard or dataDir are opened directly. For paths under libDir, only
                // the name after the last separator goes to openFileOutput, e.g. libDir + "/a.bin"
                // becomes "a.bin"; other paths go to openFileOutput unchanged.
                if (filePath.startsWith("/sdcard") || filePath.startsWith(ImeGlobals.dataDir)) {
                    outstream = new FileOutputStream(filePath, checkRange);
                } else if (filePath.startsWith(ImeGlobals.libDir)) {
                    outstream = appContext.openFileOutput(filePath.substring(filePath.lastIndexOf(File.separatorChar) + 1),
                            checkRange ? Context.MODE_APPEND : Context.MODE_PRIVATE);
                } else {
                    outstream = appContext.openFileOutput(filePath, checkRange ? Context.MODE_APPEND : Context.MODE_PRIVATE);
                }
            } else {
                outstream = new ByteArrayOutputStream();
            }

            int i = 0;
            byte[] b = new byte[1024];
            int c = 0;
            int num = 1;
            // Progress steps are one percent of the declared length, e.g. 50000 bytes gives len
            // 500; a missing length (-1) makes it 0.
            int len = streamLen / 100;
            while ((i = stream.read(b)) != -1) {
                if (aborted) {
                    outstream.close();
                    stream.close();
                    httpClient.close();
                    return false;
                } else {
                    outstream.write(b, 0, i);
                    if (progressEnabled) {
                        c += i;
                        // Trace with len 500 and full 1024-byte reads: after 1024 bytes num
                        // becomes 2 and "2" is sent, then num is 3; after 2048 bytes, 2048 > 1500,
                        // so "4" is sent. The streamLen check keeps bodies under 1024 bytes silent
                        // and keeps len from being 0 at the division.
                        if (c > len * num && streamLen >= b.length) {
                            num = c / len;
                            listener.toUI(40, new String[] { Integer.toString(num++) });
                        }
                    }
                }
            }
            // For file downloads, b stays the last read buffer, so the HTML check and
            // handleResponse then see only that buffer.
            if (filePath == null) {
                b = ((ByteArrayOutputStream) outstream).toByteArray();
            }
            outstream.close();
            stream.close();
            httpClient.close();
            boolean bNormal = false;
            // Only replies over 150 bytes are scanned, and only their first half, for "<htm" or
            // "<HTM"; a match means a page came back instead of data and counts as a failure.
            if (checkHtml) {
                int len_b = b != null ? b.length : 0;
                if (len_b > 150) {
                    int lenOfB = len_b >> 1;
                    for (int j = 0; j < lenOfB; j++) {
                        if (aborted) {
                            httpClient.close();
                            return false;
                        }
                        if (b[j] == '<' && ((b[j + 1] == 'h' && b[j + 2] == 't' && b[j + 3] == 'm')
                                || (b[j + 1] == 'H' && b[j + 2] == 'T' && b[j + 3] == 'M'))) {
                            bNormal = true;
                            break;
                        }
                    }
                }
            }
            if (bNormal) {
                // text请求被屏蔽页面匹配
                httpClient.close();
                return true;
            }
            // Parsing exceptions from subclasses reach run, which reports failure with null
            // results.
            handleResponse(b);
            return false;
        } else {
            httpClient.close();
            return true;
        }
    }

    /**
     * Sends one datagram and waits up to 5 s for a reply, passing the whole 1024-byte buffer to
     * handlePacket regardless of the received length. No data means false with no callback; a null
     * packet or any exception, including OutOfMemoryError, means failure.
     */
    private final boolean requestUdp() {
        byte[] data = getPacketData();
        boolean bFailed = true;
        if (data != null) {
            try {
                DatagramPacket packet = buildPacket(data);
                if (packet != null) {
                    final int DEFAULT_BUFFER_LENGTH = 1024;
                    DatagramSocket socket = new DatagramSocket();
                    socket.setSoTimeout(5000);
                    socket.send(packet);
                    byte[] datas = new byte[DEFAULT_BUFFER_LENGTH];
                    DatagramPacket dataPacket = new DatagramPacket(datas, datas.length);
                    socket.receive(dataPacket);
                    handlePacket(datas);
                    return false;
                }
            } catch (Exception | OutOfMemoryError e) {
            }
            return bFailed;
        }
        return false;
    }

    /** 中止连接 */
    public final void setAborted(boolean setting) {
        aborted = setting;
    }

    /** 需求进度通报 */
    public final void setProgressEnabled(boolean setting) {
        progressEnabled = setting;
    }

    /** 检测返回内容是否为HTML页面 */
    public final void setCheckHtml(boolean enabled) {
        checkHtml = enabled;
    }

    /** 仅获取长度 */
    public final void setSizeOnly(boolean enabled) {
        sizeOnly = enabled;
    }

    @Override
    public final void run() {
        aborted = false;
        boolean bFailed = true;
        if (!useUdp) {
            try {
                if (useLongTimeout) {
                    Thread.sleep(511);
                }
                bFailed = doRequest(requestUrl);
            } catch (SocketTimeoutException e) {
                closeConnection();
                try {
                    bFailed = doRequest(requestUrl);
                } catch (Exception e1) {
                    closeConnection();
                }
            } catch (IOException e) {
                closeConnection();
                if (requestType == 68 && listener != null) {
                    listener.toUI(requestType, new String[]{"false"});
                    return;
                }
            } catch (Exception | OutOfMemoryError e) {
                closeConnection();
            }
        } else {
            bFailed = requestUdp();
        }
        if (bFailed) {
            if (listener != null) {
                listener.toUI(requestType, null);
            }
        }
    }

    protected byte[] getPostBody() {
        return null;
    }

    protected String[][] getHeaders() {
        return null;
    }

    /**
     * Default parser: decodes the reply with the platform charset, e.g. {"status":"0","msg":"ok"}
     * yields {"T","ok"}, while a negative or non-numeric status yields {"F"}.
     */
    protected void handleResponse(final byte[] data) throws UnsupportedEncodingException, JSONException {
        String[] result = null;
        JSONObject json = new JSONObject(new String(data));
        if (json != null) {
            int status = -1;
            String statusStr = json.getString("status");
            if (statusStr != null) {
                try {
                    status = Integer.parseInt(statusStr);
                } catch (Exception e) {
                }
            }
            if (status >= 0) {
                result = new String[] { "T", json.getString("msg") };
            } else {
                result = new String[] { "F" };
            }
        }
        if (listener != null) {
            listener.toUI(requestType, result);
        }
    }

    protected byte[] getPacketData() {
        return null;
    }

    protected DatagramPacket buildPacket(final byte[] b) {
        return null;
    }

    protected void handlePacket(final byte[] data) {
    }

    public void closeConnection() {
        if (httpClient != null) {
            httpClient.close();
        }
    }

    public final void setLocalFileTime(long time) {
        localFileTime = time;
    }

    /**
     * A US locale lets English day and month names parse on any device; a missing or malformed
     * header leaves serverLastModified unchanged.
     */
    private void parseLastModified(HttpResponse response) {
        try {
            Header header = response.getFirstHeader("Last-Modified");
            if (header != null) {
                String timeStr = header.getValue();
                if (timeStr != null) {
                    SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                    serverLastModified = f.parse(timeStr).getTime();
                }
            }
        } catch (ParseException e) {
        }
    }

}
