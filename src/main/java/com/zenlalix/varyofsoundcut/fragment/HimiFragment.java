/*
 * Shows a paged list of sounds scraped from one web site, the entry INTERNET in SoundManager.data,
 * and lets the user play, save or set them as tones. Each pull-to-load runs setList on a
 * background thread, which fetches one page, and posts regex parsing and adapter updates to
 * mHandler. Tapping an item stores its URL, name, extension and hash in fields shared with the
 * inherited player code. It then uses the cached file under that hash or scrapes the real sound
 * URL and downloads it. The SoundDialog buttons reuse those fields, so an item click must precede
 * them.
 */
package com.zenlalix.varyofsoundcut.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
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

/**
 * The fragment is its own list load listener, so onLoad drives paging.
 */
public class HimiFragment extends SoundFragment implements PullableListView.OnLoadListener {

	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";
	private PullableListView mlistView;
	private SoundAdapter mAdapter;
	/**
	 * Index into SoundManager.data used for every URL and regex lookup here, and passed to the
	 * search page.
	 */
	private int INTERNET = 3;
	/**
	 * Page number put into the tab's list URL. init resets it to 1, and onLoad advances it only
	 * after a fetch that returned text.
	 */
	private int currentpage;

	/**
	 * Returns a new instance of this fragment for the given section number.
	 */
	public static HimiFragment newInstance(int sectionNumber) {
		HimiFragment fragment = new HimiFragment();
		Bundle args = new Bundle();
		// onCreate reads the section number back from these arguments when there is no saved
		// state.
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	/*
	 * 介面清空
	 */
	private void init() {
		mAdapter.clear();
		mAdapter.notifyDataSetChanged();
		// Ids restart at 1, so the first parsed item gets id "1".
		this.itemcount = 1;
		currentpage = 1;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // The section and current selection go into the bundle so onCreate can restore the same
        // tab and dialog target after recreation.
        outState.putInt(ARG_SECTION_NUMBER, pageShow);
        outState.putString("soundurl", soundurl);
        outState.putString("soundpath", soundpath);
        outState.putString("soundname", soundname);
        outState.putString("soundextension", soundextension);
    }
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state wins over arguments, so a recreated fragment keeps the section it was
		// showing.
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
		// setList checks this locale string to decide whether names are converted.
		language = ToolUtils.getLocaleLanguage();
		setHasOptionsMenu(true);
		setOverflowShowingAlways();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_main, container,
				false);
		mlistView = (PullableListView) rootView.findViewById(R.id.listData);
		mlistView.setOnItemClickListener(onItemClick);
		mlistView.setOnLoadListener(this);

		mAdapter = new SoundAdapter(getActivity());
		mlistView.setAdapter(mAdapter);

