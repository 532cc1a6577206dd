/*
 * Reuses MainActivity's pager but swaps the site-driven title, page count, pages and tab titles
 * for a fixed folder screen of three pages.
 */
package com.zenlalix.varyofsoundcut;

import android.support.v4.app.Fragment;

import com.zenlalix.varyofsoundcut.fragment.DownloadFolderFragment;
import com.zenlalix.varyofsoundcut.fragment.SysFolderFragment;

/**
 * MainActivity's screen with three pages: the download folder, the saved sounds and the phone's
 * sounds.
 */
public class DownloadFolderActivity extends MainActivity {

	@Override
	protected CharSequence getScreenTitle() {
		return getString(R.string.action_folder);
	}

	@Override
	protected int getPageCount() {
		return 3;
	}

	@Override
	protected Fragment getPage(int position) {
		// Positions 0 and 1 become DownloadFolderFragment pages given their position; position 2
		// becomes a SysFolderFragment page.
		if (position < 2)
			return DownloadFolderFragment.newInstance(position);
		return SysFolderFragment.newInstance(position);
	}

	@Override
	protected CharSequence getTabTitle(int position) {
		return getResources().getStringArray(R.array.folder_tabs)[position];
	}
}
