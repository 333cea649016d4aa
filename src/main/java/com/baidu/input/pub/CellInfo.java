package com.baidu.input.pub;

/**
 * One word cell (a downloadable dictionary). PlCellGetinfo and PlCellGetinfoById fill the fields;
 * the store list fills server_guid, client_guid (-1, not installed), name and author itself.
 */
public final class CellInfo {
    // id on the server, and the id the core gave the installed cell
    public int server_guid;
    public int client_guid;
    public int inner_ver;
    public int ver1, ver2, ver3;
    public int ci_count;
    public String name;
    public String author;
    public String keywords;
    public boolean is_enabled;

    public CellInfo() {
    }

    // the id PlCellEnable, PlCellUninstall and PlCellGetinfoById take
    public final int getID() {
        return client_guid;
    }

    public final boolean getEnabled() {
        return is_enabled;
    }
}
