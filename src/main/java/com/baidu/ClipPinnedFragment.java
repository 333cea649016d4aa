package com.baidu;

import com.wellelor.clip.local.ClipDatabase;

/**
 * The pinned records; moving a record keeps it as a snippet.
 */
public class ClipPinnedFragment extends SelectableFragment {

	@Override
	protected int getCategory() {
		return ClipDatabase.CATEGORY_PINNED;
	}

	@Override
	protected int getMoveCategory() {
		return ClipDatabase.CATEGORY_SNIPPET;
	}
}
