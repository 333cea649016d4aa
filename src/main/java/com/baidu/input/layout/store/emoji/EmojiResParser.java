/*
 * Turns a JSON catalogue string into an array of EmojiResource entries, plus the catalogue's total
 * count and version. Each JSON key is looked up by index in the "emojiparse" string list. Each
 * entry's remote addresses are built from shared prefixes in the files section, and its local
 * paths from a common base directory. Once an entry's fields are filled, its refreshState is
 * called.
 */
package com.baidu.input.layout.store.emoji;

import android.content.Context;

import com.baidu.VersionedFileTask;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ResourceStrings2;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmojiResParser {

  public int totalCount = 0;
  public int version = 0;
  public EmojiResource[] resources = null;

  /**
   * Returns true and replaces resources only when the whole document parses. Any exception, such
   * as a missing section or a short key list, is printed and gives false, and resources keeps its
   * previous value. totalCount and version may already have been overwritten by then.
   */
  public boolean parseResources(final Context context, final String data) {
    try {
      // JSON keys are read from a resource table instead of being hard-coded.
      final String[] names = FileHelper.readStringList(context, "emojiparse");
      final JSONObject parser = new JSONObject(data);
      final JSONObject settings = parser.optJSONObject(names[0]);
      totalCount = settings.optInt(names[2]);
      version = settings.optInt(names[1]);
      final JSONObject files = parser.optJSONObject(names[4]);
      final String prefix = files.optString(names[5]);
      final String etagPrefix = files.optString(names[6]);
      final JSONArray array = files.optJSONArray(names[7]);
      // Every local path below starts with this base; for example, an entry whose uid is "12" gets
      // dirPath base + "12", and localPath adds a suffix after that.
      final String base = ResourceStrings2.fileNames[8] + ResourceStrings2.fileNames[60];
      final int count = array.length();
      final EmojiResource[] result = new EmojiResource[count];
      for (int i = 0; i < count; i ++) {
        final JSONObject object = array.optJSONObject(i);
        result[i] = new EmojiResource();
        result[i].id = object.optInt(names[8]);
        result[i].uid = object.optString(names[8]);
        result[i].name = object.optString(names[9]);
        result[i].size = object.optInt(names[11]);
        result[i].count = object.optInt(names[14]);
        result[i].extra = object.optString(names[26]);
        result[i].mark = object.optInt(names[15]);
        result[i].url = prefix + object.optString(names[10]);
        result[i].dirPath = base + result[i].uid;
        result[i].localPath = base + result[i].uid + ResourceStrings2.suffixes[17];
        result[i].flags = object.optInt(names[12]);
        // Etags join both prefixes with the entry's own value, while url uses only the first
        // prefix.
        result[i].etag = prefix + etagPrefix + object.optString(names[20]);
        result[i].version = object.optInt(names[21]);
        result[i].mimeType = base + result[i].uid + ResourceStrings2.suffixes[4];
        result[i].author = object.optString(names[16]);

        final JSONArray sample = object.optJSONArray(names[17]);
        if (sample != null) {
          result[i].detailImages = new VersionedFileTask[sample.length()];
          for (int j = 0; j < sample.length(); j ++) {
            final JSONObject detail = sample.optJSONObject(j);
            result[i].detailImages[j] = new VersionedFileTask();
            result[i].detailImages[j].url = detail.optString(names[18]);
            result[i].detailImages[j].etag = prefix + etagPrefix + detail.optString(names[19]);
            // Each detail image's mimeType field gets a local path directly under base, named by
            // the MD5 hex of its full etag.
            result[i].detailImages[j].mimeType = base + new String(
                DeviceEnv.md5HexOfString(result[i].detailImages[j].etag));
          }
        }

        // Thumbnails come as a plain array of strings rather than objects.
        final JSONArray thumbnail = object.optJSONArray(names[24]);
        if (thumbnail != null) {
          result[i].thumbnails = new VersionedFileTask[thumbnail.length()];
          for (int j = 0; j < thumbnail.length(); j ++) {
            result[i].thumbnails[j] = new VersionedFileTask();
            result[i].thumbnails[j].etag = prefix + etagPrefix + thumbnail.optString(j);
            // The thumbnail file name joins the uid, an underscore and the etag's MD5 hex, so it
            // also carries the pack's uid.
            result[i].thumbnails[j].mimeType = base + result[i].uid + "_"
                + new String(DeviceEnv.md5HexOfString(result[i].thumbnails[j].etag))
                + ResourceStrings2.suffixes[4];
          }
        }
        result[i].refreshState();
      }
      resources = result;
      return true;
    }
    catch (final Exception e) {
      e.printStackTrace();
      return false;
    }
  }
}
