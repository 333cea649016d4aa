package com.baidu;

/**
 * One piece of a text split by TextUtil.splitByDelimiters: its position among the pieces, its
 * content and its start and end offsets in the whole text.
 */
public class TextSegment {
    private int index;
    private String content;
    private int startIndex;
    private int endIndex;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }
}
