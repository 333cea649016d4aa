/*
 * Shows the user's position on a downloaded map image with a pin and lets the user move the pin,
 * zoom, search nearby places and share the result. Depending on the start type, it either opens
 * another screen or starts locating: toggleLocation starts a LocationClient, and its onReceive
 * fills resultFields and calls searchPlaces. searchPlaces sends an encrypted request, and the
 * reply comes back in toUI as either an address label plus map URL (message 20) or a place list
 * (message 14). requestMap then downloads the map image into a cache file, which toUI's default
 * branch decodes into mapBitmap. resultFields is the shared record of longitude, latitude, label
 * and place uid that touch handling, uploadShare and the share intent read. Network callbacks only
 * set flags and call postInvalidate, and onDraw then shows the error, chooser or upload dialogs.
 */
package com.baidu.input.multimedia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.FileDownloadRequest;
import com.baidu.UiCallback;
import com.baidu.EncryptedTextRequest;
import com.baidu.MediaUpload;
import com.baidu.location.ImmediateListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationListener;
import com.baidu.input.ImeMultiMediaActivity;
import com.baidu.input.R;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ActivityIntents;
import com.baidu.input.pub.ResourceStrings2;
import com.baidu.input.pub.FileHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 地理接口
 */
public final class GeoLocateView extends View implements
    DialogInterface.OnCancelListener, DialogInterface.OnClickListener, UiCallback,
    MediaCallback, LocationListener, ImmediateListener {
    /**
     * Context the view was built with; buildMapImage casts it to ImeMultiMediaActivity to draw the
     * share frame background.
     */
    private Context mContext;
    /* 按钮状态子图 */
    private Bitmap iconStrip;
    /**
     * Width of one icon cell: the strip holds five equal cells side by side, and cell i is drawn
     * on button i.
     */
    private int iconWidth;
    /* 标签小框9宫图 */
    private NinePatch normalFrame;
    /**
     * Drawn behind the button whose index equals pressedIndex.
     */
    private NinePatch selectedFrame;
    /**
     * Drawn to the right of buttons 0, 1 and 3 as a separator.
     */
    private NinePatch dividerFrame;
    /* 地图标志图 */
    private Bitmap pinBitmap;
    /* 地点列表 */
    private String[] poiData;
    // 标签字体大小
    private int textSize;
    // 按钮尺寸
    private int rowHeight;
    /**
     * Margin between the screen edge and both the address box and the two button groups.
     */
    private int padding;
    /**
     * Width of each of the five square-ish buttons; the left group spans three of them and the
     * right group two.
     */
    private int buttonWidth;
    /* 绘制用画笔 */
    private Paint paint;
    /**
     * Enabled and shown white only while a map is displayed; onDraw updates it every frame.
     */
    private TextView statusText;
    private Button actionButton;
    private TextView titleText;

    /**
     * Set by a tap in onTouchEvent so that toUI message 20 only redraws with the new label;
     * cleared by setStartType and by every map download result.
     */
    private boolean moved; // 地图上点选了新位置,无需重新下载地图

    /* 屏幕 */
    private Rect clipBounds; // 剪切边界
    /**
     * Refreshed from the canvas clip bounds on each onDraw; drawButtons anchors the button row to
     * its bottom.
     */
    private int viewHeight; // 视图高度
    /**
     * The horizontal centre is keyPosX / 2 rather than the view's own width; tap offsets are
     * measured from this point.
     */
    private int centerX, centerY; // view中心点
    private int touchDownX, touchDownY; // 按下坐标
    /**
     * Position of the last event that passed the move threshold, or of the touch-down event; small
     * moves do not update it.
     */
    private int lastTouchX, lastTouchY; // 上次事件坐标
    /* 绘制参数 */
    private Rect[] buttonRects; // 按钮块
    /**
     * Shorter of keyPosX and keyPosY; the map is requested at four fifths of it and scaled back up
     * to it.
     */
    private int screenSize;
    /**
     * Finger offset from the touch-down point while dragging; onDraw shifts the map by it, and it
     * returns to 0 on touch-down and after each map download.
     */
    private int dragDeltaX, dragDeltaY; // 拖动变化量
    /**
     * Pin offset from the map centre in displayed (possibly scaled) pixels; buildMapImage divides
     * it by mapScale for the cached image.
     */
    private int offsetX, offsetY; // 地址点偏移量
    /**
     * Four entries: [0] longitude, [1] latitude, [2] address label (may be name and address split
     * by "\n"), [3] place uid. It stays null until the first location result arrives.
     */
    private String[] resultFields; // 结果字段
    /**
     * Text of the last line drawAddress drew, which is the address line when the label has two
     * lines; passed to the share chooser after an upload.
     */
    private String selectedLabel; // 选中标签
    /**
     * Also held at -1 when the touched zoom button is disabled at its level limit.
     */
    private byte pressedIndex; // 按下中控件索引,负值未按下,从左至右为正
    /* 地图 */
    private float mapScale; // 地图缩放比例
    private Bitmap mapBitmap;
    /**
     * One cache file is reused: each download overwrites it, and buildMapImage and the default
     * toUI branch read it back.
     */
    private String mapFilePath; // 下载地图缓存文件
    /**
     * Built in toUI message 20 as url + paras; requestMap(true) rewrites its zoom value, and
     * uploadShare sends everything after its '?'.
     */
    private String mapUrl; // 地图下载网址
    private String frameFilePath; // 分享图文件名
    /* 地点 */
    private int zoomLevel; // 缩放级别
    private String requestUrl; // 地址反解析网址
    private String searchQuery; // 搜索词汇
    /**
     * Centre of the currently loaded map, copied from resultFields only when a map download
     * succeeds; updateCoordinates adds its offsets to these values.
     */
    private String latitude, longitude; // 地址解析下来的经纬度缓存

    /**
     * Id of the control that started the upload; toUI message 15 compares it with R.id.rightbt to
     * choose how to finish.
     */
    private int lastClickId; // 上次操作标志
    /* 状态 */
    private byte errorCode; // 错误码
    /**
     * Value 1 opens another screen and leaves the location client off; any other value starts
     * locating.
     */
    private byte startType; // 开启类型
    /**
     * Becomes true only through button 1; it decides between enableBackground and
     * disableBackground on the next location client.
     */
    private boolean useGps; // 使用GPS标志
    /**
     * Set by scheduleError and consumed by the next onDraw, which shows the message dialog on the
     * UI thread.
     */
    private boolean errorPending; // 错误待定标志
    /**
     * When set, onDraw empties the status text and swaps dialog 3 for dialog 2; requestMap clears
     * it.
     */
    private boolean clearTextPending; // 清除状态文本标志
    /**
     * Set by button 1. Message 20 then returns the pin to the map centre and clears it; cancelling
     * a dialog also clears it.
     */
    private boolean resetLabelPending = false; // 重新定位时重置地址点偏移标志
    /**
     * Set when a place search returns at least one result; onDraw clears it and opens the chooser.
     */
    private boolean poiLoaded; // 地名列表载入完毕
    private MediaUpload uploadTask; // 上传任务
    /**
     * Makes onDraw swap dialog 3 for dialog 2; uploadShare clears it and a failed upload response
     * sets it.
     */
    private boolean uploadFailed;

    /**
     * Only one is kept; setLoading replaces it only when none is showing.
     */
    private ProgressDialog progressDialog; // 进度对话框
    /**
     * Non-null only between toggleLocation(true) and toggleLocation(false).
     */
    private LocationClient locationClient; // 定位客户端

    /**
     * Decodes the icon, frame and marker resources and sizes text and buttons from scaleX. For
     * example, scaleX 1.5 gives textSize 24, rowHeight 52, padding 15 and buttonWidth 88. It also
     * fetches the status text, action button and title from the given layout.
     */
    public GeoLocateView(Context cxt, final View view) {
        super(cxt);
        mContext = cxt;
        iconStrip = BitmapFactory.decodeResource(cxt.getResources(),
            R.drawable.geo_icons);
        iconWidth = iconStrip.getWidth() / 5;

        Bitmap temp = BitmapFactory.decodeResource(cxt.getResources(),
            R.drawable.geo_button_bg);
        normalFrame = new NinePatch(temp, temp.getNinePatchChunk(), null);
        temp = BitmapFactory.decodeResource(cxt.getResources(),
            R.drawable.geo_button_bg_selected);
        selectedFrame = new NinePatch(temp, temp.getNinePatchChunk(), null);
        temp = BitmapFactory.decodeResource(cxt.getResources(),
            R.drawable.geo_button_divider);
        dividerFrame = new NinePatch(temp, temp.getNinePatchChunk(), null);
        pinBitmap = BitmapFactory.decodeResource(cxt.getResources(),
            R.drawable.geo_marker);
        buttonRects = new Rect[5];

        // Button sizes are design values in thirds scaled by scaleX; for example, 104 / 3 is about
        // 34.67 before scaling.
        textSize = (int) (16 * ImeGlobals.scaleX);
        rowHeight = (int) (104.0 / 3 * ImeGlobals.scaleX);
        padding = (int) (30.0 / 3 * ImeGlobals.scaleX);
        buttonWidth = (int) (176.0 / 3 * ImeGlobals.scaleX);

        paint = new Paint();

        statusText = (TextView) view.findViewById(R.id.geo_status);
        // The status text starts disabled and grey; the action button stays disabled until a map
        // is shown.
        setViewState(statusText, false, true);
        statusText.setText(ImeMultiMediaActivity.strings[9]);
        actionButton = (Button) view.findViewById(R.id.rightbt);
        setViewState(actionButton, false, false);
        titleText = (TextView) view.findViewById(R.id.layout_title);

        // -1 marks that no button is pressed.
        pressedIndex = -1;
        // The map cache and the framed share image are kept side by side in the directory from
        // fileNames[39].
        mapFilePath = ResourceStrings2.fileNames[39] + "geo.jpg";
        frameFilePath = ResourceStrings2.fileNames[39] + "geo_frame.jpg";
        useGps = false;
        errorPending = false;
        resultFields = null;
        clipBounds = new Rect();
        // onConfigChanged ignores its argument, so passing null here just computes screenSize from
        // the current key area.
        onConfigChanged(null);
    }

    /**
     * Draws the address box at the top of the view. A label with "\n" after index 0 gets a taller
     * box, with the part before the newline on the first line and the rest on a second line. A
     * newline at index 0 falls to the single-line branch. The method returns at once while there
     * is no label.
     */
    private final void drawAddress(final Canvas canvas) {
        if ((resultFields == null) || (resultFields[2] == null)) {
            return;
        }
        final int index = resultFields[2].indexOf("\n");
        final Rect dest = new Rect();
        dest.left = padding;
        dest.right = ImeGlobals.keyPosX - padding;
        dest.top = (int) (6 * ImeGlobals.scaleX);
        dest.bottom = dest.top + rowHeight;
        if (index > 0) {
            dest.bottom += textSize;
        }

        normalFrame.draw(canvas, dest);

        paint.setAntiAlias(true);
        paint.setColor(0xffffffff);
        paint.setTextSize(textSize);
        // Raises the baseline by a fifth of the text size to centre the glyphs visually; with
        // textSize 24, factor is 4 and a single line sits at centerY + 12 - 4.
        int factor = textSize / 5; // 调节因子
        String label;
        int y;
        if (index > 0) {
            y = dest.centerY() - factor;
            label = resultFields[2].substring(0, index);
            drawLabel(canvas, label, y);
            label = resultFields[2]
                .substring(index + "\n".length());
            y += textSize;
        } else {
            y = dest.centerY() + (textSize >> 1) - factor;
            label = resultFields[2];
        }
        // Only the last line drawn is kept, so a two-line label stores its address part.
        selectedLabel = label;
        drawLabel(canvas, label, y);
    }

    /**
     * Records errorCode, an index into ImeMultiMediaActivity.strings, and requests a redraw;
     * onDraw then shows the dialog. This lets callers that are not on the UI thread report errors.
     */
    private final void scheduleError(final byte code) {
        errorPending = true;
        errorCode = code;
        this.postInvalidate();
    }

    /**
     * Draws one line of the address box. The usable width is keyPosX minus twice padding and twice
     * textSize. Text that fits is centred at keyPosX / 2; longer text is left-aligned at textSize
     * + padding and cut short with "...".
     */
    private final void drawLabel(final Canvas canvas, String label,
                                 final int y) {
        final int w = (ImeGlobals.keyPosX) - (padding << 1) - (textSize << 1);
        int x;
        if (paint.measureText(label) > w) {
            x = textSize + padding;
            paint.setTextAlign(Paint.Align.LEFT);
            // Finds the first prefix of i characters wider than w and keeps i - 1 characters; for
            // example, if 20 characters first exceed w, 19 are kept and "..." is appended.
            for (int i = 1, len = label.length(); i < len; i++) {
                if (paint.measureText(label, 0, i) > w) {
                    label = label.substring(0, i - 1) + "...";
                    break;
                }
            }
        } else {
            x = ImeGlobals.keyPosX >> 1;
            paint.setTextAlign(Paint.Align.CENTER);
        }

        canvas.drawText(label, x, y, paint);
    }

    /**
     * Converts a pixel displacement into new coordinates in resultFields[0] and [1], measured from
     * the cached map centre rather than from the previous result. Repeated calls therefore replace
     * the result instead of adding up. Callers negate y for taps because screen y grows downward
     * while latitude grows northward.
     */
    private final void updateCoordinates(int dx, int dy) {
        if (resultFields == null) {
            return;
        }
        // Converts displayed pixels back to pixels of the downloaded image when the map was scaled
        // up; for example, 100 displayed pixels at mapScale 1.25 become 80.
        if (mapScale != 1.0f) {
            dx = (int) (dx / mapScale);
            dy = (int) (dy / mapScale);
        }
        double lon = 0;
        double lat = 0;
        // If either cached value is missing or fails to parse, the base stays 0 for both axes.
        if ((latitude != null) && (longitude != null)) {
            try {
                lon = Double.parseDouble(longitude);
                lat = Double.parseDouble(latitude);
            } catch (Exception e1) {
                // 解析失败时保留已得到的值
            }
        }
        double pi = Math.PI;
        double factor = Math.cos(lat * pi / 180);
        // The cosine factors cancel for longitude, so offLon is dx times 2^(18 - zoom) times 180 /
        // (pi * 6371004) degrees. At zoom 18, 100 pixels give about 0.0009 degrees; at zoom 15 the
        // result is 8 times that.
        double scale = dx * factor * Math.pow(2, 18 - zoomLevel);
        double offLon = 180 * scale / 6.371004E06 / pi / factor;
        scale = dy * factor * Math.pow(2, 18 - zoomLevel);
        // Latitude keeps the cos(lat) factor, so the same pixel count moves fewer degrees away
        // from the equator.
        double offLat = 180 * scale / 6.371004E06 / pi;

        resultFields[0] = String.valueOf(lon + offLon);
        resultFields[1] = String.valueOf(lat + offLat);
    }

    /**
     * Sets pressedIndex to the first positioned button that contains the point. A zoom-out press
     * at level 12 or below, or a zoom-in press at 18 or above, counts as no press, which matches
     * the dimmed icons in drawButtons.
     */
    private final void hitTestButton(final int x, final int y) {
        pressedIndex = -1;
        for (byte i = 0; i < 5; i++) {
            if ((buttonRects[i].width() > 0) && buttonRects[i].contains(x, y)) {
                if (((i == 3) && (zoomLevel <= 12))
                    || ((i == 4) && (zoomLevel >= 18))) {
                    pressedIndex = -1;
                    break;
                }
                pressedIndex = i;
                break;
            }
        }
    }

    /**
     * Shows or hides the single cancellable progress dialog. A second request to show while it is
     * already showing is ignored. Cancelling it reaches onCancel(DialogInterface), which also
     * stops locating.
     */
    private final void setLoading(final boolean loading) {
        if (loading) {
            if ((progressDialog != null) && progressDialog.isShowing()) {
                return;
            }

            progressDialog = new ProgressDialog(getContext());
            progressDialog.setTitle(R.string.note);
            progressDialog.setMessage(ImeMultiMediaActivity.strings[5]);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(this);
            progressDialog.show();
        } else if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /*
     * 注册定位服务
     *
     * @param start 启动位置服务
     */
    private final void toggleLocation(final boolean start) {
        // Starting creates a new client every time and registers this view for both location and
        // callback events; the result arrives through onLocationChanged and onReceive. Stopping
        // releases the client's listeners and drops it, and does nothing when no client exists.
        if (start) {
            locationClient = new LocationClient(getContext());
            locationClient
                .updateLocationData(ImeMultiMediaActivity.strings[13]);
            locationClient
                .updateScanData(ImeMultiMediaActivity.strings[12]);
            if (useGps) {
                locationClient.enableBackground();
            } else {
                locationClient.disableBackground();
            }
            locationClient.addLocationListener(this);
            locationClient.addCallback(this);
            locationClient.start();
            // Clears the previous request and map URLs and any pending error so that a fresh
            // location does not reuse them.
            requestUrl = null;
            mapUrl = null;
            errorPending = false;
        } else if (locationClient != null) {
            locationClient.stop();
            locationClient.releaseListeners();
            locationClient.releaseCallbacks();
            locationClient = null;
        }
    }

    /*
     * 请求地图图片的下载
     *
     * @param sameType 是否按当前缩放级别更新网址
     * @return 是否请求成功
     */
    private final boolean requestMap(final boolean sameType) {
        // Returns false before any location result exists, or when a zoom change finds no "&zoom="
        // in mapUrl. With sameType, the value after "&zoom=" is replaced by zoomLevel up to the
        // next '&'. For example, "...&zoom=15&w=384" at level 16 becomes "...&zoom=16&w=384". A
        // zoom value at the end of the URL is simply replaced. The download writes mapFilePath,
        // and its result arrives in toUI.
        if (resultFields == null) {
            return false;
        }
        if (sameType) {
            final int first = mapUrl.indexOf("&zoom=");
            if (first < 0) {
                return false;
            }
            StringBuilder newUrl = new StringBuilder();
            newUrl.append(mapUrl.substring(0, first + 6));
            newUrl.append(zoomLevel);

            if (first + 6 > 0) {
                final int second = mapUrl.indexOf('&', first + 6);
                if (second > 0) {
                    newUrl.append(mapUrl.substring(second));
                }
            }
            mapUrl = newUrl.toString();
        }
        clearTextPending = false;
        // Message type 35 tags this request; the download result is handled by the default branch
        // of toUI.
        FileDownloadRequest request = new FileDownloadRequest(this,
            (byte) 35, mapUrl, mapFilePath, false, true);
        request.connect();
        return true;
    }

    /*
     * 构建地图图片
     *
     * @param shareFrame 分享边框标志
     * @return 图片对象
     */
    private Bitmap buildMapImage(final boolean shareFrame) {
        // Builds the share picture from the cached file rather than from the possibly scaled
        // mapBitmap. With shareFrame, the map is placed on a larger RGB_565 canvas framed with 15
        // * scaleX on the top and sides and 60 * scaleX on the bottom, and the activity paints the
        // frame background. For example, scaleX 2 turns a 384 by 384 map into 444 by 534. Returns
        // null if the file cannot be read.
        byte[] data = FileHelper.readFile(mapFilePath, false);
        if (data == null) {
            return null;
        }
        int top = 0;
        int side = 0;
        int bottom = 0;
        if (shareFrame) {
            top = (int) (15 * ImeGlobals.scaleX);
            side = (int) (15 * ImeGlobals.scaleX);
            bottom = (int) (60 * ImeGlobals.scaleX);
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,
            data.length);
        Bitmap newImage = null;
        final Canvas canvas = new Canvas();
        if (shareFrame) {
            newImage = Bitmap.createBitmap(bitmap.getWidth() + side * 2,
                bitmap.getHeight() + top + bottom, Bitmap.Config.RGB_565);
            canvas.setBitmap(newImage);
        } else {
            canvas.setBitmap(bitmap);
        }
        if (shareFrame) {
            ((ImeMultiMediaActivity) mContext).drawFrameBg(canvas,
                bitmap.getWidth() + side * 2,
                bitmap.getHeight() + top + bottom, side, top, side,
                bottom);
        }
        canvas.drawBitmap(bitmap, side, top, null);
        // Centres the pin on the image and then shifts it by the pin offset converted to image
        // pixels; an offsetX of 50 at mapScale 1.25 moves it 40 pixels.
        canvas.drawBitmap(
            pinBitmap,
            side + ((bitmap.getWidth() - pinBitmap.getWidth()) >> 1)
                + (int) (offsetX / mapScale),
            top + ((bitmap.getHeight() - pinBitmap.getHeight()) >> 1)
                + (int) (offsetY / mapScale), null);
        return shareFrame ? newImage : bitmap;
    }

    /**
     * Sends the next lookup. An index of 0 or more first copies that place's record into
     * resultFields, with the label as name, "\n" and address, and shows the loading dialog. -1
     * keeps the current point but drops the uid. A pending searchQuery makes this a place search
     * (type 14); otherwise it is an address lookup (type 20), and toUI handles both replies.
     */
    private final void searchPlaces(final int poiIndex) {
        /* 记录数据 */
        if (poiIndex >= 0) {
            // Each place uses six consecutive slots: name, longitude, latitude, address, readable
            // distance and uid.
            final int offset = poiIndex * 6;
            resultFields[0] = poiData[offset + 1];
            resultFields[1] = poiData[offset + 2];
            resultFields[2] = poiData[offset + 0]
                + "\n" + poiData[offset + 3];
            resultFields[3] = poiData[offset + 5];
            setLoading(true);
        } else {
            resultFields[3] = null;
        }

        final boolean textSearch = (searchQuery != null);
        final StringBuilder newUrl = new StringBuilder();
        if (textSearch) {
            newUrl.append("query=");
            newUrl.append(URLEncoder.encode(searchQuery));
            newUrl.append('&');
        }
        newUrl.append("location=");
        // Without a longitude the request carries an empty "location=" value, as after a failed
        // location parse in onReceive.
        if ((resultFields[0] != null)
            && (resultFields[0].length() > 0)) {
            newUrl.append(resultFields[0]);
            newUrl.append(',');
            newUrl.append(resultFields[1]);
        }
        newUrl.append('&');
        // Four fifths of screenSize, rounded down to a multiple of 4; for example, screenSize 480
        // gives 96 << 2 = 384.
        int mapSize = (screenSize / 5) << 2; // 4/5屏宽的正方形地图
        newUrl.append("width=" + mapSize + "&height=" + mapSize + "&zoom=");
        newUrl.append(zoomLevel);

        if (resultFields[2] != null) {
            newUrl.append('&');
            newUrl.append("addr=");
            newUrl.append(resultFields[2]);
        }
        requestUrl = newUrl.toString();
        int type = textSearch ? 14 : 20;
        // Gives the request class a Context the first time one is needed.
        if (EncryptedTextRequest.isContextMissing()) {
            EncryptedTextRequest.setContext(getContext());
        }
        EncryptedTextRequest request = new EncryptedTextRequest(this,
            requestUrl, (byte) type);
        request.connect();
    }

    /**
     * Builds one row per place, with name, address (or "" when missing) and distance, and shows
     * them in a list dialog. The tapped row index reaches onClick, which calls searchPlaces with
     * it. With only one place the dialog is skipped and that place is used directly.
     */
    private final void showPoiChooser() {
        final int count = poiData.length / 6;
        if (count > 1) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(
                getContext());
            final List<String[]> arrayList = new ArrayList<String[]>();
            int i, j = 0;
            for (i = 0; i < count; i++) {
                final String[] poi = new String[3];

                poi[0] = poiData[j + 0];
                if (poiData[j + 4] != null) {
                    poi[2] = poiData[j + 4];
                }
                if (poiData[j + 3] != null) {
                    poi[1] = poiData[j + 3];
                } else {
                    poi[1] = "";
                }
                arrayList.add(poi);
                j += 6;
            }
            builder.setTitle(ImeMultiMediaActivity.strings[6]);
            ResultListAdapter adapter = new ResultListAdapter(getContext(),
                arrayList);
            builder.setAdapter(adapter, this);
            // The neutral button reports a negative which value, so onClick only hides the loading
            // dialog.
            builder.setNeutralButton(R.string.cust_word_cancel, this);
            builder.setOnCancelListener(this);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            searchPlaces(0);
        }
    }

    /**
     * Builds "micimetitle=<encoded label>&poiuid=<uid>&<map query>", encrypts it with the global
     * cipher and posts it through MediaUpload as type 15. The reply arrives in toUI message 15.
     * Missing label or uid leave their values empty.
     */
    private final void uploadShare() {
        StringBuilder msg = new StringBuilder();
        msg.append("micimetitle=");
        if(resultFields[2] != null){
            msg.append(URLEncoder.encode(resultFields[2]));
        }
        msg.append('&');
        msg.append("poiuid=");
        if(resultFields[3] != null){
            msg.append(resultFields[3]);
        }
        // Sends only the part after '?'; if mapUrl has no '?', indexOf returns -1 and the whole
        // URL is appended.
        if(mapUrl != null){
            msg.append('&');
            msg.append(mapUrl.substring(mapUrl.indexOf('?') + 1));
        }
        byte[] data = ImeGlobals.cipher.AESB64Encrypt(msg.toString()
            .getBytes());
        // Clears any earlier failure so that only this upload's result can set it.
        uploadFailed = false;
        uploadTask = new MediaUpload(this,
            (ImeMultiMediaActivity) getContext(), (byte) 15,
            data);
        if (MediaUpload.needsContext()) {
            MediaUpload.setContext(getContext());
        }
        uploadTask.connect();
    }

    /**
     * Shows the string selected by errorCode in an OK dialog; does nothing while the shared string
     * table is not loaded.
     */
    private final void showErrorMessage() {
        if (ImeMultiMediaActivity.strings == null) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(
            getContext());
        builder.setTitle(R.string.note);
        builder.setMessage(ImeMultiMediaActivity.strings[errorCode]);
        builder.setNeutralButton(R.string.cust_word_ok, null);
        builder.show();
    }

    /**
     * Re-lays the buttons out from viewHeight on every draw. Buttons 0 to 2 run right from padding
     * and share one frame; button 4 and then button 3 run left from keyPosX - padding and share a
     * second frame. For example, keyPosX 720, padding 15 and buttonWidth 88 give a left group
     * spanning 15 to 279 and right-group buttons at 529 to 617 and 617 to 705.
     */
    private final void drawButtons(final Canvas canvas) {
        int left = padding;
        // The row sits 8 * scaleX above the bottom of the visible area.
        final int bottom = (int) (viewHeight - 8 * ImeGlobals.scaleX);
        final int top = bottom - rowHeight;
        if (buttonRects[0] == null) {
            buttonRects[0] = new Rect();
        }
        buttonRects[0].left = left;
        buttonRects[0].right = left + buttonWidth;
        buttonRects[0].bottom = bottom;
        buttonRects[0].top = top;
        left += buttonWidth;

        if (buttonRects[1] == null) {
            buttonRects[1] = new Rect();
        }
        buttonRects[1].left = left;
        buttonRects[1].right = left + buttonWidth;
        buttonRects[1].bottom = bottom;
        buttonRects[1].top = top;
        left += buttonWidth;
        if (buttonRects[2] == null) {
            buttonRects[2] = new Rect();
        }
        buttonRects[2].left = left;
        buttonRects[2].right = left + buttonWidth;
        buttonRects[2].bottom = bottom;
        buttonRects[2].top = top;

        final Rect dest = new Rect();
        dest.left = buttonRects[0].left;
        dest.right = buttonRects[2].right;
        dest.top = buttonRects[2].top;
        dest.bottom = buttonRects[2].bottom;
        normalFrame.draw(canvas, dest);

        left = ImeGlobals.keyPosX - padding;
        if (buttonRects[4] == null) {
            buttonRects[4] = new Rect();
        }
        buttonRects[4].right = left;
        buttonRects[4].left = left - buttonWidth;
        buttonRects[4].bottom = bottom;
        buttonRects[4].top = top;
        left -= buttonWidth;

        if (buttonRects[3] == null) {
            buttonRects[3] = new Rect();
        }
        buttonRects[3].right = left;
        buttonRects[3].left = left - buttonWidth;
        buttonRects[3].bottom = bottom;
        buttonRects[3].top = top;

        dest.left = buttonRects[3].left;
        dest.right = buttonRects[4].right;
        normalFrame.draw(canvas, dest);

        // After onDestory the icons are gone, so only the frames are drawn.
        if (iconStrip == null) {
            return;
        }

        final Rect src = new Rect();
        final Rect iconDest = new Rect();
        for (int i = 0; i < 5; i++) {
            if (buttonRects[i].width() <= 0) {
                continue;
            }
            // The pressed highlight is inset by 8 * scaleX overall and centred slightly above the
            // button centre, at the same height as the icon.
            final int size_w = (int) (buttonRects[i].width() - 8 * ImeGlobals.scaleX);
            final int size_h = (int) (buttonRects[i].height() - 8 * ImeGlobals.scaleX);
            dest.left = buttonRects[i].centerX() - (size_w >> 1);
            dest.right = dest.left + size_w;
            int offset_y = (int) (buttonRects[i].centerY() - (2.0 / 3 * ImeGlobals.scaleX));
            dest.top = offset_y - (size_h >> 1);
            dest.bottom = dest.top + size_h;
            if (i == pressedIndex) {
                selectedFrame.draw(canvas, dest);
            }

            // Uses the same limits as hitTestButton, so a zoom button that cannot act is drawn at
            // alpha 0x99.
            if (((i == 3) && (zoomLevel <= 12))
                || ((i == 4) && (zoomLevel >= 18))) {
                paint.setAlpha(0x99);
            } else {
                paint.setAlpha(0xff);
            }

            // Selects icon cell i from the strip; the icon keeps its native size, centred on the
            // button.
            src.set(iconWidth * i, 0, (i + 1) * iconWidth,
                iconStrip.getHeight());
            iconDest.left = buttonRects[i].centerX() - (iconWidth >> 1);
            iconDest.top = offset_y - (iconStrip.getHeight() >> 1);
            iconDest.right = iconDest.left + iconWidth;
            iconDest.bottom = iconDest.top + iconStrip.getHeight();

            canvas.drawBitmap(iconStrip, src, iconDest, paint);
            // Only buttons 0, 1 and 3 get a separator, since 2 and 4 end their groups.
            if ((i != 0) && (i != 1) && (i != 3)) {
                continue;
            }

            // setColor also replaces the alpha that was set for the icon, so the separator uses
            // the color's own 0x66 alpha.
            paint.setColor(0x66434343);
            canvas.drawLine(buttonRects[i].right, dest.top,
                buttonRects[i].right, dest.bottom, paint);
            paint.setColor(0x66111111);
            dest.left = buttonRects[i].right + 1;
            dest.right = buttonRects[i].right + 1;
            dividerFrame.draw(canvas, dest);

        }

    }

    @Override
    public boolean checkMultiClick() {
        return true;
    }

    /**
     * 空方法
     */
    @Override
    public final void onFinishPicPath() {

    }

    /**
     * 空方法
     */
    @Override
    public void onCancelShare() {

    }

    /**
     * 返回多媒体信息
     * @return Intent
     */
    @Override
    public final Intent getMmIntent() {
        // Returns a send intent for the framed image file only while a map is shown, otherwise
        // null. It counts the share under 32 for start type 1 and 26 for any other type. The file
        // itself is written by onCompelet with mediaShare set.
        if (mapBitmap != null) {
            String action = Intent.ACTION_SEND;
            final Intent intent = new Intent();
            intent.setAction(action);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_STREAM, Uri
                .parse("file://" + frameFilePath));
            if (startType == 1) {
                ImeMultiMediaActivity.mmLog
                    .incrementShort(32);
            } else {
                ImeMultiMediaActivity.mmLog
                    .incrementShort(26);
            }
            return intent;
        } else {
            return null;
        }
    }

    @Override
    public final boolean isLast() {
        return true;
    }

    /**
     * Reached by cancelling the progress dialog or the place chooser: hides loading, drops a
     * pending pin reset and stops locating if a client is running.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        setLoading(false);
        if (resetLabelPending) {
            resetLabelPending = false;
        }
        toggleLocation(false);
    }

    @Override
    public final boolean onCancel() {

        return true;
    }

    /**
     * 取消上传
     */
    @Override
    public void onCancelUpload() {
        // Marks the running upload as cancelled, then reports the upload as finished to the
        // activity even when no task exists.
        if (uploadTask != null) {
            // 设置取消上传
            uploadTask.setCancelled(true);
        }
        // 上传完毕
        if (getContext() instanceof ImeMultiMediaActivity) {
            ((ImeMultiMediaActivity) getContext()).setUploadFinish();
        }
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // A non-negative value is a row of the place chooser; negative values come from its
        // neutral button.
        if (which >= 0) {
            searchPlaces(which);
        } else {
            setLoading(false);
        }
    }

    /**
     * 生成分享图片或上传地点信息
     */
    @Override
    public final String onCompelet(final int id, byte content,
                                   boolean mediaShare) {
        // With mediaShare, builds the framed image and compresses it to frameFilePath, returning
        // that path on success or null on failure; inside this branch the ternary always picks
        // frameFilePath. Without mediaShare, it counts the click, uploads the place through
        // uploadShare and returns null, and the upload result arrives in toUI message 15. Nothing
        // happens without a location.
        String filename = null;
        if (mediaShare) {
            final Bitmap bitmap = buildMapImage(mediaShare);
            if (ImeMultiMediaActivity.compressImg(
                mediaShare ? frameFilePath : mapFilePath, bitmap,
                Bitmap.CompressFormat.JPEG)) {
                filename = frameFilePath;
            }
        } else {
            if (resultFields != null) {
                lastClickId = id;
                // Clicks from rightbt are not counted here; other clicks count under 30 for start
                // type 1 and 24 otherwise.
                if ((startType == 1) && (id != R.id.rightbt)) {
                    ImeMultiMediaActivity.mmLog
                        .incrementShort(30);
                } else {
                    if (id != R.id.rightbt) {
                        ImeMultiMediaActivity.mmLog
                            .incrementShort(24);
                    }
                }
                uploadShare();
            }
        }

        return filename;
    }

    @Override
    public final void onConfigChanged(final Configuration newConfig) {
        // Takes the shorter side of the key area; for example, 720 by 1280 gives 720.
        screenSize = ImeGlobals.keyPosX < ImeGlobals.keyPosY ? (int) ImeGlobals.keyPosX
            : (int) ImeGlobals.keyPosY;
    }

    @Override
    public final void onDestory() {
        // Stops locating and hides the dialog before dropping references. The view must not be
        // drawn or touched afterwards, because onDraw and drawButtons use paint, buttonRects and
        // the frames cleared here.
        toggleLocation(false);
        setLoading(false);
        locationClient = null;
        progressDialog = null;
        titleText = null;
        actionButton = null;
        statusText = null;
        buttonRects = null;
        if (mapBitmap != null && !mapBitmap.isRecycled()) {
            mapBitmap.recycle();
        }
        mapUrl = null;
        requestUrl = null;
        resultFields = null;
        paint = null;
        searchQuery = null;
        normalFrame = null;
        selectedFrame = null;
        dividerFrame = null;
        if (pinBitmap != null && !pinBitmap.isRecycled()) {
            pinBitmap.recycle();
        }
        iconStrip = null;
        mapFilePath = null;
        poiData = null;
        latitude = null;
        longitude = null;
        selectedLabel = null;
        uploadTask = null;
        // Only asks the runtime to collect the released bitmaps; it does not force collection.
        System.gc();
    }

    @Override
    protected final void onDraw(final Canvas canvas) {
        // Clears to fully transparent so that the layout behind shows where no map is drawn.
        canvas.drawColor(0x0);
        canvas.getClipBounds(clipBounds);
        viewHeight = clipBounds.height();
        // The map centre follows the drag while the finger is down, and the pin is drawn at the
        // map centre plus its offset.
        centerX = ImeGlobals.keyPosX >> 1;
        centerY = viewHeight >> 1;
        int mapCX = centerX + dragDeltaX;
        int mapCY = centerY + dragDeltaY;
        if (mapBitmap != null) {
            canvas.drawBitmap(mapBitmap, mapCX
                - (mapBitmap.getWidth() >> 1), mapCY
                - (mapBitmap.getHeight() >> 1), null);
            paint.setColor(0xff0000ff);
            mapCX += offsetX;
            mapCY += offsetY;
            canvas.drawBitmap(pinBitmap,
                mapCX - (pinBitmap.getWidth() >> 1),
                mapCY - (pinBitmap.getHeight() >> 1), null);
            drawAddress(canvas);
        }
        drawButtons(canvas);
        // The status text and the action button are enabled only while a map bitmap exists.
        setViewState(statusText, mapBitmap != null, true);
        if (mapBitmap != null) {
            setViewState(actionButton, true, false);
        } else {
            setViewState(actionButton, false, false);
        }

        // Dialogs are opened here rather than in network callbacks, because those only set flags
        // and post a redraw.
        if (clearTextPending || uploadFailed) {
            if (clearTextPending) {
                clearTextPending = false;
                statusText.setText("");
            }
            uploadFailed = false;
            // 对话框编号由所属Activity定义
            final Activity activity = (Activity) getContext();
            activity.dismissDialog(3);
            activity.showDialog(2);
        } else {
            // The place chooser opens only on a frame without an upload failure or status clear;
            // otherwise poiLoaded waits for a later frame.
            if (poiLoaded) {
                poiLoaded = false;
                showPoiChooser();
            }

        }
        // Errors are shown last, after any chooser or upload dialog opened in the same frame.
        if (errorPending) {
            errorPending = false;
            showErrorMessage();
        }
    }

    @Override
    public final void onLocationChanged() {
        // Requests the location; the result comes back through onReceive.
        if (locationClient != null) {
            locationClient.getLocation();
        }
    }

    /*
     * 定位结果回调
     *
     * @param cities 定位结果JSON
     */
    @Override
    public final void onReceive(final String cities) {
        // Replaces resultFields on every result, so any previous label and uid are lost. Reads
        // content.point.x and content.point.y as longitude and latitude. Missing or empty values
        // log event 3 and leave nulls. Locating is then stopped and an address lookup is sent even
        // when parsing failed.
        resultFields = new String[4];
        String x = null;
        String y = null;
        try {
            JSONObject json = new JSONObject(cities);
            json = json.getJSONObject("content");
            json = json.getJSONObject("point");
            x = json.getString("x");
            y = json.getString("y");
            if ((x == null) || (y == null) || (x.length() == 0)
                || (y.length() == 0)) {
                // 出现X或Y为空时
                if (ImeGlobals.soundPlayer != null) {
                    ImeGlobals.soundPlayer
                        .logEvent(3);
                }
                x = null;
                y = null;
            }
            resultFields[0] = x;
            resultFields[1] = y;
            resultFields[2] = null;
            resultFields[3] = null;
        } catch (Exception e) {
            if (ImeGlobals.soundPlayer != null) {
                ImeGlobals.soundPlayer
                    .logEvent(3);
            }
        }
        // Stopping before the lookup keeps the client from delivering more results while the
        // request is running.
        toggleLocation(false);
        searchPlaces(-1);
    }

    @Override
    public final boolean onTouchEvent(final MotionEvent ev) {
        // Touch-down records the start point, resets the drag and hit-tests the buttons. On a
        // move, the press is cancelled and the drag is set to the total offset from the touch-down
        // point once the finger moves more than keyStyle pixels on either axis since the last
        // recorded event. On release, the pressed button acts, or else a tap or drag moves the pin
        // and triggers a new lookup.
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchDownX = x;
                touchDownY = y;
                dragDeltaX = 0;
                dragDeltaY = 0;
                hitTestButton(x, y);
                break;
            }
            default: {
                final int dx = Math.abs(lastTouchX - x);
                final int dy = Math.abs(lastTouchY - y);
                if ((dx > ImeGlobals.keyStyle)
                    || (dy > ImeGlobals.keyStyle)) {
                    pressedIndex = -1;
                    dragDeltaX = x - touchDownX;
                    dragDeltaY = y - touchDownY;
                    break;
                }
                // A move under the threshold returns without redrawing and without updating
                // lastTouchX and lastTouchY, so small steps add up until one crosses the
                // threshold.
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (pressedIndex >= 0) {
                    switch (pressedIndex) {
                        case 0: {
                            // Button 0 switches to start type 1, which opens the other screen.
                            setStartType((byte) 1);
                            break;
                        }
                        case 1: {
                            // Button 1 locates again with useGps set and returns the pin to the
                            // centre once the new label arrives.
                            useGps = true;
                            resetLabelPending = true;
                            setStartType((byte) 2);
                            break;
                        }
                        case 2: {
                            // Button 2 downloads the map again at the current URL and returns the
                            // pin to the centre.
                            if ((resultFields != null) && (mapUrl != null)) {
                                if (requestMap(false)) {
                                    offsetX = 0;
                                    offsetY = 0;
                                    setLoading(true);
                                }
                            }
                            break;
                        }
                        case 3: {
                            if ((resultFields != null)
                                && (mapBitmap != null) && (mapUrl != null)
                                && (zoomLevel > 12)) {
                                // The level changes before requestMap(true) so that the rewritten
                                // URL carries the new value.
                                zoomLevel -= 1;
                                if (requestMap(true)) {
                                    offsetX = 0;
                                    offsetY = 0;
                                    setLoading(true);
                                }
                            }
                            break;
                        }
                        case 4: {
                            if ((resultFields != null)
                                && (mapBitmap != null) && (mapUrl != null)
                                && (zoomLevel < 18)) {
                                zoomLevel += 1;
                                if (requestMap(true)) {
                                    offsetX = 0;
                                    offsetY = 0;
                                    setLoading(true);
                                }
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                } else if (mapBitmap != null) {
                    // A drag of zero means no move crossed the threshold, so the release counts as
                    // a tap.
                    if ((dragDeltaX == 0) && (dragDeltaY == 0)) {
                        final int dx = x - centerX;
                        final int dy = y - centerY;
                        // Taps are accepted only inside a square of half the map width around the
                        // view centre.
                        final int maxLength = mapBitmap.getWidth() >> 1;
                        if ((Math.abs(dx) < maxLength)
                            && (Math.abs(dy) < maxLength)) {
                            offsetX = dx;
                            offsetY = dy;
                            // A tap exactly on the centre changes nothing and sends no request.
                            if ((offsetX != 0) || (offsetY != 0)) {
                                // The label lookup will then only redraw, keeping the current
                                // image with the pin at the tapped spot.
                                moved = true;
                                searchQuery = null;
                                resultFields[2] = null;
                                // Screen y is negated because latitude grows upward.
                                updateCoordinates(offsetX, 0 - offsetY);
                                setLoading(true);
                                searchPlaces(-1);
                            }
                        }
                    } else {
                        searchQuery = null;
                        // The pin moves with the dragged map; if it leaves the half-width square
                        // it goes back to the centre and the label is cleared.
                        offsetX += dragDeltaX;
                        offsetY += dragDeltaY;
                        final int maxLength = mapBitmap.getWidth() >> 1;
                        if ((Math.abs(offsetX) >= maxLength)
                            || (Math.abs(offsetY) >= maxLength)) {
                            resultFields[2] = null;
                            offsetX = 0;
                            offsetY = 0;
                        }
                        // The x drag is negated because dragging the map right shows ground
                        // further west.
                        updateCoordinates(0 - dragDeltaX, dragDeltaY);
                        setLoading(true);
                        searchPlaces(-1);
                    }
                }
                pressedIndex = -1;
                break;
            }
        }
        // Every handled event except small moves redraws and becomes the reference for the next
        // move threshold.
        postInvalidate();
        lastTouchX = x;
        lastTouchY = y;
        return true;
    }

    /**
     * 返回数据则处理
     */
    @Override
    public final void setResultData(byte[] data, byte category) {
        // Treats the returned bytes as UTF-8 search text, which makes the next searchPlaces a
        // place search. Before any location exists, locating starts first, and onReceive then runs
        // the search; otherwise the label is dropped and the search runs near the current point. A
        // failure to start locating hides loading and schedules error 27.
        try {
            searchQuery = new String(data, "UTF-8");
            setLoading(true);
            if (resultFields == null) {
                try {
                    toggleLocation(true);
                } catch (Exception e) {
                    setLoading(false);
                    scheduleError((byte) 27);
                }
            } else {
                resultFields[2] = null;
                searchPlaces(-1);
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 总是受支持
        }
    }

    @Override
    public final void setStartType(byte type) {
        // Start type 1 sets zoom 15, counts under 28, sets its title and opens screen 26. Any
        // other type keeps a zoom level already in 12 to 18, counts under 22, sets the other
        // title, drops any search text and starts locating with the loading dialog shown.
        startType = type;
        // Cleared so that the next label reply downloads a fresh map.
        moved = false;
        if (startType == 1) {
            zoomLevel = 15;
            ImeMultiMediaActivity.mmLog
                .incrementShort(28);
            titleText.setText(ImeMultiMediaActivity.strings[3]);
            ActivityIntents.openScreen(getContext(),
                (byte) 26, null);
        } else {
            // A level outside 12 to 18, such as the initial 0, falls back to 15.
            if ((zoomLevel < 12) || (zoomLevel > 18)) {
                zoomLevel = 15;
            }
            ImeMultiMediaActivity.mmLog
                .incrementShort(22);
            titleText.setText(ImeMultiMediaActivity.strings[4]);
            searchQuery = null;
            setLoading(true);
            try {
                toggleLocation(true);
            } catch (Exception e) {
                setLoading(false);
                scheduleError((byte) 27);
            }
        }
        postInvalidate();
    }

    /**
     * 设置按钮状态
     */
    public final void setViewState(final View target, boolean enable, boolean scale) {
        // Always sets the enabled state. Only when scale is true are the colors changed: white or
        // grey text for a TextView, including a Button, or full or half alpha for an ImageButton.
        target.setEnabled(enable);
        if (!scale) {
            return;
        }
        if (target instanceof TextView) {
            ((TextView) target).setTextColor(enable ? 0xffffffff
                : 0xff66696b);
        } else if (target instanceof ImageButton) {
            ((ImageButton) target).setAlpha(enable ? 0xff : 0x80);
        }
    }

    /**
     * 返回请求处理
     */
    @Override
    public final void toUI(int message, String[] data) {
        // Dispatches on the request type. 20 is the address and map-URL reply, 14 the place
        // search, 15 the upload, and any other value is treated as the finished map download.
        // data[0] holds "true" on success and data[1] the JSON body.
        switch (message) {
            case 20: {
                boolean shared = false;
                if ((data != null) && data[0].equals("true")) {
                    shared = true;
                    try {
                        JSONObject json = new JSONObject(data[1]);
                        String url = json.getString("url");
                        String paras = json.getString("paras");
                        // The label arrives URL-encoded and may hold a "\n" that drawAddress
                        // splits into two lines.
                        resultFields[2] = json.getString("label");
                        resultFields[2] = URLDecoder
                            .decode(resultFields[2]);
                        mapUrl = url + paras;
                        if (resetLabelPending) {
                            offsetX = 0;
                            offsetY = 0;
                        }
                        // After a tap only the label changes, so the current image is kept and
                        // loading ends here; otherwise loading stays up until the map download
                        // reply.
                        if (moved) {
                            moved = false;
                            setLoading(false);
                            postInvalidate();
                        } else {
                            requestMap(false);
                        }
                    } catch (Exception e) {
                        // Any missing field in the reply is handled the same way as a failed
                        // request.
                        shared = false;
                    }
                }
                // On failure, drag and pin offsets are reset, loading is hidden and error 27 is
                // scheduled.
                if (!shared) {
                    if (ImeGlobals.soundPlayer != null) {
                        ImeGlobals.soundPlayer
                            .logEvent(2);
                    }
                    dragDeltaX = 0;
                    dragDeltaY = 0;
                    offsetX = 0;
                    offsetY = 0;
                    setLoading(false);
                    scheduleError((byte) 27);
                }
                // A pin reset request lasts for one label reply, whether it succeeded or not.
                if (resetLabelPending) {
                    resetLabelPending = false;
                }
                break;
            }
            case 14: {
                // Loading ends as soon as the reply arrives; a chosen place shows it again in
                // searchPlaces.
                setLoading(false);
                boolean failed = true;
                if ((data != null) && data[0].equals("true")) {
                    try {
                        // Search text is consumed only when the reply succeeded.
                        searchQuery = null;
                        JSONObject json = new JSONObject(data[1]);

                        JSONArray array = null;
                        poiData = null;
                        if (json != null) {
                            array = json.getJSONArray("results");
                            int length = array.length();
                            // Six slots per result; for example, 3 results fill 18 slots. Name,
                            // distance and location are required, and address and uid may be left
                            // null.
                            poiData = new String[length * 6];
                            JSONObject item;
                            JSONObject location;
                            for (int i = 0, j = 0; i < length; i++) {
                                item = (JSONObject) array.get(i);
                                poiData[j + 0] = item
                                    .getString("name");
                                poiData[j + 0] = URLDecoder
                                    .decode(poiData[j + 0]);
                                if (item.has("address")) {
                                    poiData[j + 3] = item
                                        .getString("address");
                                }
                                if (item.has("uid")) {
                                    poiData[j + 5] = item
                                        .getString("uid");
                                }
                                poiData[j + 4] = item
                                    .getString("distance_readable");
                                location = new JSONObject(item
                                    .getString("location"));
                                poiData[j + 1] = location
                                    .getString("lng");
                                poiData[j + 2] = location
                                    .getString("lat");
                                j += 6;
                            }
                            // An empty result list is reported as error 28, the same as a failed
                            // search.
                            if (length > 0) {
                                poiLoaded = true;
                                failed = false;
                                postInvalidate();
                            }
                        }
                    } catch (Exception e) {
                        // 解析失败按搜索失败处理
                    }
                }
                if (failed) {
                    if (ImeGlobals.soundPlayer != null) {
                        ImeGlobals.soundPlayer
                            .logEvent(1);
                    }
                    scheduleError((byte) 28);
                }
                break;
            }
            // Reads the downloaded file and stores the current coordinates as the map centre. If
            // the image is narrower than screenSize, it is scaled to a screenSize square and
            // mapScale keeps the ratio. For example, screenSize 480 and a 384-pixel image give a
            // 480 by 480 bitmap and mapScale 1.25.
            default: {
                boolean failed = true;
                // Cleared first so that a failed download leaves no map on screen and the action
                // button disabled.
                mapBitmap = null;
                byte[] page = null;
                if ((data != null) && data[0].equals("true")) {
                    page = FileHelper.readFile(mapFilePath, false);
                }
                if (page != null) {
                    failed = false;
                    longitude = resultFields[0];
                    latitude = resultFields[1];
                    mapBitmap = BitmapFactory.decodeByteArray(page, 0, page.length);
                    if (mapBitmap == null) {
                        failed = true;
                    } else {
                        if (mapBitmap.getWidth() < screenSize) {
                            mapScale = (float) screenSize
                                / (float) mapBitmap.getWidth();
                            mapBitmap = Bitmap.createScaledBitmap(mapBitmap,
                                screenSize, screenSize, true);
                        } else {
                            mapScale = 1.0f;
                        }
                    }
                }
                // The new image is centred on the new point, so any drag is reset.
                moved = false;
                dragDeltaX = 0;
                dragDeltaY = 0;
                // A pin still off-centre has its coordinates recomputed against the new centre and
                // the new scale.
                if ((offsetX != 0) || (offsetY != 0)) {
                    updateCoordinates(offsetX, 0 - offsetY);
                }
                if (failed) {
                    if (ImeGlobals.soundPlayer != null) {
                        ImeGlobals.soundPlayer
                            .logEvent(2);
                    }
                    scheduleError((byte) 27);
                } else {
                    postInvalidate();
                }
                setLoading(false);
                break;
            }
            // On success, a non-rightbt upload hands the response to the activity. A rightbt
            // upload builds the framed image and opens the share chooser unless the image failed
            // or the activity's uploader was cancelled. A failed image or a failed upload sets
            // uploadFailed so that onDraw swaps dialogs. The activity is told the upload finished
            // in every case.
            case 15: {
                if ((data != null) && data[0].equals("true")) {
                    if (lastClickId != R.id.rightbt) {
                        ((ImeMultiMediaActivity) getContext())
                            .setUploadResult((byte) 1, data,
                                (byte) 40);
                    } else {
                        final String filename = onCompelet(R.id.rightbt,
                            (byte) 2, true);
                        boolean cancel = false;

                        UploadTask uploader = ((ImeMultiMediaActivity) getContext()).uploader;
                        if (uploader != null) {
                            cancel = uploader.isCancelled();
                        }
                        // A cancelled upload with a built image only closes the dialog and opens
                        // no chooser.
                        if ((filename == null) || cancel) {
                            if (filename == null) {
                                uploadFailed = true;
                            }

                        } else {
                            ((ImeMultiMediaActivity) getContext())
                                .startIntentChoose(data, selectedLabel,
                                    (byte) 1, false);
                        }
                        ((Activity) getContext())
                            .dismissDialog(3);
                    }
                } else {
                    uploadFailed = true;
                    if (ImeGlobals.soundPlayer != null) {
                        ImeGlobals.soundPlayer
                            .logEvent(4);
                    }
                    ((Activity) getContext())
                        .dismissDialog(3);
                }
                if (uploadFailed) {
                    postInvalidate();
                }
                // 上传完毕
                if (getContext() instanceof ImeMultiMediaActivity) {
                    ((ImeMultiMediaActivity) getContext()).setUploadFinish();
                }
                break;
            }
        }
    }

}
