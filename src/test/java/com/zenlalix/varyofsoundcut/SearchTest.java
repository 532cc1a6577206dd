/*
 * Runs SearchActivity for site numbers 0, 2 and 3, passed in the search_intnet extra, and drives
 * its search fragment. A query with no match shows a toast and leaves the list empty. A matching
 * query loads rows page by page as the list is pulled. Tapping a row plays the site's cached file,
 * and the dialog buttons play or save it. Helpers from HomeTest and SiteListTest do the waiting,
 * pulling and player lookups. tearDown restores the proxy port that SiteListTest.offline may have
 * changed.
 */
package com.zenlalix.varyofsoundcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.widget.ListView;

import com.zenlalix.varyofsoundcut.adapter.SoundData;
import com.zenlalix.varyofsoundcut.preference.AppPreferences;
import com.zenlalix.varyofsoundcut.util.FileCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.Host;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Test
	public void wordGivesRowsPageByPageOrNothingFound() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.setUp(app);
		AppPreferences.getInstance().setPreferences(app);
		// Indexed by site number. Index 1 is null because site 1 is not searched in this test.
		String[] hosts = { "http://www.mpbus.com", null, "http://2295.3533.com", "http://music.emome.net" };
		for (int s : new int[] { 0, 2, 3 }) {
			Intent intent = new Intent(app, SearchActivity.class).putExtra("search_intnet", s);
			SearchActivity a = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
			final Fragment f = a.getSupportFragmentManager().findFragmentByTag("searchfragment");
			final ListView list = (ListView) f.getView();
			SearchView search = ReflectionHelpers.getField(f, "searchView");
			ShadowToast.reset();
			search.setQuery("zzz", true);
			// The test waits for the toast rather than the list, because a search with no result
			// adds no rows to wait on.
			HomeTest.waitFor(() -> ShadowToast.shownToastCount() > 0);
			assertEquals(app.getString(R.string.msg_012), ShadowToast.getTextOfLatestToast());
			assertEquals(0, list.getCount());

			// "e" is in beep, bell, chime, echo and whistle: three pages, one a pull, then no more
			search.setQuery("e", true);
			// Expected counts: 2 rows after the query, 4 after the first pull, 5 after the second
			// (one match left), and still 5 after a third pull. Each wait also requires the loader
			// thread to have ended, so no late page can change the count afterwards.
			for (final int n : new int[] { 2, 4, 5, 5 }) {
				// The first page comes from the query itself, so only the later pages need a pull.
				if (n > 2)
					SiteListTest.pull(list);
				HomeTest.waitFor(() -> list.getCount() == n && !ReflectionHelpers.<Thread>getField(f, "mThread").isAlive());
			}
			assertEquals("site " + s, "[beep, bell, chime, echo, whistle]", SiteListTest.names(list).toString());
			// Still only the one toast from the no-match query: neither the matches nor the empty
			// last page raised another.
			assertEquals(1, ShadowToast.shownToastCount());

			list.performItemClick(list.getChildAt(0), 0, 0);
			HomeTest.waitFor(() -> SiteListTest.player(f) != null);
			// The player's source is the cache file for /files/1.mp3 under the searched site's
			// host.
			assertEquals(new FileCache(app).getCacheFile(hosts[s] + "/files/1.mp3").getAbsolutePath(), SiteListTest.source(SiteListTest.player(f)));
			// The dialog is closed so the helper can tap a row again and get a fresh dialog.
			ShadowDialog.getLatestDialog().findViewById(R.id.btncancel).performClick();
			// Row 1 is the second match, bell, saved from /files/2.mp3.
			SiteListTest.buttonsReadTheSoundPage(f, list, 1, hosts[s] + "/files/2.mp3", "bell");
		}
	}

	@Test
	public void recreatedScreenSearchesTheSameSite() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.setUp(app);
		AppPreferences.getInstance().setPreferences(app);
		Intent intent = new Intent(app, SearchActivity.class).putExtra("search_intnet", 3);
		// recreate() destroys and rebuilds the activity, and the rebuilt screen must still search
		// site 3.
		SearchActivity a = Robolectric.buildActivity(SearchActivity.class, intent).setup().recreate().get();
		Fragment f = a.getSupportFragmentManager().findFragmentByTag("searchfragment");
		final ListView list = (ListView) f.getView();
		ReflectionHelpers.<SearchView>getField(f, "searchView").setQuery("e", true);
		HomeTest.waitFor(() -> list.getCount() == 2);
		// The first row's urlpath starts with /play.jsp?, the form checked for site 3 after
		// recreation.
		assertTrue(((SoundData) list.getItemAtPosition(0)).urlpath.startsWith("/play.jsp?"));
	}

	@After
	public void tearDown() {
		// Restores the proxy port even when a test fails while offline, so later tests can reach
		// the server again.
		SiteListTest.offline(false);
	}
}
