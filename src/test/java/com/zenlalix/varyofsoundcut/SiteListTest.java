/*
 * Opens MainActivity for each of the four sites through section_number and drives the list
 * fragment on its first tab. Pages load two rows at a time, and later pages arrive only on a pull
 * past the end. A tapped row opens a sound dialog that plays the cached file. The dialog saves a
 * copy, named by the hash of the row's urlpath, in the app folder, then sets it as ringtone,
 * notification, alarm or contact tone. The menu shares the app or opens its store page. offline()
 * switches the http.proxyPort system property, and tearDown restores both it and the default
 * locale. SearchTest reuses the static helpers.
 */
package com.zenlalix.varyofsoundcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.zenlalix.varyofsoundcut.adapter.SoundData;
import com.zenlalix.varyofsoundcut.preference.AppPreferences;
import com.zenlalix.varyofsoundcut.util.FileCache;
import com.zenlalix.varyofsoundcut.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stub.Host;

@RunWith(RobolectricTestRunner.class)
public class SiteListTest {

	// per section_number 0 Game, 1 Ku, 2 Bus, 3 Himi
	private static final String[] TITLES = { "手機世界", "九酷", "手機巴士", "Emome" };
	/**
	 * Tab counts per site: the last site has 8 tabs, the others 10.
	 */
	private static final int[] TABS = { 10, 10, 10, 8 };
	/**
	 * Indexed by section_number. Expected cache files are built as host plus /files/N.mp3.
	 */
	private static final String[] HOSTS = { "http://2295.3533.com", "http://www.9ku.com", "http://www.mpbus.com", "http://music.emome.net" };

