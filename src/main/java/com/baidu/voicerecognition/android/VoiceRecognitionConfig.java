/*
 * Holds per-request recognition settings that other classes in the package read through
 * package-private fields: speech mode, sample rate, language, sounds, text input and extra params.
 * Speech mode picks the request URL and a resource code. resolveResourceType combines that code
 * with any set resource type, the NLU flag and the text to get the server recognition type.
 * getRecognitionMode gets a mode code from speech mode and language when sessionId is -1. The
 * constructor picks 16k when supported, sets single-sentence mode and registers the allowed param
 * keys.
 */
package com.baidu.voicerecognition.android;

import android.media.AudioRecord;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 说明： <br>
 * 本类提供了语音识别的一些定制功能。<br>
 */
public class VoiceRecognitionConfig  implements NoProGuard {
  private static final String TAG = VoiceRecognitionConfig.class
      .getSimpleName();
  /**
   * Static and shared by every config; setMockRecord sets it and getFileName trims it.
   */
  private static String fileName = "";
  public static final int SPEECHMODE_SINGLE_SENTENCE = 0;// 单句
  public static final int SPEECHMODE_MULTIPLE_SENTENCE = 1;// 多句
  public static final int SAMPLE_RATE_16K = 16000;
  public static final int SAMPLE_RATE_8K = 8000;

  public static final int RESOURCE_TYPE_NONE = 0;

  public static final int RESOURCE_TYPE_NLU = 1;

  public static final int RESOURCE_TYPE_WISE = 2;

  public static final int RESOURCE_TYPE_WISE_NLU = 3;
  public static final int RESOURCE_TYPE_POST = 4;
  public static final int RESOURCE_TYPE_AUDIO_DA = 8;
  public static final String LANGUAGE_CHINESE = "cmn-Hans-CN";
  public static final String LANGUAGE_CANTONESE = "yue-Hans-CN";
  public static final String LANGUAGE_ENGLISH = "en-GB";

  public static final int PROP_MAP = 1;
  public static final int PROP_MUSIC = 10000 + 1;
  public static final int PROP_VIDEO = 10000 + 2;
  public static final int PROP_APP = 10000 + 3;
  public static final int PROP_WEB = 10000 + 4;
  public static final int PROP_SEARCH = 10000 + 5;
  public static final int PROP_SHOPPING = 10000 + 6;
  public static final int PROP_HEALTH = 10000 + 7;
  public static final int PROP_PHONE = 10000 + 8;
  public static final int PROP_INPUT = 10000 * 2;
  private String inputUrl = Constants.INPUT_URL;
  private String searchUrl = Constants.SEARCH_URL;
  int speechMode = SPEECHMODE_MULTIPLE_SENTENCE;
  // 表示资源类型尚未设置
  int unsetResourceType = 10000;
  /**
   * Resource code implied by speech mode, NONE for single and POST for multiple; used while
   * resourceType still holds the 10000 marker.
   */
  int speechModeCode = unsetResourceType;
  int endSoundEffectResId, beginSoundEffectResId;
  /**
   * resourceType starts at the marker; resolvedResourceType keeps the last result of
   * resolveResourceType.
   */
  int resourceType = unsetResourceType, resolvedResourceType = Constants.DEFAULT_RECOGNITION_TYPE;

  private int unusedCode = -1;
  int prop;

  String statistics;
  String statisticsDirectory;
  String extraParam;

  /**
   * Non-empty text sends the client down the text input path and changes the resolved type.
   */
  String text = "";

  AudioRecord mockRecord;

  // 音频文件目录
  String exportDirectory;

  // 采样率
  int sampleRate = SAMPLE_RATE_8K;

  // 开始音
  boolean beginSoundEffectEnabled = false;
  // 结束音
  boolean endSoundEffectEnabled = false;

  // 是否打开音量变化通道
  boolean voicePowerEnabled = true;

  private boolean useBlueTooth = false;

  boolean useDefaultAudioSource = true;


  boolean nluEnabled = false;

  // 语言
  String language = LANGUAGE_CHINESE;
  String lightAppParam;

  boolean lightAppParamSet = false;

  // 是否带标点符号
  boolean punctuationEnabled = true;

  boolean unusedFlagX = true;
  boolean unusedFlagY = false;
  boolean contactsEnabled = false;
  private String accessToken;
  String defaultPrefix = Constants.DEFAULT_PREFIX;

  HashMap<String, String> params;

  ArrayList<String> allowedParamKeys;

  /**
   * At -1, getRecognitionMode works out the mode from speech mode and language.
   */
  int sessionId;

