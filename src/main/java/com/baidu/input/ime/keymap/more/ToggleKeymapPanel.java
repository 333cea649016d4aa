/*
 * Keeps an on/off flag per candidate, shares the array with ImeGlobals.toggleStates, and stores it
 * in featureFlags. Byte 180 holds the flag count; from byte 181, each byte holds two flags, one in
 * bits 0-1 and one in bits 4-5. onPrepareLayout must run loadFlags first, because saveFlags writes
 * only after a load. Selecting a candidate shows its flag as interactive, and a layout flip
 * toggles and saves it.
 */
package com.baidu.input.ime.keymap.more;

import com.baidu.input.ImeService;
import com.baidu.input.pub.ImeGlobals;

/**
 * 开关类键盘面板
 */
public final class ToggleKeymapPanel extends MoreKeymapPanel {
    /**
     * Same array as toggleStates, so writes here change the global state.
     */
    protected boolean[] flags;
    /**
     * Blocks saveFlags until a load has finished. It stays false after the all-on default.
     */
    private boolean flagsLoaded;
    private ImeService imeService;


    private final void loadFlags() {
        flagsLoaded = true;
        final boolean[] toggled = ImeGlobals.toggleStates;
        if (toggled == null)
            return;

        flags = toggled;
        int length = toggled.length;
        if (ImeGlobals.configFlags[47]) {
            // All flags default to true and are not saved, and configFlags[47] is then cleared.
            flagsLoaded = false;
            // 默认开启
            for (int i = 0; i < length; ++i)
                flags[i] = true;
        }
        else if (ImeGlobals.featureFlags.readByte(180) == 0) {
            // 首次加载，写入开关数量并保存当前开关
            ImeGlobals.featureFlags.writeByte(180, length);
            saveFlags();
            return;
        }
        else {
            for (int i = 0; i < length; ++i) {
                int idx = 180 + 1 + (i >> 1);
                byte b = ImeGlobals.featureFlags.readByte(idx);
                // Example: i=5 reads byte 183, bits 4-5; the flag is on only if they equal 1.
                b = (byte) ((i & 1) == 1 ? (b & 0x30) >> 4 : b & 3);
                flags[i] = (b == 0x01);
            }
        }   // else

        ImeGlobals.configFlags[47] = false;
    }

    private final void saveFlags() {
        if (flags == null || !flagsLoaded)
            return;

        // 4 bits each
        int repo = 180 + 1;
        // Stores at most 32 flags (bytes 181-196). Each write keeps the other slot's bits and
        // clears bits 2-3 and 6-7.
        for (int i = 0, size = Math.min(flags.length, 32); i < size; ++i) {
            int idx = repo + (i >> 1);
            byte b = ImeGlobals.featureFlags.readByte(idx);
            int b1 = (flags[i] ? 0x01 : 0x00);
            b1 = ((i & 1) == 1) ? ((b1 << 4) | (b & 0x03)) : (b1 | (b & 0x30));
            ImeGlobals.featureFlags.writeByte(idx, b1);
        }
    }

    @Override
    public final void onLayoutChanged(boolean upDirectionChanged) {
        if (upDirectionChanged) {
            interactive = !interactive;
            if (flags != null)
                flags[ImeGlobals.selectionStart] = interactive;
            saveFlags();
            ImeGlobals.configFlags[6] = interactive;
        }
    }
    
    // ////////////////////////////////////////////////////////////////////////
    // //                     Override IKeymapPanel                        ///
    // ////////////////////////////////////////////////////////////////////////
    public ToggleKeymapPanel(ImeService service) {
        super();
        this.imeService = service;
    }

    @Override
    public final void onCandidateSelected(int index) {
        ImeGlobals.selectionStart = index;
        // Index 3 also commits pending sync work.
        if (index == 3 && ImeGlobals.syncHelper != null)
            ImeGlobals.syncHelper.commitPending();
        composer.selectLabel();
        // If toggleStates is null, interactive keeps its earlier value.
        if (ImeGlobals.toggleStates != null)
            interactive = flags[index];
        ImeGlobals.configFlags[6] = interactive;
        resetSize();
    }

    @Override
    protected final void onPrepareLayout() {
        // Flags must be loaded before onCandidateSelected reads them.
        loadFlags();
        candidateList.setSelectedIndex(ImeGlobals.selectionStart);
        onCandidateSelected(ImeGlobals.selectionStart);
    }
}
