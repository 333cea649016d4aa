package com.baidu.input.pub;

/**
 * One installed keyword cell (emoji keywords). PlKeywordCellInfoByCellId fills it and returns 0
 * when the cell id is installed.
 */
public final class KeywordInfo {
    public int cell_id;
    public int ver1, ver2, ver3;
    public int keyword_count;
    public String name;

    public KeywordInfo() {
    }
}
