/*
 * Covers the launcher home screen ChooseMainActivity and the dialogs it shows. Its tiles open the
 * site list, folder, settings and editor screens, and the back key brings up a close dialog. A
 * recommend dialog fills its rows in the background, and an update offer appears at launch but no
 * longer once versionCode is 2. setUp clears three singletons so none carries state from an
 * earlier test. start() stores the Update preference before launch and waits for the recommend
 * rows, so every test begins after that background load. waitFor is the polling loop that the
 * other test classes also use.
 */
package com.zenlalix.varyofsoundcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.widget.LikeView;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.plus.PlusOneButton;
import com.zenlalix.varyofsoundcut.net.UpdateManager;
import com.zenlalix.varyofsoundcut.preference.AppPreferences;
import com.zenlalix.varyofsoundcut.service.MyTracker;
import com.zenlalix.varyofsoundcut.ui.widget.CloseDialog;
import com.zenlalix.varyofsoundcut.ui.widget.RecommendDialog;
import com.zenlalix.varyofsoundcut.ui.widget.SoundDialog;
import com.zenlalix.varyofsoundcut.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.Host;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.setUp(app);
		// A new process: no singleton kept from an earlier test.
		for (Class<?> c : new Class<?>[] { ADV.class, AppPreferences.class, MyTracker.class })
			ReflectionHelpers.setStaticField(c, "_instance", null);
	}

	/** Idles the main looper until done holds, for at most 10 s; the tests' one wait loop. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 200 rounds with a 50 ms sleep give the 10 s limit. The sleep lets background threads
		// make progress, because idling the looper only runs tasks that have already been posted.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// The condition is checked after each idle, so a result that a finished thread posted
			// is seen in the same round.
			if (done.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		// fail throws AssertionError, so a caller never continues past a timeout.
		fail("timed out");
	}

	/** Starts the home screen from the launcher and waits for the recommend rows. */
	private ChooseMainActivity start(boolean update) throws InterruptedException {
		// commit writes synchronously, so the value is stored before the activity reads it during
		// create.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Update", update).commit();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ChooseMainActivity a = Robolectric.buildActivity(ChooseMainActivity.class, intent).setup().get();
		// rows() throws rather than returning false when no recommend dialog is shown. So the
		// dialog must already be up when setup() returns; only the filling of its rows is waited
		// for.
		waitFor(() -> rows().getChildCount() > 0);
		return a;
	}

	private static ViewGroup rows() {
		// Takes the first shown dialog that is a RecommendDialog, whatever other dialogs the
		// activity has opened.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof RecommendDialog)
				return (ViewGroup) d.findViewById(R.id.content);
		throw new AssertionError("no recommend dialog");
	}

	@Test
	public void homeTilesFoldersAndClose() throws Exception {
		ChooseMainActivity a = start(false);
		// The ad view must be the first child of the advbottom container.
		assertTrue(((ViewGroup) a.findViewById(R.id.advbottom)).getChildAt(0) instanceof AdView);
		assertTrue(a.findViewById(R.id.plus_one_button) instanceof PlusOneButton);
		assertTrue(a.findViewById(R.id.like_view) instanceof LikeView);
		// Launch must already have created both the app's external folder and the download folder.
		assertTrue(new File(FileUtils.getExtAppPath(a.getPackageName())).isDirectory());
		assertTrue(new File(AppPreferences.getInstance().getDownloadPath()).isDirectory());

		// The tile order follows section_number 0 to 3, so the tile at index i must start
		// MainActivity with extra i. The default of -1 makes a missing extra fail.
		int[] sites = { R.id.imgGame, R.id.imgKu, R.id.imgBus, R.id.imgHimi };
		for (int i = 0; i < sites.length; i++) {
			a.findViewById(sites[i]).performClick();
			// getNextStartedActivity consumes the intent, so each pass checks only the intent its
			// own tile started.
			Intent next = shadowOf(a).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(i, next.getIntExtra("section_number", -1));
		}
		a.findViewById(R.id.imgFolder).performClick();
		assertEquals(DownloadFolderActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.imgSetting).performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// The first back shows the close dialog and cancel hides it while the activity keeps
		// running. The second back followed by close finishes the activity.
		pressBack(a);
		CloseDialog cd = (CloseDialog) ShadowDialog.getLatestDialog();
		cd.findViewById(R.id.btncancel).performClick();
		assertFalse(cd.isShowing());
		assertFalse(a.isFinishing());
		pressBack(a);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnclose).performClick();
		assertTrue(a.isFinishing());
	}

	private static void pressBack(Activity a) {
		// Both the down and the up event are sent, as in a full key press. The idle then shows the
		// dialog the key posted.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void recommendRowsWithoutOwnEntryOpenTheirLink() throws Exception {
		start(false);
		ViewGroup rows = rows();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++)
			names.add(((TextView) rows.getChildAt(i).findViewById(R.id.txtTitle)).getText().toString());
		// Exactly these three titles, in this order. The test's name says the app's own entry is
		// not among them.
		assertEquals(Arrays.asList("隨手記事本", "天氣預報", "手電筒"), names);
		rows.getChildAt(1).performClick();
		// The row starts its activity through the application, so the intent is read from the
		// application's shadow rather than the activity's.
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.example.weather", view.getDataString());
	}

	@Test
	public void dialogsBuiltWithAThemeWorkAsTheOthers() throws Exception {
		ChooseMainActivity a = start(false);
		final RecommendDialog recommend = new RecommendDialog(a, android.R.style.Theme_DeviceDefault_Dialog);
		recommend.show();
		// A theme-built dialog must still load the same three rows.
		waitFor(() -> ((ViewGroup) recommend.findViewById(R.id.content)).getChildCount() == 3);
		SoundDialog sound = new SoundDialog(a, android.R.style.Theme_DeviceDefault_Dialog);
		sound.show();
		assertTrue(sound.isShowing());
		// A fresh sound dialog has its delete and update buttons hidden.
		assertFalse(sound.findViewById(R.id.btndel).isShown());
		assertFalse(sound.findViewById(R.id.btnupdate).isShown());
	}

	@Test
	public void updateOfferedOnlyWhenNewer() throws Exception {
		// start(true) turns on the Update preference, so the check runs at launch and the offer
		// dialog is awaited.
		ChooseMainActivity a = start(true);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.update_message), shadowOf(offer).getMessage());
		// Accepting the offer opens the store page for this app's own package.
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://play.google.com/store/apps/details?id=com.zenlalix.varyofsoundcut",
				shadowOf(a).getNextStartedActivity().getDataString());

		// With versionCode raised to 2, the same check shows nothing: the number of shown dialogs
		// must not grow.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).versionCode = 2;
		int shown = ShadowDialog.getShownDialogs().size();
		new UpdateManager(a, new Handler()).checkUpdate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void editTilePicksAFileAndOpensTheEditor() throws Exception {
		ChooseMainActivity a = start(false);
		a.findViewById(R.id.imgEdit).performClick();
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// The pick must use request code 9973. receiveResult below replies to this same pick
		// intent.
		assertEquals(9973, pick.requestCode);
		File sound = new File("stubs/sounds/bell.mp3").getAbsoluteFile();
		// The picked file is returned as a file-scheme URI.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(sound)));
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(RingdroidEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		// The editor receives only the file's path, without the file scheme the pick returned.
		assertEquals(sound.getPath(), edit.getDataString());
	}

	@Test
	public void tileTapPreparesInterstitialAndStartSetsScreenName() throws Exception {
		ChooseMainActivity a = start(false);
		// Launching records the activity's name in the app tracker's &cd field, the screen name
		// according to the test's name.
		assertEquals("ChooseMainActivity", MyTracker.getInstance(app).getTracker(MyTracker.TrackerName.APP_TRACKER).get("&cd"));
		// No interstitial exists after launch; a tile tap is what creates one.
		assertNull(ReflectionHelpers.getField(ADV.getInstance(), "interstitial"));
		a.findViewById(R.id.imgBus).performClick();
		assertNotNull(ReflectionHelpers.getField(ADV.getInstance(), "interstitial"));
	}
}
