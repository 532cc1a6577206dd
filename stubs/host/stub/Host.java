// Stand-in for the phone's side around the app, for the start and the tests: starts the stand-in web server,
// registers the media store and contacts stand-ins, fills the phone's own sounds and contacts, grants the
// manifest's permissions (as an install does) and gives Robolectric's MediaPlayer the length of each sound file.
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.zenlalix.varyofsoundcut.soundfile.MP3File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Host {

	/** The phone's own sounds (copies of stubs/sounds files on the internal volume) and their kinds. */
	public static final String[] SOUNDS = { "bell", "下雨天", "chime", "beep", "闹钟" };
	private static final int[] KINDS = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_RINGTONE,
			RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
	public static final String[] CONTACTS = { "王小明", "陳美玲", "林志豪" };

	public static void setUp(Application app) throws Exception {
		SiteServer.start();
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		if (info.requestedPermissions != null)
			shadowOf(app).grantPermissions(info.requestedPermissions);
		GoogleAnalytics.getInstance(app).setDryRun(true);
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				File file = new File((String) ReflectionHelpers.getField(source, "dataSource"));
				return file.isFile() ? new ShadowMediaPlayer.MediaInfo(duration(file), 0) : null;
			}
		});

		ContentResolver resolver = app.getContentResolver();
		File dir = RuntimeEnvironment.getTempDirectory().createIfNotExists("system_media_audio").toFile();
		int defaults = 0;
		for (int i = 0; i < SOUNDS.length; i++) {
			File file = new File(dir, SOUNDS[i] + ".mp3");
			Files.copy(new File("stubs/sounds", file.getName()).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
			values.put(MediaStore.Audio.Media.TITLE, SOUNDS[i]);
			values.put(MediaStore.Audio.Media.DISPLAY_NAME, file.getName());
			values.put(MediaStore.Audio.Media.SIZE, file.length());
			values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
			values.put(MediaStore.Audio.Media.DURATION, duration(file));
			values.put(MediaStore.Audio.Media.IS_RINGTONE, KINDS[i] == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, KINDS[i] == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, KINDS[i] == RingtoneManager.TYPE_ALARM);
			Uri uri = resolver.insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
			// The first sound of each kind is the phone's default for it.
			if ((defaults & KINDS[i]) == 0)
				RingtoneManager.setActualDefaultRingtoneUri(app, KINDS[i], uri);
			defaults |= KINDS[i];
		}
		for (String name : CONTACTS) {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
			resolver.insert(ContactsContract.Contacts.CONTENT_URI, values);
		}
	}

	/** Length in ms of an MP3 file by its frames; 0 when it is none. */
	public static int duration(File file) {
		try {
			return (int) (MP3File.open(file).getSeconds() * 1000);
		} catch (Exception e) {
			return 0;
		}
	}
}
