/*
 * Shows a paged list of sound clips scraped from a remote site and lets the user preview them,
 * save them or set them as ring, notification or alarm sounds. A pull on the list runs
 * setList(int) on a worker thread, which fetches one page and posts regex parsing of the HTML back
 * through mHandler into the SoundAdapter. Tapping a row stores the clip's url, name, extension and
 * hash in fields shared with the base class and opens a SoundDialog whose buttons go to onClick.
 * If no local copy exists, a worker thread resolves the real file URL from a detail page and
 * downloads it. The selected clip and page index survive recreation through onSaveInstanceState
 * and onCreate.
 */
package com.zenlalix.varyofsoundcut.fragment;

import android.annotation.SuppressLint;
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

import com.zenlalix.varyofsoundcut.DownloadFolderActivity;
import com.zenlalix.varyofsoundcut.R;
import com.zenlalix.varyofsoundcut.SearchActivity;
import com.zenlalix.varyofsoundcut.SettingActivity;
import com.zenlalix.varyofsoundcut.adapter.SoundAdapter;
import com.zenlalix.varyofsoundcut.adapter.SoundData;
import com.zenlalix.varyofsoundcut.parser.SoundManager;
import com.zenlalix.varyofsoundcut.preference.AppPreferences;
import com.zenlalix.varyofsoundcut.ui.widget.PullableListView;
import com.zenlalix.varyofsoundcut.ui.widget.RecommendDialog;
import com.zenlalix.varyofsoundcut.ui.widget.SoundDialog;
import com.zenlalix.varyofsoundcut.util.FileCache;
import com.zenlalix.varyofsoundcut.util.FileUtils;
import com.zenlalix.varyofsoundcut.util.HttpUtils;
import com.zenlalix.varyofsoundcut.util.ToolUtils;
import com.zenlalix.varyofsoundcut.util.ZHConverter;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BusFragment extends SoundFragment implements PullableListView.OnLoadListener {

	/**
	 * The same key holds the section number in both the creation arguments and the saved state, so
	 * onCreate reads pageShow from whichever is present.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";
	private SoundAdapter mAdapter;
	private PullableListView mlistView;
	/**
	 * Index into SoundManager.data for every URL and regex lookup here; it is also passed to
	 * SearchActivity as the "search_intnet" extra.
	 */
	private int INTERNET = 0;
	/**
	 * One-based page number substituted into the tab URL template.
	 */
	private int currentpage;

	public static BusFragment newInstance(int sectionNumber) {
		BusFragment fragment = new BusFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Empties the list and restarts numbering, so the first added clip gets id "1" and the first
	 * pull asks for page 1. It needs mAdapter to exist already.
	 */
	private void init() {
		mAdapter.clear();
		mAdapter.notifyDataSetChanged();
		itemcount = 1;
		currentpage = 1;
	}

	/**
	 * Left empty; loading goes through the private setList(int) overload instead.
	 */
	@Override
	public void setList() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// soundhash is not saved here; it is recomputed only when a row is tapped.
		outState.putInt(ARG_SECTION_NUMBER, pageShow);
		outState.putString("soundurl", soundurl);
		outState.putString("soundpath", soundpath);
		outState.putString("soundname", soundname);
		outState.putString("soundextension", soundextension);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without saved state the section comes from the arguments, so the fragment must be built
		// with newInstance or getArguments() returns null.
		if (savedInstanceState != null) {
			pageShow = savedInstanceState.getInt(ARG_SECTION_NUMBER);
			soundurl = savedInstanceState.getString("soundurl");
			soundpath = savedInstanceState.getString("soundpath");
			soundname = savedInstanceState.getString("soundname");
			soundextension = savedInstanceState.getString("soundextension");
		} else {
			pageShow = getArguments().getInt(ARG_SECTION_NUMBER);
		}
		filecache = new FileCache(getActivity());
		// setList checks this locale string for "TW" to decide whether to convert scraped text.
		language = ToolUtils.getLocaleLanguage();
		setHasOptionsMenu(true);
		setOverflowShowingAlways();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater
				.inflate(R.layout.fragment_main, container, false);
		mlistView = (PullableListView) rootView.findViewById(R.id.listData);
		mlistView.setOnItemClickListener(onItemClick);
		mlistView.setOnLoadListener(this);
		// The adapter is created before init because init clears and refreshes it.
		mAdapter = new SoundAdapter(getActivity());
		mlistView.setAdapter(mAdapter);
		init();
		return rootView;
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.main, menu);
		menu.findItem(R.id.action_search).setVisible(true);
		menu.findItem(R.id.action_refreash).setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.action_search: {
			Intent intent = new Intent();
			intent.setClass(getActivity(), SearchActivity.class);
			// The extra key is spelled as the receiving activity reads it.
			intent.putExtra("search_intnet", INTERNET);
			getActivity().startActivity(intent);
			break;
		}
		case R.id.action_folder: {
			Intent intent = new Intent();
			intent.setClass(getActivity(), DownloadFolderActivity.class);
			getActivity().startActivity(intent);
			break;
		}
		case R.id.action_recommend: {
			RecommendDialog dialog = new RecommendDialog(getActivity());
			dialog.setCancelable(false);
			dialog.setTitle(R.string.action_recommend);
			dialog.show();
			AppPreferences.getInstance().setRecommend(0);
			break;
		}
		case R.id.action_comment: {
			// Tries the store app's market URI first; if no activity can handle it, the
			// ActivityNotFoundException branch opens the same listing as a web page.
			try {
				Intent intent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.zenlalix.varyofsoundcut"));
				getActivity().startActivity(intent);
			} catch (ActivityNotFoundException anfe) {
				Intent intent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id=com.zenlalix.varyofsoundcut"));
				getActivity().startActivity(intent);
			}
			break;
		}
		case R.id.action_share: {
			final Intent intent = new Intent(
					Intent.ACTION_SEND);
			intent.setType("text/plain");
			String title = getString(R.string.msg_009);
			// Share text is the msg_010 string followed directly by the package id.
			final String extraText = (getString(R.string.msg_010) + "com.zenlalix.varyofsoundcut");
			intent.putExtra(Intent.EXTRA_TEXT, extraText);
			if (title != null)
				intent.putExtra(Intent.EXTRA_SUBJECT, title);
			getActivity().startActivity(
					Intent.createChooser(intent, getString(R.string.action_share)));
			break;
		}
		case R.id.action_settings: {
			Intent intent = new Intent();
			intent.setClass(getActivity(), SettingActivity.class);
			getActivity().startActivity(intent);
			// Only settings returns true itself; every other case breaks and falls through to the
			// superclass result.
			return true;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onLoad(final PullableListView pullableListView) {
		// The fetch blocks, so it runs off the UI thread. finishLoading is posted back through
		// mHandler.
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean loaded = setList(currentpage);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						pullableListView.finishLoading();
						// currentpage is bumped only when setList fetched the page, so after a failed
						// fetch the next pull asks for the same page again. init starts it at 1.
						if (loaded)
							currentpage++;
					}
				});
			}
		});
		mThread.start();
	}

	/**
	 * Builds the page URL with String.format, so a template ending in "%d" with page 3 ends in
	 * "3". The HTML is parsed later on the handler's thread, so the return value reports only
	 * whether the fetch produced text, not how many rows were added. Any exception, such as a bad
	 * index into the tab arrays, returns false and leaves currentpage unchanged.
	 */
	private boolean setList(final int page) {
		try {
			String url = String.format(SoundManager.data[INTERNET].tabUrl[pageShow],page);
			String rexreg = SoundManager.data[INTERNET].tabRegexp[pageShow];
			String pagesRegexp = SoundManager.data[INTERNET].pagesRegexp;
			String result = HttpUtils.getString(url);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Group 1 is the extension, 2 the size, 3 the relative url and 4 the display
					// name.
					Matcher matcher = Pattern.compile(rexreg).matcher(result);
					while (matcher.find()) {
						SoundData data = new SoundData();
						data.id = Integer.toString(itemcount);
						// For TW locales the name and extension are passed through ZHConverter
						// with mode 0 before display.
						if (language.contains("TW")) {
							data.name = ZHConverter.convert(
									matcher.group(4), 0);
							data.extension = ZHConverter.convert(
									matcher.group(1), 0);
						} else {
							data.name = matcher.group(4);
							data.extension = matcher.group(1);
						}
						data.size = matcher.group(2);
						data.urlpath = matcher.group(3);
						// Only rows whose extension contains "mp3" are kept. itemcount grows only
						// for kept rows, so if three matches arrive and the second is "wav", the
						// ids are "1" and "2".
						boolean isok = data.extension.contains("mp3");
						if (mAdapter != null && isok) {
							mAdapter.addItem(data);
							itemcount++;
						}
					}
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
				}
			});
			// HttpUtils gives "" when the fetch failed.
			return !"".equals(result);
		} catch (Exception e) {
			return false;
		}
	}

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {// 单击
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			final SoundData data = (SoundData) mAdapter.getItem(position);
			soundurl = data.urlpath;
			soundname = data.name;
			soundextension = data.extension;
			// The decimal hashCode of the url, which may be negative, names the file in the app's
			// external folder and keys the saved display name.
			soundhash = String.valueOf(soundurl.hashCode());
			// 查找指定目录下是否存在此文件，如果已经存在，则自动加载，提供下一步的操作
			File dest = new File(FileUtils.getExtAppPath(getActivity()
					.getPackageName()), soundhash);
			// A cached copy exists: the handler gets codes 5 and then 4, soundpath points at the
			// local file, and the clip plays at once if the sound preference is on.
			if (dest.exists()) {
				mHandler.sendEmptyMessage(5);
				mHandler.sendEmptyMessage(4);
				// 文件已经存在，直接读取文件进行操作
				soundpath = dest.getAbsolutePath();
				// 判断是否可以播放，如果可以，立即播放
				if (AppPreferences.getInstance().getSound()) {
					mHandler.sendEmptyMessage(3);
					play();
				}
			} else {
				// 不存在的文件
				mThread = new Thread(new Runnable() {// Runnable子线程
					@Override
					public void run() {
						String url = SoundManager.data[INTERNET].siteUrl + soundurl;
						String rexreg = SoundManager.data[INTERNET].soundRegexp;
						String result = HttpUtils.getString(url);
						Matcher matcher = Pattern.compile(rexreg).matcher(result);
						while (matcher.find()) {
							soundpath = matcher.group(1);
						}
						File file = downloadFile(soundpath);
						if (file != null && file.exists()) {
							mHandler.sendEmptyMessage(4);
							// 判断是否可以播放
							if (AppPreferences.getInstance().getSound()) {
								mHandler.sendEmptyMessage(3);
								play();
							}
						}
					}
				});
				mThread.start();
			}
			// The dialog opens right away on the UI thread, before any download finishes. It is
			// not cancelable, so it is closed only through btncancel.
			synchronized (mThread) {
				dialog = new SoundDialog(getActivity());
				dialog.setOnClickListener(onClick);
				dialog.setCancelable(false);
				dialog.setTitle(data.name);
				dialog.show();
			}
		}
	};

	// 弹出式对话框按钮监听
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			switch (v.getId()) {
			// 试听
			case R.id.imgsound:
				// Without a resolved path, a worker thread resolves it and then hands the same
				// button view to clickAgain.
				if (soundpath == null) {
					mThread = new Thread(new Runnable() {// Runnable子线程
								@Override
								public void run() {
									String url = SoundManager.data[INTERNET].siteUrl
											+ soundurl;
									String rexreg = SoundManager.data[INTERNET].soundRegexp;
									String result = HttpUtils.getString(url);
									Matcher matcher = Pattern.compile(
											rexreg).matcher(result);
									while (matcher.find()) {
										soundpath = matcher.group(1);
									}
									clickAgain(v);
								}
							});
					mThread.start();
				}
				// This branch runs only if soundpath is set when checked. soundpath may be a local
				// file or a remote path; if no such file exists, it is downloaded before playing.
				if (soundpath != null) {// 如果文件已经存在，直接播放
					mThread = new Thread(new Runnable() {// Runnable子线程
						@Override
						public void run() {
							File temp = new File(soundpath);
							if (!temp.exists()) {
								temp = downloadFile(soundpath);
							}
							// 判断是否可以播放
							if (temp != null && temp.exists()) {
								play();
							}
						}
					});
					mThread.start();
				}
				break;
			// 下载
			case R.id.imgdownload:
				if (soundpath == null) {
					mThread = new Thread(new Runnable() {// Runnable子线程
								@Override
								public void run() {
									String url = SoundManager.data[INTERNET].siteUrl
											+ soundurl;
									String rexreg = SoundManager.data[INTERNET].soundRegexp;
									String result = HttpUtils.getString(url);
									Matcher matcher = Pattern.compile(
											rexreg).matcher(result);
									while (matcher.find()) {
										soundpath = matcher.group(1);
									}
									clickAgain(v);
								}
							});
					mThread.start();
				}
				if (soundpath != null) {
					// Destination uses the same hash name that onItemClick and setRing look up.
					final File toPath = new File(FileUtils.getExtAppPath(getActivity()
							.getPackageName()), soundhash);
					// The download and the copy run off the UI thread. Only a saved copy gets its
					// name and hides the download button.
					mThread = new Thread(new Runnable() {
						@Override
						public void run() {
							File dest = downloadFile(soundpath);
							FileUtils.copyFile(dest, toPath);
							if (toPath.exists()) {
								// Records the display name under the hash so the saved file can be
								// listed by name.
								AppPreferences.getInstance().setFileName(soundhash,
										soundname);
								mHandler.sendEmptyMessage(5);
							}
						}
					});
					mThread.start();
				}
				break;
			// 设为铃声
			case R.id.btnsound:
				// Sound, notification, alarm and line targets map to codes 0, 1, 2 and 3 in
				// setRing.
				setRing(0, true, getString(R.string.msg_001));
				break;
			case R.id.btntone:
				setRing(1, true, getString(R.string.msg_002));
				break;
			case R.id.btnalarm:
				setRing(2, true, getString(R.string.msg_003));
				break;
			case R.id.btncontact:
				Intent intent = new Intent();  
		        intent.setAction(Intent.ACTION_PICK);  
		        intent.setData(ContactsContract.Contacts.CONTENT_URI);  
		        // Opens the contact picker with request code 1.
		        startActivityForResult(intent, 1);  
				break;
			case R.id.btnline:
				setRing(3, true, getString(R.string.msg_004));
				break;
			// 取消
			case R.id.btncancel:
				try {
					// Clearing soundpath makes the next preview or download resolve the URL again.
					// An IllegalStateException from stopping the player is ignored so the dialog
					// still closes.
					status = IDLE;
					soundpath = null;
					dialog.dismiss();
					if (mMediaPlayer != null) {
						mMediaPlayer.stop();
					}
				} catch (IllegalStateException e) {
				}
				break;
			}
		}
	};

	/**
	 * Acts only on the saved copy named by soundhash; if it is absent nothing happens and no toast
	 * is shown. setNewVoice is tried only when setVoice returns false. Any exception shows msg_013
	 * instead.
	 */
	private void setRing(int ringValue, boolean use, String msg) {
		try {
			File dest = new File(FileUtils.getExtAppPath(getActivity().getPackageName()), soundhash);
			if (dest.exists()) {
				if(!setVoice(dest.getAbsolutePath(),ringValue,use)) {
					setNewVoice(dest.getAbsolutePath(),ringValue,use);
				}
				stop();
				showToast(msg);
			}
		} catch (Exception e) {
			showToast(getString(R.string.msg_013));
		}
	}
}
