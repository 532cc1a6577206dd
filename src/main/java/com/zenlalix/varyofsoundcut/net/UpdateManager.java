package com.zenlalix.varyofsoundcut.net;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.zenlalix.varyofsoundcut.R;
import com.zenlalix.varyofsoundcut.util.ParseXmlService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

/**
 * Reads this app's own entry of the recommend file and, when its version is above the installed
 * versionCode, offers the update in a dialog posted through the handler.
 */
public class UpdateManager {

	private final String URL = "https://files.example/recommend.xml?dl=0";

	private Context mContext;
	private Handler mHandler;

	public UpdateManager(Context context, Handler handler) {
		this.mContext = context;
		this.mHandler = handler;
	}

	/**
	 * Reads the network on the calling thread, so it must not be the UI thread. A failure offers
	 * nothing.
	 */
	public void checkUpdate() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(URL).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream inStream = conn.getInputStream();
			List<HashMap<String, String>> list = new ParseXmlService().parseRecommendXml(inStream);
			inStream.close();
			String packagename = mContext.getPackageName();
			int versionCode = mContext.getPackageManager().getPackageInfo(packagename, 0).versionCode;
			for (final HashMap<String, String> data : list) {
				if (packagename.equals(data.get("package"))
						&& Integer.parseInt(data.get("version")) > versionCode) {
					mHandler.post(new Runnable() {
						public void run() {
							showNoticeDialog(data.get("url"));
						}
					});
				}
			}
		} catch (Exception e) {
			Log.e("update", "checkUpdate", e);
		}
	}

	private void showNoticeDialog(final String url) {
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.update_title)
				.setMessage(R.string.update_message)
				.setPositiveButton(R.string.update_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				})
				.setNegativeButton(R.string.update_later, null)
				.show();
	}
}
