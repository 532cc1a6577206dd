/*
 * Exercises SettingActivity and FolderActivity against a fresh AppPreferences singleton that setUp
 * binds to the application. Each switch row and its check box must flip the same stored value. The
 * clear-cache row must delete a cached file in the background, and the update row must offer the
 * newer version. The folder picker must browse, create and delete folders, then store the chosen
 * download path. Tests read results back through prefs, so setPreferences runs before any activity
 * is built.
 */
package com.zenlalix.varyofsoundcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlalix.varyofsoundcut.preference.AppPreferences;
import com.zenlalix.varyofsoundcut.util.FileCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stub.Host;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private AppPreferences prefs;

	@Before
	public void setUp() throws Exception {
		Host.setUp(RuntimeEnvironment.getApplication());
		ReflectionHelpers.setStaticField(AppPreferences.class, "_instance", null);
		prefs = AppPreferences.getInstance();
		// Binding to the application comes before building any activity, so the activities and the
		// getters below read the same stored values.
		prefs.setPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void switchesAreKeptAndCacheCleared() throws Exception {
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The rows, boxes and getters line up by index: sound, cache, then update.
		int[] rows = { R.id.txt_sound_auto, R.id.txt_cache_auto, R.id.txt_update_auto };
		int[] boxes = { R.id.chk_sound, R.id.chk_cache, R.id.chk_update };
		BooleanSupplier[] kept = { prefs::getSound, prefs::getCache, prefs::getUpdate };
		// Tapping a row flips both the stored value and its box. Tapping the box flips the value
		// back, so each setting ends where it started.
		for (int i = 0; i < rows.length; i++) {
			CheckBox box = (CheckBox) a.findViewById(boxes[i]);
			boolean was = kept[i].getAsBoolean();
			assertEquals(was, box.isChecked());
			a.findViewById(rows[i]).performClick();
			assertEquals(!was, kept[i].getAsBoolean());
			assertEquals(!was, box.isChecked());
			box.performClick();
			assertEquals(was, kept[i].getAsBoolean());
		}

		File cached = new FileCache(a).getCacheFile("http://www.mpbus.com/files/1.mp3");
		// createNewFile returning true shows the cache file did not already exist, so its later
		// disappearance comes from the clear.
		assertTrue(cached.createNewFile());
		a.findViewById(R.id.txt_cache).performClick();
		assertEquals(a.getString(R.string.msg_017), ShadowToast.getTextOfLatestToast());
		// The toast appears at once but the file is removed later, so its absence is polled for.
		HomeTest.waitFor(() -> !cached.exists());

		a.findViewById(R.id.layout_downpath).performClick();
		// The download path row opens the folder picker.
		assertEquals(FolderActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void checkUpdateOffersTheNewVersion() throws Exception {
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		a.findViewById(R.id.txt_update).performClick();
		HomeTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(a.getString(R.string.update_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void folderPickerBrowsesCreatesDeletesAndKeeps() throws Exception {
		// File.getPath drops any trailing separator. The top-level title matches that form, while
		// a subfolder's title ends with a slash.
		String root = new File(prefs.getDownloadPath()).getPath();
		// Gives the root one folder, a, which holds one folder, b.
		assertTrue(new File(root, "a/b").mkdirs());
		FolderActivity a = Robolectric.buildActivity(FolderActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.listView);
		TextView title = (TextView) a.findViewById(R.id.txt_title);
		assertEquals("a", name(list, 0));

		// A click with a null view at position 0 enters a.
		list.performItemClick(null, 0, 0);
		assertEquals(root + "/a/", title.getText().toString());
		assertEquals("b", name(list, 0));
		a.findViewById(R.id.img_return).performClick();
		assertEquals(root, title.getText().toString());
		assertEquals("a", name(list, 0));

		a.findViewById(R.id.btn_createfolder).performClick();
		// The create dialog's positive button makes a folder with the default name New Folder,
		// listed after a at index 1.
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(new File(root, "New Folder").isDirectory());
		assertEquals("New Folder", name(list, 1));

		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		// In the delete dialog opened by the long click, the negative button is the one that
		// deletes.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(new File(root, "New Folder").exists());
		assertEquals(1, list.getAdapter().getCount());

		list.performItemClick(null, 0, 0);
		a.findViewById(R.id.img_ok).performClick();
		// Entering a and pressing OK stores the path with a trailing slash, matching the title's
		// form.
		assertEquals(root + "/a/", prefs.getDownloadPath());
		assertTrue(a.isFinishing());
	}

	private static String name(ListView list, int i) {
		// Adapter items are maps whose text key holds the folder name.
		return (String) ((Map<?, ?>) list.getAdapter().getItem(i)).get("text");
	}

	private static void click(int button) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(button).performClick();
		// Idles so the work posted by the button runs before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
