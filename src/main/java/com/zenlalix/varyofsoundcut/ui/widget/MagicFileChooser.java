package com.zenlalix.varyofsoundcut.ui.widget;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick files through ACTION_GET_CONTENT. The caller's onActivityResult hands the
 * answer on to onActivityResult here.
 */
public class MagicFileChooser
{
	public static final int REQUEST_CODE = 9973;
	private Activity activity;
	private File[] chosenFiles = new File[0];

	public MagicFileChooser(Activity activity)
	{
		this.activity = activity;
	}

	public void showFileChooser(String mimeType)
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(mimeType);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	/**
	 * True when the answer is this chooser's own and names at least one file.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null)
			return false;
		List<File> files = new ArrayList<File>();
		addFile(files, data.getData());
		ClipData clip = data.getClipData();
		if (clip != null)
		{
			for (int i = 0; i < clip.getItemCount(); i++)
				addFile(files, clip.getItemAt(i).getUri());
		}
		chosenFiles = files.toArray(new File[files.size()]);
		return chosenFiles.length > 0;
	}

	public File[] getChosenFiles()
	{
		return chosenFiles;
	}

	// file: gives its path, content: the media store's DATA column
	private void addFile(List<File> files, Uri uri)
	{
		if (uri == null)
			return;
		String path = null;
		if ("file".equals(uri.getScheme()))
		{
			path = uri.getPath();
		}
		else
		{
			Cursor cursor = activity.getContentResolver().query(uri,
					new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
					path = cursor.getString(0);
				cursor.close();
			}
		}
		if (path != null && !files.contains(new File(path)))
			files.add(new File(path));
	}
}
