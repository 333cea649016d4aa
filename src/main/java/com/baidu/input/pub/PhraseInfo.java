package com.baidu.input.pub;

/**
 * One user phrase: the code typed, the phrase put out and its position among the candidates.
 * PlPhraseGetInfo fills it, PlPhraseEdit stores it.
 */
public final class PhraseInfo {
    public String code;
    public String word;
    public int pos;
    public int group_id;

    public PhraseInfo() {
    }
}
