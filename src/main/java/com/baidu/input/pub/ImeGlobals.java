/*
 * Holds the input method's process-wide state as static fields, plus static helpers that drive the
 * native engines. initEngine builds the PlumEngine core once, loads data files and handwriting,
 * then creates the cipher. reinitEngine reloads an existing core, and closeEngine closes
 * handwriting and then the core. updateConfig and setHandWritingConfig pack settings into arrays
 * for the native calls. setPendingPayload, takePendingPayload and resetPendingState pass a
 * one-shot pending result between callers.
 */
package com.baidu.input.pub;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;

import com.baidu.BitmapLoader;
import com.baidu.EmojiManager;
import com.baidu.LayoutPadding;
import com.baidu.SkinHolder;
import com.baidu.TextResources;
import com.baidu.UpdateInstallTask;
import com.baidu.input.HandWritingCore;
import com.baidu.input.ImeService;
import com.baidu.input.ime.EventLogBuffer;
import com.baidu.input.ime.HwPointLog;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.InputHistory;
import com.baidu.input.ime.PhraseCache;
import com.baidu.input.ime.WordFrequencyStore;
import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.multimedia.ActionLog;
import com.baidu.input.noti.NotiItem;
import com.baidu.input.noti.NotiManager;
import com.baidu.util.ChiperEncrypt;

import java.io.UnsupportedEncodingException;

/**
 * Every member is static, so each field is one value shared by the whole process. Only the native
 * core calls lock on core; the fields themselves are read and written without locking.
 */
public final class ImeGlobals {
    public static final String nullTag = null;

    /**
     * computeKeyWidth looks keys up in this table, and index i selects keyWidths[i], so the two
     * arrays must stay in the same order.
     */
    public static final short[] punctCodes = new short[] {
            12290, 12289, 12298, 12299 };

    public static boolean isActive = true;
    public static byte skinType;
    public static boolean isTablet;
    public static boolean isLandscape;
    public static byte themeIndex;
    public static float screenDensity;
    public static byte layoutType;
    public static byte keyStyle;
    public static short keyHeight;
    public static byte shiftState;
    public static byte capsState;
    public static String lastInput;
    public static String lastCommit;
    public static String lastComposition;
    public static boolean isComposing;
    public static boolean isSelecting;
    public static boolean isSymbolMode;

    public static byte inputMode;
    public static String currentWord;
    public static byte phraseType;
    public static boolean isKeySoundOn = true;
    public static boolean isFullKeyboard;
    public static short lastKeyCode;
    public static boolean isSelectMode;
    public static boolean isCapsLock;
    public static byte lastState;

    public static byte dictType;
    public static boolean isDictLoaded;
    public static boolean isCloudEnabled;
    public static boolean isRecording;
    public static boolean isPredictEnabled;
    public static boolean isSoundOn;
    public static boolean isVibrateOn;

    /**
     * Cleared at the end of PlumEngine.init.
     */
    public static boolean isInitializing;

    // 4x5 color matrix that halves the RGB channels and keeps alpha
    public static final float[] colorMatrix = {
            0.5F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.5F, 0.0F, 0.0F, 0.0F, 0.0F,
            0.0F, 0.5F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F };

    public static final int[] paletteColors = {
            -16777216, -16263771, -6274273, -6965677, -932328, -243040,
            -11621614, -10823978 };

    /**
     * Forwards three bytes to the event buffer only when feature flag 1814 reads true and
     * noticeSender is set; otherwise the event is dropped without notice. featureFlags must
     * already exist, or the read throws NullPointerException.
     */
    public static final void notifyEvent3(byte type, byte v1, byte v2) {
        if (ImeGlobals.featureFlags.readBoolean(1814)
                && ImeGlobals.noticeSender != null) {
            ImeGlobals.noticeSender.appendTriple(type, v1, v2);
        }
    }

    /**
     * Uses the same gate as notifyEvent3, for one long value passed to appendTimestamp.
     */
    public static final void notifyEventLong(byte type, long value) {
        if (ImeGlobals.featureFlags.readBoolean(1814)
                && ImeGlobals.noticeSender != null) {
            ImeGlobals.noticeSender.appendTimestamp(type, value);
        }
    }