	private Application app;
	/**
	 * Kept so tearDown can undo the Taiwan locale set by one test.
	 */
	private Locale locale;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.setUp(app);
		AppPreferences.getInstance().setPreferences(app);
		locale = Locale.getDefault();
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
		offline(false);
	}

	/** Sends the app's web requests to a closed port, as with no network, or back to the stand-in. */
	static void offline(boolean off) {
		// stub.port is read on every call, so it must be set as a system property;
		// System.setProperty throws on a null value.
		System.setProperty("http.proxyPort", off ? "1" : System.getProperty("stub.port"));
	}

	static Thread thread(Fragment f) {
		// The fragment's worker thread field, which is joined to wait for a fetch or a save to
		// end.
		return ReflectionHelpers.getField(f, "mThread");
	}

	/** Taps row with no network, so its sound page is not read, and returns the sound dialog. */
	private static Dialog tapOffline(Fragment f, ListView list, int row) throws Exception {
		// The tap starts the row's fetch while requests fail, so the sound page is never read.
		offline(true);
		list.performItemClick(list.getChildAt(row), row, row);
		// Waits up to 10 s for the failing fetch to end before the port is restored; otherwise it
		// could succeed late.
		thread(f).join(10000);
		offline(false);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * The dialog's play and save buttons, tapped while the row's sound page is still unread: each reads
	 * it, then plays or saves sound, the address on its own site. A save that fails saves nothing.
	 */
	static void buttonsReadTheSoundPage(final Fragment f, ListView list, int row, String sound, String name) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The path the player must use: the cache file for the sound's address.
		String cached = new FileCache(app).getCacheFile(sound).getAbsolutePath();
		Dialog d = tapOffline(f, list, row);
		d.findViewById(R.id.imgsound).performClick();
		HomeTest.waitFor(() -> player(f) != null);
		// The play button first reads the unread page, then plays the cached file.
		assertEquals(cached, source(player(f)));

		// A saved copy is named by the urlpath's hashCode in decimal; a negative hash gives a name
		// starting with a minus sign.
		final String hash = String.valueOf(((SoundData) list.getItemAtPosition(row)).urlpath.hashCode());
		final File saved = new File(FileUtils.getExtAppPath(app.getPackageName()), hash);
		// Clears the app folder so a copy left from an earlier pass cannot satisfy the checks
		// below.
		FileUtils.clearExtAppCache(app.getPackageName());
		offline(true);
		d.findViewById(R.id.imgdownload).performClick();
		thread(f).join(10000);
		offline(false);
		shadowOf(Looper.getMainLooper()).idle();
		// A save with no network leaves no file and no stored name, and the download button stays
		// visible for another try.
		assertFalse(saved.exists());
		assertNull(AppPreferences.getInstance().getFileName(hash));
		assertEquals(View.VISIBLE, d.findViewById(R.id.imgdownload).getVisibility());

		// Closes the failed dialog and taps the row offline again, so the page is still unread
		// when the save runs with the network back.
		d.findViewById(R.id.btncancel).performClick();
		d = tapOffline(f, list, row);
		d.findViewById(R.id.imgdownload).performClick();
		final Dialog shown = d;
		// The download button disappears only once the save has finished.
		HomeTest.waitFor(() -> shown.findViewById(R.id.imgdownload).getVisibility() == View.GONE);
		// The saved copy has the same length as the cache file.
		assertEquals(new File(cached).length(), saved.length());
		assertEquals(name, AppPreferences.getInstance().getFileName(hash));
	}

	// scrolls to the last row and drags it upward, past the end
	static void pull(ListView list) {
		// Selecting the last row scrolls it into view, so the drag starts on a row that is shown.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(list.getChildCount() - 1);
		// Touches the middle of the row.
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves of 40 px, 20 ms apart, then an up 400 px above the start at 220 ms, dragging
		// the list upward past its end.
		for (int i = 1; i <= 10; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y - i * 40, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, y - 400, 0));
	}

	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			names.add(((SoundData) list.getItemAtPosition(i)).name);
		return names;
	}

	static MediaPlayer player(Fragment f) {
		MediaPlayer mp = ReflectionHelpers.getField(f, "mMediaPlayer");
		// Only a player in the STARTED state counts. A prepared or released one reads as null, so
		// waitFor keeps polling.
		return mp != null && shadowOf(mp).getState() == ShadowMediaPlayer.State.STARTED ? mp : null;
	}

	static String source(MediaPlayer mp) {
		// The dataSource field of the shadow's data source holds the path given to setDataSource.
		return ReflectionHelpers.getField(shadowOf(mp).getDataSource(), "dataSource");
	}

	private MainActivity open(int section) {
		Intent intent = new Intent(app, MainActivity.class).putExtra("section_number", section);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private static Fragment page(MainActivity a, int tab) {
		// FragmentPagerAdapter tags each page android:switcher:<pager id>:<tab>, so the fragment
		// for a tab is found by that tag.
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
	}

	@Test
	public void sitesListPageByPageInTraditional() throws Exception {
		// The Taiwan locale is set so the names are shown in Traditional script, as the test's
		// name says.
		Locale.setDefault(Locale.TAIWAN);
		for (int s = 0; s < 4; s++) {
			MainActivity a = open(s);
			assertEquals(TITLES[s], a.getSupportActionBar().getTitle());
			assertEquals(TABS[s], ((android.support.v4.view.ViewPager) a.findViewById(R.id.pager)).getAdapter().getCount());
			final Fragment f = page(a, 0);
			final ListView list = (ListView) f.getView();
			// 2 rows at start, then each pull adds 2: 4, 6 and 8.
			for (final int n : new int[] { 2, 4, 6, 8 }) {
				// Before the first real pull, one pull with no network must leave 2 rows. The pull
				// after it must then load that same page, giving 4.
				if (n == 4) {
					// a pull with no network loads nothing, and the next pull asks for the same page
					offline(true);
					pull(list);
					thread(f).join(10000);
					offline(false);
					shadowOf(Looper.getMainLooper()).idle();
					assertEquals(2, list.getCount());
				}
				// The first page loads with the activity, so only later pages need a pull.
				if (n > 2)
					pull(list);
				HomeTest.waitFor(() -> list.getCount() == n);
			}
			// All eight names across four pages, in order.
			assertEquals("site " + s, "[beep, bell, chime, echo, whistle, 下雨天, 門鈴, 鬧鐘]", names(list).toString());
		}
	}

	@Test
	public void rowPlaysThenSavesSetsAndAssigns() throws Exception {
		// Site s uses button s: sound, tone, alarm, or line for the last site. types and flags
		// cover the three kinds by index.
		int[] buttons = { R.id.btnsound, R.id.btntone, R.id.btnalarm, R.id.btnline };
		int[] msgs = { R.string.msg_001, R.string.msg_002, R.string.msg_003, R.string.msg_004 };
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM };
		for (int s = 0; s < 4; s++) {
			MainActivity a = open(s);
			final Fragment f = page(a, 0);
			final ListView list = (ListView) f.getView();
			HomeTest.waitFor(() -> list.getCount() == 2);
			// Game and Ku rows share their links (/ring/N.htm), so their saved copies would too
			final int row = s == 1 ? 1 : 0;
			// Tapping a row both opens the dialog and starts playback.
			list.performItemClick(list.getChildAt(row), row, row);
			Dialog d = ShadowDialog.getLatestDialog();
			// Waits for a started player, since the tap's fetch runs off the UI thread.
			HomeTest.waitFor(() -> player(f) != null);
			final MediaPlayer first = player(f);
			String cached = new FileCache(app).getCacheFile(HOSTS[s] + "/files/" + (row + 1) + ".mp3").getAbsolutePath();
			assertEquals(cached, source(first));
			assertEquals(View.VISIBLE, d.findViewById(R.id.control).getVisibility());
			d.findViewById(R.id.imgsound).performClick();
			// The play button makes a new player, so the test waits for one different from the
			// first.
			HomeTest.waitFor(() -> player(f) != null && player(f) != first);
			assertEquals(cached, source(player(f)));

			d.findViewById(R.id.imgdownload).performClick();
			// the copy is made off the UI thread
			thread(f).join(10000);
			shadowOf(Looper.getMainLooper()).idle();
			// The saved copy's name is the urlpath's hashCode as a decimal string.
			String hash = String.valueOf(((SoundData) list.getItemAtPosition(row)).urlpath.hashCode());
			File saved = new File(FileUtils.getExtAppPath(app.getPackageName()), hash);
			assertEquals(new File(cached).length(), saved.length());
			assertEquals(row == 0 ? "beep" : "bell", AppPreferences.getInstance().getFileName(hash));
			assertEquals(View.GONE, d.findViewById(R.id.imgdownload).getVisibility());

			// The site's own button assigns the saved copy.
			d.findViewById(buttons[s]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(app.getString(msgs[s]), ShadowToast.getTextOfLatestToast());
			Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
					MediaStore.Audio.Media.DATA + "=?", new String[] { saved.getAbsolutePath() }, null);
			assertTrue(c.moveToFirst());
			// The media entry's URI is the external audio table with the row's _id appended.
			Uri entry = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getString(c.getColumnIndex("_id")));
			for (int t = 0; t < 3; t++) {
				// Kind t is set when t equals s. Site 3's line button sets all three kinds.
				boolean set = s == t || s == 3;
				assertEquals(flags[t], set ? 1 : 0, c.getInt(c.getColumnIndex(flags[t])));
				assertEquals(flags[t], set, entry.equals(RingtoneManager.getActualDefaultRingtoneUri(app, types[t])));
			}
			c.close();

			d.findViewById(R.id.btncontact).performClick();
			ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
			assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
			assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());
			Uri contact = Uri.parse("content://com.android.contacts/contacts/1");
			// Picking contact 1 must store the media entry as that contact's custom ringtone.
			shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contact));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(app.getString(R.string.msg_018), ShadowToast.getTextOfLatestToast());
			c = app.getContentResolver().query(contact, new String[] { ContactsContract.Contacts.CUSTOM_RINGTONE }, null, null, null);
			assertTrue(c.moveToFirst());
			// The contact's custom ringtone holds the entry URI as a string.
			assertEquals(entry.toString(), c.getString(0));
			c.close();
		}
	}

	@Test
	public void buttonsTappedBeforeTheRowIsReadStillPlayAndSave() throws Exception {
		for (int s = 0; s < 4; s++) {
			Fragment f = page(open(s), 0);
			final ListView list = (ListView) f.getView();
			HomeTest.waitFor(() -> list.getCount() == 2);
			// Game and Ku rows share their links, so Ku saves its second row
			int row = s == 1 ? 1 : 0;
			// Row 0 saves beep from /files/1.mp3; Ku's row 1 saves bell from /files/2.mp3.
			buttonsReadTheSoundPage(f, list, row, HOSTS[s] + "/files/" + (row + 1) + ".mp3", row == 0 ? "beep" : "bell");
		}
	}

	@Test
	public void soundOffFetchesWithoutPlaying() throws Exception {
		// With sound off, a tap still fetches the page but starts no player.
		AppPreferences.getInstance().setSound(false);
		final Fragment f = page(open(2), 0);
		final ListView list = (ListView) f.getView();
		HomeTest.waitFor(() -> list.getCount() == 2);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Dialog d = ShadowDialog.getLatestDialog();
		((Thread) ReflectionHelpers.getField(f, "mThread")).join(10000);
		// Runs the results the fetch thread posted before the dialog is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// The controls appear, but no player exists and the play button is hidden.
		assertEquals(View.VISIBLE, d.findViewById(R.id.control).getVisibility());
		assertNull(ReflectionHelpers.getField(f, "mMediaPlayer"));
		assertEquals(View.GONE, d.findViewById(R.id.imgsound).getVisibility());
	}

	@Test
	public void menuCommentsAndShares() throws Exception {
		String pkg = app.getPackageName();
		// Two activities are added: a browser that takes http views, and a store whose market
		// filter is added and removed in each pass.
		ComponentName store = new ComponentName("store", "store.Main"), browser = new ComponentName("web", "web.Main");
		IntentFilter market = new IntentFilter(Intent.ACTION_VIEW), http = new IntentFilter(Intent.ACTION_VIEW);
		market.addCategory(Intent.CATEGORY_DEFAULT);
		market.addDataScheme("market");
		http.addCategory(Intent.CATEGORY_DEFAULT);
		http.addDataScheme("http");
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addActivityIfNotPresent(store);
		pm.addActivityIfNotPresent(browser);
		// Only the browser gets its filter here, so each pass starts with the store unable to take
		// the market intent.
		pm.addIntentFilterForActivity(browser, http);
		for (int s = 0; s < 4; s++) {
			ShadowActivity a = shadowOf(open(s));
			a.clickMenuItem(R.id.action_share);
			Intent chooser = a.getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(app.getString(R.string.msg_010) + pkg, share.getStringExtra(Intent.EXTRA_TEXT));

			// startActivity throws for an intent no app takes, as on a phone
			shadowOf(app).checkActivities(true);
			// With a store that takes market views, the comment item opens the market-scheme
			// address for this package.
			pm.addIntentFilterForActivity(store, market);
			a.clickMenuItem(R.id.action_comment);
			assertEquals("market://details?id=" + pkg, a.getNextStartedActivity().getDataString());
			pm.clearIntentFilterForActivity(store);
			// With the store filter removed, the same item opens the http store address instead.
			a.clickMenuItem(R.id.action_comment);
			assertEquals("http://play.google.com/store/apps/details?id=" + pkg, a.getNextStartedActivity().getDataString());
			// Each comment tap started exactly one activity.
			assertNull(a.getNextStartedActivity());
			// Turned off again so the next pass's open() is not checked against installed
			// activities.
			shadowOf(app).checkActivities(false);
		}
	}
}