  public VoiceRecognitionConfig(int sessionId) {
    params = new HashMap<String, String>();
    allowedParamKeys = new ArrayList<String>();
    this.sessionId = sessionId;

    //采样率
    if (ClientUtils.supports16kSampleRate()) {
      // The constructor overrides the 8k field default when 16k is supported, and the next line
      // overrides the multi-sentence default.
      setSampleRate(VoiceRecognitionConfig.SAMPLE_RATE_16K);
    } else {
      setSampleRate(VoiceRecognitionConfig.SAMPLE_RATE_8K);
    }

    setSpeechMode(VoiceRecognitionConfig.SPEECHMODE_SINGLE_SENTENCE);
    initParams();
  }

  public VoiceRecognitionConfig() {
    this(-1);
  }

  private void initParams() {
    allowedParamKeys.add("pam");
    allowedParamKeys.add("txt");
    allowedParamKeys.add("stc");
  }

  public static String getFileName() {
    // Example: "rec.bv" becomes "rec"; the result is written back into the static field. A name
    // starting with ".bv" is left as it is.
    if (fileName != null && fileName.lastIndexOf(".bv") > 0) {
      fileName = fileName.substring(0, fileName.lastIndexOf(".bv"));
    }
    return fileName;
  }

  String getUrl() {
    // Single-sentence uses the search URL; any other mode uses the input URL.
    if (speechMode == SPEECHMODE_SINGLE_SENTENCE) {
      return searchUrl;
    }
    return inputUrl;
  }

  // 将资源类型换算为请求服务器的识别类型
  int resolveResourceType() {
    // The derived value is written back into resourceType, so later calls keep it even if speech
    // mode or NLU changes.
    if (resourceType == unsetResourceType) {
      resourceType = speechModeCode;
      // NLU replaces the mode code with WISE_NLU.
      resourceType = nluEnabled ? RESOURCE_TYPE_WISE_NLU : resourceType;
    }

    // Examples: multi mode with no set type resolves to POST and falls to 101. Single mode gives
    // 1. Single with NLU and non-empty text gives WISE_NLU and 304.
    switch (resourceType) {
      case RESOURCE_TYPE_AUDIO_DA:
        resolvedResourceType = 302;
        break;
      case RESOURCE_TYPE_NONE:
        resolvedResourceType = 1;
        break;
      case RESOURCE_TYPE_NLU:
        resolvedResourceType = (text == null || text.length() == 0) ?
            303 : 304;
        break;
      case RESOURCE_TYPE_WISE:
        resolvedResourceType = (text == null || text.length() == 0)
            ? 300 : 301;
        break;
      case RESOURCE_TYPE_WISE_NLU:
        resolvedResourceType = (text == null || text.length() == 0)
            ? 305 : 304;
        break;
      default:
        resolvedResourceType = 101;
        break;
    }

    return resolvedResourceType;
  }

  boolean isUseBlueTooth() {
    return useBlueTooth;
  }


  int getRecognitionMode() {
    // Example: sessionId -1, single mode, "en-GB" gives 1736; an unknown language falls back to
    // the Chinese code, and a mode other than 0 or 1 returns -1.
    if (sessionId == -1) {
      if (speechMode == SPEECHMODE_SINGLE_SENTENCE) {
        if (language.equals(LANGUAGE_CHINESE)) {
          return Constants.MODE_SEARCH_CHINESE;
        } else if (language.equals(LANGUAGE_CANTONESE)) {
          return 1636;
        } else if (language.equals(LANGUAGE_ENGLISH)) {
          return 1736;
        }else{
            return Constants.MODE_SEARCH_CHINESE;
        }
      }
      if (speechMode == SPEECHMODE_MULTIPLE_SENTENCE) {
        if (language.equals(LANGUAGE_CHINESE)) {
          return Constants.MODE_INPUT_CHINESE;
        } else if (language.equals(LANGUAGE_CANTONESE)) {
          return 1637;
        } else if (language.equals(LANGUAGE_ENGLISH)) {
          return 1737;
        }else{
            return Constants.MODE_INPUT_CHINESE;
        }
      }

    }
    return sessionId;
  }

  /**
   * 取消开始音
   */
  public void disableBeginSoundEffect() {
    this.beginSoundEffectEnabled = false;
    // The resource id is cleared along with the flag.
    this.beginSoundEffectResId = 0;
  }

  /**
   * 取消结束音
   */
  public void disableEndSoundEffect() {
    this.endSoundEffectEnabled = false;
    this.endSoundEffectResId = 0;
  }

  /**
   * 关闭标点符号
   */
  public void disablePunctuation() {
    punctuationEnabled = false;
  }

  String getAccessToken(){
      return accessToken;
  }

