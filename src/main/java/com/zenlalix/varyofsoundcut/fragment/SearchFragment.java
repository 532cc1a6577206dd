/*
 * A search screen that sends the user's query to one of several sound sites and fills a
 * pull-to-load list with the clips it finds, one page at a time. INTERNET indexes
 * SoundManager.data, and that entry supplies the search URL, the regular expressions and the site
 * root for every request. Submitting a query resets paging through init and calls onLoad, which
 * runs the matching search method on a worker thread; those methods post their parsing to
 * mHandler, where rows are added and currentpage is moved. Tapping a row resolves the clip's audio
 * link, downloads it under a name made from the hash of its URL, and opens a dialog whose buttons
 * play, save or assign that file. The row tap, the dialog buttons and the worker threads share the
 * inherited sound fields, so a tap must set them before any button is used.
 */
package com.zenlalix.varyofsoundcut.fragment;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zenlalix.varyofsoundcut.R;
import com.zenlalix.varyofsoundcut.adapter.SoundAdapter;
import com.zenlalix.varyofsoundcut.adapter.SoundData;
import com.zenlalix.varyofsoundcut.parser.SoundManager;
import com.zenlalix.varyofsoundcut.preference.AppPreferences;
import com.zenlalix.varyofsoundcut.ui.widget.PullableListView;
import com.zenlalix.varyofsoundcut.ui.widget.SoundDialog;
import com.zenlalix.varyofsoundcut.util.FileCache;
import com.zenlalix.varyofsoundcut.util.FileUtils;
import com.zenlalix.varyofsoundcut.util.HttpUtils;
import com.zenlalix.varyofsoundcut.util.ToolUtils;
import com.zenlalix.varyofsoundcut.util.ZHConverter;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchFragment extends SoundFragment implements PullableListView.OnLoadListener {
	public static final String ARG_SECTION_INTERNET = "search_intnet";
	private static final String ARG_SECTION_NUMBER = "section_number";
	private PullableListView mlistView;
	private SearchView searchView;
	private SoundAdapter mAdapter;
	/**
	 * Next page to request; the posted page runnables in the search methods change it.
	 */
	private int currentpage;
	/**
	 * Last page that was fetched without error; 0 after init, so the first pull asks for page 1.
	 */
	private int pageTotal;
	// 暫時儲存總頁數
	private int tmpTotal;
	// 目前使用網站
	private int INTERNET = 2;

	/**
	 * Stores only the section number, so onCreate reads ARG_SECTION_INTERNET from the arguments as
	 * Bundle.getInt's default 0 unless a caller adds it.
	 */
	public static SearchFragment newInstance(int sectionNumber) {
		SearchFragment fragment = new SearchFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Resets paging for a new query: itemcount 1 means an empty list, and tmpTotal -1 makes
	 * searchHimiList fetch the page count again.
	 */
	private void init() {
		mAdapter.clear();
		mAdapter.notifyDataSetChanged();
		itemcount = 1;
		currentpage = 1;
		pageTotal = 0;
		tmpTotal = -1;
	}

	/**
	 * Resolves and downloads the tapped clip, then always shows the sound dialog, whether the file
	 * was already stored or a download thread was started.
	 */
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {

			final SoundData data = (SoundData) mAdapter.getItem(position);
			soundurl = data.urlpath;
			soundname = data.name;
			soundextension = data.extension;
			// The stored file's name is the decimal hashCode of the URL, so the same clip maps to
			// the same file on every tap, in setRing and in the download button.
			soundhash = String.valueOf(soundurl.hashCode());

			File dest = new File(FileUtils.getExtAppPath(getActivity()
					.getPackageName()), soundhash);

			// A clip stored earlier skips the network, and soundpath points straight at the local
			// copy.
			if (dest.exists()) {
				mHandler.sendEmptyMessage(5);
				mHandler.sendEmptyMessage(4);
				soundpath = dest.getAbsolutePath();
				if (AppPreferences.getInstance().getSound()) {
					mHandler.sendEmptyMessage(3);
					play();
				}
			} else {
				mThread = new Thread(new Runnable() {
					@Override
					public void run() {
						String url = "";

						// Builds the page URL that holds the audio link; for site 2 every "htm" in
						// the path becomes "js", so "a/1.htm" is requested as siteUrl + "a/1.js".
						switch (INTERNET) {
						case 0:
						case 3:
							url = SoundManager.data[INTERNET].siteUrl
									+ soundurl;
							break;

						case 2:
							url = SoundManager.data[INTERNET].siteUrl
									+ soundurl.replace("htm", "js");
							break;
						}

						// 設定聲音Regexp
						String rexreg = SoundManager.data[INTERNET].soundRegexp;

						String result = HttpUtils.getString(url);
						Matcher matcher = Pattern.compile(rexreg)
								.matcher(result);
						// Only the last match survives; for site 3 the captured link is relative
						// and gets the site root in front. With no match soundpath keeps its
						// earlier value.
						while (matcher.find()) {
							soundpath = INTERNET == 3 ? SoundManager.data[INTERNET].siteUrl
									+ matcher.group(1) : matcher
									.group(1);
						}
						// 下載檔案
						File file = downloadFile(soundpath);
						// downloadFile may give null, so the null check comes before exists.
						if (file != null && file.exists()) {
							mHandler.sendEmptyMessage(4);

							if (AppPreferences.getInstance().getSound()) {
								mHandler.sendEmptyMessage(3);
								play();
							}
						}
					}
				});
				mThread.start();
			}

			// The dialog gets onClick, so every button below works on the clip set by this tap.
			synchronized (mThread) {
				dialog = new SoundDialog(getActivity());
				dialog.setOnClickListener(onClick);
				dialog.setCancelable(false);
				dialog.setTitle(data.name);
				dialog.show();
			}
		}
	};

	/**
	 * Handles the sound dialog's buttons; each relies on soundurl, soundhash and soundname set by
	 * the last row tap.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			switch (v.getId()) {
			case R.id.btncancel:
				try {
					// Clearing soundpath makes the next play or save tap resolve the link again;
					// an IllegalStateException from MediaPlayer.stop is swallowed so the dialog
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
			case R.id.imgsound:
				// 設定聲音
				// 取得聲音來源
				if (soundpath == null) {
					// With no link yet, the same lookup as a row tap runs on a worker, and v is
					// handed to clickAgain when it ends.
					mThread = new Thread(new Runnable() {
						@Override
						public void run() {
							// As on a row tap, site 2 reads the "js" page and site 3's path is relative.
							String url = SoundManager.data[INTERNET].siteUrl
									+ (INTERNET == 2 ? soundurl.replace("htm", "js") : soundurl); // 設定網址
							String rexreg = SoundManager.data[INTERNET].soundRegexp; // 設定聲音Regexp
							String result = HttpUtils.getString(url);
							Matcher matcher = Pattern.compile(
									rexreg).matcher(result);
							while (matcher.find()) {
								soundpath = INTERNET == 3 ? SoundManager.data[INTERNET].siteUrl
										+ matcher.group(1) : matcher.group(1);
							}
							// Runs on the worker after the match loop, so it sees whatever
							// soundpath the loop set.
							clickAgain(v);
						}
					});
					mThread.start();
				}

				// Checked on the UI thread just after the resolver thread is started, not after it
				// finishes.
				if (soundpath != null) {

					// 設定聲音
					mThread = new Thread(new Runnable() {
						@Override
						public void run() {
							// 如果在local有找到檔案則直接播放
							File temp = new File(soundpath);
							if (temp.exists()) {

							} else {
								temp = downloadFile(soundpath);
							}

							if (temp != null && temp.exists()) {
								play();
							}
						}
					});
					mThread.start();
				}
				break;

			case R.id.imgdownload:
				// 下載處理
				if (soundpath == null) {
					mThread = new Thread(new Runnable() {
						@Override
						public void run() {
							// As on a row tap, site 2 reads the "js" page and site 3's path is relative.
							String url = SoundManager.data[INTERNET].siteUrl
									+ (INTERNET == 2 ? soundurl.replace("htm", "js") : soundurl); // 設定網址
							String rexreg = SoundManager.data[INTERNET].soundRegexp; // 設定聲音Regexp
							String result = HttpUtils.getString(url);
							Matcher matcher = Pattern.compile(
									rexreg).matcher(result);
							while (matcher.find()) {
								soundpath = INTERNET == 3 ? SoundManager.data[INTERNET].siteUrl
										+ matcher.group(1) : matcher.group(1);
							}
							clickAgain(v);
						}
					});
					mThread.start();
				}

				// Saving needs a resolved link; the hash-named file goes to the app's external
				// folder.
				if (soundpath != null) {
					// 下載檔案

					final File dest = new File(FileUtils.getExtAppPath(getActivity()
							.getPackageName()), soundhash);
					// The file is copied under the hash name off the UI thread, and once saved the
					// hash is mapped to the display name in preferences. That is how setRing and
					// onItemClick find it later.
					mThread = new Thread(new Runnable() {
						@Override
						public void run() {
							File filepath = downloadFile(soundpath);
							FileUtils.copyFile(filepath, dest);
							if (dest.exists()) {
								AppPreferences.getInstance().setFileName(soundhash,
										soundname);
								mHandler.sendEmptyMessage(5);
							}
						}
					});
					mThread.start();
				}
				break;
			case R.id.btnsound:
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
				// 設置數據類型
				intent.setData(ContactsContract.Contacts.CONTENT_URI);
				// 啟動Activity并期待有結果返回
				startActivityForResult(intent, 1);
				break;
			case R.id.btnline:
				setRing(3, true, getString(R.string.msg_004));
				break;
			}
		}

	}; // onClick

	/**
	 * Nothing to fill from a fixed source; rows come only from searches.
	 */
	@Override
	public void setList() {

	}

	/**
	 * Keeps the site, the section and the current clip so a recreated fragment can replay or save
	 * it without a new row tap.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(ARG_SECTION_NUMBER, pageShow);
		outState.putInt(ARG_SECTION_INTERNET, INTERNET);
		outState.putString("soundurl", soundurl);
		outState.putString("soundpath", soundpath);
		outState.putString("soundname", soundname);
		outState.putString("soundextension", soundextension);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A saved state wins over the arguments, so a recreated fragment keeps the site chosen
		// before.
		if (savedInstanceState != null) {
			INTERNET = savedInstanceState.getInt(ARG_SECTION_INTERNET);
			pageShow = savedInstanceState.getInt(ARG_SECTION_NUMBER);
			soundurl = savedInstanceState.getString("soundurl");
			soundpath = savedInstanceState.getString("soundpath");
			soundname = savedInstanceState.getString("soundname");
			soundextension = savedInstanceState.getString("soundextension");
		} else {
			// Bundle.getInt gives 0 for a missing key, which overwrites the field's initial 2.
			pageShow = getArguments().getInt(ARG_SECTION_NUMBER);
			INTERNET = getArguments().getInt(ARG_SECTION_INTERNET);
		}

		filecache = new FileCache(getActivity());
		language = ToolUtils.getLocaleLanguage();

		setHasOptionsMenu(true);
		setOverflowShowingAlways();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_main, container,
				false);
		mlistView = (PullableListView) rootView.findViewById(R.id.listData);
		mlistView.setOnItemClickListener(onItemClick);
		mlistView.setOnLoadListener(this);
		// The adapter must exist before init, because init clears it.
		mAdapter = new SoundAdapter(getActivity());
		mlistView.setAdapter(mAdapter);

		init();

		return rootView;
	}

	/**
	 * Shows only the search action and opens the SearchView expanded, since setIconified(false)
	 * follows setIconifiedByDefault(true).
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.main, menu);
		menu.findItem(R.id.search).setVisible(true);
		menu.findItem(R.id.action_refreash).setVisible(false);
		menu.findItem(R.id.action_folder).setVisible(false);
		menu.findItem(R.id.action_more).setVisible(false);
		SearchManager searchManager = (SearchManager) getActivity()
				.getSystemService(Context.SEARCH_SERVICE);
		searchView = (SearchView) menu.findItem(R.id.search).getActionView();
		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getActivity().getComponentName()));
		searchView.setIconifiedByDefault(true);
		searchView.setIconified(false);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Resetting before onLoad makes the new query start at page 1 in an empty list.
				soundquery = query;
				init();
				onLoad(mlistView);

				searchView.clearFocus();
				// clearFocus drops the keyboard, and returning false lets SearchView run its
				// default submit handling as well.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}

		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		// Up goes back one fragment if there is one, else closes the activity.
		case android.R.id.home:
			FragmentManager fm = getActivity().getSupportFragmentManager();
			if (fm.getBackStackEntryCount() > 0) {
				fm.popBackStack();
			} else {
				getActivity().finish();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called both for a pull at the list's end and directly after a submit; finishLoading is
	 * always posted, even with no query, so the list leaves its loading state.
	 */
	@Override
	public void onLoad(final PullableListView pullableListView) {
		if (soundquery != null) {
			mThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// A load runs only when currentpage has moved past the last requested page.
					// That page is then stored into pageTotal once it was fetched, so a failed
					// fetch is asked for again on the next pull. The search methods advance
					// currentpage later, through the handler.
					if (pageTotal < currentpage) {
						boolean loaded = false;
						if (INTERNET == 3) {
							loaded = searchHimiList(currentpage, soundquery);
						} else if (INTERNET == 2) {
							loaded = searchList(currentpage, soundquery);
						} else if (INTERNET == 0) {
							loaded = searchBusList(currentpage, soundquery);
						}
						if (loaded)
							pageTotal = currentpage;
					}

					// Posted after the search returns, so the loading footer ends only once the
					// fetch is done.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							pullableListView.finishLoading();
						}
					});
				}
			});
			mThread.start();
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					pullableListView.finishLoading();
				}
			});
		}
	}

	/* 設定手機鈴聲 */
	private void setRing(int status, boolean use, String msg) {
		// Works only on a clip already saved under its hash; without that file nothing is set and
		// no toast is shown.
		try {
			File dest = new File(FileUtils.getExtAppPath(getActivity()
					.getPackageName()), soundhash);
			if (dest.exists()) {
				// setVoice is tried first, and setNewVoice runs only when it returns false.
				if (setVoice(dest.getAbsolutePath(), status, use) == false) {
					setNewVoice(dest.getAbsolutePath(), status, use);
				}
				stop();
				showToast(msg);
			}
		} catch (Exception e) {
			showToast(getString(R.string.msg_013));
		}
	}

	/**
	 * An empty or null word returns false without a request, so pageTotal stays put and the same
	 * page is tried on the next pull.
	 */
	private boolean searchList(int page, String word) {
		if (word == null || "".equals(word))
			return false;

		try {
			// The word is converted with ZHConverter mode 1 for this site; the other two searches
			// use mode 0.
			String url = String.format(SoundManager.data[INTERNET].tabSearch,
					ZHConverter.convert(word, 1), Integer.toString(page));

			final String rexreg = SoundManager.data[INTERNET].searchRegexp; // 設定聲音Regexp
			final String rexregpages = SoundManager.data[INTERNET].pagesRegexp; // 設定總頁數Regexp

			final String result = HttpUtils.getString(url);

			// Parsing and list updates are posted to mHandler; the two runnables run in the order
			// they were posted.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Matcher matcher = Pattern.compile(rexreg).matcher(
							result);
					while (matcher.find()) {
						SoundData data = new SoundData();
						// Ids continue from itemcount, so after init the first rows get "1", "2",
						// "3" and itemcount ends at 4.
						data.id = Integer.toString(itemcount);
						if (language.contains("TW")) {
							data.name = ZHConverter.convert(
									matcher.group(3).replace("<em>", "")
											.replace("</em>", ""),
									0);
							data.extension = ZHConverter.convert(
									matcher.group(1),
									0);
						} else {
							data.name = matcher.group(3)
									.replace("<em>", "").replace("</em>", "");
							data.extension = matcher.group(1);
						}
						// Group 1 is the extension, 2 the page path used later by a row tap, 3 the
						// title with its em tags removed.
						data.urlpath = matcher.group(2);

						boolean isok = checkShow(data.extension);
						// 是否可以進到播放清單，判斷副檔名
						if (mAdapter != null && isok == true) {
							mAdapter.addItem(data);
							itemcount++;
						}
					}

					// itemcount still 1 means no row was added since init, across all pages loaded
					// so far, not only this one.
					if (itemcount <= 1) {
						showToast(getString(R.string.msg_012));
					}

					if (mAdapter != null)
						mAdapter.notifyDataSetChanged();
				}
			});

			// 設定頁數
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Matcher matcher = Pattern.compile(rexregpages)
							.matcher(result);
					while (matcher.find()) {
						String total = matcher.group(1);
						// currentpage takes group 1 of the last match; a null group gives 0, and
						// with pageTotal at 1 or more no further pull loads.
						currentpage = total == null ? 0 : Integer
								.valueOf(total);
					}
				}
			});
			// HttpUtils gives "" when the fetch failed.
			return !"".equals(result);
		} catch (Exception e) {
			return false;
		}
	}

	/* bus */
	private boolean searchBusList(final int page, String word) {
		// The URL format takes page, section and word in that order, and the row pattern is chosen
		// per section by tabRegexp[pageShow].
		try {
			// 設定網址
			String url = String.format(SoundManager.data[INTERNET].tabSearch,
					Integer.toString(page), Integer.toString((pageShow)),
					ZHConverter.convert(word, 0));

			Log.e("search", url);

			// pageShow also indexes tabRegexp, so it must be within that array.
			final String rexreg = SoundManager.data[INTERNET].tabRegexp[pageShow]; // 設定聲音Regexp
			final String rexregpages = SoundManager.data[INTERNET].pagesRegexp; // 設定總頁數Regexp

			final String result = HttpUtils.getString(url);

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Matcher matcher = Pattern.compile(rexreg).matcher(
							result);
					while (matcher.find()) {
						SoundData data = new SoundData();
						data.id = Integer.toString(itemcount);
						data.name = matcher.group(4);
						data.extension = matcher.group(1);
						data.size = matcher.group(2);
						data.urlpath = matcher.group(3);
						// Groups are 1 extension, 2 size, 3 path, 4 name; only rows whose
						// extension contains "mp3" are kept.
						if (mAdapter != null && data.extension.contains("mp3")) {
							mAdapter.addItem(data);
							itemcount++;
						}
					}

					if (itemcount <= 1) {
						showToast(getString(R.string.msg_012));
					}

					if (mAdapter != null)
						mAdapter.notifyDataSetChanged();
				}
			});

			// With no page-count match currentpage stays equal to the page just loaded, so later
			// pulls fetch nothing.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Matcher matcher = Pattern.compile(rexregpages)
							.matcher(result);
					while (matcher.find()) {
						String total = matcher.group(1);
						// The next page is loaded on the next pull while there is one.
						if (total != null && page < Integer.valueOf(total))
							currentpage = page + 1;
					}
				}
			});

			// HttpUtils gives "" when the fetch failed.
			return !"".equals(result);
		} catch (Exception e) {
			return false;
		}
	}

	/*
	 * HiMi site Chinese Big5
	 */
	private boolean searchHimiList(int page, String word) {
		// Pages are decoded as BIG5, and a second request for the page count is made once per
		// search.
		try {
			// 設定網址
			String url = String.format(SoundManager.data[INTERNET].tabSearch,
					ZHConverter.convert(word, 0), page);

			final String rexreg = SoundManager.data[INTERNET].searchRegexp; // 設定聲音Regexp
			final String rexregpages = SoundManager.data[INTERNET].pagesRegexp; // 設定總頁數Regexp

			final String result = HttpUtils.getString(url, "BIG5");

			// tmpTotal is -1 only after init, so the count page is fetched for the first page
			// only; with no match it stays -1 and is tried again next time.
			if (tmpTotal == -1) {
				url = String.format(SoundManager.data[INTERNET].pageSearch,
						ZHConverter.convert(word, 0),
						page);

				String pageresult = HttpUtils.getString(url, "BIG5");

				Matcher matcher = Pattern.compile(rexregpages).matcher(
						pageresult);
				while (matcher.find()) {
					String total = matcher.group(1);
					// Keeps the last match's number; a null group stores 0, which stops paging and
					// the retries.
					tmpTotal = total == null ? 0 : Integer.valueOf(total);
				}
			}

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// 取目前播放連結
					Matcher matcher = Pattern.compile(rexreg).matcher(
							result);
					while (matcher.find()) {
						SoundData data = new SoundData();
						data.id = Integer.toString(itemcount);
						if (language.contains("TW")) {
							data.name = ZHConverter.convert(
									matcher.group(1),
									0);
							data.extension = ZHConverter.convert(
									matcher.group(4),
									0);
						} else {
							data.name = matcher.group(1);
							data.extension = matcher.group(4);
						}
						data.picpath = matcher.group(2);

						// Builds a relative play path from groups 8, 6, 5 and 7; a row tap on site
						// 3 puts siteUrl in front of it.
						String url = String.format(
								"/play.jsp?mac=%s&timestamp=%s&encryptID=%s&dir=%s",
								matcher.group(8), matcher.group(6),
								matcher.group(5), matcher.group(7));

						data.urlpath = url;

						// Unlike the other searches, every matched row is added without an
						// extension check.
						if (mAdapter != null) {
							mAdapter.addItem(data);
							itemcount++;
						}
					}

					if (itemcount <= 1) {
						showToast(getString(R.string.msg_012));
					}

					if (mAdapter != null)
						mAdapter.notifyDataSetChanged();
				}
			});

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Any positive total moves on one page per load; the total itself is not
					// compared with currentpage.
					if (tmpTotal > 0) {
						currentpage = currentpage + 1;
					}
				}
			});

			// HttpUtils gives "" when the fetch failed.
			return !"".equals(result);
		} catch (Exception e) {
			return false;
		}
	}

	/* 將中文字轉為 HTML 數字字元參照 (&#...;) */
	private String changeCharset(String word) {
		// Turns each escaped character into a decimal reference: "中" becomes backslash-u 4e2d, and
		// hex 4e2d is 20013, giving "&#20013;".
		StringBuffer sb = new StringBuffer();
		Matcher matcher = Pattern.compile("u([\\d|\\w]*)").matcher(
				chinaToUnicode(word));
		while (matcher.find()) {
			sb.append("&#");
			// Parsing the captured text as base 16 yields the decimal code point.
			sb.append(Integer.valueOf(matcher.group(1), 16).toString());
			sb.append(";");
		}

		return sb.toString();
	}

	/* 將中文字轉為 \\u 十六進位表示 */
	private static String chinaToUnicode(String str) {
		// Builds the string by concatenation, one char at a time.
		String result = "";
		for (int i = 0; i < str.length(); i++) {
			int ch = str.charAt(i);
			// A char never exceeds 65535, so every char from 19968 (hex 4e00) up is written as
			// backslash-u and lowercase hex, and each lower char is copied as it is.
			if (ch >= 19968 && ch <= 171941) {
				result += "\\u" + Integer.toHexString(ch);
			} else {
				result += str.charAt(i);
			}
		}
		return result;
	}
}