		// Clearing here resets paging, so the first onLoad fetches page 1 into an empty adapter.
		init();
		return rootView;
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.main, menu);
		menu.findItem(R.id.action_search).setVisible(true);
		// This tab offers search but hides the refresh action.
		menu.findItem(R.id.action_refreash).setVisible(false);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_search:
			/*切換至搜尋頁面*/
			Intent toSearch = new Intent();
			toSearch.setClass(this.getActivity(), SearchActivity.class);
			// The search page receives 3, the site index, under this extra key.
			toSearch.putExtra("search_intnet", INTERNET);
			this.getActivity().startActivity(toSearch);
			break;
		case R.id.action_folder:
			/*切換至下載清單頁面*/
			Intent toFolder = new Intent();
			toFolder.setClass(this.getActivity(), DownloadFolderActivity.class);
			this.getActivity().startActivity(toFolder);
			break;
		case R.id.action_settings:
			/*切換至設定頁面*/
			Intent  toSetting= new Intent();
			toSetting.setClass(this.getActivity(), SettingActivity.class);
			this.getActivity().startActivity(toSetting);
			// Unlike the other cases this returns true at once and skips the super call.
			return true;
		case R.id.action_share:
			/*分享頁面*/
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			String subject = getString(R.string.msg_009);
			String text = getString(R.string.msg_010) + "com.zenlalix.varyofsoundcut";
			intent.putExtra(Intent.EXTRA_TEXT, text);
	        if (subject != null) {
	            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	        }
			this.getActivity().startActivity(Intent.createChooser(intent, getString(R.string.action_share)));
			break;
		case R.id.action_comment:
			/*評分頁面*/
			try {
				// Tries the market scheme first; if no activity handles it, the web store page is
				// opened instead.
				Intent toMarket = new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=com.zenlalix.varyofsoundcut"));
		        this.getActivity().startActivity(toMarket);
			}
			catch (ActivityNotFoundException anfe) {
				Intent toMarket = new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://play.google.com/store/apps/details?id=com.zenlalix.varyofsoundcut"));
		        this.getActivity().startActivity(toMarket);
			}
			break;
		case R.id.action_recommend:
			RecommendDialog recommendDialog = new RecommendDialog(getActivity());
			recommendDialog.setCancelable(false);
			recommendDialog.setTitle(R.string.action_recommend);
			recommendDialog.show();
			// Showing the recommend dialog also stores 0 in the recommend preference.
			AppPreferences.getInstance().setRecommend(0);
		}
		return super.onOptionsItemSelected(item);
	}
	
	/*下拉更新*/
	public void onLoad(final PullableListView pullableListView) {
		// setList uses the current page while running on this thread, and only the posted runnable
		// changes currentpage.
		mThread = new Thread(new Runnable() {
			/*取清單*/
			public void run() {
				final boolean loaded = setList(currentpage);
				/*關閉下拉更新*/
				mHandler.post(new Runnable() {
					public void run() {
						pullableListView.finishLoading();
						/*下一頁，抓取失敗則下次再抓同一頁*/
						if (loaded)
							currentpage++;
					}
				});
			};
		});
		mThread.start();
	}
	
	/*設定鈴聲*/
    private void setRing(int type, boolean reset, String msg) {
        try {
            // The sound is looked for only under its hash name. If that file is absent nothing
            // happens and no message is shown.
            File dest = new File(FileUtils.getExtAppPath(getActivity().getPackageName()),soundhash);
            if(dest.exists()) {
            	// When setVoice returns false, setNewVoice is tried with the same path, type and
            	// reset flag.
            	if (!setVoice(dest.getAbsolutePath(), type, reset)) {
        			setNewVoice(dest.getAbsolutePath(), type, reset);
            	};
            	stop();
            	showToast(msg);
            }
	  	} catch (Exception e) {
		  	// Any exception, including a null activity, ends in the generic msg_013 toast.
		  	showToast(getString(R.string.msg_013));
	  	}
    }
    
    /*爬網頁取清單*/
    private boolean setList(int currentpage) {
        try {
        	// The page number is formatted into the tab's URL template, and the page is fetched as
        	// BIG5 text on the calling thread.
        	String url = String.format(SoundManager.data[INTERNET].tabUrl[pageShow],currentpage);
        	final String rexreg = SoundManager.data[INTERNET].tabRegexp[pageShow];
        	String pagesRegexp = SoundManager.data[INTERNET].pagesRegexp;
            final String result = HttpUtils.getString(url,"BIG5");
             // Parsing and adapter changes are posted to mHandler, so this method returns before
             // items are added.
             mHandler.post(new Runnable() {
    		 public void run() {
              Matcher matcher = Pattern.compile(rexreg).matcher(result);
              while (matcher.find()) {
            	  SoundData item = new SoundData();
            	  item.id = Integer.toString(itemcount);
            	  // 是否使用繁體中文
                  if(language.contains("TW")) {
                  	 item.name = ZHConverter.convert(matcher.group(1), 0);
                  	 item.extension = ZHConverter.convert(matcher.group(4), 0);
                  }
                  else {
                	  item.name = matcher.group(1);
                	  item.extension = matcher.group(4);
                  }
                  // Group roles come from the tab regex: 1 name, 2 picture, 4 extension, and 5 to
                  // 8 the play query values.
                  item.picpath = matcher.group(2);
                  // With groups 5 to 8 as e, t, d, m the path is
                  // "/play.jsp?mac=m&timestamp=t&encryptID=e&dir=d". It is relative, and siteUrl
                  // is prepended when the item is opened.
                  String url = String.format("/play.jsp?mac=%s&timestamp=%s&encryptID=%s&dir=%s", matcher.group(8), matcher.group(6), matcher.group(5), matcher.group(7));
                  item.urlpath = url;
                  if(mAdapter!=null) {
                	  mAdapter.addItem(item);
                      // The counter grows only when an item is really added, so ids stay
                      // sequential across pages until init.
                      itemcount++;
                  }
              }
              if(mAdapter!=null) {
            	  mAdapter.notifyDataSetChanged();
              }
    		 }});
             // HttpUtils gives "" when the fetch failed.
             return !"".equals(result);
        }
        catch(Exception e) {
        	return false;
        }
    }
    

	/*
	 * 清單元件裡的每一個Item，點選後的動作
	 */
    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			final SoundData item = (SoundData) mAdapter.getItem(position);
			soundurl = item.urlpath;
			soundname = item.name;
			soundextension = item.extension;
			// The cache file name is the URL's hashCode as text, so the same URL always maps to
			// the same file.
			soundhash = String.valueOf(soundurl.hashCode());
			Log.e("onItemClick", soundurl);
	    	File dest = new File(FileUtils.getExtAppPath(getActivity().getPackageName()),soundhash);
        	// A cached file becomes soundpath right away and is played only if the sound
        	// preference is on.
        	if(dest.exists()) {
        		mHandler.sendEmptyMessage(5);
    			mHandler.sendEmptyMessage(4);
        		soundpath = dest.getAbsolutePath();
        		if(AppPreferences.getInstance().getSound()) {
        			mHandler.sendEmptyMessage(3);
		        	play();
        		}
        	}
        	else {
        		mThread = new Thread(new Runnable() {
        			/*爬網頁取得實際鈴聲路徑*/
        			public void run() {
        				String url = SoundManager.data[INTERNET].siteUrl + soundurl;
        				String rexreg = SoundManager.data[INTERNET].soundRegexp;
        				String result = HttpUtils.getString(url);
        				Matcher matcher = Pattern.compile(rexreg).matcher(result);
        		        // Each match overwrites soundpath, so the last match wins. With no match
        		        // soundpath keeps whatever value it had before.
        		        while (matcher.find()) {
        		        	soundpath = SoundManager.data[INTERNET].siteUrl + matcher.group(1);
        		        }
        		        File filepath = downloadFile(soundpath);
        		        // Playback starts only after downloadFile returns an existing file.
        		        if(filepath!=null && filepath.exists()) {
        		            mHandler.sendEmptyMessage(4);
        		        	if(AppPreferences.getInstance().getSound()) {
	        		        	mHandler.sendEmptyMessage(3);
	        		        	play();
        		        	}
        		        }
        			};
        		});
        		mThread.start();
        	}
        	/*選項對話框*/
        	synchronized (mThread) {
            	dialog = new SoundDialog(getActivity());
            	dialog.setOnClickListener(onClick);
            	dialog.setCancelable(false);
            	dialog.setTitle(item.name);
    	    	dialog.show();
        	}
		}
	};
	
	/*
	 * 選項對話框，點選後的動作
	 */
    private View.OnClickListener onClick = new View.OnClickListener() {
    	public void onClick(final View v) {
    		switch (v.getId()) {
    			/*關閉對話框*/
    			case R.id.btncancel:
    				try {
    					// Clearing soundpath makes the next play or download resolve the URL again
    					// from the page.
    					status = IDLE;
    					soundpath = null;
    					dialog.dismiss();
    					if (mMediaPlayer != null) {
    						mMediaPlayer.stop();
    					}
    				} catch (IllegalStateException e) {
    				}
    				break;
				/*播放鈴聲*/
    			case R.id.imgsound:
    				if (soundpath == null) {
    	        		// Resolves the real sound URL in the background, then hands the same view
    	        		// to clickAgain.
    	        		mThread = new Thread(new Runnable() {
    	        			/*爬網頁取得實際鈴聲路徑*/
    	        			public void run() {
    	        				String url = SoundManager.data[INTERNET].siteUrl + soundurl;
    	        				String rexreg = SoundManager.data[INTERNET].soundRegexp;
    	        				String result = HttpUtils.getString(url);
    	        				Matcher matcher = Pattern.compile(rexreg).matcher(result);
    	        		        while (matcher.find()) {
    	        		        	soundpath = SoundManager.data[INTERNET].siteUrl + matcher.group(1);
    	        		        }
    	        		        clickAgain(v);
    	        			};
    	        		});
    	        		mThread.start();
	    			}
    	        	if(soundpath!=null) {
	    		    	mThread = new Thread(new Runnable() {
	    		    		public void run() {
	    		    			// soundpath may be the local cached file or a remote URL; only a
	    		    			// path that does not exist as a file is downloaded.
	    		    			File filepath = new File(soundpath);
	    		    			if(!filepath.exists()) {
	    		    				filepath = downloadFile(soundpath);
	    		    			}
    	        		        if(filepath!=null && filepath.exists()) {
	    	        		    	play();
    	        		        }
	    		    		};
	    		    	});
	    		    	mThread.start();
    	        	}
    				break;
    			/*下載並保存鈴聲*/
    			case R.id.imgdownload:
    				if (soundpath == null) {
    	        		mThread = new Thread(new Runnable() {
    	        			/*爬網頁取得實際鈴聲路徑*/
    	        			public void run() {
    	        				String url = SoundManager.data[INTERNET].siteUrl + soundurl;
    	        				String rexreg = SoundManager.data[INTERNET].soundRegexp;
    	        				String result = HttpUtils.getString(url);
    	        				Matcher matcher = Pattern.compile(rexreg).matcher(result);
    	        		        while (matcher.find()) {
    	        		        	soundpath = SoundManager.data[INTERNET].siteUrl + matcher.group(1);
    	        		        }
    	        		        clickAgain(v);
    	        			};
    	        		});
    	        		mThread.start();
	    			}
    	        	if(soundpath!=null) {
	    		        final File dest = new File(FileUtils.getExtAppPath(getActivity().getPackageName()),soundhash);
	    		        // The downloaded file is copied under the hash name off the UI thread, and
	    		        // setFileName keeps the display name for that hash once it is saved.
	    		        mThread = new Thread(new Runnable() {
	    		        	public void run() {
	    		        		File sourceFile = downloadFile(soundpath);
	    		        		// The copy target is the hash-named file that setRing and
	    		        		// onItemClick look for.
	    		        		FileUtils.copyFile(sourceFile, dest);
	    		        		if(dest.exists()) {
	    		        			AppPreferences.getInstance().setFileName(soundhash, soundname);
	    		        			mHandler.sendEmptyMessage(5);
	    		        		}
	    		        	};
	    		        });
	    		        mThread.start();
    	        	}
    			    break;
				/*設定鈴聲*/
    			case R.id.btnsound:
    				// Each tone button passes its own type code, 0 to 3, and message to setRing,
    				// always with reset true.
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
    		}
    	}
  	};

	/**
	 * Required by SoundFragment but left empty here; loading goes through onLoad and setList(int).
	 */
	@Override
	public void setList() {
	}
}
