/*
 * Gives the list fragments shared state and helpers. play and stop drive one MediaPlayer on
 * soundpath, and downloadFile fills FileCache from the network. The voice methods find, insert and
 * flag MediaStore audio rows and set them as phone defaults; onActivityResult sets one as a picked
 * contact's ringtone. Worker threads reach views only through mHandler, which runs on the main
 * looper.
 */
package com.zenlalix.varyofsoundcut.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.zenlalix.varyofsoundcut.R;
import com.zenlalix.varyofsoundcut.adapter.SoundAdapter;
import com.zenlalix.varyofsoundcut.service.Actions;
import com.zenlalix.varyofsoundcut.ui.widget.SoundDialog;
import com.zenlalix.varyofsoundcut.util.FileCache;
import com.zenlalix.varyofsoundcut.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 七個清單頁共用的狀態、播放、下載與鈴聲設定
 */
public abstract class SoundFragment extends Fragment {

	/**
	 * status becomes PLAY only after play() has started the player, and stop() sets it back to
	 * IDLE.
	 */
	protected static final int IDLE = 0;
	private static final int PLAY = 1;
	// 鈴聲類型 0 鈴聲、1 通知、2 鬧鐘（3 為三者）
	private static final String[] FLAGS = { MediaStore.Audio.Media.IS_RINGTONE,
			MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM };
	/**
	 * Kept in the same order as FLAGS, so index i names the same kind in both arrays and markVoice
	 * walks them with one index.
	 */
	private static final int[] TYPES = { RingtoneManager.TYPE_RINGTONE,
			RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };

	protected int pageShow, itemcount, status = IDLE;
	protected String soundurl, soundname, soundextension, soundhash, soundquery,
			language;
	// 子執行緒查到後寫入，對話框按鍵在主執行緒讀取
	protected volatile String soundpath;
	protected FileCache filecache;
	protected Thread mThread;
	protected SoundDialog dialog;
	protected Dialog longDialog;
	protected SoundAdapter mAdapter;
	protected MediaPlayer mMediaPlayer;

