/*
 * Drives the cut editor activity under Robolectric. Each test first places a file in external
 * storage. It then opens RingdroidEditActivity with an ACTION_EDIT intent whose data is that
 * file's absolute path, types a start and an end in seconds, and clicks a button. The main looper
 * is idled after the click so the work the click posted has run before the asserts. setUp clears
 * the AppPreferences singleton, so the download folder comes from this test's storage. saved()
 * lists that folder, so any file found there was written by the editor during this test.
 */
package com.zenlalix.varyofsoundcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlalix.varyofsoundcut.preference.AppPreferences;
import com.zenlalix.varyofsoundcut.soundfile.MP3File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import stub.Host;

/** The cut editor opened on a chosen file. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.setUp(app);
		// The singleton would keep an earlier test's storage as its default download folder.
		ReflectionHelpers.setStaticField(AppPreferences.class, "_instance", null);
	}

	/** The files in the download folder, none when it is missing. */
	private static File[] saved() {
		// listFiles gives null when the folder does not exist or cannot be listed, so a test that
		// saves nothing still gets a countable result.
		File[] files = new File(AppPreferences.getInstance().getDownloadPath()).listFiles();
		return files == null ? new File[0] : files;
	}

	/** Copies the sound to the phone's storage and opens the editor on it as the home tile does. */
	private RingdroidEditActivity open(String sound) throws Exception {
		// The copy sits under Music/ in the emulated external storage, so the editor works on a
		// copy and never on the file under stubs/sounds.
		File file = new File(Environment.getExternalStorageDirectory(), "Music/" + sound + ".mp3");
		// A fresh storage has no Music folder, and Files.copy fails when the target's parent is
		// missing.
		file.getParentFile().mkdirs();
		// Files.copy throws if the target already exists, so a test can open each sound name only
		// once.
		Files.copy(new File("stubs/sounds", sound + ".mp3").toPath(), file.toPath());
		return edit(file);
	}

	private static RingdroidEditActivity edit(File file) {
		// The data is the bare absolute path with no file scheme, in the same form HomeTest checks
		// when the edit tile hands a picked file to this activity.
		Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(file.getAbsolutePath()));
		// setup() runs create, start and resume, so the file has been read, or refused, before the
		// caller asserts anything.
		return Robolectric.buildActivity(RingdroidEditActivity.class, intent).setup().get();
	}

	/**
	 * Both fields are set before the click, so the button sees the range exactly as typed.
	 */
	private static void press(Activity a, String start, String end, int button) {
		((EditText) a.findViewById(R.id.edit_start)).setText(start);
		((EditText) a.findViewById(R.id.edit_end)).setText(end);
		a.findViewById(button).performClick();
		// Runs the tasks the click posted to the main looper, such as toasts and finishing, before
		// the caller checks results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsPlaysAndSavesThePart() throws Exception {
		RingdroidEditActivity a = open("bell");
		assertEquals("bell.mp3", ((TextView) a.findViewById(R.id.txt_name)).getText().toString());
		// Only digits and dots of the length label are kept, so any unit or words around the
		// number drop out before it is parsed.
		String length = ((TextView) a.findViewById(R.id.txt_length)).getText().toString().replaceAll("[^0-9.]", "");
		File source = new File(Environment.getExternalStorageDirectory(), "Music/bell.mp3");
		// Host.duration divided by 1000 is compared in seconds with the shown length, allowing 0.1
		// s of difference.
		assertEquals(Host.duration(source) / 1000.0, Double.parseDouble(length), 0.1);
		// The end field starts filled with the whole length, as the same digit string the label
		// shows.
		assertEquals(length, ((EditText) a.findViewById(R.id.edit_end)).getText().toString());

		// Plays from 1 s to 2.5 s, a span of 1500 ms.
		press(a, "1", "2.5", R.id.btn_play);
		MediaPlayer player = ReflectionHelpers.getField(a, "mPlayer");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		// Playback starts at the chosen start: 1 s is 1000 ms.
		assertEquals(1000, player.getCurrentPosition());
		// At 1400 ms into the 1500 ms span, the player must still be held. At 1600 ms it must have
		// been released and the field cleared. So the stop falls at the range's end within a 100
		// ms window on either side.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
		assertEquals(player, ReflectionHelpers.getField(a, "mPlayer"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertNull(ReflectionHelpers.getField(a, "mPlayer"));

		// Saves from 0.5 s to 3 s, so the expected part is 2.5 s long.
		press(a, "0.5", "3", R.id.btn_save);
		File[] out = saved();
		assertEquals(1, out.length);
		// The toast names the absolute path of the single file the save wrote.
		assertEquals(app.getString(R.string.edit_saved, out[0].getAbsolutePath()), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
		byte[] b = Files.readAllBytes(out[0].toPath());
		// The first byte must be 0xff and the top three bits of the second byte (mask 0xe0) must
		// be set: that is the MPEG audio frame sync. So the saved file starts directly on a frame.
		assertTrue((b[0] & 0xff) == 0xff && (b[1] & 0xe0) == 0xe0);
		// The expected length is 3 - 0.5 = 2.5 s. The tolerance is two frames of 1152 samples at
		// 44100 Hz, about 0.052 s, so the cut may land up to two frames away from the typed times.
		assertEquals(2.5, MP3File.open(out[0]).getSeconds(), 2 * 1152 / 44100.0);
	}

	@Test
	public void refusesBadRangeAndWritesNothing() throws Exception {
		RingdroidEditActivity a = open("下雨天");
		String length = ((EditText) a.findViewById(R.id.edit_end)).getText().toString();
		// Three refused ranges: zero length (2 to 2), end before start (3 to 1), and an end 0.1 s
		// past the file's full length.
		String[][] ranges = { { "2", "2" }, { "3", "1" }, { "0", (Double.parseDouble(length) + 0.1) + "" } };
		for (String[] range : ranges) {
			// Resetting before each press makes the checked toast come from this press, not from
			// an earlier one.
			ShadowToast.reset();
			press(a, range[0], range[1], R.id.btn_save);
			assertEquals(app.getString(R.string.edit_bad_range), ShadowToast.getTextOfLatestToast());
		}
		// After all three refusals the editor is still open and the download folder holds no file.
		assertFalse(a.isFinishing());
		assertEquals(0, saved().length);
	}

	@Test
	public void refusesFileThatIsNotMp3() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "note.mp3");
		// The name ends in .mp3 but the content holds no frame, so only a check of the content can
		// refuse it.
		Files.write(file.toPath(), "not a sound, only some text that holds no frame".getBytes("UTF-8"));
		RingdroidEditActivity a = edit(file);
		// The refusal toast and the finish happen during setup(), before any button is pressed.
		assertEquals(app.getString(R.string.edit_not_mp3), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}
}
