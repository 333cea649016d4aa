/*
 * Draws a voice-recording panel on a canvas and drives a small state machine held in mType: 10 is
 * idle, 11 is recording, 20 is a stopped recording, and 21 is playing it back. Touches on the
 * drawn button rects and host callbacks (onCompelet, onKeyDown, visibility changes, recorder
 * errors) all go through handleButton. handleButton calls the VoiceRecorder and then setState2,
 * which stores the timing values, re-runs layoutViews and invalidates. While recording or playing,
 * the view posts itself as a Runnable every 100 ms to poll the recorder time, rotate the dots and
 * cap recording at 60 seconds. Sending stops the recorder and hands the file to a MediaUpload
 * whose result comes back through toUI; on failure, toUI reuses run() to swap the progress dialog.
 */
package com.baidu.input.multimedia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.UiCallback;
import com.baidu.MediaUpload;
import com.baidu.input.ImeMultiMediaActivity;
import com.baidu.input.R;
import com.baidu.input.pub.ImeGlobals;

import java.io.File;

import static com.baidu.input.ImeMultiMediaActivity.mmLog;
import static com.baidu.input.ImeMultiMediaActivity.strings;

/**
 * The same instance is both the 100 ms tick and the deferred upload-failure task, so every
 * removeCallbacks(this) cancels both.
 */
