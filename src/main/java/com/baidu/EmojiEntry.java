package com.baidu;

/**
 * One emoticon found in chat text: the key as it stands in the text (spaces removed) and the
 * description that is spoken for it.
 */
public class EmojiEntry {
    private String key;
    private String description;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
