/*
 * Turns text into spoken output through ExpressionManager, passing the caller's inputRange along.
 * Single printable ASCII characters are voiced by speakChar with letter case and, for some ranges,
 * alphabet position. Two-character text, and four-character text ending in the withShapeKey
 * string, have their first two characters replaced by an AssetTextLoader lookup plus a hint string
 * when one is found.
 */
package com.baidu;

import android.content.Context;

import solvavo.AssetTextLoader;
import solvavo.ExpressionManager;

/**
 * 语音接口封装类
 */
public class Speaker {

    public static void speakText(Context ctx, String text, int inputRange) {
        if (text == null) {
            return;
        }

        if (speakChar(ctx, text, inputRange)) {
            return;
        }

        // For a two-character text with an asset entry, the spoken text becomes that entry
        // followed by the pinyin_hint string. With no entry, the text is sent unchanged.
        if (text.length() == 2) {
            String pinyin = AssetTextLoader.getInstance(ctx).getValue(text.toString());
            if (null != pinyin) {
                text = pinyin + ctx.getResources().getString(R.string.pinyin_hint);
            }
        } else if (text.length() == 4) {
            String chineseW = text.substring(2, 4);
            if (chineseW.equals(ctx.getResources().getString(R.string.withShapeKey))) {
                String tmpPinyin = text.substring(0, 2);
                String pinyin = AssetTextLoader.getInstance(ctx).getValue(tmpPinyin);
                if (null != pinyin) {
                    text = pinyin + ctx.getResources().getString(R.string.pinyin_hint) + ctx.getResources().getString(R.string.withShapeKey);
                }
            }
        }
        ExpressionManager.getInstance().sendExpression(text, inputRange);
    }

    /**
     * Returns false without speaking for null, multi-character or non-printable input (outside
     * 32..126), so speakText falls through to its own handling.
     */
    public static boolean speakChar(Context ctx, String text, int inputRange) {
        if (text == null) {
            return false;
        }
        if (text.length() != 1) {
            return false;
        }
        final int CAPITAL_A = (int) 'A';
        final int CAPITAL_Z = (int) 'Z';
        final int LOWERCASE_A = (int) 'a';
        final int LOWERCASE_Z = (int) 'z';
        final int SPACE = 32;
        int codePoint = text.codePointAt(0);
        if (codePoint < SPACE || codePoint > 126) {
            return false;
        }
        char character = (char) codePoint;
        text = String.valueOf(character);
        if (codePoint >= CAPITAL_A && codePoint <= CAPITAL_Z) {
            // Ranges 1 and 3 append the 1-based alphabet position through the letter_position
            // format. 'C' gives 3, with the capitalKey string in front.
            if (inputRange == 1 || inputRange == 3) {
                text = ctx.getResources().getString(R.string.capitalKey)
                        + text
                        + ","
                        + ctx.getResources().getString(
                        R.string.letter_position);
                text = String.format(text, (codePoint - CAPITAL_A) + 1);
            } else {
                text = ctx.getResources().getString(R.string.capitalKey) + text;
            }
        } else if (codePoint >= LOWERCASE_A && codePoint <= LOWERCASE_Z) {
            if (inputRange == 1 || inputRange == 3) {
                text = text
                        + ","
                        + ctx.getResources().getString(
                        R.string.letter_position);
                text = String.format(text, (codePoint - LOWERCASE_A) + 1);
            } else {
                text = "" + text;
            }
        } else {
            // Digits, space and punctuation are spoken as the bare character.
            text = "" + text;
        }
        ExpressionManager.getInstance().sendExpression(text, inputRange);
        return true;
    }
}
