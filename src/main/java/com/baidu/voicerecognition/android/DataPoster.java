/*
 * Streams recorded audio to a recognition server in numbered packets and turns the JSON replies
 * into result strings, candidates and events. postData only queues messages to a dedicated handler
 * thread. That thread buffers the bytes, gives each packet an index within the current session id,
 * and either starts a PostTask or caches the packet while three tasks are running. Each PostTask
 * posts a multipart body with a compressed JSON header, may schedule a resend on a timer, parses
 * the reply under the DataPoster lock and reports a code back to the handler thread. The handler
 * thread turns codes into events for the handler given to setHandler, which must be set before any
 * event is sent.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.baidu.android.common.logging.Log;
import com.baidu.android.common.net.ConnectManager;
import com.baidu.android.common.net.ProxyHttpClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该类用于语音识别时提交客户端数据及数据处理。
 */
final class DataPoster {
    private static Holder holder;

    // 最多并发上传的数据量
    private static final int MAX_THREADS = 3;

    // 上传调度线程的 Handler
    private Handler postHandler;
    // for postHandler message
    private static final int MSG_POST_DATA_SYNC = 0; // 新一轮数据开始
    private static final int MSG_POST_DATA_ASYNC_M1 = 1; // 缓冲后提交的数据
    private static final int MSG_POST_TASK_FINISHED = 2; // 一次提交task结束
    private static final int MSG_POST_DATA = 3; // 一段数据结束
    private static final int MSG_POST_DATA_ASYNC_M2 = 4; // 最后一包数据
    private static final int MSG_POST_STOP = 5; // 停止
    private HandlerThread handlerThread;

    private static final String TAG = "DataPoster";
    private Context context;
    /**
     * Overwritten from the config in the constructor; initBuffer doubles the buffer size when it
     * is 16000.
     */
    int sampleRate = 8000;
    // 当前数据上传任务的数量
    private int runningPostDataTaskCount = 0;
    /**
     * Packets waiting because MAX_THREADS tasks are running; they are drained first-in first-out
     * when a task reports. They are only touched on the handler thread, including the clear that
     * finish posts there.
     */
    private LinkedList<PostItem> cachedDataList = new LinkedList<>();

    // 网络连接管理
    private ConnectManager connectManager;

    // 当前数据的编号
    private int dataSeq = 0;
    /**
     * Written by every PostTask constructor with its item's index, so it holds the index of the
     * most recently created task; finish reads it to number the closing packet.
     */
    private int lastIndex = 0;
    /**
     * Set once shouldStop reports the end; after that, replies for the current session are
     * answered with 10002 and are not parsed further.
     */
    private boolean finished = false;
    /**
     * Once true, enqueue and startPost do nothing, pending resends skip themselves and finished
     * tasks no longer report to the handler thread.
     */
    private boolean stopped = false;
    private CandidateStore resultStore;
    private String serverUrl;
    /**
     * resultItems is replaced on each accepted reply, while contentItems only grows; getResult
     * puts contentItems first.
     */
    private ArrayList<String> resultItems = null; // 正常结果
    private ArrayList<String> contentItems = null;
    public String corpusNo = "";

    /**
     * Set when the last packet (the MSG_POST_DATA_ASYNC_M2 message) has been taken; shouldStop and
     * the final-event check both need it.
     */
    private boolean lastDataBuffered = false;
    private String uid;
    private String sessionId;
    /**
     * Read once from ClientUtils.isWifiConnected at construction. It enables the retry timer and
     * the early half-buffer flush, picks the timeout factor and adds "&1" or "&3" to the platform
     * string.
     */
    private boolean isNetworkReady = false;
    /**
     * True when ClientUtils reports a maximum CPU frequency above 800000; with a ready network it
     * halves the buffer and lowers the timeout factor to 1.
     */
    private boolean highBandwidth = false;
    /**
     * 存储各种命令信息。
     */
    private VoiceRecognitionConfig config;
    /**
     * Copied from config.speechMode; values 0 and 1 select the rules in shouldStop and bufferData,
     * and mode 0 makes getCandidates return null.
     */
    private int mode;
    private String textData;
    private String pam;
    private int pdt;
    /**
     * Chooses the reply parser and which header fields are sent; flushPending overwrites it with
     * 304 for the rest of the poster's life.
     */
    private int ptcType;
    private int prop;

    private int vtlnValue = -1;

    String extraStc;
    String sqUid;
    private String stcValue;
    private String platform;

    /*
     * 上传数据缓存
     */
    private ByteBuffer buffer;

    /*
     * 每个sn号已处理的idx记录
     */
    private Map<String, String> snFirstIndex = new HashMap<String, String>();

    /**
     * For each sn, maps an idx (as text) to the error code of a reply that arrived after a gap;
     * the plain and multi-index parsers look up the entry for the absolute value of idx + 1.
     */
    private Map<String, HashMap<String, String>> idxResults =
            new HashMap<String, HashMap<String, String>>();

    private long lastTimestamp = 0;
    /**
     * Set when a task reports 10000, the stop code from the parsers.
     */
    boolean reachedLimit = false;
    /*
     * 最后一个结果的SN
     */
    String lastSn = "";
    /*
     * 结束时是否提交sn列表
     */
    boolean flushOnEnd = false;

    /**
     * sentSnList gets each session id whose packet carried audio, added while the body is built;
     * its size goes into the "fun" header field and its contents into the sn list sent by
     * flushPending.
     */
    ArrayList<String> sentSnList = new ArrayList<String>();
    /**
     * Session ids that received a successful reply with idx 0 or -1; shouldStop treats equal sizes
     * of the two lists as every sent session having been answered.
     */
    ArrayList<String> unmatchedSnList = new ArrayList<String>();

    /**
     * Copied from config.punctuationEnabled; when false, bit 16 of the "fun" field is set.
     */
    boolean enableNbest = true;
    boolean continuousMode = false;
    /**
     * Set by the n-best and multi-index parsers; the next task that reports 0 then sends the final
     * event even if packets are still outstanding.
     */
    boolean allFinished = false;

    /**
     * is mode 0
     */
    public boolean isMode0() {
        return mode == 0;
    }

    /**
     * 获取识别结果及 corpus_no。
     */
    public ResultHolder getResult() {
        // Both lists are copied, so later replies do not change the returned holder; if corpusNo
        // is empty the label is "".
        ResultHolder ret = new ResultHolder();
        ret.values = new ArrayList<>(contentItems);
        ret.values.addAll(resultItems);
        ret.label = "" + corpusNo;
        return ret;
    }

