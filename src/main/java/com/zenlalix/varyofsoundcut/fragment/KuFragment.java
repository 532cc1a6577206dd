/*
 * Lists sounds scraped from one site entry of SoundManager.data, with the tab chosen by pageShow,
 * and lets the user preview, save or assign them. A pull on the list calls onLoad, which fetches a
 * page on a worker thread and hands the regex parsing to mHandler, where rows are added to the
 * adapter. Tapping a row either reuses a local copy named after the hash of its url path, or
 * scrapes the item page for the file address and downloads it. It then opens a SoundDialog whose
 * buttons act on the shared sound fields. init must run after the adapter exists and before any
 * load.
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
import com.zenlalix.varyofsoundcut.util.StringEscapeUtil;
import com.zenlalix.varyofsoundcut.util.ToolUtils;
import com.zenlalix.varyofsoundcut.util.ZHConverter;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KuFragment extends SoundFragment implements PullableListView.OnLoadListener {

	/**
	 * Key for the tab index, used both in the creation arguments and in the saved state.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";
	private PullableListView mlistView;
    private SoundAdapter mAdapter;
    /**
     * Next page number to request; it starts at 1 in init and advances only after a fetch that
     * returned text.
     */
    private int currentpage;

    // index of this site's entry in SoundManager.data
    private int INTERNET = 1;

	/**
	 * Stores the tab index as an argument; onCreate reads it back into pageShow when there is no
	 * saved state.
	 */
	public static KuFragment newInstance(int sectionNumber) {
		KuFragment fragment = new KuFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Empties the list and restarts numbering, so row ids start at 1 and the first pull asks for
	 * page 1.
	 */
	private void init(){
		mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        itemcount = 1;
        currentpage = 1;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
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
        // Restored state takes precedence over the arguments, so a recreated fragment keeps its
        // tab and the sound picked before recreation.
        if(savedInstanceState != null){
            pageShow = savedInstanceState.getInt(ARG_SECTION_NUMBER);
            soundurl = savedInstanceState.getString("soundurl");
            soundpath = savedInstanceState.getString("soundpath");
            soundname = savedInstanceState.getString("soundname");
            soundextension = savedInstanceState.getString("soundextension");
        }else{
            pageShow = getArguments().getInt(ARG_SECTION_NUMBER);
        }
		filecache = new FileCache(getActivity());
		language = ToolUtils.getLocaleLanguage();
		setHasOptionsMenu(true);
		setOverflowShowingAlways();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_main, container,	false);
		mlistView = (PullableListView) rootView.findViewById(R.id.listData);
		mlistView.setOnItemClickListener(onItemClick);
		mlistView.setOnLoadListener(this);
        mAdapter = new SoundAdapter(getActivity());
        mlistView.setAdapter(mAdapter);
		// Runs only after the adapter is set, because init clears it.
		init();
		return rootView;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.main, menu);
		// The search and refresh entries of the shared menu are hidden in this fragment.
		menu.findItem(R.id.action_search).setVisible(false);
		menu.findItem(R.id.action_refreash).setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_folder:{
			Intent intent = new Intent();
			intent.setClass(getActivity(), DownloadFolderActivity.class);
			getActivity().startActivity(intent);
			break;
		}
		case R.id.action_search:{
			Intent intent = new Intent();
			intent.setClass(getActivity(), SearchActivity.class);
			getActivity().startActivity(intent);
			break;
		}
		// Settings returns at once; every other case falls through to the superclass result.
		case R.id.action_settings:{
			Intent intent = new Intent();
			intent.setClass(getActivity(), SettingActivity.class);
			getActivity().startActivity(intent);
			return true;
		}
		case R.id.action_comment:{
			// Opens the store app first and falls back to the web page when no app handles the
			// market scheme.
			try{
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
		case R.id.action_share:{
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			String subject = getString(R.string.msg_009);
			String contentText = getString(R.string.msg_010) + "com.zenlalix.varyofsoundcut";
			shareIntent.putExtra(Intent.EXTRA_TEXT, contentText);
			if (subject != null) {
			    shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			}
			getActivity().startActivity(Intent.createChooser(shareIntent, getString(R.string.action_share)));
			break;
		}
		case R.id.action_recommend:{
			RecommendDialog dialog = new RecommendDialog(getActivity());
			dialog.setCancelable(false);
			dialog.setTitle(R.string.action_recommend);
			dialog.show();
			// Stores 0 for the recommendation once the dialog is shown.
			AppPreferences.getInstance().setRecommend(0);
			break;
		}
		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}

    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The chosen row's fields become the current sound that the dialog buttons and setRing
			// act on.
			final SoundData data = (SoundData)mAdapter.getItem(position);
			soundurl = data.urlpath;
			soundname = data.name;
			soundextension = data.extension;
			// The hash of the url path names the local copy: a path "a" hashes to 97, so the file
			// is named 97. hashCode can be negative, which gives names such as "-5".
			soundhash = String.valueOf(soundurl.hashCode());
			File dest = new File(FileUtils.getExtAppPath(getActivity().getPackageName()), soundhash);
			// A local copy skips the network: soundpath points at it, and playback starts at once
			// when the sound preference is on.
			if(dest.exists()){
				mHandler.sendEmptyMessage(5);
				mHandler.sendEmptyMessage(4);
				soundpath = dest.getAbsolutePath();
                if(AppPreferences.getInstance().getSound()){
                    mHandler.sendEmptyMessage(3);
                    play();
                }
			}else{
				// Without a copy, the item page is fetched off the UI thread and the last regex
				// match wins. Two matches leave the second one's group 1 in soundpath; with no
				// match, soundpath keeps its earlier value.
				mThread = new Thread(new Runnable(){
					@Override
					public void run() {
						String url = SoundManager.data[INTERNET].siteUrl + soundurl;
						String rexreg = SoundManager.data[INTERNET].soundRegexp;
						String result = HttpUtils.getString(url);
						Matcher matcher = Pattern.compile(rexreg).matcher(result);
						while (matcher.find()) {
							soundpath = matcher.group(1);
						}
						// downloadFile gets the scraped address; playback needs a non-null
						// existing file and the sound preference turned on.
						File file = downloadFile(soundpath);
						if(file != null && file.exists()){
							mHandler.sendEmptyMessage(4);
                            if(AppPreferences.getInstance().getSound()){
                                mHandler.sendEmptyMessage(3);
                                play();
                            }
						}
					}
				});
				mThread.start();
			}
			// The dialog is shown at once on the UI thread while the worker may still be fetching.
			synchronized(mThread){
				dialog = new SoundDialog(getActivity());
				dialog.setOnClickListener(onClick);
				dialog.setCancelable(false);
				dialog.setTitle(data.name);
				dialog.show();
			}
		}
	};
	
	private View.OnClickListener onClick = new View.OnClickListener(){
		@Override
		public void onClick(final View v) {
			switch(v.getId()){
			case R.id.imgdownload:
				// With no file address yet, the item page is scraped on a worker, and clickAgain
				// then gets the same view.
				if(soundpath == null){
					mThread = new Thread(new Runnable(){
						@Override
						public void run() {
							String url = SoundManager.data[INTERNET].siteUrl + soundurl;
							String rexreg = SoundManager.data[INTERNET].soundRegexp;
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
				if(soundpath != null){
					// The downloaded file is copied under the hash name off the UI thread, and only a
					// saved copy gets its display name stored against that hash.
					final File dest = new File(FileUtils.getExtAppPath(getActivity().getPackageName()), soundhash);
					mThread = new Thread(new Runnable(){
						@Override
						public void run() {
							File filepath = downloadFile(soundpath);
							FileUtils.copyFile(filepath, dest);
							if(dest.exists()){
								AppPreferences.getInstance().setFileName(soundhash, soundname);
								mHandler.sendEmptyMessage(5);
							}
						}
					});
					mThread.start();
				}
				break;
			case R.id.imgsound:
				// Same scrape as in the download case when soundpath is unset.
				if(soundpath == null){
					mThread = new Thread(new Runnable(){
						@Override
						public void run() {
							String url = SoundManager.data[INTERNET].siteUrl + soundurl;
							String rexreg = SoundManager.data[INTERNET].soundRegexp;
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
				// soundpath may be a local file or a remote address. An existing local file plays
				// directly; otherwise it is downloaded first and played only if the result exists.
				if(soundpath != null){
					mThread = new Thread(new Runnable(){
						@Override
						public void run() {
							File temp = new File(soundpath);
							if (!temp.exists()) {
								temp = downloadFile(soundpath);
							}
							if(temp != null && temp.exists()){
								play();
							}
						}
					});
					mThread.start();
				}
				break;
			case R.id.btncancel:{
				  try{
					  // Clearing soundpath makes the dialog buttons scrape the item page again. An
					  // IllegalStateException from dismiss or stop is ignored.
					  status = IDLE;
					  soundpath = null;
					  dialog.dismiss();

                      if(mMediaPlayer != null)
                         mMediaPlayer.stop();
				  }
				  catch(IllegalStateException ex)
				  {
				  }
				  break;
			}
			case R.id.btnsound:{
				// setRing receives codes 0 to 3, each with its own message string.
				setRing(0, true, getString(R.string.msg_001));
				break;
			}
			case R.id.btntone:{
				setRing(1, true, getString(R.string.msg_002));
				break;
			}
			case R.id.btnalarm:{
				setRing(2, true, getString(R.string.msg_003));
				break;
			}
			case R.id.btncontact:{
				// Lets the user pick a contact; the result comes back with request code 1.
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_PICK);
				intent.setData(ContactsContract.Contacts.CONTENT_URI); 
				startActivityForResult(intent, 1);
				break;
			}
			case R.id.btnline:{
				setRing(3, true, getString(R.string.msg_004));
				break;
			}
			default:
				break;
			}
		}
	};

    /**
     * Acts only on the local copy named by soundhash; with no copy nothing happens. When setVoice
     * returns false, setNewVoice is tried with the same arguments, then playback stops and msg is
     * shown. Any exception shows msg_013 instead.
     */
    private void setRing(int status, boolean use, String msg){
		try{
			File dest = new File(FileUtils.getExtAppPath(getActivity().getPackageName()), soundhash);
			if(dest.exists()){
				if(!setVoice(dest.getAbsolutePath(), status, use)){
					setNewVoice(dest.getAbsolutePath(), status, use);
				}
				stop();
				showToast(msg);
			}
		}catch(Exception ex){
			showToast(getString(R.string.msg_013));
		}
	}

    /**
     * Fetches one page of the current tab as GB2312 text and parses it on the handler's thread, so
     * the adapter is only touched there. The regex groups are 1 name, 2 url path, 3 extension, 4
     * size. Returns false when the page could not be fetched.
     */
    private boolean setList(int page) {
        try {
           // pageShow selects the tab's url template and pattern, and String.format fills the page
           // number into the template, so page 3 requests the third page.
           final String url = String.format(SoundManager.data[INTERNET].tabUrl[pageShow], page);
           final String rexreg = SoundManager.data[INTERNET].tabRegexp[pageShow];
           final String pagesRegexp = SoundManager.data[INTERNET].pagesRegexp;
           final String result = HttpUtils.getString(url, "GB2312");
           mHandler.post(new Runnable() {
               public void run() {
                   Pattern pattern = Pattern.compile(rexreg);
                   Matcher matcher = pattern.matcher(result);
                   while (matcher.find()) {
                       SoundData data = new SoundData();
                       data.id = Integer.toString(itemcount);
                       String name = StringEscapeUtil.unescapeHtml(matcher.group(1));
                       if (language.contains("TW")) {
                           data.name = ZHConverter.convert(name, 0);
                           data.extension = ZHConverter.convert(matcher.group(3), 0);
                       } else {
                           data.name = name;
                           data.extension = matcher.group(3);
                       }
                       data.size = matcher.group(4);
                       data.urlpath = matcher.group(2);

                       // Rows with an empty name are dropped and use no id: three matches with an
                       // empty second name give ids 1 and 2.
                       boolean check = "".equals(data.name) ? false : true;

                       if (mAdapter != null && check) {
                           mAdapter.addItem(data);
                           itemcount++;
                       }
                   }
                   if (mAdapter != null)
                       mAdapter.notifyDataSetChanged();
                }
           });
           // HttpUtils gives "" when the fetch failed.
           return !"".equals(result);
        } catch (Exception e) {
           return false;
        }
    }

	@Override
	public void setList() {
		
	}
	
	@Override
	public void onLoad(final PullableListView pullableListView) {
		// The fetch runs on a worker thread. finishLoading is posted after setList's parsing
		// runnable on the same handler, so it runs after the new rows are added.
		mThread = new Thread(new Runnable(){
			@Override
			public void run() {
				final boolean loaded = setList(currentpage);
				mHandler.post(new Runnable(){
                	@Override
                	public void run() {
                		pullableListView.finishLoading();
                		// A failed fetch keeps the page, so the next pull asks for it again.
                		if (loaded)
                			currentpage ++;
                	}
                });
			}
		});
		mThread.start();
	}
}