	/**
	 * Bound to the main looper, so messages sent from worker threads are handled on the UI thread,
	 * where views may be changed.
	 */
	protected Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if (mAdapter != null)
					mAdapter.notifyDataSetChanged();
			} else if (msg.what == 3) {
				setDialogView(R.id.imgsound, View.VISIBLE);
			} else if (msg.what == 4) {
				setDialogView(R.id.control, View.VISIBLE);
			} else if (msg.what == 5) {
				setDialogView(R.id.imgdownload, View.GONE);
			} else if (msg.what == Actions.REFRESH) {
				setList();
			}
		}
	};

	public abstract void setList();

	private void setDialogView(int id, int visibility) {
		// A closed dialog, or one without that view, leaves nothing to change.
		View view = dialog == null ? null : dialog.findViewById(id);
		if (view != null)
			view.setVisibility(visibility);
	}

	// 按鍵當下還不知道鈴聲路徑時，子執行緒查完後再按一次同一鍵（沒查到或已取消則不按）
	protected void clickAgain(final View v) {
		// Posting runs the check on the main thread after the work already queued there, and it
		// skips the click while soundpath is still null.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (soundpath != null)
					v.performClick();
			}
		});
	}

	// 有實體選單鍵的手機也顯示溢出選單
	protected void setOverflowShowingAlways() {
		try {
			ViewConfiguration config = ViewConfiguration.get(getActivity());
			Field field = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			field.setAccessible(true);
			field.setBoolean(config, false);
		} catch (Exception e) {
		}
	}

	// 播放 soundpath，網址則播放快取檔
	public synchronized void play() {
		stop();
		try {
			File file = new File(soundpath);
			// A URL in soundpath names no local file, so its cached copy is used instead; if any
			// step throws, the catch swallows it and status stays IDLE from stop().
			if (!file.exists() && filecache != null)
				file = filecache.getFile(soundpath);
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(file.getAbsolutePath());
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			status = PLAY;
		} catch (Exception e) {
		}
	}

	public synchronized void stop() {
		if (mMediaPlayer != null) {
			try {
				// stop() can throw when the player never started, for example after a failed
				// prepare; release still follows.
				mMediaPlayer.stop();
			} catch (IllegalStateException e) {
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		status = IDLE;
	}

	// 取快取檔，沒有就下載到快取；失敗傳回 null
	public File downloadFile(String url) {
		if (url == null)
			return null;
		// A cached copy is returned without touching the network.
		File file = filecache.getFile(url);
		if (file != null)
			return file;
		file = filecache.getCacheFile(url);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) > 0)
					out.write(buffer, 0, len);
			}
			return file;
		} catch (Exception e) {
			// Removing the partial file keeps getFile from later returning a truncated copy.
			file.delete();
			return null;
		}
	}

	public boolean checkShow(String extension) {
		// The test is a case-insensitive substring match: "MP3" and "audio/mp3" pass, and null
		// does not.
		return extension != null && extension.toLowerCase().contains("mp3");
	}

	public void showToast(final String msg) {
		// The activity is read now, on the calling thread, while the toast itself is shown on the
		// main thread.
		final Context context = getActivity();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private ContentResolver resolver() {
		return getActivity().getContentResolver();
	}

	// 外部儲存的檔案在 external，其餘在 internal（新版 getContentUriForPath 只認 /storage 下的路徑）
	private static Uri getContentUri(String path) {
		// Decided by path prefix, so a file under the external storage root uses the external
		// audio table.
		return path.startsWith(Environment.getExternalStorageDirectory().getPath())
				? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
	}

	// 媒體庫中 DATA 為 path 的項目，沒有則為 null
	private Uri getVoiceUri(String path) {
		Uri base = getContentUri(path);
		Cursor cursor = resolver().query(base, new String[] { MediaStore.Audio.Media._ID },
				MediaStore.Audio.Media.DATA + "=?", new String[] { path }, null);
		if (cursor == null)
			return null;
		try {
			// The first matching row's _ID is appended to the table URI; id 42, for example, gives
			// that row's own URI.
			return cursor.moveToFirst() ? ContentUris.withAppendedId(base, cursor.getLong(0)) : null;
		} finally {
			cursor.close();
		}
	}

	private Uri insertVoice(String path) {
		File file = new File(path);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.DATA, path);
		// The title falls back to the file name when no soundname is set.
		values.put(MediaStore.Audio.Media.TITLE, soundname != null ? soundname : file.getName());
		values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
		values.put(MediaStore.Audio.Media.SIZE, file.length());
		return resolver().insert(getContentUri(path), values);
	}

	// 設定或清除 type 的標記，use 時同時設為手機預設
	private boolean markVoice(String path, int type, boolean checked, boolean use) {
		Uri uri = getVoiceUri(path);
		if (uri == null)
			return false;
		ContentValues values = new ContentValues();
		for (int i = 0; i < FLAGS.length; i++) {
			// Type 3 sets all three flags; type 1 with checked true, for example, writes only
			// IS_NOTIFICATION = 1.
			if (type == i || type == 3)
				values.put(FLAGS[i], checked ? 1 : 0);
		}
		resolver().update(uri, values, null, null);
		// With use false the loop ends at once, so only the flags change.
		for (int i = 0; use && i < TYPES.length; i++) {
			if (type == i || type == 3)
				RingtoneManager.setActualDefaultRingtoneUri(getActivity(), TYPES[i], uri);
		}
		return true;
	}

	public boolean setVoice(String path, int type, boolean use) {
		return markVoice(path, type, true, use);
	}

	public boolean setNewVoice(String path, int type, boolean use) {
		// Inserts the row first so that markVoice can find it by path.
		insertVoice(path);
		return markVoice(path, type, true, use);
	}

	public boolean updateVoice(String path, int type, boolean checked) {
		return markVoice(path, type, checked, false);
	}

	public boolean updateVoice(String path, String title) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.TITLE, title);
		// True when at least one row with this DATA path took the new title.
		return resolver().update(getContentUri(path), values,
				MediaStore.Audio.Media.DATA + "=?", new String[] { path }) > 0;
	}

	public void updateVoicePath(String oldPath, String newPath, String title) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.DATA, newPath);
		values.put(MediaStore.Audio.Media.TITLE, title);
		// The row is found by its old path, and its table is chosen from the old path too.
		resolver().update(getContentUri(oldPath), values,
				MediaStore.Audio.Media.DATA + "=?", new String[] { oldPath });
	}

	public void deleteVoice(String path) {
		resolver().delete(getContentUri(path),
				MediaStore.Audio.Media.DATA + "=?", new String[] { path });
	}

	// type 為 RingtoneManager.TYPE_*，傳回目前預設音效的標題
	public String getDefaultRingtoneUri(int type) {
		// No default set, or a query that returns no cursor, gives null.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(getActivity(), type);
		Cursor cursor = uri == null ? null : resolver().query(uri,
				new String[] { MediaStore.Audio.Media.TITLE }, null, null, null);
		if (cursor == null)
			return null;
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	// 聯絡人選取後，設為該聯絡人的鈴聲
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 with a picked contact is handled here.
		if (requestCode != 1 || resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
			return;
		try {
			String path = soundpath;
			// A saved copy named soundhash in the app's files folder is preferred over soundpath.
			if (soundhash != null) {
				File saved = new File(FileUtils.getExtAppPath(getActivity().getPackageName()), soundhash);
				if (saved.exists())
					path = saved.getAbsolutePath();
			}
			if (path == null || !new File(path).exists()) {
				showToast(getString(R.string.msg_012));
				return;
			}
			// An existing media row is reused; otherwise the file is inserted to get one.
			Uri uri = getVoiceUri(path);
			if (uri == null)
				uri = insertVoice(path);
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, uri.toString());
			// The contact URI from the picker is updated in place, and a result of no updated row
			// shows msg_013.
			boolean done = resolver().update(data.getData(), values, null, null) > 0;
			showToast(getString(done ? R.string.msg_018 : R.string.msg_013));
		} catch (Exception e) {
			showToast(getString(R.string.msg_013));
		}
	}
}