    /**
     * In mode 0 no candidates are returned; otherwise they come from the store filled by the index
     * parsers.
     */
    public List<List<Candidate>> getCandidates() {
        if (mode == 0) {
            return null;
        } else {
            return resultStore.getCandidates();
        }
    }

    /**
     * Largest round trip of a reply with error code 0 measured while the network was ready. Post
     * threads write it and the retry scheduling reads it, hence volatile.
     */
    private volatile long maxLatency = 0;

    DataPoster(Context ctx, VoiceRecognitionConfig config) {

        connectManager = new ConnectManager(ctx);
        // The handler thread is started first because postHandler needs its looper; every message
        // then runs on this one thread in the order it was sent.
        handlerThread = new HandlerThread("PostDataSheduleThread");
        handlerThread.start();
        postHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleMessage2(msg);
            }
        };

        context = ctx;
        // create session id
        sessionId = createSessionId();
        resultStore = new CandidateStore();
        uid = DeviceInfo.getDeviceId(ctx);
        resultItems = new ArrayList<String>();
        contentItems = new ArrayList<String>();
        this.config = config;

        mode = config.speechMode;
        textData = config.text;
        pam = config.extraParam;
        pdt = config.getRecognitionMode();
        ptcType = config.resolveResourceType();

        prop = config.prop;
        if (config.statistics != null) {
            extraStc = config.statistics;
        }

        if (config.lightAppParam != null) {
            sqUid = config.lightAppParam;
        }
        flushOnEnd = config.lightAppParamSet;
        enableNbest = config.punctuationEnabled;
        continuousMode = config.unusedFlagX;

        serverUrl = config.getUrl();

        stcValue = config.statisticsDirectory;

        sampleRate = config.sampleRate;
        // The wifi check happens once here; a change of network during the poster's life is not
        // picked up.
        isNetworkReady = ClientUtils.isWifiConnected(ctx);
        platform = ClientUtils.getPlatform();
        platform += (isNetworkReady ? "&1" : "&3");
        highBandwidth = isHighBandwidth();

        // Must run after sampleRate, isNetworkReady and highBandwidth are set, because the buffer
        // size depends on all three.
        initBuffer();
    }

    /**
     * One packet to send: audio bytes (null for a closing or text-only packet), its index
     * (positive for middle packets, negative for the last packet of a session) and the session id.
     */
    private static class PostItem {
        byte[] data = null;
        int index;
        String sn;

        public PostItem(byte[] data, int index, String sn) {
            this.data = data;
            this.index = index;
            this.sn = sn;
        }

        /**
         * Returns 0 for a packet with no audio; createClient adds this length to the timeout.
         */
        public int dataLength() {
            if (data == null) {
                return 0;
            }
            return data.length;
        }
    }

    /**
     * 提交数据线程
     */
    private class PostTask {
        private PostItem item;
        /**
         * Counts attempts that ended in a non-200 status, a reply error or a network error;
         * handleRetryLimit compares it against MAX_RETRIES (3).
         */
        private int retryCount = 0;
        /**
         * Only created when the network is ready; a null timer tells handleRetryLimit that no
         * resend can be pending.
         */
        private Timer retryTimer;
        /**
         * Set when a reply carries error -3010; handleRetryLimit then lets the next failing
         * attempt report instead of staying quiet.
         */
        private volatile boolean serverConfirmed = false;
        /**
         * Set when a reply's error code is one that shouldRetry rejects; it keeps handleRetryLimit
         * returning -1.
         */
        private volatile boolean noRetry = false;
        private volatile int lastErrorCode = 0;
        /**
         * The original attempt and its resends run deliver on separate threads; this flag lets
         * only the first one that produces a non-quiet code report.
         */
        private volatile boolean done = false;

        public PostTask(PostItem data) {
            item = data;
            // Updates the outer lastIndex, so creating any task (including the closing one)
            // changes what finish will number next.
            lastIndex = data.index;
            if (isNetworkReady) {
                retryTimer = new Timer("PostDataRetryTimer");
            }
        }

        public void start() {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    deliver();
                }
            });
            thread.setName("PostDataThread");
            thread.start();
        }

        /**
         * Sends the packet once and returns a code for deliver: -1 means stay quiet, any other
         * value (0, an HTTP status, a reply error or a parser result) is reported to the handler
         * thread.
         */
        private int executeRequest(ByteArrayEntity entity) {
            String url = serverUrl;
            int idx = item.index;
            int ret = 0;
            ProxyHttpClient httpClient = createClient(item, (int) entity.getContentLength());
            final HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(entity);
            long startTime = 0;
            try {
                // The resend is scheduled before the blocking execute, so if this reply is slow
                // the same packet is sent again on a new thread. With no latency recorded the
                // delay is 1500 ms; after a 700 ms successful reply it becomes 500 + 700 = 1200
                // ms.
                if (isNetworkReady && retryCount < MAX_RETRIES) {
                    startTime = System.currentTimeMillis();
                    long retryTime = maxLatency == 0 ? RETRY_DELAY : BUFFER_TIME + maxLatency;
                    SpeechLogger.logD("retryTime: " + retryTime);
                    try {
                        // Each resend calls deliver again, rebuilding the body and possibly
                        // scheduling a further resend until retryCount reaches MAX_RETRIES.
                        retryTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (stopped) {
                                    return;
                                }
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        deliver();
                                    }
                                });
                                thread.setName("PostDataThread");
                                thread.start();
                            }
                        }, retryTime);
                    } catch (IllegalStateException e) {
                        // Scheduling fails once an earlier attempt has cancelled the timer; the
                        // attempt then goes ahead without a backup resend.
                        SpeechLogger.logE("mRetryTimer canceled! sn: " + item.sn + ", idx: " + item.index);
                    }
                }
                HttpResponse response = httpClient.execute(httpPost);

                int statusCode = response.getStatusLine().getStatusCode();
                // A non-200 status counts as an attempt and is returned as the code, so deliver
                // reports it, for example 500 ends up in the default event branch of
                // handleMessage2.
                if (statusCode != 200) {
                    retryCount++;
                    ret = statusCode;
                    logError(item.sn, "statusCode]", statusCode);
                    return ret;
                }
                String resEntity = EntityUtils.toString(response.getEntity(), "utf-8");
                // Without a ready network the reply error code is not checked here; the body goes
                // straight to the parser.
                if (isNetworkReady) {
                    int errorCode = ResponseParser.getErrorCode(resEntity);
                    if (errorCode == 0) {
                        long currentLatency = System.currentTimeMillis() - startTime;
                        // startTime stays 0 when no resend was scheduled, so only timed attempts
                        // can raise maxLatency.
                        if (startTime != 0 && currentLatency > maxLatency) {
                            maxLatency = currentLatency;
                        }
                    }
                    // On -3010 the timer is cancelled and this attempt returns -1 and stays quiet.
                    // Once retries are used up and the last remembered error is retryable, that
                    // error is returned instead.
                    if (errorCode == -3010) {
                        retryTimer.cancel();
                        serverConfirmed = true;
                        SpeechLogger.logD("server confirmed, response: " + resEntity);
                        retryCount++;
                        if (retryCount >= MAX_RETRIES && shouldRetry(lastErrorCode)) {
                            ret = lastErrorCode;
                            return ret;
                        }
                        return -1;
                    } else if (!shouldRetry(errorCode)) {
                        retryTimer.cancel();
                        noRetry = true;
                        SpeechLogger.logD("no need to retry, response: " + resEntity);
                        retryCount++;
                    } else {
                        SpeechLogger.logD("normal error, response: " + resEntity);
                        retryCount++;
                        // While a resend is pending, handleRetryLimit gives -1: the error is
                        // remembered for a later -3010 reply and this attempt stays quiet. When it
                        // gives 0, the reply is parsed below.
                        ret = handleRetryLimit();
                        if (ret != 0) {
                            lastErrorCode = errorCode;
                            return ret;
                        }
                        SpeechLogger.logD("let's retry, mTriedCount: " + retryCount);
                    }
                }
                // Parsing runs under the outer lock because several post threads share the result
                // lists, index maps and flags. unusedFlagY picks the n-best parser, then ptcType
                // 101 picks the multi-index parser, 2 the index parser and anything else the plain
                // parser.
                synchronized (DataPoster.this) {
                    if (android.util.Log.isLoggable(TAG, android.util.Log.DEBUG)) {
                        Log.d(TAG, "resEntity:" + resEntity);
                    }
                    if (config.unusedFlagY) {
                        ret = parseNbestResult(resEntity);
                    } else {
                        if (ptcType == 101) {
                            ret = parseMultiIdxResult(resEntity, idx);
                        } else if (ptcType == 2) {
                            ret = parseIndexResult(resEntity, idx);
                        } else {
                            ret = parseResult(resEntity, idx);
                        }
                    }
                }
            } catch (JSONException e) {
                // A malformed reply is not retried: it gives -1002 and cancels any pending resend.
                ret = -1002;
                logError(item.sn, "errorCode]" + e.getMessage(), ret);
                if (retryTimer != null) {
                    retryTimer.cancel();
                }
            } catch (ClientProtocolException e) {
                SpeechLogger.logE("ClientProtocolException, sn = " + item.sn + "idx = " + item.index);
                // Network failures count as attempts; while a resend is pending handleRetryLimit
                // makes this return -1, otherwise -1001 is reported.
                ret = -1001;
                logError(item.sn, "errorCode]" + e.getMessage(), ret);
                retryCount++;
                ret = handleRetryLimit();
                if (ret != 0) {
                    lastErrorCode = -1001;
                    return ret;
                }
                return -1001;
            } catch (IOException e) {
                SpeechLogger.logE("connect error(IOException), sn = " + item.sn + "idx = " + item.index);
                ret = -1001;
                logError(item.sn, "errorCode]" + e.getMessage(), ret);
                retryCount++;
                ret = handleRetryLimit();
                if (ret != 0) {
                    lastErrorCode = -1001;
                    return ret;
                }
                return -1001;
            } finally {
                // A new client is made and closed for every attempt, including resends.
                httpClient.close();
            }
            return ret;
        }

        private boolean shouldRetry(int errorCode) {
            // Only 0, -3001, -3004 and -3005 are final; for example -3002 is retryable.
            if (errorCode != 0 && errorCode != -3001 && errorCode != -3004 && errorCode != -3005) {
                return true;
            }
            return false;
        }

        private void deliver() {
            // A result of -1 leaves reporting to a pending resend or to another attempt of the
            // same task.
            int ret = executeRequest(buildBody());

            if (ret == -1) {
                return;
            }

            // Locks the task, not the poster, so that only the first reporting attempt of this
            // packet sends MSG_POST_TASK_FINISHED; arg1 carries the code and arg2 the index.
            synchronized (this) {
                if (done) {
                    return;
                }
                done = true;
                if (!stopped) {
                    postHandler.obtainMessage(MSG_POST_TASK_FINISHED, ret, item.index).sendToTarget();
                }
            }

        }

        /**
         * Builds the body: delimiter, compressed JSON header, delimiter, raw audio if any, closing
         * delimiter. The initial capacity is twice the buffer size and ByteArrayBuffer grows past
         * it when needed.
         */
        private ByteArrayEntity buildBody() {
            int recordCapacity = buffer.capacity() * 2;
            ByteArrayBuffer record = new ByteArrayBuffer(
                    recordCapacity);
            record.clear();
            // The packets' post threads run this at once: one at a time through the list.
            synchronized (DataPoster.this) {
                // The list is recreated if missing so the contains check below cannot fail.
                if (sentSnList == null) {
                    sentSnList = new ArrayList<String>();
                }
                if (!sentSnList.contains(item.sn) && item.data != null) {
                    sentSnList.add(item.sn);
                }
            }

            JSONObject fields = new JSONObject();
            String contentTypeStr = "multipart/form-data; boundary=";
            try {
                // Index 1 is the first packet of a multi-packet session and -1 is a one-packet
                // session, the closing packet after index 0 or a flushPending text packet; only
                // these carry the full header, others only the per-packet fields below.
                if (item.index == 1 || item.index == -1) {
                    if (android.util.Log.isLoggable(TAG, android.util.Log.DEBUG)) {
                        Log.d(TAG, "The server address is " + serverUrl);
                    }
                    fields.put("uid", uid);
                    fields.put("pam", pam);
                    // 属性列表
                    if (config.unusedFlagY) {
                        JSONArray ptcListJson = new JSONArray();
                        ptcListJson.put(ptcType);
                        JSONObject json = new JSONObject();
                        json.put("ptc_list", ptcListJson);
                        fields.put("ptc_list", json.toString());
                    }
                    fields.put("pfm", platform);
                    fields.put("ver", "1.6.0.0-10912+");
                    fields.put("prop", String.valueOf(prop));

                    // Type 304 is the text mode set by flushPending, where textData holds the sn
                    // list JSON.
                    if (ptcType == 304) {
                        fields.put("txt", textData);
                    }

                    if (!TextUtils.isEmpty(stcValue)) {
                        fields.put("stc", stcValue);
                    }

                    // When both values exist, extraStc wins because the second put replaces the
                    // "stc" key.
                    if (extraStc != null) {
                        fields.put("stc", extraStc);
                    }

                    if (sqUid != null) {
                        fields.put("ltp", sqUid);
                    }

                    if (config.nluEnabled) {
                        BrowserConfigManager mgr = BrowserConfigManager.getInstance();
                        fields.put("bua", mgr.getBrowserUa());
                        fields.put("cok", mgr.getCookie());
                        fields.put("pu", mgr.getPageUrl(null));
                        fields.put("frm", mgr.getFrom());
                        fields.put("rsv", URLEncoder.encode(mgr.getReserved(null), "utf-8")); // utf-8编码
                    }

                    // Caller parameters are put last, so they replace any same-named field set
                    // above.
                    for (String key : config.params.keySet()) {
                        fields.put(key, config.params.get(key));
                    }
                }
                // A token from the config is used when it is non-empty; otherwise TokenManager
                // supplies one.
                String accessToken =
                        TextUtils.isEmpty(config.getAccessToken())
                                ? TokenManager.getInstance(context).getAccessToken()
                                : config.getAccessToken();
                fields.put("tok", accessToken);
                fields.put("idx", String.valueOf(item.index));
                fields.put("pdt", String.valueOf(pdt));
                fields.put("glb", item.sn);

                // 功能位标志
                int sentSnListSize = sentSnList == null ? 1 : sentSnList.size();
                // Bit 0 is always set, bits from 8 upward hold the sn count, bit 16 means
                // punctuation is off, 18 continuous mode, 24 unusedFlagY and 29 contacts. Example:
                // two sns with only continuous mode gives 1 + 512 + 262144 = 262657.
                fields.put("fun", String.valueOf((config.contactsEnabled ? 1 : 0) << 29
                        | (config.unusedFlagY ? 1 : 0) << 24 | (continuousMode ? 1 : 0) << 18
                        | (!enableNbest ? 1 : 0) << 16 | 1 | sentSnListSize << 8));

                fields.put("ptc", String.valueOf(ptcType));
                fields.put("rtn", "json");

                fields.put("app", context.getPackageName());
                fields.put("enc", "utf-8");

            } catch (JSONException e) {
                // The fields put before the failure are still sent.
                Log.e(TAG, e.toString());
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, e.toString());
            }
            String json = fields.toString();
            if (android.util.Log.isLoggable(TAG, android.util.Log.DEBUG)) {
                // 不在日志中输出 token
                String token = fields.optString("tok");
                Log.d(TAG, TextUtils.isEmpty(token) ? json : json.replace(token, "***"));
            }
            byte[] compress = null;
            try {
                // If encoding fails, compress stays null and the header part is left out of the
                // body.
                compress = PayloadEncoder.compress(json.getBytes("utf-8"));
                // 替换数据头两个字节
                compress[0] = 'u';
                compress[1] = '{';
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            // Multipart rules put two dashes before the boundary given in the content type, and
            // the closing delimiter adds two more at the end.
            byte[] speechLengthPrefix = "\r\n----BD**VR++LIB\r\n".getBytes();
            record.append(speechLengthPrefix, 0, speechLengthPrefix.length);
            if (compress != null) {
                record.append(compress, 0, compress.length);
            }
            record.append(speechLengthPrefix, 0, speechLengthPrefix.length);
            if (item.data != null) {
                record.append(item.data, 0, item.data.length);
            }

            byte[] speechLengthSuffix = "\r\n----BD**VR++LIB--\r\n".getBytes();

            record.append(speechLengthSuffix, 0, speechLengthSuffix.length);
            byte[] recordAttach = record.toByteArray();
            final ByteArrayEntity entity = new ByteArrayEntity(recordAttach);
            entity.setContentType(contentTypeStr + "--BD**VR++LIB");
            return entity;
        }

        /**
         * Returns 0 when the server has confirmed, three attempts are used up or no resend is
         * pending (no timer without the network ready), unless a no-retry answer was seen; that 0
         * lets the caller report or parse. Otherwise it returns -1, and the caller stays quiet and
         * leaves the pending resend to report.
         */
        private int handleRetryLimit() {
            if (serverConfirmed || retryCount >= MAX_RETRIES || retryTimer == null) {
                if (!noRetry) {
                    if (retryTimer != null) {
                        retryTimer.cancel();
                    }
                    return 0;
                }
            }
            return -1;
        }
    }

    public void parseCorpusNo(String data) {
        // Reset first, so a reply without the key clears an earlier number.
        corpusNo = "";
        String index = "corpus_no" + '"' + ":";
        // Plain text search rather than JSON: it takes everything between "corpus_no": and the
        // next comma. For example ..."corpus_no":6123,"err_no":0 gives "6123"; a quoted value
        // keeps its quotes, and with no comma after the key corpusNo stays "".
        int i = data.indexOf(index);
        if (i != -1) {
            String subStr = data.substring(i);
            int start = subStr.indexOf(",");
            // subIndex starts from "corpus_no":
            if (start != -1) {
                corpusNo = subStr.substring(index.length(), start);
            }
        }
    }

    /**
     * Returns 10002 for a late reply to a finished current session, 10001 when handleIndex rejects
     * the index, 10000 when shouldStop says the session is over, and otherwise the reply's err_no,
     * possibly replaced by an error stored for a gap.
     */
    private int parseResult(String data, int tmpIdx) throws JSONException {
        int errcode;
        JSONObject resultJson = new JSONObject(data);
        JSONObject result = resultJson.getJSONObject("result");
        errcode = result.optInt("err_no");
        int resType = result.optInt("res_type");
        parseCorpusNo(data);
        result.optString("error");
        boolean hasContent = resultJson.has("content");
        // The reply's own idx is preferred; the packet's index is only the fallback.
        int idx = result.optInt("idx", tmpIdx);
        String sn = result.optString("sn");
        this.lastSn = sn;
        if (finished && sn.equals(sessionId)) {
            return 10002;
        }
        if (handleIndex(sn, idx, hasContent, errcode)) {
            if (errcode == 0 && hasContent) {
                JSONObject content = resultJson.getJSONObject("content");
                resultItems.clear();
                // Reads as (idx >= 0 and res_type not 3) or ptcType outside 300-399. For example
                // ptcType 304 with idx -2 appends the whole content to contentItems instead of
                // replacing the item list.
                if (idx >= 0 && resType != 3 || ptcType / 100 != 3) {
                    JSONArray items = content.optJSONArray("item");
                    int count = items == null ? 0 : items.length();
                    for (int i = 0; i < count; ++i) {
                        String item = items.getString(i);
                        resultItems.add(item);
                    }
                } else {
                    contentItems.add(content.toString());
                }

            }
            if (errcode != 0) {
                logError(sn, "errorCode]", errcode);
            }
            if (shouldStop(resType, idx)) {
                finished = true;
                return 10000;
            }
            // An error stored for the following index is passed on. For idx 2 the key looked up is
            // "3"; for idx -3 it is "2".
            if (null != idxResults && null != idxResults.get(sn) && errcode == 0) {
                HashMap<String, String> map = idxResults.get(sn);
                if (map.containsKey(String.valueOf(Math.abs(idx + 1)))) {
                    errcode = Integer.parseInt(idxResults.get(sn).get(String.valueOf(Math.abs(idx + 1))));
                }
            }
        } else {
            return 10001;
        }
        return errcode;
    }

    /**
     * Mode 0 stops on res_type 3; mode 1 on res_type 5 or res_type 3 with a positive idx. In both
     * modes a negative idx also stops once every sent sn has been answered and the last packet was
     * buffered; other modes never stop here.
     */
    boolean shouldStop(int resType, int idx) {
        if (mode == 0) {
            if (resType == 3) {
                return true;
            }

            if (idx < 0 && sentSnList.size() == unmatchedSnList.size() && lastDataBuffered) {
                return true;
            }
        } else if (mode == 1) {
            if (resType == 5 || (resType == 3 && idx > 0)) {
                return true;
            }

            if (idx < 0 && sentSnList.size() == unmatchedSnList.size() && lastDataBuffered) {
                return true;
            }
        }

        return false;
    }

    private static void logError(String sn, String string, int errcode) {
    }

    private int parseIndexResult(String data, int tmpIdx) throws JSONException {
        int errcode;
        JSONObject resultJson = new JSONObject(data);
        JSONObject result = resultJson.getJSONObject("result");
        // getString and getInt throw when the keys are missing, which executeRequest turns into
        // -1002.
        String sn = result.getString("sn");
        this.lastSn = sn;
        int idx = result.getInt("idx");
        boolean hasContent = resultJson.has("content");
        parseCorpusNo(data);
        errcode = resultJson.getJSONObject("result").optInt("err_no");
        if (finished && sn.equals(sessionId)) {
            return 10002;
        }
        int handleIndexResult;
        if (!handleIndex(sn, idx, hasContent, errcode)) {
            handleIndexResult = 10001;
        } else {
            // An accepted reply is stored in the candidate store, and the store's code is what the
            // task reports.
            handleIndexResult = resultStore.putResult(sn, resultJson);
        }
        if (handleIndexResult != 0) {
            logError(sn, "errorCode]", handleIndexResult);
        }
        return handleIndexResult;
    }

    /**
     * No index checking is done here. The item array, if present, replaces the results; otherwise
     * the n-best strings are appended and the confusion network is stored. A json_res entry for
     * the current ptcType then replaces everything with one JSON string holding item (the n-best
     * array) and json_res.
     */
    private int parseNbestResult(String data) throws JSONException {
        int errcode;
        JSONObject resultJson = new JSONObject(data);
        JSONObject result = resultJson.optJSONObject("result");
        result.optInt("corpus_no");
        errcode = result.optInt("err_no");
        result.optInt("idx");
        result.optInt("res_type");
        String sn = result.optString("sn");
        JSONObject content = resultJson.optJSONObject("content");
        if (content != null) {
            resultItems.clear();
            JSONArray items = content.optJSONArray("item");
            if (items != null) {
                int size = items.length();
                for (int i = 0; i < size; ++i) {
                    String item = items.getString(i);
                    resultItems.add(item);
                }
            } else {
                JSONObject speakInfo = content.optJSONObject("speech_recog");
                if (speakInfo != null) {
                    speakInfo.getInt("sex_info");
                }

                JSONArray best = content.optJSONArray("nbest");
                if (best != null) {
                    int size = best.length();
                    for (int i = 0; i < size; ++i) {
                        String result1 = best.getString(i);
                        resultItems.add(result1);
                    }
                }

                JSONArray knowledge = content.optJSONArray("cnresult");
                if (knowledge != null) {
                    resultStore.putConfusionNetwork(sn, knowledge);
                }

                JSONObject resultsJson = content.optJSONObject("json_res");
                if (resultsJson != null) {
                    String res = resultsJson.optString(String.valueOf(ptcType));
                    if (res != null) {
                        JSONObject data1 = new JSONObject();
                        data1.put("item", best);
                        data1.put("json_res", res);
                        resultItems.clear();
                        resultItems.add(data1.toString());
                    }
                }
                // Reached only when the content had no item array, so the next successful task
                // ends the session.
                allFinished = true;
            }
        }
        return errcode;
    }

    /**
     * Handles two reply shapes. A single result copies its items and reports its err_no only when
     * content is present, otherwise 10001. An "idxs" array uses its first element's result for
     * idx, err_no and res_type, stores all elements in the candidate store and applies the stop
     * and gap rules.
     */
    private int parseMultiIdxResult(String data, int tmpIdx) throws JSONException {
        int idx;
        String sn;
        int errcode = 10001;
        boolean hasContent;
        int resType = 0;
        JSONObject resultJson = new JSONObject(data);
        if (!resultJson.has("idxs")) {
            sn = resultJson.getJSONObject("result").getString("sn");
            this.lastSn = sn;
            idx = resultJson.getJSONObject("result").getInt("idx");
            int errorcode0 = resultJson.getJSONObject("result").getInt("err_no");
            parseCorpusNo(data);
            hasContent = resultJson.has("content");
            // Unlike the other parsers, this check does not compare the sn, so any reply after the
            // end returns 10002.
            if (finished) {
                return 10002;
            }
            if (hasContent) {
                JSONObject content = resultJson.optJSONObject("content");
                JSONArray items = content.optJSONArray("item");
                if (items != null) {
                    resultItems.clear();
                    int size = items.length();
                    for (int i = 0; i < size; ++i) {
                        String result = items.getString(i);
                        resultItems.add(result);
                    }
                }
                errcode = errorcode0;
            }
        } else {
            allFinished = true;
            vtlnValue = resultJson.optInt("vtln", -1);
            sn = resultJson.getString("sn");
            this.lastSn = sn;
            idx = resultJson.getJSONArray("idxs").getJSONObject(0).getJSONObject(
                    "result").getInt("idx");
            int errorcode0 = resultJson.getJSONArray("idxs").getJSONObject(0).getJSONObject(
                    "result").getInt("err_no");
            parseCorpusNo(data);
            resType = resultJson.getJSONArray("idxs").getJSONObject(0).getJSONObject("result").getInt("res_type");
            hasContent = resultJson.getJSONArray("idxs").getJSONObject(0).has("content");

            if (finished) {
                return 10002;
            }
            // When handleIndex rejects the index, errcode keeps its initial 10001.
            if (handleIndex(sn, idx, hasContent, errorcode0)) {
                errcode = resultStore.putIndexResults(sn, resultJson.getJSONArray("idxs"));
            }

            if (shouldStop(resType, idx)) {
                finished = true;
                return 10000;
            }
            if (null != idxResults && null != idxResults.get(sn) && errcode == 0) {
                HashMap<String, String> map = idxResults.get(sn);
                if (map.containsKey(String.valueOf(Math.abs(idx + 1)))) {
                    errcode = Integer.parseInt(idxResults.get(sn).get(String.valueOf(Math.abs(idx + 1))));
                }
            }
        }
        if (errcode != 0) {

            logError(sn, "errorCode]", errcode);
        }
        return errcode;
    }

    /**
     * Selects one message per call: createNew gives the last-packet message, otherwise isFinished
     * gives the segment-end message, and when neither is set the data is buffered.
     */
    private void enqueue(byte[] data, boolean isEndpo, boolean isFinished, boolean createNew) {
        if (stopped) {
            return;
        }
        if (isEndpo) {
            // The buffer is emptied on the handler thread when the sync message is handled.
            postHandler.obtainMessage(MSG_POST_DATA_SYNC, data).sendToTarget();
        }
        if (!createNew && !isFinished) {
            postHandler.obtainMessage(MSG_POST_DATA_ASYNC_M1, data).sendToTarget();
        } else {
            // 最后一包数据
            if (createNew) {
                postHandler.obtainMessage(MSG_POST_DATA_ASYNC_M2, data).sendToTarget();
            } else if (isFinished) {
                postHandler.obtainMessage(MSG_POST_DATA, data).sendToTarget();
            } else {
                return;
            }
        }

    }

    /**
     * Returns bytes ready to send, or null while still buffering. In mode 0 or 1, data is kept
     * until it no longer fits, or until the buffer is half full on a ready network after the first
     * packet. Example: capacity 2000 with 320-byte chunks returns nothing for six chunks (1920
     * bytes), then 2240 bytes on the seventh. Other modes neither store nor return data.
     */
    private byte[] bufferData(byte[] data, boolean isFinished) {
        byte[] b = null;
        if (!isFinished) {
            if (data != null) {
                int remainingBufferSize = buffer.remaining();
                int actualSize = data.length;
                if (mode == 1) {
                    if (actualSize < remainingBufferSize) {

                        buffer.put(data);
                        if (dataSeq < 1 || !isNetworkReady || buffer.position() < buffer.capacity() / 2) {
                            return b;
                        }
                        b = new byte[buffer.position()];
                        ((Buffer) buffer).flip();
                        buffer.get(b);
                    } else {
                        // An oversized chunk is sent together with whatever was buffered, in
                        // arrival order, and the buffer is emptied.
                        int total = actualSize + buffer.position();
                        ByteBuffer tmp = ByteBuffer.allocate(total);

                        ((Buffer) buffer).flip();
                        tmp.put(buffer);
                        tmp.put(data);
                        ((Buffer) tmp).flip();
                        b = new byte[total];
                        tmp.get(b);
                    }
                    ((Buffer) buffer).clear();

                } else if (mode == 0) {
                    if (actualSize < remainingBufferSize) {

                        buffer.put(data);
                        if (dataSeq < 1 || !isNetworkReady || buffer.position() < buffer.capacity() / 2) {
                            return b;
                        }
                        b = new byte[buffer.position()];
                        ((Buffer) buffer).flip();
                        buffer.get(b);
                    } else {
                        int total = actualSize + buffer.position();
                        ByteBuffer tmp = ByteBuffer.allocate(total);

                        ((Buffer) buffer).flip();
                        tmp.put(buffer);
                        tmp.put(data);
                        ((Buffer) tmp).flip();
                        b = new byte[total];
                        tmp.get(b);
                    }

                    ((Buffer) buffer).clear();
                }
            }
        } else {
            // On finish, the buffered bytes come first and the new data follows; the result is
            // null only when both are empty.
            int size = 0;
            size += buffer.position();
            if (data != null) {
                size += data.length;
            }
            if (size > 0) {
                int start = 0;
                b = new byte[size];
                if (buffer.position() > 0) {
                    start = buffer.position();
                    ((Buffer) buffer).flip();
                    buffer.get(b, 0, start);
                    ((Buffer) buffer).clear();
                }

                if (data != null) {
                    System.arraycopy(data, 0, b, start, data.length);
                }
            }
        }

        return b;
    }

    /**
     * Runs on the handler thread only, so runningPostDataTaskCount, dataSeq, cachedDataList and
     * the buffer are changed in one place and in message order.
     */
    private void handleMessage2(Message msg) {
        PostItem data;
        byte[] bytes;
        int mStatisticsIndex;

        switch (msg.what) {

            case MSG_POST_STOP:
                // Queued packets are dropped; running tasks finish, but they no longer report
                // because stopped is already set.
                cachedDataList.clear();

                if (Build.VERSION.SDK_INT >= 5) {
                    handlerThread.quit();
                }
                break;
            case MSG_POST_DATA:
            case MSG_POST_DATA_ASYNC_M2:
                // The first packet of a session opens it in the candidate store.
                if (dataSeq == 0) {
                    resultStore.startSession(sessionId);
                }
                bytes = bufferData((byte[]) msg.obj, true);
                ++dataSeq;
                // The last packet's index is the negated sequence number, so it is -4 after three
                // earlier packets; in continuous mode a segment end keeps a positive index.
                int idx2 = (continuousMode && msg.what != MSG_POST_DATA_ASYNC_M2) ? dataSeq : -dataSeq;
                if (runningPostDataTaskCount < MAX_THREADS) {
                    ++runningPostDataTaskCount;
                    // In continuous mode an empty segment end sends nothing, and the counters are
                    // rolled back so numbering continues unchanged.
                    if (!(continuousMode && msg.what == MSG_POST_DATA && (bytes == null || bytes.length == 0))) {
                        startPost(new PostItem(bytes, idx2, sessionId));
                    } else {
                        --runningPostDataTaskCount;
                        --dataSeq;
                    }
                } else {
                    if (!(continuousMode && msg.what == MSG_POST_DATA && (bytes == null || bytes.length == 0))) {
                        cachedDataList.add(new PostItem(bytes, idx2, sessionId));
                    } else {
                        --dataSeq;
                    }
                }
                // Outside continuous mode a segment end starts a new session id with numbering
                // from 1; the last-packet message instead marks lastDataBuffered.
                if (msg.what == MSG_POST_DATA) {
                    if (!continuousMode) {
                        sessionId = createSessionId();
                        dataSeq = 0;
                    }
                } else {
                    // 最后一包数据
                    lastDataBuffered = true;
                }
                break;
            case MSG_POST_DATA_SYNC:
                ((Buffer) buffer).clear();
                sendEvent(65537);
                break;
            case MSG_POST_TASK_FINISHED:
                // Code 0 is success. The final event is sent when the last packet is buffered,
                // this is the only running task and nothing is cached, or when a parser set
                // allFinished.
                if (msg.arg1 == 0) {
                    sendEvent(65539);

                    SpeechLogger.logD("isLastDataBuffered:" + lastDataBuffered
                            + "&mRunningPostDataTaskCount:" + runningPostDataTaskCount
                            + "&mCachedDataList.size():" + cachedDataList.size());
                    if ((lastDataBuffered && runningPostDataTaskCount == 1 && cachedDataList.size() == 0)
                            || allFinished) {
                        if (flushOnEnd) {
                            flushPending();
                        }
                        Log.e(TAG, "before finish  ====");
                        sendEvent(65538);
                    }
                } else if (msg.arg1 == 10000) {
                    // The stop code returns early, so the running count is not lowered and cached
                    // packets are not started.
                    reachedLimit = true;

                    if (flushOnEnd) {
                        flushPending();
                    }
                    sendEvent(65538);
                    return;
                } else if (msg.arg1 != 10001 && msg.arg1 != 10002) {
                    int eventType;
                    int error = msg.arg1;
                    switch (error) {
                        case -1001:
                            eventType = 262146;
                            break;
                        case -1002:
                            eventType = 262148;
                            break;
                        case -3001:
                            eventType = 339969;
                            break;
                        case -3002:
                            eventType = 339970;
                            break;
                        case -3003:
                            eventType = 339971;
                            break;
                        case -3004:
                            eventType = 339972;
                            // The token is invalidated only when it came from TokenManager, never
                            // when the config supplied it.
                            if (TextUtils.isEmpty(config.getAccessToken())) {
                                TokenManager.getInstance(context).invalidate();
                            }
                            break;
                        case -3005:
                            eventType = 339973;
                            break;
                        case -3006:
                            eventType = 339974;
                            break;
                        default:
                            eventType = 262145;
                            break;
                    }
                    if (flushOnEnd) {
                        flushPending();
                    }
                    sendEvent(eventType);
                    return;
                }

                // Frees this task's slot and starts the oldest cached packet, if there is one.
                --runningPostDataTaskCount;
                SpeechLogger.logD("mRunningPostDataTaskCount: " + runningPostDataTaskCount);
                if (runningPostDataTaskCount < MAX_THREADS && cachedDataList.size() > 0) {
                    data = cachedDataList.removeFirst();
                    ++runningPostDataTaskCount;
                    startPost(data);
                }

                break;

            case MSG_POST_DATA_ASYNC_M1:
                bytes = bufferData((byte[]) msg.obj, false);

                // Only a filled buffer produces a packet, so the sequence number advances only
                // when bytes are actually sent or cached.
                if (bytes != null) {
                    if (dataSeq == 0) {
                        resultStore.startSession(sessionId);
                    }
                    ++dataSeq;
                    mStatisticsIndex = dataSeq;
                    if (runningPostDataTaskCount < MAX_THREADS) {
                        ++runningPostDataTaskCount;
                        startPost(new PostItem(bytes, mStatisticsIndex, sessionId));
                    } else {
                        cachedDataList.add(new PostItem(bytes, mStatisticsIndex, sessionId));
                    }
                }

                break;
            default:
                break;
        }

    }

    private void startPost(PostItem data) {
        if (stopped) {
            return;
        }
        // An empty closing packet with index -1 outside text mode is not sent; a success code is
        // posted directly so the slot is freed and the end checks still run.
        if (data.index == -1 && data.data == null && ptcType != 304) {
            postHandler.obtainMessage(MSG_POST_TASK_FINISHED, 0, data.index).sendToTarget();
            return;
        }
        PostTask postTask = new PostTask(data);
        postTask.start();
    }

    public String createSessionId() {
        UUID sn = UUID.randomUUID();
        return sn.toString();
    }

    protected void sendEvent(int event) {
        // Events go to the handler given to setHandler, with this poster as the message object.
        handler.obtainMessage(event, this).sendToTarget();
    }

    protected Handler handler;

    /**
     * MAX_RETRIES counts attempts; RETRY_DELAY is the first resend delay in milliseconds when no
     * latency is known; BUFFER_TIME is added to the measured latency.
     */
    private static final int MAX_RETRIES = 3;
    private static final int RETRY_DELAY = 1500;
    private static final int BUFFER_TIME = 500;

    void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void postData(byte[] data, boolean isEndpo, boolean isFinished, boolean createNew) {
        // May be called from any thread; the work happens on the handler thread in call order.
        enqueue(data, isEndpo, isFinished, createNew);
    }

    /**
     * 检查每个sn的idx顺序，记录不连续idx的错误码，key是idx，value是错误码。
     */
    public boolean handleIndex(String sn, int idx, boolean hasContent, int errorCode) {
        int beforeIdx = 0;
        // The first reply for an sn stores its idx and is compared against 0. lastdiff is |idx|
        // minus the previous idx minus 1: previous 2 with idx 3 or -3 gives 0 (in order), idx 5
        // gives 2 (gap), idx 2 gives -1.
        if (snFirstIndex.get(sn) == null) {
            snFirstIndex.put(sn, String.valueOf(idx));
        } else {
            beforeIdx = Integer.parseInt(snFirstIndex.get(sn));
        }
        int lastdiff = Math.abs(idx) - beforeIdx - 1;
        // Index 0 or -1 is never rejected and does not move the stored index; on success its sn
        // counts as answered for shouldStop.
        if (idx == 0 || idx == -1) {
            if (errorCode == 0) {
                if (null == unmatchedSnList) {
                    unmatchedSnList = new ArrayList<String>();
                }

                if (!unmatchedSnList.contains(sn)) {
                    unmatchedSnList.add(sn);
                }
            }
        } else {
            // An index not above the previous one is refused, which the parsers report as 10001.
            if (lastdiff < 0) {
                return false;
            } else if (lastdiff == 0) {
                // idx连续
                if (errorCode != 0) {
                    // An in-order error is accepted without moving the stored index.
                    return true;
                }
                // idx连续，顺序往下执行
            } else if (lastdiff > 0) {
                // A gap with an error is recorded under this idx and refused; a gap without an
                // error falls through and advances the stored index.
                if (errorCode != 0) {
                    if (null == idxResults.get(sn)) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put(String.valueOf(idx), String.valueOf(errorCode));
                        idxResults.put(sn, map);
                    } else {
                        idxResults.get(sn).put(String.valueOf(idx), String.valueOf(errorCode));
                    }
                    return false;
                }
            }
            snFirstIndex.remove(sn);
            snFirstIndex.put(sn, String.valueOf(idx));
        }
        return true;
    }

    public void finish() {
        // Nothing is sent when no packet was created or when the last created packet was already a
        // closing one, since lastIndex is then 0 or negative.
        if (lastIndex > 0) {
            // The closing packet follows the last created index and is negated; after index 4 it
            // is -5. Queued items are dropped on the handler thread.
            final int idx = -lastIndex - 1;
            // The cache is cleared on the handler thread so that it happens in order with the
            // queued messages.
            postHandler.post(new Runnable() {
                public void run() {
                    cachedDataList.clear();
                }
            });
            Runnable newTask = new Runnable() {
                public void run() {
                    // The closing packet carries no audio and is sent with the current session id
                    // from a separate thread, outside the handler thread's task count.
                    PostTask postTask = new PostTask(new PostItem(null, idx, sessionId));
                    postTask.start();
                    if (flushOnEnd) {
                        flushPending();
                    }
                }
            };
            Thread thread = new Thread(newTask);
            thread.setName("PostDataThread");
            thread.start();
        } else if (flushOnEnd) {
            Runnable newTask = new Runnable() {
                public void run() {
                    flushPending();
                }
            };
            Thread thread = new Thread(newTask);
            thread.setName("PostDataThread");
            thread.start();
        }
    }

    private static boolean isHighBandwidth() {
        // The 800000 threshold applies to the value ClientUtils returns.
        return ClientUtils.getMaxCpuFrequency() > 800000;
    }

    private ProxyHttpClient createClient(PostItem item, int contentLength) {
        ProxyHttpClient client = new ProxyHttpClient(context, connectManager);
        // Example: a ready network and a fast device give factor 1; otherwise 3.
        int nwFactor = isNetworkReady ? (highBandwidth ? 1 : 3) : 3;
        // The timeout is in milliseconds. For a positive index outside mode 1 it scales with the
        // body: a 2240-byte body with factor 3 gives 6720 + 6000 = 12720 ms to connect and twice
        // that to read. Other packets use the buffer capacity plus the audio length;
        // RecognitionOverrides.timeout replaces both unless it is -1.
        int timeout = RecognitionOverrides.timeout != -1 ? RecognitionOverrides.timeout
                : (item.index > 0 && mode != 1)
                ? (contentLength * nwFactor + 3000 + 3000)
                : (buffer.capacity() * nwFactor + item.dataLength() + 3000 + 3000);
        int soTimeout = timeout * 2;
        HttpConnectionParams.setConnectionTimeout(client.getParams(), timeout);
        HttpConnectionParams.setSoTimeout(client.getParams(), soTimeout);
        return client;
    }

    /**
     * 停止。
     */
    private void markStopped() {
        // Only the first call posts the stop message, so the handler thread is quit once.
        if (!stopped) {
            stopped = true;
            postHandler.obtainMessage(MSG_POST_STOP).sendToTarget();
        }
    }

    public void stop() {
        markStopped();
    }

    public String getCorpusNo() {
        return corpusNo;
    }

    /**
     * Produces an object with sq_uid and sq_snlist listing the sent session ids in send order;
     * org.json drops the sq_uid key when sqUid is null.
     */
    String buildSnListJson() {
        JSONObject item = new JSONObject();
        try {
            item.put("sq_uid", sqUid);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray array = new JSONArray();
        int snListSize = sentSnList.size();
        for (int i = 0; i < snListSize; i++) {
            array.put(sentSnList.get(i));
        }
        try {
            item.put("sq_snlist", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item.toString();
    }

    /**
     * Ensures the sn list is posted at most once, whichever of finish, the final event or an error
     * gets there first.
     */
    private boolean flushed = false;

    /**
     * Switches the poster to text type 304 for good and sends the sn list as a one-packet session
     * under a fresh id with index -1 and no audio; type 304 is what lets startPost send it.
     */
    synchronized void flushPending() {
        if (!flushed) {
            ptcType = 304;
            textData = buildSnListJson();
            String sn = createSessionId();
            startPost(new PostItem(null, -1, sn));
            flushed = true;
        }
    }

    private void initBuffer() {
        // The buffer size comes from RecognitionOverrides.bufferSize unless that is -1. Otherwise
        // it is 1000 bytes (2000 at 16000 Hz) on a ready network with a fast device, and 2000
        // (4000 at 16000 Hz) in all other cases.
        buffer = RecognitionOverrides.bufferSize == -1
                ? isNetworkReady && highBandwidth
                ? ByteBuffer.allocate(sampleRate == 16000 ? 2000 : 1000)
                : ByteBuffer.allocate(sampleRate == 16000 ? 4000 : 2000)
                : ByteBuffer.allocate(RecognitionOverrides.bufferSize);
    }

    private static class Holder {

    }
}
