package com.baidu;

import com.wellelor.clip.local.ClipDatabase;

/**
 * The kept snippets; moving a record returns it to the history.
 */
public class ClipSnippetFragment extends SelectableFragment {

	@Override
	protected int getCategory() {
		return ClipDatabase.CATEGORY_SNIPPET;
	}

	@Override
	protected int getMoveCategory() {
		return ClipDatabase.CATEGORY_HISTORY;
	}
}
