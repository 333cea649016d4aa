package com.baidu.input.pub;

/**
 * One phrase group: word is the group name. PlPhraseGPGetInfo fills it, PlPhraseGPEdit stores it.
 */
public final class PhraseGPInfo {
    public String word;
    public String summary;
    public boolean is_open;
    public int index;
    public int group_id;
    public int phrase_cnt;

    public PhraseGPInfo() {
    }

    public final int getGroup_id() {
        return group_id;
    }
}
