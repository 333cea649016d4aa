/*
 * Reads an animation resource into header indexes (frame count, cell, bar and hint indexes) and a
 * table of KeyEntry frames indexed by section id. load fetches the asset bytes and hands them to
 * load2, and the overridden onSection and onValue callbacks fill this object while the bytes are
 * parsed. Callers then run init so every frame has its arrays, may call scale, and read frames
 * through getFrame.
 */
package com.baidu;

import com.baidu.input.pub.ResourceStrings2;

/**
 * Loads animation frames from animation resources.
 */
public final class AnimationSet extends SectionParser {
    public short barIndex, hintAuxIndex, frameCount;
    public short barArrowIndex, cellStyleIndex, hintMainIndex;
    /**
     * Both arrays are created together on the first value of their category, five slots each, and
     * stay null if that category never appears.
     */
    public short cellIndexes[] = null, cellAuxIndexes[] = null;
    /**
     * Indexed by section id; slot 0 can be filled but getFrame never returns it.
     */
    public KeyEntry[] frames;

    /**
     * Loads and returns a animation set.
     */
    public static final AnimationSet load(final String animation) {
        AnimationSet value = new AnimationSet();
        byte[] data = SkinTheme.loadAsset(ResourceStrings2.buildResourcePath(animation, false), (byte)9);
        value.load2(data, true);
        return value;
    }

    @Override
    protected final void onSection(final int type) {
        switch (type) {
            case 4801359:
                // The table is sized once, at the first frame section, so the frame count must
                // already be read by then: frameCount 3 gives length 4 for ids 1 to 3, while an
                // unread or negative count gives length 1.
                if (frames == null) frames = new KeyEntry[Math.max(frameCount, 0) + 1];
                // Section ids outside the table create no frame, and onValue then skips their
                // attributes.
                if (sectionId < 0 || sectionId >= frames.length) break;
                frames[sectionId] = new KeyEntry();
                break;
        }
    }

    /**
     * Returns a frame definition of assigned id.
     */
    public final KeyEntry getFrame(int frameId) {
        if (frames == null) return null;
        // Only ids 1 to frameCount that also fit the table are returned; with frameCount 3, ids 0
        // and 4 both give null.
        return (frameId <= 0 || frameId > frameCount || frameId >= frames.length) ? null : frames[frameId];
    }

    /**
     * Initializes those frames.
     */
    public final void init() {
        if (frames != null) {
            // scale reads size, pivot and bounds of every frame, so init must run first to
            // allocate any arrays the resource did not set.
            for (KeyEntry frame : frames) {
                if (frame != null) frame.init();
            }
        }
    }

    @Override
    protected final void onValue(final int category, final int field, final int size) {
        switch (category) {
            case 4672591:
                switch (field) {
                    case 31: frameCount = (short) parseDecimal(size); break;
                }
                break;

            case 4342098:
                switch (field) {
                    case 52: cellStyleIndex = (short) parseDecimal(size); break;
                    case 77: barIndex = (short) parseDecimal(size); break;
                    case 78: barArrowIndex = (short) parseDecimal(size); break;
                }
                break;

            case 4477505:
                if (cellIndexes == null) {
                    cellIndexes = new short[5];
                    cellAuxIndexes = new short[5];
                }
                // The number is parsed even for fields not listed below, and is then dropped.
                final short value = (short) parseDecimal(size);
                switch (field) {
                    case 81: cellIndexes[0] = value; break;
                    case 82: cellIndexes[1] = value; break;
                    case 83: cellIndexes[2] = value; break;
                    case 84: cellIndexes[3] = value; break;
                    case 85: cellIndexes[4] = value; break;
                    case 86: cellAuxIndexes[0] = value; break;
                    case 87: cellAuxIndexes[1] = value; break;
                    case 88: cellAuxIndexes[2] = value; break;
                    case 89: cellAuxIndexes[3] = value; break;
                    case 90: cellAuxIndexes[4] = value; break;
                }
                break;

            case 4801359:
                if (frames == null || sectionId < 0 || sectionId >= frames.length || frames[sectionId] == null) break;
                // The frame reads its own attribute straight from the shared line buffer.
                frames[sectionId].readAttribute(field, lineBuffer, size);
                break;

            case 4737358:
                switch (field) {
                    case 77: hintMainIndex = (short) parseDecimal(size); break;
                    case 78: hintAuxIndex = (short) parseDecimal(size); break;
                }
                break;
        }
    }

    /**
     * Scales sizes, pivots and bounds of all frames.
     * @param factor scale factor
     */
    public final void scale(float factor) {
        KeyEntry[] ls = frames;
        if (ls == null) return;
        for (KeyEntry l : ls) {
            if (l == null) continue;
            // Compound assignment casts the float product back to int, truncating: a width of 45
            // scaled by 1.5 becomes 67.
            l.size[0] *= factor;
            l.size[1] *= factor;
            l.pivot[0] *= factor;
            l.pivot[1] *= factor;
            l.bounds[0] *= factor;
            l.bounds[1] *= factor;
            l.bounds[2] *= factor;
            l.bounds[3] *= factor;
        }
    }
}