public final class SoundRecordView
extends View implements DialogInterface.OnClickListener, UiCallback, MediaCallback, VoiceRecorder.ErrorCallback, Runnable {
    private Context mContext;
    private Paint textPaint = new Paint();
//资源
    private Bitmap dotBitmap;
    private Bitmap circleBitmap;
    private NinePatch backgroundPatch;
    /**
     * Rotation for the dot bitmap; run() advances it each tick, and drawBackground applies it only
     * in states 11 and 21.
     */
    private Matrix mMatrix;
    private Paint bitmapPaint;
    private NinePatch progressFill;
    private NinePatch progressBackground;
    private NinePatch buttonPatch;
//框
    private int offsetY = 200;
    private int viewWidth;
    private int viewHeight;
    private Rect mainRect = new Rect();
    private Rect timeRect = new Rect();
    private Rect progressRect = new Rect();
    private Rect progressFillRect = new Rect();
    private Rect primaryButtonRect = new Rect();
    private Rect secondaryButtonRect = new Rect();
//按钮
    private Button primaryButton;
    private Button sendButton;
//Text
    private TextView statusText;
    /**
     * Height of the background bitmap, used as mainRect's height unless it is smaller than the
     * nine-patch width.
     */
    private int backgroundHeight;
    /**
     * Base width of mainRect, picked from three scale bands in initResources before
     * ImeGlobals.capsState is added.
     */
    private int barWidth;
    /**
     * Tick counter kept in 0..19 by run(); it is reset to 0 before recording or playback starts.
     */
    private int rotateStep;
    /**
     * Font metrics measured once at the button text size; drawCenteredText uses them for every
     * text size it draws.
     */
    private int textAscent;
    private int textHeight;
    private int paddingX;
//size
    private int titleTextSize;
    private int hintTextSize;
    private int buttonTextSize;
//other
    private byte startType;
    private String titleText;
    private int mType;
    private int lastClickId;
    /**
     * Milliseconds: the running record time in state 11, the final length in 20, and the total
     * length for the progress bar in 21.
     */
    private int duration;
    private int recordSeconds;
    /**
     * Size of the recorded file in KB, carried into state 20 so it can be restored after playback.
     */
    private int recordedKb;
    private int playedMs;
    /**
     * Mirrors sendButton's enabled flag; onCompelet ignores clicks on the send button while this
     * is false.
     */
    private boolean sendEnabled;
    /**
     * Stays false until the first touch release or the first recording start; while false and
     * startType is 1, onDraw shows the title hint.
     */
    private boolean introShown;
    /**
     * Set by toUI on upload failure so that the next run() only swaps dialogs and skips the tick
     * work.
     */
    private boolean uploadPending;
    private VoiceRecorder recorder;
    private MediaUpload uploader;

    /**
     * contentView must contain mm_left_button, rightbt and primary_option. The view starts in
     * state 10 (set by initResources) with sending disabled.
     */
    public SoundRecordView(Context context, View contentView, byte inputType, String description) {
        super(context);
        sendEnabled = false;
        introShown = false;
        this.mContext = context;
        primaryButton = (Button) contentView.findViewById(R.id.mm_left_button);
        primaryButton.setVisibility(View.VISIBLE);
        primaryButton.setText(strings[29]);

        sendButton = (Button) contentView.findViewById(R.id.rightbt);
        setViewState(sendButton, false, false);
        sendEnabled = false;

        statusText = (TextView)contentView.findViewById(R.id.primary_option);//头文本
        statusText.setText(strings[39]);

        startType = inputType;
        titleText = description;
        paddingX = (int)(5.5 * ImeGlobals.scaleX);
        hintTextSize = (int)(18 * ImeGlobals.scaleX);
        initResources();
    }

    /**
     * In states 10 and 11 this shows whole seconds padded to two digits: 7300 ms shows 07 and
     * 12000 shows 12. State 20 shows at least 1 second. State 21 draws only the progress bar,
     * since timeText stays null there and drawCenteredText skips null.
     */
    private void drawTimeText(Canvas canvas) {
        textPaint.setTextSize(titleTextSize);
        String timeText = null;
        if (10 == mType || 11 == mType) {
            recordSeconds = duration / 1000;
            String timeText1 = ((recordSeconds < 10) ? ("0" + recordSeconds) : String.valueOf(recordSeconds)) ;
            timeText = strings[58] + timeText1 + strings[59];
        } else if (20 == mType) {
            long duration1 = duration / 1000;
            if (duration1 == 0) duration1 = 1;
            timeText = strings[55] + duration1 + "S";
        } else if (21 == mType) {
            int width1  = progressRect.width();
            progressBackground.draw(canvas, progressRect);
            int delta = 0;
            if (duration > 0) {
                 // Fill width is proportional to progress; for example, 3000 of 6000 ms on a 200
                 // px bar gives 100 px. Fills of 10 px or less are not drawn.
                 delta = playedMs * width1 / duration;
            }
            if (delta > 10) {
                progressFillRect.left = progressRect.left;
                progressFillRect.top = progressRect.top;
                progressFillRect.right = progressRect.left + delta;
                progressFillRect.bottom = progressRect.bottom;
                progressFill.draw(canvas, progressFillRect);
                return;
            }
        }
        drawCenteredText(canvas, timeText, timeRect.left, timeRect.top, timeRect.right, timeRect.bottom);
    }

    /**
     * Draws titleText centred horizontally, saving and restoring the paint colour and size and
     * resetting alignment to LEFT, which the other text drawing relies on.
     */
    private void drawHint(Canvas canvas) {
        if (mainRect != null)
        {
            int newColor = 0;
            int saveColor = textPaint.getColor();
            float saveSize = textPaint.getTextSize();
            textPaint.setTextAlign(Paint.Align.CENTER);
            newColor = 0xff797777;
            textPaint.setColor(newColor);
            textPaint.setTextSize(this.hintTextSize);
            int textY = 0;
            if (!ImeGlobals.isLocked) {
                // Unlocked layout: the text size is a tenth of mainRect's height. For a height of
                // 200 that is a size of 20 with the baseline at top+40+10 = top+50.
                int bodyHeight3 = mainRect.height() * 2 / 5;
                textPaint.setTextSize(bodyHeight3 / 4f);
                float textBlockBottom = mainRect.top + bodyHeight3 / 2f;
                textY = (int)(textBlockBottom + textPaint.getTextSize() / 2f);
            }
            else {
                int textHeight = (int) (textPaint.getTextSize() / 2f * ImeGlobals.scaleX);
                int newcenter = mainRect.top / 2;
                textY = newcenter + textHeight;
            }
            canvas.drawText(titleText, getWidth() / 2, textY, textPaint);
            textPaint.setTextSize(saveSize);
            textPaint.setColor(saveColor);
            textPaint.setTextAlign(Paint.Align.LEFT);
        }
    }

    /**
     * Labels by state: 10 uses strings[29], 11 uses strings[54], 20 uses strings[56] plus
     * strings[57], and 21 uses strings[54] plus strings[57]. layoutViews empties the rects below
     * state 20, so nothing is drawn for 10 and 11.
     */
    private void drawButtons(Canvas canvas) {

        String primaryText = strings[54];
        String secondaryText = null;
        if (10 == mType) {
            primaryText = strings[29];
        }
        else if (11 != mType) {
            if (20 == mType) {
                primaryText = strings[56];
            }
            secondaryText = strings[57] ;
        }
        textPaint.setTextSize(buttonTextSize);
        if (primaryText != null && !primaryButtonRect.isEmpty()) {
            buttonPatch.draw(canvas, primaryButtonRect);
            drawCenteredText(canvas, primaryText, primaryButtonRect.left, primaryButtonRect.top, primaryButtonRect.right, primaryButtonRect.bottom);
        }
        if (secondaryText != null && !primaryButtonRect.isEmpty()) {
            buttonPatch.draw(canvas, secondaryButtonRect);
            drawCenteredText(canvas, secondaryText, secondaryButtonRect.left, secondaryButtonRect.top, secondaryButtonRect.right, secondaryButtonRect.bottom);
        }
    }

    /**
     * Centres the clock bitmap in mainRect and draws one dot inset by paddingX from each of its
     * sides.
     */
    private void drawBackground(Canvas canvas) {
        backgroundPatch.draw(canvas, mainRect);
        if (circleBitmap == null) {
            return;
        }
        int circleWidth = circleBitmap.getWidth();
        int circleHeight = circleBitmap.getHeight();        //小时钟
        int leftX = mainRect.centerX() - circleWidth / 2;
        int topY = mainRect.centerY() - circleHeight / 2;       //小时钟的坐标x,y
        canvas.drawBitmap(circleBitmap, leftX, topY, null);

        int startX = leftX + paddingX;
        int dotTopY = mainRect.centerY() - dotBitmap.getHeight() / 2 - (int) ( 1 * ImeGlobals.scaleX); //点
        // Places the right dot so its right edge sits paddingX inside the clock's right edge,
        // mirroring the left dot.
        int rightX = startX + circleBitmap.getWidth() - dotBitmap.getWidth() - (paddingX * 2);
        if (21 != mType && 11 != mType) {
            canvas.drawBitmap(dotBitmap, startX, dotTopY, null);
            canvas.drawBitmap(dotBitmap, rightX, dotTopY, null);
        } else {
            // 录音或播放时绘制旋转的点
            canvas.save();
            // Translating first makes mMatrix rotate each dot about its own centre rather than the
            // canvas origin.
            canvas.translate(startX, dotTopY);
            canvas.drawBitmap(dotBitmap, mMatrix, bitmapPaint);
            canvas.restore();
            canvas.save();
            canvas.translate(rightX, dotTopY);
            canvas.drawBitmap(dotBitmap, mMatrix, bitmapPaint);
            canvas.restore();
        }
    }

    /**
     * Rounds to the nearest pixel; 11 dp at density 1.5 gives 16.5+0.5 = 17.
     */
    private int dpToPx(final Context context, final float dp)
    {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * mType is set before layoutViews because the layout depends on the state. Layout runs only
     * once onSizeChanged has supplied a size. Meaning of params: state 11 takes elapsed ms, state
     * 20 needs both duration and KB, and state 21 takes played ms while leaving duration as the
     * total.
     */
    private void setState2(int type, boolean updateLayout, int... params) {
        mType = type;
        if (updateLayout && viewWidth != 0 && viewHeight != 0) {
            layoutViews();
        }
        switch (type) {
            case 10:
                duration = 0;
                recordedKb = 0;
                break;
            case 11:
                duration = params[0];
                playedMs = duration;
                break;
            case 20:
                duration = params[0];
                recordedKb = params[1];
                break;
            case 21:
                playedMs = params[0];
                break;
            default:
                break;
        }
        invalidate();
    }

    /**
     * Centres the text horizontally only if it fits; otherwise it starts at leftX. The baseline
     * comes from textHeight minus the negative ascent: top 100, bottom 140, height 20 and ascent
     * -16 give (240-20)/2+16 = 126.
     */
    private void drawCenteredText(Canvas canvas, String buttonText, int leftX, int topY, int rightX, int bottomY) {
        if (buttonText != null) {
            float textWidth = textPaint.measureText(buttonText);
            int posX = leftX;
            if (rightX - leftX > textWidth) {
                posX = (int) (leftX + rightX - textWidth) / 2;
            }
            int posY = topY;
            if (bottomY - topY >= textHeight) {
                posY = (bottomY + topY - textHeight) / 2 - textAscent;
            } else {
                posY  -= textAscent;
            }
            canvas.drawText(buttonText, posX, posY, textPaint);
        }
    }

    /**
     * Index 0 is the primary button and advances 10→11→20→21→20. Index 1 is the secondary button
     * and restarts recording from state 20 or 21.
     */
    private void handleButton(int index) {
        switch (index) {
            case 0:
                if (10 == mType) {   //开始录制
                    // If the recorder fails to start, the state and labels are left untouched.
                    if (!prepareRecorder()) {
                        return;
                    }
                    if (introShown == false) {
                        introShown = true;
                        invalidate();
                    }
                    statusText.setText(strings[53]);
                    // Starts the 100 ms tick immediately.
                    postDelayed(this, 0);
                    primaryButton.setText(strings[54]);
                    setViewState(sendButton, false, false);
                    sendEnabled = false;
                    setState2( 11, true, 0);
                } else if (11 == mType) {//录音停止
                    // The elapsed time is read before stopping, because it becomes the duration
                    // for state 20.
                    int time = recorder.getRecordTime();
                    removeCallbacks(this);
                    recorder.stopRecording();
                    if (recorder.isValidRecording()) {
                        statusText.setText(strings[24]);
                        primaryButton.setText(strings[9] );
                        setViewState(sendButton, true, false);               //可以点击
                        sendEnabled = true;
                        // File size uses integer KB, so a 5000-byte file gives 4.
                        setState2(20,true,time,(int) (new File(recorder.getFilePath()).length() / 1024));
                    } else {
                        mType = 10;
                        statusText.setText(strings[39]);
                        primaryButton.setText(strings[29]);
                        setViewState(sendButton, false, false);
                        sendEnabled = false;
                        setState2( 10, true, 0);
                        Toast.makeText(getContext(), strings[38], Toast.LENGTH_SHORT).show();
                    }
                }else if (20 == mType) {//开始放音
                    postDelayed(this, 0);
                    // Resetting the step makes playback start with the dots unrotated.
                    rotateStep = 0;
                    statusText.setText(strings[52]);
                    recorder.play();
                    setState2( 21, true, 0);
                } else if (21 == mType) {//放音结束
                    removeCallbacks(this);
                    primaryButton.setText(strings[9]);
                    setViewState(sendButton, true, false);
                    sendEnabled = true;
                    statusText.setText(strings[24]);
                    recorder.stopPlayback();
                    // Returns to state 20 with the duration and size saved when recording stopped.
                    setState2( 20, true, duration, recordedKb);
                }
                break;
            // In state 21 the playback tick is still posted and simply continues into state 11,
            // which is why a new tick is posted only from state 20.
            case 1:  //重新录音
                if (20 != mType && 21 == mType) {
                    recorder.stopPlayback();
                }
                if (!prepareRecorder())
                    return;
                statusText.setText(strings[53]);
                primaryButton.setText(strings[54]);
                setViewState(sendButton, false, false);
                sendEnabled = false;

                if (21 != mType) {
                    postDelayed(this, 0);
                }
                setState2( 11, true, 0);
                break;
        }
    }

//画图相关
    private Rect shiftRect(Rect rect) {
        int leftX = rect.left;
        int rightX = rect.right;
        int topY = rect.top + this.offsetY; //offset会被重新计算
        int bottomY = rect.bottom + this.offsetY;
        Rect result = new Rect(leftX, topY, rightX, bottomY);
        return result;
    }

    /**
     * Decodes the bitmaps, builds the nine-patches from their embedded chunks, measures the text
     * metrics at the button size and sets the initial state to 10.
     */
    private void initResources() {
        Resources resources = getResources();
        Bitmap ninePatch = BitmapFactory.decodeResource(resources, R.drawable.record_voice_bg);
        this.backgroundPatch = new NinePatch(ninePatch, ninePatch.getNinePatchChunk(), null);   //背景九宫格

        this.dotBitmap = BitmapFactory.decodeResource(resources, R.drawable.dot);                   //点
        this.circleBitmap = BitmapFactory.decodeResource(resources, R.drawable.clock);          //框
        // For example, scaleX 1.5 gives 363, 1.0 gives 220 and 0.75 gives 135.
        if (ImeGlobals.scaleX > 1.25) {
            this.barWidth = (int)(242 * ImeGlobals.scaleX);
        } else if(ImeGlobals.scaleX > 0.85) {
            this.barWidth = (int)(220 * ImeGlobals.scaleX);
        } else {
            this.barWidth = (int)(180 * ImeGlobals.scaleX);
        }
        this.backgroundHeight = ninePatch.getHeight();

        this.mMatrix = new Matrix();
        mMatrix.setRotate(0,dotBitmap.getWidth() >> 1, dotBitmap.getHeight() >> 1);
        this.bitmapPaint = new Paint();
        bitmapPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Bitmap progressIndicator = BitmapFactory.decodeResource(resources, R.drawable.record_progressbar_indicator);
        this.progressFill = new NinePatch(progressIndicator, progressIndicator.getNinePatchChunk(), null);
        Bitmap progressBackgroundImage = BitmapFactory.decodeResource(resources, R.drawable.record_progressbar_line);
        this.progressBackground = new NinePatch(progressBackgroundImage, progressBackgroundImage.getNinePatchChunk(), null);
        Bitmap buttonBackground = BitmapFactory.decodeResource(resources, R.drawable.record_btn_bg);
        this.buttonPatch = new NinePatch(buttonBackground, buttonBackground.getNinePatchChunk(), null);
        this.textPaint.setTextAlign(Paint.Align.LEFT);
        this.titleTextSize = (int)(20 * ImeGlobals.scaleX);
        this.buttonTextSize = (int)(15 * ImeGlobals.scaleX);
        this.textPaint.setTextSize(buttonTextSize);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setColor(0xee404040);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        this.textHeight = (int) Math.ceil(metrics.descent - metrics.top);
        this.textAscent = (int) metrics.ascent;

        mType = 10;
    }

    /**
     * Lays mainRect at the top, centred horizontally, with the time row below it, buttons only in
     * states above 19 and the progress bar only in state 21. Everything is then shifted by
     * offsetY. An unlocked keyboard uses the short pattern, which puts the buttons beside the
     * panel instead of below.
     */
    private void layoutViews() {
        Context context = this.getContext();
        int minHorizontalWidth = (int)(110 * ImeGlobals.scaleX);
        if (!ImeGlobals.isLocked) {
            minHorizontalWidth = (int)(100 * ImeGlobals.scaleX);
        }

        int timeTextHeight = (int)(38 * ImeGlobals.scaleX);
        int recordWidth = this.barWidth + ImeGlobals.capsState;
        int recordTop = backgroundHeight;

        // Keeps mainRect at least 10 px taller than the background nine-patch is wide.
        if (recordTop < backgroundPatch.getWidth()) {
            recordTop = backgroundPatch.getWidth() + 10;
        }
        boolean shortPattern = (!ImeGlobals.isLocked );

        if (shortPattern)
            dpToPx(context,40);

        // Centres horizontally; a 720 px view with a 400 px panel gives left = 160.
        int recordLeft = (viewWidth - recordWidth) >> 1;
        this.mainRect.set(recordLeft, 0, recordLeft + recordWidth, 0 + recordTop);
        int bottom = this.mainRect.bottom;
        // In the short pattern for states 20 and 21, timeRect is set further down with a narrower
        // width.
        if (!shortPattern || mType < 19) {
            int timeRectWidth = this.mainRect.width() - dpToPx(context, 8);
            int timeTextX = this.mainRect.centerX() - timeRectWidth / 2;
            this.timeRect.set(timeTextX, bottom, timeTextX + timeRectWidth, bottom + timeTextHeight);
        }

        // Short pattern example: a view height of 600, panel height of 200 and row height of 38
        // give (600-238)/2 = 181. The tall pattern also reserves a second row for buttons and
        // lifts the block by 20*scaleX.
        this.offsetY = ((shortPattern) ? (this.viewHeight - (bottom + timeTextHeight - this.mainRect.top)): (this.viewHeight - (bottom + timeTextHeight + timeTextHeight - this.mainRect.top)));
        this.offsetY = ((shortPattern) ? (this.offsetY >> 1) : ((this.offsetY >> 1) - (int)(20 * ImeGlobals.scaleX)));
        if (this.mType > 19) {
            Rect rightRect;
            int buttonX;
            int buttonDy;
            if (shortPattern) {
                // The primary button begins four fifths of its width left of mainRect. The gap
                // puts the secondary button one fifth of a width inside mainRect's right edge, on
                // the same row as the time text.
                int correct = minHorizontalWidth * 4/ 5;
                rightRect = this.timeRect;
                int textWidth = this.mainRect.width() - (minHorizontalWidth) * 2/ 5 - (dpToPx(context, 5) * 2);
                int textX = this.mainRect.centerX() - textWidth / 2;
                rightRect.set(textX, bottom, textX + textWidth, bottom + timeTextHeight);
                buttonX = this.mainRect.left - correct;
                buttonDy = this.mainRect.width() - (minHorizontalWidth) * 2/ 5;
            } else {
                // Tall pattern: two buttons with an 11 dp gap are centred horizontally in a row
                // below the time text.
                buttonDy = dpToPx(context,11);
                buttonX = (this.viewWidth - minHorizontalWidth * 2 - buttonDy) >> 1;

                bottom = (int) (bottom + timeTextHeight + 10 * ImeGlobals.scaleX);
            }
            this.primaryButtonRect.set(buttonX, bottom, buttonX + minHorizontalWidth, bottom + timeTextHeight);
            buttonX = this.primaryButtonRect.right + buttonDy;
            this.secondaryButtonRect.set(buttonX, bottom, buttonX + minHorizontalWidth, bottom + timeTextHeight);
        } else {
            this.secondaryButtonRect.setEmpty();
            this.primaryButtonRect.setEmpty();
        }
        if (21 == this.mType) {
            // The progress bar is 8*scaleX tall, as wide as the clock, and centred 50*scaleX below
            // the panel centre.
            int correct = (int)(8 * ImeGlobals.scaleX) >> 1;
            this.progressRect.top = (int) (this.mainRect.centerY() - correct + 50 * ImeGlobals.scaleX);
            this.progressRect.bottom = (int) (this.mainRect.centerY() + correct + 50 * ImeGlobals.scaleX);
            this.progressRect.left = (this.mainRect.centerX() - this.circleBitmap.getWidth() / 2);
            this.progressRect.right = (this.mainRect.centerX() + this.circleBitmap.getWidth() / 2);
        }
        this.mainRect = shiftRect(this.mainRect);
        this.timeRect = shiftRect(this.timeRect);
        this.primaryButtonRect = shiftRect(this.primaryButtonRect);
        this.secondaryButtonRect = shiftRect(this.secondaryButtonRect);
        this.progressRect = shiftRect(this.progressRect);
        // If the time row would come within 10 px of the bottom, it and the buttons are lifted; a
        // bottom of 595 in a 600 px view moves up by 5.
        if (shortPattern)
        {
            if (this.timeRect.bottom >= this.viewHeight - 10)
            {
                int tempHeight = -(this.timeRect.bottom - this.viewHeight + 10);
                this.timeRect.offset(0, tempHeight);
                this.primaryButtonRect.offset(0, tempHeight);
                this.secondaryButtonRect.offset(0, tempHeight);
            }
            if (this.primaryButtonRect.right > this.mainRect.left)
            {
                // Pushes the primary button left and the secondary button right by the same
                // overlap, so the two stay symmetric around the panel.
                int tempOffset = this.primaryButtonRect.right - this.mainRect.left;
                this.primaryButtonRect.offset(0 - tempOffset, 0);
                this.secondaryButtonRect.offset(tempOffset, 0);
            }
        }
    }

    /**
     * Creates the recorder once and registers this view for its errors. The startRecording result
     * tells callers whether to change state.
     */
    private boolean prepareRecorder() {
        rotateStep = 0;
        if (recorder == null) {
            recorder = new VoiceRecorder(getContext());
            recorder.setErrorCallback(this);
        }
        return recorder.startRecording(0, null);
    }

    /**
     * Stops whatever is active. A valid recording opens dialog 3, is counted in mmLog unless the
     * send button triggered it, and is uploaded; the answer arrives in toUI. An invalid recording
     * resets to state 10 with a toast.
     */
    private final void stopAndUpload() {
        removeCallbacks(this);
        if (21 == mType) {
            recorder.stopPlayback();
        }  else if (11 == mType) {
            recorder.stopRecording();
        }
        if (recorder.isValidRecording()) {
            if (21 == mType)
                handleButton(0);
            ((Activity) getContext()).showDialog(3);
            if (lastClickId != R.id.rightbt){
                mmLog.incrementShort(50);
            }

            // The upload is given this view as its callback and the recorder's file path.
            uploader = new MediaUpload(this, (ImeMultiMediaActivity)getContext(), (byte) 17, recorder.getFilePath(), false);
            if (MediaUpload.isContextMissing())
                MediaUpload.setContext(getContext());
            uploader.connect();
        } else {
            mType = 10;
            statusText.setText(strings[39]);
            primaryButton.setText(strings[29]);
            setViewState(sendButton, false, false);
            sendEnabled = false;
            setState2(10 , true, 0);
            Toast.makeText(getContext(), strings[38], Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * OK calls back into onClick, which finishes the activity; Cancel only dismisses.
     */
    private void showExitConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(ImeGlobals.skinPath);
        builder.setMessage(strings[72]);
        builder.setPositiveButton(mContext.getString(R.string.ok), this);
        builder.setNegativeButton(mContext.getString(R.string.cancel), null);
        builder.create().show();
    }

    @Override
    public boolean checkMultiClick() {
        // True only while a stopped recording is ready.
        return mType == 20;
    }

    @Override
    public final Intent getMmIntent() {
        // Counts the event and returns a plain-text ACTION_SEND intent only when the recording is
        // valid; otherwise returns null.
        if (recorder.isValidRecording()) {
            mmLog.incrementShort(52);
            Intent stopIntent = new Intent();
            stopIntent.setAction(Intent.ACTION_SEND);
            stopIntent.setType("text/plain");
            return stopIntent;
        }
        return null;
    }

    @Override
    public final boolean isLast() {
        // True in states 20 and 21; onCompelet then uploads instead of advancing.
        return 11 != mType && 10 != mType;
    }

    @Override
    public final boolean onCancel() {
        // Stops the tick and deletes the recorder; the next prepareRecorder builds a new one.
        removeCallbacks(this);
        if (recorder != null) {
            recorder.delete();
            recorder = null;
        }
        return true;
    }
    @Override
    public void onCancelShare() {
    }
    @Override
    public final void onCancelUpload() {
        // Marks any running upload as aborted and tells the activity the upload is over.
        if (uploader != null)
            uploader.setAborted(true);
        if (getContext() instanceof ImeMultiMediaActivity)
            ((ImeMultiMediaActivity)getContext()).setUploadFinish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            ((Activity) mContext).finish();
        }
    }

    @Override
    public final String onCompelet(int id, byte isTextViewOrEtVisible, boolean isEmoji) {
        // Stored so that stopAndUpload and toUI can tell whether the send button started the
        // upload.
        lastClickId = id;
        if (R.id.rightbt == id && !sendEnabled){
            return null;     //发送按钮不可用
        }
        // In states 10 and 11 this advances (starting or stopping recording); in states 20 and 21
        // it sends. It returns null on every path.
        if (isLast()) {
            stopAndUpload();
            return null;
        } else {
            handleButton(0);
            return null;
        }
    }

    @Override
    public final void onConfigChanged(Configuration newConfig) {
    }

    @Override
    public final void onDestory() {
        // Cancels the tick, recycles the two bitmaps and nulls the fields; drawing or touching the
        // view after this would dereference nulls.
        removeCallbacks(this);
        if (dotBitmap != null && !dotBitmap.isRecycled()) {
            dotBitmap.recycle();
        }
        if (circleBitmap != null && !circleBitmap.isRecycled()) {
            circleBitmap.recycle();
        }
        this.textPaint = null;
        this.mainRect = null;
        this.backgroundPatch = null;
        this.circleBitmap = null;
        this.mMatrix = null;
        this.bitmapPaint = null;
        this.timeRect = null;
        this.progressRect = null;
        this.progressFillRect = null;
        this.progressFill = null;
        this.progressBackground = null;
        this.primaryButtonRect = null;
        this.secondaryButtonRect = null;
        this.buttonPatch = null;
        this.primaryButton = null;
        this.sendButton = null;
        this.statusText = null;
        this.recorder = null;
        this.uploader = null;
        System.gc();
    }

    @Override
    public final void onDetachedFromWindow() {
        this.removeCallbacks(this);
        super.onDetachedFromWindow();
        // Deleting the recorder here as well means no recording or playback outlives the view.
        if (recorder != null) {
            recorder.delete();
            recorder = null;
        }
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // The hint is drawn last so it sits over the panel.
        drawBackground(canvas);
        drawTimeText(canvas);
        drawButtons(canvas);
        if (!introShown && startType == 1) {
            if (titleText != null && titleText.trim().length() > 0)
                drawHint(canvas);
        }
    }

    @Override
    public final void onError(int id) {
        // A playback error returns to state 20. A recording error discards progress and resets to
        // state 10; the extra 0 parameter is ignored in state 10.
        if (21 == mType) {
            handleButton(0);
            Toast.makeText(this.getContext(), strings[26], Toast.LENGTH_SHORT).show();
        } else if (11 == mType) {
            removeCallbacks(this);
            statusText.setText(strings[39]);
            primaryButton.setText(strings[29]);
            setViewState(sendButton, false, false);
            sendEnabled = false;
            recorder.stopRecording();
            setState2( 10, true, 0, 0);
            Toast.makeText(this.getContext(), strings[25], Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFinishPicPath() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While recording, any key asks for exit confirmation and consumes the event.
        if (mType == 11 && strings != null) {
            showExitConfirm();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // These sizes also unblock setState2's layout guard.
        this.viewWidth = w;
        this.viewHeight = h;
        layoutViews();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every event but acts only on ACTION_UP.
        if ((event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_UP)
            return true;
        // The first release only dismisses the hint.
        if (introShown == false) {
            introShown = true;
            invalidate();
            return true;
        }
        int buttonID = -1;
        int x = (int)event.getX();
        int y = (int)event.getY();
        // The primary rect is empty below state 20, so touches then trigger nothing.
        if (primaryButtonRect.contains(x, y))
            buttonID = 0;
        else if (mType > 19 && secondaryButtonRect.contains(x, y))
            buttonID = 1;
        if (buttonID >= 0)
            handleButton(buttonID);
        return true;
    }

    @Override
    protected final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // 8 and 4 are View.GONE and View.INVISIBLE. handleButton(0) stops recording (to 20 or 10)
        // or stops playback (to 20).
        if ((8 == visibility || 4 == visibility) &&
            (21 == mType || 11 == mType) &&
            recorder != null)
        	// 如果在播放或录音的时候最上层View被覆盖了 则停止
            handleButton(0);
    }

    @Override
    public final void run() {
        // On upload failure this replaces dialog 3 with dialog 2 and does no tick work.
        if (uploadPending) {
            ((Activity) getContext()).dismissDialog(3);
            ((Activity) getContext()).showDialog(2);
            uploadPending = false;
            return;
        }
        int time = recorder.getRecordTime();
        rotateStep++;
        // 20 steps of 18 degrees make one full turn every 2 seconds at 100 ms per tick.
        rotateStep = rotateStep % 20;       //时钟
        this.mMatrix.setRotate(rotateStep * (360 / 20), dotBitmap.getWidth() / 2f, dotBitmap.getHeight() / 2f);
        if (21 == mType) {
            // At the end of playback the bar first jumps to full for one tick. For a duration of
            // 5000, a time of 5100 with playedMs 4900 sets playedMs to 5000, and the next tick
            // returns to state 20.
            if ((time == 0 && playedMs > time) || time >= duration) {
                if (playedMs < duration) {
                    setState2(21,false, duration);
                } else {
                    removeCallbacks(this);  //播完了
                    handleButton(0);
                    return;
                }
            } else {
                // A time of 0 becomes 1, so it is not mistaken for the end case above on the next
                // tick.
                if (time == 0)
                    time = 1;
                playedMs = time;
                setState2( 21, false, time);
            }
            postDelayed(this, 100);
            return;
        } else if (11 == mType) {
            // Recording is capped at 60000 ms; past that it stops just as a manual stop does, with
            // an extra toast.
            if (time < 60 * 1000) {
                postDelayed(this, 100);
                setState2(11, false,time);
                return;
            }
            else {
                removeCallbacks(this);
                statusText.setText(strings[24]);
                primaryButton.setText(strings[9]);
                setViewState(sendButton, true, false);
                sendEnabled = true;
                recorder.stopRecording();
                setState2( 20,true,time,(int) (new File(recorder.getFilePath()).length() / 1024));
                Toast.makeText(getContext(), strings[10], Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public final void setResultData(byte[] resultData, byte subType) {
    }

    @Override
    public final void setStartType(byte startType) {
    }

    /**
     * Alpha changes only for ImageButtons and only when setAlpha is true; every call in this class
     * passes false.
     */
    public final void setViewState(View button, boolean newState, boolean setAlpha) {
        button.setEnabled(newState);
        if (!setAlpha)
            return;
        if (button instanceof ImageButton) ((ImageButton) button).setAlpha(newState ? 255 : 128);
    }

    @Override
    public final void toUI(int action, String[] data) {
        // Success means at least two entries with "true" first. For a send-button upload, it
        // closes dialog 3 and opens the chooser; otherwise the result goes to the activity.
        if (data != null && data.length > 1 && data[0].equals("true")) {
            if (lastClickId == R.id.rightbt) {
                ((Activity) getContext()).dismissDialog(3);
                ((ImeMultiMediaActivity)getContext()).startIntentChoose(data, null, (byte) 3, false);
            } else {
                ((ImeMultiMediaActivity)getContext()).setUploadResult((byte) 1, data, (byte) 42);
            }
        } else {
            if (ImeGlobals.soundPlayer != null)
                ImeGlobals.soundPlayer.logEvent(10);
            // The dialog swap is deferred to run() through the view's message queue.
            uploadPending = true;
            postDelayed(this, 0);
        }
        // The activity is told the upload finished whether it succeeded or failed.
        if (getContext() instanceof ImeMultiMediaActivity)
            ((ImeMultiMediaActivity)getContext()).setUploadFinish();
    }
}
