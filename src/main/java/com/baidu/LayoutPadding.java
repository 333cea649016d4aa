/*
 * Holds left, top and bottom margins for a layout, starting from the current theme border's values
 * when a theme and border exist, and then overwritten field by field as applyTag receives parsed
 * tags.
 */
package com.baidu;

public class LayoutPadding extends ValueParser {
    private boolean overridden;
    public short marginBottom;
    public short marginLeft;
    public short marginTop;

    public LayoutPadding() {
        if (!(SkinTheme.current == null || SkinTheme.current.border == null)) {
            this.marginLeft = SkinTheme.current.border.marginLeft;
            this.marginTop = SkinTheme.current.border.marginTop;
            this.marginBottom = SkinTheme.current.border.marginBottom;
        }
    }

    public void applyTag(int tag, byte[] data, int length) {
        switch (tag) {
            case 6:
                this.marginLeft = (short) parseInt(data, length);
                return;
            case 7:
                this.marginTop = (short) parseInt(data, length);
                // Top also becomes bottom until tag 92 has set bottom itself, so tag 7 alone gives
                // equal top and bottom, while 92 followed by 7 keeps them separate.
                if (!this.overridden) {
                    this.marginBottom = this.marginTop;
                    return;
                }
                return;
            case 92:
                this.overridden = true;
                this.marginBottom = (short) parseInt(data, length);
                return;
            default:
                return;
        }
    }
}
