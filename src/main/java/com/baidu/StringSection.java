/*
 * Loads the character-style resource: init reads the asset bytes, the section callbacks build
 * CharStyle entries, and every image name the styles mention is collected into a pool written at
 * the start of the same byte array. Image references are ints with the pool slot in the high 16
 * bits and a piece number in the low 16 bits; after parsing each pooled name is loaded as a
 * NinePatchImage, and getSlotValue turns such an id back into a DrawFrame. clean releases the
 * images and entries.
 */
package com.baidu;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

/**
 * Character styles of a theme package and the pool of images they refer to.
 */
public final class StringSection extends SectionParser {
    /**
     * Indexed by section id; getEntry never returns slot 0.
     */
    public CharStyle[] entries;
    public short flags;
    private int entryCount = 0;
    private NinePatchImage[] slots; // Pool of image data.
    /**
     * Number of names in the pool, which is also the number of images loaded by init.
     */
    private int slotCount;

    // The line holds a name, a ',' and a number. The name is added to the
    // name pool if it is new. Returns the pool slot in the high 16 bits and
    // the number in the low 16 bits.
    private final int addStringEntry(int length) {
        int value = 0;
        int factor = 1;

        // Reads the number after the last ',' and cuts the name there.
        for (int i = length - 1; i > 0; i--) {
            byte b = lineBuffer[i];
            if (b == 44) { // ','.
                length = i;
                break;
            }
            if (b >= 48 && b <= 57) { // '0'-'9'.
                value += (b & 0x0f) * factor;
                factor *= 10;
            }
        }

        // Finds the slot of the name among the names already in the pool.
        // Each pool item is a length byte followed by the name bytes.
        int total = sourceBytes.length;
        int pos = 0;
        int slot;
        int next;
        // next is the index of the current item's last byte, whether the comparison stopped early
        // or the lengths differ, so pos lands on the following length byte; a full match breaks
        // with slot at the found item.
        for (slot = 0; pos < total && slot < slotCount; slot++, pos = next + 1) {
            if (length == sourceBytes[pos]) {
                pos++;
                int k;
                for (k = 0; k < length && lineBuffer[k] == sourceBytes[pos]; k++, pos++);
                if (k >= length) break;
                next = pos + (length - k - 1);
            } else {
                next = sourceBytes[pos] + pos;
            }
        }
        // A name not found is appended at pos, the end of the pool, taking the next slot number.
        if (slot >= slotCount) {
            sourceBytes[pos] = (byte) length;
            System.arraycopy(lineBuffer, 0, sourceBytes, pos + 1, length);
            slotCount++;
        }
        // Example: a new name in slot 2 with number 5 gives 0x20005.
        return (slot << 16) | value;
    }

    /**
     * Cleans allocated memory.
     */
    public final void clean() {
        entries = null;
        if (slots != null) {
            for (int i = 0; i < slotCount; i++) {
                if (slots[i] != null) {
                    slots[i].clean();
                    slots[i] = null;
                }
            }
            slots = null;
        }
        flags = 0;
        // Resets the inherited loaded flag along with the images and entries.
        loaded = false;
    }

    @Override
    protected final void onSection(final int type) {
        switch (type) {
            case 5461081:
                // Ids up to entryCount are accepted, matching the entryCount + 1 sized array.
                if (entries == null || sectionId < 0 || sectionId > entryCount || sectionId >= entries.length) break;
                entries[sectionId] = new CharStyle();
                break;
        }
    }

    /**
     * Gets real image data of the the entry ID.
     */
    public final DrawFrame getSlotValue(final int entryId) {
        // 0 means the style has no image.
        if (entryId == 0) return null;
        if (entryCount > 0 && slots != null) {
            final int index = entryId >> 16;
            if (index >= 0 && index < slots.length && slots[index] != null && slots[index].pieces != null) {
                final int value = entryId & 0xffff;
                if (value <= slots[index].pieceCount) return slots[index].pieces[value];
            }
        }
        return null;
    }

    /**
     * Gets style entry of the entry id.
     */
    public final CharStyle getEntry(final int styleId) {
        if (entries != null && styleId > 0 && styleId < entries.length)
            return entries[styleId];
        return null;
    }

    /**
     * Loads the styles and the images they use.
     */
    public final void init() {
        String name = ResourceStrings2.buildResourcePath(ResourceStrings2.fileNames[22], !ImeGlobals.isSoundOn);
        sourceBytes = loadAsset(name, (byte)0);
        // A missing asset removes the "SKT1" preference and returns with no styles loaded.
        if (sourceBytes == null) {
            SharedPreferences pre = appContext.getSharedPreferences(appContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pre.edit();
            editor.remove("SKT1");
            editor.commit();
            return;
        }

        slotCount = 0;
        CharStyle.loadTypeface(false, null);
        // With isSoundOn false the count is found before parsing; otherwise onValue reads it from
        // field 28.
        if (!ImeGlobals.isSoundOn) entryCount = findSectionValue(sourceBytes, 5461081);
        load2(sourceBytes, false);
        if (slotCount > 0) {
            slots = new NinePatchImage[slotCount];
            // Walks the pool in the layout addStringEntry wrote: a length byte, then that many
            // name bytes.
            int off = 0;
            for (byte i = 0; i < slotCount; i++) {
                int len = sourceBytes[off++];
                String entry = null;
                try {
                    // A name that fails to decode leaves its slot null, and getSlotValue then
                    // returns null for ids in that slot.
                    entry = new String(sourceBytes, off, len, "UTF-8");
                } catch (Exception e) {
                    // do nothing.
                }

                off += len;
                if (entry != null) {
                    slots[i] = new NinePatchImage();
                    slots[i].loadFromFile(entry);
                }
            }
            if (ImeSettings.hasFlag32) NinePatchImage.nightPixels = null;
        }
        if (CharStyle.customFontEnabled) CharStyle.loadTypeface(true, appContext);
        // The bytes are no longer needed once every pooled name has been read.
        sourceBytes = null;
    }

    @Override
    protected final void onValue(final int category, final int field, final int size) {
        switch (category) {
            case 4672591:
                switch (field) {
                    case 28:
                        if (ImeGlobals.isSoundOn) {
                            entryCount = parseDecimal(size);
                        }
                        // Allocated here in both cases, so the count must be known before this
                        // field is reached.
                        entries = new CharStyle[entryCount + 1];
                        break;
                    case 55:
                        flags = (short) parseDecimal(size);
                        break;
                }
                break;
            case 5461081:
                if (entries == null || sectionId < 0 || sectionId > entryCount || sectionId >= entries.length
                        || entries[sectionId] == null) break;
                switch (field) {
                    case 1:
                        // Image name fields go through the pool, and other fields are parsed by
                        // the style itself.
                        entries[sectionId].bitmapId = addStringEntry(size);
                        break;
                    case 2:
                        entries[sectionId].pressedBitmapId = addStringEntry(size);
                        break;
                    default:
                        entries[sectionId].parseProperty(field, lineBuffer, size);
                }
                break;
        }
    }

    /**
     * Scales all styles.
     */
    public final void scale(float factor) {
        // entries must exist, so this is only valid after init has parsed the count field.
        for (int i = 0, len = entries.length; i < len; i++) {
            if (entries[i] != null) entries[i].applyScale(factor);
        }
    }
}