    /**
     * Encodes text as UTF-8 and appends it under the same gate. Null text, an encoding failure or
     * more than 255 bytes drops the event. Example: 100 CJK characters need 300 bytes and are
     * dropped, while 85 need 255 and are sent.
     */
    public static final void sendEventString(byte type, String text) {
        byte[] data = null;
        if (ImeGlobals.featureFlags.readBoolean(1814)
                && ImeGlobals.noticeSender != null && text != null) {
            try {
                data = text.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            if (data != null) {
                if (data.length > 255)
                    return;
                ImeGlobals.noticeSender.appendBytes(type, data);
            }
        }
    }

    public static int[] libVersions = new int[4];

    public static String userDict, cloudUrl;

    public static boolean isUpdating;

    public static byte upgradeStatus, resetStatus;
    public static String libDir, dataDir;

    public static boolean isFirstRun = true;

    /**
     * Stores a result for one later read by takePendingPayload. The result counts as present when
     * candidate or secondary is non-null, and a null candidate is stored as the string "false".
     * dictType becomes dataMode, which later picks secondary (mode 2) or candidate. When both are
     * null, only hasPendingResult is cleared and the earlier strings stay. pendingSuffix takes
     * punctuation only when preedit is non-empty.
     */
    public static final void setPendingPayload(byte dictType, String candidate,
            String composition, String preedit, String punctuation,
            String secondary, String cachePath) {
        boolean hasCandidate = candidate != null || secondary != null;
        if (hasCandidate) {
            pendingPayload = (candidate == null) ? "false" : candidate;
            ImeGlobals.pendingPrefix = composition;
            ImeGlobals.pendingPayloadAlt = secondary;
            hasPendingResult = true;
            ImeGlobals.dataMode = dictType;
            configPath = cachePath;
        } else {
            hasPendingResult = false;
        }
        if (preedit != null && preedit.length() > 0) {
            pendingSuffix = punctuation;
        } else {
            pendingSuffix = null;
        }
    }

    public static boolean[] keyStates;
    public static String pendingPrefix;

    public static String pendingSuffix;

    public static boolean isOffline;

    /**
     * Packs the current ImeSettings into configBytes in a fixed slot order and passes them to the
     * core under its lock. It then pushes the handwriting config with the same denoise value.
     * Booleans become 1 or 0, and the constant slots are sent as written. core must be non-null,
     * because the block locks on it.
     */
    public static final void updateConfig(boolean denoise, boolean pinyinMode) {

        ImeGlobals.configFlags[5] = denoise;
        ImeGlobals.configBytes[0] = (byte) (ImeSettings.ziciFrequency ? 1
                : 0);
        ImeGlobals.configBytes[1] = (byte) (ImeSettings.ziciFreqAlias ? 1 : 0);
        ImeGlobals.configBytes[2] = (byte) (ImeSettings.useGbk ? 1
                : 0);
        ImeGlobals.configBytes[3] = (byte) (denoise ? 1
                : 0);
        ImeGlobals.configBytes[4] = (byte) (ImeSettings.sentenceMode ? 1
                : 0);
        ImeGlobals.configBytes[5] = (byte) (ImeSettings.mixEnglishSentence ? 1
                : 0);
        ImeGlobals.configBytes[6] = (byte) (ImeSettings.big5 ? 1
                : 0);
        ImeGlobals.configBytes[7] = (byte) (ImeSettings.bhCut ? 1
                : 0);
        ImeGlobals.configBytes[8] = (byte) (ImeSettings.wubiPinyin ? 1
                : 0);
        ImeGlobals.configBytes[9] = (byte) (ImeSettings.doublePinyin ? 1
                : 0);
        ImeGlobals.configBytes[10] = (byte) (0);
        ImeGlobals.configBytes[11] = (byte) (0);
        ImeGlobals.configBytes[12] = (byte) (ImeSettings.enSort);

        ImeGlobals.configBytes[13] = (byte) (0);
        ImeGlobals.configBytes[14] = (byte) (0);
        ImeGlobals.configBytes[15] = (byte) (0);
        // Auto-correct is sent only in pinyin mode: with pinyinMode false the slot is 0 whatever
        // ImeSettings.autoCorrect says.
        ImeGlobals.configBytes[16] = (byte) (pinyinMode ? ImeSettings.autoCorrect ? 1
                : 0
                : 0);
        // configFlags[36] is taken from the final slot 16, so it is true only when both pinyinMode
        // and autoCorrect are.
        ImeGlobals.configFlags[36] = (ImeGlobals.configBytes[16] == 1);

        ImeGlobals.configBytes[17] = (ImeSettings.cpIdx);

        ImeGlobals.configBytes[18] = (0);
        ImeGlobals.configBytes[19] = (1);
        ImeGlobals.configBytes[20] = (1);

        // Mixed sentence input counts only while sentence mode is also on.
        ImeGlobals.configBytes[21] = (byte) (ImeSettings.sentenceMode
                && ImeSettings.sentenceMixed ? 1 : 0);
        ImeGlobals.configBytes[22] = (byte) (ImeSettings.boolFlags[0] ? 1
                : 0);
        ImeGlobals.configBytes[23] = (byte) (ImeSettings.boolFlags[1] ? 1
                : 0);

        ImeGlobals.configBytes[24] = (byte) (0);
        ImeGlobals.configBytes[25] = (byte) (0);
        ImeGlobals.configBytes[26] = (byte) (ImeGlobals.isPasting ? 1 : 0);
        ImeGlobals.configBytes[27] = (byte) (0);

        ImeGlobals.configBytes[28] = (1);
        ImeGlobals.configBytes[29] = (1);
        ImeGlobals.configBytes[30] = (1);
        // Locking on core keeps this native call from running at the same time as other core calls
        // that lock the same object.
        synchronized (core) {
            ImeGlobals.core.PlConfig(ImeGlobals.configBytes,
                    1);
        }
        // Timeout 0 makes setHandWritingConfig use its default of 256.
        ImeGlobals.setHandWritingConfig(0, denoise);
    }

    public static byte sortMode;
    public static boolean isAutoCorrect;

    /**
     * Always writes autoUp and upFreq to featureFlags. It then copies selected values into the
     * default SharedPreferences file (package name plus "_preferences") and into ImeSettings. Each
     * update flag picks one of three preferences to write, and all of them are committed in a
     * single call.
     */
    public static final void saveUpdatePrefs(Context ctx, boolean autoUp,
            int upFreq, boolean updateAutoUp, boolean updateUpFreq,
            boolean updateCiku) {

        ImeGlobals.featureFlags.writeBoolean(2439, autoUp);
        ImeGlobals.featureFlags.writeByte(1802, upFreq);
        String key = ctx.getPackageName() + "_preferences";
        SharedPreferences prefs = ctx.getSharedPreferences(key, 0);
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        if (updateAutoUp) {
            ImeSettings.autoUp = autoUp;
            editor.putBoolean("AUTOUP", autoUp);
        }
        if (updateUpFreq) {
            // The stored frequency comes from autoUp, not from the upFreq argument: 7 when on, 0
            // when off. The featureFlags entry above still holds the caller's upFreq.
            upFreq = autoUp ? 7 : 0;
            ImeSettings.upFreq = (byte) upFreq;
            editor.putString("UPFREQ", String.valueOf(upFreq));
        }
        if (updateCiku) {
            // The dictionary auto-import preference also follows autoUp.
            ImeSettings.boolFlags[2] = autoUp;
            editor.putBoolean("CIKUAUTOIMPORT", autoUp);
        }
        editor.commit();
    }

    /**
     * Does the full setup only on the first call with a non-null context. Later calls, or a null
     * context, only make sure the cipher exists. Flag 1915 is set by PlumEngine.reportLoadFailure;
     * when it is seen here, the first pathTable file is deleted and the flag is cleared and
     * flushed before the files load.
     */
    public static final void initEngine(Context ctx) {
        if (ImeGlobals.core == null && ctx != null) {
            ctx = ctx.getApplicationContext();

            if (featureFlags == null)
                featureFlags = new ConfigStore(false);
            if (ImeGlobals.featureFlags.readBoolean(1915)) {
                ctx.deleteFile(ResourceStrings2.pathTable[0]);
                ImeGlobals.featureFlags.writeBoolean(1915, false);
                ImeGlobals.featureFlags.flush(true);
            }

            // The files must be loaded before the core initializes, because init passes
            // FileHelper.fileNames to the native side and then sets it to null.
            FileHelper.loadFiles(ctx, false, ResourceStrings2.pathTable);
            FileHelper.loadFiles(ctx, true, ResourceStrings2.prefixTable);

            // Assigned before init runs, because init and cleanOldGram lock on ImeGlobals.core; a
            // null field there would throw.
            ImeGlobals.core = new PlumEngine();
            ImeGlobals.core.init(ctx);
            ImeGlobals.core.cleanOldGram(ctx);
            // With fromAssets false, an existing handWritingCore is reused, and nothing happens
            // when there is none.
            ImeGlobals.initHandWriting(false, ctx);
        }
        ImeGlobals.initCipher();
    }

    /**
     * Reloads data files and reinitializes the existing core and handwriting without creating new
     * objects. When core is null, it only ensures the cipher. PlumEngine.cleanOldGram calls it
     * after closeEngine.
     */
    public static final void reinitEngine(Context ctx) {
        if (ImeGlobals.core != null) {
            FileHelper.loadFiles(ctx, false, ResourceStrings2.pathTable);
            FileHelper.loadFiles(ctx, true, ResourceStrings2.prefixTable);
            ImeGlobals.core.init(ctx);
            ImeGlobals.initHandWriting(false, ctx);
        }
        ImeGlobals.initCipher();
    }

    public static boolean isSyncing;

    /**
     * Closes handwriting without dropping it, so reinit can reuse it, then flushes and closes the
     * core. core itself is not set to null, so a later initEngine will not rebuild it.
     */
    public static final void closeEngine() {
        ImeGlobals.closeHandWriting(false);
        if (ImeGlobals.core != null)
            ImeGlobals.core.close();
    }

    /**
     * Created lazily by initEngine or reportLoadFailure; the notify helpers and saveUpdatePrefs
     * assume it already exists.
     */
    public static ConfigStore featureFlags;

    public static boolean isImporting, isBusy;

    public static PhraseCache candidateManager;

    public static int[] coreVersionInfo;

    /**
     * Only fromAssets true copies the assets and creates a new HandWritingCore; otherwise the
     * existing core, if any, is reinitialized. After HWInit succeeds with the three labelTable
     * paths, the default config is applied. coreVersionInfo then gets the core version in slot 0
     * and the library versions in slots 1 to 3; those slots stay 0 unless exactly three versions
     * come back. If HWInit fails, coreVersionInfo is left unchanged.
     */
    public static final void initHandWriting(boolean fromAssets, Context ctx) {

        if (fromAssets) {
            FileHelper.copyAssets(ctx);
            handWritingCore = new HandWritingCore();
        }
        if (handWritingCore != null) {

            String bp = FileHelper.getBasePath();
            String[] libs = { bp + ResourceStrings2.labelTable[0],
                    bp + ResourceStrings2.labelTable[1],
                    bp + ResourceStrings2.labelTable[2] };
            if (ImeGlobals.handWritingCore.HWInit(libs)) {
                ImeGlobals.setHandWritingConfig(0, false);
                ImeGlobals.coreVersionInfo = new int[4];

                ImeGlobals.coreVersionInfo[0] = ImeGlobals.handWritingCore
                        .HWGetCoreVersion();

                int[] versions = ImeGlobals.handWritingCore.HWGetLibsVersion();
                if (versions != null && versions.length == 3) {

                    ImeGlobals.coreVersionInfo[1] = versions[0];
                    ImeGlobals.coreVersionInfo[2] = versions[1];
                    ImeGlobals.coreVersionInfo[3] = versions[2];
                }
            }
        }
    }

    /**
     * With release true the reference is dropped as well, so only initHandWriting(true, ...) can
     * bring handwriting back.
     */
    public static final void closeHandWriting(boolean release) {
        if (handWritingCore != null)
            ImeGlobals.handWritingCore.HWClose();
        if (release)
            handWritingCore = null;
    }

    public static SkinHolder settingsHolder;
    public static int selectionStart;

    // Width of a punctuation key, scaled from its entry in keyWidths (in 1/32 units)
    public static final int computeKeyWidth(int rowWidth, char key, boolean subtractBase) {
        // Returns 0 when keyWidths is unset or the key is not in punctCodes. Example: rowWidth
        // 320, entry 6 and keyWidthBase 2 with subtractBase give 320 * 4 / 32 = 40. Integer
        // division truncates the result.
        if (keyWidths != null) {
            for (int item = 0; item < punctCodes.length; item++)
                if (key == punctCodes[item]) {
                    return rowWidth * (keyWidths[item] - (subtractBase ? keyWidthBase : 0)) / 32;
                }
        }
        return 0;
    }

    public static CoreString cursorString;

    /**
     * Serves as the lock for native core calls; closeEngine does not clear it.
     */
    public static PlumEngine core;

    public static HandWritingCore handWritingCore;

    public static byte sentMode;

    public static InputHistory lexiconHelper;

    public static boolean isHintShown;

    public static BitmapLoader cloudHelper;
    public static EmojiManager syncHelper;
    public static TextResources statHelper;

    public static ActionLog videoPlayer;

    /**
     * Always stores denoise in configFlags[5] and clears pendingWord, even when there is no
     * handwriting core. The seven ints go out in one HWSetConfig call, and timeout 0 becomes 256.
     * Three slots switch at screen density 1.5: density 2.0 gives 5, 10 and 18, while density 1.0
     * gives 8, 3 and 15.
     */
    public static final void setHandWritingConfig(int timeout, boolean denoise) {

        ImeGlobals.configFlags[5] = denoise;

        if (handWritingCore != null) {

            if (timeout == 0)
                timeout = 256;

            int[] cfg = new int[7];
            cfg[0] = timeout;

            cfg[1] = (screenDensity >= 1.5) ? 5
                    : 8;

            cfg[2] = (screenDensity >= 1.5) ? 10
                    : 3;

            cfg[3] = 0;

            cfg[4] = (denoise) ? 1 : 0;
            cfg[5] = ImeSettings.big5 ? 1 : 0;

            cfg[6] = (screenDensity >= 1.5) ? 18
                    : 15;

            ImeGlobals.handWritingCore.HWSetConfig(cfg);
        }
        ImeGlobals.pendingWord = null;
    }

    public static CoreString candidateString;
    public static CoreString commitString;
    /**
     * Cleared by every setHandWritingConfig call.
     */
    public static String pendingWord;

    public static boolean isCandidateShown;

    public static boolean isNetworkOk;

    public static String emojiPath;

    /**
     * Any language starting with "en", in any letter case, picks fileNames entry 68; null and
     * every other language pick entry 21.
     */
    public static String getLanguageTag(String language) {
        if (language != null && language.toLowerCase().startsWith("en")) {
            return ResourceStrings2.fileNames[68];
        } else {
            return ResourceStrings2.fileNames[21];
        }
    }

    private static String pendingPayload;
    private static String pendingPayloadAlt;
    public static ChiperEncrypt cipher;

    /**
     * Creates and initializes the cipher once; repeat calls do nothing until destroyCipher clears
     * it.
     */
    public static final void initCipher() {
        if (ImeGlobals.cipher == null) {
            ImeGlobals.cipher = new ChiperEncrypt();
            ImeGlobals.cipher.ChiperInit();
        }
    }

    public static final void destroyCipher() {
        if (ImeGlobals.cipher != null) {
            ImeGlobals.cipher.ChiperDestroy();
            ImeGlobals.cipher = null;
        }
    }

    public static final void queryHandWritingCmd() {
        if (handWritingCore != null)
            handWritingCore.HWQueryCmd(0, 0x2002);
    }

    /**
     * Returns the secondary payload when dataMode is 2 and the primary one otherwise. It then
     * clears both payloads and hasPendingResult, so a second call returns null. pendingPrefix,
     * pendingSuffix and configPath are not cleared here.
     */
    public static final String takePendingPayload() {
        String result = (ImeGlobals.dataMode == 2) ? pendingPayloadAlt
                : pendingPayload;
        pendingPayload = pendingPayloadAlt = null;
        hasPendingResult = false;
        return result;
    }

    /**
     * Clears the counters and pending fields and sets dataMode back to 1. It leaves
     * pendingPayload, pendingSuffix and hasPendingResult untouched, so a primary payload stored
     * earlier can still be taken.
     */
    public static final void resetPendingState() {
        isPendingReset = false;
        ImeGlobals.pendingCount = 0;
        ImeGlobals.pendingKey = null;
        ImeGlobals.pendingPrefix = null;
        pendingPayloadAlt = null;
        configPath = null;
        ImeGlobals.dataMode = 1;
    }

    public static Rect keyboardRect;
    public static Rect candidateRect;
    public static boolean isFullScreen;

    public static String[] dictNames;

    public static String[] dictPaths;
    public static boolean isUserDictDirty;
    public static boolean isSentenceLearning;
    public static String userName;
    public static boolean isLogged;
    public static boolean isMuted;
    public static boolean isSearching;
    public static String statusText;

    public static String userDictPath, configPath;

    public static int candidateCount, viewWidth, viewHeight;

    public static int touchSlop, inputSessionId;

    public static long sessionStart;
    private static long lastCheckTime;
    public static long lastHintTime;
    public static long lastRefreshTime;
    public static long lastSaveTime;
    /**
     * When set, must hold at least one entry per punctCodes element; when null, computeKeyWidth
     * returns 0.
     */
    public static short[] keyWidths;

    public static short keyWidthBase;
    public static short candidateHeight;

    public static UpdateInstallTask uiHelper;

    public static boolean isLearning;

    public static int learnCount;
    public static AlertDialog alertDialog;
    public static boolean isGramUpdatable;

    public static int gramIndex;

    public static EventLogBuffer noticeSender;
    public static NotiManager notiManager;
    public static HwPointLog editorHelper;

    public static boolean isPredictPending;
    public static boolean isPasting;

    public static Rect safeRect;

    public static int pendingCount;
    public static String pendingKey;

    public static boolean isPendingReset;

    /**
     * True from a setPendingPayload call that carries a payload until takePendingPayload runs.
     */
    public static boolean hasPendingResult;

    public static String fontPath, skinPath;

    public static boolean isEmojiShown;

    public static float fontScale, scaleX, scaleY, touchScale;

    public static short keyPosX, keyPosY, keyMarginX, keyMarginY, rowHeight;

    public static short colWidth, popupWidth, popupHeight, popupX, popupY,
            popupOffset;

    public static short touchThreshold;

    public static int touchDownTime;

    public static byte gestureType, cursorMode;

    public static boolean isDarkTheme;

    public static boolean isGestureEnabled;

    public static ImeService imeService;
    public static LayoutPadding imeHelper;
    public static ActionLog soundPlayer;
    public static WordFrequencyStore imeHandler;
    public static KeymapPopupView keymapPopup;

    /**
     * PlumEngine.init steps slot 0 from 0 to 6 as it passes each stage.
     */
    public static byte[] statusBytes = new byte[32];
    /**
     * updateConfig fills slots 0 to 30 and passes the whole array to the core.
     */
    public static byte[] configBytes = new byte[48];
    public static boolean[] configFlags = new boolean[48];
    /**
     * Filled by PlumEngine.reportLoadFailure with the native library's existence, readability,
     * writability, length and last-modified time, each as an int. All five are zero when the file
     * is missing.
     */
    public static int[] fileStats;

    /**
     * Set by setPendingPayload and reset to 1 by resetPendingState; value 2 makes
     * takePendingPayload return the secondary payload.
     */
    public static byte dataMode;

    public static int pendingCode;
    public static int keyboardType;
    public static int cloudState;
    public static String pendingText;

    public static CoreString[] candidateStrings;

    public static String packageName;
    public static int dictCount;

    // true in portrait (DeviceEnv.applyScreenConfig); skin paths pick port/ or land/ by it
    public static boolean isLocked;

    public static boolean isCopying;

    public static boolean isCutting;

    // set by DeviceEnv.initDirectories: the app's folders on external storage exist or were made
    public static boolean isInitDone;

    public static boolean keyOnVibration;

    // proxy for the current APN, set by DeviceEnv.initNetwork; null when connecting directly
    public static String proxy_ip;
    public static int proxy_port;

    // hint text of the field being edited (EditorInfo.packageName), the key for per-app records
    public static String hintText;
    public static String[] symbolTable;
    public static ShortSettings phraseSource;
    public static NotiItem currentNotice;
    public static boolean[] toggleStates;

    public static boolean isRefreshing, isSuggestionShown, moreCandFlag, showEmptyCand, useAltSp,
            voiceResultShown, wubiAltMode;

    public static short keyWidth;

    public static int associationState, backgroundStyle, baselineOffset, candLeft, candRight,
            cursorX, cursorY, deleteState, edgeInset, textPadding, launchMode,
            miniCtrlState, moreCandIndex, panelMode, refreshFlag, screenLeft, screenRight,
            selectedIndex, currentPage, syncState, userExperienceState, paddingTop;

}
