/*
 * Robolectric tests of the three-page folder screen: page 0 lists the download folder, page 1 the
 * app's saved folder and page 2 the phone's sounds from the media store. Each test copies sound
 * files from stubs/sounds into a folder before open() builds the activity, because a page reads
 * its folder on the fragment's loader thread when it is created. The helpers then tap or
 * long-press rows, press dialog buttons and drain the main looper after each step. media() reads
 * the media store back, so a test can check what the app wrote, not only what the list shows.
 */
package com.zenlalix.varyofsoundcut.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zenlalix.varyofsoundcut.DownloadFolderActivity;
import com.zenlalix.varyofsoundcut.HomeTest;
import com.zenlalix.varyofsoundcut.R;
import com.zenlalix.varyofsoundcut.adapter.SoundData;
import com.zenlalix.varyofsoundcut.preference.AppPreferences;
import com.zenlalix.varyofsoundcut.ui.widget.EditDialog;
import com.zenlalix.varyofsoundcut.ui.widget.SoundDialog;
import com.zenlalix.varyofsoundcut.ui.widget.SysDialog;
import com.zenlalix.varyofsoundcut.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import stub.Host;

/** The three folder pages and what their dialogs do. */
@RunWith(RobolectricTestRunner.class)
public class FolderTest {

	private Application app;
	private DownloadFolderActivity activity;
	/**
	 * The download folder and the app's saved folder, resolved through the app's own FileUtils and
	 * preferences so the copied files land where the pages look.
	 */
	private File dl, saved;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.setUp(app);
		// The home screen sets the preferences up at start; the singleton outlives each test's storage.
		ReflectionHelpers.setStaticField(AppPreferences.class, "_instance", null);
		AppPreferences.getInstance().setPreferences(app);
		dl = new File(FileUtils.exists(AppPreferences.getInstance().getDownloadPath()));
		saved = new File(FileUtils.exists(FileUtils.getExtAppPath(app.getPackageName())));
	}

	private static void idle() {
		// Runs every task posted to the main looper, so list updates, dialogs and toasts posted by
		// clicks or by loader threads are in place before a test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static File copy(String sound, File to) throws Exception {
		// mkdirs lets targets in nested folders such as saved/sub be written.
		to.getParentFile().mkdirs();
		// Files.copy without REPLACE_EXISTING throws when the target exists, so each test copies a
		// given name only once.
		Files.copy(new File("stubs/sounds", sound + ".mp3").toPath(), to.toPath());
		return to;
	}

	/** Opens the folder screen on page, its neighbours made too; returns the fragment of page. */
	private SoundFragment open(int page) throws Exception {
		// setup() drives the activity through create, start and resume, so the pager and its
		// adapter exist before the page is switched.
		activity = Robolectric.buildActivity(DownloadFolderActivity.class,
				new Intent(app, DownloadFolderActivity.class)).setup().get();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page, false);
		// The pager builds the chosen page's fragments during this idle, so page() can find them
		// by tag.
		idle();
		return page(page);
	}

	private SoundFragment page(int page) throws Exception {
		// FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>"; a page
		// the pager has not built gives null here and fails on the next line.
		SoundFragment f = (SoundFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
		// Waits for the page's loader thread to finish; the idle that follows then applies what it
		// posted to the adapter.
		f.mThread.join();
		idle();
		return f;
	}

	private static ListView list(SoundFragment f) {
		return (ListView) f.getView().findViewById(R.id.listData);
	}

	private static SoundData row(SoundFragment f, int i) {
		return (SoundData) f.mAdapter.getItem(i);
	}

	/** Index of the row whose name or path is key, -1 when none. */
	private static int find(SoundFragment f, String key) {
		// A linear scan that takes the first row whose display name or absolute path equals key.
		// Matching both lets a test find a renamed saved file by its preference name and a file
		// with no stored name by its path.
		for (int i = 0; i < f.mAdapter.getCount(); i++)
			if (key.equals(row(f, i).name) || key.equals(row(f, i).urlpath))
				return i;
		return -1;
	}

	private static Dialog tap(SoundFragment f, int i) {
		// Goes through the list's item-click listener as a real tap would; the idle lets the
		// fragment show its dialog before f.dialog is read.
		shadowOf(list(f)).performItemClick(i);
		idle();
		return f.dialog;
	}

	private static Dialog longPress(SoundFragment f, int i) {
		ListView list = list(f);
		// Calls the long-click listener directly with a null view and id equal to position; no
		// idle follows, so longDialog must already be set when the listener returns.
		list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
		return f.longDialog;
	}

	private static void click(Dialog d, int id) {
		// Asserting isShown first makes a test fail when a button is hidden, instead of silently
		// clicking an invisible view.
		assertTrue(d.findViewById(id).isShown());
		d.findViewById(id).performClick();
		idle();
	}

	/** Presses the dialog's rename button, types name and presses OK. */
	private static EditDialog rename(Dialog d, String name) {
		click(d, R.id.btnupdate);
		// The rename button opens a new dialog, so the edit dialog is taken as the latest one
		// shown.
		EditDialog edit = (EditDialog) ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.editname)).setText(name);
		click(edit, R.id.btnok);
		return edit;
	}

	/** The column of the media entry whose DATA is path, null when there is none. */
	private String media(Uri uri, String path, String column) {
		try (Cursor c = app.getContentResolver().query(uri, new String[] { column },
				MediaStore.Audio.Media.DATA + "=?", new String[] { path }, null)) {
			// A missing row gives null, which lets the tests prove that an entry was removed.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void threePagesListTheirFolders() throws Exception {
		copy("beep", new File(dl, "beep.mp3"));
		// Files in the saved folder carry numeric names; line setFileName below gives 12345 the
		// display name 門鈴, while sub/67890 has none and is found by its absolute path, which also
		// shows that nested folders are listed.
		copy("chime", new File(saved, "12345"));
		copy("bell", new File(saved, "sub/67890"));
		AppPreferences.getInstance().setFileName("12345", "門鈴");

		// Opening page 2 also builds page 1 as its neighbour. Page 0 is not built, so the pager is
		// moved to page 0 before that page is read.
		SoundFragment sys = open(2);
		// Only the five sounds Host inserted are counted; the copied files were never added to the
		// media store.
		assertEquals(Host.SOUNDS.length, sys.mAdapter.getCount());
		for (String name : Host.SOUNDS)
			assertTrue(name, find(sys, name) >= 0);
		SoundFragment mine = page(1);
		assertEquals(2, mine.mAdapter.getCount());
		assertTrue(find(mine, "門鈴") >= 0);
		assertTrue(find(mine, new File(saved, "sub/67890").getAbsolutePath()) >= 0);
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0, false);
		SoundFragment down = page(0);
		assertEquals(1, down.mAdapter.getCount());
		assertEquals("beep.mp3", row(down, 0).name);
	}

	@Test
	public void tapPlaysAndOffersRenameAndDelete() throws Exception {
		File beep = copy("beep", new File(dl, "beep.mp3"));
		SoundFragment down = open(0);
		Dialog d = tap(down, 0);
		assertTrue(d instanceof SoundDialog && d.isShowing());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(down.mMediaPlayer).getState());
		assertEquals(DataSource.toDataSource(beep.getAbsolutePath()), shadowOf(down.mMediaPlayer).getDataSource());
		for (int id : new int[] { R.id.btndel, R.id.btnupdate, R.id.imgsound, R.id.control })
			assertTrue(d.findViewById(id).isShown());
		// The download icon is the one control the dialog hides on the download page.
		assertFalse(d.findViewById(R.id.imgdownload).isShown());

		// a row whose file went away since the list was read still opens its dialog
		click(d, R.id.btncancel);
		// The row still holds the deleted file, so this checks that a stale row opens its dialog
		// instead of failing.
		assertTrue(beep.delete());
		assertTrue(tap(down, 0).isShowing());
	}

	@Test
	public void setRenameDeleteOnDownloadPageReachPhonePage() throws Exception {
		String path = copy("beep", new File(dl, "beep.mp3")).getAbsolutePath();
		Uri ext = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// Opening page 1 builds both its neighbours, so the download and phone pages exist at the
		// same time.
		open(1);
		SoundFragment down = page(0), sys = page(2);

		// Set as ringtone marks the file in the external volume and makes it the default ringtone;
		// the phone page learns this later, so the test waits for its row to appear.
		click(longPress(down, 0), R.id.btnsound);
		assertEquals(app.getString(R.string.msg_001), toast());
		assertEquals("1", media(ext, path, MediaStore.Audio.Media.IS_RINGTONE));
		Uri def = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		assertEquals(path, media(def, path, MediaStore.Audio.Media.DATA));
		HomeTest.waitFor(() -> find(sys, path) >= 0);
		assertTrue(row(sys, find(sys, path)).sysringtone);

		// "all" makes it the phone's default of each kind too
		click(longPress(down, 0), R.id.btnline);
		assertEquals(app.getString(R.string.msg_004), toast());
		for (int type : new int[] { RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM })
			assertEquals(path, media(RingtoneManager.getActualDefaultRingtoneUri(app, type), path, MediaStore.Audio.Media.DATA));
		HomeTest.waitFor(() -> row(sys, find(sys, path)).sysnotification && row(sys, find(sys, path)).sysalarm);

		File renamed = new File(dl, "響.mp3");
		Dialog d = tap(down, 0);
		// The file is renamed on disk. Its media entry moves to the new path with the title
		// app_name + "_響.mp3", which the phone page then lists under that title.
		rename(d, "響.mp3");
		assertEquals(app.getString(R.string.f_msg_005), toast());
		assertFalse(new File(path).exists());
		assertTrue(renamed.exists());
		assertEquals("響.mp3", row(down, 0).name);
		assertNull(media(ext, path, MediaStore.Audio.Media.TITLE));
		String title = app.getString(R.string.app_name) + "_響.mp3";
		assertEquals(title, media(ext, renamed.getAbsolutePath(), MediaStore.Audio.Media.TITLE));
		HomeTest.waitFor(() -> find(sys, title) >= 0);

		// The same dialog stays open after the rename, so delete acts on the renamed file.
		click(d, R.id.btndel);
		assertEquals(app.getString(R.string.msg_011), toast());
		assertFalse(renamed.exists());
		assertEquals(0, down.mAdapter.getCount());
		assertNull(media(ext, renamed.getAbsolutePath(), MediaStore.Audio.Media.TITLE));
		HomeTest.waitFor(() -> find(sys, title) < 0);
	}

	@Test
	public void renameOnDownloadPageRefusesTakenName() throws Exception {
		File beep = copy("beep", new File(dl, "beep.mp3"));
		copy("chime", new File(dl, "chime.mp3"));
		SoundFragment down = open(0);
		// The target name belongs to chime.mp3, which is also in the download folder.
		EditDialog edit = rename(tap(down, find(down, "beep.mp3")), "chime.mp3");
		assertEquals(app.getString(R.string.f_msg_006), toast());
		// The refusal keeps the edit dialog open and leaves beep.mp3 in place.
		assertTrue(edit.isShowing());
		assertTrue(beep.exists());
	}

	@Test
	public void renameOnSavedPageChangesOnlyDisplayName() throws Exception {
		// On the saved page a rename changes only the name kept in AppPreferences. The file keeps
		// its numeric name, and the folder still holds a single file.
		File file = copy("chime", new File(saved, "12345"));
		SoundFragment mine = open(1);
		rename(tap(mine, 0), "門鈴");
		assertEquals(app.getString(R.string.f_msg_005), toast());
		assertEquals("門鈴", AppPreferences.getInstance().getFileName("12345"));
		assertEquals("門鈴", row(mine, 0).name);
		assertTrue(file.exists());
		assertEquals(1, saved.listFiles().length);
	}

	@Test
	public void phonePageMarksDefaults() throws Exception {
		SoundFragment sys = open(2);
		// Host made the first sound of each kind the default: bell for ringtone, chime for
		// notification, 闹钟 for alarm. 下雨天 is a ringtone but not the default, so the sys flags mark
		// defaults, not kinds.
		SoundData bell = row(sys, find(sys, "bell")), chime = row(sys, find(sys, "chime")),
				alarm = row(sys, find(sys, "闹钟")), rain = row(sys, find(sys, "下雨天"));
		assertTrue(bell.sysringtone && !bell.sysnotification && !bell.sysalarm);
		assertTrue(chime.sysnotification && !chime.sysringtone);
		assertTrue(alarm.sysalarm && !alarm.sysringtone);
		assertFalse(rain.sysringtone || rain.sysnotification || rain.sysalarm);
		// Builds the row view through the adapter and checks that the ringtone icon shows for bell
		// while the alarm icon is gone.
		View view = sys.mAdapter.getView(find(sys, "bell"), null, list(sys));
		assertEquals(View.VISIBLE, view.findViewById(R.id.imgRingtone).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.imgAlarm).getVisibility());
	}

	@Test
	public void phonePageTogglesFlagsRenamesAndDeletes() throws Exception {
		Uri in = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
		SoundFragment sys = open(2);
		String path = row(sys, find(sys, "下雨天")).urlpath;
		Dialog d = tap(sys, find(sys, "下雨天"));
		assertTrue(d instanceof SysDialog && d.isShowing());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sys.mMediaPlayer).getState());
		// 下雨天 was inserted as a ringtone only. This click sets IS_NOTIFICATION from 0 to 1, and
		// the next clears IS_RINGTONE from 1 to 0 and the row's isringtone.
		click(d, R.id.chktone);
		assertEquals("1", media(in, path, MediaStore.Audio.Media.IS_NOTIFICATION));
		click(d, R.id.chksound);
		assertEquals("0", media(in, path, MediaStore.Audio.Media.IS_RINGTONE));
		assertFalse(row(sys, find(sys, "下雨天")).isringtone);

		click(longPress(sys, find(sys, "下雨天")), R.id.chkalarm);
		assertEquals("1", media(in, path, MediaStore.Audio.Media.IS_ALARM));

		// Reuses the still-open dialog d. On the phone page only the entry's TITLE changes; its
		// DATA path stays the same, so the query by path still finds it.
		rename(d, "雨聲");
		assertEquals(app.getString(R.string.f_msg_005), toast());
		assertEquals("雨聲", media(in, path, MediaStore.Audio.Media.TITLE));
		assertTrue(find(sys, "雨聲") >= 0);

		int count = sys.mAdapter.getCount();
		click(tap(sys, find(sys, "雨聲")), R.id.btndel);
		assertEquals(app.getString(R.string.msg_011), toast());
		assertNull(media(in, path, MediaStore.Audio.Media.TITLE));
		assertEquals(count - 1, sys.mAdapter.getCount());
	}

	@Test
	public void phonePageSetButtonMakesDefaultAndRemarks() throws Exception {
		SoundFragment sys = open(2);
		String path = row(sys, find(sys, "下雨天")).urlpath;
		// Making 下雨天 the default alarm moves the mark away from 闹钟, the previous default, once the
		// page reloads.
		click(longPress(sys, find(sys, "下雨天")), R.id.btnalarm);
		assertEquals(app.getString(R.string.msg_003), toast());
		Uri def = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
		assertEquals(path, media(def, path, MediaStore.Audio.Media.DATA));
		HomeTest.waitFor(() -> row(sys, find(sys, "下雨天")).sysalarm && !row(sys, find(sys, "闹钟")).sysalarm);
	}
}
