package com.baidu.voicerecognition.android;

import com.baidu.input.pub.ResourceStrings2;

/**
 * Defaults of the recognition config. Both addresses default to the app's voice server entry of
 * the uri table (index 14, the one BuiltInRecognizer sets), or null when that table is not loaded
 * when this class is first used; setInputUrl and setSearchUrl replace them.
 */
final class Constants {
  static final String INPUT_URL = voiceServer();
  static final String SEARCH_URL = voiceServer();

  // the type the multi-sentence default (RESOURCE_TYPE_POST) resolves to
  static final int DEFAULT_RECOGNITION_TYPE = 101;

  static final String DEFAULT_PREFIX = "";

  // Chinese modes; Cantonese (1636/1637) and English (1736/1737) follow the same pattern
  static final int MODE_SEARCH_CHINESE = 1536;
  static final int MODE_INPUT_CHINESE = 1537;

  private static String voiceServer() {
    String[] table = ResourceStrings2.uriTable;
    return table != null && table.length > 14 ? table[14] : null;
  }
}
