/*
 * setList rebuilds three lists in step (names, paths and the adapter rows), so one list position
 * indexes all of them. It also sets undopath to the parent of the shown directory. downpath holds
 * the directory being shown. Tapping a readable directory, the return button and folder creation
 * all work from it, and OK writes it to AppPreferences. Long-pressing an entry offers to delete
 * it, after which the list is rebuilt.
 */
package com.zenlalix.varyofsoundcut;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlalix.varyofsoundcut.preference.AppPreferences;
import com.zenlalix.varyofsoundcut.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Directory picker. It browses from the saved download path, can create or delete entries, and saves
 * the directory shown when OK is pressed.
 */
public class FolderActivity extends Activity {
	private ListView listView;
	private SimpleAdapter simpleAdapter;
	private TextView txt_title;

	private String undopath;
	private String downpath;
	private List<Map<String, Object>> filesList;

	private List<String> names;
	private List<String> paths;

	/**
	 * Row icons: index 0 is for directories and index 1 is for files.
	 */
	private int[] fileImg = new int[] { R.drawable.ic_action_collections_collection, R.drawable.ic_file_file };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_folder);

		Init();
		Toast.makeText(this, "Android 4.0以上不支援外部SD卡儲存!", Toast.LENGTH_LONG).show();
	}

	private void Init() {

		filesList = new ArrayList<Map<String, Object>>();

		txt_title = (TextView) findViewById(R.id.txt_title);
		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Only readable directories open, and a trailing separator is added, so
				// /sdcard/Music becomes /sdcard/Music/.
				File file = new File(paths.get(position));
				if (file.canRead()) {
					if (file.isDirectory()) {
						downpath = paths.get(position) + File.separator;
						setList(downpath);
						txt_title.setText(downpath);
					}
				}
			}
		});

		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

				// The OK-labelled button is set as the negative button and performs the delete;
				// the cancel-labelled button only closes the dialog.
				new AlertDialog.Builder(FolderActivity.this).setTitle(names.get(position) + ", " + getString(R.string.f_msg_001))
						.setNegativeButton(R.string.f_btn_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String name = names.get(position);
								File f = new File(paths.get(position));
								// File.delete removes only files and empty directories. Its result
								// is not checked, and the list is rebuilt either way.
								f.delete();
								setList(downpath);
								simpleAdapter.notifyDataSetChanged();
							}
						}).setPositiveButton(R.string.f_btn_cancel, null).show();
				return true;
			}
		});

		// Starts from the saved download path, so pressing OK without navigating saves that path
		// unchanged.
		downpath = AppPreferences.getInstance().getDownloadPath();
		txt_title.setText(downpath);
		setList(downpath);
	}

	private void setList(String filePath) {
		filesList.clear();
		names = new ArrayList<String>();
		paths = new ArrayList<String>();

		/* 创建文件过滤器 */
		FileFilter filter = new FileFilter() {
			/* 设置要过滤掉的文件 */
			private String[] filterstr = { "." };

			@Override
			public boolean accept(File file) {
				// Accepts only directories whose whole name is not ".", so a hidden directory such
				// as .cache still passes and plain files never do.
				for (int i = 0; i < filterstr.length; i++) {
					/* 只显示名称不符合过滤条件的文件夹 */
					if (file.isDirectory() && !file.getName().equals(filterstr[i])) {
						return true;
					}
				}
				return false;
			}
		};

		File[] files = new File(filePath).listFiles(filter);

		FileUtils.sortFile(files, 9);

		// At the root, undopath keeps its previous value. For /sdcard/Music/ the parent is
		// /sdcard, because java.io.File drops the trailing separator.
		if (!filePath.equals("/")) {
			undopath = new File(filePath).getParent();
		}

		// listFiles returns null when the path is not a readable directory, which leaves the list
		// empty.
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				Map<String, Object> filesMap = new HashMap<String, Object>();
				names.add(files[i].getName());
				paths.add(files[i].getPath());

				if (files[i].isDirectory()) {
					filesMap.put("image", fileImg[0]);
					filesMap.put("text", files[i].getName());
				} else if (files[i].isFile()) {
					filesMap.put("image", fileImg[1]);
				}
				filesList.add(filesMap);
			}
		}
		// A new adapter is set on every call, so the notifyDataSetChanged calls that follow
		// setList act on the fresh one.
		simpleAdapter = new SimpleAdapter(this, filesList, R.layout.folder_adapter, new String[] { "image", "text" },
				new int[] { R.id.image, R.id.text });
		listView.setAdapter(simpleAdapter);
	}

	public void onClick_Event(View v) {
		String tmp = "";
		switch (v.getId()) {
		case R.id.btn_createfolder:
			/* 调用createFolder方法创建文件夹 */
			createFolder();
			break;
		case R.id.img_return:
			// Shows the parent without a separator but stores it in downpath with one, so /sdcard
			// becomes /sdcard/.
			tmp = undopath;
			txt_title.setText(tmp);
			setList(undopath);
			downpath = tmp + File.separator;
			break;
		case R.id.img_ok:
			AppPreferences.getInstance().setDownloadPath(downpath);
			finish();
			break;
		case R.id.img_no:
			finish();
			break;
		}
	}

	/* 创建文件夹 */
	private void createFolder() {
		final EditText editText = new EditText(this);
		editText.setText("New Folder");
		editText.setSelection("New Folder".length());

		new AlertDialog.Builder(this).setTitle(R.string.f_createfolder).setView(editText)
				.setPositiveButton(R.string.f_btn_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// downpath usually ends with a separator, so this gives a path such as
						// /sdcard//New Folder, which java.io.File collapses to a single slash.
						String str = downpath + "/" + editText.getText();
						/* pathfile表示要创建的文件夹 */
						File pathfile = new File(str);
						// The folder is created only if the current directory is writable and the
						// name is not already taken.
						File filefolder = new File(downpath);

						/* 判断是否可写 */
						if (filefolder.canWrite()) {
							/* 判断是否存在 */
							if (!pathfile.exists()) {
								// mkdir creates a single level and fails if the parent is missing.
								if (pathfile.mkdir()) {
									Toast.makeText(FolderActivity.this, editText.getText() + " " + getString(R.string.f_msg_003), Toast.LENGTH_LONG).show();
									setList(downpath);
									simpleAdapter.notifyDataSetChanged();
								} else {
									Toast.makeText(FolderActivity.this, editText.getText() + " " + getString(R.string.f_msg_002), Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(FolderActivity.this, editText.getText() + " " + getString(R.string.f_msg_004), Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(FolderActivity.this, editText.getText() + " " + getString(R.string.f_msg_002), Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton(R.string.f_btn_cancel, null).show();
	}

}
