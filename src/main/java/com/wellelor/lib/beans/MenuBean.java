package com.wellelor.lib.beans;

/**
 * 菜单项：标题栏按钮与选择菜单共用。
 */
public class MenuBean {

	private int id;
	private String title;
	private String description;
	/** 图标资源，-1 表示没有图标 */
	private int icon = -1;
	/** 文字颜色资源，0 表示默认颜色 */
	private int colorId;
	private boolean select;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public int getIcon() {
		return icon;
	}

	public int getColorId() {
		return colorId;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
