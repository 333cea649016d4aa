/*
 * Finds emoji codes in the text of the focused input field and records each one found as an
 * EmojiEntry in matches, so later cursor moves can look up and speak the emoji next to the cursor.
 * The constructor loads lookup data for the current chat mode. QQ mode uses a hex-code table
 * stored under the marker char 0x14, and WeChat mode uses tab-separated short and long code lists.
 * The constructor then runs parseText, sorts matches by key length and records the shortest and
 * longest key length. The finder methods read those bounds, and the entries, through
 * service.chatSource rather than through the instance they are called on.
 */
package solvavo;

import android.text.TextUtils;
import android.util.SparseArray;
import android.view.inputmethod.ExtractedText;

import com.baidu.EmojiEntry;
import com.baidu.Speaker;
import com.baidu.input.ImeService;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class EmojiParser {
    private ImeService service;
    /**
     * The outer key is the marker char and the inner key is the char that follows it; the value is
     * the replacement text.
     */
    private SparseArray<SparseArray<String>> symbolTable = new SparseArray();
    /**
     * The short and long key lists are each parallel to their value lists: key i pairs with value
     * i, and list order decides which key is tried first.
     */
    private ArrayList<String> shortKeys = new ArrayList<String>();
    private ArrayList<String> shortValues = new ArrayList<String>();
    private ArrayList<String> longKeys = new ArrayList<String>();
    private ArrayList<String> longValues = new ArrayList<String>();
    /**
     * Both lengths are set only when something matched; otherwise they stay 0, which the finders'
     * greater-than-zero checks treat as having no data.
     */
    public int maxMatchLength;
    public int minMatchLength;
    /**
     * Grows during parsing and may hold the same key more than once.
     */
    public ArrayList<EmojiEntry> matches = new ArrayList<EmojiEntry>();

    /**
     * Orders entries by ascending key length, so after sorting the first entry has the shortest
     * key and the last has the longest.
     */
    public class LengthComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            EmojiEntry in1 = (EmojiEntry) o1;
            EmojiEntry in2 = (EmojiEntry) o2;

            return compareLength(in1, in2);
        }

        public int compareLength(EmojiEntry in1, EmojiEntry in2) {
            if (in1.getKey().length() > in2.getKey().length())
                return 1;
            if (in1.getKey().length() < in2.getKey().length())
                return -1;
            else return 0;
        }
    }

    public EmojiParser(ImeService service) {
        this.service = service;
        if (service.isQQ) {
            // Only QQ mode fills the table, and it fills it only under 0x14, so
            // resolveEmojiMarkers can only resolve that marker.
            SparseArray<String> mapping = loadCodeMap(R.raw.qq_table);
            if (mapping != null)
                symbolTable.put(0x14, mapping);
        } else if (service.isWeChat) {
            loadPairs(R.raw.expression_key_short, shortKeys, shortValues);
            loadPairs(R.raw.expression_key_long, longKeys, longValues);
        }
        parseText();
        if (matches.size() > 0) {
            Comparator comp = new LengthComparator();
            Collections.sort(matches, comp);
            minMatchLength = matches.get(0).getKey().length();
            maxMatchLength = matches.get(matches.size() - 1).getKey().length();
        }
    }

    /**
     * Reads GBK lines split at tabs. A line with fewer than two fields is skipped, and fields
     * after the second are ignored. Any exception is swallowed, which keeps the pairs read up to
     * that point.
     */
    private void loadPairs(int resourceID, ArrayList<String> keys, ArrayList<String> values) {
        try {
            keys.clear();
            values.clear();
            InputStream open = service.getResources().openRawResource(resourceID);
            BufferedReader lines = new BufferedReader(new InputStreamReader(open, "gbk"));
            String line = null;
            while ((line = lines.readLine()) != null) {
                String[] arr = line.split("\t");
                if (arr.length > 1) {
                    keys.add(arr[0]);
                    values.add(arr[1]);
                }
            }
            open.close();
        } catch (Exception e) {
        }
    }

    /**
     * Each line is a hex code, a comma and the replacement, for example "1a,smile" maps 26 to
     * "smile". Any bad hex number or read error discards the whole table and returns null, and the
     * constructor then stores nothing.
     */
    private SparseArray<String> loadCodeMap(int resourceID) {
        try {
            SparseArray<String> map = new SparseArray();
            InputStream open = service.getResources().openRawResource(resourceID);
            BufferedReader lines = new BufferedReader(new InputStreamReader(open, "gbk"));
            String line = null;
            while ((line = lines.readLine()) != null) {
                String[] arr = line.split(",");
                if (arr.length > 1) {
                    map.put(Integer.parseInt(arr[0], 16), arr[1]);
                }
            }
            open.close();
            return map;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Copies the string and replaces each 0x14 marker plus the char after it with the mapped text,
     * recording a match keyed by those two chars. When no mapping exists, the index steps back so
     * the next pass copies the second char as plain text; the marker char itself is not copied in
     * that case. A marker in the last position is copied as is.
     */
    public String resolveEmojiMarkers(String orgin) {
        StringBuilder tmp = new StringBuilder();
        for (int i = 0; i < orgin.length(); i++) {
            char first = orgin.charAt(i);
            if (first == 0x14 && i + 1 < orgin.length()) {
                i++;
                char second = orgin.charAt(i);
                SparseArray<String> mapping = this.symbolTable.get(first);
                if (mapping != null) {
                    String rep = mapping.get(second);
                    if (rep != null) {
                        tmp.append(rep);
                        matches.add(createMatch("\u0014" + (char) second, rep));
                    } else
                        i = i - 1;
                } else
                    i = i - 1;
            } else {
                tmp.append(orgin.charAt(i));
            }
        }
        return tmp.toString();
    }

    /**
     * Scans for "/:" prefixes. From each prefix it takes a window of up to 10 chars, cut short
     * before any further "/:", and searches the window for the first listed key it contains. A
     * window longer than 3 chars whose third char is ':' is searched in the short list; any other
     * window is searched in the long list. A found key is replaced by its value and recorded in
     * matches.
     */
    private String convertSymbols(String orgin) {
        StringBuilder tmp = new StringBuilder();
        final String pre = "/:";
        int start = 0;
        boolean match = false;
        int begin = 0;
        while (begin != -1 && start < orgin.length()) {
            begin = orgin.indexOf(pre, start);
            if (begin != -1) {
                if (begin - start > 0) {
                    tmp.append(orgin.substring(start, begin));
                    start = begin;
                }
                // For example, with a prefix at index 5 in a 12-char string, len is 7, so the
                // window runs to the end of the string.
                int len = begin + 10 <= orgin.length() ? 10 : orgin.length() - begin;
                String sub = orgin.substring(begin, begin + len);
                int next = sub.indexOf(pre, 1);
                if (next != -1) sub = sub.substring(0, next);
                if (sub.length() > 3 && sub.charAt(2) == ':') { // mini emoji
                    boolean binded = false;
                    for (int i = 0; i < shortKeys.size(); i++) {
                        String one = shortKeys.get(i);
                        final int pos = sub.indexOf(one);
                        if (pos >= 0) {
                            // Window text before the key is copied, and start moves past the key
                            // so scanning resumes right after it.
                            if (pos > 0) {
                                tmp.append(sub.substring(0, pos));
                            }
                            start = begin + pos + shortKeys.get(i).length();
                            binded = true;
                            tmp.append(shortValues.get(i));
                            matches.add(createMatch(shortKeys.get(i), shortValues.get(i)));
                            break;
                        }
                    }
                    // When no key is found, start moves past the two prefix chars so the next
                    // indexOf finds a later prefix.
                    if (!binded) {
                        start = start + pre.length(); // skip when no match found
                    } else
                        match = true;
                } else { // ai table
                    boolean binded = false;
                    for (int i = 0; i < longKeys.size(); i++) {
                        String one = longKeys.get(i);
                        final int pos = sub.indexOf(one);
                        if (pos >= 0) {
                            if (pos > 0) {
                                tmp.append(sub.substring(0, pos));
                            }
                            start = begin + pos + longKeys.get(i).length();
                            binded = true;
                            tmp.append(longValues.get(i));
                            matches.add(createMatch(longKeys.get(i), longValues.get(i)));
                            break;
                        }
                    }
                    if (!binded) {
                        start = start + pre.length(); // skip when no match found
                    } else
                        match = true;
                }
            }
        }
        // Text after the last scanned position is appended only when at least one key was
        // replaced.
        if (match && start < orgin.length()) {
            tmp.append(orgin.substring(start));
        }

        return tmp.toString();
    }

    public EmojiEntry createMatch(String pre, String value) {
        EmojiEntry emoji = new EmojiEntry();
        // Spaces are removed so that findEntry, which strips spaces from its argument too,
        // compares like with like.
        emoji.setKey(pre.replace(" ", ""));
        emoji.setDescription(value);

        return emoji;
    }

    /**
     * Reads the focused field's text through the service and dispatches by chat mode. It returns
     * "" when there is no text or neither mode is set. The main effect that callers rely on is
     * filling matches.
     */
    public String parseText() {
        ExtractedText text = service.getEText();
        if (text == null) return "";
        String t = text.text.toString();
        if (TextUtils.isEmpty(t)) return "";
        if (service.isQQ)
            return convertExpressions(t);
        else if (service.isWeChat) {
            return convertSymbols(t);
        }
        return "";
    }

    private String convertExpressions(String target) {
        StringBuilder tmp = new StringBuilder();
        String successful = resolveEmojiMarkers(target.toString());
        if (successful != null) {
            tmp.append(successful);
        } else {
            tmp.append(target);
        }

        return tmp.toString();
    }

    /**
     * Searches matches in order and returns a new EmojiEntry copied from the first entry whose key
     * equals the space-stripped argument, or null when none is equal.
     */
    public EmojiEntry findEntry(String selected) {
        if (!TextUtils.isEmpty(selected))
            selected = selected.replace(" ", "");
        for (int i = 0; i < matches.size(); i++) {
            if (selected.equals(matches.get(i).getKey())) {
                EmojiEntry emoji = new EmojiEntry();
                emoji.setKey(matches.get(i).getKey());
                emoji.setDescription(matches.get(i).getDescription());
                return emoji;
            }
        }
        return null;
    }

    /**
     * Looks for an emoji ending exactly at focusedIndex. QQ mode checks only the two chars before
     * the index, which is the length of a marker key. WeChat mode tries lengths from shortest to
     * longest and stops at the first hit, so a shorter key wins. With noti set, a hit is spoken
     * together with its description.
     */
    public EmojiEntry findPrecedingMatch(int focusedIndex, String text, boolean noti) {
        EmojiEntry found = null;
        if (service.chatSource != null) {
            int maxLen = service.chatSource.maxMatchLength;
            int minLen = service.chatSource.minMatchLength;
            if (service.isQQ) {
                int markerStart = focusedIndex - 2;
                String sub = "";
                if (markerStart >= 0) {
                    sub = text.substring(markerStart, focusedIndex);
                } else return null;
                found = service.chatSource.findEntry(sub);
                if (found != null && noti)
                    Speaker.speakText(service, "表情 " + found.getDescription(), 0);
            }
            if (service.isWeChat) {
                // For example, with minLen 2, maxLen 5 and focusedIndex 4, lengths 2, 3 and 4 are
                // tried; length 5 would start before index 0, so the loop returns whatever was
                // found by then.
                if (focusedIndex >= minLen && maxLen > 0 && minLen > 0) {
                    for (int i = service.chatSource.minMatchLength; i <= service.chatSource.maxMatchLength; i++) {
                        String sub = "";
                        if (focusedIndex - i >= 0) {
                            sub = text.substring(focusedIndex - i, focusedIndex);
                        } else return found;
                        if (found == null)
                            found = service.chatSource.findEntry(sub);
                        if (found != null) {
                            if (noti) {
                                Speaker.speakText(service, "表情 " + found.getDescription(), 0);
                                break;
                            } else break;
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * Works like findPrecedingMatch but only in WeChat mode, trying substrings that start at
     * focusedIndex. For example, with text length 6 and index 3, lengths up to 3 are tried before
     * the end would pass the text.
     */
    public EmojiEntry findFollowingMatch(int focusedIndex, String text, boolean noti) {
        EmojiEntry found = null;
        if (service.isWeChat && service.chatSource != null) {
            int maxLen = service.chatSource.maxMatchLength;
            int minLen = service.chatSource.minMatchLength;
            if (focusedIndex >= 0 && maxLen > 0 && minLen > 0 && text.length() - focusedIndex >= minLen) {
                for (int i = service.chatSource.minMatchLength; i <= service.chatSource.maxMatchLength; i++) {
                    String sub = "";
                    if (focusedIndex + i <= text.length()) {
                        sub = text.substring(focusedIndex, focusedIndex + i);
                    } else return found;
                    if (found == null)
                        found = service.chatSource.findEntry(sub);
                    if (found != null) {
                        if (noti) {
                            Speaker.speakText(service, "表情 " + found.getDescription(), 0);
                            break;
                        } else break;
                    }
                }
            }
        }
        return found;
    }
}
