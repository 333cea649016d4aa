/*
 * Manages emoji groups for an input method: built-in groups come from drawable resources, and
 * downloaded groups come from numbered directories on external storage, each described by JSON
 * config files. The ordered key list is saved as a comma-separated file in internal storage and
 * read back by the constructor. emojiKeys and emojiIcons stay index-aligned, with a page bitmap
 * always kept last in emojiIcons. Background loaders stage groups in a PendingBatch under its
 * lock, and their results only become live once commitPending merges them or replaces the lists
 * with them. Drawing, measuring, candidate filling and sending all look groups up by uid and route
 * an entry's per-app submit action to text, image or file sharing.
 */
package com.baidu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.util.Pair;

import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.KeywordInfo;
import com.baidu.input.pub.ResourceStrings2;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmojiManager {
    private Context mContext;
    /**
     * Resolves the group by uid and returns its entry at entryIndex. It gives null only when the
     * group or its entry list is missing; an out-of-range index throws from ArrayList.get.
     */
    private EmojiEntry findEntry(String uid, int entryIndex) {
        EmojiGroup emojiGroup = findGroup(uid);
        if(emojiGroup != null && emojiGroup.entries != null)
            return emojiGroup.entries.get(entryIndex);
        return null;
    }
    /**
     * Linear search on the uid read from each group's config, returning the first match. A null or
     * empty uid, or no group list yet, gives null.
     */
    private EmojiGroup findGroup(String uid) {
        if(emojiGroups != null && uid != null && uid.length() > 0) {
            EmojiGroup emojiGroup = null;
            for(int i = 0; i < emojiGroups.size(); i++) {
                emojiGroup = emojiGroups.get(i);
                if(emojiGroup != null && emojiGroup.uid.equals(uid))
                    return emojiGroup;
            }
        }
        return null;
    }
    /**
     * Picks the action whose non-empty app key is a substring of appName, taking the first such
     * key in HashMap iteration order. When nothing matches, or appName is null, foundKey stays
     * empty and the default action stored under the empty key is returned, which may itself be
     * null. Example: with keys {"", "abc"}, appName "x.abc.y" returns the "abc" action.
     */
    private SubmitAction findSubmitAction(EmojiEntry entry, String appName) {
        SubmitAction action = null;
        if(entry != null) {
            HashMap<String, SubmitAction> map = entry.submitMap;
            if(map != null) {
                String foundKey = "";
                for(String key : map.keySet()) {
                    if(key != null && (! key.equals("")) && appName != null
                       && appName.contains(key)) {
                        foundKey = key;
                        break;
                    }
                }
                action = map.get(foundKey);
            }
        }
        return action;
    }
    /**
     * Group directory path: two configured path pieces followed directly by the uid, with no
     * separator added before the uid.
     */
    private String getEmojiDir(String uid) {
        return ResourceStrings2
                .fileNames[8]
                        + ResourceStrings2.fileNames[60] + uid;
    }

    /**
     * Only EMOJI_TOTAL is used here. Its ordinal, 4, serves as the count of built-in groups and
     * matches the length of resIds.
     */
    private enum EmojiType {
        EMOJI_PIC, EMOJI_CHAR, EMOJI_WHALE, EMOJI_GROUPCHAR, EMOJI_TOTAL
    }

    final byte TYPE_PIC = 0;
    final byte TYPE_CHAR = 1;
    final byte TYPE_WHALE = 2;
    final byte TYPE_GROUPCHAR = 3;
    
    /**
     * One way of submitting an entry. mType 0 sends mValue as text, while types 1 and 2 treat
     * mValue as the image file suffix and size as the optional size tag in the file name.
     */
    private class SubmitAction {
        String size;
        String mValue;
        int mType;
        
        SubmitAction( String value, String s, int type ) {
            mValue = value;
            size = s;
            mType = type;
        }
    }
    
    /**
     * For type 1 and 2 entries, candidate holds the image file suffix and sizeText the size tag;
     * other types draw candidate as text. submitMap is keyed by the config's App value, and the
     * empty key acts as the default.
     */
    private class EmojiEntry {
        String name;
        String candidate;
        int type;
        String sizeText;
        HashMap<String, SubmitAction> submitMap;
    }

    /**
     * installId is -1 until a readable id file exists or an install succeeds. charToIndex maps a
     * character code to an entry index; findCharByIndex uses it only when bit 1 of flags is set.
     */
    private class EmojiGroup {
        private String uid;
        private ArrayList<EmojiEntry> entries;
        private String iconName;
        private int installId;
        private HashMap<Integer, Integer> charToIndex;
        private int flags;
    }

    /**
     * Staging area filled by addEmojiGroup and the async loaders and drained by commitPending. The
     * three lists are parallel, so element i of each belongs to the same group, and the instance
     * is also the lock for staging.
     */
    private class PendingBatch {
        public ArrayList<EmojiGroup> groups = new ArrayList<EmojiGroup>();
        public ArrayList<String> keys = new ArrayList<String>();
        public ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
    }
    
    /**
     * Indexed by the single-digit built-in key, so key "2" decodes emoji_type_3.
     */
    private int[] resIds = {
            R.drawable.emoji_type_1,
            R.drawable.emoji_type_2,
            R.drawable.emoji_type_3,
            R.drawable.emoji_type_4
    };
    
    private PendingBatch pending;
    private ArrayList<EmojiGroup> emojiGroups;
    /**
     * Built-in groups use one-character keys "0" to "3". Keys longer than one character are
     * treated as names of downloaded group directories.
     */
    public ArrayList<String> emojiKeys;
    /**
     * Holds one more bitmap than emojiKeys: icon i belongs to key i, and the SkinTheme page bitmap
     * stays last. That is why every insertion uses index size() - 1.
     */
    public ArrayList<Bitmap> emojiIcons;
    /**
     * Set when external storage was not mounted or no saved key list existed. scanSdEmojiAsync
     * only runs while it is true.
     */
    public boolean sdCardUnavailable = false;
    /**
     * 0 means idle, 1 a load was requested, 2 the worker is running, and 3 a full reload is
     * staged; commitPending resets it to 0.
     */
    private byte loadState = 0;
    /**
     * Scaled image bitmaps keyed by file path. They are reused only while cacheScale matches
     * ImeGlobals.scaleY.
     */
    private BitmapCache bitmapCache = new BitmapCache(32);
    private float cacheScale = 0f;

    public EmojiManager(Context context) {
        mContext = context;
        // pending has to exist before loadEmojiList runs, because addEmojiGroup locks on it.
        pending = new PendingBatch();

        loadEmojiList(context);
    }
    private void loadEmojiList(Context context) {
        sdCardUnavailable = false;
        //读取写到内置存储中的数据
        String filePath = mContext.getFilesDir().getPath() + "/"
                + ResourceStrings2.fileNames[63];
        File file = new File(filePath);
        if (file.exists()) {
            try {
                // available() is taken as the whole length of this local file. A failure to open
                // or read leaves emojiKeys null, which falls through to the built-in defaults
                // below.
                FileInputStream fis = new FileInputStream(file);
                byte[] buffer = new byte[fis.available()];
                fis.read(buffer);
                fis.close();
                
                emojiKeys = new ArrayList<String>();
                String emojiKeyString = new String(buffer);
                // An empty file yields an empty, non-null list, so the defaults below are not
                // applied and no group is listed.
                if(emojiKeyString != null && ! emojiKeyString.equals("")) {
                    String[] keys = emojiKeyString.split(",");
                    for(int i = 0; i < keys.length; i++)
                        emojiKeys.add(keys[i]);
                }
                
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                emojiKeys = null;
            } catch (IOException e) {
                e.printStackTrace();
                emojiKeys = null;
            }
        }
        else
            emojiKeys = null;
        
        if(emojiIcons == null) {
            emojiIcons = new ArrayList<Bitmap>();
            // Seeds the trailing page bitmap that every later insertion stays in front of.
            emojiIcons.add(SkinTheme.getPageBitmap((byte) 29));
        }
        //通过该方法判断用户sd卡是否可用
        String state = Environment.getExternalStorageState();
        // A null or non-mounted state marks storage unavailable, and downloaded keys are then
        // dropped below without reading them.
        if (state == null || !state.equals(Environment.MEDIA_MOUNTED)) {
            sdCardUnavailable = true;
        }
        //若读取的emojiKeys不等于空
        if(emojiKeys != null) {
          for(int i = 0; i < emojiKeys.size(); i++) {
            //假若emojiKeys中的key的值长度小于等于1，
            //则意味着该key对应的图标是内置的
            String key = emojiKeys.get(i);
            if(key.length() <= 1) {
              // A one-character key is parsed as an index into resIds, so it has to be a digit
              // from 0 to 3.
              int id = Integer.valueOf(key).intValue();
              //decode对应id的表情图标为Bitmap
              Bitmap bitmap = BitmapFactory.decodeResource(
                  mContext.getResources(), resIds[id]);
              //将其增加到emojiIcons中
              emojiIcons.add(emojiIcons.size() - 1, bitmap);
              
            }
            else {
              //执行到这里，意味着key值对应的是外部存储中的表情包
              //假如SD卡不可用，或者通过addEmojiGroup()添加对应表情包失败
              //这里的addEmojiGroup()会将对应表情包对应的Bitmap添加到
              //emojiIcons中
              if(sdCardUnavailable
                      || (! addEmojiGroup(context, key, true, false))) {
                // Removing the key and stepping i back keeps the loop on the following key. No
                // icon was inserted for the dropped key, so keys and icons stay aligned.
                emojiKeys.remove(i);
                i--;
              }
            }
          }
        }
        //若读取到的emojiKeys是空的，则使用内置的表情包
        else {
            // The flag is set so that scanSdEmojiAsync is allowed to run later. After the loop,
            // keys are "0" to "3" and icons are [B0, B1, B2, B3, page].
            sdCardUnavailable = true;
            emojiKeys = new ArrayList<String>();
            for (int i = 0; i < EmojiType.EMOJI_TOTAL.ordinal(); i++) {
                emojiKeys.add("" + i);
                //逐个找到对应的内置表情资源，将其Bitmap作为每一个候选项的图标
                Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(),
                        resIds[i]);
                //由于第一个icon的Bitmap已经在前面通过getPageBitmap得到了，
                //这里添加的Bitmap都应该放在第一个Bitmap的后面，因此为emojiIcons.size() - 1
                emojiIcons.add(emojiIcons.size() - 1, bitmap);
            }
        }
    }
    /**
     * Builds <group dir>/images/<name>[_<size>].<suffix>. Example: name "smile", size "2x" and
     * suffix "gif" give .../images/smile_2x.gif, while a null or empty size drops the underscore
     * part. A null pkg, name or suffix returns null.
     */
    private final String getImagePath(String pkg, String name, String suffix,
            String size) {
        if(pkg == null || name == null || suffix == null)
            return null;
        StringBuilder sb = new StringBuilder();
        sb.append(getEmojiDir(pkg));
        sb.append("/images/");
        sb.append(name);
        if(size != null && (! size.equals("")))
            sb.append("_" + size);
        else
            sb.append("");
        sb.append(".");
        sb.append(suffix);
        return sb.toString();
    }
    /**
     * Derives a sibling path by replacing the last extension with .png, and writes a full-quality
     * PNG there only if that file does not exist yet. The PNG path is returned even when writing
     * fails, because exceptions in opening or writing are swallowed; a path without a dot yields
     * null.
     */
    private final String convertToPng(String bitmapPath) {
        String pngPath = null;
        if(bitmapPath != null && bitmapPath.contains(".")) {
            StringBuilder sb = new StringBuilder();
            sb.append(bitmapPath.substring(0, bitmapPath.lastIndexOf(".")));
            sb.append(".png");
            pngPath = sb.toString();
            File file = new File(pngPath);
            Bitmap bitmap = BitmapFactory.decodeFile(bitmapPath);
            if (! file.exists()) {
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(pngPath);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } catch (Exception e) {
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        return pngPath;
    }
    /**
     * Replies to the requesting activity's intent extras with the text and a localized description
     * through WxApiHelper. Nothing happens for empty text or a null activity.
     */
    private void shareText(String text, Activity act) {
        if(text != null && text.length() > 0
           && act != null && mContext != null) {
            String str = mContext.getString(R.string.share_text_desc);
            Bundle extra = act.getIntent().getExtras();
            com.baidu.input.wxapi.WxApiHelper.respondWithText(text, str, extra);
        }
    }
    /**
     * Sends the original image together with a PNG copy. The last argument is used as the size tag
     * of the file name. With no activity the images are sent directly; otherwise they go out as a
     * response carrying the activity's intent extras.
     */
    private void sendEmoji(String uid, String name,
            String ext, String imgChecksuim, Activity act) {
        String bitmapPath = getImagePath(uid, name, ext, imgChecksuim);
        String pngPath = convertToPng(bitmapPath);
        if(act == null) 
            com.baidu.input.wxapi.WxApiHelper.sendEmoji(bitmapPath, pngPath);
        else {
            Bundle extra = act.getIntent().getExtras();
            com.baidu.input.wxapi.WxApiHelper.respondWithEmoji(bitmapPath,
                    pngPath, extra);
        }
    }
    /**
     * Installs the group's keyword cell data into the input core and records the returned id in
     * the group directory. Without force, it installs only when an id was recorded and the core no
     * longer returns 0 for that id's cell info. A missing or unparsable id skips installation.
     * With force, it installs whenever the parameter file can be read.
     */
    private final void installEmoji(String uid, boolean force) {
        boolean needInstall = true;
        if(uid == null)
            return;
        //读入安装id
        if(force == false) {
            byte[] record = FileHelper.readFile(getEmojiDir(uid) + File.separatorChar
                    + ResourceStrings2.fileNames[66], false);
            int oldId = -1;
            if(record != null) {
                try {
                    oldId = Integer.parseInt((new String(record)));
                } catch ( NumberFormatException nfex ) {
                    oldId = -1;
                }
            }
            
            //已记录的id在内核中存在时不再安装
            if(oldId != -1) {
                KeywordInfo keywordInfo = new KeywordInfo();
                int rv = -1;
                // The lookup runs while holding the ImeGlobals.core lock.
                synchronized(ImeGlobals.core) {
                    rv = ImeGlobals.core.PlKeywordCellInfoByCellId(keywordInfo, oldId);
                }
                if(rv == 0)
                    needInstall = false;
            } else
                needInstall = false;
        }

        //写入安装id
        if(needInstall) {
            byte[] param = FileHelper.readFile(getEmojiDir(uid) + File.separatorChar
                    + ResourceStrings2.fileNames[65], false);
            if(param != null) {
                int id = -1;
                synchronized(ImeGlobals.core) {
                    id = ImeGlobals.core.PlKeywordCellInstall(null, param, param.length);
                }
                // A negative id means the install failed, so the old id file and installId are
                // left untouched.
                if(id >= 0) {
                    FileHelper.writeFile(getEmojiDir(uid) + File.separatorChar
                            + ResourceStrings2.fileNames[66],
                            (String.valueOf(id)).getBytes());
                    EmojiGroup group = findGroup(uid);
                    if(group != null)
                        group.installId = id;
                }
            }
        }
    }
    /**
     * Looks up the key at that position of emojiKeys, so the index must lie within the list.
     */
    public int fillCandidatesByIndex(CoreString[] strArray, int start, int index) {
        return fillCandidatesByKey(strArray, start, emojiKeys.get(index));
    }
    /**
     * Fills each slot of strArray with a candidate for consecutive entries starting at start, sets
     * slots past the end to null, and returns the group's total entry count. Example: with 10
     * entries, start 8 and 4 slots, slots 0 and 1 get indices 8 and 9, slots 2 and 3 become null,
     * and 10 is returned. If start is past the end, 0 is returned and the array is left unchanged.
     */
    public int fillCandidatesByKey(CoreString[] strArray, int start, String key) {
        EmojiGroup emojiGroup = findGroup(key);
        if (strArray == null || emojiGroup == null) return 0;
        if(start >= emojiGroup.entries.size()) return 0;
        for(int i = 0; i < strArray.length; i++) {
            int index = start + i;
            if(index >= emojiGroup.entries.size())
                strArray[i] = null;
            else {
                strArray[i] = new CoreString();
                
                strArray[i].index = index;
                strArray[i].value = emojiGroup.uid;
                // Flag 8 with value = uid and index = entry index is the same candidate form that
                // matchCharEmoji produces.
                strArray[i].setFlag((short) 8);
            }
        }
        return emojiGroup.entries.size();
    }
    
    private static final Bitmap decodeScaled(String path, int w, int h) {
        // statusBytes[19] records the last step reached. It is written even before the argument
        // check.
        ImeGlobals.statusBytes[19] = 1;
        if(path == null || w <= 0 || h <= 0)
            return null;
        BitmapFactory.Options ops = new BitmapFactory.Options();
        ops.inJustDecodeBounds = true;
        ImeGlobals.statusBytes[19] = 2;
        BitmapFactory.decodeFile(path, ops);
        // 源图片的高度和宽度
        ImeGlobals.statusBytes[19] = 3;
        // These ratios use integer division, so a source at least as large as the target in either
        // dimension takes the sampled path. Example: 400x200 into 60x60 gives ratios 6 and 3, so
        // inSampleSize 6 is requested.
        int widthRatio = ops.outWidth / w;
        int heightRatio = ops.outHeight / h;
        ImeGlobals.statusBytes[19] = 4;
        Bitmap oBitmap = null;
        if(widthRatio < 1 && heightRatio < 1) {
            oBitmap = BitmapFactory.decodeFile(path);
            ImeGlobals.statusBytes[19] = 6;
        } else {
            ops.inJustDecodeBounds = false;
            ops.inSampleSize = (widthRatio > heightRatio ? widthRatio
                                : heightRatio);
            oBitmap = BitmapFactory.decodeFile(path, ops);
            ImeGlobals.statusBytes[19] = 5;
        }
        if(oBitmap != null) {
            // Scales the decoded bitmap uniformly to fit inside w x h, and returns it unscaled
            // when the ratio is within 0.95 to 1.05. Example: a 100x50 decode into 60x60 gives
            // min(0.6, 1.2) = 0.6 and a 60x30 result.
            float ratio = Math.min((float)w / (float)oBitmap.getWidth(),
                                   (float)h / (float)oBitmap.getHeight());
            if(ratio > 0.95f && ratio <= 1.05f) {
                ImeGlobals.statusBytes[19] = 7;
                return oBitmap;
            }
            Matrix matrix = new Matrix();
            matrix.postScale(ratio, ratio);

            // 产生缩略图
            Bitmap nBitmap = Bitmap.createBitmap(
                                oBitmap, 0, 0,
                                oBitmap.getWidth(),
                                oBitmap.getHeight(), matrix, true);
            ImeGlobals.statusBytes[19] = 8;
            return nBitmap;
        }
        return null;
    }
    /**
     * Decodes the image file and returns it as an image response to the requesting activity.
     * Nothing happens without an activity or when decoding fails.
     */
    private void shareBitmapFile(String uid, String name, String ext,
                                  String size, Activity act) {
        String path = getImagePath(uid, name, ext, size);
        if(act != null) {
            Bitmap bmp = BitmapFactory.decodeFile(path);
            if(bmp != null) {
                Bundle extra = act.getIntent().getExtras();
                com.baidu.input.wxapi.WxApiHelper.respondWithImage(bmp, extra);
            }
        }
    }
    /**
     * In immediate mode the caller already holds the key in emojiKeys, so only the icon and group
     * are added to the live lists and the group is installed without force. Otherwise a key
     * already in emojiKeys is rejected, and the key, icon and group are staged in pending for
     * commitPending. autoInstall returns true at once without reading anything.
     */
    public synchronized boolean addEmojiGroup (Context context, String key, boolean immediate, boolean autoInstall) {
        if(autoInstall) {
            return true;
        }
        boolean existed = false;
        if(! immediate) {
            for(int i = 0; i < emojiKeys.size(); i++) {
                if(key.equals(emojiKeys.get(i))) {
                    existed = true;
                    break;
                }
            }
        }
        if(existed)
            return false;
        else {
            EmojiGroup emojiGroup = readGroupConfig(context, key);
            if(emojiGroup == null)
                return false;
            else {
                // Created lazily, since no group list exists until the first group is read.
                if(emojiGroups == null)
                    emojiGroups = new ArrayList<EmojiGroup>();
                // Both this object's monitor and the pending lock are held while the staged or
                // live lists change.
                synchronized (pending) {
                    if(! immediate)
                        pending.keys.add(key);
                    else {
                        installEmoji(key, false);
                    }
                    String iconPath = getEmojiDir(key) + "/" + emojiGroup.iconName;
                    File iconFile = new File(iconPath);
                    Bitmap iconBmp = null;
                    // A missing icon file still adds a null bitmap, so icons stay aligned with
                    // keys.
                    if(iconFile.exists()) {
                        iconBmp = BitmapFactory.decodeFile(iconPath);
                        if(! immediate)
                            pending.bitmaps.add(iconBmp);
                        else
                            emojiIcons.add(emojiIcons.size() - 1, iconBmp);
                    } else {
                        if(! immediate)
                            pending.bitmaps.add(iconBmp);
                        else
                            emojiIcons.add(emojiIcons.size() - 1, iconBmp);
                    }
                    if(immediate)
                        emojiGroups.add(emojiGroup);
                    else
                        pending.groups.add(emojiGroup);
                } // end synchronized(pending)
                return true;
            } // end else(emojiGroup != null)
        } // end else(existed == false)
    }
    /**
     * Built-in keys are refused. For a downloaded group, it uninstalls the recorded keyword id
     * from the core, deletes the group directory, removes the key and its icon at the same index
     * (recycling the bitmap), drops groups whose uid matches and saves the key list. The index
     * must be valid for emojiKeys.
     */
    public synchronized boolean removeEmojiGroup(int index) {
        String key = emojiKeys.get(index);
        if(key.length() <= 1)
            return false;
        String path = getEmojiDir(key);
        byte[] keywordId = FileHelper.readFile(path + File.separatorChar +
                ResourceStrings2.fileNames[66],
                false);
        if(keywordId != null) {
            String idStr = new String(keywordId);
            ImeGlobals.core.PlKeywordCellUninstall(Integer.valueOf(idStr));
        }
        FileHelper.deleteRecursive(new File(path));
        emojiKeys.remove(index);
        Bitmap bm = emojiIcons.get(index);
        if(bm != null)
            bm.recycle();
        emojiIcons.remove(index);
        for(int i = 0; i < emojiGroups.size(); i++) {
            if(emojiGroups.get(i).uid.equals(key))
                emojiGroups.remove(i);
        }
        saveEmojiKeys();
        return true;
    }
    /**
     * Parses the group's main config: Uid must be non-empty and an Emoji array must be present,
     * while Flag is optional. The group's uid comes from the config, not from the directory key. A
     * JSON error in this file, or in the character map read afterwards, yields null.
     */
    private synchronized EmojiGroup readGroupConfig(Context context, String key) {
        EmojiGroup group = new EmojiGroup();
        byte[] myByteArray = FileHelper.readFile(getEmojiDir(key) + "/" + ResourceStrings2.fileNames[
                                                     62], false);
        if(myByteArray == null)
            return null;
        String jsonStr = new String(myByteArray);
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(jsonStr);
            group.uid = jsonObj.optString("Uid");
            if((group.uid == null) || group.uid.equals(""))
                return null;
            group.iconName = jsonObj.optString(("Icon"));
            if(group.iconName == null)
                return null;
            JSONArray ja = jsonObj.optJSONArray(("Emoji"));
            if(ja == null)
                return null;
            group.flags = jsonObj.optInt("Flag");
            group.entries = new ArrayList<EmojiEntry>();

            for(int i = 0; i < ja.length(); i++) {
                JSONObject item = ja.optJSONObject(i);
                
                EmojiEntry entry = new EmojiEntry();
                entry.name = item.optString("Name");
                entry.candidate = item.optString("Cand");
                entry.type = item.optInt("Type");
                entry.sizeText = item.optString("Size");
                JSONArray submitArray = item.optJSONArray("Submit");
                // Only entries with a Submit array are kept, so entry indices count submit-capable
                // items only. Each submit object is keyed by its App string, and a missing App
                // becomes the empty key that findSubmitAction falls back to. A missing Size stays
                // null, so getImagePath omits the size tag.
                if(submitArray != null) {
                    entry.submitMap = new HashMap<String, EmojiManager.SubmitAction>();
                    for(int j = 0; j < submitArray.length(); j++) {
                        JSONObject submitObj = submitArray.optJSONObject(j);
                        SubmitAction action = new SubmitAction(submitObj
                            .optString("Value"), submitObj.optString("Size", null), submitObj.optInt("Type"));
                        entry.submitMap.put(submitObj.optString("App"), action);
                    }
                    // 只有带Submit的条目才会加入
                    group.entries.add(entry);
                    StringBuffer sb = new StringBuffer();
                    Iterator<EmojiEntry> e = group.entries.iterator();
                    while (e.hasNext()) {
                        EmojiEntry listed = e.next();
                        sb.append(listed.name);
                        sb.append('\n');
                    }
                }
            }
        } catch(JSONException jsex) {
            return null;
        }
        // installId comes from the id file written by installEmoji; a missing or unparsable file
        // leaves -1.
        int id = -1;
        byte[] idBytes = FileHelper.readFile(getEmojiDir(key) + File.separatorChar
                + ResourceStrings2.fileNames[66], false);
        if(idBytes != null) {
            try {
                id = Integer.parseInt(new String(idBytes));
            } catch(NumberFormatException nfex) {};
        }
        group.installId = id;
        
        // Optional character map. Each Key is parsed as hexadecimal and linked to the first entry
        // with the same Name. Example: Key "41" with Name "smile" at entry 3 stores 65 -> 3.
        // Unparsable keys and names with no matching entry are skipped.
        myByteArray = FileHelper.readFile(getEmojiDir(key)
                + "/" + ResourceStrings2.fileNames[61],
                false);
        if(myByteArray != null) {
            try {
                jsonObj = new JSONObject(new String(myByteArray));
                JSONArray ja = jsonObj.optJSONArray("Emoji");
                if(ja != null) {
                    group.charToIndex = new HashMap<Integer, Integer>();
                    for(int i = 0; i < ja.length(); i++) {
                        JSONObject item = ja.optJSONObject(i);
                        int index;
                        try {
                            index = Integer.parseInt(item.optString("Key"), 16);
                        } catch(NumberFormatException nfex) {
                            continue;
                        }
                        String name = item.optString("Name");
                        for(int j = 0; j < group.entries.size(); j++) {
                            if((name != null) && name.equals(
                                    group.entries.get(j).name)) {
                                group.charToIndex.put(Integer
                                        .valueOf(index), Integer.valueOf(j));
                                break;
                            }
                        }
                    }
                }
            } catch(JSONException jsex) {
                return null;
            }
        }
        
        return group;
    }
    /**
     * Incremental scan, allowed only while sdCardUnavailable is set. The flag is cleared at once,
     * so repeated calls start no further threads, and the worker sets it again if storage is still
     * not mounted. Groups with a readable config and a decodable icon are staged without changing
     * loadState, so commitPending appends them.
     */
    private void scanSdEmojiAsync() {
        if(! sdCardUnavailable)
            return;
        sdCardUnavailable = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String state = Environment.getExternalStorageState();
                if (! state.equals(Environment.MEDIA_MOUNTED)) {
                    sdCardUnavailable = true;
                    return;
                }
                String emojiDirStr = ResourceStrings2
                .fileNames[8]
                        + ResourceStrings2.fileNames[60];
                File emojiDir = new File(emojiDirStr);
                if(! emojiDir.exists() )
                    return;
                File[] files = emojiDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        // Only directories whose names consist of digits count as groups.
                        return pathname.isDirectory()
                                && pathname.getName().matches("[0-9]*");
                    }
                });
                if(files == null || files.length <= 0)
                    return;
                // Staging happens under the pending lock, so commitPending never sees a partly
                // added group.
                synchronized (pending) {
                for(int i = 0; i < files.length; i++) {
                    String name = files[i].getName();
                    EmojiGroup group = readGroupConfig(mContext, name);
                    if(group != null) {
                        String iconPath = getEmojiDir(name) + "/" + group.iconName;
                        if(! new File(iconPath).exists())
                            continue;
                        Bitmap bmp = BitmapFactory.decodeFile(iconPath);
                        if(bmp != null) {
                            pending.bitmaps.add(bmp);
                            pending.keys.add(name);
                            pending.groups.add(group);
                        }
                    }
                }
                } // end synchronized
            }
        }).start();
    }
    /**
     * Full reload: built-in keys and their current icons are staged first, then every numeric
     * directory with a readable config and a decodable icon. Reaching loadState 3 tells
     * commitPending to replace the live lists instead of appending. The guard on loadState blocks
     * another reload until that commit resets it to 0.
     */
    private void loadEmojiAsync() {
        if(loadState > 0)
            return ;
        loadState = 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadState = 2;
                synchronized (pending) {
                for(int i = 0; i < emojiKeys.size(); i++) {
                    String key = emojiKeys.get(i);
                    if(key.length() <= 1) {
                        pending.keys.add(key);
                        // Built-in icons are staged as the same objects, which is why
                        // commitPending recycles only the icons of longer keys.
                        pending.bitmaps.add(emojiIcons.get(i));
                    }
                }
                String emojiDirStr = ResourceStrings2
                        .fileNames[8]
                                + ResourceStrings2
                                        .fileNames[60];
                File emojiDir = new File(emojiDirStr);
                // Without the directory only built-ins are staged, and the state still reaches 3,
                // so the commit drops all downloaded groups.
                if(! emojiDir.exists() ) {
                    loadState = 3;
                    return;
                }
                File[] files = emojiDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.isDirectory()
                                && pathname.getName().matches("[0-9]*");
                    }
                });
                if(files != null && files.length > 0) {
                    for(int i = 0; i < files.length; i++) {
                        String name = files[i].getName();
                        EmojiGroup group = readGroupConfig(mContext, name);
                        if(group != null) {
                            String iconPath = getEmojiDir(name) + "/"
                                    + group.iconName;
                            if(! new File(iconPath).exists())
                                continue;
                            Bitmap bmp = BitmapFactory.decodeFile(iconPath);
                            if(bmp != null) {
                                pending.bitmaps.add(bmp);
                                pending.keys.add(name);
                                pending.groups.add(group);
                            }
                        }
                    }
                }
                loadState = 3;
                } // end synchronized
            }
        }).start();
    }
    /**
     * Writes the keys comma-joined to the same internal file that loadEmojiList reads. Example:
     * ["0", "1", "100005"] becomes "0,1,100005" once the trailing comma is removed. A null list
     * writes nothing, and write errors are only printed.
     */
    public synchronized void saveEmojiKeys() {
        StringBuilder sb = new StringBuilder();
        if(emojiKeys == null)
            return ;
        for(int i = 0; i < emojiKeys.size(); i++) {
            sb.append(emojiKeys.get(i));
            sb.append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        String filePath = mContext.getFilesDir().getPath() + "/"
                + ResourceStrings2.fileNames[63];
        File file = new File(filePath);
        // An existing file is overwritten. Otherwise the file is created first and written only if
        // creation succeeds.
        if (file.exists()) {
            try {
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(sb.toString().getBytes());
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (file.createNewFile()) {
                    FileOutputStream emojiListFos;
                    emojiListFos = new FileOutputStream(file);
                    emojiListFos.write(sb.toString().getBytes());
                    emojiListFos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Sets feature byte 1705 to 1 the first time, under the featureFlags lock; later calls find it
     * set and write nothing.
     */
    public final void markEmojiUsed() {
        if(ImeGlobals.featureFlags != null) {
            synchronized(ImeGlobals.featureFlags) {
                if(ImeGlobals.featureFlags.readByte(1705) == 0)
                    ImeGlobals.featureFlags.writeByte(1705, 1);
            }
        }
    }
    /**
     * Resetting cacheScale to 0 makes the next cached draw see a scale change and clear the cache,
     * unless ImeGlobals.scaleY is itself 0.
     */
    public final void clearBitmapCache() {
        if(bitmapCache != null)
            bitmapCache.clear();
        cacheScale = 0f;
    }
    /**
     * Draws one entry centred in r: types 1 and 2 as an image file, other types as text.
     * entryIndex must be valid for the group.
     */
    public void drawEntry(String uid, int entryIndex, Canvas canvas, Paint paint,
                          Rect r, boolean cached) {
        EmojiGroup emojiGroup = findGroup(uid);
        if(emojiGroup == null)
            return;
        EmojiEntry item = emojiGroup.entries.get(entryIndex);
        switch(item.type) {
            case 1:
            case 2: {
                String path = getImagePath(emojiGroup.uid, item.name, item.candidate, item.sizeText);
                Bitmap cacheBitmap = null;
                if(cached) {
                    // The cache is trusted only for the scale it was filled at. A scale change
                    // clears it and records the new scale.
                    if(cacheScale == ImeGlobals.scaleY)
                        cacheBitmap = bitmapCache.get(path);
                    else {
                        bitmapCache.clear();
                        cacheScale = ImeGlobals.scaleY;
                    }
                }
                if(cacheBitmap == null) {
                    File file = new File(path);
                    if (!file.exists()) {
                        return ;
                    }
                    // The target square side is 40 times scaleY, capped at four fifths of the
                    // rect's smaller side. Example: scaleY 1.5 gives 60, and a 70x50 rect caps it
                    // at 40.
                    int size = (int)(40 * ImeGlobals.scaleY);
                    int max = Math.min(r.width(), r.height()) * 4 / 5;
                    if(size > max)
                        size = max;
                    cacheBitmap = decodeScaled(path, size, size);
                    if(cacheBitmap != null && cached)
                        bitmapCache.put(path, cacheBitmap);
                }
                if(cacheBitmap != null) {
                    // Shifting right by 1 halves the leftover space to centre the bitmap. Drawing
                    // into a rect of the bitmap's own size avoids any further scaling.
                    int x = (r.width() - cacheBitmap.getWidth()) >> 1;
                    x += r.left;
                    int y = (r.height() - cacheBitmap.getHeight()) >> 1;
                    y += r.top;
                    canvas.drawBitmap(cacheBitmap, null,
                                      new Rect(x, y, x + cacheBitmap.getWidth(),
                                             y + cacheBitmap.getHeight()),
                                      paint);
                }
            }
            break;
            default: {
                // Shrinks the text size one step at a time until the candidate fits the width
                // minus twice layoutType. It then draws the text centred, with the baseline
                // lowered by a third of the size. Size and alignment are restored afterwards, so
                // the caller's Paint is left as it was.
                int ts = (int)paint.getTextSize();
                int tw = r.width() - (ImeGlobals.layoutType << 1);
                int size = ts;
                while((int)paint.measureText(item.candidate) > tw) {
                    size--;
                    paint.setTextSize(size);
                }

                Paint.Align backup = paint.getTextAlign();
                paint.setTextAlign(Paint.Align.CENTER);
                int hOffset = size / 3;
                canvas.drawText(item.candidate, r.centerX(), r.centerY() + hOffset, paint);
                paint.setTextAlign(backup);
                paint.setTextSize(ts);
            }
            break;
        }
    }
    /**
     * Image entries report the font line height from the paint metrics, and text entries their
     * measured width. A missing entry or candidate gives 0.
     */
    public final int measureCandidate(String uid, int index, Paint paint) {
        EmojiEntry entry = findEntry(uid, index);
        if(entry == null || entry.candidate == null)
            return 0;
        switch(entry.type) {
            case 1:
            case 2: {
                Paint.FontMetrics fm = paint.getFontMetrics();
                return (int)(fm.bottom - fm.top);
            }
            default:
                return (int)paint.measureText(entry.candidate);
        }
    }
    /**
     * Reverse lookup over charToIndex for the character mapped to the given entry index, only for
     * groups with bit 1 of flags set. '\0' means none was found, and the cast keeps the low 16
     * bits of the code.
     */
    public final char findCharByIndex(String uid, int index) {
        EmojiGroup emojiGroup = findGroup(uid); 
        if(emojiGroup == null || (emojiGroup.flags & 1) == 0)
            return '\0';
        HashMap<Integer, Integer> map = emojiGroup.charToIndex;
        if(map != null) {
            Iterator<Map.Entry<Integer, Integer>> it = map.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry<Integer, Integer> e = it.next();
                int c = (Integer)e.getKey();
                if(((Integer)e.getValue()).intValue() == index)
                    return (char)((short)c);
            }
        }
        return '\0';
    }
    /**
     * Accepts only a one-character CoreString marked as an emoji of either kind. If a group's
     * charToIndex holds that character, the string is rewritten in place into that group's entry
     * candidate (index, uid, flag 8). The first matching group in list order wins, and group flags
     * are not consulted.
     */
    public final boolean matchCharEmoji(CoreString cs) {
        if(cs == null || (! cs.isCsEmoji()) && (! cs.isCsEmojiLX())
           || cs.value == null || cs.value.length() != 1)
            return false;
        int c = cs.value.charAt(0);
        if(emojiGroups != null) {
            for(int i = 0; i < emojiGroups.size(); i++) {
                EmojiGroup group = emojiGroups.get(i);
                if(group != null && group.charToIndex != null
                   && group.charToIndex.containsKey((int)c)) {
                    cs.index = group.charToIndex.get(c);
                    cs.value = group.uid;
                    cs.setFlag((short) 8);
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * The built-in emoji table (cloudHelper) is created on first use with the application context.
     */
    public final void sendTextEmoji(int index, Activity act) {
        if(ImeGlobals.cloudHelper == null)
            ImeGlobals.cloudHelper = new BitmapLoader(mContext.getApplicationContext());
        // Shares the table's text for index, then marks emoji use even when shareText skipped an
        // empty value.
        shareText(ImeGlobals.cloudHelper.getValue(index), act);
        markEmojiUsed();
    }
    /**
     * Uses the submit action matched against a fixed app package name. Type 1 shares a decoded
     * bitmap, type 2 sends the image file with a PNG copy, and any other type shares mValue as
     * text. Usage and statistics are recorded only when an action was found.
     */
    public final void sendEmojiToApp(String uid, int entryIndex, Activity act) {
        EmojiEntry entry = findEntry(uid, entryIndex);
        if(entry != null) {
            SubmitAction action = findSubmitAction(entry, "com.tencent.mm");
            if(action != null) {
                String value = action.mValue;
                String sizeText = action.size;
                switch(action.mType) {
                    case 1:
                        shareBitmapFile(uid, entry.name, value, sizeText, act);
                        break;
                    case 2:
                        sendEmoji(uid, entry.name, value, sizeText, act);
                        break;
                    default:
                        shareText(value, act);
                        break;
                }
                markEmojiUsed();
                reportEmojiStat(uid);
            }
        }
    }
    public final void shareEmojiKey(String key, Activity act) {
        shareText(key, act);
        markEmojiUsed();
    }
    /**
     * Installed here means the group directory exists and can be read; the core's keyword install
     * state is not checked.
     */
    public final boolean isGroupInstalled(String uid) {
        String path = getEmojiDir(uid);
        if(path != null) {
            File dir = new File(path);
            return (dir.exists() && dir.canRead());
        }
        return false;
    }
    /**
     * Only groups already in emojiGroups are found, so a group that is staged but not yet
     * committed returns null.
     */
    public final String getGroupIconPath(String uid) {
        EmojiGroup emojiGroup = findGroup(uid);
        if(emojiGroup != null)
            return getEmojiDir(uid) + "/" + emojiGroup.iconName;
        return null;
    }
    /**
     * Returns a (type, payload) pair per entry in order: the image path for types 1 and 2, the
     * candidate text otherwise. Returns null for an unknown uid or a group without entries.
     */
    @SuppressWarnings("unchecked")
    public final Pair<Integer, String>[] getCandidateInfos(String uid) {
        if(uid == null || uid.length() <= 0)
            return null;
        EmojiGroup emojiGroup = findGroup(uid);
        if(emojiGroup == null)
            return null;
        ArrayList<EmojiEntry> entryList = emojiGroup.entries;
        if(entryList == null || entryList.size() <= 0)
            return null;
        int size = entryList.size();
        Pair<Integer, String>[] pairs = (Pair<Integer, String>[])(new Pair[size]);
        for(int i = 0; i < size; i++) {
            EmojiEntry item = entryList.get(i);
            String str = null;
            switch(item.type) {
                case 1:
                case 2:
                    str = getImagePath(uid, item.name, item.candidate, item.sizeText);
                    break;
                default:
                    str = item.candidate;
                    break;
            }
            pairs[i] = new Pair<Integer, String>(item.type, str);
        }
        return pairs;
    }
    /**
     * Returns -1 for an unknown uid; otherwise the id from the group's id file or latest install,
     * which may also be -1.
     */
    public int getGroupInstallId(String uid) {
        EmojiGroup group = findGroup(uid);
        if(group != null)
            return group.installId;
        return -1;
    }
    /**
     * Turns an entry into text to commit for appName, or shares it as an image and returns null.
     * The mode comes from candidateManager.recordWord on the current hint text and is queried only
     * for a non-null appName. A null appName or missing manager keeps mode -1, which takes the
     * default branch.
     */
    public final String resolveCandidateText(String uid, int entryIndex, String appName) {
        EmojiEntry entry = findEntry(uid, entryIndex);
        String text = null;
        if(entry == null)
            return text;
        SubmitAction action = findSubmitAction(entry, appName);
        if(action != null) {
            String value = action.mValue;
            String sizeText = action.size;
            int type = action.mType;
            int candType = -1;
            if(appName != null && ImeGlobals.candidateManager != null) 
                candType = ImeGlobals.candidateManager.recordWord(ImeGlobals.hintText);
            switch(candType) {
                case 2:
                    // Mode 2: text actions commit their value. Image actions are shared through
                    // ShareUtil when its version check passes; otherwise the default empty-key
                    // action is used if it is a text action.
                    switch(type) {
                        case 0:
                            text = value;
                            break;
                        case 1:
                        case 2:
                            if(ShareUtil.isQQVersionSupported())
                                shareByType(type, uid, entry.name, value, sizeText);
                            else {
                                action = entry.submitMap.get("");
                                if(action != null && action.mType == 0)
                                    text = action.mValue;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    // Mode 5: type 1 commits the path of a white-backed PNG copy as the text, and
                    // type 2 sends the image directly with no activity and bumps counter 190.
                    // Usage is marked whatever the type.
                    switch(type) {
                        case 0:
                            text = value;
                            break;
                        case 1:
                            text = saveScaledPng(uid, entry.name, value, sizeText);
                            break;
                        case 2:
                            sendEmoji(uid, entry.name, value, sizeText, null);
                            ImeGlobals.featureFlags.incrementSecondaryShort((short) 190);
                            break;
                        default:
                            break;
                    }
                    markEmojiUsed();
                    break;
                default:
                    // Any other mode commits text actions only, falling back to the default
                    // empty-key action for image actions.
                    if(type == 0)
                        text = value;
                    else {
                        action = entry.submitMap.get("");
                        if(action != null && action.mType == 0)
                            text = action.mValue;
                    }
                    break;
            }
            reportEmojiStat(uid);
        }
        return text;
    }
    /**
     * Chooses between a full reload and an incremental scan by comparing downloaded keys (keys
     * beyond the four built-ins) with the numeric directories on storage. Example: 7 keys imply 3
     * downloaded groups, so 2 directories left trigger loadEmojiAsync, while 3 or more go to
     * scanSdEmojiAsync. A missing directory on mounted storage also triggers a full reload.
     */
    public void refreshEmojiGroups() {
        String emojiDirStr = ResourceStrings2.fileNames[8] +
                ResourceStrings2.fileNames[60];
        File emojiDir = new File(emojiDirStr);
        if(emojiDir.exists()) {
            File[] fileList = emojiDir.listFiles(new FileFilter(){
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory() &&
                            pathname.getName().matches("[0-9]*");
                }
            });
            if(emojiKeys.size() - EmojiType.EMOJI_TOTAL.ordinal() > fileList.length)
                loadEmojiAsync();
            else
                scanSdEmojiAsync();
        } else if(Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            loadEmojiAsync();
        }
    }
    /**
     * Has to be called after the async loaders for their results to become visible. After a full
     * reload (loadState 3), it recycles downloaded icons, rebuilds all lists from the staged
     * batch, re-adds the page bitmap and returns without saving keys. Otherwise a non-empty batch
     * is appended and the key list saved; an empty batch changes nothing.
     */
    public void commitPending() {
        synchronized(pending) {
            if(loadState == 3) {
                for(int i = 0; i < emojiKeys.size(); i++) {
                    String key = emojiKeys.get(i);
                    if(key.length() > 1) {
                        Bitmap bm = emojiIcons.get(i);
                        if(bm != null)
                            bm.recycle();
                    }
                }             
                emojiKeys.clear();
                emojiIcons.clear();
                emojiIcons.add(SkinTheme.getPageBitmap((byte) 29));
                if(emojiGroups != null)
                    emojiGroups.clear();

                emojiKeys.addAll(pending.keys);
                if(emojiGroups == null)
                    emojiGroups = new ArrayList<EmojiGroup>();
                emojiGroups.addAll(pending.groups);
                // emojiIcons holds only the page bitmap here, so the staged icons are inserted at
                // index 0, in front of it.
                emojiIcons.addAll(emojiIcons.size() - 1, pending.bitmaps);

                pending.keys.clear();
                pending.bitmaps.clear();
                pending.groups.clear();
                loadState = 0;
                return;
            } else if(pending.bitmaps.size() == 0
                    || pending.keys.size() == 0
                    || pending.groups.size() == 0) {
                return;
            } else {
                emojiKeys.addAll(pending.keys);
                if(emojiGroups == null)
                    emojiGroups = new ArrayList<EmojiGroup>();
                emojiGroups.addAll(pending.groups);
                // Inserting at size() - 1 keeps the page bitmap last. Example: icons [B0, B1, P]
                // plus staged [X, Y] become [B0, B1, X, Y, P].
                emojiIcons.addAll(emojiIcons.size() - 1, pending.bitmaps);

                pending = new PendingBatch();
            }
        }
        saveEmojiKeys();
    }
    /**
     * Force-installs every downloaded group key, ignoring recorded ids, so each group's keyword
     * data is sent to the core again and new ids are written.
     */
    public final void reinstallEmojiGroups() {
        if(emojiKeys != null) {
            for(int i = 0; i < emojiKeys.size(); i++) {
                String key = emojiKeys.get(i);
                if(key != null && key.length() > 1)
                    installEmoji(key, true);
            }
        }
    }
    /**
     * Maps a numeric uid to a counter id. Uids 100001 to 100048 give 300 plus twice the offset;
     * for example, 100003 has offset 2 and gives 304. Other numbers give 398, and a non-numeric
     * uid keeps 396.
     */
    private void reportEmojiStat(String uid) {
        int statCmd = 396;
        try {
            int index = Integer.parseInt(uid);
            index -= 100001;
            if(index >= 0 && index < 48)
                statCmd = 300 + (index << 1);
            else
                statCmd = 398;
        } catch(Exception ex) {
        }
        ImeGlobals.featureFlags.incrementSecondaryShort((short)statCmd);
    }
    /**
     * Type 1 shares the white-backed PNG copy and type 2 the original file; other types share
     * nothing.
     */
    private void shareByType(int type, String uid, String name, String ext, String size) {
        String filePath = null;
        switch(type) {
            case 1:
                filePath = saveScaledPng(uid, name, ext, size);
                break;
            case 2:
                filePath = getImagePath(uid, name, ext, size);
                break;
            default:
                break;
        }
        if(filePath != null)
            ShareUtil.shareImage(filePath);
    }
    // 将图片画到白色背景上另存为png，已存在时直接返回路径
    private String saveScaledPng(String uid, String name, String ext, String size) {
        // The copy is named <name>_sub.png in the group's images directory, so it is created once
        // and reused on later calls.
        String pngPath = getImagePath(uid, name, "png", "sub");
        File pngFile = new File(pngPath);
        if(pngFile.exists())
            return pngPath;
        String srcImgPath = getImagePath(uid, name, ext, size);
        Bitmap bm = BitmapFactory.decodeFile(srcImgPath);
        if(bm != null) {
            // An ARGB_8888 bitmap the size of the source is filled white before the source is
            // drawn onto it, so transparent pixels come out white in the PNG.
            Bitmap backBm = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas();
            cv.setBitmap(backBm);
            cv.drawColor(Color.WHITE);
            cv.drawBitmap(bm, 0f, 0f, null);
            FileOutputStream out = null;
            try{
                out = new FileOutputStream(pngFile);
                backBm.compress(Bitmap.CompressFormat.PNG, 100, out);
            }catch(Exception ex){}
            finally{
                if(out != null) 
                    try{out.close();}catch(Exception ex){}
            }
            bm.recycle();
            backBm.recycle();
        } else
            pngPath = "";
        // Returns an empty string when the source could not be decoded. Because write errors are
        // swallowed, the path is returned even if the write failed.
        return pngPath;
    }
}
