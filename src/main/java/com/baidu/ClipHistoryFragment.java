package com.baidu;

import com.wellelor.clip.local.ClipDatabase;

/**
 * The clipboard history that the input method records; moving a record pins it.
 */
public class ClipHistoryFragment extends SelectableFragment {

	public void setClipDatabase(ClipDatabase clipDatabase) {
		this.clipDatabase = clipDatabase;
	}

	@Override
	protected int getCategory() {
		return ClipDatabase.CATEGORY_HISTORY;
	}

	@Override
	protected int getMoveCategory() {
		return ClipDatabase.CATEGORY_PINNED;
	}
}
