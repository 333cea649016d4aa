/*
 * Holds integer IDs for attributes and views, plus styleable attribute arrays with one index
 * constant per entry, in the shape of an Android R class. Each styleable index constant gives the
 * position of its attribute within the matching array. Code reading a TypedArray obtained with one
 * of these arrays can then look values up by name instead of by raw position.
 */
package com.baidu;

public final class R2 {
    /**
     * Attribute IDs; the styleable arrays below use them alongside platform android.R.attr IDs of
     * the same name.
     */
    public static final class attr {
        public static final int alpha = 2130903079;
        public static final int font = 2130903155;
        public static final int fontProviderAuthority = 2130903157;
        public static final int fontProviderCerts = 2130903158;
        public static final int fontProviderFetchStrategy = 2130903159;
        public static final int fontProviderFetchTimeout = 2130903160;
        public static final int fontProviderPackage = 2130903161;
        public static final int fontProviderQuery = 2130903162;
        public static final int fontStyle = 2130903163;
        public static final int fontVariationSettings = 2130903164;
        public static final int fontWeight = 2130903165;
        public static final int ttcIndex = 2130903308;
    }
    
    /**
     * View ID constants. They are not in numeric order: title 2131231123 precedes
     * tag_transition_group 2131231093, so nothing may assume sorted values.
     */
    public static final class id {
        public static final int action_container = 2131230735;
        public static final int action_divider = 2131230737;
        public static final int action_image = 2131230738;
        public static final int action_text = 2131230744;
        public static final int actions = 2131230745;
        public static final int async = 2131230754;
        public static final int blocking = 2131230770;
        public static final int chronometer = 2131230808;
        public static final int forever = 2131230888;
        public static final int icon = 2131230910;
        public static final int icon_group = 2131230911;
        public static final int info = 2131230918;
        public static final int italic = 2131230922;
        public static final int line1 = 2131230932;
        public static final int line3 = 2131230933;
        public static final int normal = 2131230957;
        public static final int notification_background = 2131230983;
        public static final int notification_main_column = 2131230984;
        public static final int notification_main_column_container = 2131230985;
        public static final int right_icon = 2131231016;
        public static final int right_side = 2131231017;
        public static final int text = 2131231096;
        public static final int text2 = 2131231097;
        public static final int time = 2131231122;
        public static final int title = 2131231123;
        public static final int tag_transition_group = 2131231093;
        public static final int tag_unhandled_key_event_manager = 2131231094;
        public static final int tag_unhandled_key_listeners = 2131231095;
    }

    public static final class styleable {

        /**
         * Array order is the contract: ColorStateListItem_alpha = 2 reads R2.attr.alpha, while
         * index 1 reads the platform android.R.attr.alpha.
         */
        public static final int[] ColorStateListItem = {
                android.R.attr.color, android.R.attr.alpha, R2.attr.alpha
        };
        public static final int ColorStateListItem_android_color = 0;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_alpha = 2;

        /**
         * Six entries at indices 0 to 5 in declaration order; inserting an entry means renumbering
         * every index constant after it.
         */
        public static final int[] FontFamily = {
                R2.attr.fontProviderAuthority,R2.attr.fontProviderCerts,
                R2.attr.fontProviderFetchStrategy,R2.attr.fontProviderFetchTimeout,
                R2.attr.fontProviderPackage,R2.attr.fontProviderQuery
        };
        /**
         * Names follow ArrayName_attribute, with an android_ infix when the slot holds the
         * platform attribute rather than the R2 one.
         */
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;

        /**
         * Platform attributes fill indices 0 to 4 and the same-named R2 attributes fill 5 to 9,
         * but not in the same sequence: R2.attr.fontStyle is at 6 and R2.attr.fontWeight at 8,
         * whereas android.R.attr.fontWeight is at 1.
         */
        public static final int[] FontFamilyFont = {
                android.R.attr.font,android.R.attr.fontWeight,android.R.attr.fontStyle,
                android.R.attr.ttcIndex,android.R.attr.fontVariationSettings,
                R2.attr.font,R2.attr.fontStyle,R2.attr.fontVariationSettings,
                R2.attr.fontWeight,R2.attr.ttcIndex
        };
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;

        /**
         * Twelve platform-only attributes; endY = 11 is the last slot, so a TypedArray from this
         * array holds indices 0 to 11.
         */
        public static final int[] GradientColor = {
                android.R.attr.startColor, android.R.attr.endColor,
                android.R.attr.type,android.R.attr.centerX,
                android.R.attr.centerY, android.R.attr.gradientRadius,
                android.R.attr.tileMode, android.R.attr.centerColor,
                android.R.attr.startX,android.R.attr.startY,
                android.R.attr.endX,android.R.attr.endY
        };
        /**
         * Each constant is the zero-based slot in GradientColor; centerColor = 7 matches the
         * eighth element, android.R.attr.centerColor.
         */
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_type = 2;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;

        /**
         * Two-entry array: color at 0, offset at 1.
         */
        public static final int[] GradientColorItem = {
                android.R.attr.color, android.R.attr.offset
        };
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;

    }
}
