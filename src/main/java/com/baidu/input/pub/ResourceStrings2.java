/*
 * Caches string tables in static fields, loaded from Android resources and through FileHelper.
 * loadStringTables fills only the fields that are still null, except titleText, which it fetches
 * on every call. reloadResources re-reads several tables held by other classes, nulls most local
 * tables and then refills them. The remaining helpers read these caches to build file names,
 * resource paths and messages, so loadStringTables must have run first.
 */
package com.baidu.input.pub;

import android.content.Context;
import android.content.res.Resources;

import com.baidu.KeyHintBubble;
import com.baidu.SkinTheme;
import com.baidu.input.ImeThemeActivity;
import com.baidu.input.R;
import com.baidu.util.account.AccountStore;

import java.util.Locale;

public final class ResourceStrings2 {
    public static String titleText;
    public static String footerText;
    public static String[] iconNames;
    public static String[] suffixes;
    public static String[] prefixTable;
    public static String[] pathTable;
    public static String[] fileNames;
    public static String[] labelTable;
    public static String[] uriTable;
    public static String[] infoTexts;
    public static String[] shareTexts;
    public static String[] menuLabels;
    public static String[] listItems;
    public static String[] extraStrings;
    public static String[] hardSymbols;
    public static String[] defaultTable;
    public static String[] extraArrays;
    public static String[] miscStrings;

    /**
     * Needs infoTexts, which loadStringTables fills only when includeInfo is true; the footer
     * follows after a newline.
     */
    public static final String getInfoText(byte index) {
        return infoTexts[index] + '\n' + footerText;
    }

    public static final void reloadResources(Context context) {
        // Each of these tables is re-read only if it was already loaded, so unused tables stay
        // unloaded.
        if (DeviceEnv.platformNames != null) {
            DeviceEnv.platformNames = FileHelper.readStringList(context, "ap");
        }

        if (SkinTheme.keyLabels != null) {
            SkinTheme.keyLabels = FileHelper.readStringList(context,
                    "fkey");
        }

        if (hardSymbols != null) {
            hardSymbols = FileHelper.readStringList(context,
                    "hardsym");
        }

        if (KeyHintBubble.hints != null) {
            KeyHintBubble.hints = FileHelper.readStringList(context,
                    "hints");
        }

        if (AccountStore.cachedInfo != null) {
            AccountStore.cachedInfo = FileHelper.readStringList(
                    context, "account");
        }

        if (ImeThemeActivity.themeParseStrings != null) {
            ImeThemeActivity.themeParseStrings = FileHelper
                    .readStringList(context, "themeparse");
        }

        // labelTable, shareTexts and iconNames are not cleared, so the following loadStringTables
        // call keeps their current values.
        suffixes = null;
        prefixTable = null;
        pathTable = null;
        fileNames = null;
        uriTable = null;
        infoTexts = null;
        menuLabels = null;
        extraStrings = null;
        titleText = null;
        footerText = null;
        listItems = null;
        loadStringTables(context, true);
    }

    public static final String expandHardSymbol(String prefix) {
        String result = prefix;
        if (hardSymbols == null) {
            return result;
        }

        // The first entry that starts with prefix wins and loses its first two characters,
        // whatever the prefix length; with no match or no table the prefix itself is returned.
        for (byte i = 0; i < hardSymbols.length; ++i) {
            if (hardSymbols[i].startsWith(prefix)) {
                result = hardSymbols[i].substring(2);
                break;
            }
        }

        return result;
    }

    public static final byte findSuffixIndex(String fileName) {
        byte idx = 0;
        // Index 0 is never tested and doubles as the no-match result, which appendSuffix treats as
        // adding nothing.
        for (byte i = 1; i < suffixes.length; ++i) {
            if (fileName.endsWith(suffixes[i])) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    public static final String appendSuffix(String base, byte idx) {
        return idx == 0 ? base : base + suffixes[idx];
    }

    public static final void loadStringTables(Context context,
            boolean includeInfo) {
        Resources res = context.getResources();
        if (suffixes == null) {
            suffixes = res.getStringArray(R.array.file_suffixes);
        }
        if (prefixTable == null) {
            prefixTable = res.getStringArray(R.array.prefix_files);
        }
        if (pathTable == null) {
            pathTable = res.getStringArray(R.array.path_files);
        }
        if (labelTable == null) {
            labelTable = res.getStringArray(R.array.hw_lib_names);
        }
        if (fileNames == null) {
            fileNames = res.getStringArray(R.array.file_names);
        }
        if (uriTable == null) {
            uriTable = FileHelper.readCharTable(context, "uri");
        }

        // emojiPath is filled from the default locale's language, if unset, before the info list
        // is read.
        if (includeInfo && infoTexts == null) {
            if (ImeGlobals.emojiPath == null) {
                ImeGlobals.emojiPath = ImeGlobals
                        .getLanguageTag(Locale.getDefault().getLanguage());
            }
            infoTexts = FileHelper.readStringList(context, "infos");
        }

        if (shareTexts == null) {
            shareTexts = FileHelper.readStringList(context, "share");
        }

        if (menuLabels == null) {
            menuLabels = res.getStringArray(R.array.density_paths);
        }
        if (listItems == null) {
            listItems = res.getStringArray(R.array.input_type_names);
        }
        if (extraStrings == null) {
            extraStrings = res.getStringArray(R.array.keymap_layouts);
        }
        titleText = res.getString(R.string.default_skin_value);
        if (footerText == null) {
            footerText = res.getString(R.string.ime_footer);
        }
        if (iconNames == null) {
            iconNames = res.getStringArray(R.array.candidate_icon_names);
        }
    }

    public static final String buildResourcePath(String suffix,
            boolean useThumb) {
        StringBuilder sb = new StringBuilder();
        int offset = 0;
        // With isSoundOn, menuLabels supplies the start: density below 1.5 picks entry 0, below
        // 2.0 entry 3, otherwise 6. useThumb then adds entry offset+1 when isLocked, else
        // offset+2, so density 2.0 and locked gives entries 6 and 7; without useThumb fileNames[9]
        // or [10] follows. Otherwise the path is libDir plus fileNames[9] or [10], plus
        // fileNames[24] for useThumb. suffix always ends the path.
        if (ImeGlobals.isSoundOn) {
            if (ImeGlobals.screenDensity < 1.5) {
                offset = 0;
            } else if (ImeGlobals.screenDensity < 2.0) {
                offset = 3;
            } else {
                offset = 6;
            }
            sb.append(menuLabels[offset]);
            if (useThumb) {
                if (ImeGlobals.isLocked) {
                    ++offset;
                } else {
                    offset += 2;
                }
                sb.append(menuLabels[offset]);
            } else {
                sb.append(ImeGlobals.isLocked ? fileNames[9]
                        : fileNames[10]);
            }
        } else {
            sb.append(ImeGlobals.libDir);
            sb.append(ImeGlobals.isLocked ? fileNames[9] : fileNames[10]);
            if (useThumb) {
                sb.append(fileNames[24]);
            }
        }
        sb.append(suffix);
        return sb.toString();
    }

    public static final String fillPlaceholder(String format, int value) {
        if (format == null) {
            return null;
        }
        // Replaces the first '#' with the value.
        int pIdx = format.indexOf(35);
        if (pIdx >= 0) {
            StringBuffer sb = new StringBuffer(format);
            // value is inserted as decimal text, so "# items" with 3 gives "3 items"; any later
            // '#' stays, and a format without '#' is returned unchanged.
            String result = sb.deleteCharAt(pIdx).insert(pIdx, value)
                    .toString();
            format = result;
        }
        return format;
    }
}
