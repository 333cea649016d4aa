/*
 * Hosts one multimedia capture screen whose kind comes from the type byte in the launching intent.
 * onCreate either shows a two-item choice dialog (types 1 and 2) or builds the layout and media
 * view at once (types 3 to 6). Clicks go through onClick to the MediaCallback view, to an
 * UploadTask or to dialogs from onCreateDialog. Results leave as a com.baidu.input.mm broadcast
 * whose result extra is 0 for a blank exit or the content type otherwise, and the screen then
 * finishes. The static loginPending flag must be set before any child activity starts, or onStop
 * closes the screen.
 */
package com.baidu.input;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.SectionParser;
import com.baidu.NetworkRequest;
import com.baidu.StatLogRequest;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.multimedia.ActionLog;
import com.baidu.input.multimedia.GeoLocateView;
import com.baidu.input.multimedia.MediaCallback;
import com.baidu.input.multimedia.PickImageView;
import com.baidu.input.multimedia.SoundRecordView;
import com.baidu.input.multimedia.UploadTask;
import com.baidu.input.multimedia.graffiti.GrafView;
import com.baidu.input.multimedia.qrcode.QRCodeView;
import com.baidu.input.pub.ActivityIntents;
import com.baidu.input.pub.ConfigStore;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;
import com.baidu.util.AccountLoginHelper;
import com.baidu.util.ImageSource;
import com.baidu.util.account.AccountStore;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public final class ImeMultiMediaActivity extends Activity
    implements DialogInterface.OnCancelListener,
        DialogInterface.OnClickListener, View.OnClickListener {

    /**
     * Counter store created once by initMMLog and shared by every instance. setupLayout bumps a
     * per-type counter in it and onDestroy flushes it, so initMMLog must have run before either.
     */
    public static ConfigStore mmLog = null;

    /**
     * Set by onConfigurationChanged, and by onCreate for type 4 when the caller's orientation
     * extra differs from the current one. It is sent out as the oriChanged extra of an upload
     * result.
     */
    public boolean orientationChanged;
    /**
     * Read from the rect_btm extra only while it still holds the -1 default.
     */
    public int rectBottom = -1;
    /**
     * When true, onDestroy ends the whole process with System.exit(0) after its cleanup.
     */
    public boolean exitProcess = true;

    private MediaCallback mediaView;
    /**
     * Screen kind: 1 builds a GeoLocateView, 2 a PickImageView, 3 a SoundRecordView, 4 a
     * QRCodeView, and 5 and 6 a GrafView. A value of 0 makes onCreate finish at once.
     */
    private byte type;
    /**
     * 0 makes dialog 1 use fixed titles from the string list, and any other value uses guide as
     * the title. It is also passed to the sound, QR code and graffiti views.
     */
    private byte fromSource;
    private String guide;

    private Button confirmButton;
    private Button nextButton;
    private TextView loginText;
    /**
     * Gate against repeated clicks on the send and confirm buttons. A click sets it false, and
     * later clicks return early until setUploadFinish or a no-network branch sets it true again.
     */
    private boolean clickable = true;
    /**
     * Full wake lock held from onCreate until onDestroy releases it.
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * How the send button finishes: 1 runs the view's own completion, 2 starts an UploadTask
     * behind dialog 7, and 3 completes without a progress dialog. Types 3 and 4 always use 1.
     */
    private byte finishType;
    /**
     * Created on first need and kept for later clicks.
     */
    public UploadTask uploader;
    /**
     * Created lazily and shared by drawFrameBg, drawButtonLabels and getMinWidth, so its color,
     * size and style carry over from one call to the next.
     */
    private Paint paint;
    private Bitmap icon;
    /**
     * Set by the handler's arg1 == 2 case. After a successful login, onActivityResult then replays
     * the button named by pendingAction. A login started from the text link clears it, so nothing
     * is replayed.
     */
    private boolean needsRetry = false;
    /**
     * 1 for the send button, 2 for the confirm button: the button whose click is replayed after a
     * retry login.
     */
    private byte pendingAction;
    /**
     * Loaded once per process from the multimedia string list; every use indexes it by fixed
     * position.
     */
    public static String[] strings;
    private String accountToken;

    public static boolean loggedIn = false;
    /**
     * One-shot pass for onStop. It is set just before a child activity or screen opens, so the
     * stop that follows does not close this screen; onStop clears it when it uses it.
     */
    public static boolean loginPending = false;

    public boolean nightMode;
    /**
     * Found in setupLayout and null before the layout exists; until then setNightMode only records
     * the value.
     */
    private View nightOverlay;

    private static final int BUTTON_CONFIRM = R.id.rightbt;
    private static final int BUTTON_SEND = R.id.mm_left_button;

    /**
     * Handles only what == 2 messages, which end an upload attempt. arg1 > 0 dismisses progress
     * dialog 3. arg1 == 2 shows the account_type_notsync toast and starts a login with needsRetry
     * set. Any other arg1 shows an alert using msg.obj as text, or a default message. Every path
     * ends in setUploadFinish, so the buttons accept clicks again.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != 2) {
                return;
            }
            if (msg.arg1 > 0) {
                dismissDialog(3);
            }

            if (msg.arg1 == 2) {
                Toast.makeText(ImeMultiMediaActivity.this, getString(R.string.account_type_notsync), 1).show();
                needsRetry = true;
                handleLogin();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(ImeMultiMediaActivity.this);
                builder.setTitle(strings[69]);
                if (msg.obj != null) {
                    builder.setMessage((String) msg.obj);
                } else {
                    builder.setMessage(R.string.alert_dialog_msg3);
                }
                builder.setNeutralButton(R.string.ok, null);
                ImeGlobals.alertDialog = builder.create();
                ImeGlobals.alertDialog.show();
            }

            setUploadFinish();
        }
    };

    /**
     * mkdir creates only the last directory, so the parent of path must already exist; a failure
     * is ignored.
     */
    private void ensureDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdir();
        }
    }

    private byte privateChoice;

    /**
     * Builds dialog 6, a two-option radio dialog. privateChoice mirrors the radio state while the
     * dialog is open and is stored only by the positive button. With isMmPrivate true,
     * privateChoice starts at 1 and the second button is checked. The neutral cancel resets both
     * privateChoice and the checked button from the stored setting, so the reused dialog reopens
     * showing the saved value.
     */
    private AlertDialog.Builder buildChoiceDialog(String title) {
        RadioGroup radioGroup;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.mm_choices, null);

        radioGroup = (RadioGroup) layout.findViewById(R.id.radiogroup);
        privateChoice = ImeSettings.isMmPrivate ? (byte) 1 : (byte) 0;
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            String choiceTitle = i == 0 ? strings[78] : strings[79];
            RadioButton choiceButton = (RadioButton) radioGroup.getChildAt(i);
            choiceButton.setText(choiceTitle);
            if (i == privateChoice) {
                choiceButton.setChecked(true);
            }
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The first child maps to 0 and any other checked id maps to 1.
                privateChoice = group.getChildAt(0).getId() != checkedId ? (byte) 1 : (byte) 0;
            }
        });

        builder.setView(layout);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // -1 is DialogInterface.BUTTON_POSITIVE and -3 is BUTTON_NEUTRAL, matching the two
                // buttons set below.
                if (which == -1) {
                    savePrivateSetting();
                } else if (which == -3) {
                    privateChoice = ImeSettings.isMmPrivate ? (byte) 1 : (byte) 0;
                    ((RadioButton) radioGroup.getChildAt(privateChoice)).setChecked(true);
                }
            }
        };
        builder.setPositiveButton(R.string.ok, onClickListener);
        builder.setNeutralButton(R.string.cancel, onClickListener);

        return builder;
    }

    /**
     * A null label leaves its button out. The enabled flag decides whether this activity receives
     * the click through onClick(DialogInterface, int); without it the button only dismisses the
     * dialog.
     */
    private AlertDialog.Builder buildAlertDialog(
            String title, String message,
            String nl, boolean nEnabled,
            String pl, boolean pEnabled,
            String nsl, boolean nsEnabled) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        if (message != null) {
            builder.setMessage(message);
        }
        if (nl != null) {
            builder.setNegativeButton(nl, nEnabled ? this : null);
        }
        if (pl != null) {
            builder.setPositiveButton(pl, pEnabled ? this : null);
        }
        if (nsl != null) {
            builder.setNeutralButton(nsl, nsEnabled ? this : null);
        }
        return builder;
    }

    /**
     * Draws the upload icon and two text lines as one block, centered across width and around
     * buttonY. A shadowColor of -1 draws the icon at its own size with a 5*scaleX gap. Any other
     * value draws the icon's alpha mask tinted with shadowColor, scaled to 0.57 of marginTop, with
     * an 8*scaleX gap. 0xFFFFFFFF from drawFrameBg equals -1 as an int, so style 0 takes the
     * plain-icon path. Expects paint already set up by drawFrameBg.
     */
    private void drawButtonLabels(Canvas canvas, int width, int height, int marginLeft, int marginTop,
                                  int marginRight, int marginBottom, int buttonY,
                                  int shadowColor, int textColor, int subTextColor, int textSize, int subTextSize) {
        int drawableHeight, drawableWidth, fontSpace = 0;

        if (icon == null) {
            icon = BitmapFactory.decodeResource(getResources(), R.drawable.up_button);
        }
        String text = strings[80];
        String subText = strings[81];
        fontSpace = (int) ((shadowColor != -1 ? 8.0F : 5.0F) * ImeGlobals.scaleX);
        drawableWidth = shadowColor != -1 ? (int) (marginTop * 0.57) : icon.getWidth();
        // Keeps the icon's aspect ratio at the chosen width.
        drawableHeight = (int) ((float) drawableWidth / (float) icon.getWidth() * (float) icon.getHeight());
        int subTextTextSize = (int) (3.0F * ImeGlobals.scaleX);

        //draw text and picture.
        paint.setColor(Color.DKGRAY);
        paint.setStyle(Style.FILL);
        paint.setTextSize(textSize);
        // Centers icon, gap and text together. For example, width 480, a 40-pixel icon, 100-pixel
        // text and a 5-pixel gap give left = (480 - 40 - 100 - 5) >> 1 = 167.
        int left = (width - drawableWidth - (int) paint.measureText(text) - fontSpace) >> 1;
        int top = buttonY - (drawableHeight >> 1);
        if (shadowColor != -1) {
            paint.setColor(shadowColor);
            // extractAlpha returns an alpha-only bitmap, which drawBitmap fills with the paint's
            // color, giving a tinted silhouette.
            Bitmap shadow = icon.extractAlpha();
            canvas.drawBitmap(shadow,
                    new Rect(0, 0, icon.getWidth(), icon.getHeight()),
                    new Rect(left, top, left + drawableWidth, top + drawableHeight),
                    paint);
        } else {
            canvas.drawBitmap(icon, left, top, null);
        }
        Paint.FontMetrics fm = paint.getFontMetrics();
        float val1 = (float) Math.ceil(fm.descent - fm.ascent);
        paint.setTextSize(subTextSize);
        fm = paint.getFontMetrics();
        float val2 = (float) Math.ceil(fm.descent - fm.ascent);
        // The two line heights val1 and val2 plus the gap between them are centered on buttonY,
        // then the block is raised by 3*scaleX.
        top = (int) (buttonY - (val1 + val2 + subTextTextSize) / 2.0F - 3.0F * ImeGlobals.scaleX);
        int textY = (int) (top + val1);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        canvas.drawText(text, left + drawableWidth + fontSpace, textY, paint);
        paint.setTextSize(subTextSize);
        paint.setColor(subTextColor);
        // The sub text baseline sits one gap plus one sub-text line height below the main
        // baseline.
        canvas.drawText(subText, left + drawableWidth + fontSpace, (int) (textY + (subTextTextSize + val2)), paint);
    }

    /**
     * Logs an event for a failed image result by mapping this screen's type and the request code v
     * (2 or 3) to an event id. Type 2 gives 5 or 6, type 5 gives 14 or 15, and type 6 gives 11 or
     * 12. Any other pair, or a missing soundPlayer, logs nothing.
     */
    private final void reportStat(int v) {
        if (ImeGlobals.soundPlayer != null) {
            int cssoId = -1;
            switch (type) {
                case 2: {
                    if (v == 2) {
                        cssoId = 5;
                    } else if (v == 3) {
                        cssoId = 6;
                    }
                    break;
                }
                case 5: {
                    if (v == 2) {
                        cssoId = 14;
                    } else if (v == 3) {
                        cssoId = 15;
                    }
                    break;
                }
                case 6: {
                    if (v == 2) {
                        cssoId = 11;
                    } else if (v == 3) {
                        cssoId = 12;
                    }
                }
            }

            if (cssoId > -1) {
                ImeGlobals.soundPlayer.logEvent(cssoId);
            }
        }
    }

    /**
     * Deletes any file already at fileName and writes img in format at quality 60. Returns false
     * for a null bitmap or when an exception is thrown. The return value of compress is not read,
     * so true only means no exception occurred. Errors on close are ignored.
     */
    public static final boolean compressImg(String fileName, Bitmap img,
                                            Bitmap.CompressFormat format) {
        if (img == null) {
            return false;
        }
        boolean res = true;
        OutputStream os = null;
        try {
            File file = new File(fileName);
            if (file.exists()) {
                file.delete();
            }

            os = new FileOutputStream(file);
            img.compress(format, 60, os);
        } catch (Exception e) {
            res = false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e2) {
                }
            }
        }
        return res;
    }

    /**
     * Broadcasts a blank result (result extra 0) with action com.baidu.input.mm and finishes. The
     * back key, dialog cancels and failed image picks all end here.
     */
    private final void delBlank() {
        Intent intent = new Intent();
        intent.setAction("com.baidu.input.mm");
        intent.putExtra("result", (byte) 0);
        sendBroadcast(intent);
        finish();
    }

    /**
     * Inflates the graffiti layout for types 5 and 6 and the shared layout otherwise. It then
     * creates the media view for type, bumps that type's counter in mmLog (type 4 has none) and
     * wires the buttons to onClick(View). Types 1 and 2 call it from the dialog 1 click, so the
     * view is added only when the media frame is still empty.
     */
    private final void setupLayout(byte type) {
        setContentView((type == 6 || type == 5) ?
                R.layout.graffiti : R.layout.mm);
        RelativeLayout mmlayout = (RelativeLayout) findViewById(R.id.mm_layout);
        switch (type) {
            case 1: {
                mmLog.incrementShort(20);
                mediaView = new GeoLocateView(this, mmlayout);
                break;
            }
            case 2: {
                mmLog.incrementShort(34);
                mediaView = new PickImageView(this, mmlayout);
                break;
            }
            case 3: {
                mmLog.incrementShort(48);
                mediaView = new SoundRecordView(this, mmlayout, fromSource,
                        guide);
                break;
            }
            case 4: {
                mediaView = new QRCodeView(this, mmlayout, fromSource,
                        guide);
                break;
            }
            case 5: {
                mmLog.incrementShort(60);
                mediaView = new GrafView(this, mmlayout, type, fromSource, guide);
                break;
            }
            case 6: {
                mmLog.incrementShort(54);
                mediaView = new GrafView(this, mmlayout, type, fromSource, guide);
                break;
            }
        }
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.media_view);
        if (frameLayout.getChildCount() < 1) {
            frameLayout.addView((View) mediaView);
        }
        confirmButton = (Button) findViewById(BUTTON_CONFIRM);
        if (confirmButton != null) {
            // Confirm starts disabled; it stays so unless something else enables it.
            confirmButton.setEnabled(false);
            confirmButton.setOnClickListener(this);
        }

        loginText = (TextView) findViewById(R.id.text_login);

        View delButton = findViewById(R.id.button_delete);
        delButton.setOnClickListener(this);

        nextButton = (Button) findViewById(BUTTON_SEND);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        View pentip = findViewById(R.id.pentip_button);
        if (pentip != null) {
            if (pentip instanceof TextView) {
                ((TextView) pentip).getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
            }
            pentip.setOnClickListener(this);
        }

        // The login link follows account entry 0. With no entry it is a clickable login prompt;
        // with an entry, loggedIn is set and the link is disabled.
        if (loginText != null) {
            accountToken = AccountStore.readEntry((byte) 0);
            if (accountToken == null) {
                loginText.setText(R.string.account_login);
                loginText.setEnabled(true);
                loginText.setOnClickListener(this);
            } else {
                loggedIn = true;
                loginText.setText(R.string.logged_account);
                loginText.setEnabled(false);
                loginText.setOnClickListener(null);
            }
            loginText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
        }
        nightOverlay = mmlayout.findViewById(R.id.mm_night_overlay);
        // Applies the night mode read in onCreate now that the overlay exists.
        setNightMode(nightMode);
    }

    /**
     * Creates the shared counter store on the first call only; later calls keep the existing one.
     */
    public static void initMMLog() {
        if (mmLog == null) {
            mmLog = new ConfigStore(true);
            mmLog.updateVersionCode(ImeGlobals.fontPath);
        }
    }

    /**
     * Copies privateChoice into ImeSettings.isMmPrivate and saves it under is_mm_private in the
     * package's default-named preferences file. commit writes synchronously.
     */
    private void savePrivateSetting() {
        SharedPreferences sharedPreferences;
        Editor editor;

        ImeSettings.isMmPrivate = privateChoice == (byte) 1;
        sharedPreferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        if (sharedPreferences != null) {
            editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putBoolean("is_mm_private", ImeSettings.isMmPrivate);
                editor.commit();
            }
        }
    }

    private final void cancelAndFinish() {
        delBlank();
    }

    /**
     * The title argument becomes the message. useTitle adds a fixed dialog title and appends a dot
     * string to the message. useButton adds a neutral cancel that tells the view to cancel and
     * stops any UploadTask. useDismissHandler makes any dismissal, including one done in code,
     * call onCancelUpload. Dialog 3 uses the button form and dialog 9 the dismiss form.
     */
    public ProgressDialog createProcessDialog(String title, boolean useTitle, boolean canCancel,
                                              boolean useButton, boolean useDismissHandler) {
        ProgressDialog pd = new ProgressDialog(this);
        if (useTitle) {
            pd.setTitle(R.string.dialog_tip_title);
        }

        if (useButton) {
            pd.setButton(-3, getText(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            if (whichButton == -3) {
                                if (mediaView != null) {
                                    mediaView.onCancelUpload();
                                    if (uploader != null) {
                                        uploader.cancel();
                                    }
                                }
                            }
                        }
                    });
        }
        if (useDismissHandler) {
            pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    if (mediaView != null) {
                        mediaView.onCancelUpload();
                    }
                }
            });
        }

        StringBuilder sb = new StringBuilder();
        sb.append(title);
        if (useTitle) {
            sb.append(getString(R.string.dot));
        }
        pd.setMessage(sb.toString());
        pd.setCancelable(canCancel);

        return pd;
    }

    /**
     * Default frame: style 0 with labels in the bottom margin, frame_bg tiles and a border.
     */
    public void drawFrameBg(Canvas canvas, int width, int height, int marginLeft, int marginTop,
                            int marginRight, int marginBottom) {
        drawFrameBg(canvas, width, height, marginLeft, marginTop, marginRight, marginBottom, (byte) 0, R.drawable.frame_bg, true);
    }

    /**
     * Tiles the frame bitmap over the canvas but draws only tiles that touch a margin, leaving the
     * inner area untouched, then frees the bitmap. Style 0 uses smaller grey labels centered in
     * the bottom margin; any other style uses larger brown labels centered in the top margin. With
     * height 400 and marginBottom 40, style 0 gives buttonY = 400 - 20 = 380.
     */
    public void drawFrameBg(Canvas canvas, int width, int height, int marginLeft, int marginTop,
                            int marginRight, int marginBottom, byte buttonStyle, int frameRes, boolean drawBorder) {
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), frameRes);
        int x = 0;
        while (x < width) {
            for (int y = 0; y < height; y += bmp.getHeight()) {
                // A tile is drawn when it starts at or above marginTop, reaches into the bottom
                // margin, starts at or left of marginLeft, or reaches into the right margin.
                if ((y <= marginTop) || (y + bmp.getHeight() >= height - marginBottom)
                        || (x <= marginLeft) || (x + bmp.getWidth() >= width - marginRight)) {
                    canvas.drawBitmap(bmp, x, y, null);
                }
            }
            x += bmp.getWidth();
        }
        bmp.recycle();

        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
        }
        if (drawBorder) {
            //draw border rectangle
            paint.setColor(0xFFA3A3A3);
            int strokeWidth = (int) (2.0F * ImeGlobals.scaleX);
            paint.setStrokeWidth(strokeWidth);
            paint.setStyle(Style.STROKE);
            canvas.drawRect(marginLeft, marginTop, width - marginRight, height - marginBottom, paint);
        }
        int btnFontSize = buttonStyle == (byte) 0 ? (int) (12.0F * ImeGlobals.scaleX) : (int) (16.0F * ImeGlobals.scaleX);
        int smlBtFontSize = buttonStyle == (byte) 0 ? (int) (7.0F * ImeGlobals.scaleX) : (int) (10.0F * ImeGlobals.scaleX);
        int shadowColor = buttonStyle == (byte) 0 ? 0xFFFFFFFF : 0xFF704100;
        int textColor = buttonStyle == (byte) 0 ? Color.DKGRAY : 0xFF704100;
        int subTextColor = buttonStyle == (byte) 0 ? Color.DKGRAY : 0xFFA17827;
        int buttonY = buttonStyle == (byte) 0 ? height - (marginBottom >> 1) : (marginTop >> 1);
        drawButtonLabels(canvas, width, height, marginLeft, marginTop, marginRight,
                marginBottom, buttonY, shadowColor, textColor, subTextColor, btnFontSize, smlBtFontSize);
    }

    /**
     * Width the label block needs at the style-0 text size: text width plus icon width plus
     * 35*scaleX of padding. Shares the cached paint and icon with the drawing methods.
     */
    public int getMinWidth() {
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.GRAY);
        }
        String text = strings[80];
        int textSize = (int) (12.0F * ImeGlobals.scaleX);
        paint.setTextSize(textSize);
        if (icon == null) {
            icon = BitmapFactory.decodeResource(getResources(), R.drawable.up_button);
        }
        return (int) paint.measureText(text) + icon.getWidth() + (int) (35.0F * ImeGlobals.scaleX);
    }

    /**
     * Sets loginPending so onStop keeps this screen while the account screen runs. Its answer
     * returns to onActivityResult as request code 7.
     */
    public void handleLogin() {
        loginPending = true;
        Intent intent = new Intent();
        intent.setClass(this, ImeAccountActivity.class);
        intent.putExtra("type", (byte) 1);
        startActivityForResult(intent, 7);
    }

    /**
     * Request 13, the share intent, always tells the view the share ended, whatever the result.
     * Other OK results are dispatched by request code. A non-OK result closes the screen unless
     * type is 1, 5 or 6, where the view stays open.
     */
    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 13) {
            mediaView.onCancelShare();
            return;
        }
        byte v = -1;
        if (resultCode == -1) {
            String path;
            switch (requestCode) {
                case 1: {
                    // Hands the param string's bytes, in the platform default charset, to the view
                    // as mode 0.
                    String str = intent.getStringExtra("param");
                    mediaView.setResultData(str.getBytes(), (byte) 0);
                    loginPending = false;
                    break;
                }
                case 7: {
                    // Without the layout or view there is nothing to update, so the screen just
                    // finishes.
                    if ((loginText == null) || (mediaView == null)) {
                        finish();
                        break;
                    } else {
                        if (intent != null) {
                            loggedIn = intent.getBooleanExtra("result", false);
                        } else {
                            loggedIn = false;
                        }

                        if (!loggedIn) {
                            loginText.setText(R.string.account_login);
                            loginText.setEnabled(true);
                            loginText.setOnClickListener(this);
                            loginText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
                        } else {
                            loginText.setText(R.string.logged_account);
                            loginText.setEnabled(false);
                            loginText.setOnClickListener(null);
                            loginText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);

                            // Clicking the stored button again retries the earlier send or confirm
                            // action under the new login.
                            if (needsRetry) {
                                Button button = null;
                                if (pendingAction == 1) {
                                    button = nextButton;
                                } else if (pendingAction == 2) {
                                    button = confirmButton;
                                }
                                if (button != null) {
                                    button.performClick();
                                }
                            }
                        }
                    }
                    break;
                }
                case 2:
                case 3: {
                    // This is the same path onClick passes to the camera as EXTRA_OUTPUT. Code 2
                    // reads the captured file there, while code 3 reads the picked image from the
                    // intent.
                    path = ResourceStrings2.fileNames[39] + strings[14];
                    ImageSource source = new ImageSource(intent, path);
                    byte loaded = source.loadImage(null, this);
                    // A non-negative load result is passed on as loaded - 1 and kept in v. If
                    // setResultData throws, v stays -1 and the failure path below runs.
                    if (loaded >= 0) {
                        try {
                            mediaView.setResultData(source.imageBytes, (byte) (loaded - 1));
                            v = loaded;
                        } catch (OutOfMemoryError e) {
                        } catch (Exception e) {
                        }
                    } else {
                        v = loaded;
                    }
                    // On failure the event is logged. A type 2 screen closes; other types show a
                    // toast and stay open.
                    if (v < 0) {
                        reportStat(requestCode);
                        if (type != 2) {
                            Toast.makeText(ImeMultiMediaActivity.this, strings[11], Toast.LENGTH_SHORT).show();
                        } else {
                            cancelAndFinish();
                        }
                    }
                    source.close();
                    break;
                }
                default: {
                    break;
                }
            }
        } else {
            switch (type) {
                default: {
                    cancelAndFinish();
                    break;
                }
                case 5:
                case 6: {

                    break;
                }
                case 1: {
                    break;
                }
            }
        }
    }

    /**
     * Cancelling a dialog that uses this listener, such as pressing back on dialog 1, closes the
     * screen with a blank result.
     */
    public final void onCancel(DialogInterface dialog) {
        cancelAndFinish();
    }

    /**
     * A button value of 0 or more is an item index from dialog 1, and setStartType receives index
     * + 1. For type 2, index 0 opens the camera (request 2) and index 1 an image picker (request
     * 3). For type 1, only index 0 sets loginPending. -1, the positive button of dialog 5, opens
     * screen 27. Other negative values close the screen except on type 3.
     */
    public final void onClick(DialogInterface dialog, int button) {
        if (button >= 0) {
            switch (type) {
                case 2: {
                    // The theme must be set before setupLayout inflates the content view.
                    setTheme(android.R.style.Theme);
                    setupLayout(type);
                    mediaView.setStartType((byte) (button + 1));
                    loginPending = true;
                    try {
                        if (button == 0) {
                            String path = ResourceStrings2.fileNames[39] + strings[14];
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
                            startActivityForResult(intent, 2);
                        } else if (button == 1) {
                            Intent intent;
                            intent = new Intent(Intent.ACTION_PICK);
                            intent.setType("image/*");
                            startActivityForResult(intent, 3);
                        }
                    } catch (Exception e) {
                        // No child activity started, so the onStop pass is withdrawn.
                        loginPending = false;
                    }
                    break;
                }
                case 1: {
                    setTheme(android.R.style.Theme);
                    setupLayout(type);
                    if (button == 0) {
                        loginPending = true;
                    }
                    mediaView.setStartType((byte) (button + 1));
                    break;
                }
            }
        } else if (button != -1) {
            if (type != 3) {
                cancelAndFinish();
            } else {
                return;
            }
        } else {
            try {
                loginPending = true;
                ActivityIntents.openScreen(this, (byte) 27, null);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Routes clicks from the layout's buttons. Send and confirm first pass the clickable gate,
     * which is skipped for type 4, then refresh network and platform state. When
     * ImeGlobals.upgradeStatus is 0 and type is not 4, dialog 5 is shown and the gate reopens.
     * Otherwise the work goes to the view or an UploadTask, and the gate stays closed until the
     * handler calls setUploadFinish.
     */
    public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.pentip_button:
                showDialog(6);
                break;
            case BUTTON_SEND: {
                if (type != 4) {
                    // For send, the gate applies only when the view asks for protection against
                    // repeated clicks.
                    if (mediaView.checkMultiClick()) {
                        if (clickable) {
                            clickable = false;
                        } else {
                            return;
                        }
                    }
                }
                if (mediaView != null) {
                    if (finishType == 1) {
                        // Before the last step a click only advances the view; only the last step
                        // starts completion.
                        if (!mediaView.isLast()) {
                            mediaView.onCompelet(0, finishType, false);
                        } else {
                            DeviceEnv.initNetwork(this);
                            DeviceEnv.initPlatform(this);
                            if ((ImeGlobals.upgradeStatus != 0) || (type == 4)) {
                                // Recorded so a retry login clicks send again.
                                pendingAction = 1;
                                if (type != 4) {
                                    showDialog(3);
                                }
                                mediaView.onCompelet(view.getId(), finishType, false);
                            } else {
                                showDialog(5);
                                clickable = true;
                            }
                        }
                    } else if (finishType == 2) {
                        DeviceEnv.initNetwork(this);
                        DeviceEnv.initPlatform(this);
                        if (ImeGlobals.upgradeStatus != 0) {
                            // Sends a stat request before the upload when upgradeStatus is
                            // nonzero.
                            new StatLogRequest((byte) 3).connect();
                        }
                        showDialog(7);
                        if (uploader == null) {
                            uploader = new UploadTask(this, mediaView, false, type);
                        }
                        uploader.start();
                    } else if (finishType == 3) {
                        DeviceEnv.initNetwork(this);
                        DeviceEnv.initPlatform(this);
                        if ((ImeGlobals.upgradeStatus != 0) || (type == 4)) {
                            mediaView.onCompelet(view.getId(), finishType, false);
                        } else {
                            showDialog(5);
                            clickable = true;
                        }
                    }
                }
                break;
            }
            case BUTTON_CONFIRM: {
                if (type != 4) {
                    if (clickable) {
                        clickable = false;
                    } else {
                        return;
                    }
                }

                if (mediaView != null) {
                    if (mediaView.isLast()) {
                        DeviceEnv.initNetwork(this);
                        DeviceEnv.initPlatform(this);
                        if ((ImeGlobals.upgradeStatus != 0) || (type == 4)) {
                            if (type != 4) {
                                showDialog(3);
                            }
                            // Type 3 completes through the view with finish type 1. Every other
                            // type uploads through an UploadTask created with the flag true.
                            if (true == (type != 3)) {
                                if (uploader == null) {
                                    uploader = new UploadTask(this, mediaView, true, type);
                                }
                                uploader.start();
                            } else {
                                mediaView.onCompelet(view.getId(), (byte) 1, false);
                            }
                            // Returns rather than breaking, so the gate stays closed while the
                            // upload runs.
                            pendingAction = 2;
                            return;
                        } else {
                            showDialog(5);
                            clickable = true;
                        }
                    } else {
                        mediaView.onCompelet(view.getId(), (byte) 1, false);
                    }
                }
                break;
            }
            case R.id.button_delete: {
                // With no view, or when the view agrees to cancel, the screen closes with a blank
                // result.
                if (mediaView != null ? mediaView.onCancel() : true) {
                    cancelAndFinish();
                }
                break;
            }
            case R.id.text_login: {
                // A manual login must not replay a button when its result comes back.
                needsRetry = false;
                handleLogin();
                break;
            }
            default: {
            }
        }
    }

    /**
     * Re-reads screen metrics and passes the change to the view. It also sets orientationChanged,
     * which goes out in the result broadcast.
     */
    public final void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        DeviceEnv.applyScreenConfig(getResources());
        if (mediaView != null) {
            mediaView.onConfigChanged(config);
        }
        if (mediaView instanceof GeoLocateView) {
            ((GeoLocateView) mediaView).invalidate();
        }
        orientationChanged = true;
    }

    /**
     * The order matters. The wake lock is taken first and the extras and global environment are
     * loaded. type may then be rewritten from tIndex before the theme is chosen, because setTheme
     * must come before super.onCreate for types 3 to 6. Type 0 finishes at once. Types 1 and 2
     * only show the choice dialog here and build their layout from its click.
     */
    protected final void onCreate(Bundle savedInstanceState) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "mutimedia");
        wakeLock.acquire();

        if (rectBottom == -1) {
            rectBottom = getIntent().getIntExtra("rect_btm", -1);
        }
        fromSource = getIntent().getByteExtra("from", (byte) 0);
        type = getIntent().getByteExtra("type", (byte) 0);

        ResourceStrings2.loadStringTables(this, false);

        DeviceEnv.initDirectories(this);
        DeviceEnv.initNetwork(this);
        DeviceEnv.initPlatform(this);
        DeviceEnv.applyScreenConfig(getResources());
        DeviceEnv.initAppInfo(this);
        DeviceEnv.buildStatParams(this);
        SectionParser.setContext(this);
        ImeGlobals.scaleY = ImeGlobals.screenDensity;
        ImeSettings.loadPreferences(this, true);
        nightMode = ImeGlobals.featureFlags.readBoolean(32);
        initMMLog();
        NetworkRequest.setContext(this);
        orientationChanged = false;

        if (strings == null) {
            strings = FileHelper.readStringList(this, "multimedia");
        }
        // A nonzero tIndex replaces a type of 0. tIndex 5 gives type 5 with the guide extra, while
        // tIndex -1 gives type 6 with an empty guide.
        byte tId = getIntent().getByteExtra("tIndex", (byte) 0);
        if (tId != (byte) 0) {
            if (type == (byte) 0) {
                boolean notByTheme = true;
                if (tId != (byte) -1) {
                    type = tId;
                    guide = getIntent().getStringExtra("guide");
                    notByTheme = false;
                }
                if (notByTheme) {
                    type = 6;
                    guide = "";
                }
            }
        }

        // Types 3 and 4 always use finish type 1; other types read finish_type, which defaults to
        // 1.
        if ((type != 4) && (type != 3)) {
            finishType = getIntent().getByteExtra("finish_type", (byte) 1);
        } else {
            finishType = 1;
        }

        // Both directories must exist before capture; fileNames[39] is also the base of the camera
        // output path.
        ensureDir(ResourceStrings2.fileNames[39]);
        ensureDir(ResourceStrings2.fileNames[54]);

        if ((type == 3) || (type == 5) || (type == 6) || (type == 4)) {
            setTheme(android.R.style.Theme);
        } else if (type == (byte) 0) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        super.onCreate(savedInstanceState);
        // A lastKeyCode of 5 or more logs out any signed-in account.
        if (ImeGlobals.lastKeyCode >= 5) {
            AccountLoginHelper.logoutIfLoggedIn(this);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (ImeGlobals.soundPlayer == null) {
            ImeGlobals.soundPlayer = new ActionLog((byte) 2);
            ImeGlobals.soundPlayer.init();
        }
        switch (type) {
            default: {
                break;
            }
            case 1:
            case 2: {
                showDialog(1);
                break;
            }
            case 3:
            case 5:
            case 6: {
                setupLayout(type);
                break;
            }
            case 4: {
                setupLayout(type);
                boolean init;
                // Type 4 takes its initial data from the param extra; init true maps to mode 0 and
                // false to mode 1.
                byte[] data = getIntent().getByteArrayExtra("param");
                init = getIntent().getBooleanExtra("init", true);
                mediaView.setResultData(data, (byte) (init ? 0 : 1));
                int ori = getIntent().getIntExtra("orientation", -1);
                if (ori != -1 && ori != getResources().getConfiguration().orientation) {
                    orientationChanged = true;
                }
                break;
            }
        }
        // Clears any pass set during setup, so the first real stop is judged afresh.
        loginPending = false;
    }

    /**
     * Activity.showDialog calls this once per id and reuses the dialog afterwards, so titles and
     * choices are fixed by the state at first display. Buttons enabled in buildAlertDialog report
     * to onClick(DialogInterface, int). Ids with no case return null.
     */
    protected final Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = null;
        switch (id) {

            case 1: {
                ArrayAdapter<String> adapter = null;
                String title = null;
                String[] choices = null;
                // Each type gets two choices. A fromSource of 0 picks a fixed title, and any other
                // value uses guide.
                if (type == 1) {
                    choices = new String[]{strings[3], strings[4]};
                    if (fromSource == (byte) 0) {
                        title = strings[6];
                    } else {
                        title = guide;
                    }
                } else if (type == 2) {
                    choices = new String[]{strings[1], strings[2]};
                    if (fromSource == (byte) 0) {
                        title = strings[7];
                    } else {
                        title = guide;
                    }
                }
                adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, choices);
                builder = buildAlertDialog(title, (String) null, getResources().getString(R.string.cancel),
                        true, null, false, null, false);
                builder.setAdapter(adapter, this);
                builder.setOnCancelListener(this);
                break;
            }
            case 5: {
                // Shown when upgradeStatus is 0. Only the positive button has a listener, and it
                // opens screen 27.
                builder = buildAlertDialog(ImeGlobals.skinPath,
                        strings[16], getString(R.string.cancel), false, strings[17], true,
                        null, false);
                break;
            }
            case 6: {
                builder = buildChoiceDialog(ImeGlobals.skinPath);
                break;
            }
            case 7: {
                // Shown by the send button for finish type 2. It cannot be cancelled, so it is
                // closed only from code.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setTitle(R.string.dialog_tip_title);
                pd.setMessage(strings[82]);
                pd.setCancelable(false);
                return pd;
            }
            case 9: {
                return createProcessDialog(strings[93], false, true, false, true);
            }
            case 8: {
                builder = buildAlertDialog(ImeGlobals.skinPath,
                        strings[92], null, false, null, false, getString(R.string.confirm), false);
                break;
            }
            case 2: {
                builder = buildAlertDialog(ImeGlobals.skinPath,
                        strings[8], null, false, null, false, getString(R.string.confirm), false);
                break;
            }
            case 3: {
                return createProcessDialog(strings[0], true, false, true, false);
            }
        }
        if (builder == null) {
            return null;
        }
        return builder.create();
    }

    /**
     * Releases the view, dismisses any shared alert, releases the wake lock and flushes the
     * counters. With exitProcess true, System.exit(0) then ends the process.
     */
    protected final void onDestroy() {
        super.onDestroy();
        if (mediaView != null) {
            mediaView.onDestory();
            mediaView = null;
        }
        if ((ImeGlobals.alertDialog != null) && ImeGlobals.alertDialog.isShowing()) {
            ImeGlobals.alertDialog.dismiss();
            ImeGlobals.alertDialog = null;
        }
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        mmLog.flush(true);
        if (exitProcess) {
            System.exit(0);
        }
    }

    /**
     * Key code 4 is the back key. A type 3 view may consume it first; otherwise a blank result is
     * sent, the activity finishes, and the event still reaches super.
     */
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == 4) {
            if (type == 3) {
                if (((View) mediaView).onKeyDown(keyCode, event)) {
                    return true;
                }
            }
            delBlank();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the MobclickAgent call in onResume so the analytics library can track the
        // session.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * Leaving the screen closes it with a blank result, unless loginPending marks the stop as
     * caused by a child screen. That pass is used up here.
     */
    protected final void onStop() {
        super.onStop();
        if (!isFinishing()) {
            if (loginPending) {
                loginPending = false;
            } else {
                cancelAndFinish();
            }
        }
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        if (nightOverlay != null) {
            nightOverlay.setVisibility(this.nightMode ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reopens the click gate; the handler calls it after each upload outcome.
     */
    public void setUploadFinish() {
        clickable = true;
    }

    public void setUploadResult(byte contentType, String[] v, byte type) {
        setUploadResult(contentType, v, type, null);
    }

    /**
     * Sends the result broadcast and finishes. Content type 1 needs v: v[1] is the URL and, unless
     * type is 45, v[2] a verify code and v[3] a width; a null v returns without broadcasting.
     * Content type 2 takes a picture path from the view plus an optional address. The type
     * parameter hides the field and indexes the title string.
     */
    public void setUploadResult(byte contentType, String[] v, byte type,
                                String address) {
        Intent intent = new Intent();
        intent.setAction("com.baidu.input.mm");
        intent.putExtra("result", contentType);
        String urlPostfix = "", urlCode = null, imgWidth = null;
        switch (contentType) {
            case 1: {
                if (v == null) {
                    return;
                }
                String urlText = v[1];
                if (type != 45) {
                    urlCode = v[2];
                    imgWidth = v[3];
                }
                intent.putExtra("url", urlText);
                intent.putExtra("til_str", strings[type]);
                if (urlCode != null) {
                    intent.putExtra("verify_code", strings[75] + urlCode);
                }
                int width = 0;
                if (imgWidth != null) {
                    try {
                        // A width that is not a number stays 0.
                        width = Integer.valueOf(imgWidth).intValue();
                    } catch (NumberFormatException e) {
                    }
                }
                // Public results get a width note: width "320" gives strings[46] + "320" +
                // strings[74]. Private results with a code carry the width and code instead.
                // Private results without a code leave the postfix empty.
                if (!ImeSettings.isMmPrivate) {
                    urlPostfix = strings[46] + width + strings[74];
                } else if (urlCode != null) {
                    urlPostfix = width + strings[76] + urlCode + strings[77];
                }
                if (type != 45) {
                    intent.putExtra("ttl_notie", urlPostfix);
                }
                intent.putExtra("oriChanged", orientationChanged);
                break;
            }
            case 2: {
                String pictureUri = mediaView.onCompelet(BUTTON_SEND, (byte) 2, true);
                intent.putExtra("pic_path", pictureUri);
                if (address != null) {
                    intent.putExtra("location_str", address);
                }
                break;
            }
            default: {
                break;
            }
        }
        sendBroadcast(intent);
        finish();
    }

    /**
     * Builds share text from results, with index 1 the URL and an optional code at index 2, and
     * starts the view's share intent as request 13. Returns false with no view, fewer than two
     * results or no intent, and after a toast when the start throws.
     */
    public final boolean startIntentChoose(
            String[] results, String prefix, byte type, boolean behind) {
        if (mediaView == null) {
            return false;
        }

        if (results == null) {
            return false;
        }

        if (results.length <= 1) {
            return false;
        }

        Intent shareIntent = mediaView.getMmIntent();
        String imgUrl = results[1];
        String verifyCode = null;
        if (results.length > 2) {
            verifyCode = results[2];
        }

        String shareText = imgUrl;
        if (verifyCode != null) {
            shareText += strings[75] + verifyCode;
        }

        // The default text is the URL, the optional code and a trailing string. Type 1 with a
        // prefix and type 3 replace it entirely.
        shareText += " " + strings[49];
        if (shareIntent != null) {
            if (type == 1) {
                if (prefix != null) {
                    shareText = imgUrl;
                    if (verifyCode != null) {
                        shareText += strings[75] + verifyCode;
                    }
                    shareText = strings[50].replace("##",
                            "#" + prefix + " " + shareText + " ");
                }
            } else if (type == 3) {
                // For results {x, "u", "c"} with type 3, this gives strings[68] with "##" replaced
                // by "u" + strings[75] + "c".
                shareText = strings[68].replace("##", verifyCode != null ? imgUrl + strings[75] + verifyCode : imgUrl);
            }

            shareIntent.putExtra("sms_body", shareText);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            // Unless behind is set, the intent is sent to ImeUserExperienceActivity with key 9
            // instead of its own target.
            if (!behind) {
                shareIntent.setClass(this, ImeUserExperienceActivity.class);
                shareIntent.putExtra("key", (byte) 9);
                shareIntent.putExtra("wx_stay_text", false);
            }
            try {
                startActivityForResult(shareIntent, 13);
                return true;
            } catch (Exception e) {
                Toast.makeText(ImeMultiMediaActivity.this, strings[90], Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return false;
    }

}
