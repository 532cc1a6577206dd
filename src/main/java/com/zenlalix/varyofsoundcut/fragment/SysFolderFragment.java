/*
 * Lists audio entries from the device media store, external volume first and then internal, and
 * lets the user preview a sound, mark it as ringtone, notification or alarm, rename it, delete it
 * or pick a contact. onCreate registers a FolderBroadcastReceiver bound to mHandler, and onDestroy
 * unregisters it. onCreateView attaches the adapter and starts setList, which posts getSysMedia to
 * mHandler to rebuild the rows. A tap or long press copies the chosen row into shared fields
 * (currentitem, soundurl, soundpath, soundname, soundextension). The dialog handlers onClick and
 * onChecked read those fields later, so a row must be chosen before any dialog action runs.
 */
package com.zenlalix.varyofsoundcut.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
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
import com.zenlalix.varyofsoundcut.ui.widget.EditDialog.IEditDialog;
import com.zenlalix.varyofsoundcut.ui.widget.PullableListView;
import com.zenlalix.varyofsoundcut.ui.widget.RecommendDialog;
import com.zenlalix.varyofsoundcut.ui.widget.SoundDialog;
import com.zenlalix.varyofsoundcut.ui.widget.SysDialog;
import com.zenlalix.varyofsoundcut.util.ToolUtils;

import java.io.File;

public class SysFolderFragment extends SoundFragment {

	/**
	 * Bundle key for the section number: newInstance writes it and onCreate reads it into
	 * pageShow.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";
	/**
	 * Adapter position of the last tapped or long-pressed row; onChecked, delete and rename all
	 * reach their SoundData through it.
	 */
	private int currentitem;
	private ListView mlistView;
	/**
	 * Kept as a field so onDestroy can unregister the same receiver instance that onCreate
	 * registered.
	 */
	private FolderBroadcastReceiver mBR;

