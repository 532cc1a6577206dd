/*
 * Shows a paged list of sounds scraped from one web source and lets the user preview, download and
 * assign a picked sound. Each pull-to-load runs onLoad, which fetches page currentpage off the
 * main thread through setList and posts regex parsing and list updates to mHandler. Tapping a row
 * copies its url, name and extension into inherited fields, then opens a SoundDialog whose buttons
 * go to onClick. Those fields, together with soundpath, soundhash, mThread and status, are shared
 * state that every handler reads and rewrites. onSaveInstanceState and onCreate carry the tab
 * index and current sound across recreation.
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

public class GameFragment extends SoundFragment implements PullableListView.OnLoadListener {
	/**
	 * One key serves both the newInstance arguments and the saved state, so onCreate reads
	 * pageShow the same way from either bundle.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";
	private SoundAdapter mAdapter;
	private PullableListView mlistView;
	/**
	 * Index into SoundManager.data that picks this fragment's site entry; it is also passed to
	 * SearchActivity as the "search_intnet" extra.
	 */
	private int INTERNET = 2;
	/**
	 * One-based number of the next page to request; init sets it to 1.
	 */
	private int currentpage;
	
	public static GameFragment newInstance(int sectionNumber) {
		GameFragment fragment = new GameFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Called from onCreateView, so every new view starts again at page 1 with row ids counting
	 * from 1.
	 */
	private void init() {
		mAdapter.clear();
		mAdapter.notifyDataSetChanged();
		itemcount = 1;
		currentpage = 1;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) { // 保存當前頁面資訊
		super.onSaveInstanceState(outState);
		outState.putInt(ARG_SECTION_NUMBER, pageShow);
		outState.putString("soundurl", soundurl);
		outState.putString("soundpath", soundpath);
		outState.putString("soundname", soundname);
		outState.putString("soundextension", soundextension);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) { // 讀取資訊
			pageShow = savedInstanceState.getInt(ARG_SECTION_NUMBER);
			soundurl = savedInstanceState.getString("soundurl");
			soundpath = savedInstanceState.getString("soundpath");
			soundname = savedInstanceState.getString("soundname");
			soundextension = savedInstanceState.getString("soundextension");
		} else {
			// With no saved state the section number must come from newInstance, the only place
			// shown that sets these arguments.
			pageShow = getArguments().getInt(ARG_SECTION_NUMBER);
		}
		filecache = new FileCache(getActivity());
		// setList checks this locale string for "TW" to decide whether names and extensions are
		// converted.
		language = ToolUtils.getLocaleLanguage();
		setHasOptionsMenu(true); // 告知 onCreateOptionsMenu 函式需參數 menu
		setOverflowShowingAlways(); // 設定 Action Bar 項目一律顯示
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_main, container,
				false);
		mlistView = (PullableListView) rootView.findViewById(R.id.listData);
		mlistView.setOnItemClickListener(onItemClick);
		mlistView.setOnLoadListener(this);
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
		switch (item.getItemId()) { // 取得使用者點選項目id
		case R.id.action_search: // 按下搜尋建
			Intent intent = new Intent();
			intent.setClass(getActivity(), SearchActivity.class);
			intent.putExtra("search_intnet", INTERNET);
			getActivity().startActivity(intent);
			break;
		case R.id.action_folder: // 按下下載目錄鍵
			Intent dwitent = new Intent();
			dwitent.setClass(getActivity(), DownloadFolderActivity.class);
			getActivity().startActivity(dwitent);
			break;
		case R.id.action_settings: // 按下設定鍵
			Intent setitent = new Intent();
			setitent.setClass(getActivity(), SettingActivity.class);
			getActivity().startActivity(setitent);
			// Settings returns true here, while the other cases break and then return the
			// superclass result.
			return true;
		case R.id.action_comment: // 按下評論鍵
			try {
				// The market scheme is tried first; if no app handles it,
				// ActivityNotFoundException falls back to the web store page.
				Intent commentintent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zenlalix.varyofsoundcut"));
				getActivity().startActivity(commentintent);
			} catch (ActivityNotFoundException anf1) {
				Intent commentintent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.zenlalix.varyofsoundcut"));
				getActivity().startActivity(commentintent);
			}
			break;
		case R.id.action_share: // 按下分享鍵
			Intent shareitent  = new Intent(Intent.ACTION_SEND);
			shareitent.setType("text/plain");
			final String title = getString(R.string.msg_009);
			final String url = getString(R.string.msg_010)+"com.zenlalix.varyofsoundcut";
			shareitent.putExtra(Intent.EXTRA_TEXT,url);
			if (title!=null){
				shareitent.putExtra(Intent.EXTRA_SUBJECT, title);
			}
			getActivity().startActivity(Intent.createChooser(shareitent, getString(R.string.action_share)));
			break;
		case R.id.action_recommend: // 按下推薦鍵
			RecommendDialog rd = new RecommendDialog(getActivity());
			rd.setCancelable(false);
			rd.setTitle(R.string.action_recommend);
			rd.show();
			AppPreferences.getInstance().setRecommend(0);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onLoad(final PullableListView pullableListView) {
		// setList posts its parsing runnable before this one is posted, and both go through
		// mHandler, so rows are added before finishLoading runs.
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean loaded = setList(currentpage);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						pullableListView.finishLoading();
						// The page number is advanced only after this page's work has been posted.
						// If the fetch fails, the next pull asks for the same page again.
						if (loaded)
							currentpage++;	
					}
				});
			}
		});
		mThread.start();
	}

	/**
	 * The no-argument form does nothing; loading always goes through setList(int) from onLoad.
	 */
	@Override
	public void setList() {}

	// 建立監聽row訊息
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			SoundData data = (SoundData) mAdapter.getItem(position);
			soundurl = data.urlpath;
			soundname = data.name;
			soundextension = data.extension;
			// The cache file is named after the decimal String.hashCode of the url, which may be
			// negative, and lives in the app's external folder.
			soundhash = String.valueOf(soundurl.hashCode());
			File dest = new File(FileUtils.getExtAppPath(getActivity().getPackageName()), soundhash);
			if (dest.exists()) {
				mHandler.sendEmptyMessage(5); // 隱藏下載按鈕
				mHandler.sendEmptyMessage(4); // 顯示鈴聲設定
				// On a cache hit no network call is made, and soundpath points at the local file
				// so play can use it at once.
				soundpath = dest.getAbsolutePath();
				if (AppPreferences.getInstance().getSound()) { // 啟用音效
					mHandler.sendEmptyMessage(3); //顯示播放鍵
					play();
				}
			}else{ 
				mThread = new Thread(new Runnable() {
					@Override
					public void run() {
						// Every "htm" in the row path becomes "js"; for example "/s/12.htm" gives
						// siteUrl + "/s/12.js". Group 1 of soundRegexp is the audio path, and the
						// loop keeps the last match; with no match, soundpath keeps its previous
						// value.
						String url = SoundManager.data[INTERNET].siteUrl+ soundurl.replace("htm", "js");
						String rexreg = SoundManager.data[INTERNET].soundRegexp; // 正規表達式
						String result = HttpUtils.getString(url);	
						Matcher matcher = Pattern.compile(rexreg).matcher(result);
						while (matcher.find()) {
							soundpath = matcher.group(1);
						}
						File file = downloadFile(soundpath);
						if (file != null && file.exists()) {
							mHandler.sendEmptyMessage(4); // 顯示鈴聲設定
							if (AppPreferences.getInstance().getSound()) { // 啟用音效
								mHandler.sendEmptyMessage(3); //顯示播放鍵
								play();
							}
						}
					}
				});
				mThread.start();
			}
			// The dialog is built on the main thread whether the sound was cached or is still
			// being fetched, so its buttons may be pressed before soundpath is set.
			synchronized (mThread) {
				dialog = new SoundDialog(getActivity());
				dialog.setOnClickListener(onClick);
				dialog.setCancelable(false);
				dialog.setTitle(data.name);
				dialog.show();
			}
		}
	};

	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			switch (v.getId()) {
			case R.id.imgsound: // 播放鍵
				// With no path yet, a thread resolves it the same way as a row tap and then calls
				// clickAgain(v) to repeat this click.
				if (soundpath == null) {
					mThread = new Thread(new Runnable() {
						@Override
						public void run() {
							String url = SoundManager.data[INTERNET].siteUrl+ soundurl.replace("htm", "js");
							String rexreg = SoundManager.data[INTERNET].soundRegexp; // 正規表達式
							String result = HttpUtils.getString(url);
							Matcher matcher = Pattern.compile(rexreg).matcher(result);
							// As above, "htm" becomes "js" and the last match wins.
							while (matcher.find()) {
								soundpath = matcher.group(1);
							}
							clickAgain(v);
						}
					});
					mThread.start();
				}
				if (soundpath != null) {
					mThread = new Thread(new Runnable() {
						@Override
						public void run() {
							// soundpath may be a local cached path or a remote one; a path with no
							// local file is treated as remote and downloaded first.
							File file = new File(soundpath);
							if (!file.exists()) {
								file = downloadFile(soundpath);
							}
							if (file != null && file.exists()) {
								play();
							}
						}
					});
					mThread.start();
				}
				break;
			case R.id.imgdownload: // 下載鍵
				if (soundpath == null) {
					mThread = new Thread(new Runnable() {
						@Override
						public void run() {
							String url = SoundManager.data[INTERNET].siteUrl+ soundurl.replace("htm", "js");
							String rexreg = SoundManager.data[INTERNET].soundRegexp; // 正規表達式
							String result = HttpUtils.getString(url);
							Matcher matcher = Pattern.compile(rexreg).matcher(result);
							while (matcher.find()) {
								soundpath = matcher.group(1);
							}
							clickAgain(v);
						}
					});
					mThread.start();
				}
				if (soundpath != null) {
					final File dest = new File(FileUtils.getExtAppPath(getActivity().getPackageName()), soundhash);
					// 下載與複製在子執行緒，存好了才記名稱
					mThread = new Thread(new Runnable() {
						@Override
						public void run() {
							// The downloaded file is copied under the hash name, and setRing reads
							// that copy, so ring buttons work only after this step succeeds.
							File filepath = downloadFile(soundpath);
							FileUtils.copyFile(filepath, dest);
							if (dest.exists()) {
								AppPreferences.getInstance().setFileName(soundhash, soundname);
								mHandler.sendEmptyMessage(5); // 隱藏下載按鈕
							}
						}
					});
					mThread.start();
				}
				break;
			case R.id.btncancel: // 關閉鍵
				try {
					// Resetting status and soundpath makes the next dialog resolve its sound
					// again; an IllegalStateException from a player in the wrong state is ignored.
					status = IDLE;
					soundpath = null;
					dialog.dismiss();
					if (mMediaPlayer != null) {
						mMediaPlayer.stop();
					}
				} catch (IllegalStateException e) {
				}
				break;
			case R.id.btnsound: // 音效鍵
				// The type codes 0 to 3 passed to setRing are the sound, ringtone, alarm and line
				// buttons, each with its own toast.
				setRing(0, true, getString(R.string.msg_001));
				break;
			case R.id.btntone: // 鈴聲鍵
				setRing(1, true, getString(R.string.msg_002));
				break;
			case R.id.btnalarm: // 鬧鐘鍵
				setRing(2, true, getString(R.string.msg_003));
				break;
			case R.id.btncontact: // 聯絡人鍵
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_PICK);
				intent.setData(ContactsContract.Contacts.CONTENT_URI);
				// Request code 1 identifies this contact pick when the result returns to the
				// fragment.
				GameFragment.this.startActivityForResult(intent, 1);
				break;
			case R.id.btnline: // 線路鍵
				setRing(3, true, getString(R.string.msg_004));
				break;
			}
		}
	};

	/**
	 * Acts only if the hash-named copy exists; setVoice is tried first, setNewVoice runs when it
	 * returns false, and any exception shows msg_013 instead.
	 */
	private void setRing(int type, boolean use, String msg) {
		try {
			File dest = new File(
					FileUtils.getExtAppPath(getActivity().getPackageName()),
					soundhash);
			if (dest.exists()) {
				if (!setVoice(dest.getAbsolutePath(), type, use)) {
					setNewVoice(dest.getAbsolutePath(), type, use);
				}
				stop();
				showToast(msg);
			}
		} catch (Exception ex) {
			showToast(getString(R.string.msg_013));
		}
	}

	/**
	 * The parameter shadows the field, and onLoad passes in the field's value. The tab URL
	 * template for pageShow is filled with the page number through String.format, so a "%d" in it
	 * becomes, for example, 3 for the third page.
	 */
	private boolean setList(int currentpage) {
		try {
			// Runs on the caller's background thread; only parsing and adapter changes are posted
			// to the main thread.
			String url = String.format(SoundManager.data[INTERNET].tabUrl[pageShow], currentpage);
			final String rexreg = SoundManager.data[INTERNET].tabRegexp[pageShow]; // 正規表達式
			final String result = HttpUtils.getString(url);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Matcher matcher = Pattern.compile(rexreg).matcher(result);
					while (matcher.find()) {
						SoundData data = new SoundData();
						// itemcount is not reset between pages, so ids keep counting across loads,
						// and it grows only for rows that pass checkShow.
						data.id = Integer.toString(itemcount);
						if (language.contains("TW")) {
							// Regex group 4 is the display name, group 2 the extension and group 3
							// the path later used to build the sound's page URL.
							data.name = ZHConverter.convert(matcher.group(4),0); // 中文繁體
							data.extension = ZHConverter.convert(matcher.group(2),0); // 副檔名
						} else {
							data.name = matcher.group(4);
							data.extension = matcher.group(2);
						}
						data.urlpath = matcher.group(3);
						// checkShow decides from the extension whether the row is listed at all.
						boolean isok = checkShow(data.extension);
						if (mAdapter != null && isok) {
							mAdapter.addItem(data);
							itemcount++;
						}
					}
					// The adapter is refreshed even when no row matched, so an empty page still
					// redraws the list.
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
				}
			});
			// The result is tested after posting, so a failed fetch still posts a parse that adds
			// nothing, and false keeps currentpage unchanged.
			return !"".equals(result); // 抓取失敗時 HttpUtils 傳回 ""
		} catch (Exception e) {
			return false;
		}
	}
	
}
