package com.baidu.input.pub;

/**
 * One string of the native core: a candidate, a composing text or a contact match. PlGetStr fills
 * value, index, attr and pinyin; the Java side adds its own marks to flag with setFlag.
 *
 * attr bits (set by the core): 0x2 multimedia (type in bits 24..31), 0x4 gram
 * sentence, 0x8 emoji, 0x20 top prediction, 0x40 cloud emoji, 0x80 cloud emoji
 * association, 0x100 locked list item, 0x200 symbol association, 0x400 association, 0x800 old
 * stroke definition, 0x1000 phrase, 0x2000 English, 0x4000 deletable user word, 0x8000 limited
 * user word.
 */
public final class CoreString {
    private static final int ATTR_MULTIMEDIA = 0x2;
    private static final int ATTR_GRAM_CJ = 0x4;
    private static final int ATTR_EMOJI = 0x8;
    private static final int ATTR_TOP_PRED = 0x20;
    private static final int ATTR_CS_EMOJI = 0x40;
    private static final int ATTR_CS_EMOJI_LX = 0x80;
    private static final int ATTR_LIST_ITEM_LOCK = 0x100;
    private static final int ATTR_SYM_LX = 0x200;
    private static final int ATTR_LX = 0x400;
    private static final int ATTR_BW_OLD_DEF = 0x800;
    private static final int ATTR_PHRASE = 0x1000;
    private static final int ATTR_EN = 0x2000;
    private static final int ATTR_CAN_DEL = 0x4000;
    private static final int ATTR_CAN_LIMIT = 0x8000;

    public String value;
    public int index;
    // kind bits written by the core
    public int attr;
    // marks written by the Java side: 1 has a contact, 4 built-in emoji, 8 emoji group entry
    public short flag;
    private byte[] pinyin;

    public CoreString() {
    }

    public final boolean hasFlag(short mask) {
        return (flag & mask) != 0;
    }

    public final void setFlag(short mask) {
        flag |= mask;
    }

    /**
     * A string is available when it has a non-empty value; a multimedia command may carry none.
     */
    public final boolean isAvailable() {
        return (value != null && value.length() > 0) || (attr & ATTR_MULTIMEDIA) != 0;
    }

    public final boolean isMultimedia() {
        return (attr & ATTR_MULTIMEDIA) != 0;
    }

    public final byte getMultimediaType() {
        return (byte) (attr >>> 24);
    }

    public final boolean isGramCJ() {
        return (attr & ATTR_GRAM_CJ) != 0;
    }

    // also true for the emoji the Java side lists: built-in (flag 4) and emoji group (flag 8)
    public final boolean isEmoji() {
        return (attr & ATTR_EMOJI) != 0 || hasFlag((short) 4) || hasFlag((short) 8);
    }

    // a list slot in use: the candidate lists the Java side builds (symbols, committed text) carry
    // no core attr bits, so a slot counts by its string (or multimedia item)
    public final boolean isOccupted() {
        return value != null || (attr & ATTR_MULTIMEDIA) != 0;
    }

    public final boolean isTopPred() {
        return (attr & ATTR_TOP_PRED) != 0;
    }

    public final boolean isCsEmoji() {
        return (attr & ATTR_CS_EMOJI) != 0;
    }

    public final boolean isCsEmojiLX() {
        return (attr & ATTR_CS_EMOJI_LX) != 0;
    }

    public final boolean isListItemLock() {
        return (attr & ATTR_LIST_ITEM_LOCK) != 0;
    }

    public final boolean isSymLX() {
        return (attr & ATTR_SYM_LX) != 0;
    }

    public final boolean isLX() {
        return (attr & ATTR_LX) != 0;
    }

    public final boolean isBW_OldDef() {
        return (attr & ATTR_BW_OLD_DEF) != 0;
    }

    public final boolean isPhrase() {
        return (attr & ATTR_PHRASE) != 0;
    }

    public final boolean isEn() {
        return (attr & ATTR_EN) != 0;
    }

    public final boolean canDel() {
        return (attr & ATTR_CAN_DEL) != 0;
    }

    public final boolean canLimit() {
        return (attr & ATTR_CAN_LIMIT) != 0;
    }

    public final void setPinyin(byte[] data) {
        pinyin = data;
    }

    public final byte[] getPinyin() {
        return pinyin;
    }

    /**
     * The pinyin array is shared, not copied; neither side writes into it after it is set. An
     * empty list slot (null) leaves this string empty, as a fresh one.
     */
    public final void copy(CoreString src) {
        if (src == null)
            src = new CoreString();
        value = src.value;
        index = src.index;
        attr = src.attr;
        flag = src.flag;
        pinyin = src.pinyin;
    }
}