	/**
	 * The section number travels in the arguments bundle because onCreate reads it from
	 * getArguments(), which returns null if no arguments were set.
	 */
	public static SysFolderFragment newInstance(int sectionNumber) {
		SysFolderFragment fragment = new SysFolderFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them; state
	 * comes back through the arguments instead.
	 */
	public SysFolderFragment() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mBR);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// itemcount starts at 1 because getSysMedia uses it as the 1-based id of each row.
		pageShow = getArguments().getInt(ARG_SECTION_NUMBER);
		itemcount = 1;
		setHasOptionsMenu(true);
		setOverflowShowingAlways();
		// The receiver shares mHandler, so broadcasts matching INTERFILTER are handled on the same
		// queue as this fragment's own messages.
		mBR = new FolderBroadcastReceiver(mHandler);
		IntentFilter itFilter = new IntentFilter(
				FolderBroadcastReceiver.INTERFILTER);
		getActivity().registerReceiver(mBR, itFilter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_main, container,
				false);
		mlistView = (PullableListView) rootView.findViewById(R.id.listData);
		mlistView.setOnItemClickListener(onItemClick);
		mlistView.setOnItemLongClickListener(onItemLongClick);
		mAdapter = new SoundAdapter(getActivity());
		mlistView.setAdapter(mAdapter);
		// setList only posts to mHandler, so this thread just enqueues the work; the media query
		// runs on the handler's thread.
		mThread = new Thread(new Runnable() {
			public void run() {
				setList();
			}
		});
		mThread.start();
		return rootView;
	}

	/**
	 * Search, refresh and folder are hidden, so those entries are not offered while this menu is
	 * shown.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.main, menu);
		menu.findItem(R.id.action_search).setVisible(false);
		menu.findItem(R.id.action_refreash).setVisible(false);
		menu.findItem(R.id.action_folder).setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Settings returns true at once; every other case breaks and returns whatever the
		// superclass reports.
		switch (item.getItemId()) {
		case R.id.action_folder: {
			Intent intent = new Intent();
			intent.setClass(getActivity(), DownloadFolderActivity.class);
			getActivity().startActivity(intent);
		}
			break;
		case R.id.action_search: {
			Intent intent = new Intent();
			intent.setClass(getActivity(), SearchActivity.class);
			intent.putExtra("search_intnet", 3);
			getActivity().startActivity(intent);
		}
			break;
		case R.id.action_settings: {
			Intent intent = new Intent();
			intent.setClass(getActivity(), SettingActivity.class);
			getActivity().startActivity(intent);
			return true;
		}
		case R.id.action_comment:
			// The market: scheme is tried first; if no app handles it, ActivityNotFoundException
			// sends the user to the web store page instead.
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.zenlalix.varyofsoundcut"));
				getActivity().startActivity(intent);
			} catch (ActivityNotFoundException anfe) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://play.google.com/store/apps/details?id=com.zenlalix.varyofsoundcut"));
				getActivity().startActivity(intent);
			}
			break;
		case R.id.action_share: {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			String subject = getString(R.string.msg_009);
			// The share body is the msg_010 text followed directly by the package name.
			String body = getString(R.string.msg_010) + "com.zenlalix.varyofsoundcut";
			intent.putExtra(Intent.EXTRA_TEXT, body);
			if (subject != null) {
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			}
			getActivity().startActivity(
					Intent.createChooser(intent,
							getString(R.string.action_share)));
		}
			break;
		case R.id.action_recommend: {
			RecommendDialog dialog = new RecommendDialog(getActivity());
			dialog.setCancelable(false);
			dialog.setTitle(R.string.action_recommend);
			dialog.show();
			// The recommend preference is set to 0 once the dialog has been shown.
			AppPreferences.getInstance().setRecommend(0);
		}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A missing file only shows the msg_012 toast; otherwise messages 5 and 4 are sent, and then 3
	 * and play() only when the sound preference is on.
	 */
	private OnItemClickListener onItemClick = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			currentitem = position;
			SoundData data = (SoundData) mAdapter.getItem(position);
			soundurl = data.urlpath;
			soundname = data.name;
			soundextension = data.extension;
			Log.e("soundurl", soundurl);
			File dest = new File(soundurl);
			if (dest.exists()) {
				mHandler.sendEmptyMessage(5);
				mHandler.sendEmptyMessage(4);
				// Assigned before the dialog opens because onClick and onChecked read soundpath
				// when its buttons and boxes are used.
				soundpath = dest.getAbsolutePath();
				if (AppPreferences.getInstance().getSound()) {
					mHandler.sendEmptyMessage(3);
					play();
				}
				synchronized (soundpath) {
					dialog = new SysDialog(getActivity());
					dialog.setOnClickListener(onClick);
					dialog.setOnCheckedListener(onChecked);
					dialog.setData(data);
					dialog.setCancelable(false);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.showItem(SoundDialog.ITEMDELETE);
					dialog.show();
				}
			} else {
				showToast(getString(R.string.msg_012));
			}
		}
	};
	/**
	 * Unlike a tap, this sets soundpath to the stored path without checking that the file exists;
	 * returning true consumes the press so no tap follows.
	 */
	private OnItemLongClickListener onItemLongClick = new OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			currentitem = position;
			SoundData data = (SoundData) mAdapter.getItem(position);
			soundurl = data.urlpath;
			soundname = data.name;
			soundextension = data.extension;
			soundpath = soundurl;
			// All seven buttons share onClick, which tells them apart by view id.
			longDialog = new Dialog(getActivity());
			longDialog.setContentView(R.layout.i_btn_sys);
			((Button) longDialog.findViewById(R.id.btncancel))
					.setOnClickListener(onClick);
			((Button) longDialog.findViewById(R.id.btnsound))
					.setOnClickListener(onClick);
			((Button) longDialog.findViewById(R.id.btntone))
					.setOnClickListener(onClick);
			((Button) longDialog.findViewById(R.id.btnalarm))
					.setOnClickListener(onClick);
			((Button) longDialog.findViewById(R.id.btnupdate))
					.setOnClickListener(onClick);
			((Button) longDialog.findViewById(R.id.btndel))
					.setOnClickListener(onClick);
			((Button) longDialog.findViewById(R.id.btncontact))
					.setOnClickListener(onClick);
			// The flags are shown before the listener is attached, so only the user's own ticks
			// write to the media store.
			((CheckBox) longDialog.findViewById(R.id.chksound))
					.setChecked(data.isringtone);
			((CheckBox) longDialog.findViewById(R.id.chktone))
					.setChecked(data.isnotification);
			((CheckBox) longDialog.findViewById(R.id.chkalarm))
					.setChecked(data.isalarm);
			((CheckBox) longDialog.findViewById(R.id.chksound))
					.setOnCheckedChangeListener(onChecked);
			((CheckBox) longDialog.findViewById(R.id.chktone))
					.setOnCheckedChangeListener(onChecked);
			((CheckBox) longDialog.findViewById(R.id.chkalarm))
					.setOnCheckedChangeListener(onChecked);
			// The dialog title is the row's name.
			longDialog.setTitle(data.name);
			longDialog.show();
			return true;
		}
	};
	/**
	 * Each box maps to a status code (chksound 0, chktone 1, chkalarm 2) and writes only when the
	 * file at soundpath exists. The adapter row at currentitem is then updated so the list
	 * matches. Any exception, including a null soundpath left by cancel, ends in the msg_014
	 * toast.
	 */
	private OnCheckedChangeListener onChecked = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			try {
				switch (buttonView.getId()) {
				case R.id.chksound:
					// dest is declared in the first case and reused by the later ones, because all
					// cases of a switch share one scope.
					File dest=new File(soundpath);
					if (dest.exists()) {
						updateVoice(dest.getAbsolutePath(),
								0, isChecked);
						((SoundData) mAdapter.getItem(currentitem)).isringtone = isChecked;
					}
					break;
				case R.id.chktone:
					dest=new File(soundpath);
					if (dest.exists()) {
						updateVoice(dest.getAbsolutePath(),
								1, isChecked);
						((SoundData) mAdapter.getItem(currentitem)).isnotification = isChecked;
					}
					break;
				case R.id.chkalarm:
					dest=new File(soundpath);
					if (dest.exists()) {
						updateVoice(dest.getAbsolutePath(),
								2, isChecked);
						((SoundData) mAdapter.getItem(currentitem)).isalarm = isChecked;
					}
					break;
				}
			} catch (Exception e) {
				showToast(getString(R.string.msg_014));
			}
		}
	};

	/**
	 * Tries setVoice first and falls back to setNewVoice when it returns false, then stops
	 * playback, shows msg and sends REFRESH. A missing file does nothing and shows no toast; an
	 * exception shows msg_013.
	 */
	private void setRing(int status, boolean use, String msg) {
		try {
			File dest = new File(soundurl);
			if (dest.exists()) {
				if (!setVoice(dest.getAbsolutePath(), status, use)) {
					setNewVoice(dest.getAbsolutePath(), status, use);
				}
				stop();
				showToast(msg);
				mHandler.sendEmptyMessage(Actions.REFRESH);
			}
		} catch (Exception e) {
			showToast(getString(R.string.msg_013));
		}
	}

	/**
	 * Work is posted to mHandler, so each branch runs after the click callback returns; v is final
	 * so the runnable can capture it.
	 */
	private OnClickListener onClick = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					switch (v.getId()) {
					case R.id.btncancel:
						try {
							// Clears the shared selection and closes whichever dialogs exist;
							// MediaPlayer.stop throws IllegalStateException from invalid states,
							// which is ignored here.
							status = IDLE;
							soundpath = null;
							if (dialog != null)
								dialog.dismiss();
							if (longDialog != null)
								longDialog.dismiss();
							if (mMediaPlayer != null)
								mMediaPlayer.stop();
						} catch (IllegalStateException e) {
						}
						break;
					// Plays on a new thread, and only while soundpath is set, that is, until
					// cancel clears it.
					case R.id.imgsound:
						if (soundpath != null) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									play();
								}
							}).start();
						}
						break;
					// Status codes match onChecked: 0 ringtone, 1 notification, 2 alarm.
					case R.id.btnsound:
						setRing(0, true,
								getString(R.string.msg_001));
						break;
					case R.id.btntone:
						setRing(1, true,
								getString(R.string.msg_002));
						break;
					case R.id.btnalarm:
						setRing(2, true,
								getString(R.string.msg_003));
						break;
					case R.id.btncontact: {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_PICK);
						intent.setData(ContactsContract.Contacts.CONTENT_URI);
						// Request code 1 identifies this contact pick when the result returns.
						startActivityForResult(intent, 1);
						break;
					}
					// The row is removed by currentitem after deleteVoice, so currentitem must
					// still point at the row whose file was deleted.
					case R.id.btndel:
						deleteVoice(soundpath);
						mAdapter.removeItem(currentitem);
						stop();
						showToast(getString(R.string.msg_011));
						break;
					case R.id.btnupdate:
						// This local dialog shadows the inherited field, so dismiss() in the
						// callback closes the edit dialog, not the SysDialog.
						final EditDialog dialog = new EditDialog(getActivity());
						dialog.setTitle(R.string.btn_006);
						dialog.setText(soundname);
						IEditDialog iEditDialog = new IEditDialog() {
							@Override
							public void setText(String _text) {
								// Renaming updates the stored entry and the adapter row, then
								// sends message 0 and stops playback.
								updateVoice(soundpath, _text);
								((SoundData) mAdapter.getItem(currentitem)).name = _text;
								mHandler.sendEmptyMessage(0);
								stop();
								showToast(getString(R.string.f_msg_005));
								dialog.dismiss();
							}
						};
						dialog.setEditListener(iEditDialog);
						dialog.show();
						break;
					}
				}
			});
		}
	};

	/**
	 * getSysMedia and message 0 run in one posted runnable, so message 0 is queued only after the
	 * list has been rebuilt.
	 */
	@Override
	public void setList() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				getSysMedia();
				mHandler.sendEmptyMessage(0);
			}
		});
	}

	/**
	 * Rebuilds the adapter from scratch: external rows come first, then internal rows, each
	 * ordered by descending _ID. ids run on across both queries, so three external rows get ids 1
	 * to 3 and the first internal row gets 4. A row that throws is skipped and does not advance
	 * itemcount; for example a null size makes Long.valueOf throw NumberFormatException.
	 */
	public void getSysMedia() {
		itemcount = 1;
		mAdapter.clear();
		// These default-ringtone strings are compared with each row's title column below.
		String sysR = getDefaultRingtoneUri(RingtoneManager.TYPE_RINGTONE);
		String sysN = getDefaultRingtoneUri(RingtoneManager.TYPE_NOTIFICATION);
		String sysA = getDefaultRingtoneUri(RingtoneManager.TYPE_ALARM);

		// This column order fixes the indices read below: 1 title, 2 path, 3 size, 4 to 6 the
		// ringtone, notification and alarm flags.
		String[] cursor_cols = { MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.SIZE,
				MediaStore.Audio.Media.IS_RINGTONE,
				MediaStore.Audio.Media.IS_NOTIFICATION,
				MediaStore.Audio.Media.IS_ALARM,
				MediaStore.Audio.Media.MIME_TYPE };
		Cursor adioCursor = getActivity().getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor_cols, null,
				null, MediaStore.Audio.Media._ID + " DESC");
		while (adioCursor.moveToNext()) {
			try {
				SoundData data = new SoundData();
				data.name = adioCursor.getString(1);
				data.id = Integer.toString(itemcount);
				data.urlpath = adioCursor.getString(2);
				data.size = ToolUtils.FormetFileSize(Long.valueOf(adioCursor
						.getString(3)));
				// extension is set to the msg_012 text only for files that are missing, and is
				// left unset otherwise.
				data.havefile = new File(data.urlpath).exists();
				File file = new File(data.urlpath);
				if (!file.exists()) {
					data.extension = getString(R.string.msg_012);
				}
				// Only a stored 1 counts as true; any other value gives false.
				data.isringtone = adioCursor.getInt(4) == 1 ? true : false;
				data.isnotification = adioCursor.getInt(5) == 1 ? true : false;
				data.isalarm = adioCursor.getInt(6) == 1 ? true : false;
				data.sysringtone = adioCursor.getString(1).equals(sysR) ? true
						: false;
				data.sysnotification = adioCursor.getString(1).equals(sysN) ? true
						: false;
				data.sysalarm = adioCursor.getString(1).equals(sysA) ? true
						: false;
				mAdapter.addItem(data);
				itemcount++;
			} catch (Exception e) {
				continue;
			}
		}
		// The external cursor is closed before the variable is reused for the internal query.
		adioCursor.close();
		// The internal volume uses the same mapping, and itemcount continues from where the
		// external rows ended.
		adioCursor = getActivity().getContentResolver().query(
				MediaStore.Audio.Media.INTERNAL_CONTENT_URI, cursor_cols, null,
				null, MediaStore.Audio.Media._ID + " DESC");
		while (adioCursor.moveToNext()) {
			try {
				SoundData data = new SoundData();
				data.name = adioCursor.getString(1);
				data.id = Integer.toString(itemcount);
				data.urlpath = adioCursor.getString(2);
				data.size = ToolUtils.FormetFileSize(Long.valueOf(adioCursor
						.getString(3)));
				data.havefile = new File(data.urlpath).exists();
				File file = new File(data.urlpath);
				if (!file.exists()) {
					data.extension = getString(R.string.msg_012);
				}
				data.isringtone = adioCursor.getInt(4) == 1 ? true : false;
				data.isnotification = adioCursor.getInt(5) == 1 ? true : false;
				data.isalarm = adioCursor.getInt(6) == 1 ? true : false;
				data.sysringtone = adioCursor.getString(1).equals(sysR) ? true
						: false;
				data.sysnotification = adioCursor.getString(1).equals(sysN) ? true
						: false;
				data.sysalarm = adioCursor.getString(1).equals(sysA) ? true
						: false;
				mAdapter.addItem(data);
				itemcount++;
			} catch (Exception e) {
				continue;
			}
		}
		// The internal cursor is closed once all rows are added.
		adioCursor.close();
	}
}
