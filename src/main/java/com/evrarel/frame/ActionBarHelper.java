package com.evrarel.frame;

/**
 * Tracks whether the toolbar of a {@link BaseActivity} is searching; Back and Home leave the
 * search before anything else.
 */
public class ActionBarHelper {

	private final BaseActivity activity;
	private boolean searchMode;

	public ActionBarHelper(BaseActivity activity) {
		this.activity = activity;
	}

	public boolean isInSearchMode() {
		return searchMode;
	}

	public void clearSearch() {
		searchMode = false;
		activity.supportInvalidateOptionsMenu();
	}
}
