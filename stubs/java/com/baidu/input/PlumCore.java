/*
 * Stand-in for the native input core (the Pl* methods of the engine library that
 * com.baidu.input.pub.PlumEngine extends). No engine is rebuilt here: this plain Java class answers
 * from what it is given. A lookup keeps the typed codes and offers them back as the first candidate,
 * followed by the phrases whose code they are and the user words and cell words held in memory
 * whose code starts with them (marked in CoreString.attr as phrase, English or deletable); after a
 * pick, association lists the held words that continue the picked one. A code that the key map
 * (PlSetKeyMap, a hardware keypad's table) maps to letters is looked up as its first letter.
 * With a double pinyin table given (PlSetSP reads the file at the path), a pinyin lookup first
 * spells each typed key pair as the full syllable the table's initial and final make, and shows
 * and looks up that spelling.
 * User words, phrases, contacts, cells, keyword cells and symbols live in this object's memory, so
 * import, export, list, edit, install and delete act on that data; version and count calls tell
 * what it holds. It checks no signature and no CRC, and fakes neither: PlCzCheck only compares the
 * total with the bytes it was given.
 */
package com.baidu.input;

import android.content.pm.PackageInfo;

import com.baidu.input.pub.CellInfo;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.KeywordInfo;
import com.baidu.input.pub.PhraseGPInfo;
import com.baidu.input.pub.PhraseInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class PlumCore {
    /** Version of this stand-in, reported by PlGetCoreVersion. */
    private static final int CORE_VERSION = 1;

    // the attr bits of CoreString this stand-in sets
    private static final int ATTR_PHRASE = 0x1000;
    private static final int ATTR_EN = 0x2000;
    private static final int ATTR_CAN_DEL = 0x4000;

    /** A word the user taught: imported, adjusted or added from contacts. */
    private static final class Word {
        String word;
        String code;
        int freq;
        boolean english;

        Word(String word, String code, int freq, boolean english) {
            this.word = word;
            this.code = code;
            this.freq = freq;
            this.english = english;
        }
    }

    private static final class Phrase {
        int groupId;
        String code;
        String word;
        int pos;
    }

    private static final class PhraseGroup {
        int id;
        String name;
        boolean open;
    }

    private static final class Contact {
        int id;
        String name;
        String[] labels;
        String[] infos;
    }

    private static final class Cell {
        int id;
        String name;
        String path;
        boolean enabled = true;
        final List<Word> words = new ArrayList<Word>();
    }

    // engine data given at init
    private String[] initFiles;
    private boolean open;
    private byte[] czData;
    private int czLength;

    // key map and settings
    private final Map<Integer, StringBuilder> keyMap = new HashMap<Integer, StringBuilder>();
    private boolean keyMapAutofix;
    private String spName = "";
    // the double pinyin table PlSetSP read: key -> its initials and key -> its finals, in file order
    private final Map<Character, List<String>> spSheng = new HashMap<Character, List<String>>();
    private final Map<Character, List<String>> spYun = new HashMap<Character, List<String>>();
    private static final List<String> SYLLABLES = Arrays.asList(("a ai an ang ao ba bai ban bang bao"
            + " bei ben beng bi bian biao bie bin bing bo bu ca cai can cang cao ce cen ceng ci cong cou cu"
            + " cuan cui cun cuo cha chai chan chang chao che chen cheng chi chong chou chu chua chuai chuan"
            + " chuang chui chun chuo da dai dan dang dao de dei den deng di dia dian diao die ding diu dong"
            + " dou du duan dui dun duo e ei en eng er fa fan fang fei fen feng fo fou fu ga gai gan gang gao"
            + " ge gei gen geng gong gou gu gua guai guan guang gui gun guo ha hai han hang hao he hei hen"
            + " heng hong hou hu hua huai huan huang hui hun huo ji jia jian jiang jiao jie jin jing jiong jiu"
            + " ju juan jue jun ka kai kan kang kao ke kei ken keng kong kou ku kua kuai kuan kuang kui kun"
            + " kuo la lai lan lang lao le lei leng li lia lian liang liao lie lin ling liu lo long lou lu luan"
            + " lun luo lv lue lve ma mai man mang mao me mei men meng mi mian miao mie min ming miu mo mou mu"
            + " na nai nan nang nao ne nei nen neng ni nian niang niao nie nin ning niu nong nou nu nuan nun"
            + " nuo nv nue nve o ou pa pai pan pang pao pei pen peng pi pian piao pie pin ping po pou pu qi"
            + " qia qian qiang qiao qie qin qing qiong qiu qu quan que qun ran rang rao re ren reng ri rong"
            + " rou ru rua ruan rui run ruo sa sai san sang sao se sen seng si song sou su suan sui sun suo"
            + " sha shai shan shang shao she shei shen sheng shi shou shu shua shuai shuan shuang shui shun"
            + " shuo ta tai tan tang tao te tei teng ti tian tiao tie ting tong tou tu tuan tui tun tuo wa wai"
            + " wan wang wei wen weng wo wu xi xia xian xiang xiao xie xin xing xiong xiu xu xuan xue xun ya"
            + " yan yang yao ye yi yin ying yo yong you yu yuan yue yun za zai zan zang zao ze zei zen zeng zi"
            + " zong zou zu zuan zui zun zuo zha zhai zhan zhang zhao zhe zhei zhen zheng zhi zhong zhou zhu"
            + " zhua zhuai zhuan zhuang zhui zhun zhuo").split(" "));
    private byte[] encase;
    private final Map<Integer, byte[]> configs = new HashMap<Integer, byte[]>();

    // the current lookup
    private String typed = "";
    // what the typed codes spell (double pinyin pairs as syllables) and how many letters each code gave
    private String spell = "";
    private byte[] spellLens = new byte[0];
    private final List<String> candidates = new ArrayList<String>();
    // CoreString attr bits of each candidate: phrase, English, deletable user word
    private final List<Integer> candidateAttrs = new ArrayList<Integer>();
    private final List<String> foundWords = new ArrayList<String>();
    private final List<Word> foundWordRefs = new ArrayList<Word>();
    // the candidate picked last (command 1), which association (command 41) follows
    private String picked;

    // user data
    private final List<Word> words = new ArrayList<Word>();
    private final List<PhraseGroup> groups = new ArrayList<PhraseGroup>();
    private final List<Phrase> phrases = new ArrayList<Phrase>();
    private final IdentityHashMap<PhraseInfo, Phrase> lastPhraseInfos = new IdentityHashMap<PhraseInfo, Phrase>();
    private int nextGroupId;
    private int groupOfLastCount;
    private final List<Contact> contacts = new ArrayList<Contact>();
    private String[] contactLabels;
    private final List<Cell> cells = new ArrayList<Cell>();
    private int nextCellId = 1;
    private int cellRevision;
    private final Map<Integer, byte[]> keywordCells = new HashMap<Integer, byte[]>();
    private int nextKeywordCellId;
    private final List<String> symbols = new ArrayList<String>();
    // the symbol categories of the engine file sym.bin, read at the first symbol lookup: a line
    // each, its name, a tab, then its symbols separated by spaces
    private List<String[]> symbolTable;
    // the category names of the last symbol lookup (list 1)
    private final List<String> symbolLabels = new ArrayList<String>();
    private final Map<String, Integer> emojiRelations = new HashMap<String, Integer>();
    private String gramPath;

    // ----------------------------------------------------------------- init, close, engine data

    public boolean PlCzAlloc(int size) {
        if (size <= 0)
            return false;
        czData = new byte[size];
        czLength = 0;
        return true;
    }

    public boolean PlCzAppend(byte[] buf, int off, int len) {
        if (czData == null || buf == null || off < 0 || len < 0 || off + len > czData.length || len > buf.length)
            return false;
        System.arraycopy(buf, 0, czData, off, len);
        czLength = Math.max(czLength, off + len);
        return true;
    }

    /** True when the total equals the bytes appended; no checksum is known to this stand-in. */
    public boolean PlCzCheck(int total) {
        return czData != null && total == czLength;
    }

    public int PlInit(String[] files, PackageInfo pi, boolean crcOk) {
        initFiles = files;
        open = true;
        return 0;
    }

    /** Everything is held in memory, so there is nothing to write out. */
    public int PlFlush() {
        return 0;
    }

    /** Closing ends the current lookup; the user data stays for the next PlInit. */
    public int PlClose() {
        open = false;
        clearLookup();
        czData = null;
        return 0;
    }

    public int PlClean() {
        clearLookup();
        return 0;
    }

    public int PlConfig(byte[] cfg, int kind) {
        configs.put(kind, cfg == null ? null : cfg.clone());
        return 0;
    }

    // ----------------------------------------------------------------- versions

    public int PlGetCoreVersion() {
        return CORE_VERSION;
    }

    /** No gram data of a known version is held, so 0. */
    public int PlGetGramVersion() {
        return 0;
    }

    public int PlGetZhuyinCzVer() {
        return 0;
    }

    public int PlGetZhuyinHzVer() {
        return 0;
    }

    public int PlGetCangjieVer() {
        return 0;
    }

    /** Takes the gram file if it can be read: 0 then, -1 otherwise. */
    public int PlGramRefresh(String path) {
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile() || !file.canRead())
            return -1;
        gramPath = path;
        return 0;
    }

    /** Writes the file's MD5 into out as one hex digit (0 to 15) per byte. */
    public int PlCheckFileMD5(String path, byte[] out) {
        if (out == null)
            return -1;
        for (int i = 0; i < out.length; i++)
            out[i] = 0;
        byte[] data = readBytes(path);
        if (data == null)
            return -1;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            for (int i = 0; i < digest.length && 2 * i + 1 < out.length; i++) {
                out[2 * i] = (byte) ((digest[i] >> 4) & 0xF);
                out[2 * i + 1] = (byte) (digest[i] & 0xF);
            }
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    // ----------------------------------------------------------------- key map and settings

    public int PlSetKeyMap(int key, char code) {
        StringBuilder chars = keyMap.get(key);
        if (chars == null) {
            chars = new StringBuilder();
            keyMap.put(key, chars);
        }
        if (chars.indexOf(String.valueOf(code)) < 0)
            chars.append(code);
        return 0;
    }

    /** A hardware key's code (PlSetKeyMap) stands for the first letter mapped to it, e.g. 'M' for m. */
    private char mappedLetter(char code) {
        StringBuilder chars = keyMap.get((int) code);
        for (int i = 0; chars != null && i < chars.length(); i++)
            if (chars.charAt(i) >= 'a' && chars.charAt(i) <= 'z')
                return chars.charAt(i);
        return code;
    }

    public int PlCleanKeyMap() {
        keyMap.clear();
        keyMapAutofix = false;
        return 0;
    }

    public int PlSetKeyMapAutofix() {
        keyMapAutofix = true;
        return 0;
    }

    /** Reads the double pinyin table at the path: "syllable=key" lines under [声母] and [韵母]. */
    public int PlSetSP(String name) {
        spName = name == null ? "" : name;
        spSheng.clear();
        spYun.clear();
        String text = spName.length() == 0 ? null : readText(spName, 1);
        Map<Character, List<String>> section = null;
        for (String line : text == null ? new String[0] : text.split("\r?\n|\r")) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (line.startsWith("["))
                section = line.equals("[声母]") ? spSheng : line.equals("[韵母]") ? spYun : null;
            else if (section != null && eq > 0 && eq == line.length() - 2)
                section.computeIfAbsent(line.charAt(eq + 1), k -> new ArrayList<String>()).add(line.substring(0, eq));
        }
        return text == null && spName.length() > 0 ? -1 : 0;
    }

    /** The initials the table maps to the key, comma separated, into buf; answers the bytes written. */
    public int PlGetSPMapSheng(byte key, byte[] buf) {
        return spMap(spSheng, key, buf);
    }

    /** The finals the table maps to the key, comma separated, into buf; answers the bytes written. */
    public int PlGetSPMapYun(byte key, byte[] buf) {
        return spMap(spYun, key, buf);
    }

    /**
     * Slot i (0 to 25) gets how many held codes continue the typed codes with letter 'a' + i, at
     * most 127; slot 26 how many continue with an apostrophe.
     */
    public int PlGetHotLetter(byte[] out) {
        if (out == null)
            return 0;
        int[] counts = new int[27];
        for (String code : allCodes()) {
            if (code.length() > typed.length() && code.startsWith(typed)) {
                char next = Character.toLowerCase(code.charAt(typed.length()));
                if (next >= 'a' && next <= 'z')
                    counts[next - 'a']++;
                else if (next == '\'')
                    counts[26]++;
            }
        }
        for (int i = 0; i < counts.length && i < out.length; i++)
            out[i] = (byte) Math.min(127, counts[i]);
        return 0;
    }

    public int PlSetEncase(byte[] flags) {
        encase = flags == null ? null : flags.clone();
        return 0;
    }

    // ----------------------------------------------------------------- lookup

    /**
     * Keeps the codes up to the 0 terminator and lists the candidates for them. Mode 6 looks up
     * symbols instead: find type 0 lists the categories (list 1), find type n the symbols of the
     * n-th category (list 0).
     */
    public int PlFind(byte[] codes, int findType, int mode) {
        if (mode == 6) {
            findSymbols(findType);
            return findType == 0 ? symbolLabels.size() : candidates.size();
        }
        StringBuilder sb = new StringBuilder();
        if (codes != null) {
            for (int i = 0; i < codes.length && codes[i] != 0; i++)
                sb.append(mappedLetter((char) (codes[i] & 0xFF)));
        }
        typed = sb.toString();
        spell(mode == 1 && !spYun.isEmpty());
        listCandidates();
        return candidates.size();
    }

    /** List 0 is the candidates, list 100 the user words PlFindUsWord found; no other list is held. */
    public int PlCount(int listType) {
        if (listType == 0)
            return candidates.size();
        if (listType == 100)
            return foundWords.size();
        if (listType == 1)
            return symbolLabels.size();
        return 0;
    }

    public int PlGetStr(CoreString out, int index, int listType) {
        if (out == null)
            return -1;
        CoreString fresh = new CoreString();
        if (listType == 0 && index >= 0 && index < candidates.size()) {
            fresh.value = candidates.get(index);
            fresh.index = index;
            fresh.attr = candidateAttrs.get(index);
        } else if (listType == 100 && index >= 0 && index < foundWords.size()) {
            fresh.value = foundWords.get(index);
            fresh.index = index;
            fresh.attr = ATTR_CAN_DEL | (foundWordRefs.get(index).english ? ATTR_EN : 0);
        } else if (listType == 1 && index >= 0 && index < symbolLabels.size()) {
            fresh.value = symbolLabels.get(index);
            fresh.index = index;
        }
        out.copy(fresh);
        return fresh.value == null ? -1 : 0;
    }

    /** What the typed codes spell as the composing text, with the shown characters of each code. */
    public String PlGetShow(int index, byte[] charLens) {
        if (charLens != null) {
            for (int i = 0; i < spellLens.length && i < charLens.length; i++)
                charLens[i] = spellLens[i];
        }
        return spell;
    }

    /**
     * For candidate index: [0] its length n, [1] the codes it covers (all typed codes), [2..n+1]
     * its characters and [n+2..2n+1] the codes each character covers.
     */
    public int[] PlMatchInfo(int index) {
        if (index < 0 || index >= candidates.size())
            return new int[2];
        String word = candidates.get(index);
        int n = word.length();
        int[] info = new int[2 + 2 * n];
        info[0] = n;
        info[1] = typed.length();
        int left = typed.length();
        for (int i = 0; i < n; i++) {
            info[2 + i] = word.charAt(i);
            int share = i == n - 1 ? left : Math.min(left, Math.max(1, typed.length() / n));
            info[2 + n + i] = share;
            left -= share;
        }
        return info;
    }

    public int PlGetMatchLen() {
        return typed.length();
    }

    public int PlIsLongJP() {
        return 0;
    }

    /**
     * Commands on the current lookup. 1 records the pick of a candidate (a user word gains
     * frequency), 4 deletes the candidate from the user words and contacts, 21 tells whether it is a
     * contact, 30 and 6 end the lookup, 41 lists the held words that follow the candidate (the one
     * picked last once the lookup has ended), 42 lists the candidates of the typed codes again.
     * Commands about pinyin segments and label lists (2, 3, 5, 8, 9, 31 to 35, 50) find no such data
     * here and answer 0.
     */
    public int PlQueryCmd(int index, int cmd) {
        String value = index >= 0 && index < candidates.size() ? candidates.get(index) : null;
        switch (cmd) {
        case 1:
            if (value != null) {
                picked = value;
                Word w = findWord(value);
                if (w != null)
                    w.freq++;
            }
            return 0;
        case 4: {
            if (value == null)
                return 0;
            boolean removed = false;
            Word w;
            while ((w = findWord(value)) != null) {
                words.remove(w);
                removed = true;
            }
            for (int i = contacts.size() - 1; i >= 0; i--) {
                if (contacts.get(i).name.equals(value)) {
                    contacts.remove(i);
                    removed = true;
                }
            }
            if (removed)
                listCandidates();
            return removed ? 1 : 0;
        }
        case 21:
            return value != null && findContact(value) != null ? 1 : 0;
        case 6:
        case 30:
            clearLookup();
            return 0;
        case 41:
            findFollowing(value != null ? value : picked == null ? "" : picked);
            return candidates.size();
        case 42:
            listCandidates();
            return candidates.size();
        default:
            return 0;
        }
    }

    /** Association after handwriting: held words that start with the written characters. */
    public int PlFindLianbyHW(char[] chars, int len) {
        findFollowing(chars == null ? "" : new String(chars, 0, Math.min(len, chars.length)));
        return candidates.size();
    }

    public int PlKeywordFindLian(String text, int len) {
        findFollowing(text == null ? "" : text.substring(0, Math.min(len, text.length())));
        return candidates.size();
    }

    /** No keyword of a sentence is known to this stand-in, so out is left unavailable. */
    public int PlKeywordGetSentenceKeyword(CoreString out) {
        if (out != null)
            out.copy(new CoreString());
        return 0;
    }

    /** No simplified to traditional table is held, so the text comes back as given. */
    public String PlFindFT(String text) {
        return text;
    }

    /** The pinyin of a character, taken from a one-character user word with a code. */
    public byte[] PlGetHWPinyin(char c) {
        for (Word w : words) {
            if (!w.english && w.word.length() == 1 && w.word.charAt(0) == c && w.code.length() > 0) {
                byte[] pinyin = new byte[13];
                int n = Math.min(10, w.code.length());
                for (int i = 0; i < n; i++)
                    pinyin[i] = (byte) w.code.charAt(i);
                pinyin[10] = (byte) n;
                return pinyin;
            }
        }
        return null;
    }

    public int PlEmojiAdjustEmojiRelation(String text, int len, char emoji, int group) {
        if (text == null)
            return -1;
        String key = text.substring(0, Math.min(len, text.length())) + '\0' + emoji;
        emojiRelations.put(key, group);
        return 0;
    }

    // ----------------------------------------------------------------- user words

    public int PlAdjustEnWord(String word, int freq) {
        if (word == null || word.length() == 0)
            return -1;
        addWord(word, word.toLowerCase(), freq, true);
        return 0;
    }

    public int PlAdjustCnWordbyUni(String word, String code, int freq) {
        if (word == null || word.length() == 0)
            return -1;
        addWord(word, code == null ? "" : code, freq, false);
        return 0;
    }

    public int PlAdjustCnWordbyHW(char[] chars, int len) {
        if (chars == null || len <= 0)
            return -1;
        addWord(new String(chars, 0, Math.min(len, chars.length)), "", 0, false);
        return 0;
    }

    /**
     * Reads one word a line, "word", "word code" or "word code freq" (tab or space separated).
     * Charset 2 is plain ASCII; otherwise the text is read by its byte order mark, as UTF-8 when it
     * decodes as such, else as GBK. Returns the number of words taken.
     */
    public int PlImportWords(String path, int charset) {
        String text = readText(path, charset);
        if (text == null)
            return -1;
        int count = 0;
        for (String line : text.split("\r?\n|\r")) {
            String[] parts = line.trim().split("[\t ]+");
            if (parts.length == 0 || parts[0].length() == 0)
                continue;
            String word = parts[0];
            String code = parts.length > 1 ? parts[1] : "";
            int freq = 0;
            if (parts.length > 2) {
                try {
                    freq = Integer.parseInt(parts[2]);
                } catch (NumberFormatException e) {
                    freq = 0;
                }
            }
            boolean english = isAscii(word);
            addWord(word, english && code.length() == 0 ? word.toLowerCase() : code, freq, english);
            count++;
        }
        return count;
    }

    /**
     * Writes the user words as "word\tcode\tfreq" lines: interval 1 the Chinese ones in UTF-16LE
     * after the mark FF FE (as the dictionary sync reads them), any other the English ones in
     * UTF-8; returns the number written.
     */
    public int PlExportWords(String path, byte interval) {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (Word w : words)
            if (w.english != (interval == 1)) {
                sb.append(w.word).append('\t').append(w.code).append('\t').append(w.freq).append('\n');
                count++;
            }
        if (interval != 1)
            return writeText(path, sb.toString()) ? count : -1;
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(("\uFEFF" + sb).getBytes(StandardCharsets.UTF_16LE));
            return count;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Category 20 lists the English words, any other the Chinese ones, each containing filter. */
    public int PlFindUsWord(String filter, int category) {
        foundWords.clear();
        foundWordRefs.clear();
        boolean english = category == 20;
        for (Word w : words) {
            if (w.english == english && (filter == null || w.word.contains(filter))) {
                foundWords.add(w.word);
                foundWordRefs.add(w);
            }
        }
        return foundWords.size();
    }

    /** Deletes the given zero-terminated word, or with none the found word at index id. */
    public int PlDeleteUsWord(byte[] word, int id, boolean chinese) {
        Word target = null;
        if (word != null) {
            int len = 0;
            while (len < word.length && word[len] != 0)
                len++;
            String text = new String(word, 0, len, StandardCharsets.UTF_8);
            for (Word w : words) {
                if (w.word.equals(text) && w.english != chinese) {
                    target = w;
                    break;
                }
            }
        } else if (id >= 0 && id < foundWordRefs.size()) {
            target = foundWordRefs.get(id);
        }
        if (target == null)
            return -1;
        words.remove(target);
        return 0;
    }

    /** Every word held was given by the user; there is no system dictionary. */
    public boolean PlIsCNSysword(int id) {
        return false;
    }

    public boolean PlIsENSysword(byte[] word) {
        return false;
    }

    /** Removes the least used percent of the user words; returns how many went. */
    public int PlUsWordReduce(int percent) {
        if (percent <= 0 || words.isEmpty())
            return 0;
        int remove = words.size() * percent / 100;
        List<Word> sorted = new ArrayList<Word>(words);
        sorted.sort((a, b) -> Integer.compare(a.freq, b.freq));
        for (int i = 0; i < remove; i++)
            words.remove(sorted.get(i));
        return remove;
    }

    /** Copies an old user word file (text lines) to out in this stand-in's own format. */
    public int PlOldUeExport(String in, String out) {
        String text = readText(in, 1);
        if (text == null)
            return -1;
        return writeText(out, text) ? 0 : -1;
    }

    /** Copies an old phrase file (text lines) to out in this stand-in's own format. */
    public int PlOldCpExport(String in, String out) {
        String text = readText(in, 1);
        if (text == null)
            return -1;
        return writeText(out, text) ? 0 : -1;
    }

    // ----------------------------------------------------------------- phrases

    public int PlPhraseGPGetCount() {
        return groups.size();
    }

    public int PlPhraseGPGetInfo(PhraseGPInfo info, int index) {
        if (info == null || index < 0 || index >= groups.size())
            return -1;
        PhraseGroup g = groups.get(index);
        info.group_id = g.id;
        info.word = g.name;
        info.is_open = g.open;
        info.phrase_cnt = countPhrases(g.id);
        return 0;
    }

    /** Type 1 renames or opens/closes the group with info's id, 2 deletes it, 3 adds a group. */
    public int PlPhraseGPEdit(PhraseGPInfo info, byte type) {
        if (info == null)
            return -1;
        PhraseGroup g = findGroup(info.group_id);
        switch (type) {
        case 1:
            if (g == null)
                return -1;
            g.name = info.word;
            g.open = info.is_open;
            return 0;
        case 2:
            if (g == null)
                return -1;
            groups.remove(g);
            for (int i = phrases.size() - 1; i >= 0; i--)
                if (phrases.get(i).groupId == g.id)
                    phrases.remove(i);
            return 0;
        case 3:
            if (info.word == null || info.word.length() == 0)
                return -1;
            g = new PhraseGroup();
            g.id = nextGroupId++;
            g.name = info.word;
            g.open = info.is_open;
            groups.add(g);
            info.group_id = g.id;
            return g.id;
        default:
            return -1;
        }
    }

    /** The number of phrases in the group; the group is kept for the PlPhraseGetInfo calls after. */
    public int PlPhraseGetCount(int groupId) {
        groupOfLastCount = groupId;
        return countPhrases(groupId);
    }

    /**
     * Fills info with phrase index of the group named by the last PlPhraseGetCount. The filled
     * object is remembered so that a later edit or delete of it finds the same phrase.
     */
    public int PlPhraseGetInfo(PhraseInfo info, int index) {
        if (info == null)
            return -1;
        int seen = 0;
        for (Phrase p : phrases) {
            if (p.groupId == groupOfLastCount) {
                if (seen == index) {
                    info.group_id = p.groupId;
                    info.code = p.code;
                    info.word = p.word;
                    info.pos = p.pos;
                    lastPhraseInfos.put(info, p);
                    return 0;
                }
                seen++;
            }
        }
        return -1;
    }

    /**
     * Type 1 edits a phrase read by PlPhraseGetInfo, 2 deletes it, 3 adds one to info.group_id and
     * 4 adds one from a patch list. A code and word already in the group give -10012.
     */
    public int PlPhraseEdit(PhraseInfo info, byte type) {
        if (info == null)
            return -1;
        Phrase p = lastPhraseInfos.get(info);
        if (p == null && (type == 1 || type == 2))
            p = findPhrase(info.group_id, info.code, info.word);
        switch (type) {
        case 1:
            if (p == null || !validPhrase(info))
                return -1;
            p.code = info.code;
            p.word = info.word;
            p.pos = info.pos;
            return 0;
        case 2:
            if (p == null)
                return -1;
            phrases.remove(p);
            lastPhraseInfos.remove(info);
            return 0;
        case 3:
        case 4:
            if (!validPhrase(info))
                return -1;
            if (findPhrase(info.group_id, info.code, info.word) != null)
                return -10012;
            p = new Phrase();
            p.groupId = info.group_id;
            p.code = info.code;
            p.word = info.word;
            p.pos = info.pos;
            phrases.add(p);
            return 0;
        default:
            return -1;
        }
    }

    /**
     * Reads "code=word" or "code,pos=word" lines; a "[name]" line starts a group of that name.
     * Returns the number of phrases added.
     */
    public int PlPhraseImport(String path) {
        String text = readText(path, 1);
        if (text == null)
            return -1;
        int groupId = groups.isEmpty() ? addGroup("") : groups.get(0).id;
        int count = 0;
        for (String line : text.split("\r?\n|\r")) {
            line = line.trim();
            if (line.startsWith("[") && line.endsWith("]") && line.length() > 2) {
                String name = line.substring(1, line.length() - 1);
                PhraseGroup g = null;
                for (PhraseGroup each : groups)
                    if (each.name.equals(name))
                        g = each;
                groupId = g != null ? g.id : addGroup(name);
                continue;
            }
            int eq = line.indexOf('=');
            if (eq <= 0 || eq == line.length() - 1)
                continue;
            PhraseInfo info = new PhraseInfo();
            info.group_id = groupId;
            String head = line.substring(0, eq);
            int comma = head.indexOf(',');
            info.code = comma < 0 ? head : head.substring(0, comma);
            info.pos = 0;
            if (comma >= 0) {
                try {
                    info.pos = Integer.parseInt(head.substring(comma + 1).trim());
                } catch (NumberFormatException e) {
                    info.pos = 0;
                }
            }
            info.word = line.substring(eq + 1);
            if (PlPhraseEdit(info, (byte) 3) >= 0)
                count++;
        }
        return count;
    }

    /** Writes the groups as "[name]" lines, each followed by its "code,pos=word" lines. */
    public int PlPhraseExport(String path, int groupIndex) {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (PhraseGroup g : groups) {
            sb.append('[').append(g.name).append("]\n");
            for (Phrase p : phrases) {
                if (p.groupId == g.id) {
                    sb.append(p.code).append(',').append(p.pos).append('=').append(p.word).append('\n');
                    count++;
                }
            }
        }
        for (Phrase p : phrases) {
            if (findGroup(p.groupId) == null) {
                sb.append(p.code).append(',').append(p.pos).append('=').append(p.word).append('\n');
                count++;
            }
        }
        return writeText(path, sb.toString()) ? count : -1;
    }

    // ----------------------------------------------------------------- symbols

    /** Reads one symbol a line; append false replaces the held ones. Returns the number read. */
    public int PlSymImport(String path, boolean append) {
        String text = readText(path, 1);
        if (text == null)
            return -1;
        if (!append)
            symbols.clear();
        int count = 0;
        for (String line : text.split("\r?\n|\r")) {
            if (line.length() > 0) {
                symbols.add(line);
                count++;
            }
        }
        return count;
    }

    public int PlSymExport(String path) {
        StringBuilder sb = new StringBuilder();
        for (String s : symbols)
            sb.append(s).append('\n');
        return writeText(path, sb.toString()) ? symbols.size() : -1;
    }

    // ----------------------------------------------------------------- contacts

    public int PlCtClean() {
        contacts.clear();
        return 0;
    }

    public int PlCtAddAttris(String[] labels) {
        contactLabels = labels == null ? null : labels.clone();
        return 0;
    }

    /** Adds a contact with its label ids and "value``group" entries; returns its id (from 1). */
    public int PlCtAddContact(String name, String[] labels, String[] infos) {
        if (name == null || name.length() == 0)
            return -1;
        Contact c = new Contact();
        c.id = contacts.isEmpty() ? 1 : contacts.get(contacts.size() - 1).id + 1;
        c.name = name;
        c.labels = labels == null ? new String[0] : labels.clone();
        c.infos = infos == null ? new String[0] : infos.clone();
        contacts.add(c);
        return c.id;
    }

    /** The id of the contact with this name (ids start at 1), or -1 when there is none. */
    public int PlCtGetCount(String name) {
        Contact c = name == null ? null : findContact(name);
        return c == null ? -1 : c.id;
    }

    /** The contact's label ids in the first half and its "value``group" entries in the second. */
    public String[] PlCtGetContact(int id) {
        for (Contact c : contacts) {
            if (c.id == id) {
                int n = Math.min(c.labels.length, c.infos.length);
                String[] out = new String[2 * n];
                for (int i = 0; i < n; i++) {
                    out[i] = c.labels[i];
                    out[n + i] = c.infos[i];
                }
                return out;
            }
        }
        return null;
    }

    // ----------------------------------------------------------------- cells

    public int PlCellCount() {
        return cells.size();
    }

    /** Fills the given objects in install order; returns how many were filled. */
    public int PlCellGetinfo(CellInfo[] out) {
        if (out == null)
            return 0;
        int n = Math.min(out.length, cells.size());
        for (int i = 0; i < n; i++) {
            if (out[i] == null)
                out[i] = new CellInfo();
            fillCell(out[i], cells.get(i));
        }
        return n;
    }

    public int PlCellGetinfoById(CellInfo out, int id) {
        Cell cell = findCell(id);
        if (out == null || cell == null)
            return -1;
        fillCell(out, cell);
        return 0;
    }

    public int PlCellEnable(int id, boolean enable) {
        Cell cell = findCell(id);
        if (cell == null)
            return -1;
        cell.enabled = enable;
        return 0;
    }

    /**
     * Installs a cell file: text lines "word" or "word code" (UTF-8, GBK or by byte order mark).
     * Returns the new cell's id, or -1 when the file cannot be read.
     */
    public int PlCellInstall(String path) {
        String text = readText(path, 1);
        if (text == null)
            return -1;
        Cell cell = new Cell();
        cell.id = nextCellId++;
        cell.path = path;
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        cell.name = dot > 0 ? name.substring(0, dot) : name;
        for (String line : text.split("\r?\n|\r")) {
            String[] parts = line.trim().split("[\t ]+");
            if (parts.length == 0 || parts[0].length() == 0)
                continue;
            boolean english = isAscii(parts[0]);
            String code = parts.length > 1 ? parts[1] : english ? parts[0].toLowerCase() : "";
            cell.words.add(new Word(parts[0], code, 0, english));
        }
        cells.add(cell);
        cellRevision++;
        return cell.id;
    }

    public int PlCellUninstall(int id) {
        Cell cell = findCell(id);
        if (cell == null)
            return -1;
        cells.remove(cell);
        cellRevision++;
        return 0;
    }

    /** The revision of the installed cell set: it grows with every install and uninstall. */
    public int PlCellGetVer(int kind) {
        return cellRevision;
    }

    /** No system cells are held. */
    public int PlCellGetSysVER() {
        return 0;
    }

    // ----------------------------------------------------------------- keyword (emoji) cells

    public int PlKeywordCellInstall(String path, byte[] data, int len) {
        byte[] held;
        if (data != null) {
            held = new byte[Math.max(0, Math.min(len, data.length))];
            System.arraycopy(data, 0, held, 0, held.length);
        } else {
            held = readBytes(path);
        }
        if (held == null)
            return -1;
        int id = nextKeywordCellId++;
        keywordCells.put(id, held);
        return id;
    }

    public int PlKeywordCellUninstall(int id) {
        return keywordCells.remove(id) != null ? 0 : -1;
    }

    /** 0 when a keyword cell of this id is installed, -1 otherwise. */
    public int PlKeywordCellInfoByCellId(KeywordInfo info, int id) {
        return keywordCells.containsKey(id) ? 0 : -1;
    }

    // ----------------------------------------------------------------- graphics

    /**
     * Tints the pixels of src into dst: each keeps its alpha and takes the RGB of color scaled by
     * its own brightness, so white becomes color and black stays black.
     */
    public void GlChangeColor(int[] src, int[] dst, int color) {
        int n = Math.min(src.length, dst.length);
        int r = (color >> 16) & 0xff, g = (color >> 8) & 0xff, b = color & 0xff;
        for (int i = 0; i < n; i++) {
            int p = src[i];
            int level = (((p >> 16) & 0xff) + ((p >> 8) & 0xff) * 2 + (p & 0xff)) >> 2;
            dst[i] = (p & 0xff000000) | ((r * level / 255) << 16) | ((g * level / 255) << 8)
                    | (b * level / 255);
        }
    }

    /** Night mode: halves the RGB of the first size pixels in place and keeps their alpha. */
    public void GlSetNight(int[] pixels, int size) {
        int n = Math.min(size, pixels.length);
        for (int i = 0; i < n; i++) {
            int p = pixels[i];
            pixels[i] = (p & 0xff000000) | ((p >> 1) & 0x7f7f7f);
        }
    }

    // ----------------------------------------------------------------- helpers

    private void clearLookup() {
        typed = "";
        spell = "";
        spellLens = new byte[0];
        candidates.clear();
        candidateAttrs.clear();
    }

    /** The typed codes (with the case flags applied), then held words whose code starts with them. */
    private void listCandidates() {
        candidates.clear();
        candidateAttrs.clear();
        if (typed.length() == 0)
            return;
        StringBuilder echo = new StringBuilder(spell);
        if (encase != null) {
            for (int i = 0; i < echo.length() && i < encase.length; i++)
                if ((encase[i] & 1) != 0)
                    echo.setCharAt(i, Character.toUpperCase(echo.charAt(i)));
        }
        candidates.add(echo.toString());
        candidateAttrs.add(0);
        String lower = spell.toLowerCase();
        for (Phrase p : phrases)
            if (p.code != null && p.code.equals(lower))
                addCandidate(p.word, ATTR_PHRASE);
        List<Word> matches = new ArrayList<Word>();
        for (Word w : words)
            if (w.code.length() > 0 && w.code.startsWith(lower))
                matches.add(w);
        matches.sort((a, b) -> Integer.compare(b.freq, a.freq));
        for (Word w : matches)
            addCandidate(w.word, ATTR_CAN_DEL | (w.english ? ATTR_EN : 0));
        for (Cell cell : cells)
            if (cell.enabled)
                for (Word w : cell.words)
                    if (w.code.length() > 0 && w.code.startsWith(lower))
                        addCandidate(w.word, w.english ? ATTR_EN : 0);
    }

    /**
     * Spells the typed codes: with doublePinyin, each key pair as the first valid syllable of the
     * pair's initials (the table's, the letter, none for a vowel) and finals (the table's, the
     * letter), or the two letters when none is valid; a last single key as its initial.
     */
    private void spell(boolean doublePinyin) {
        StringBuilder out = new StringBuilder();
        spellLens = new byte[typed.length()];
        for (int i = 0; i < typed.length(); i += doublePinyin ? 2 : 1) {
            char k1 = typed.charAt(i);
            List<String> initials = new ArrayList<String>(spSheng.getOrDefault(k1, new ArrayList<String>()));
            initials.add(String.valueOf(k1));
            if ("aoe".indexOf(k1) >= 0)
                initials.add("");
            String initial = doublePinyin ? initials.get(0) : String.valueOf(k1);
            String syllable = initial;
            if (doublePinyin && i + 1 < typed.length()) {
                char k2 = typed.charAt(i + 1);
                List<String> finals = new ArrayList<String>(spYun.getOrDefault(k2, new ArrayList<String>()));
                finals.add(String.valueOf(k2));
                syllable = null;
                for (String in : initials)
                    for (String fin : finals)
                        if (syllable == null && SYLLABLES.contains(in + fin)) {
                            initial = in;
                            syllable = in + fin;
                        }
                if (syllable == null) {
                    initial = String.valueOf(k1);
                    syllable = typed.substring(i, i + 2);
                }
                spellLens[i + 1] = (byte) (syllable.length() - initial.length());
            }
            spellLens[i] = (byte) initial.length();
            out.append(syllable);
        }
        spell = out.toString();
    }

    private static int spMap(Map<Character, List<String>> map, byte key, byte[] buf) {
        List<String> parts = map.get((char) (key & 0xFF));
        byte[] text = parts == null ? new byte[0] : String.join(",", parts).getBytes(StandardCharsets.US_ASCII);
        int n = Math.min(text.length, buf.length);
        System.arraycopy(text, 0, buf, 0, n);
        return n;
    }

    /** The categories of sym.bin (find type 0), or the symbols of category findType as candidates. */
    private void findSymbols(int findType) {
        if (symbolTable == null) {
            symbolTable = new ArrayList<String[]>();
            String text = null;
            for (int i = 0; initFiles != null && i < initFiles.length && text == null; i++)
                if (initFiles[i] != null && initFiles[i].endsWith("/sym.bin"))
                    text = readText(initFiles[i], 1);
            for (String line : text == null ? new String[0] : text.split("\r?\n|\r")) {
                int tab = line.indexOf('\t');
                if (tab > 0)
                    symbolTable.add(new String[] {line.substring(0, tab), line.substring(tab + 1)});
            }
        }
        clearLookup();
        symbolLabels.clear();
        if (findType == 0) {
            for (String[] category : symbolTable)
                symbolLabels.add(category[0]);
        } else if (findType <= symbolTable.size()) {
            for (String symbol : symbolTable.get(findType - 1)[1].split(" "))
                if (symbol.length() > 0)
                    addCandidate(symbol, 0);
        }
    }

    /** Candidates that continue the given text: held words that start with it and are longer. */
    private void findFollowing(String text) {
        clearLookup();
        if (text.length() == 0)
            return;
        for (Word w : words)
            if (w.word.length() > text.length() && w.word.startsWith(text))
                addCandidate(w.word.substring(text.length()), 0);
        for (Cell cell : cells)
            if (cell.enabled)
                for (Word w : cell.words)
                    if (w.word.length() > text.length() && w.word.startsWith(text))
                        addCandidate(w.word.substring(text.length()), 0);
    }

    private void addCandidate(String word, int attr) {
        if (word != null && word.length() > 0 && !candidates.contains(word)) {
            candidates.add(word);
            candidateAttrs.add(attr);
        }
    }

    private List<String> allCodes() {
        List<String> codes = new ArrayList<String>();
        for (Word w : words)
            codes.add(w.code);
        for (Phrase p : phrases)
            codes.add(p.code);
        for (Cell cell : cells)
            if (cell.enabled)
                for (Word w : cell.words)
                    codes.add(w.code);
        return codes;
    }

    private void addWord(String word, String code, int freq, boolean english) {
        for (Word w : words) {
            if (w.word.equals(word) && w.english == english) {
                if (code.length() > 0)
                    w.code = code;
                w.freq = Math.max(w.freq, freq) + 1;
                return;
            }
        }
        words.add(new Word(word, code, freq, english));
    }

    private Word findWord(String word) {
        for (Word w : words)
            if (w.word.equals(word))
                return w;
        return null;
    }

    private Contact findContact(String name) {
        for (Contact c : contacts)
            if (c.name.equals(name))
                return c;
        return null;
    }

    private PhraseGroup findGroup(int id) {
        for (PhraseGroup g : groups)
            if (g.id == id)
                return g;
        return null;
    }

    private int addGroup(String name) {
        PhraseGroup g = new PhraseGroup();
        g.id = nextGroupId++;
        g.name = name;
        g.open = true;
        groups.add(g);
        return g.id;
    }

    private int countPhrases(int groupId) {
        int count = 0;
        for (Phrase p : phrases)
            if (p.groupId == groupId)
                count++;
        return count;
    }

    private Phrase findPhrase(int groupId, String code, String word) {
        for (Phrase p : phrases)
            if (p.groupId == groupId && p.code != null && p.code.equals(code) && p.word != null && p.word.equals(word))
                return p;
        return null;
    }

    private static boolean validPhrase(PhraseInfo info) {
        return info.code != null && info.code.length() > 0 && info.word != null && info.word.length() > 0;
    }

    private Cell findCell(int id) {
        for (Cell cell : cells)
            if (cell.id == id)
                return cell;
        return null;
    }

    private void fillCell(CellInfo out, Cell cell) {
        out.client_guid = cell.id;
        out.is_enabled = cell.enabled;
        out.name = cell.name;
        out.ci_count = cell.words.size();
    }

    private static boolean isAscii(String s) {
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) >= 128)
                return false;
        return true;
    }

    private static byte[] readBytes(String path) {
        if (path == null)
            return null;
        File file = new File(path);
        if (!file.isFile())
            return null;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                bytes.write(buf, 0, n);
            return bytes.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** Charset 2 reads ASCII; otherwise a byte order mark decides, then UTF-8, else GBK. */
    private static String readText(String path, int charset) {
        byte[] data = readBytes(path);
        if (data == null)
            return null;
        if (charset == 2)
            return new String(data, StandardCharsets.US_ASCII);
        if (data.length >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE)
            return new String(data, 2, data.length - 2, StandardCharsets.UTF_16LE);
        if (data.length >= 2 && (data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF)
            return new String(data, 2, data.length - 2, StandardCharsets.UTF_16BE);
        int start = data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB
                && (data[2] & 0xFF) == 0xBF ? 3 : 0;
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(data, start, data.length - start)).toString();
        } catch (CharacterCodingException e) {
            return new String(data, Charset.forName("GBK"));
        }
    }

    private static boolean writeText(String path, String text) {
        if (path == null)
            return false;
        OutputStream out = null;
        try {
            out = new FileOutputStream(path);
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
