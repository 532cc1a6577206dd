/*
 * Wraps the app's default SharedPreferences behind one lazily created shared instance. It offers
 * typed getters and setters for a dialog counter, cache, update, sound and recommendation
 * settings, the download folder and per-folder file names. setPreferences must run with a Context
 * before any getter or setter, because each one dereferences mSharedPreferences. Each setter
 * writes through commit, so the value is stored when it returns.
 */
package com.zenlalix.varyofsoundcut.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

public class AppPreferences
{

	private SharedPreferences mSharedPreferences;

	/**
	 * Computed once per instance as the external storage root plus /VaryOfSound/, and used as the
	 * fallback download folder.
	 */
	private String DEFAULT_DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VaryOfSound/";

	private static AppPreferences _instance;

	/**
	 * Creates the instance on the first call and returns the same object afterwards; its
	 * mSharedPreferences stays null until setPreferences runs.
	 */
	public static AppPreferences getInstance()
	{
		if (_instance == null)
		{
			_instance = new AppPreferences();
		}

		return _instance;
	}

	public void setPreferences(Context context)
	{
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public int getRoleDialog()
	{
		// Returns 0 when the key was never written.
		return mSharedPreferences.getInt("role_dialog", 0);
	}

	public void setRoleDialog(int value)
	{
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt("role_dialog", value);
		editor.commit();
	}

	public boolean getCache()
	{
		return mSharedPreferences.getBoolean("Cache", false);
	}

	public void setCache(boolean value)
	{
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean("Cache", value);
		editor.commit();
	}

	public boolean getUpdate()
	{
		return mSharedPreferences.getBoolean("Update", true);
	}

	public void setUpdate(boolean value)
	{
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean("Update", value);
		editor.commit();
	}

	public boolean getSound()
	{
		return mSharedPreferences.getBoolean("Sound", true);
	}

	public void setSound(boolean value)
	{
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean("Sound", value);
		editor.commit();
	}


	public String getDefaultDownloadPath()
	{
		return DEFAULT_DOWNLOAD_PATH;
	}

	public String getDownloadPath()
	{
		// Falls back to DEFAULT_DOWNLOAD_PATH when no ComicPath is stored. A stored value of
		// exactly "/" is replaced by the default, which is written back only if setDownloadPath's
		// check passes and is returned either way.
		String s = null;
		try
		{
			s = mSharedPreferences.getString("ComicPath", DEFAULT_DOWNLOAD_PATH);
			if ("/".equals(s))
			{
				setDownloadPath(DEFAULT_DOWNLOAD_PATH);
				s = DEFAULT_DOWNLOAD_PATH;
			}
		}
		catch (Exception e)
		{

		}
		return s;
	}

	public void setDownloadPath(String value)
	{
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		// The path is saved only if it can be both read and written right now; otherwise nothing
		// is stored and the old value stays.
		File f = new File(value);
		if (f.canRead() && f.canWrite())
		{
			editor.putString("ComicPath", value);
			editor.commit();
		}
	}

	public int getRecommend()
	{
		// Returns -1 when never set.
		return mSharedPreferences.getInt("Recommend", -1);
	}

	public void setRecommend(int value)
	{
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt("Recommend", value);
		editor.commit();
	}

	public String getFileName(String folderPath)
	{
		// The key is "FileName_" plus the folder path, so folder /a/b uses FileName_/a/b; returns
		// null when nothing is stored for that folder.
		return mSharedPreferences.getString("FileName_".concat(folderPath), null);
	}

	public void setFileName(String folderPath, String name)
	{
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString("FileName_".concat(folderPath), name);
		editor.commit();
	}
}
