/*
 * Lists sound files from one folder, chosen by the section number, and lets the user play, rename,
 * delete or assign them as sounds. Page 0 scans the download path from preferences, page 1 scans
 * the app's external path, and both scan subfolders too, newest file first. A tap or long press
 * copies the row's fields into state inherited from SoundFragment (soundurl, soundname, soundpath,
 * currentitem). It then opens a dialog whose buttons all go to one click listener. That listener
 * posts its work to mHandler and then broadcasts a refresh to FolderBroadcastReceiver.
 */
package com.zenlalix.varyofsoundcut.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zenlalix.varyofsoundcut.DownloadFolderActivity;
import com.zenlalix.varyofsoundcut.R;
import com.zenlalix.varyofsoundcut.SearchActivity;
import com.zenlalix.varyofsoundcut.SettingActivity;
import com.zenlalix.varyofsoundcut.adapter.SoundAdapter;
import com.zenlalix.varyofsoundcut.adapter.SoundData;
import com.zenlalix.varyofsoundcut.preference.AppPreferences;
import com.zenlalix.varyofsoundcut.service.Actions;
import com.zenlalix.varyofsoundcut.service.FolderBroadcastReceiver;
import com.zenlalix.varyofsoundcut.ui.widget.EditDialog;
import com.zenlalix.varyofsoundcut.ui.widget.PullableListView;
import com.zenlalix.varyofsoundcut.ui.widget.RecommendDialog;
import com.zenlalix.varyofsoundcut.ui.widget.SoundDialog;
import com.zenlalix.varyofsoundcut.util.FileUtils;
import com.zenlalix.varyofsoundcut.util.ToolUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class DownloadFolderFragment extends SoundFragment {

	/**
	 * Bundle key for the section number; newInstance writes it and onCreate reads it into
	 * pageShow.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";
	private ListView mlistView;
	/**
	 * Adapter position of the last tapped or long-pressed row; delete and rename use it to edit
	 * that adapter item.
	 */
	private int currentitem;
	/**
	 * soundpath is set only when the file exists, so a missing file leaves its earlier value. The
	 * dialog is still shown either way.
	 */
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			currentitem = position;
			SoundData data = (SoundData) mAdapter.getItem(position);
			soundurl = data.urlpath;
			soundname = data.name;
			soundextension = data.extension;
			File file = new File(soundurl);
			if (file.exists()) {
				mHandler.sendEmptyMessage(5);
				mHandler.sendEmptyMessage(4);
				soundpath = file.getAbsolutePath();
				// Autoplay depends on the sound preference; play() runs directly inside this
				// callback, not on a worker thread.
				if (AppPreferences.getInstance().getSound()) {
					mHandler.sendEmptyMessage(3);
					play();
				}
			}
			// mThread is created in onCreateView, so it is non-null once the list can receive
			// clicks; the dialog is built while holding its monitor.
			synchronized (mThread) {
				dialog = new SoundDialog(getActivity());
				dialog.setOnClickListener(onClick);
				dialog.setCancelable(false);
				dialog.setTitle(data.name);
				dialog.showItem(SoundDialog.ITEMDELETE);
				dialog.show();
			}
		}

	};
	/**
	 * Unlike a tap, this sets soundpath without checking that the file exists. The delete and
	 * rename buttons and the control layout are made visible before showing.
	 */
	private AdapterView.OnItemLongClickListener onItemLongClick = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			currentitem = position;
			SoundData data = (SoundData) mAdapter.getItem(position);
			soundurl = data.urlpath;
			soundname = data.name;
			soundextension = data.extension;
			soundpath = soundurl;

			longDialog = new Dialog(getActivity());
			longDialog.setContentView(R.layout.i_btn);
			((Button) longDialog.findViewById(R.id.btnsound))
					.setOnClickListener(onClick);
			((Button) longDialog.findViewById(R.id.btntone))
					.setOnClickListener(onClick);
			((Button) longDialog.findViewById(R.id.btnalarm))
					.setOnClickListener(onClick);
			((Button) longDialog.findViewById(R.id.btnline))
					.setOnClickListener(onClick);
			((Button) longDialog.findViewById(R.id.btnupdate))
					.setOnClickListener(onClick);
			((Button) longDialog.findViewById(R.id.btndel))
					.setOnClickListener(onClick);
			((Button) longDialog.findViewById(R.id.btndel))
					.setVisibility(View.VISIBLE);
			((Button) longDialog.findViewById(R.id.btnupdate))
					.setVisibility(View.VISIBLE);
			((Button) longDialog.findViewById(R.id.btncontact))
					.setOnClickListener(onClick);
			((LinearLayout) longDialog.findViewById(R.id.control))
					.setVisibility(View.VISIBLE);
			longDialog.setTitle(data.name);
			longDialog.show();
			// Returning true consumes the long press so the tap listener does not also fire.
			return true;
		}
	};
	/**
	 * One listener serves both dialogs; the view is captured as final so the posted runnable can
	 * switch on its id.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					switch (v.getId()) {
					case R.id.btncancel:
						try {
							// Clearing soundpath stops the play button from replaying. An
							// IllegalStateException from stopping the player is ignored so cancel
							// still finishes.
							status = IDLE;
							soundpath = null;
							dialog.dismiss();
							if (mMediaPlayer != null) {
								mMediaPlayer.stop();
							}
						} catch (IllegalStateException e) {
							// player was not in a stoppable state
						}
						break;
					case R.id.imgsound:
						if (soundpath != null) {
							// Plays on a new thread so the handler's thread is not blocked.
							new Thread(new Runnable() {

								@Override
								public void run() {
									play();
								}
							}).start();
						}
						break;
					case R.id.btnsound:
						// Each of the four buttons passes its own type code, 0 to 3, and its own
						// message to setRing.
						setRing(0, true, getString(R.string.msg_001));
						break;
					case R.id.btntone:
						setRing(1, true, getString(R.string.msg_002));
						break;
					case R.id.btnalarm:
						setRing(2, true, getString(R.string.msg_003));
						break;
					case R.id.btnline:
						setRing(3, true, getString(R.string.msg_004));
						break;
					case R.id.btncontact:
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_PICK);
						Uri uri = ContactsContract.Contacts.CONTENT_URI;
						intent.setData(uri);
						// Opens the contacts picker with request code 1.
						startActivityForResult(intent, 1);
						break;
					case R.id.btndel:
						// The voice record is removed before the file itself, then the row at
						// currentitem, then playback stops.
						deleteVoice(soundpath);
						FileUtils.deleteSingle(soundpath);
						mAdapter.removeItem(currentitem);
						stop();

						showToast(getString(R.string.msg_011));
						break;
					case R.id.btnupdate:
						EditDialog dialog = new EditDialog(getActivity());
						dialog.setTitle(R.string.btn_006);
						dialog.setText(soundname);
						EditDialog.IEditDialog iEditDialog = new EditDialog.IEditDialog() {

							@Override
							public void setText(String text) {

								File file = new File(soundpath);
								// Page 1 only stores a display name in preferences under the
								// file's name; the file is not moved.
								if (pageShow == 1) {
									AppPreferences.getInstance().setFileName(
											file.getName(), text);
									((SoundData) mAdapter.getItem(currentitem)).name = text;
									soundname = text;
									showToast(getString(R.string.f_msg_005));

								} else if (pageShow == 0) {
									// Page 0 renames on disk in the same folder, with the text as
									// the whole new name. For example, "a.mp3" renamed to "b"
									// becomes ".../b" with no extension.
									File newfile = new File(
											file.getParent().concat("/" + text));
									if (newfile.exists()) {
										showToast(getString(R.string.f_msg_006));
										// Returning here skips the refresh, stop and dismiss
										// below, so the edit dialog stays open for another name.
										return;
									} else {
										// If renameTo fails, no state changes, but the code below
										// still stops playback and dismisses the dialog.
										if (file.renameTo(newfile)) {
											((SoundData) mAdapter
													.getItem(currentitem)).name = text;
											((SoundData) mAdapter
													.getItem(currentitem)).urlpath = newfile
													.getAbsolutePath();
											soundname = text;
											soundurl = soundpath = newfile.getAbsolutePath();
											showToast(getString(R.string.f_msg_005));
											// Moves the voice record from the old path to the new
											// one, titled with the app name, an underscore and the
											// new file name.
											updateVoicePath(
													file.getAbsolutePath(),
													newfile.getAbsolutePath(),
													getString(R.string.app_name)
															.concat("_"
																	+ newfile.getName()));
										}
									}
								}

								mHandler.sendEmptyMessage(0);
								stop();
								dialog.dismiss();

								// A second refresh is needed here because the one after the switch
								// fires when the edit dialog opens, before any rename.
								Intent sendIntent = new Intent(
										FolderBroadcastReceiver.INTERFILTER);
								sendIntent.putExtra(
										FolderBroadcastReceiver.ACTION,
										Actions.REFRESH);
								getActivity().sendBroadcast(sendIntent);
							}
						};
						dialog.setEditListener(iEditDialog);
						dialog.show();
						break;
					}
					// Runs after every case, including ids that match no case.
					Intent sendIntent = new Intent(
							FolderBroadcastReceiver.INTERFILTER);
					sendIntent.putExtra(FolderBroadcastReceiver.ACTION,
							Actions.REFRESH);
					getActivity().sendBroadcast(sendIntent);
				}
			});

		}
	};

	/**
	 * Builds the fragment through arguments, which onCreate needs; a fragment made any other way
	 * has null arguments and onCreate throws.
	 */
	public static DownloadFolderFragment newInstance(int sectionNumber) {
		DownloadFolderFragment fragment = new DownloadFolderFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageShow = getArguments().getInt(ARG_SECTION_NUMBER);
		// Row ids start at 1 and count up across the whole scan.
		itemcount = 1;
		setHasOptionsMenu(true);
		setOverflowShowingAlways();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_main, container,
				false);
		mlistView = ((PullableListView) rootView.findViewById(R.id.listData));
		mlistView.setOnItemClickListener(onItemClick);
		mlistView.setOnItemLongClickListener(onItemLongClick);

		mAdapter = new SoundAdapter(getActivity());
		mlistView.setAdapter(mAdapter);
		// setList only posts to mHandler, so the scan runs where mHandler dispatches, not on this
		// thread.
		mThread = new Thread(new Runnable() {

			@Override
			public void run() {
				setList();
			}
		});
		mThread.start();

		return rootView;
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.main, menu);
		// Search, refresh and folder are hidden, so only the other items can be chosen from this
		// menu.
		menu.findItem(R.id.action_search).setVisible(false);
		menu.findItem(R.id.action_refreash).setVisible(false);
		menu.findItem(R.id.action_folder).setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every case except settings breaks and falls through to the superclass result; settings
		// returns true.
		switch (item.getItemId()) {
		case R.id.action_folder:
			Intent fintent = new Intent();
			fintent.setClass(getActivity(), DownloadFolderActivity.class);
			getActivity().startActivity(fintent);
			break;
		case R.id.action_search:
			Intent i = new Intent();
			i.setClass(getActivity(), SearchActivity.class);
			i.putExtra("search_intnet", 3);
			getActivity().startActivity(i);
			break;
		case R.id.action_settings:
			Intent settingsIntent = new Intent();
			settingsIntent.setClass(getActivity(), SettingActivity.class);
			getActivity().startActivity(settingsIntent);
			return true;
		case R.id.action_comment:
			// Tries the store app first; if no activity handles that URI, it falls back to the web
			// page.
			try {
				Intent comment = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.zenlalix.varyofsoundcut"));
				getActivity().startActivity(comment);
			} catch (ActivityNotFoundException anfe) {
				Intent comment = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id=com.zenlalix.varyofsoundcut"));
				getActivity().startActivity(comment);
			}
			break;
		case R.id.action_share:
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			String subject = getString(R.string.msg_009);
			String content = getString(R.string.msg_010)
					+ "com.zenlalix.varyofsoundcut";
			share.putExtra(Intent.EXTRA_TEXT, content);
			if (subject != null) {
				share.putExtra(Intent.EXTRA_SUBJECT, subject);
			}
			getActivity().startActivity(
					Intent.createChooser(share,
							getString(R.string.action_share)));
			break;
		case R.id.action_recommend:
			RecommendDialog recommendDialog = new RecommendDialog(getActivity());
			recommendDialog.setCancelable(false);
			recommendDialog.setTitle(R.string.action_recommend);
			recommendDialog.show();
			// Resets the recommend preference to 0 once the dialog is shown.
			AppPreferences.getInstance().setRecommend(0);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void setList() {
		try {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// A pageShow other than 0 or 1 adds no rows, but message 0 is still sent.
					if (pageShow == 0) {
						getFileList(AppPreferences.getInstance().getDownloadPath());
					} else if (pageShow == 1) {
						getFileList(FileUtils.getExtAppPath(getActivity()
								.getPackageName()));
					}
					mHandler.sendEmptyMessage(0);
				}
			});

		} catch (Exception e) {

		}
	}

	/**
	 * Tries setVoice first; if it returns false, updateVoice with the title app name, underscore
	 * and soundname; if that also fails, setNewVoice. A missing file does nothing and shows no
	 * toast.
	 */
	private void setRing(int rington, boolean ringon, String message) {
		try {
			// This local File shadows the soundpath field; the path comes from soundurl.
			File soundpath = new File(soundurl);
			if (soundpath.exists()) {
				boolean ret = setVoice(soundpath.getAbsolutePath(), rington,
						ringon);
				if (!ret) {
					ret = updateVoice(
							soundpath.getAbsolutePath(),
							getString(R.string.app_name).concat(
									"_" + soundname));
					if (!ret) {
						setNewVoice(soundpath.getAbsolutePath(), rington,
								ringon);
					}
				}
				stop();
				showToast(message);
			}
		} catch (Exception e) {
			// Any exception in the steps above shows the failure message instead of the given one.
			showToast(getString(R.string.msg_013));
		}
	}

	// Orders files newest first, or oldest first when value is true
	private class CompratorByFileTime implements Comparator<File> {
		private boolean value;

		public CompratorByFileTime(boolean value) {
			this.value = value;
		}

		@Override
		public int compare(File f1, File f2) {
			// Example: f1 modified at 2000 and f2 at 1000 gives -1000, so -1 puts f1 first, newest
			// first. Passing true flips the sign.
			long diff = f2.lastModified() - f1.lastModified();
			if (value) {
				diff = f1.lastModified() - f2.lastModified();
			}
			// The difference is reduced to -1, 0 or 1 rather than cast to int, so a large long
			// difference cannot overflow.
			if (diff > 0)
				return 1;
			else if (diff == 0)
				return 0;
			else
				return -1;
		}

		@Override
		public boolean equals(Object obj) {
			return true;
		}
	}

	/**
	 * A directory's files are added where that directory falls in the sorted order, so the order
	 * is depth-first and newest first within each folder.
	 */
	public void getFileList(String strPath) {
		File dir = new File(strPath);
		File[] files = dir.listFiles();
		// listFiles returns null for a missing path or a non-directory, which adds nothing.
		if (files != null) {
			Arrays.sort(files, new CompratorByFileTime(false));
			for (File file : files) {
				if (file.isDirectory()) {
					getFileList(file.getAbsolutePath());
				} else {
					SoundData data = new SoundData();
					String filename = AppPreferences.getInstance().getFileName(
							file.getName());
					// The stored display name wins; a null or empty one falls back to the file's
					// own name.
					if (filename == null || "".equals(filename)) {
						filename = file.getName();
					}
					data.name = filename;
					// itemcount is a field, so ids keep counting through recursive calls rather
					// than restarting per folder.
					data.id = Integer.toString(itemcount);
					data.urlpath = file.getAbsolutePath();
					// FormetFileSize turns the byte length into display text.
					data.size = ToolUtils.FormetFileSize(file.length());
					mAdapter.addItem(data);
					itemcount++;
				}
			}
		}
	}
}
