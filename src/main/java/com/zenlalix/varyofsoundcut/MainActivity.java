/*
 * Shows one site's sound lists in a tabbed ViewPager. onCreate reads the section from the intent,
 * sets the action bar title and installs an adapter whose count, pages and titles come from the
 * overridable getPageCount, getPage and getTabTitle. The default versions read the
 * SoundManager.data entry that SITES picks for the section, and subclasses can replace them
 * without touching onCreate.
 */
package com.zenlalix.varyofsoundcut;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.zenlalix.varyofsoundcut.fragment.BusFragment;
import com.zenlalix.varyofsoundcut.fragment.GameFragment;
import com.zenlalix.varyofsoundcut.fragment.HimiFragment;
import com.zenlalix.varyofsoundcut.fragment.KuFragment;
import com.zenlalix.varyofsoundcut.parser.SoundManager;

/**
 * One page per tab of the site that section_number picks: 0 Game, 1 Ku, 2 Bus, 3 Himi.
 */
public class MainActivity extends ActionBarActivity {

	// SoundManager.data index of each section
	private static final int[] SITES = { 2, 1, 0, 3 };
	private int section;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// A missing extra gives section 0, which SITES maps to SoundManager.data[2].
		section = getIntent().getIntExtra("section_number", 0);

		ADV.useADV(this);

		final ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayShowTitleEnabled(true);
		ab.setTitle(getScreenTitle());
		ab.show();

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return getPageCount();
			}

			@Override
			public Fragment getItem(int position) {
				return getPage(position);
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getTabTitle(position);
			}
		});
	}

	protected CharSequence getScreenTitle() {
		return SoundManager.data[SITES[section]].siteName;
	}

	protected int getPageCount() {
		int count = 0;
		// Only non-null tab URLs count, so a tabUrl of {a, null, b} gives two pages.
		for (String url : SoundManager.data[SITES[section]].tabUrl) {
			if (url != null)
				count++;
		}
		return count;
	}

	protected Fragment getPage(int position) {
		switch (section) {
		case 0:
			return GameFragment.newInstance(position);
		case 1:
			return KuFragment.newInstance(position);
		case 2:
			return BusFragment.newInstance(position);
		// Section 3, or any other value, falls to HimiFragment.
		default:
			return HimiFragment.newInstance(position);
		}
	}

	protected CharSequence getTabTitle(int position) {
		// Tabs are numbered from one, so position 0 shows "1".
		return String.valueOf(position + 1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up arrow closes this screen.
		if (item.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}
}
