package com.baidu.input;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.inputmethodservice.InputMethodService;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.widget.Toast;

import solvavo.AssetTextLoader;
import solvavo.SolvavoHub;
import solvavo.CloudBackupTask;
import solvavo.DeviceUtils;
import solvavo.EmojiParser;
import solvavo.ExpressionManager;
import solvavo.KeyboardOverlayController;
import solvavo.MessageTask;

import com.baidu.AppState;
import com.baidu.BaseKeyHandler;
import com.baidu.CrashLogTask;
import com.baidu.DefaultKeyHandler;
import com.baidu.EmojiManager;
import com.baidu.EmojiEntry;
import com.baidu.GlyphWidthTask;
import com.baidu.MetaKeyHandler;
import com.baidu.ModeConfig;
import com.baidu.NetworkRequest;
import com.baidu.SectionParser;
import com.baidu.SkinTheme;
import com.baidu.Speaker;
import com.baidu.StartupTask;
import com.baidu.TextCheck;
import com.baidu.TextConverter;
import com.baidu.TextStyle;
import com.baidu.UpdateCheckTask;
import com.baidu.input.ime.CandidateList;
import com.baidu.input.ime.EventLogBuffer;
import com.baidu.input.ime.HintView;
import com.baidu.input.ime.HoldState;
import com.baidu.input.ime.HwPointLog;
import com.baidu.input.ime.ImeComposer;
import com.baidu.input.ime.ImeController;
import com.baidu.input.ime.ImeHelper;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.InputLogBuffer;
import com.baidu.input.ime.KeyEventSender;
import com.baidu.input.ime.KeyboardState;
import com.baidu.input.ime.PhraseCache;
import com.baidu.input.ime.WordFrequencyStore;
import com.baidu.input.ime.cand.CandidateBase;
import com.baidu.input.ime.cand.CandidateDrawer;
import com.baidu.input.ime.cand.CandidateView;
import com.baidu.input.ime.cand.FixedCandidateLayout;
import com.baidu.input.ime.cand.PagedCandidateLayout;
import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.ime.keymap.KeymapState;
import com.baidu.input.ime.keymap.SoftKeyboardView;
import com.baidu.input.ime.keymap.more.MoreCandidateWordView;
import com.baidu.input.noti.NotiManager;
import com.baidu.input.pub.ActivityIntents;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.EventReceiver;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.PlumEngine;
import com.baidu.input.pub.ResourceStrings2;
import com.baidu.input.pub.ShortSettings;
import com.baidu.input.wxapi.WxApiHelper;
import com.wellelor.clip.local.ClipDatabase;
import com.wellelor.lib.utils.SPUtils;
import com.wellelor.user.GsonHelper;
import com.wellelor.user.UserSettings;
import com.wellelor.user.bean.UserDetailsBean;
import com.umeng.online.DetectionUpgrade;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ImeService extends InputMethodService implements SolvavoHub.Listener, Runnable {
    public static ImeComposer inputHelper;
    public static InputLogBuffer syncTask;
    public static boolean screenLayerEnabled;
    public static boolean rotorEnabled;
    private static ImeService sInstance;
    private CandidateList subList;
    private TextStyle candDataHolder;
    private Resources resources;
    private ContentObserver settingsObserver;
    private DetectionUpgrade upgradeDetector;
    private boolean hotKeyEnabled;
    private Handler keyDownHandler;
    private byte clipState;
    private boolean exitPending;
    private boolean stateFlags[];
    private Handler workHandler;
    private Configuration lastConfig;
    private Toast toast;
    private EventReceiver eventReceiver;
    private final BroadcastReceiver injectionReceiver;
    public Handler cursorHandler;
    public TimerTask cursorTask;
    private Timer cursorTimer;
    private CandidateBase cloudCandHandler;
    private EventReceiver appRecReceiver;
    public KeyboardOverlayController screenLayerManager;
    private VerifyCodeWriter verifyCodeWriter;
    public static final int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
    private KeyEvent lastKeyEvent;
    private int doubleTapCount;
    private boolean pendingUpgradeCheck;
    private boolean fullscreenDisabled;
    public boolean editStateSent;
    public boolean inputBh;
    private ClipDatabase clipboardSync;
    private SolvavoHub solvavoHub;

    public ImeController imeController;
    public static boolean reservedFlag;
    public boolean upgradeNeeded;

    public KeyboardState imeState;
    public HoldState imeFlags;
    public BaseKeyHandler imeEngine;
    public SoftKeyboardView softKeyboard;
    public CandidateView candidateView;
    public MoreCandidateWordView moreCandView;
    public int imeOptions;
    public int fieldId;
    public int keymapId;

    private void syncUserDetails() {
        Uri uri = Uri.parse("content://com.wellelor.voiceback.wellelor_user/wellelor_user.db");
        Cursor cursor = this.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null && cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                String userInfoJson = cursor.getString(cursor.getColumnIndex("user_info_json"));
                UserDetailsBean userBean;
                if (!TextUtils.isEmpty(userInfoJson)) {
                    userBean = GsonHelper.fromJson(userInfoJson, UserDetailsBean.class);
                    if (userBean == null) {
                        continue;
                    }
                } else {
                    userBean = new UserDetailsBean();
                }

                UserSettings.saveUserDetails(this, userBean);
            }
        } else {
            UserSettings.saveUserDetails(this, new UserDetailsBean());
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    public void pasteVerifyCode() {
        Cursor cursor = null;
        try {
            ContentResolver cr = this.getContentResolver();
            String[] projection = new String[]{"_id", "address", "body", "date", "type"};
            Uri inboxUri = Uri.parse("content://sms/inbox");
            String sortOrder = "date desc";

            cursor = cr.query(inboxUri, projection, null, null, sortOrder);
            if (cursor.getCount() == 0) {
                Speaker.speakText(this, "\u672a\u83b7\u53d6\u5230\u9a8c\u8bc1\u7801", 0);
            } else {
                cursor.moveToPosition(0);
                String smsBody = cursor.getString(2);
                if (TextUtils.isEmpty(smsBody)) {
                    Speaker.speakText(this, "\u672a\u83b7\u53d6\u5230\u9a8c\u8bc1\u7801", 0);
                } else {
                    String verifyCode = this.extractVerifyCode(smsBody);
                    if (TextUtils.isEmpty(verifyCode)) {
                        Speaker.speakText(this, "\u672a\u83b7\u53d6\u5230\u9a8c\u8bc1\u7801", 0);
                    } else {
                        if (this.verifyCodeWriter == null || !this.verifyCodeWriter.isServiceAlive()) {
                            this.verifyCodeWriter = new VerifyCodeWriter(this);
                        }

                        this.verifyCodeWriter.setVerifyText(verifyCode);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private String extractVerifyCode(String smsBody) {
        if (TextUtils.isEmpty(smsBody)) {
            return null;
        }
        Pattern pattern = Pattern.compile(String.format("(?<![0-9])([0-9]{%d})(?![0-9])", new Object[]{Integer.valueOf(6)}));
        Matcher m = pattern.matcher(smsBody);
        if (m.find()) {
            return m.group(0);
        }
        pattern = Pattern.compile(String.format("(?<![0-9])([0-9]{%d})(?![0-9])", new Object[]{Integer.valueOf(4)}));
        m = pattern.matcher(smsBody);
        if (m.find()) {
            return m.group(0);
        } else {
            return null;
        }
    }

    // Types the code one character at a time and speaks each character.
    private static class VerifyCodeWriter extends Handler {
        private WeakReference<ImeService> serviceRef;
        private String mText;
        private int sentCount;

        public VerifyCodeWriter(ImeService service) {
            super();
            this.serviceRef = new WeakReference<ImeService>(service);
        }

        public void setVerifyText(String text) {
            this.mText = text;
            this.sentCount = 0;
            if (this.mText != null && this.mText.length() > 0) {
                this.sendEmptyMessageDelayed(1, 100L);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!this.isServiceAlive()) {
                return;
            }
            ImeService service = this.serviceRef.get();
            if (msg.what == 1) {
                String nextText = String.valueOf(this.mText.charAt(this.sentCount));
                String hintText;
                if (service.getCurrentInputConnection().commitText(nextText, 1)) {
                    this.sentCount++;
                    if (this.sentCount >= this.mText.length()) {
                        hintText = nextText + ",\u9a8c\u8bc1\u7801\u5df2\u7c98\u8d34";
                        Speaker.speakText(service, hintText, 0);
                    } else {
                        Speaker.speakText(service, nextText, 0);
                        this.sendEmptyMessageDelayed(1, 500L);
                    }
                } else {
                    hintText = "\u9a8c\u8bc1\u7801\u7c98\u8d34\u5931\u8d25";
                    Speaker.speakText(service, hintText, 0);
                }
            }

        }

        public boolean isServiceAlive() {
            return this.serviceRef != null && this.serviceRef.get() != null;
        }
    }

    private void installAssetsAsync() {
        new AssetInstallThread().start();
    }

    class AssetInstallThread extends Thread {
        @Override
        public void run() {
            super.run();
            SharedPreferences pref = ImeService.this.getSharedPreferences("bcd", MODE_PRIVATE);
            if (pref == null) {
                return;
            }
            if (!pref.getBoolean("isInstall", false)) {
                for (int i = 0; i < 36; i++) {
                    ImeService.this.installAsset(String.format("bcd/%d.bcd", new Object[]{i}));
                }

                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("isInstall", true);
                editor.commit();
            }

            if (!pref.getBoolean("cikuInstalledV2", false)) {
                try {
                    String[] files = ImeService.this.getAssets().list("bcd/ciku");
                    if (files != null) {
                        for (int i = 0; i < files.length; i++) {
                            ImeService.this.installAsset(String.format("%s/%s", new Object[]{"bcd/ciku", files[i]}));
                        }
                    }

                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("cikuInstalledV2", true);
                    editor.commit();
                } catch (Exception ex) {
                }
            }

        }
    }

    // Copies an asset to the files directory, installs it into the engine and deletes the copy.
    private int installAsset(String filename) {
        InputStream input = null;
        FileOutputStream output = null;
        int result = -1;

        try {
            input = this.getAssets().open(filename);
            File output_file = new File(Environment.getDataDirectory().getAbsolutePath() + "/data/com.baidu.input_by/files/" + filename);
            File outDir = output_file.getParentFile();
            boolean exists = outDir.exists();
            if (!exists) {
                outDir.mkdirs();
            }

            output = new FileOutputStream(output_file.getAbsolutePath());
            byte[] buff = new byte[1024];

            int len;
            while ((len = input.read(buff)) != -1) {
                output.write(buff, 0, len);
            }

            output.flush();
            result = ImeGlobals.core.installCell(output_file.getAbsolutePath());
            output_file.delete();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            if (output != null) {
                try {
                    output.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

        }

        return result;
    }

    public ImeService() {
        super();
        this.hotKeyEnabled = false;
        this.upgradeNeeded = false;
        this.injectionReceiver = new InputBroadcastReceiver();
        this.stateFlags = new boolean[8];
        this.pendingUpgradeCheck = false;
        this.fullscreenDisabled = false;
        this.editStateSent = false;
        this.inputBh = false;
        this.messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String text;
                switch (msg.what) {
                    case 0: {
                        String chatText;
                        if ((!ImeService.this.isQQ && !ImeService.this.isWeChat) || ImeService.this.chatSource == null || ImeService.this.chatSource.minMatchLength <= 0) {
                            chatText = ImeService.this.lastText;
                        } else {
                            chatText = ImeService.this.chatSource.parseText();
                        }

                        if (TextUtils.isEmpty(chatText)) {
                            return;
                        }
                        StringBuilder sb = new StringBuilder();
                        if (chatText.length() > 70) {
                            sb.append(ImeService.this.getResources().getString(R.string.looooong, chatText.length()));
                            sb.append(chatText);
                        } else {
                            sb.append(chatText);
                            sb.append(ImeService.this.getResources().getString(R.string.words, chatText.length()));
                        }

                        text = sb.toString();
                        break;
                    }
                    case 1:
                        text = ImeService.this.lastText;
                        break;
                    case 2:
                        if (ImeService.this.pendingCommit.equals(" ")) {
                            Speaker.speakText(ImeService.this, "\u7a7a\u683c", 0);
                        } else if (ImeService.this.pendingCommit.equals("\n")) {
                            Speaker.speakText(ImeService.this, "\u6362\u884c", 0);
                        } else {
                            Speaker.speakText(ImeService.this, ImeService.this.pendingCommit, 0);
                        }
                        return;
                    case 3:
                        try {
                            if (ImeService.this.pendingCommit.equals(" ")) {
                                Speaker.speakText(ImeService.this, "\u7a7a\u683c", 0);
                                return;
                            }

                            if (ImeService.this.pendingCommit.equals("\n")) {
                                Speaker.speakText(ImeService.this, "\u6362\u884c", 0);
                                return;
                            }

                            Pattern patternSymbol = Pattern.compile("[\\p{P}+~$`^=|<>\uff5e\uff40\uff04\uff3e\uff0b\uff1d\uff5c\uff1c\uff1e\uffe5\u00d7]");
                            Matcher symbolMatch = patternSymbol.matcher(ImeService.this.pendingCommit);
                            if (!symbolMatch.find() && !ImeService.this.isNumeric(ImeService.this.pendingCommit)) {
                                Speaker.speakText(ImeService.this, ImeService.this.pendingCommit, 3);
                            } else {
                                Speaker.speakText(ImeService.this, ImeService.this.pendingCommit, 0);
                            }

                            return;
                        } catch (Exception ex) {
                            return;
                        }
                    case 4:
                        if (ImeService.this.imeController != null) {
                            ImeService.this.imeController.update();
                        }
                        return;
                    case 5:
                        short iIndex;
                        if (ImeService.this.candidateView.getCandHandler() == null) {
                            iIndex = -1;
                        } else {
                            iIndex = ImeService.this.candidateView.getCandHandler().selectedIndex;
                        }

                        if (iIndex >= 0 && ImeService.this.candidateView.getCandHandler().itemCount > 0) {
                            String sWord = ImeService.this.candidateView.getCandHandler().items[iIndex].value;
                            if (sWord != null) {
                                Log.d("TAG", sWord);
                                Speaker.speakText(ImeService.this, sWord, 1);
                            }
                        }
                        return;
                    default:
                        return;
                }

                String speakable = TextConverter.toSpeakable(text);
                Speaker.speakText(ImeService.this, speakable, 0);
            }
        };
        this.lastText = "";
        this.pendingCommit = "";
        this.firstCandidate = true;
        this.isWeChat = false;
        this.isQQ = false;
        this.settingsObserver = new ContentObserver(this.messageHandler) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                ExpressionManager.getInstance().updateSettings(ImeService.this);
            }
        };
        this.clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
            @Override
            public void onPrimaryClipChanged() {
                Log.i("Clipboard", "onPrimaryClipChanged");
                ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (manager.hasPrimaryClip()) {
                    CharSequence content = manager.getPrimaryClip().getItemAt(0).getText();
                    if (!TextUtils.isEmpty(content)) {
                        clipboardSync.saveClip(content.toString());
                    }
                }

            }
        };
        this.keymapId = -1;
        this.exitPending = false;
        this.doubleTapCount = 0;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        sInstance = this;

        screenLayerEnabled = DeviceUtils.isInBlacklistA();
        rotorEnabled = DeviceUtils.isInBlacklistB();
        if (solvavoHub == null) {
            solvavoHub = new SolvavoHub(this);
            solvavoHub.setListener(this);
        }

        ExpressionManager.getInstance().init(this);
        getContentResolver().registerContentObserver(Uri.parse("content://com.wellelor.voiceback.BaoyiProvider/settings"), true, settingsObserver);
        AssetTextLoader.getInstance(this).reload();
        this.upgradeDetector = new DetectionUpgrade(this, 0);
        this.upgradeDetector.setDetectionUpgradeListener(new DetectionUpgrade.DetectionUpgradeListener() {
            @Override
            public void notifyUmengConfigUpdate(boolean isNotifyUpgrade) {
                ImeService.this.upgradeNeeded = isNotifyUpgrade;
            }
        });

        this.resources = this.getResources();
        ResourceStrings2.loadStringTables(this, false);
        DeviceEnv.initDirectories(this);
        DeviceEnv.applyScreenConfig(this.resources);
        DeviceEnv.initAppInfo(this);
        ImeGlobals.statusBytes[10] = 1;
        ImeGlobals.initEngine(this);
        DeviceEnv.buildStatParams(this);
        ImeGlobals.candidateString = new CoreString();
        ImeGlobals.configPath = this.resources.getString(R.string.config_path);
        this.registerInjectionReceiver();
        inputHelper = new ImeComposer(this);
        this.imeState = new KeyboardState(this);
        this.imeFlags = new HoldState();
        this.imeController = new ImeController(this);
        ImeHelper.setKeyboard(this.imeState);
        KeymapState.attach(this);
        CandidateBase.attach(this);
        ImeGlobals.sortMode = 3;
        ImeGlobals.isAutoCorrect = true;
        ImeGlobals.lastSaveTime = System.currentTimeMillis();
        SectionParser.setContext(this);
        NetworkRequest.setContext(this);
        this.moreCandView = new MoreCandidateWordView(this);
        this.eventReceiver = new EventReceiver(this);
        this.registerReceiver(this.eventReceiver, new IntentFilter("android.intent.action.ACTION_SHUTDOWN"));
        this.initCursorHandler();
        this.screenLayerManager = new KeyboardOverlayController(this);
        ImeGlobals.imeService = this;
        this.stateFlags[3] = true;
        ImeGlobals.statusBytes[10] = 2;
        WxApiHelper.init(this);
        Intent intent = new Intent();
        intent.setAction("com.wellelor.service.tts");
        intent.setPackage("com.wellelor.voiceback");
        ComponentName name = this.startService(intent);
        if (Build.VERSION.SDK_INT < 16) {
            try {
                Context strangerContext = this.createPackageContext(name.getPackageName(), 2);
                SharedPreferences pref = strangerContext.getSharedPreferences("solvavo_setting", 1);
                if (pref != null) {
                    this.hotKeyEnabled = pref.getBoolean("hot_key", true);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            this.hotKeyEnabled = true;
        }

        this.keyDownHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                ImeService.this.sendDownUpKeyEvents(msg.what);
            }
        };
        this.installAssetsAsync();
        this.clipboardSync = new ClipDatabase(this);
        ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        manager.addPrimaryClipChangedListener(this.clipListener);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        sInstance = null;
        this.solvavoHub.shutdown();
        this.unregisterReceiver(this.injectionReceiver);
        this.hideSoft(false);
        this.cleanKeyMaps(true);
        this.save2Core(true);
        if (!ImeGlobals.isBusy) {
            synchronized (ImeGlobals.core) {
                ImeGlobals.closeEngine();
                ImeGlobals.core = null;
            }

            ImeGlobals.destroyCipher();
            if (syncTask != null) {
                syncTask = null;
            }

            this.unregisterReceiver(this.eventReceiver);
            ImeGlobals.statusBytes[10] = 5;

            ExpressionManager.getInstance().release();
            getContentResolver().unregisterContentObserver(settingsObserver);
            ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            manager.removePrimaryClipChangedListener(this.clipListener);
            if (this.clipboardSync != null) {
                this.clipboardSync.shutdown();
            }

            System.exit(0);
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        this.screenLayerManager.onConfigurationChanged(configuration);
        String language = ImeGlobals.getLanguageTag(configuration.locale.getLanguage());
        if (!ImeGlobals.emojiPath.equals(language)) {
            ImeGlobals.emojiPath = language;
            ResourceStrings2.reloadResources(this);
            synchronized (ImeGlobals.core) {
                ImeGlobals.closeEngine();
                ImeGlobals.reinitEngine(this);
            }
        }

        if (ImeGlobals.keymapPopup != null && ImeGlobals.keymapPopup.isShowing()) {
            ImeGlobals.keymapPopup.dismiss();
        }

        this.stateFlags[1] = true;
        ImeGlobals.isKeySoundOn = true;
        if (ImeGlobals.dictType == 2 && this.lastConfig != null && this.lastConfig.equals(configuration)) {
            return;
        }

        if (ImeGlobals.dictType == 1) {
            this.softKeyboard.endHold();
            this.imeFlags.frozen = false;
            if (this.imeState.keyboardKind != 0 && this.softKeyboard.handWritingView != null) {
                this.softKeyboard.handWritingView.closePopWin();
            }
        }

        this.closeToast();
        this.imeController.dismissAssociation(false);
        this.imeController.closeDialog();
        if (this.imeState.isPressed() && this.moreCandView != null) {
            this.moreCandView.dismiss();
        }

        ImeGlobals.featureFlags.flush(false);
        if (this.stateFlags[2] != (configuration.orientation == 1)) {
            ImeGlobals.sortMode = 3;
        } else if (configuration.hardKeyboardHidden != 2) {
            ImeGlobals.sortMode = (byte) (ImeGlobals.sortMode | 1);
        }

        ImeGlobals.isAutoCorrect = true;
        super.onConfigurationChanged(configuration);
        this.stateFlags[6] = true;
    }

    @Override
    public final void onUnbindInput() {
        ImeGlobals.isNetworkOk = false;
        if (ImeGlobals.featureFlags.readBoolean(1800) && StartupTask.isRunning() && ImeGlobals.gramIndex == 0) {
            DeviceEnv.initDirectories(this);
            if (ImeGlobals.isInitDone) {
                ImeGlobals.featureFlags.writeBoolean(1800, false);
                StartupTask task = new StartupTask(this);
                task.start();
            }
        }

        if (this.clipState == 3) {
            ImeGlobals.resetPendingState();
            this.clipState = 0;
        }

        this.imeController.closeDialog();
        this.hideSoft(this.stateFlags[6]);
        if (this.screenLayerManager != null && screenLayerEnabled) {
            this.screenLayerManager.overlayState.close();
            this.sendSolvavoEditState(false);
        }

    }

    @Override
    public final void onInitializeInterface() {
        ImeGlobals.statusBytes[10] = 3;
        this.imeController.resetKeyState(false);
        this.imeController.dismissCandidates();
        if (this.softKeyboard != null && this.imeFlags.hwInitialized) {
            this.softKeyboard.resetHW(false);
        }

        this.imeController.dismissAssociation(false);
        this.imeController.closeDialog();
        this.softKeyboard = new SoftKeyboardView(this);
        this.setInputView(this.softKeyboard);
        this.candidateView = new CandidateView(this);
        this.setCandidatesView(this.candidateView);
        if (ImeGlobals.keymapPopup == null) {
            ImeGlobals.keymapPopup = new KeymapPopupView(this);
        }

        this.imeFlags.hwInitialized = false;
        if (this.stateFlags[3]) {
            if (!ImeGlobals.featureFlags.readBoolean(1800)) {
                this.stateFlags[3] = false;
                CrashLogTask task = new CrashLogTask();
                task.start();
            }

            GlyphWidthTask gwTask = new GlyphWidthTask(this);
            gwTask.start();
        }

        if (ImeGlobals.phraseSource == null) {
            ImeGlobals.phraseSource = new ShortSettings();
        }

        ImeGlobals.phraseSource.load();
        ImeGlobals.statusBytes[10] = 4;
    }

    @Override
    public final void onBindInput() {
        this.imeController.closeDialog();
    }

    @Override
    public final void onStartInput(EditorInfo attribute, boolean restarting) {
        ImeGlobals.statusBytes[8] = 0;
        if (ImeGlobals.isCopying && restarting && this.moreCandView.isShowing() && this.imeState != null && (this.imeState.pressCount == 3 || this.imeState.pressCount == 2)) {
            this.imeController.inputConnection = this.getCurrentInputConnection();
            return;
        }

        if (this.lastConfig == null) {
            this.lastConfig = new Configuration();
        }

        if (this.resources == null) {
            this.resources = this.getResources();
        }

        this.lastConfig.updateFrom(this.resources.getConfiguration());
        this.imeController.resetKeyState(false);
        this.imeController.dismissHint();
        this.imeFlags.needsRefresh = false;
        this.imeFlags.hasCandidates = false;
        ImeGlobals.statusBytes[8] = 1;
        if (!restarting || this.stateFlags[1]) {
            ImeGlobals.dictType = 0;
        }

        this.imeController.closeDialog();
        ImeGlobals.statusBytes[8] = 2;
        this.imeController.reset();
        this.imeController.finishInput();
        ImeGlobals.statusBytes[8] = 3;
        if (this.imeController.handSession != null) {
            this.imeController.handSession.clean();
            this.imeController.handSession = null;
        }

        if (inputHelper != null) {
            inputHelper.resetAll();
        }

        this.inputType = attribute.inputType;
        ImeGlobals.hintText = attribute.packageName.trim();
        this.hideStatusIcon();
        ImeGlobals.statusBytes[8] = 4;
        this.imeState.composing = attribute.initialSelStart >= 0 || attribute.initialSelEnd >= 0;
        this.applyInputOptions(attribute.inputType, attribute.imeOptions, attribute.fieldId);
        ImeGlobals.statusBytes[8] = 5;
        if (this.workHandler == null) {
            this.workHandler = new Handler();
        }

        if (ImeGlobals.notiManager == null) {
            ImeGlobals.notiManager = new NotiManager(this.getApplicationContext());
        }

        ImeGlobals.notiManager.loadRecords();
        this.imeFlags.setState((byte) 10, false);
        ImeGlobals.statusBytes[8] = 6;
        if (ImeGlobals.featureFlags.readBoolean(1813)) {
            if (syncTask == null) {
                syncTask = new InputLogBuffer();
            }

            syncTask.start();
        }

        ImeGlobals.statusBytes[8] = 7;
        if (ImeGlobals.featureFlags.readBoolean(1814)) {
            if (ImeGlobals.noticeSender == null) {
                ImeGlobals.noticeSender = new EventLogBuffer();
            }

            ImeGlobals.noticeSender.start();
        }

        if (!restarting && this.imeState.composing) {
            ImeGlobals.notifyEventLong((byte) 22, System.currentTimeMillis());
        }

        ImeGlobals.statusBytes[8] = 8;
        if (ImeGlobals.featureFlags.readBoolean(1812) && ImeGlobals.imeHandler == null) {
            ImeGlobals.imeHandler = new WordFrequencyStore();
        }

        ImeGlobals.statusBytes[8] = 9;
        if (ImeGlobals.featureFlags.readBoolean(1822) && ImeGlobals.editorHelper == null) {
            ImeGlobals.editorHelper = new HwPointLog();
        }

        ImeGlobals.statusBytes[8] = 10;
        ImeGlobals.statusBytes[8] = 11;
        if (!restarting) {
            if (ImeGlobals.candidateManager == null) {
                ImeGlobals.candidateManager = new PhraseCache(this);
            }

            int sortResult = ImeGlobals.candidateManager.recordWord(ImeGlobals.hintText);
            if (ImeGlobals.configFlags[21]) {
                ImeGlobals.featureFlags.incrementByteSaturating(1907);
                ImeGlobals.candidateManager.updateFrequency((byte) 8, ImeGlobals.hintText);
            } else if (ImeGlobals.configFlags[23]) {
                ImeGlobals.featureFlags.incrementByteSaturating(1906);
                ImeGlobals.candidateManager.updateFrequency((byte) 4, ImeGlobals.hintText);
            }

            if (ImeGlobals.featureFlags.readBoolean(1813) && syncTask != null && this.imeState.composing && sortResult > 0) {
                int langIndex = ImeGlobals.configFlags[46] ? 2
                        : ImeGlobals.configFlags[28] ? 5
                        : ImeGlobals.configFlags[21] ? 1 : ImeGlobals.configFlags[43] ? 3 : 0;
                syncTask.appendEvent(1, sortResult, langIndex);
            }

            if (this.imeState.composing && sortResult > 0) {
                ImeGlobals.notifyEvent3((byte) 21, (byte) 11, (byte) sortResult);
            }

            if (ImeGlobals.cloudHelper != null) {
                ImeGlobals.cloudHelper.setDictId(sortResult);
            }
        }

        ImeGlobals.statusBytes[8] = 12;
        if (inputHelper.multimediaResult != null) {
            inputHelper.multimediaResult = null;
        }

        inputHelper.flagExtra = false;
        inputHelper.multimediaPending = false;
        if (inputHelper.delimiters == null) {
            inputHelper.loadMmseg(this);
        }

        if (ImeGlobals.isImporting) {
            return;
        }

        ImeGlobals.statusBytes[8] = 13;
        if (ImeGlobals.featureFlags.readBoolean(1800) && ImeGlobals.isInitDone && ImeGlobals.gramIndex == 0 && StartupTask.isRunning()) {
            ImeGlobals.featureFlags.writeBoolean(1800, false);
            StartupTask sTask = new StartupTask(this);
            sTask.start();
        }

        ImeGlobals.statusBytes[8] = 14;
        if (ImeGlobals.isLandscape) {
            this.resetInputState(attribute.inputType);
        }

        ImeGlobals.statusBytes[8] = 15;
        this.handleCommitState(false);
        if (!restarting && !ImeGlobals.isImporting) {
            if (!this.imeState.composing) {
                if (this.pendingUpgradeCheck) {
                    this.pendingUpgradeCheck = false;
                    long currentTime = System.currentTimeMillis();
                    if (currentTime > 600000L + ImeGlobals.lastSaveTime) {
                        DeviceEnv.initNetwork(this);
                        ImeGlobals.lastSaveTime = currentTime;
                        if (!ImeGlobals.isInitializing) {
                            UpdateCheckTask uTask = new UpdateCheckTask(this, true);
                            uTask.start();
                        }
                    }
                } else {
                    this.pendingUpgradeCheck = true;
                }
            } else {
                this.pendingUpgradeCheck = false;
            }
        }

        ImeGlobals.statusBytes[8] = 16;
        if (ImeGlobals.syncHelper == null) {
            ImeGlobals.syncHelper = new EmojiManager(this);
        }

        ImeGlobals.statusBytes[8] = 0;
        ImeGlobals.isSuggestionShown = ImeGlobals.candidateManager.recordWord(ImeGlobals.hintText) == 5;
        this.stateFlags[6] = false;
        if (ImeGlobals.isLogged && WxApiHelper.handler != null && WxApiHelper.resetTask != null) {
            WxApiHelper.handler.postDelayed(WxApiHelper.resetTask, 2000L);
        }
    }

    private void detectChatApp() {
        this.isWeChat = false;
        this.isQQ = false;
        this.chatSource = null;
        EditorInfo info = this.getCurrentInputEditorInfo();
        String packageName = info.packageName;
        if (!TextUtils.isEmpty(packageName)) {
            if (packageName.contains("com.tencent.mobileqq")) {
                this.isQQ = true;
                this.chatSource = new EmojiParser(this);
            } else if (packageName.contains("com.tencent.mm")) {
                this.isWeChat = true;
                this.chatSource = new EmojiParser(this);
            }

        }
    }

    private final void applyInputOptions(int inputType, int imeOptions, int fieldId) {
        this.fieldId = fieldId;
        this.imeOptions = imeOptions;
        this.fullscreenDisabled = (this.imeOptions & 268435456) == 268435456;
        ImeGlobals.configFlags[17] = false;
        ImeGlobals.configFlags[21] = false;
        ImeGlobals.configFlags[23] = false;
        ImeGlobals.configFlags[27] = false;
        if ((inputType & 131072) == 0) {
            if ((imeOptions & 1610612736) == 0) {
                this.imeOptions = imeOptions & 255;
                switch (this.imeOptions) {
                    case 2:
                        ImeGlobals.configFlags[23] = true;
                        break;
                    case 3:
                        ImeGlobals.configFlags[21] = true;
                        break;
                    case 4:
                        ImeGlobals.configFlags[27] = true;
                        break;
                    case 5:
                        ImeGlobals.configFlags[17] = true;
                        break;
                    default:
                        break;
                }
            } else {
                this.imeOptions = imeOptions & -256;
            }

            if ((inputType & 4080) == 16) {
                ImeGlobals.configFlags[23] = true;
            }
        } else {
            this.imeOptions = imeOptions & -256;
        }

        ImeGlobals.candidateStrings = null;
        inputHelper.setLabels(null);
        this.imeController.reset();
        DeviceEnv.applyScreenConfig(this.resources);
        ImeGlobals.isLandscape &= inputType != 0;
        ImeSettings.loadPreferences(this, ImeGlobals.isKeySoundOn);
        ImeGlobals.isKeySoundOn = false;
        ImeHelper.loadKeys();
        if (this.imeController.hintView == null) {
            this.imeController.hintView = new HintView(this);
        }

        if (ImeGlobals.sortMode != 0 && ImeGlobals.gramIndex == 0) {
            byte sortMode = ImeGlobals.sortMode;
            ImeGlobals.sortMode = 0;
            if ((sortMode & 2) != 0) {
                this.imeFlags.hasSkin = false;
                this.imeFlags.hasAnimation = false;
                this.cleanKeyMaps(true);
                SkinTheme.setSkin((byte) 0, true);
                if (ImeGlobals.cloudHelper != null) {
                    ImeGlobals.cloudHelper.reset();
                }
            } else if ((sortMode & 4) != 0) {
                this.cleanKeyMaps(false);

                for (byte i = (byte) (SkinTheme.skinCount - 1); i > 0; --i) {
                    SkinTheme.setSkin(i, false);
                }

                if (ImeGlobals.themeIndex != 0) {
                    if (SkinTheme.current != null) {
                        SkinTheme.current.refreshSkinStyle();
                    }

                    if (this.cloudCandHandler != null && SkinTheme.skins[0] != null) {
                        this.cloudCandHandler.bindData(SkinTheme.skins[0].bar);
                    }
                }
            }

            if ((sortMode & 1) != 0 && ImeGlobals.themeIndex != 0) {
                StringBuilder path = new StringBuilder();
                byte[] buff;
                if (!ImeSettings.bdt4.equals(ResourceStrings2.titleText)) {
                    buff = FileHelper.readFile(path.append(ImeGlobals.libDir).append(ResourceStrings2.fileNames[12]).toString(), false);
                } else {
                    buff = FileHelper.readAsset(this, path.append(ResourceStrings2.fileNames[11]).append(ImeGlobals.themeIndex == 1 ? ResourceStrings2.fileNames[26] : ResourceStrings2.fileNames[27]).toString());
                }

                this.imeEngine = (BaseKeyHandler) (ImeGlobals.themeIndex == 1 ? new DefaultKeyHandler(this) : new MetaKeyHandler(this));
                this.imeEngine.keyMapStore.load2(buff, true);
                if (SkinTheme.current != null) {
                    SkinTheme.current.refreshSkinStyle();
                }

                if (this.cloudCandHandler == null) {
                    this.cloudCandHandler = (CandidateBase) (ImeGlobals.themeIndex == 1 ? new FixedCandidateLayout() : new PagedCandidateLayout());
                }

                if (this.subList == null) {
                    this.subList = new CandidateList();
                }

                if (SkinTheme.skins[0] != null) {
                    this.cloudCandHandler.bindData(SkinTheme.skins[0].bar);
                    ImeGlobals.settingsHolder = SkinTheme.skins[0].indicator;
                }

                this.candDataHolder = TextStyle.create(this.cloudCandHandler.inputState);
            }

            this.stateFlags[2] = ImeGlobals.isLocked;
        }

        ImeGlobals.isAutoCorrect = false;
        ImeGlobals.configFlags[9] = false;
        CandidateDrawer.animState = 0;
        this.imeController.createInputBar();
        if (ImeGlobals.themeIndex != 0 && ResourceStrings2.miscStrings == null) {
            ResourceStrings2.miscStrings = this.resources.getStringArray(R.array.candidate_misc_strings);
        }

    }

    @Override
    public final void onFinishInput() {
        super.onFinishInput();
        if (this.imeController != null && this.imeController.inputSession != null) {
            this.imeController.inputSession.hideVoiceInput();
        }

        if (this.workHandler != null) {
            this.workHandler.removeCallbacks(this);
            this.workHandler = null;
        }

        if (this.imeFlags.hwInitialized) {
            this.imeFlags.hwInitialized = false;
            this.softKeyboard.loadHW(false);
            ImeGlobals.dictNames = null;
            ImeGlobals.dictPaths = null;
        }

        this.closeToast();
        this.imeController.closeDialog();
        if (this.screenLayerManager != null && this.screenLayerManager.shakeDetector != null) {
            this.screenLayerManager.shakeDetector.stop();
        }

        ImeGlobals.isAutoCorrect = true;
        if (ImeGlobals.gramIndex == 0) {
            this.cleanKeyMaps(false);
        }

        if (!this.isInputViewShown()) {
            ImeGlobals.dictType = 0;
        }

        ImeGlobals.keyStates = null;
    }

    @Override
    public final boolean onEvaluateInputViewShown() {
        if (ImeGlobals.gramIndex > 0) {
            return false;
        } else if (ImeGlobals.dictType == 2) {
            return false;
        } else if (ImeGlobals.featureFlags.readByte(1888) == 3) {
            ImeGlobals.featureFlags.writeByte(1888, 0);
            ActivityIntents.openScreen(this, (byte) 36, null);
            return false;
        } else if (super.onEvaluateInputViewShown()) {
            if (this.isInputViewShown() && this.screenLayerManager != null
                    && !this.screenLayerManager.isShowing()) {
                this.screenLayerManager.setShowing(true);
                Speaker.speakText(this, "已恢复全屏窗口", 0);
            }

            return true;
        } else {
            ImeGlobals.dictType = 0;
            return false;
        }
    }

    @Override
    public final boolean onEvaluateFullscreenMode() {
        if (this.softKeyboard == null) {
            return false;
        } else {
            switch (this.softKeyboard.getScreenType()) {
                case 1:
                    return true;
                case 2:
                    return false;
                default:
                    if (ImeSettings.exView) {
                        if (ImeGlobals.isGestureEnabled) {
                            return false;
                        }

                        boolean isFullscreen = super.onEvaluateFullscreenMode();
                        return isFullscreen && !this.fullscreenDisabled;
                    }
                    return false;
            }
        }
    }

    @Override
    public final void onComputeInsets(Insets outInsets) {
        super.onComputeInsets(outInsets);
        if (!this.isFullscreenMode()) {
            outInsets.contentTopInsets = outInsets.visibleTopInsets;
        }

    }

    @Override
    public final void onStartInputView(EditorInfo attribute, boolean restarting) {
        this.syncUserDetails();
        if (AppState.imeService != null || AppState.imeController != null) {
            AppState.imeService = null;
            AppState.imeController = null;
        }

        AppState.imeService = this;
        AppState.imeController = this.imeController;
        screenLayerEnabled = DeviceUtils.isInBlacklistA();
        rotorEnabled = DeviceUtils.isInBlacklistB();
        this.detectChatApp();
        ExtractedText eText = this.getEText();
        if (this.screenLayerManager != null) {
            this.screenLayerManager.applySettings(eText);
        }

        try {
            boolean cursorDefaultEnd = (boolean) SPUtils.get(this, this.getPackageName() + "_preferences", "cursor_defalut_end", true);
            if (cursorDefaultEnd && eText != null) {
                try {
                    String textStr = eText.text.toString();
                    if (!TextUtils.isEmpty(textStr)) {
                        if (!this.isWeChat || this.chatSource == null || this.chatSource.minMatchLength <= 0) {
                            String selectedText = (String) this.getCurrentInputConnection().getSelectedText(0);
                            if (TextUtils.isEmpty(selectedText)) {
                                this.getCurrentInputConnection().setSelection(textStr.length(), textStr.length());
                            }
                        } else {
                            // An empty commit moves the cursor past the end (newCursorPosition counts from
                            // the end of the inserted text - 1, wherever the cursor stood), so the whole
                            // text is before it.
                            this.getCurrentInputConnection().commitText("", textStr.length() + 1);
                            this.getCurrentInputConnection().deleteSurroundingText(textStr.length(), 0);
                            this.getCurrentInputConnection().commitText(textStr, textStr.length() - 1);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (this.upgradeNeeded) {
            this.upgradeDetector.intentUpgradeActivity();
        }

        if (this.screenLayerManager != null) {
            this.screenLayerManager.setShowing(true);
        }

        if (ImeGlobals.isCopying) {
            ImeGlobals.isCopying = false;
            if (restarting && this.moreCandView.isShowing() && this.imeState != null && (this.imeState.pressCount == 3 || this.imeState.pressCount == 2)) {
                this.imeController.inputConnection = this.getCurrentInputConnection();
                this.softKeyboard.requestLayout();
                this.moreCandView.update(this.softKeyboard);
                this.moreCandView.update();
                return;
            }
        }

        this.stateFlags[5] = true;
        this.imeState.composing = attribute.initialSelStart >= 0 || attribute.initialSelEnd >= 0;
        if (ImeGlobals.isAutoCorrect) {
            this.applyInputOptions(attribute.inputType, attribute.imeOptions, attribute.fieldId);
        }

        if (ImeGlobals.dictType != 2) {
            if (!restarting || ImeGlobals.dictType != 1 || this.stateFlags[1] || this.stateFlags[0]) {
                ImeGlobals.dictType = 1;
                this.stateFlags[0] = attribute.inputType == 0;
            }
        }

        if (this.isMmEdit()) {
            InputConnection conn = this.getCurrentInputConnection();
            conn.performPrivateCommand("ime_on", null);
        }

        this.imeController.initInputType(attribute.inputType);
        KeymapState.hotLetterLoaded = false;
        if (!restarting) {
            ImeGlobals.sessionStart = System.currentTimeMillis();
            if (ImeGlobals.libVersions != null) {
                ImeGlobals.libVersions[0] = 0;
                ImeGlobals.libVersions[3] = 0;
                ImeGlobals.libVersions[2] = 0;
            }

            ImeGlobals.cursorString = null;
            NotiManager notiMan = ImeGlobals.notiManager;
            int upgradeThreshold;
            if (notiMan != null) {
                if (ImeGlobals.libVersions == null) {
                    ImeGlobals.libVersions = new int[4];
                }

                ImeGlobals.libVersions[0] = ImeGlobals.notiManager.countActive();
                ImeGlobals.libVersions[2] = ImeGlobals.notiManager.countType(10);
                if (ImeGlobals.featureFlags.readBoolean(2150)) {
                    ImeGlobals.libVersions[3] = ImeGlobals.libVersions[0];
                    if (ImeGlobals.featureFlags.readBoolean(2162)) {
                        int localBase = ImeGlobals.libVersions[2];
                        if (localBase > 0) {
                            ++ImeGlobals.libVersions[3];
                        }
                    }
                }

                ImeGlobals.cursorString = ImeGlobals.notiManager.getTopText();
            }

            upgradeThreshold = 10;
            switch (ImeGlobals.upgradeStatus) {
                case 0:
                    upgradeThreshold = 6;
                    break;
                case 1:
                case 2:
                    upgradeThreshold = 4;
                    break;
                case 3:
                    upgradeThreshold = 2;
                    break;
                default:
                    break;
            }

            if (ImeGlobals.featureFlags.readByte(1913) >= upgradeThreshold) {
                ImeGlobals.featureFlags.writeByte(1913, 0);
                byte[] fileData = FileHelper.readFile(ImeGlobals.libDir + "notification", true);
                if (fileData != null && fileData.length > 0) {
                    try {
                        String notifText = new String(fileData, "UTF-16LE");
                        Notification notif = new Notification(R.drawable.acdi, this.getString(R.string.notifify_newupgrade_weixin), System.currentTimeMillis());
                        notif.flags = Notification.FLAG_AUTO_CANCEL;
                        Intent upgradeIntent = ActivityIntents.createUpdateIntent(this, 4, -1, true);
                        PendingIntent pendingInt = PendingIntent.getActivity(this, -1, upgradeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        Notification.Builder builder = new Notification.Builder(this);
                        builder.setContentTitle(this.getString(R.string.notifify_newupgrade_weixin));
                        builder.setContentText(notifText);
                        builder.setContentIntent(pendingInt);
                        builder.setSmallIcon(R.drawable.acdi);
                        Notification displayNotif = builder.build();
                        NotificationManager notifMgr = (NotificationManager) this.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
                        if (notifMgr != null) {
                            notifMgr.notify(68, displayNotif);
                        }
                    } catch (Exception ex) {
                    }
                }
            }

            if (ImeGlobals.featureFlags != null) {
                synchronized (ImeGlobals.featureFlags) {
                    if (ImeGlobals.featureFlags.readByte(1705) == 1 && this.imeController != null) {
                        if (this.imeController.isChatting()) {
                            ImeGlobals.featureFlags.writeByte(1705, 2);
                        }
                    }
                }
            }

            if ((ImeGlobals.featureFlags.readByte(2100) & 0x1f) != 31) {
                if (ImeGlobals.dictType == 1 && ImeGlobals.isSoundOn) {
                    if (SkinTheme.skinStyle == 0) {
                        if (this.imeController.keyRecorder == null) {
                            this.imeController.keyRecorder = new KeyEventSender(this);
                        }
                    }
                }
            }

        }

        this.imeFlags.setState((byte) 6, false);
        ImeGlobals.configFlags[14] = false;
        if (ImeGlobals.gramIndex == 0) {
            this.resetSysState();
            this.softKeyboard.requestLayout();
        }

        if (ImeGlobals.isPasting && !this.moreCandView.isShowing() && !this.stateFlags[1]) {
            ImeGlobals.isPasting = false;
            this.imeController.finishComposing(1);
            ImeGlobals.configFlags[47] = true;
            this.startRunner(0);
        }

        this.stateFlags[1] = false;
        this.handleCommitState(true);
        if (!restarting) {
            ImeGlobals.notifyEvent3((byte) 22, (byte) 4, this.imeFlags.keymapId);
        }

        boolean isCloseKeyboard = false;
        this.checkSuggestionHint(attribute);
        this.stateFlags[5] = false;
        this.showKeymapToast(this.softKeyboard.getCurrentKeymapId());
        if (screenLayerEnabled) {
            InputConnection conn = this.getCurrentInputConnection();
            if (conn == null) {
                isCloseKeyboard = true;
            } else {
                ExtractedText extractedText = this.getEText();
                if (extractedText == null) {
                    isCloseKeyboard = true;
                }
            }
        }

        if (isCloseKeyboard) {
            this.softKeyboard.setVisibility(8);
        } else {
            this.softKeyboard.setVisibility(0);
        }

        if (isCloseKeyboard && attribute.inputType == 0) {
            this.requestHideSelf(0);
        }

    }

    @Override
    public void onScreenOn() {
    }

    @Override
    public void onScreenOff() {
        if (this.screenLayerManager != null && this.screenLayerManager.isShowing()) {
            this.requestHideSelf(0);
            Speaker.speakText(this, "输入法键盘已关闭", 0);
        }
    }

    @Override
    public final void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
        if (this.softKeyboard != null && this.softKeyboard.handwritingDrawer != null) {
            this.softKeyboard.handwritingDrawer.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
        }

        if (this.imeController.handSession != null && this.imeController.handSession.containsRange(newSelStart, newSelEnd)) {
            if (this.imeController.handSession.isSettingCursor == true) {
                this.imeController.handSession.isSettingCursor = false;
            } else if (this.imeController.handSession.isActive()) {
                if (!this.imeController.selectMode) {
                    try {
                        this.imeController.handSession.onTextChanged(oldSelStart, oldSelEnd, newSelStart, newSelEnd);
                        return;
                    } catch (Exception ex) {
                    }
                }

                this.imeController.handSession.clean();
            }
        }

    }

    // Switches to the hard-keyboard input state.
    private final void resetInputState(int inputType) {
        ImeSettings.switchPending = false;
        this.imeController.touchKey.reset();
        if (ResourceStrings2.hardSymbols == null) {
            ResourceStrings2.hardSymbols = FileHelper.readStringList(this, "hardsym");
        }

        this.imeFlags.inputBarMode = ImeSettings.hardInput;
        ImeGlobals.dictType = 2;
        this.stateFlags[0] = inputType == 0;
        this.imeController.initInputType(inputType);
        if (this.imeFlags.inputBarMode) {
            if (SkinTheme.skins[0].border == null) {
                this.imeFlags.hasPadding = false;
                this.imeFlags.inputBarMode = false;
            } else {
                this.imeFlags.hasPadding = true;
                ImeGlobals.imeHelper = SkinTheme.skins[0].border;
            }
        }

        if (ImeGlobals.gramIndex == 0) {
            this.resetSysState();
            if (ImeGlobals.isImporting) {
                ImeGlobals.dictType = 0;
            }
        } else {
            ImeGlobals.dictType = 0;
            ImeGlobals.isLandscape = false;
        }

        this.stateFlags[1] = false;
    }

    public final void closeToast() {
        if (this.toast != null) {
            this.toast.cancel();
            this.toast = null;
        }

    }

    private final void handleCommitState(boolean forceCommit) {
        int foundMatch = 0;
        this.imeController.inputConnection = this.getCurrentInputConnection();
        if (ImeGlobals.hasPendingResult) {
            this.clipState = 1;
            ImeGlobals.pendingKey = ImeGlobals.takePendingPayload();
            if (ImeGlobals.pendingKey.equals("false")) {
                this.clipState = 0;
            } else if (ImeGlobals.isLearning) {
                this.clipState = 2;
                foundMatch = 1;
            }
        }

        ImeGlobals.isPendingReset = false;
        if (ImeGlobals.pendingKey != null) {
            if (forceCommit) {
                this.canEditMMres(true);
                if (this.clipState != 3 && !ImeGlobals.pendingKey.equals("false")) {
                    ImeGlobals.isPendingReset = true;
                    if (this.clipState == 2) {
                        this.clipState = 0;
                        ImeGlobals.featureFlags.decrementByte(1889);
                    }
                } else {
                    this.clipState = 0;
                    ImeGlobals.resetPendingState();
                }
            } else {
                ExtractedText eText = this.imeController.inputConnection.getExtractedText(new ExtractedTextRequest(), 0);
                if (eText == null) {
                    return;
                }

                if (this.clipState == 3) {
                    if (!this.imeState.composing && ImeGlobals.pendingCount != this.fieldId && this.fieldId != -1) {
                        foundMatch = 1;
                    } else {
                        ImeGlobals.resetPendingState();
                    }

                    this.clipState = 0;
                } else if (this.clipState == 1) {
                    this.clipState = 0;
                    if (!this.imeState.composing || ImeGlobals.pendingCount != this.fieldId || this.imeController.inputConnection == null || !this.canEditMMres(false)) {
                        foundMatch = 1;
                    } else if (!ImeGlobals.pendingKey.equals("false")) {
                        String pendingText = ImeGlobals.pendingKey;
                        if (ImeGlobals.configFlags[46]) {
                            pendingText = ImeGlobals.pendingKey.trim();
                        }

                        String commitKey = pendingText;
                        if (ImeGlobals.pendingPrefix != null) {
                            commitKey = pendingText + ImeGlobals.pendingPrefix;
                        }

                        if (ImeGlobals.configPath != null) {
                            this.imeController.commitText(ImeGlobals.configPath);
                        }

                        this.imeController.commitText(commitKey);
                        eText = this.imeController.inputConnection.getExtractedText(new ExtractedTextRequest(), 0);
                        if (ImeGlobals.dataMode != 2) {
                            String pending = pendingText.trim();
                            if (eText != null && eText.text != null && eText.text.toString().indexOf(pending) >= 0) {
                                this.clipState = 3;
                            } else {
                                foundMatch = 1;
                            }
                        } else {
                            this.clipState = 3;
                        }
                    }
                }

                if (foundMatch != 0) {
                    if (ImeGlobals.featureFlags.readByte(1889) > 0) {
                        this.clipState = 2;
                        StringBuilder sb = new StringBuilder();
                        if (ImeGlobals.dataMode == 1) {
                            sb.append(ImeGlobals.pendingKey);
                            sb.append(this.getString(R.string.personal_filter2_pre));
                        } else {
                            sb.append(this.getString(R.string.personal_filter2_addcand));
                        }

                        this.toast = Toast.makeText(this, sb.toString(), 1);
                        this.toast.show();
                    }
                }
            }
        }

    }

    private final void checkSuggestionHint(EditorInfo attribute) {
        if (ImeGlobals.isLogged && ImeGlobals.isSuggestionShown && ImeGlobals.featureFlags != null && ImeGlobals.featureFlags.readByte(1703) == 0 && attribute.hintText != null && attribute.hintText.equals(this.getResources().getString(R.string.ime_sug_type))) {
            ImeGlobals.isCandidateShown = true;
            ImeGlobals.isLogged = false;
        } else {
            ImeGlobals.isCandidateShown = false;
        }

    }

    public MoreCandidateWordView getMoreCandWordView() {
        return this.moreCandView;
    }

    public final boolean isMmEdit() {
        return this.imeController.inputConnection == null ? false : ImeGlobals.keyboardType == 1;
    }

    public boolean isNumeric(String text) {
        if (text.matches("\\d*")) {
            return true;
        }
        return false;
    }

    public final void reloadSkin(boolean toggle) {
        if (this.imeFlags.keymapId == 0) {
            this.imeController.finishComposing(4);
        }

        if (toggle) {
            ImeSettings.hasFlag32 = !ImeSettings.hasFlag32;
            ImeGlobals.featureFlags.writeBoolean(32, ImeSettings.hasFlag32);
        }

        this.imeFlags.setState((byte) 5, true);
        this.imeFlags.hasSkin = false;
        this.imeFlags.hasAnimation = false;
        this.cleanKeyMaps(true);
        SkinTheme.setSkin((byte) 0, true);
        ImeGlobals.configFlags[14] = false;
        this.imeFlags.needsRefresh = true;
        this.startRunner(0);
    }

    public final void refreshSwitchWithHW(boolean enabled) {
        ImeGlobals.configFlags[37] = enabled;
        ImeHelper.prepareKeys(this.imeState.keyCode);
        CandidateDrawer.needsRedraw = true;
        ImeGlobals.refreshFlag = 1;
        this.imeController.update();
    }

    public final void registerMmRec() {
        if (!ImeGlobals.isOffline) {
            if (this.eventReceiver == null) {
                this.eventReceiver = new EventReceiver(this);
            }

            this.registerReceiver(this.eventReceiver, new IntentFilter("com.baidu.input.mm"));
            ImeGlobals.isOffline = true;
        }
    }

    public final void registerAppRec() {
        if (this.appRecReceiver == null) {
            this.appRecReceiver = new EventReceiver(this);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PACKAGE_ADDED");
        filter.addAction("android.intent.action.PACKAGE_CHANGED");
        filter.addDataScheme("package");
        this.registerReceiver(this.appRecReceiver, filter);
    }

    public final void unregisterAppRec() {
        if (this.appRecReceiver != null) {
            this.unregisterReceiver(this.appRecReceiver);
            this.appRecReceiver = null;
        }

    }

    @Override
    public final void run() {
        if (ImeGlobals.dictType != 0) {
            if (this.imeFlags.needsRefresh) {
                this.imeFlags.needsRefresh = false;
                ImeGlobals.featureFlags.writeByte(1912, 0);
                this.resetSysState();
                this.softKeyboard.requestLayout();
                this.imeFlags.setState((byte) 5, false);
                ImeGlobals.notifyEvent3((byte) 8, (byte) 4, this.imeFlags.keymapId);
            }

            if (this.imeFlags.refreshFlags != 0) {
                switch ((byte) (this.imeFlags.refreshFlags & 3)) {
                    case 1:
                        ImeGlobals.statusBytes[18] = 1;
                        this.imeFlags.refreshFlags = 0;
                        this.imeController.keyAction.reset();
                        this.imeController.touchKey.reset();
                        ImeGlobals.statusBytes[18] = 2;
                        switch (this.imeState.keyboardKind) {
                            case 1:
                            case 2:
                                if (this.imeState.pressCount == 1) {
                                    ImeGlobals.moreCandIndex = -1;
                                }
                                break;
                            case 3:
                            case 4:
                                if (this.imeState.pressCount == 1 && ImeGlobals.moreCandFlag) {
                                    ImeGlobals.moreCandIndex = -1;
                                }
                                break;
                            default:
                                break;
                        }

                        ImeGlobals.statusBytes[18] = 3;
                        this.moreCandView.setKeymapType(this.imeController.pendingSymbol);
                        if (this.imeFlags.mode == 2) {
                            this.switchCandHandler();
                            this.softKeyboard.requestLayout();
                        }

                        ImeGlobals.statusBytes[18] = 4;
                        this.moreCandView.show(this.softKeyboard);
                        ImeGlobals.statusBytes[18] = 5;
                        ImeGlobals.statusBytes[21] = this.imeState.pressCount;
                        break;
                    case 2:
                        ImeGlobals.statusBytes[18] = -1;
                        this.imeController.keyAction.reset();
                        this.imeController.touchKey.reset();
                        ImeGlobals.statusBytes[18] = -2;
                        if (this.imeFlags.hasCandidates) {
                            this.candidateView.postInvalidate();
                        }

                        ImeGlobals.statusBytes[18] = -3;
                        this.softKeyboard.postInvalidate();
                        ImeGlobals.statusBytes[18] = -4;
                        ImeGlobals.statusBytes[21] = 0;
                        break;
                    default:
                        break;
                }
            }
        }

        this.imeController.reset();
    }

    private boolean startScreenLayerService(int keyCode) {
        Intent serviceIntent;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (this.screenLayerManager.isShowing()) {
                    return true;
                }

                if (Build.VERSION.SDK_INT >= 14) {
                    serviceIntent = new Intent("com.wellelor.voiceback.screenlayer.service.SolvaVoScreenLayerService");
                    serviceIntent.putExtra("byhd_screenlayer_source", this.getPackageName());
                    serviceIntent.putExtra("byhd_screenlayer_type", 6);
                } else {
                    serviceIntent = new Intent("com.wellelor.voiceback.screenlayer.service.SolvaVoScreenLayerService");
                    serviceIntent.putExtra("byhd_screenlayer_source", this.getPackageName());
                    serviceIntent.putExtra("byhd_screenlayer_type", 4);
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                serviceIntent = new Intent("com.wellelor.rotor");
                serviceIntent.putExtra("rotor_key", 4);
                break;
            default:
                return true;
        }

        this.startService(serviceIntent);
        return true;
    }

    private boolean sendDoublePressBroadcast(int keyCode) {
        Intent intent = new Intent("com.wellelor.action.KEY_DOUBLE_PRESSED");
        intent.putExtra("key_code", keyCode);
        intent.setFlags(32);
        this.sendBroadcast(intent);
        return true;
    }

    // A single press is delayed by the double-tap timeout and then sent as a normal key; a double press triggers the hot key.
    public boolean handleDoublePressed(int keyCode, KeyEvent event) {
        if (this.lastKeyEvent == null && event.getAction() != KeyEvent.ACTION_UP) {
            this.lastKeyEvent = new KeyEvent(event);
            this.keyDownHandler.sendEmptyMessageDelayed(keyCode, (long) doubleTapTimeout);
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            ++this.doubleTapCount;
            return true;
        }
        long timeBetweenKeys = Math.abs(event.getDownTime() - this.lastKeyEvent.getDownTime());
        if (event.getAction() == KeyEvent.ACTION_DOWN && timeBetweenKeys > (long) doubleTapTimeout) {
            this.doubleTapCount = 0;
        }

        if (timeBetweenKeys <= (long) doubleTapTimeout && this.lastKeyEvent.getAction() == KeyEvent.ACTION_DOWN && this.doubleTapCount != 0) {
            this.keyDownHandler.removeMessages(keyCode);
            this.lastKeyEvent = null;
            this.doubleTapCount = 0;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                return this.startScreenLayerService(keyCode);
            }

            return this.sendDoublePressBroadcast(keyCode);
        }

        this.lastKeyEvent = null;
        this.lastKeyEvent = new KeyEvent(event);
        this.keyDownHandler.removeMessages(keyCode);
        this.keyDownHandler.sendEmptyMessage(keyCode);
        return true;
    }

    public final void handleShiftStat() {
        if (this.imeEngine.getKeyState() == 0) {
            this.imeEngine.syncKeyMap();
        }
    }

    public final void hideSoft(boolean request) {
        ImeGlobals.notifyEvent3((byte) 8, (byte) 7, (byte) 0);
        inputHelper.resetAll();
        if (this.imeState.keyboardKind > 0) {
            this.imeController.finishComposition();
        }

        if (this.imeFlags.hwInitialized) {
            this.imeFlags.hwInitialized = false;
            if (this.softKeyboard != null) {
                this.softKeyboard.loadHW(false);
            }

            ImeGlobals.dictNames = null;
            ImeGlobals.dictPaths = null;
        }

        this.hideWindow();
        if (request) {
            this.requestHideSelf(0);
        }

        ImeGlobals.dictType = 0;
        this.imeFlags.keymapId = -1;
    }

    public final void cleanKeyMaps(boolean flag) {
        ImeGlobals.popupWidth = 0;
        if (this.softKeyboard != null) {
            if (this.softKeyboard.currentKeymap != null) {
                this.softKeyboard.currentKeymap.clean();
            }

            for (byte i = 0; i < 18; ++i) {
                this.softKeyboard.closeKeyMap(i);
            }

            this.softKeyboard.currentKeymap = null;
        }

        if (this.moreCandView != null) {
            this.moreCandView.cleanSkins();
        }

        SkinTheme.toggleBuffer();
        if (flag) {
            int i = SkinTheme.skinCount;

            while (true) {
                --i;
                if (i < 0) {
                    break;
                }

                SkinTheme.setSkin((byte) i, false);
            }

            ImeGlobals.settingsHolder = null;
            ImeGlobals.imeHelper = null;
            CandidateDrawer.releaseIcons();
            SkinTheme.releaseBitmaps();
            SkinTheme.releaseAll();
            this.imeFlags.keymapId = -1;
        }

    }

    @Override
    public final void onExtractedTextClicked() {
    }

    public static ImeService getInstance() {
        return sInstance;
    }

    public final void onKeyboardHeightChanged(int height) {
        height -= 3;
        if (ImeSettings.kbLayoutOffset == height) {
            return;
        }

        ImeSettings.kbLayoutOffset = (byte) height;
        this.cleanKeyMaps(false);

        for (byte i = (byte) (SkinTheme.skinCount - 1); i > 0; --i) {
            SkinTheme.setSkin(i, false);
        }

        this.resetSysState();
        this.softKeyboard.requestLayout();
        this.candidateView.requestLayout();
    }

    public int getCursorState() {
        EditorInfo info = this.getCurrentInputEditorInfo();
        if (info != null && info.inputType != 0) {
            InputConnection conn = this.getCurrentInputConnection();
            if (conn == null) {
                return -1;
            }

            CharSequence beforeText = conn.getTextBeforeCursor(1, 0);
            CharSequence afterText = conn.getTextAfterCursor(1, 0);
            ExtractedText eText = this.getEText();
            if (eText == null) {
                return -1;
            }

            if (eText.text.toString().length() > 0) {
                if (beforeText.length() == 0) {
                    return -1;
                }

                if (afterText.length() == 0) {
                    return 1;
                }

                return 0;
            }

            return -2;
        } else {
            return -1;
        }
    }

    public ExtractedText getEText() {
        if (this.getCurrentInputConnection() != null) {
            ExtractedTextRequest extractetTextRequest = new ExtractedTextRequest();
            extractetTextRequest.flags = 0;
            return this.getCurrentInputConnection().getExtractedText(extractetTextRequest, 0);
        } else {
            return null;
        }
    }

    public String getTopActivityCName() {
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT > 19) {
            try {
                return this.createPackageContext("com.wellelor.voiceback", 2).getSharedPreferences("top_activity", 5)
                        .getString("name", "");
            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
                return null;
            }
        }
        List<ActivityManager.RunningTaskInfo> runningTasks = manager.getRunningTasks(1);
        if (runningTasks.size() > 0) {
            return runningTasks.get(0).topActivity.getPackageName();
        }
        return null;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (screenLayerEnabled && (ImeGlobals.keymapPopup == null || !ImeGlobals.keymapPopup.isShowing())) {
            this.imeState.capsState = 1;
            this.softKeyboard.setVisibility(8);
        }

        if (rotorEnabled) {
            if (this.screenLayerManager.getRotorView() != null && this.screenLayerManager.getRotorView().isShown()) {
                return true;
            }

            if (this.candidateView != null && this.candidateView.isShown() && this.candidateView.getCandHandler() != null && this.candidateView.getCandHandler().itemCount <= 0 && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                this.exitPending = true;
                return true;
            }
        }

        if (this.handleModelSpecificKey(keyCode, event)) {
            return true;
        }
        if (ImeGlobals.isImporting) {
            return true;
        }
        if (this.imeFlags.isPlaying()) {
            return true;
        }
        switch (keyCode) {
            case 4: {
                boolean isMMEdit = this.isMmEdit() && ImeGlobals.configFlags[21];
                switch (ImeGlobals.dictType) {
                    case 1:
                        if (ImeGlobals.configFlags[4]) {
                            return true;
                        }

                        if (this.softKeyboard != null && this.softKeyboard.handWritingView != null && this.softKeyboard.handWritingView.isPopWinShowing()) {
                            return true;
                        }

                        if (this.softKeyboard != null && this.imeController.handSession != null && this.imeController.handSession.hasPending()) {
                            return true;
                        }

                        if (ImeGlobals.keymapPopup != null && ImeGlobals.keymapPopup.isShowing() && ImeGlobals.keymapPopup.getType() == 8) {
                            return true;
                        }

                        return !isMMEdit;
                    case 2:
                        if (this.candidateView.isCandShowing()) {
                            this.imeController.hideKeyboard();
                            return !isMMEdit;
                        }

                        return false;
                    default:
                        return false;
                }
            }
            case 27:
            case 80:
                return false;
            case 84:
                return false;
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 117:
            case 118: {
                if (ImeGlobals.themeIndex == 1 && CandidateView.mode == 0 && this.candidateView.isShown()) {
                    if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_META_RIGHT) && this.getCursorState() == 1) {
                        Speaker.speakText(this, this.getResources().getString(R.string.cursor_at_end), 0);
                        return true;
                    }

                    if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_META_LEFT) && this.getCursorState() == -1) {
                        return true;
                    }
                }

                boolean handled = this.handle4WayKey(keyCode);
                switch (CandidateView.mode) {
                    case 0: {
                        Log.d("ImeService", "ON_NULL");
                        EditorInfo info = this.getCurrentInputEditorInfo();
                        if (info != null && info.inputType != 0) {
                            if (DeviceUtils.isInBlacklistB()) {
                                this.startCursorTimer(0);
                            }

                            if (ImeGlobals.themeIndex == 1) {
                                switch (keyCode) {
                                    case KeyEvent.KEYCODE_DPAD_UP:
                                    case KeyEvent.KEYCODE_DPAD_DOWN:
                                    case KeyEvent.KEYCODE_DPAD_LEFT:
                                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                                    case KeyEvent.KEYCODE_META_LEFT:
                                    case KeyEvent.KEYCODE_META_RIGHT:
                                        this.startCursorTimer(0);
                                        return handled;
                                    default:
                                        return handled;
                                }
                            }
                        }

                        return handled;
                    }
                    case 1: {
                        Log.d("ImeService", "ON_LIST");
                        CandidateList subList = this.candidateView.getSubList();
                        if ((subList != null ? subList.getSelectedIndex() : -1) >= 0) {
                            String label = subList.getSelectedLabel();
                            if (label != null) {
                                Speaker.speakText(this, label, 0);
                            }

                            if (ImeGlobals.isLandscape && keyCode == 23) {
                                this.startCursorTimer(6);
                            }
                        }

                        return handled;
                    }
                    case 2: {
                        Log.d("ImeService", "ON_CAND");
                        CandidateDrawer candHandler = this.candidateView.getCandHandler();
                        int selectedIndex = -1;
                        if (candHandler != null) {
                            selectedIndex = candHandler.selectedIndex;
                        }
                        if (selectedIndex >= 0 && candHandler.itemCount > 0) {
                            String word = candHandler.items[selectedIndex].value;
                            if (word != null) {
                                Log.d("ImeService", word);
                                Speaker.speakText(this, word, 1);
                                if (ImeGlobals.isLandscape && keyCode == 23) {
                                    this.startCursorTimer(6);
                                }
                            }

                            return handled;
                        }

                        EditorInfo info = this.getCurrentInputEditorInfo();
                        if (info != null && info.inputType != 0) {
                            this.startCursorTimer(0);
                        }

                        return handled;
                    }
                    case 3:
                        return handled;
                    default: {
                        Log.d("ImeService", "ON_default");
                        EditorInfo info = this.getCurrentInputEditorInfo();
                        if (info != null && info.inputType != 0) {
                            this.startCursorTimer(6);
                            return handled;
                        }

                        return handled;
                    }
                }
            }
            case 24:
            case 25:
                if (this.hotKeyEnabled) {
                    return this.handleDoublePressed(keyCode, event);
                }

                return false;
            case 82:
                if (ImeGlobals.dictType == 1 && !rotorEnabled) {
                    if (ImeGlobals.configFlags[4]) {
                        return true;
                    }

                    if (this.softKeyboard != null && this.softKeyboard.handWritingView != null && this.softKeyboard.handWritingView.isPopWinShowing()) {
                        return true;
                    }

                    if (this.softKeyboard != null && this.imeController.handSession != null && this.imeController.handSession.hasPending()) {
                        return true;
                    }

                    if (ImeGlobals.keymapPopup != null && ImeGlobals.keymapPopup.isShowing() && ImeGlobals.keymapPopup.getType() == 8) {
                        return true;
                    }
                }
                break;
            default:
                if (keyCode != 67 && (this.inputType == 3 || this.inputType == 2)) {
                    return false;
                }
                break;
        }

        // A printable hard key in an editable field switches to the hard-keyboard state.
        if (this.imeState.composing && !ImeGlobals.isLandscape && ImeGlobals.dictType != 2 && ImeSettings.hasHard && event.getUnicodeChar() >= 32 && keyCode <= 127) {
            ImeGlobals.isNetworkOk = ImeGlobals.themeIndex == 0;
            ImeGlobals.isLandscape = ImeGlobals.themeIndex == 0;
            ImeGlobals.sortMode |= 1;
            this.applyInputOptions(this.inputType, this.imeOptions, this.fieldId);
            ImeGlobals.isLandscape = true;
            this.resetInputState(this.inputType);
            if (ImeGlobals.rowHeight > 0) {
                this.screenLayerManager.setShowing(false);
            }
        }

        if (ImeGlobals.themeIndex == 0) {
            return super.onKeyDown(keyCode, event);
        }
        if (!ImeGlobals.isLandscape && this.inputType == 0) {
            return super.onKeyDown(keyCode, event);
        }
        if (this.imeEngine == null) {
            return super.onKeyDown(keyCode, event);
        }
        if (ImeGlobals.dictType == 0 && keyCode != 82 && keyCode != 84) {
            this.resetInputState(this.inputType);
        }

        if (ImeGlobals.dictType != 0 || rotorEnabled && keyCode == 82) {
            if (this.imeEngine.onKeyDown(keyCode, event)) {
                CandidateDrawer candHandler = this.candidateView.getCandHandler();
                if (candHandler != null) {
                    short selectedIndex = candHandler.selectedIndex;
                }
                if (this.messageHandler.hasMessages(5)) {
                    this.messageHandler.removeMessages(5);
                }

                this.messageHandler.sendEmptyMessageDelayed(5, 300L);
                return true;
            }
            if (keyCode == 18) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        if (this.handleModelSpecificKey(keyCode, event)) {
            return true;
        }

        if (rotorEnabled) {
            if (this.getEText() == null) {
                switch (keyCode) {
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 117:
                    case 118:
                        this.sendSolvavoEditState(false);
                        break;
                    default:
                        break;
                }
            }

            if (this.screenLayerManager.getRotorView() != null && this.screenLayerManager.getRotorView().isShown()) {
                switch (keyCode) {
                    case 4:
                        this.screenLayerManager.resetRotor();
                        return true;
                    case 19:
                        this.screenLayerManager.cycleRotor(false);
                        return true;
                    case 20:
                        this.screenLayerManager.cycleRotor(true);
                        return true;
                    case 23:
                        this.screenLayerManager.checkMenuFunction();
                        return true;
                    default:
                        return true;
                }
            }

            if (this.exitPending) {
                Speaker.speakText(this, "输入法键盘已关闭", 0);
                this.exitPending = false;
                this.imeController.hideKeyboard();
                return true;
            }
        }

        switch (keyCode) {
            case 4:
                if (ImeGlobals.dictType == 1) {
                    if (!ImeGlobals.configFlags[4]) {
                        if (this.softKeyboard != null && this.softKeyboard.handWritingView != null && this.softKeyboard.handWritingView.isPopWinShowing()) {
                            return true;
                        }

                        if (this.softKeyboard != null && this.imeController.handSession != null && this.imeController.handSession.hasPending()) {
                            return true;
                        }

                        if (ImeGlobals.keymapPopup != null && ImeGlobals.keymapPopup.isShowing() && ImeGlobals.keymapPopup.getType() == 8) {
                            return true;
                        }
                    }

                    this.imeController.hideKeyboard();
                    return super.onKeyUp(keyCode, event);
                }
                break;
            case 27:
            case 80:
                return false;
            case 82:
                if (ImeGlobals.dictType == 1 && !rotorEnabled) {
                    if (ImeGlobals.configFlags[4]) {
                        return true;
                    }

                    if (this.softKeyboard != null && this.softKeyboard.handWritingView != null && this.softKeyboard.handWritingView.isPopWinShowing()) {
                        return true;
                    }

                    if (this.softKeyboard != null && this.imeController.handSession != null && this.imeController.handSession.hasPending()) {
                        return true;
                    }

                    if (ImeGlobals.keymapPopup != null && ImeGlobals.keymapPopup.isShowing() && ImeGlobals.keymapPopup.getType() == 8) {
                        return true;
                    }
                }
                break;
            case 84:
                return false;
            case 24:
            case 25:
                if (this.hotKeyEnabled) {
                    return this.handleDoublePressed(keyCode, event);
                }

                return false;
            default:
                if (keyCode != 67 && (this.inputType == 3 || this.inputType == 2)) {
                    this.startCursorTimer(6);
                    return false;
                }
                break;
        }

        if (keyCode != 4 && ImeGlobals.themeIndex != 0) {
            if (!ImeGlobals.isLandscape && this.inputType == 0) {
                return super.onKeyUp(keyCode, event);
            }
            if (this.imeEngine == null) {
                return super.onKeyUp(keyCode, event);
            }
            if (ImeGlobals.dictType != 0 || rotorEnabled && keyCode == 82) {
                short selectedIndex = -1;
                if (ImeGlobals.themeIndex == 1 && (keyCode == 7 || keyCode == 144)) {
                    CandidateDrawer candHandler = this.candidateView.getCandHandler();
                    if (((candHandler == null ? (short) -1 : candHandler.selectedIndex) < 0 || candHandler.itemCount <= 0) && this.imeState.keyCode != 49) {
                        Speaker.speakText(this, "空格", 0);
                    }
                }

                if (this.imeEngine.onKeyUp(keyCode, event)) {
                    CandidateDrawer candHandler = this.candidateView.getCandHandler();
                    if (candHandler != null) {
                        selectedIndex = candHandler.selectedIndex;
                    }
                    if (selectedIndex >= 0 && candHandler.itemCount > 0 && !screenLayerEnabled) {
                        String word = candHandler.items[selectedIndex].value;
                        if (word != null) {
                            Log.d("TAG", word);
                            Speaker.speakText(this, word, 1);
                        }
                    }

                    if (ImeGlobals.themeIndex == 2 && selectedIndex < 0) {
                        this.startCursorTimer(6);
                    }

                    if (ImeGlobals.themeIndex == 1 && this.imeState.keyCode == 49 && keyCode != 17 && (!rotorEnabled || keyCode != 67)) {
                        this.startCursorTimer(6);
                    }

                    return true;
                }
            }
            return super.onKeyUp(keyCode, event);
        }

        return super.onKeyUp(keyCode, event);
    }

    // Key remapping for the GT-B5330 hardware keyboard.
    private boolean handleModelSpecificKey(int keyCode, KeyEvent event) {
        EditorInfo info = this.getCurrentInputEditorInfo();
        if (!Build.MODEL.equals("GT-B5330")) {
            return false;
        }
        if (this.candidateView != null && this.candidateView.isCandShowing()) {
            if (keyCode == 24) {
                if (event.getAction() == 1) {
                    this.handle4WayKey(21);
                }

                return true;
            } else if (keyCode == 25) {
                if (event.getAction() == 1) {
                    this.handle4WayKey(22);
                }

                return true;
            }
            return false;
        }

        if (info != null && info.inputType != 0 && keyCode == 305 && event.getAction() == 1) {
            this.imeController.finishComposing(72);
            return true;
        }

        InputConnection conn = this.getCurrentInputConnection();
        if (info != null && info.inputType != 0) {
            return false;
        } else if (conn == null) {
            return false;
        } else {
            switch (keyCode) {
                case 31:
                    conn.sendKeyEvent(new KeyEvent(event.getAction(), 20));
                    return true;
                case 32:
                    conn.sendKeyEvent(new KeyEvent(event.getAction(), 21));
                    return true;
                case 35:
                    conn.sendKeyEvent(new KeyEvent(event.getAction(), 22));
                    return true;
                case 46:
                    conn.sendKeyEvent(new KeyEvent(event.getAction(), 19));
                    return true;
                default:
                    return false;
            }
        }
    }

    @Override
    public void onWindowShown() {
        super.onWindowShown();
        screenLayerEnabled = DeviceUtils.isInBlacklistA();
        rotorEnabled = DeviceUtils.isInBlacklistB();
        this.sendSolvavoEditState(true);
        this.editStateSent = true;
        SharedPreferences prefs = this.getSharedPreferences("input_type", MODE_PRIVATE);
        this.inputBh = prefs.getBoolean("input_bh", false);
    }

    public void sendSolvavoEditState(boolean editing) {
        Intent intent = new Intent("com.wellelor.action.TOUCH_EXPLORATION");
        intent.putExtra("hard_keyboard_editing_state", editing);
        intent.setFlags(32);
        this.sendBroadcast(intent);
    }

    @Override
    public final void onWindowHidden() {
        if (this.screenLayerManager != null) {
            this.screenLayerManager.close();
        }

        if (this.editStateSent) {
            this.sendSolvavoEditState(false);
            this.editStateSent = false;
        }

        ImeGlobals.isActive = true;
        if (this.isMmEdit()) {
            InputConnection conn = this.getCurrentInputConnection();
            conn.performPrivateCommand("ime_off", null);
        }

        ImeGlobals.notifyEvent3((byte) 19, (byte) 7, (byte) 0);
        if (ImeGlobals.featureFlags.readBoolean(1815) && ImeGlobals.candidateManager != null) {
            ImeGlobals.candidateManager.updateFrequency((byte) 2, ImeGlobals.hintText);
        }

        this.imeController.resetKeyState(true);
        if (ImeGlobals.keymapPopup != null && ImeGlobals.keymapPopup.isShowing()) {
            ImeGlobals.keymapPopup.dismiss();
        }

        if (ImeGlobals.dictType == 1) {
            this.imeController.reset();
            this.imeFlags.frozen = false;
        }

        this.closeToast();
        this.imeController.dismissCandidates();
        this.imeController.closeDialog();
        this.imeController.dismissHint();
        if (this.imeController.handSession != null) {
            this.imeController.handSession.clean();
            this.imeController.handSession = null;
        }

        if (ImeGlobals.dictType == 1 && this.imeFlags.hwInitialized) {
            this.softKeyboard.resetHW(false);
        }

        this.imeController.dismissAssociation(false);
        this.imeController.finishInput();
        if (this.isInputViewShown()) {
            ImeGlobals.dictType = 1;
        } else {
            this.imeFlags.refreshFlags = 0;
            ImeGlobals.dictType = 0;
            this.imeState.pressCount = 0;
        }

        if (this.imeState.lockedFlag) {
            this.imeState.lockedFlag = false;
            Intent intent = new Intent();
            intent.setClass(this, ImeListEditorActivity.class);
            intent.setFlags(268435456);
            intent.putExtra("langtype", this.imeState.keyGroup);
            intent.putExtra("label", this.softKeyboard.currentKeymap.labels);
            this.startActivity(intent);
        }

        ImeGlobals.isCopying = false;
        SkinTheme.toggleBuffer();
        this.save2Core(false);
        if (this.screenLayerManager != null) {
            try {
                this.screenLayerManager.setShowing(false);
                if (this.screenLayerManager.shakeDetector != null) {
                    this.screenLayerManager.shakeDetector.stop();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        ExpressionManager.getInstance().stop();
    }

    public final void changeCandState(boolean isShow) {
        if (this.imeFlags.mode == 2 && !this.imeFlags.barVisible) {
            this.candidateView.init();
            if (this.imeState.keyboardKind > 1 && this.softKeyboard != null) {
                this.softKeyboard.resizeHandView();
            }
        }

        if (isShow) {
            if (this.imeFlags.hasCandidates && (ImeGlobals.skinType == 2 ||
                    this.imeFlags.mode == 2) && !this.candidateView.isShown()) {
                this.setCandidatesViewShown(true);
            }
        } else {
            this.imeController.dismissCandidates();
            if (ImeGlobals.skinType == 2 && ImeGlobals.isTablet) {
                return;
            }

            if (this.imeFlags.barVisible && this.imeFlags.mode == 2) {
                return;
            }

            this.setCandidatesViewShown(false);
            this.imeController.setInputBarInvisible();
        }

    }

    public final void copyFirstWord() {
        if (this.imeState.pressCount == 1) {
            this.moreCandView.copyFirstWord();
        } else {
            this.candidateView.copyFirstWord();
        }

    }

    private void showKeymapToast(int keymapId) {
        if (this.keymapId != keymapId) {
            String text = "";
            switch (keymapId) {
                case 0:
                    text = text + "拼音拇指";
                    break;
                case 4:
                    text = text + "英文拇指";
                    break;
                case 6:
                    text = text + "英文全键";
                    break;
                case 8:
                    text = text + "数字九键";
                    break;
                case 11:
                    text = text + "拼音全键";
                    break;
                default:
                    break;
            }

            this.keymapId = keymapId;
            Speaker.speakText(this, text, 0);
        }

    }

    public final boolean handle4WayKey(int keyCode) {
        short i;
        CandidateDrawer candHandler;
        String word;
        if (keyCode == 23 && ImeGlobals.themeIndex == 1) {
            switch (this.imeState.keyCode) {
                case 17:
                    switch (CandidateView.mode) {
                        case 1:
                            CandidateList subList = this.candidateView.getSubList();
                            if ((subList == null ? -1 : subList.getSelectedIndex()) >= 0) {
                                word = subList.getSelectedLabel();
                                if (word != null) {
                                    Speaker.speakText(this, word, 0);
                                }
                            }
                            break;
                        case 2:
                        case 3:
                            candHandler = this.candidateView.getCandHandler();
                            i = candHandler == null ? -1 : candHandler.selectedIndex;
                            if (i >= 0 && candHandler.itemCount > 0) {
                                word = candHandler.items[i].value;
                                if (word != null) {
                                    Log.d("TAG", word);
                                    Speaker.speakText(this, word, 0);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 33:
                    candHandler = this.candidateView.getCandHandler();
                    i = candHandler == null ? -1 : candHandler.selectedIndex;
                    if (i >= 0 && candHandler.itemCount > 0) {
                        word = candHandler.items[i].value;
                        if (word != null && this.softKeyboard.getVisibility() != 0) {
                            Log.d("TAG", word);
                            Speaker.speakText(this, word, 0);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        if (19 <= keyCode && keyCode <= 23) {
            if (ImeGlobals.isPredictEnabled && !this.imeState.hasPending) {
                this.candidateView.onKeyDown(keyCode, null);
                candHandler = this.candidateView.getCandHandler();
                i = candHandler != null ? candHandler.selectedIndex : -1;
                if (i >= 0 && candHandler.itemCount > 0) {
                    word = candHandler.items[i].value;
                    if (word != null) {
                        Log.d("TAG", word);
                        Speaker.speakText(this, word, 1);
                    }
                }
                return true;
            }

            if (ImeGlobals.dictType == 1 && this.imeFlags.slideActive) {
                return true;
            }
        }

        return false;
    }

    private void initCursorHandler() {
        this.cursorHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                ImeService.this.handleCursorEvent(msg.what);
                super.handleMessage(msg);
                ImeService.this.cursorTask.cancel();
            }
        };
    }

    // Speaks the text around the cursor after a cursor move or edit; 3, 4, 5 are select-all/copy, paste and clear.
    private void handleCursorEvent(int operation) {
        InputConnection conn = this.getCurrentInputConnection();
        if (conn == null) {
            return;
        }
        switch (operation) {
            case 0:
            case 1:
            case 2:
            case 6: {
                if (ImeGlobals.themeIndex == 1 && this.softKeyboard.getVisibility() != 0) {
                    ModeConfig.defaultMode = 1;
                }

                CharSequence beforeLastText = conn.getTextBeforeCursor(2, 0);
                CharSequence beforeText = conn.getTextBeforeCursor(1, 0);
                if (beforeText == null) {
                    beforeText = "";
                }

                CharSequence nowText = conn.getTextBeforeCursor(ModeConfig.defaultMode, 0);
                if (nowText == null) {
                    nowText = "";
                }

                ModeConfig.defaultMode = 1;
                CharSequence afterText = conn.getTextAfterCursor(1, 0);
                ExtractedText eText = this.getEText();
                if (eText == null) {
                    return;
                }
                if (TextUtils.isEmpty(eText.text)) {
                    return;
                }

                String text = eText.text.toString();
                if (text.length() <= 0) {
                    return;
                }
                this.lastText = text;
                if (operation == 2) {
                    if (this.messageHandler.hasMessages(1)) {
                        this.messageHandler.removeMessages(1);
                    }

                    this.messageHandler.sendEmptyMessageDelayed(1, 500L);
                    return;
                }

                this.pendingCommit = nowText.toString();
                String speakStr;
                if (beforeLastText != null && beforeLastText.length() == 2) {
                    if (TextCheck.isSpecialKey(beforeLastText.toString())) {
                        speakStr = TextConverter.toSpeakable(beforeLastText.toString());
                        this.pendingCommit = speakStr;
                    } else {
                        String value = AssetTextLoader.getInstance(this).getValue(beforeLastText.toString());
                        if (value != null) {
                            speakStr = value + this.getResources().getString(R.string.char_deleted_single);
                            this.pendingCommit = speakStr;
                        }
                    }
                }

                if (nowText.length() == 0) {
                    this.pendingCommit = "";
                    if ((this.isQQ || this.isWeChat) && this.chatSource != null && this.chatSource.minMatchLength > 0) {
                        speakStr = this.chatSource.parseText();
                    } else {
                        speakStr = TextConverter.toSpeakable(text);
                    }

                    Speaker.speakText(this, speakStr, 0);
                    this.firstCandidate = true;
                    return;
                }

                if (afterText.length() == 0) {
                    if (nowText.length() > 0 && operation == 6) {
                        if (this.handleASCIIInput(nowText.toString())) {
                            return;
                        }

                        speakStr = nowText.toString();
                    } else if (nowText.length() > 0 && operation == 1) {
                        if (beforeLastText != null && beforeLastText.length() == 2) {
                            String parsedText = AssetTextLoader.getInstance(this).getValue(beforeLastText.toString());
                            if (parsedText != null) {
                                speakStr = parsedText.toString();
                            } else if (this.pendingCommit != null) {
                                speakStr = this.pendingCommit;
                            } else {
                                if (this.handleASCIIInput(nowText.toString())) {
                                    return;
                                }

                                if ((this.isQQ || this.isWeChat) && this.chatSource != null && this.chatSource.minMatchLength > 0) {
                                    EmojiEntry match = this.chatSource.findPrecedingMatch(eText.selectionStart, text, false);
                                    if (match != null) {
                                        speakStr = "表情 " + match.getDescription();
                                    } else {
                                        speakStr = nowText.toString();
                                    }
                                } else {
                                    speakStr = beforeText.toString();
                                }
                            }
                        } else {
                            if (this.handleASCIIInput(nowText.toString())) {
                                return;
                            }

                            speakStr = beforeText.toString();
                        }
                    } else if (nowText.length() > 0 && operation == 0) {
                        if (this.firstCandidate) {
                            this.removeCommitMessages();
                            EmojiEntry match = (this.isQQ || this.isWeChat) && this.chatSource != null && this.chatSource.minMatchLength > 0
                                    ? this.chatSource.findPrecedingMatch(eText.selectionStart, text, true) : null;
                            if (match == null) {
                                this.messageHandler.sendEmptyMessage(3);
                            }

                            this.firstCandidate = false;
                            return;
                        }

                        this.removeCommitMessages();
                        if (this.messageHandler.hasMessages(0)) {
                            this.messageHandler.removeMessages(0);
                        }

                        this.messageHandler.sendEmptyMessageDelayed(0, 0L);
                        return;
                    } else {
                        return;
                    }

                    Speaker.speakText(this, speakStr, 0);
                    return;
                }

                if (nowText.length() > 0 && operation == 1) {
                    String str1;
                    if (!this.isQQ && !this.isWeChat || this.chatSource == null || this.chatSource.minMatchLength <= 0) {
                        str1 = this.getResources().getString(R.string.next_candidate_in) + beforeText;
                    } else {
                        EmojiEntry match = this.chatSource.findPrecedingMatch(eText.selectionStart, text, false);
                        if (match != null) {
                            str1 = this.getResources().getString(R.string.next_candidate_in) + "表情 " + match.getDescription();
                        } else {
                            str1 = this.getResources().getString(R.string.next_candidate_in) + beforeText;
                        }
                    }

                    if (!this.handleASCIIInput(nowText.toString())) {
                        Speaker.speakText(this, str1, 0);
                    }
                }

                this.firstCandidate = true;
                if (this.handleASCIIInput(nowText.toString())) {
                    return;
                }

                if (nowText.equals(" ")) {
                    Speaker.speakText(this, "空格", 0);
                    return;
                }

                if (nowText.equals("\n")) {
                    Speaker.speakText(this, "换行", 0);
                    return;
                }

                EmojiEntry match = this.chatSource != null ? this.chatSource.findPrecedingMatch(eText.selectionStart, text, true) : null;
                if (match != null) {
                    return;
                }

                this.removeCommitMessages();
                if (operation != 0) {
                    this.messageHandler.sendEmptyMessage(2);
                    return;
                }
                break;
            }
            case 3:
                conn.beginBatchEdit();
                conn.performContextMenuAction(16908319);
                conn.performContextMenuAction(16908321);
                conn.endBatchEdit();
                return;
            case 4:
                conn.performContextMenuAction(16908322);
                return;
            case 5:
                conn.beginBatchEdit();
                conn.performContextMenuAction(16908319);
                this.sendDownUpKeyEvents(67);
                conn.endBatchEdit();
                return;
            case 7:
            case 8: {
                ExtractedTextRequest request = new ExtractedTextRequest();
                request.flags = 0;
                ExtractedText eText = conn.getExtractedText(request, 0);
                if (eText == null) {
                    return;
                }

                CharSequence text = eText.text;
                if (text == null) {
                    return;
                }

                String allText = text.toString();
                if (operation == 7) {
                    text = conn.getTextAfterCursor(1, 1);
                    this.pendingCommit = text.toString();
                } else if (operation == 8) {
                    text = conn.getTextBeforeCursor(1, 1);
                    this.pendingCommit = text.toString();
                }

                if (allText.length() > 0 && !this.handleASCIIInput(this.pendingCommit)) {
                    this.removeCommitMessages();
                    break;
                }

                return;
            }
            default:
                return;
        }

        this.messageHandler.sendEmptyMessage(3);
    }

    private void removeCommitMessages() {
        if (this.messageHandler.hasMessages(2)) {
            this.messageHandler.removeMessages(2);
        }

        if (this.messageHandler.hasMessages(3)) {
            this.messageHandler.removeMessages(3);
        }

    }

    public void pasteTextDelayed(final String text) {
        if (!TextUtils.isEmpty(text)) {
            this.cursorHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ImeService.this.getCurrentInputConnection().commitText(text, 1);
                    Speaker.speakText(getApplicationContext(), "已粘贴", 0);
                }
            }, 500L);
        }

    }

    public void startCursorTimer(int operation) {
        this.startCursorTimer(operation, 200L);
    }

    public void startCursorTimer(int operation, long delayTime) {
        if (this.cursorTask != null) {
            this.cursorTask.cancel();
        }

        if (this.cursorTimer != null) {
            this.cursorTimer.purge();
        } else {
            this.cursorTimer = new Timer(true);
        }

        this.cursorTask = new MessageTask(this.cursorHandler, operation);
        this.cursorTimer.schedule(this.cursorTask, (long) delayTime, 200L);
    }

    public final void startRunner(int delay) {
        if (this.workHandler != null) {
            if (delay == 0) {
                this.workHandler.post(this);
                return;
            }
            if (delay < 0) {
                this.workHandler.removeCallbacks(this);
                return;
            }
            this.workHandler.postDelayed(this, delay);
        }
    }

    public final void switchCandHandler() {
        if (!ImeGlobals.configFlags[42]) {
            switch (ImeGlobals.dictType) {
                case 1:
                    if (this.imeState.isPressed()) {
                        if (this.imeFlags.mode == 2) {
                            this.candidateView.setCandler(null);
                        }
                        break;
                    }
                    this.candidateView.setCandler(this.softKeyboard.candidateDrawer);
                    break;
                case 2:
                    this.imeFlags.hasCandidates = true;
                    this.imeController.setSublist(this.subList);
                    this.candidateView.setCandler(this.cloudCandHandler);
                    break;
                default:
                    break;
            }
        } else {
            this.candidateView.setCandler(this.softKeyboard.candidateDrawer);
        }

        this.candidateView.init();
    }

    public boolean handleASCIIInput(String nowText) {
        return false;
    }

    public final void resetSysState() {
        ImeGlobals.statusBytes[16] = 0;
        SkinTheme.layoutType = this.imeState.inputMethod;
        SkinTheme.lastKey = this.imeState.keyCode;
        if (!this.imeState.isPressed()) {
            ImeGlobals.core.PlCleanKeyMap();
        }

        ImeGlobals.statusBytes[16] = 1;
        if (ImeGlobals.core != null) {
            if (ImeSettings.doublePinyin && this.imeState.isPinyinLike()) {
                PlumEngine engine;
                String spName;
                if (ImeGlobals.useAltSp && this.imeState.inputMethod == 1) {
                    engine = ImeGlobals.core;
                    spName = ImeGlobals.lastComposition;
                } else {
                    engine = ImeGlobals.core;
                    spName = ImeGlobals.lastCommit;
                }

                engine.PlSetSP(spName);
                if (inputHelper.keyCodes == null) {
                    byte[] buff = FileHelper.readAsset(this.imeController.ime, "sptable");
                    if (buff != null) {
                        inputHelper.loadKeyCodes(buff);
                    }
                }
            } else {
                ImeGlobals.core.PlSetSP("");
            }
        }

        ImeGlobals.statusBytes[16] = 2;
        SkinTheme.updateLayoutMetrics(this.imeState.keyCode == 36 || this.imeState.keyCode == 37);
        if (ImeGlobals.dictType == 1) {
            ImeGlobals.statusBytes[16] = 3;
            this.softKeyboard.loadSoftMap();
        } else {
            ImeGlobals.statusBytes[16] = 4;
            this.imeFlags.layoutReady = true;
            if (this.subList != null) {
                this.subList.applyLayout(this.candDataHolder);
                this.imeFlags.code = (short) this.subList.height;
            }

            if (!this.imeState.isPressed()) {
                ImeGlobals.isDarkTheme = ImeGlobals.themeIndex == 1;
                this.imeState.applyCaseState(this.imeController);
            }

            ImeGlobals.popupWidth = 0;
        }

        SoftKeyboardView.holdThreshold = ImeGlobals.keyStyle / 3;
        ImeGlobals.statusBytes[16] = 5;
        this.imeController.resetKeyState(false);
        this.closeToast();
        this.imeController.selectMode = false;
        if (this.imeFlags.hasSkin || this.imeFlags.hasAnimation) {
            this.imeController.hintView.init();
        }

        ImeGlobals.statusBytes[16] = 6;
        if (this.imeFlags.inputBarMode) {
            this.imeController.barView.init();
        }

        ImeGlobals.statusBytes[16] = 7;
        if (this.softKeyboard.handwritingDrawer != null && ImeGlobals.configFlags[39] && this.imeFlags.refreshFlags == 0) {
            this.softKeyboard.handwritingDrawer.clearInput();
        }

        inputHelper.maxLength = 63;
        ImeGlobals.statusBytes[16] = 8;
        this.switchCandHandler();
        ImeGlobals.statusBytes[16] = 9;
        if (this.imeFlags.hasCandidates && (ImeGlobals.skinType == 2 && ImeGlobals.isTablet || this.imeFlags.mode == 2 && this.imeFlags.barVisible) && (ImeGlobals.dictType != 2 || this.imeFlags.inputBarMode)) {
            this.changeCandState(true);
        }

        ImeGlobals.statusBytes[16] = 10;
        this.imeController.refreshCandidates();
        ImeGlobals.statusBytes[16] = 11;
        switch (ImeGlobals.dictType) {
            case 1:
                this.updateCandTip();
                this.updateFullscreenMode();
                break;
            case 2:
                if (ImeSettings.bdt4.equals(ResourceStrings2.titleText) && ImeGlobals.themeIndex == 2 && this.imeState.composing) {
                    StringBuilder sb = new StringBuilder();
                    switch (this.imeState.keyGroup) {
                        case 16:
                            if (ImeGlobals.featureFlags.decrementByte(1891)) {
                                sb.append(ResourceStrings2.miscStrings[0]);
                                sb.append('\n');
                                sb.append(ResourceStrings2.miscStrings[2]);
                            }
                            break;
                        case 32:
                            if (this.imeState.keyCode == 34) {
                                if (ImeGlobals.featureFlags.decrementByte(1886)) {
                                    sb.append(ResourceStrings2.miscStrings[3]);
                                    sb.append('\n');
                                    sb.append(ResourceStrings2.miscStrings[4]);
                                }
                            } else if (ImeGlobals.featureFlags.decrementByte(1885)) {
                                sb.append(ResourceStrings2.miscStrings[0]);
                                sb.append('\n');
                                sb.append(ResourceStrings2.miscStrings[1]);
                            }
                            break;
                        default:
                            break;
                    }

                    if (sb.length() > 0) {
                        this.toast = Toast.makeText(this, sb.toString(), 0);
                        this.toast.show();
                    }
                }

                ImeGlobals.isPredictPending = false;
                this.imeController.postAssociate();
                this.imeEngine.resetKeyMap(ImeGlobals.themeIndex == 1);
                break;
            default:
                break;
        }

        ImeGlobals.statusBytes[16] = 12;
        this.imeState.applyCaseState(this.imeController);
        this.imeController.inputConnection = this.getCurrentInputConnection();
        ImeGlobals.refreshFlag = 1;
        ImeGlobals.statusBytes[16] = 13;
        this.imeController.update();
        ImeGlobals.statusBytes[16] = 14;
    }

    private final void updateCandTip() {
        this.imeFlags.pendingAction = 0;
        if (ImeGlobals.featureFlags.readByte(1801) > 1) {
            this.imeFlags.pendingAction = 2;
            return;
        }
        if (this.imeController != null && this.imeController.keyRecorder != null && this.imeController.keyRecorder.active) {
            return;
        }
        if (this.imeFlags.hasCandidates && this.stateFlags[5] && !this.stateFlags[4]) {
            this.stateFlags[4] = true;
            if (ImeGlobals.featureFlags.decrementByte(1887)) {
                CandidateDrawer.pendingAction = 1;
            }
        }
    }

    private void registerInjectionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.wellelor.action.KEY_INJECTION");
        filter.addAction("com.wellelor.action.KEY_KEY_BOYPHONE_CLOSE_IME");
        filter.addAction("com.wellelor.action.SETTING_CHANGE");
        filter.addAction("baidu.ime.user.RESTORE");
        this.registerReceiver(this.injectionReceiver, filter);
    }

    public final void save2Core(boolean forceSave) {
        inputHelper.flushStudy(forceSave);
        ImeGlobals.featureFlags.flush(true);
        if (ImeGlobals.featureFlags.readBoolean(1812) && ImeGlobals.imeHandler != null) {
            ImeGlobals.imeHandler.flushIfNeeded(forceSave);
        }

        if (inputHelper != null) {
            ImeGlobals.lexiconHelper.save(forceSave);
        }

        if (ImeGlobals.featureFlags.readBoolean(1813) && syncTask != null) {
            syncTask.flushIfNeeded(forceSave);
        }

        if (ImeGlobals.featureFlags.readBoolean(1814) && ImeGlobals.noticeSender != null) {
            ImeGlobals.noticeSender.flushIfNeeded(forceSave);
        }

        if (ImeGlobals.featureFlags.readBoolean(1815) && ImeGlobals.candidateManager != null) {
            ImeGlobals.candidateManager.flushIfNeeded(forceSave);
        }

        if (ImeGlobals.videoPlayer != null) {
            ImeGlobals.videoPlayer.flush(forceSave);
        }

        if (ImeGlobals.soundPlayer != null) {
            ImeGlobals.soundPlayer.flush(forceSave);
        }

        if (ImeGlobals.featureFlags.readBoolean(1822) && ImeGlobals.editorHelper != null) {
            ImeGlobals.editorHelper.flushIfNeeded(forceSave);
        }

    }

    private class InputBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            if (action.equals("com.wellelor.action.KEY_INJECTION")) {
                String codeInfo = intent.getStringExtra("key_code_info");
                String textInfo = intent.getStringExtra("text_info");
                InputConnection conn = ImeService.this.getCurrentInputConnection();
                if (conn != null) {
                    if (!TextUtils.isEmpty(codeInfo)) {
                        // Format is "<0 down | 1 up>/<key code>".
                        String[] keyEvent = codeInfo.split("\\/");
                        long downTime = SystemClock.uptimeMillis();
                        if (!keyEvent[0].equals("0") && keyEvent[0] != "0") {
                            if (!keyEvent[0].equals("1") && keyEvent[0] != "1") {
                                return;
                            }

                            int keyCode = Integer.parseInt(keyEvent[1]);
                            long upTime = SystemClock.uptimeMillis();
                            conn.sendKeyEvent(new KeyEvent(downTime, upTime, KeyEvent.ACTION_UP, keyCode, 0));
                        } else {
                            int keyCode = Integer.parseInt(keyEvent[1]);
                            conn.sendKeyEvent(new KeyEvent(downTime, downTime, KeyEvent.ACTION_DOWN, keyCode, 0));
                        }

                        ImeService.this.startCursorTimer(6);
                        return;
                    }

                    if (!TextUtils.isEmpty(textInfo)) {
                        conn.commitText(textInfo, 1);
                        return;
                    }
                }
            } else if (action.equals("com.wellelor.action.SETTING_CHANGE")) {
                String item = intent.getStringExtra("setting_item");
                if (item != null && item.equals("hot_key")) {
                    String value = intent.getStringExtra("setting_value");
                    if (value != null && Boolean.parseBoolean(value)) {
                        ImeService.this.hotKeyEnabled = true;
                        return;
                    }

                    ImeService.this.hotKeyEnabled = false;
                }
            } else if (action.equals("com.wellelor.action.KEY_KEY_BOYPHONE_CLOSE_IME")) {
                if (ImeService.this.softKeyboard != null && ImeService.this.softKeyboard.isShown()) {
                    ImeService.this.imeController.finishComposing(8);
                }
            } else if (action.equals("baidu.ime.user.RESTORE")) {
                String filePath = intent.getStringExtra("filepath");
                if (TextUtils.isEmpty(filePath)) {
                    return;
                }

                File bakFile = new File(filePath);
                if (bakFile.exists()) {
                    new CloudBackupTask(ImeService.this.getApplicationContext()).restore(filePath);
                }
            }
        }
    }

    public int inputType;
    public Handler messageHandler;
    private String lastText;
    public String pendingCommit;
    public boolean firstCandidate;
    public boolean isWeChat;
    public boolean isQQ;
    public EmojiParser chatSource;
    private ClipboardManager.OnPrimaryClipChangedListener clipListener;

    // Deletes an ideographic space (U+3000) next to the cursor.
    public final boolean canEditMMres(boolean forward) {
        ExtractedText eText = this.imeController.inputConnection.getExtractedText(new ExtractedTextRequest(), 0);
        if (eText != null) {
            CharSequence text = eText.text;
            if (text != null && text.length() > 0) {
                if (eText.selectionStart <= 0) {
                    if (forward && eText.selectionStart < text.length()
                            && eText.text.charAt(eText.selectionStart) == '\u3000') {
                        return this.imeController.inputConnection.deleteSurroundingText(0, 1);
                    }
                } else if (eText.text.charAt(eText.selectionStart - 1) == '\u3000') {
                    return this.imeController.inputConnection.deleteSurroundingText(1, 0);
                }
            }
        }
        return false;
    }

}
