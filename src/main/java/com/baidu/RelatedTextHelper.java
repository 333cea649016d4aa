package com.baidu;

import android.content.Context;

import solvavo.AssetTextLoader;

/**
 * Finds the text that explains a short text when it is spelled out, for example the word that
 * tells one character from others that sound alike. Type 1 looks the text up in the asset table
 * that AssetTextLoader holds (key.txt to value.txt); there is no table for other types.
 */
public class RelatedTextHelper {
    public static final int TYPE_EXPLAIN = 1;

    private final AssetTextLoader loader;

    public RelatedTextHelper(Context context) {
        loader = AssetTextLoader.getInstance(context.getApplicationContext());
    }

    /**
     * Returns null when the type has no table or the text has no entry.
     */
    public CharSequence getRelatedText(int type, String text) {
        if (type != TYPE_EXPLAIN || text == null) {
            return null;
        }
        return loader.getValue(text);
    }
}
