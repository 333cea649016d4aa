/*
 * Rebuilds the engine's contact words from ContactCache. It clears the contact store and registers
 * the label attributes, then splits each named contact into ASCII letters and other non-ASCII
 * characters and adds each part as an English or Chinese word, with category attributes when
 * present. Afterwards it clears the cache, re-creates a zero-length user dictionary file, sets
 * global flags, reports the count, and stores the import time at featureFlags 1826, which
 * StartupTask compares. The static isRunning flag makes a call made while another is running
 * return 0 at once.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input.pub.Contact;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

// 词库导入后端任务
public final class WordImportTask extends BaseWorkerTask {
  private com.baidu.input.pub.ContactCache wordCache = null;
  private Context appContext = null;
  
  private static boolean isRunning = false;
  
  public WordImportTask(UiCallback2 uicb, byte taskkey, Context context) {
    super(uicb, taskkey);
    appContext = context;
    wordCache = com.baidu.input.pub.ContactCache.getInstance(context);
  }
  
  //--------------------------------------------------------------------------
  private final void addWordEntry(String uni_word, String[][] attributes, int type) {
    synchronized (com.baidu.input.pub.ImeGlobals.core) {
      if (type == 0) {
        if (uni_word.length() <= 32) {
          if (attributes == null) {
            if (uni_word.length() > 1)
              com.baidu.input.pub.ImeGlobals.core.PlAdjustEnWord(uni_word, 0);
          } else {
            com.baidu.input.pub.ImeGlobals.core.PlCtAddContact(uni_word,
                attributes[0], attributes[1]);
          }
        }
      } else {
        if (attributes == null) {
          if (uni_word.length() <= 8)
            com.baidu.input.pub.ImeGlobals.core.PlAdjustCnWordbyUni(uni_word, "", 0);
        } else {
          com.baidu.input.pub.ImeGlobals.core.PlCtAddContact(uni_word,
              attributes[0], attributes[1]);
        }
      }
    }
  }
  
  /**
   * Pairs labelIndexes[i] with "value``phrase" for each non-empty string in category set i, and
   * returns a two-row array (ids, then infos), or null when there are none. The index advances for
   * null sets too, so for example sets [{"x"}, null, {"y"}] give ids [labelIndexes[0],
   * labelIndexes[2]].
   */
  private final String[][] buildAttributes(HashSet<String>[] cat, String phrase) {
    ArrayList<String> idArray = new ArrayList<String>();
    ArrayList<String> infoArray = new ArrayList<String>();
    int type = 0;
    for (HashSet<String> cattmp : cat) {
      if (cattmp != null) {
        for (String str : cattmp) {
          if (str != null && !str.equals("")) {
            idArray.add(com.baidu.input.pub.ContactCache.labelIndexes[type]);
            infoArray.add(str + "``" + phrase);
          }
        }
      }
      ++type;
    }
    
    if (idArray.size() == 0 || infoArray.size() == 0)
      return null;
    
    String[][] attributes = null;
    type = idArray.size();
    if (type > 0) {
      attributes = new String[2][type];
      for (int i = 0; i < type; ++i) {
        attributes[0][i] = idArray.get(i);
        attributes[1][i] = infoArray.get(i);
      }
    }
    return attributes;
  }
  
  @Override
  protected final void execute() {
    if (isRunning) {
      if (callback != null) callback.toUI(taskType, 0);
      return;
    }
    
    isRunning = true;
    final HashMap<String, Contact> contactList = wordCache.reloadContacts();
    // 添加完这些词，重新变成非繁体输入状态
    com.baidu.input.ime.ImeSettings.big5 = false;
    // 初始化，这里先清理所以数据
    synchronized (com.baidu.input.pub.ImeGlobals.core) {
      com.baidu.input.pub.ImeGlobals.core.PlCtClean();
      com.baidu.input.pub.ImeGlobals.core.PlCtAddAttris(com.baidu.input.pub.ContactCache.labelIndexes);
    }
    
    int wordcount = 0;
    Iterator<Map.Entry<String, Contact>> iterator = contactList.entrySet().iterator();
    // cancelled is checked before each contact, so a cancel skips the remaining ones.
    while (iterator.hasNext() && !cancelled) {
      final Contact contact = iterator.next().getValue();
      String name = contact.getName();
      // 有可能没有姓名
      if (name == null) continue;
      final int namelen = name.length();
      // 有中文 也有英文，数字或者字符等
      StringBuilder engname = new StringBuilder();
      StringBuilder cnname = new StringBuilder();
      // Digits, spaces and ASCII punctuation are dropped; only ASCII letters and characters at 128
      // or above are kept.
      for(short i=0; i<namelen; i++) {
        char ch = name.charAt(i);
        if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z'))
          engname.append(ch);
        else if (ch < 0 || ch >= 128)
          cnname.append(ch);
      }
      String appendChinese = cnname.toString();
      String appendEnglish = engname.toString();
      HashSet<String>[] categories = contact.getCategories();
      String[][] attributes = buildAttributes(categories, name);
      
      // With both parts present, the Chinese part is always added and the English part only when
      // it is longer; for example, "Tom汤" adds "汤" and "Tom". A name with neither part, such as
      // "123", adds nothing but is still counted.
      if (appendEnglish.length() > 0 && appendChinese.length() == 0) {
        addWordEntry(appendEnglish, attributes, 0);
      } else if (appendEnglish.length() == 0 && appendChinese.length() > 0) {
        addWordEntry(appendChinese, attributes, 1);
      } else {
        // 中英文共存
        if (appendChinese.length() > 0)
          addWordEntry(appendChinese, attributes, 1);
        if (appendEnglish.length() > appendChinese.length())
          addWordEntry(appendEnglish, attributes, 0);
      }
      wordcount++;
    }
    wordCache.clear();
    
    File ufile = new File(com.baidu.input.pub.ImeGlobals.libDir + com.baidu.input.pub.ResourceStrings2.prefixTable[9]);
    if(ufile.exists() && ufile.length() <= 0){
      // 用户词库文件存在但大小为0，删除后重新初始化
      synchronized (com.baidu.input.pub.ImeGlobals.core) {
        com.baidu.input.pub.ImeGlobals.core.close();
        ufile.delete();
        com.baidu.input.pub.ImeGlobals.reinitEngine(appContext);
      }
    }
    com.baidu.input.pub.ImeGlobals.isKeySoundOn = true;
    com.baidu.input.pub.ImeGlobals.isAutoCorrect = true;
    contactList.clear();
    // 数据超过10条时设置标志位
    if (wordcount > 10)
      com.baidu.input.pub.ImeGlobals.featureFlags.writeBoolean(1909, true);
    else
      com.baidu.input.pub.ImeGlobals.featureFlags.writeBoolean(1909, false);

    // The count is reported only when not cancelled, yet the import time below is recorded either
    // way.
    if (!cancelled && callback != null)
      callback.toUI(taskType, wordcount);
    
    // 已从通讯录更新词库 记录刷新时间
    com.baidu.input.pub.ImeGlobals.featureFlags.writeLong((short) 1826,
        System.currentTimeMillis());
    
    isRunning = false;
  }
}
