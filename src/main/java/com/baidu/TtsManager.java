/*
 * Wraps Android TextToSpeech behind a SpeechEngine and speaks text through it, with optional
 * related-text expansion and short-text replacements. speak and speakQueued trim and expand the
 * input, then speakInternal passes it to the speaker, or to speakLong when it is over 512
 * characters, which splits it into chunks. configureEngine picks a stored engine if it is
 * installed and otherwise the com.wellelor.voiceback package, and reinitTts builds a TextToSpeech
 * whose onInit callback creates the speaker and replays any pending text. initState tracks
 * initialization, retryCount limits rebuilds, and two settings observers keep pitch and rate in
 * line with the system TTS settings while they are registered.
 */
package com.baidu;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.ContentObserver;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TtsManager implements TextToSpeech.OnInitListener{
    private TextToSpeech tts;

    /**
     * Raw bytes of the first stream given to loadData; firstText holds the same bytes decoded as
     * UTF-8.
     */
    private byte[] firstBytes;
    private String firstText;
    private byte[] secondBytes;
    /**
     * Text held back while no speaker exists or while the engine is still initializing; onInit
     * speaks it once initialization succeeds.
     */
    private String pendingText;
    /**
     * 0 after construction or release, 1 while a TextToSpeech made by reinitTts is initializing, 2
     * after a successful onInit, -1 once onInit has run out of retries.
     */
    private int initState;
    private Context mContext;

    private String enginePackage;
    private int retryCount;
    /**
     * One Bundle is passed to every speak call; speakLong writes integer pitch and rate values
     * into it, and they stay in it for later short texts.
     */
    private Bundle speechParams;
    /**
     * Overwritten by each speak call and read by speakInternal and speakLong when they queue text.
     */
    private int queueMode;
    private HashMap<String, String> cache;
    private ArrayList<String> queue;
    private SpeechEngine speaker;
    private RelatedTextHelper relatedTextHelper;
    private HashMap<String, String> replaceMap;
    private Handler mHandler;
    /**
     * True when enginePackage is com.wellelor.voiceback; updateRate then applies the system rate
     * without rateScale.
     */
    public boolean isDefaultEngine;
    public float rate;
    private float pitch;
    private boolean accessibilityUsage;
    private AccessibilityManager accessibilityManager;
    /**
     * Passed to SpeechEngine; any value other than 1.0 on an engine outside the com.wellelor.
     * prefix makes speaking interrupt accessibility feedback first.
     */
    private float speed;
    private float rateScale;

    private ContentResolver resolver;
    private boolean observing = false;

    /**
     * Each observer reloads one system TTS setting and pushes it to the live engine; both are
     * registered only while the manager follows settings.
     */
    private final ContentObserver pitchObserver =
            new ContentObserver(mHandler) {
                @Override
                public void onChange(boolean selfChange) {
                    updatePitch();
                }
            };

    private final ContentObserver rateObserver =
            new ContentObserver(mHandler) {
                @Override
                public void onChange(boolean selfChange) {
                    updateRate();
                }
            };

    /**
     * configureEngine runs before relatedTextHelper exists and already starts the first engine, so
     * text spoken before onInit waits in pendingText.
     */
    public TtsManager(Context context, boolean followSettings, boolean accessibilityUsage, float speed, float rateScale) {
        speechParams = new Bundle();
        initState = 0;
        queueMode = 0;
        retryCount = 0;
        cache = new HashMap<>();
        this.queue = new ArrayList<>();
        this.isDefaultEngine = true;
        this.rate = 1.0f;
        this.mContext = context;
        this.accessibilityUsage = accessibilityUsage;
        this.speed = speed;
        this.rateScale = rateScale;

        resolver = context.getContentResolver();
        accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);

        configureEngine(followSettings);

        relatedTextHelper = new RelatedTextHelper(mContext);
        // configureEngine has already registered the observers in this case; the observing flag
        // stops a second registration, so this call only reloads pitch and rate.
        if (followSettings) {
            registerSettingsObservers(context);
        }
    }

    private void speakInternal(String text) {
        // Replacements apply only to texts of one or two characters, such as single symbols.
        if (text.length() <= 2) {
            if (replaceMap != null) {
                String replace = replaceMap.get(text);
                if (replace != null) {
                    text = replace;
                }
            }
        }
        int n = 0;
        try {
            if (text.length() > 512) {
                this.speakLong(text);
            } else {
                // Slower or faster speech on an engine outside the com.wellelor. prefix interrupts
                // ongoing accessibility speech before starting.
                if (this.speed != 1.0
                        && !this.isWellelorEngine()) {
                    this.accessibilityManager.interrupt();
                }
                if (this.speaker == null) {
                    this.pendingText = text;
                    return;
                }
                n = this.speaker.speak(text, this.queueMode, this.speechParams, String.valueOf(System.currentTimeMillis()));
            }
        }
        catch (Exception e) {}
        // A zero result counts as success and drops any pending text; any other result means the
        // engine needs attention.
        if (n == 0) {
            this.pendingText = null;
            return;
        }
        // While an engine is still initializing, the text is kept for onInit to replay instead of
        // building another engine.
        if (this.initState == 1) {
            this.pendingText = text;
            return;
        }
        try {
            Thread.sleep(500L);
        }
        catch (InterruptedException ex2) {
            ex2.printStackTrace();
        }
        this.tts = null;
        try {
            // Falls back to com.wellelor.voiceback after three retries or when the chosen package
            // no longer answers the TTS service intent.
            if (this.retryCount >= 3 || !isEngineAvailable(this.mContext, this.enginePackage)) {
                this.tts = new TextToSpeech(this.mContext, this, "com.wellelor.voiceback");
            } else {
                this.tts = new TextToSpeech(this.mContext, this, this.enginePackage);
            }
        }
        catch (Exception e) {}
    }

    /**
     * Collects the package name of every installed service that answers the TTS service intent;
     * configureEngine checks the stored engine against this list.
     */
    private List<String> queryTtsPackages(PackageManager packageManager) {
        List<ResolveInfo> enginesList =  packageManager
                .queryIntentServices(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE),
                         PackageManager.GET_SERVICES);
        List<String> packageNames = new ArrayList<String>();
        for (ResolveInfo engine : enginesList) {
            boolean isSystem = false;
            ServiceInfo serviceInfo = engine.serviceInfo;
            ApplicationInfo app = serviceInfo.applicationInfo;
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                isSystem = true;
            }
            packageNames.add(engine.serviceInfo.packageName);
        }
        return packageNames;
    }
    /**
     * Observers are registered at most once, guarded by observing, but pitch and rate are reread
     * on every call.
     */
    private void registerSettingsObservers(Context context) {
        if (!observing) {
            Uri pitchUri = Settings.Secure.getUriFor(Settings.Secure.TTS_DEFAULT_PITCH);
            Uri rateUri = Settings.Secure.getUriFor(Settings.Secure.TTS_DEFAULT_RATE);
            resolver.registerContentObserver(pitchUri, false, pitchObserver);
            resolver.registerContentObserver(rateUri, false, rateObserver);
            observing = true;
        }
        updatePitch();
        updateRate();
    }

    /**
     * The setting is stored as a percentage, so 150 gives a pitch of 1.5; the default is 100,
     * giving 1.0.
     */
    private void updatePitch() {
        int pitchSetting = Settings.Secure.getInt(resolver, Settings.Secure.TTS_DEFAULT_PITCH, 100);
        pitch = pitchSetting / 100.0f;
        if (tts != null) {
            tts.setPitch(pitch);
        }
    }

    /**
     * With a setting of 150 and rateScale 0.8, the default engine gets 1.5 and any other engine
     * gets 1.5 × 0.8 = 1.2.
     */
    private void updateRate() {
        int rateSetting = Settings.Secure.getInt(resolver, Settings.Secure.TTS_DEFAULT_RATE, 100);
        rate = rateSetting / 100f;
        if (tts != null) {
            tts.setSpeechRate(isDefaultEngine ? rate : (rate * rateScale));
        }
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        if (this.speaker != null) {
            this.speaker.setSpeed(this.speed);
        }
    }

    /**
     * Applies the rate to the current engine only; the rate field is left unchanged, so a later
     * settings update or onInit overrides it.
     */
    public void setSpeechRate(float rate) {
        if (this.tts != null) {
            this.tts.setSpeechRate(rate);
        }
    }

    /**
     * Unlike updateRate, this applies rate × rateScale whatever the engine is.
     */
    public void setRateScale(float rateScale) {
        this.rateScale = rateScale;
        setSpeechRate(rate * rateScale);
    }

    /**
     * Returns the result of the last speak call only, so a failure in an earlier chunk is not
     * reported.
     */
    private int speakLong(String text) {
        int n = 0;
        // In this branch the whole text goes out in one call without splitting.
        if (this.speed != 1.0 && !(isWellelorEngine())) {
            accessibilityManager.interrupt();
            // Pitch and rate are stored as percentages, so a rate of 1.25 becomes 125.
            this.speechParams.putInt("pitch", (int) (pitch * 100.0f));
            this.speechParams.putInt("rate", (int) (rate * 100.0f));
            n = this.speaker.speak(text, this.queueMode, this.speechParams, String.valueOf(System.currentTimeMillis()));
        } else {
            int offset = 0;
            int length = text.length();
            // Split the text at spaces into chunks of fewer than 512 characters
            ArrayList<String> strings = new ArrayList<String>();
            // For a 1000-character text with no spaces, the limits give chunks [0,511) and
            // [511,1000); when a space is found, the chunk ends there and the next chunk starts
            // with that space.
            while (offset < length) {
                int limit = offset + 512 - 1;
                int last = TextUtils.lastIndexOf(text, ' ', offset + 1, limit);
                if (last < 0) {
                    last = Math.min(limit, length);
                }
                strings.add(TextUtils.substring(text, offset, last));
                offset = last;
            }
            this.speechParams.putInt("pitch", (int) (pitch * 100.0f));
            this.speechParams.putInt("rate", (int) (rate * 100.0f));
            // Only the first chunk uses the caller's queue mode, so a flush happens once; later
            // chunks use QUEUE_ADD so they play in order behind it.
            for (int i = 0; i < strings.size(); ++i) {
                String id = String.valueOf(System.currentTimeMillis());
                if (i == 0) {
                    n = this.speaker.speak(strings.get(i), queueMode, this.speechParams, id);
                } else {
                    n = this.speaker.speak(strings.get(i), TextToSpeech.QUEUE_ADD, this.speechParams, id);
                }
            }
        }
        return n;
    }

    /**
     * 相关文字查找
     *
     * @param text 短文字
     * @return 相关文字
     */
    private String lookupRelatedText(String text) {
        // Passes the fixed first argument 1 to the helper and logs every hit; returns null when
        // the helper finds nothing.
        CharSequence result;
        result = relatedTextHelper.getRelatedText(1, text);
        if (result != null) {
            Log.i("RelatedText", text + ", " + result.toString());
            return result.toString();
        }

        return null;
    }

    /**
     * The queue mode is stored even when the text is null or blank and nothing is spoken.
     */
    public void speak(String text, int textType, int queueMode, boolean append) {
        this.queueMode = queueMode;
        if (text == null) {
            return;
        }
        if ((text = text.trim()).length() <= 0) {
            return;
        }
        // Type 1 treats the text as one or two characters to expand, and forces queueMode to 2.
        if (textType == 1) {
            this.queueMode = 2;
            final int byteCount = text.getBytes().length;
            // A single character whose default-charset encoding needs more than one byte is looked
            // up, so plain ASCII characters are spoken as they are; with append the result reads
            // "character,related".
            if (text.length() == 1 && byteCount > 1) {
                String s;
                s = lookupRelatedText(text);
                if (s != null && s.length() > 0) {
                    if (append) {
                        text = text + "," + s;
                    } else {
                        text = s;
                    }
                }
            } else if (text.length() == 2) {
                String subtext = null;
                final StringBuilder sb = new StringBuilder();
                if (append) {
                    sb.append(text);
                    sb.append(",");
                }
                String subs = text.substring(0, 1);
                String s2 = null;
                // ASCII letters skip the lookup; every other character is looked up and kept as it
                // is when no related text exists.
                if (!subs.matches("[a-zA-Z]")) {
                    s2 = lookupRelatedText(subs);
                }

                if (s2 != null && s2.length() > 0) {
                    sb.append(s2);
                } else {
                    sb.append(subs);
                }
                subs = text.substring(1);
                if (!subs.matches("[a-zA-Z]")) {
                    subtext = lookupRelatedText(subs);
                }
                if (subtext != null && subtext.length() > 0) {
                    sb.append(subtext);
                } else {
                    sb.append(subs);
                }
                text = sb.toString();
            }
        }
        this.speakInternal(text);
    }

    /**
     * Copies the stream in 1 KB reads into a buffer that starts at 48 KB; returns null for a null
     * stream or when a read fails.
     */
    private byte[] readStream(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        byte[] bytes = null;
        int bufferSize = 49152;
        ByteArrayOutputStream out = new ByteArrayOutputStream(bufferSize);
        byte[] buff = new byte[1024];
        try {
            int read;
            while ((read = inputStream.read(buff)) != -1) {
                out.write(buff, 0, read);
            }
            bytes = out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * The first stream is required and is also decoded as UTF-8; the second is kept as raw bytes
     * and may be null.
     */
    public boolean loadData(InputStream inputStream, InputStream inputStream2) {
        try {
            this.firstBytes = this.readStream(inputStream);
            if (this.firstBytes == null) {
                return false;
            }
            this.firstText = new String(this.firstBytes, "UTF-8");
            this.secondBytes = this.readStream(inputStream2);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // An encoding failure returns false, as does a first stream that cannot be read.
            return false;
        }
        return true;
    }

    /**
     * Pairs the two string arrays by index into replaceMap, replacing any earlier table, and
     * returns true whenever it finishes.
     */
    public boolean loadReplacements(final int inStringId, final int outStringId) {
        if (replaceMap == null) {
            replaceMap = new HashMap<String, String>();
        } else {
            replaceMap.clear();
        }
        String[] ins = mContext.getResources().getStringArray(inStringId);
        String[] outs = mContext.getResources().getStringArray(outStringId);
        for (int i = 0; i < ins.length; i++) {
            replaceMap.put(ins[i], outs[i]);
        }

        return true;
    }

    /**
     * With f true, the engine saved in VoiceBackSettings is used only if it is installed as a TTS
     * service; otherwise, or with f false, com.wellelor.voiceback is used.
     */
    public void configureEngine(boolean f) {
        String newEngine = "com.wellelor.voiceback";
        if (f) {
            String enginePackage = VoiceBackSettings.getTtsEngine(mContext);
            final List<String> enginePkgs = queryTtsPackages(mContext.getPackageManager());
            if (enginePkgs != null && enginePkgs.contains(enginePackage)) {
                newEngine = enginePackage;
            }
            registerSettingsObservers(mContext);
        } else {
            // With f false the observers are removed, so later system pitch and rate changes no
            // longer reach the engine.
            resolver.unregisterContentObserver(pitchObserver);
            resolver.unregisterContentObserver(rateObserver);
            observing = false;
        }
        if (newEngine != null) {
            enginePackage = newEngine;
            isDefaultEngine = enginePackage.equals("com.wellelor.voiceback");
            // rate is reread here so that it matches the system setting even when observers are
            // not registered.
            rate = Settings.Secure.getInt(mContext.getContentResolver(),
                    Settings.Secure.TTS_DEFAULT_RATE, 100) / 100.0f;
        } else {
            enginePackage = "com.wellelor.voiceback";
            isDefaultEngine = true;
        }
        // Each reconfiguration starts a fresh engine with the retry count cleared.
        reinitTts(enginePackage, true);
    }

    /**
     * 生成新的TTS实例
     * @param engine 引擎包名
     * @param clearRetryCount 清除重试次数
     */
    private void reinitTts(String engine, boolean clearRetryCount) {
        if (clearRetryCount) {
            retryCount = 0;
        }

        // The old engine is shut down before its replacement is made, and any error from shutdown
        // is ignored.
        if (tts != null) {
            try {
                tts.shutdown();
            } catch (Exception ignored) {}
        }

        // Marked as initializing before construction so that speakInternal saves text for onInit
        // instead of building another engine.
        initState = 1;
        tts = new TextToSpeech(mContext, this, engine);
    }

    /**
     * True when at least one service for the package answers the TTS service intent; false for a
     * null package or a null result.
     */
    private static boolean isEngineAvailable(Context context, String enginePackage) {
        if (enginePackage == null) {
            return false;
        }

        final Intent intent = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        intent.setPackage(enginePackage);
        final List<ResolveInfo> result = context.getPackageManager().queryIntentServices(intent,
                0x00010000);
        if (result == null) {
            return false;
        }
        return !result.isEmpty();
    }

    /**
     * Matches any package under the com.wellelor. prefix, including com.wellelor.voiceback.
     */
    private boolean isWellelorEngine() {
        return enginePackage != null && enginePackage.startsWith("com.wellelor.");
    }

    /**
     * Audio attributes are rebuilt only when the flag actually changes.
     */
    public void setAccessibilityUsage(boolean isAccessibility) {
        if (isAccessibility != accessibilityUsage) {
            accessibilityUsage = isAccessibility;
            updateAudioAttributes();
        }
    }

    /**
     * Does nothing below API 26; otherwise it sets accessibility usage or unknown usage on the
     * current engine.
     */
    private void updateAudioAttributes() {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }

        int usage = (accessibilityUsage) ?
                AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY :
                AudioAttributes.USAGE_UNKNOWN;

        if (tts != null) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(usage)
                    .build();
            tts.setAudioAttributes(attributes);
        }
    }

    /**
     * Index 3 means an appended character expansion queued with QUEUE_ADD; any other index is
     * passed through as the queue mode.
     */
    public void speakQueued(String text, int type, int index) {
        if (3 == index) {
            this.speak(text, 1, TextToSpeech.QUEUE_ADD, true);
            return;
        }
        this.speak(text, type, index, false);
    }

    /**
     * Runs for every engine made by reinitTts; on success it applies audio attributes and rate,
     * then creates the speaker or points the existing one at the new engine.
     */
    @Override
    public void onInit(int iErr) {
        if (iErr == 0) {
            this.retryCount = 0;
            this.initState = 2;
            updateAudioAttributes();
            setSpeechRate(rate * rateScale);

            if (this.speaker == null) {
                this.speaker = new SpeechEngine(this.mContext, this.tts, false, speed, accessibilityUsage);
            } else {
                this.speaker.reset(this.mContext, this.tts, false, speed);
            }
            // Pending text is replayed only after the speaker has been bound to the new engine.
            if (this.pendingText != null) {
                this.speakInternal(this.pendingText);
                return;
            }
        } else {
            // The count rises by one per failure; after failures at counts 0, 1, 2 and 3, the next
            // failure finds 4 > 3 and stops, so there are five attempts in total.
            if (this.retryCount > 3) {
                this.initState = -1;
                return;
            }
            try {
                // Waits one second before rebuilding the same engine, keeping the count because
                // reinitTts is told not to clear it.
                Thread.sleep(1000L);
            }
            catch (Exception ignored) {}
            try {
                this.retryCount++;
                this.reinitTts(this.enginePackage, false);

            }
            catch (Exception e) {}
        }
    }

    /**
     * Shuts down the engine and speaker, resets the state to 0, drops pending text and removes
     * both observers.
     */
    public void release(){
        if (this.tts != null) {
            this.tts.shutdown();
        }
        if (this.speaker != null) {
            this.speaker.release();
        }
        this.initState = 0;
        this.pendingText = null;
        resolver.unregisterContentObserver(pitchObserver);
        resolver.unregisterContentObserver(rateObserver);

        observing = false;
    }

    /**
     * Stops the speaker only; the engine and any pending text are kept.
     */
    public void stop() {
        if(this.speaker!=null) {
            this.speaker.stop();
        }
    }
}