  /**
   * 开启开始音
   *
   * @param resId
   *            要播放的声音资源
   */
  public void enableBeginSoundEffect(int resId) {
    this.beginSoundEffectEnabled = true;
    this.beginSoundEffectResId = resId;
  }

  public void enableContacts() {
    this.contactsEnabled = true;
  }

  /**
   * 开启结束音
   *
   * @param resId
   *            要播放的声音资源
   */
  public void enableEndSoundEffect(int resId) {
    this.endSoundEffectEnabled = true;
    this.endSoundEffectResId = resId;
  }

  /**
   * 打开语义解析
   */
  public void enableNLU() {
    this.nluEnabled = true;
  }

  /**
   * 是否发送语音音量能量
   *
   * @param enable
   * 				true，传送，false,不传送
   */
  public void enableVoicePower(boolean enable) {
    this.voicePowerEnabled = enable;
  }

  public String getExportDirectroyName() {
    return exportDirectory;
  }

  /**
   * 取采样率
   */
  public int getSampleRate() {
    return sampleRate;
  }

  public void setAccessToken(String accessToken) {
    this.accessToken = accessToken;
  }

  public void setInputUrl(String url) {
    this.inputUrl = url;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  public void setLightAppParam(String lightAppParam) {
    this.lightAppParam = lightAppParam;
    // The flag records that the setter was called, even with a null value.
    this.lightAppParamSet = true;
  }

  public void setMockRecord(AudioRecord mockRecord) {
    this.mockRecord = mockRecord;
    // A MockAudioRecord also sets the shared static file name read by getFileName.
    if(this.mockRecord instanceof MockAudioRecord){
      // 用于标记音源
      fileName = ((MockAudioRecord)this.mockRecord).getFileName();
    }
  }

  /**
   * 设置参数
   * @param nameOfKey
   * 			参数key名称
   * @param valueOfKey
   * 			参数key值
   */
  public void setParam(String nameOfKey, String valueOfKey) {
    // Keys other than "pam", "txt" and "stc" are logged and not stored.
    if (allowedParamKeys.contains(nameOfKey)) {
      params.put(nameOfKey, valueOfKey);
    }else{
      Log.e("ParamError", "Invalid param!!");
    }
    // "txt" is also copied into text, which resolveResourceType and startRecognition read.
    if (nameOfKey.equals("txt")) {
      text = valueOfKey;
    }
  }

  public void setProp(int prop) {
    // PROP_INPUT switches to multi-sentence without changing prop; any other value selects
    // single-sentence and is stored.
    if (prop == PROP_INPUT) {
      this.speechMode = SPEECHMODE_MULTIPLE_SENTENCE;
      this.speechModeCode = RESOURCE_TYPE_POST;
    } else {
      this.speechMode = SPEECHMODE_SINGLE_SENTENCE;
      this.speechModeCode = RESOURCE_TYPE_NONE;
      this.prop = prop;
    }
  }

  /**
   * 设置输入请求类型
   *
   * @param resourceType
   *            参见:RESOURCE_*常量定义
   */
  public void setResourceType(int resourceType) {
    this.resourceType = resourceType;
  }

  public void setSampleRate(int sampleRate) {
    // Any rate other than 8000 or 16000 throws, and the old rate is kept.
    if (sampleRate != VoiceRecognitionConfig.SAMPLE_RATE_8K
        && sampleRate != VoiceRecognitionConfig.SAMPLE_RATE_16K) {
      throw new IllegalArgumentException(
          "the sample rate can only be set to 8000 or 16000");
    }
    this.sampleRate = sampleRate;
  }

  public void setSearchUrl(String url) {
    this.searchUrl = url;
  }

  /**
   * @param speechMode
   *      SPEECHMODE_SINGLE_SENTENCE 或 SPEECHMODE_MULTIPLE_SENTENCE
   */
  public void setSpeechMode(int speechMode) {
    this.speechMode = speechMode;

    // Other values change speechMode but leave speechModeCode as it was.
    if(this.speechMode == SPEECHMODE_SINGLE_SENTENCE){
      this.speechModeCode = RESOURCE_TYPE_NONE;
    }else if(this.speechMode == SPEECHMODE_MULTIPLE_SENTENCE){
      this.speechModeCode = RESOURCE_TYPE_POST;
    }
  }

  public void setStatistics(String statistics) {
    this.statistics = statistics;
  }

  public void setText(String text) {
    this.text  = text;
  }

  public void setUseBlueTooth(boolean useBlueTooth) {
    this.useBlueTooth = useBlueTooth;
  }

  public void setUseDefaultAudioSource(boolean useDefaultAudioSource) {
    this.useDefaultAudioSource = useDefaultAudioSource;
  }

}
