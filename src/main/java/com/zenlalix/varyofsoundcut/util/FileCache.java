package com.zenlalix.varyofsoundcut.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Fetched files, each named by the hash code of its URL.
 */
public class FileCache {

	private File cacheDir;

	public FileCache(Context context) {
		cacheDir = new File(FileUtils.exists(getCachePath(context.getPackageName())));
	}

	static String getCachePath(String packageName) {
		return Environment.getExternalStorageDirectory() + "/Android/data/" + packageName + "/cache";
	}

	/**
	 * The cached copy of url, or null when there is none.
	 */
	public File getFile(String url) {
		File f = getCacheFile(url);
		return f.exists() ? f : null;
	}

	/**
	 * Where the copy of url is stored. The file is not created here.
	 */
	public File getCacheFile(String url) {
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}
}
