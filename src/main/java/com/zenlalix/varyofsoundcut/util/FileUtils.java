package com.zenlalix.varyofsoundcut.util;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;

public class FileUtils {

	/**
	 * Makes the folder with its parents when missing and returns the same path.
	 */
	public static String exists(String path) {
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return path;
	}

	/**
	 * The app's own folder of saved sounds. FileCache keeps its cache beside it, not inside it.
	 */
	public static String getExtAppPath(String packageName) {
		return Environment.getExternalStorageDirectory() + "/Android/data/" + packageName + "/files";
	}

	/**
	 * Overwrites to. A null from or a failed copy leaves to as it was.
	 */
	public static void copyFile(File from, File to) {
		if (from == null) {
			return;
		}
		try {
			to.getParentFile().mkdirs();
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
		}
	}

	public static void deleteSingle(String path) {
		new File(path).delete();
	}

	/**
	 * Sorts by name, ignoring case, whatever the mode. A null array is left alone.
	 */
	public static void sortFile(File[] files, int mode) {
		if (files == null) {
			return;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
	}

	/**
	 * Deletes every file that FileCache keeps.
	 */
	public static void clearExtAppCache(String packageName) {
		File[] files = new File(FileCache.getCachePath(packageName)).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			file.delete();
		}
	}
}
