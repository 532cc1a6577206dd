/*
 * Downloads a list of image URLs on a background thread into a per-book folder as numbered JPG
 * files, and shows progress in a status-bar notification. onPreExecute creates the notification
 * builder. The other callbacks reuse that builder and notification id 1, so each call replaces the
 * same notification. doInBackground resolves the target folder, passes each URL to getDownload and
 * publishes a percentage after each success. onPostExecute or onCancelled then sets the final
 * state that callers read through getMode, getProgress and getBookPath.
 */
package com.zenlalix.varyofsoundcut.net;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zenlalix.varyofsoundcut.MainActivity;
import com.zenlalix.varyofsoundcut.R;
import com.zenlalix.varyofsoundcut.preference.AppPreferences;
import com.zenlalix.varyofsoundcut.util.FileCache;
import com.zenlalix.varyofsoundcut.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncDownLoadTask extends AsyncTask<String[], Integer, Integer> {

	/**
	 * Lifecycle states: IDLE until doInBackground starts, START while it runs, and FINISH or ERROR
	 * once it ends; setMode lets callers overwrite the state.
	 */
	public enum Action {
		IDLE, START, ERROR, FINISH;
	}

	/**
	 * Written on the background thread (START) and on the UI thread (FINISH/ERROR).
	 */
	private Action mStatus = Action.IDLE;
	private NotificationManager mNotification;
	private FileCache fileCache;
	private Notification notification;
	private NotificationCompat.Builder builder;

	private Context context;
	private String[] picurl;
	private String bookname;
	private String bookpath;
	private String nodename;
	private String nodeid;
	private String bookid;
	/**
	 * Last percentage shown in the notification, forced to 100 on full success.
	 */
	private int progress;

	public AsyncDownLoadTask(Context context, String bookname, String nodename,
			String nodeid, String bookid) {
		super();
		this.context = context;
		this.bookid = bookid;
		this.bookname = bookname;
		this.nodename = nodename;
		this.nodeid = nodeid;
		fileCache = new FileCache(context);
	}

	public String getBookPath() {
		return bookpath;
	}
	
	public String getName() {
		return nodename;
	}

	public int getProgress() {
		return progress;
	}

	public Action getMode() {
		return mStatus;
	}

	public void setMode(Action aMode) {
		this.mStatus = aMode;
	}

	@Override
	protected void onPreExecute() {
		mNotification = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pi = PendingIntent
				.getActivity(context, 0, intent, 0);
		builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(android.R.drawable.stat_sys_download);
		builder.setContentTitle(nodename);
		builder.setContentIntent(pi);
		builder.setProgress(100, 0, false);
		// Id 1 is reused by every later update, so each notify replaces this notification rather
		// than adding one.
		mNotification.notify(1, builder.build());
	}

	@Override
	protected Integer doInBackground(String[]... params) {
		mStatus = Action.START;
		String downpath = AppPreferences.getInstance().getDownloadPath();
		// The download path is joined with no separator, so it is expected to end with one; the
		// value returned here becomes the folder prefix for every file.
		bookpath = FileUtils.exists(downpath + bookname + "/" + nodename);
		Log.e("download", bookpath);
		// Only the first array passed to execute is used; any further arrays are ignored.
		picurl = params[0];
		// This local shadows the progress field and holds only getDownload's 0/1 result.
		int progress = 0;
		int count = 0;
		for (int i = 0; i < picurl.length; i++) {
			// Names are 1-based and zero-padded to three digits: index 0 gives 001.JPG and index
			// 11 gives 012.JPG.
			String path = bookpath + "/" + String.format("%03d", i + 1) + ".JPG";
			progress = getDownload(picurl[i], path);
			if (progress == 1) {
				// Uses i rather than i + 1, so with 4 URLs the successes report 0, 25, 50 and 75;
				// a failed item publishes nothing.
				int pcents = (int) ((float) i / picurl.length * 100.0F);
				publishProgress(pcents);
				count++;
			}
		}
		// Success requires every URL to succeed; an empty array gives 0 == 0 and so counts as
		// success.
		if (count == picurl.length) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// Runs on the UI thread and stores the value for getProgress.
		this.progress = progress[0];
		builder.setContentText(context.getString(R.string.msg_007)
				+ progress[0] + "%");
		builder.setProgress(100, progress[0], false);
		Notification no = builder.build();
		// FLAG_NO_CLEAR keeps the in-progress notification from being swiped away; the final
		// notifications use FLAG_AUTO_CANCEL instead.
		no.flags = Notification.FLAG_NO_CLEAR;
		mNotification.notify(1, no);
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (result == 1) {
			mStatus = Action.FINISH;
			progress = 100;
			// A zero max removes the progress bar from the finished notification.
			builder.setProgress(0, 0, false);
			builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
			builder.setContentText(context.getString(R.string.msg_005));
			Notification no = builder.build();
			no.flags = Notification.FLAG_AUTO_CANCEL;
			mNotification.notify(1, no);
		} else {
			mStatus = Action.ERROR;
			builder.setProgress(0, 0, false);
			builder.setSmallIcon(android.R.drawable.ic_delete);
			builder.setContentText(context.getString(R.string.msg_006));
			Notification no = builder.build();
			no.flags = Notification.FLAG_AUTO_CANCEL;
			mNotification.notify(1, no);
		}
		// Sent after both success and failure, but not from onCancelled.
		Intent sendIntent = new Intent("com.skycomics.bookcase");
		context.sendBroadcast(sendIntent);
	}

	@Override
	protected void onCancelled() {
		// Runs instead of onPostExecute when the task is cancelled; it reports ERROR with its own
		// message and sends no broadcast.
		mStatus = Action.ERROR;
		builder.setProgress(0, 0, false);
		builder.setSmallIcon(android.R.drawable.ic_dialog_info);
		builder.setContentText(context.getString(R.string.msg_008));
		Notification no = builder.build();
		no.flags = Notification.FLAG_AUTO_CANCEL;
		mNotification.notify(1, no);
		super.onCancelled();
	}

	/**
	 * Returns 1 on success and 0 on any exception; a file from fileCache is copied in place of a
	 * network fetch, and aFolder is really the full target file path.
	 */
	private int getDownload(String url, String aFolder) {
		int result = 1;
		File f = fileCache.getFile(url);
		File file = new File(aFolder);
		if (f != null) {
			try {
				FileUtils.copyFile(f, file);
			} catch (Exception e) {
				result = 0;
			}
		} else {
			HttpURLConnection c = null;
			try {
				final URL u = new URL(url);
				c = (HttpURLConnection) u.openConnection();
				c.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				c.setRequestProperty("User-agent", " Mozilla/5.0 ( compatible ) ");
				c.setConnectTimeout(30000);
				// The 30-second limits apply separately to connecting and to each read.
				c.setReadTimeout(30000);
				c.setInstanceFollowRedirects(true);
				final InputStream is = c.getInputStream();
				final OutputStream os = new FileOutputStream(file);
				try {
					copyStream(is, os);
				} catch (IOException e) {
					// A broken transfer leaves no partial image behind.
					file.delete();
					throw e;
				} finally {
					os.close();
				}
			} catch (Exception e) {
				result = 0;
			} finally {
				// Disconnecting in finally releases the connection after both success and failure.
				if (c != null)
					c.disconnect();
			}
		}
		return result;
	}

	/**
	 * Copies in 1 KB chunks until read returns -1. A failed read or write is thrown to the caller.
	 */
	private void copyStream(InputStream is, OutputStream os) throws IOException {
		final int buffer_size = 1024;
		final byte[] bytes = new byte[buffer_size];
		while (true) {
			int count = is.read(bytes, 0, buffer_size);
			if (count == -1)
				break;
			os.write(bytes, 0, count);
		}
	}
}
