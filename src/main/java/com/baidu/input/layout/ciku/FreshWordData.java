/*
 * Parses a JSON reply whose key names come from the freshparse string list, filling version,
 * content and an optional list of file URLs, or errorMessage when the result field is zero or
 * below. parse returns true only when content is present; any exception, such as a malformed reply
 * or a short key table, is printed and yields false.
 */
package com.baidu.input.layout.ciku;

import android.content.Context;

import com.baidu.input.pub.FileHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FreshWordData {
  public int version = 0;
  public String errorMessage = null;
  public String content = null;
  public ArrayList<String> fileUrls = null;

  public boolean parse(Context context, String data) {
    try {
      String[] parseTable = FileHelper.readStringList(context,
          "freshparse");
      JSONObject json = new JSONObject(data);

      // A missing result key reads as 0, which takes the error branch.
      int result = json.optInt(parseTable[0]);
      if (result <= 0) {
        errorMessage = json.optString(parseTable[3]);
        return false;
      }
      
      version = json.optInt(parseTable[1]);
      content = json.optString(parseTable[4], null);
      JSONArray jsonArray = json.optJSONArray(parseTable[5]);
      if (jsonArray != null) {
        int len = jsonArray.length();
        if (len > 0) {
          // fileUrls stays null when the array is missing or empty, so callers must check for
          // null.
          fileUrls = new ArrayList<String>();
          for (int index = 0; index < len; index++) {
            fileUrls.add(jsonArray.optString(index));
          }
        }
      }
      return content != null;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return false;
  }
}
