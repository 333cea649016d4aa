/*
 * Holds the alpha and animation name of an indicator skin, starting from the current theme's
 * indicator values so attributes that are not read keep them, and init loads the named
 * AnimationSet.
 */
package com.baidu;

/**
 * Alpha and animation of a skin.
 */
public final class SkinHolder extends ValueParser {
    public AnimationSet animation;
    public byte alpha;
    private String animationName;

    public SkinHolder() {
        // Copies settings from the current holder if any.
        SkinHolder previous;
        if (SkinTheme.current != null && (previous = SkinTheme.current.indicator) != null) {
            alpha = previous.alpha;
            animationName = previous.animationName;
        }
    }

    public final void readAttribute(int field_, byte[] buf, int size) {
        switch (field_) {
            case 4: alpha = (byte) parseInt(buf, size); break;
            case 62: animationName = new String(buf, 0, size);
        }
    }

    /**
     * Loads the animation set of the skin.
     */
    public final void init() {
        if (animationName != null) {
            // The set is initialized right after loading so its frames have arrays; animation
            // stays null when no name is known.
            animation = AnimationSet.load(animationName);
            animation.init();
        }
    }
}
