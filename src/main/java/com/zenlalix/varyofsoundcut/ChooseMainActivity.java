/*
 * Home screen of the app. Seven tiles share one click listener. It first asks the ADV singleton to
 * load an interstitial, then opens the audio file chooser, the download folder screen, one of four
 * sections of MainActivity, or settings. Results come back through onActivityResult, which sends a
 * chosen audio file on to the edit screen and then shows the interstitial that the last tap
 * prepared. onCreate sets up the banner and the Google +1 and Facebook like views, then calls
 * init, which checks for updates, configures the image loader, shows the recommend dialog and
 * counts runs.
 */
package com.zenlalix.varyofsoundcut;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RelativeLayout;

import com.facebook.widget.LikeView;
import com.google.android.gms.plus.PlusOneButton;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.zenlalix.varyofsoundcut.net.UpdateManager;
import com.zenlalix.varyofsoundcut.preference.AppPreferences;
import com.zenlalix.varyofsoundcut.service.MyTracker;
import com.zenlalix.varyofsoundcut.ui.widget.CloseDialog;
import com.zenlalix.varyofsoundcut.ui.widget.MagicFileChooser;
import com.zenlalix.varyofsoundcut.ui.widget.RecommendDialog;
import com.zenlalix.varyofsoundcut.util.FileUtils;

import java.io.File;

public class ChooseMainActivity extends Activity {

	/**
	 * True when this screen was started with ACTION_GET_CONTENT; it is forwarded to the edit
	 * screen as an extra.
	 */
	private boolean mWasGetContentIntent;
	public static int REQUEST_CODE_EDIT = 1;
	private MagicFileChooser magic;

	/**
	 * Created with the activity on the main thread, so the update check running on a worker thread
	 * can post back through it.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler();

	private PlusOneButton mPlusOneButton;

	@Override
	protected void onStart() {
		super.onStart();
		MyTracker.getInstance(this).sendScreenName("ChooseMainActivity");
	}

	@Override
	protected void onStop() {
		super.onStop();
		MyTracker.getInstance(this).sendScreenName("ChooseMainActivity");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Call the Plus One API to announce the page's availability.
		mPlusOneButton.initialize(Common.LIKE, 8000);
	}

	@Override
	public void onBackPressed() {
		// Only the close button finishes the activity; any other button in the dialog just
		// dismisses it.
		final CloseDialog cd = new CloseDialog(this);
		cd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cd.dismiss();
				if (v.getId() == R.id.btnclose)
					finish();
			}
		});
		cd.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choosemain);
		if (Common.ADVENABLE) {
			ADV.useADV(ChooseMainActivity.this);
		}
		Intent mIntent = getIntent();
		// Inspect the Intent that starts this activity
		mWasGetContentIntent = mIntent.getAction().equals(Intent.ACTION_GET_CONTENT);

		setControl(R.id.imgEdit);
		setControl(R.id.imgSetting);
		setControl(R.id.imgFolder);
		setControl(R.id.imgGame);
		setControl(R.id.imgKu);
		setControl(R.id.imgBus);
		setControl(R.id.imgHimi);

		// googleapi must run here because onResume uses the button it looks up.
		googleapi();
		facebookapi();

		init();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.e("onActivityResult", requestCode + " " + resultCode);
		// Null data skips the chooser handling but still reaches the LikeView forwarding and the
		// interstitial below.
		if (data != null) {
			// Only the chooser request with RESULT_OK is handled. magic is assigned by
			// the imgEdit tap before the chooser starts.
			if (requestCode == MagicFileChooser.REQUEST_CODE && resultCode == RESULT_OK) {
				if (magic.onActivityResult(requestCode, resultCode, data)) {
					File[] files = magic.getChosenFiles();

					// Returning here also skips the LikeView forwarding and the interstitial at
					// the end.
					if (files.length == 0)
						return;

					String filepath = files[0].getAbsolutePath();

					// Only the first chosen file is edited. The plain path, not a file URI,
					// becomes the intent data, and the explicit class name routes it to
					// RingdroidEditActivity in this package.
					Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(filepath))
							.putExtra("was_get_content_intent", mWasGetContentIntent)
							.setClassName("com.zenlalix.varyofsoundcut",
									"com.zenlalix.varyofsoundcut.RingdroidEditActivity");
					Log.e("magic", filepath);
					startActivityForResult(intent, REQUEST_CODE_EDIT);
				}
			}
		}
		LikeView.handleOnActivityResult(this, requestCode, resultCode, data);
		// Runs for every result, so the interstitial prepared on the last tile tap is shown
		// whenever a launched screen returns and the ad has loaded.
		ADV.getInstance().showADVBIG();

	}

	private void googleapi() {
		mPlusOneButton = (PlusOneButton) findViewById(R.id.plus_one_button);
	}

	private void facebookapi() {
		com.facebook.Settings.sdkInitialize(this);

		LikeView likeView = (LikeView) findViewById(R.id.like_view);
		likeView.setObjectId(Common.LIKE);
		likeView.setLikeViewStyle(LikeView.Style.BOX_COUNT);

	}

	private void init() {
		AppPreferences.getInstance().setPreferences(this);

		// The update check runs off the main thread, and only when the preference allows it.
		if (AppPreferences.getInstance().getUpdate()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					UpdateManager um = new UpdateManager(ChooseMainActivity.this, mHandler);
					um.checkUpdate();
				}
			}).start();
		}

		// Images default to RGB_565 bitmaps cached in memory and on disk. The loader runs its
		// tasks last-in-first-out at below-normal priority.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_launcher).cacheInMemory(true).cacheOnDisc(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs().defaultDisplayImageOptions(defaultOptions).build();

		ImageLoader.getInstance().init(config);

		
		int recommendtimes = AppPreferences.getInstance().getRecommend();
		// Any int modulo 1 is 0, so the recommend dialog appears on every run of init.
		recommendtimes = recommendtimes % 1;
		if (recommendtimes == 0) {
			final RecommendDialog rd = new RecommendDialog(this);
			rd.setCancelable(false);
			rd.setTitle(R.string.action_recommend);
			rd.show();
		}

		// Reads the stored count again rather than recommendtimes, which the modulo reduced to 0;
		// for example, a stored 4 becomes 5.
		AppPreferences.getInstance().setRecommend(AppPreferences.getInstance().getRecommend() + 1);

		FileUtils.exists(FileUtils.getExtAppPath(this.getPackageName()));
		FileUtils.exists(AppPreferences.getInstance().getDownloadPath());

	}

	private void setControl(int controlId) {
		RelativeLayout control = (RelativeLayout) this.findViewById(controlId);
		control.setOnClickListener(onClick);
	}

	/**
	 * The interstitial is prepared before the switch, so every tile tap replaces it, including the
	 * tap on imgEdit, which only opens the chooser.
	 */
	private OnClickListener onClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			ADV.getInstance().perparADVBIG(ChooseMainActivity.this);
			Intent mIntent = new Intent();
			switch (v.getId()) {

			// The chooser's result returns to onActivityResult under
			// MagicFileChooser.REQUEST_CODE.
			case R.id.imgEdit:
				magic = new MagicFileChooser(ChooseMainActivity.this);
				magic.showFileChooser("audio/*");
				break;
			case R.id.imgFolder:
				mIntent.setClass(getApplicationContext(), DownloadFolderActivity.class);
				startActivityForResult(mIntent, REQUEST_CODE_EDIT);
				break;
			case R.id.imgGame:
				// The four MainActivity tiles differ only in section_number, which is 0 to 3 in
				// this order.
				mIntent.putExtra("section_number", 0);
				mIntent.setClass(getApplicationContext(), MainActivity.class);
				startActivityForResult(mIntent, REQUEST_CODE_EDIT);
				break;

			case R.id.imgKu:
				mIntent.putExtra("section_number", 1);
				mIntent.setClass(getApplicationContext(), MainActivity.class);
				startActivityForResult(mIntent, REQUEST_CODE_EDIT);
				break;

			case R.id.imgBus:
				mIntent.putExtra("section_number", 2);
				mIntent.setClass(getApplicationContext(), MainActivity.class);
				startActivityForResult(mIntent, REQUEST_CODE_EDIT);
				break;

			case R.id.imgHimi:
				mIntent.putExtra("section_number", 3);
				mIntent.setClass(getApplicationContext(), MainActivity.class);
				startActivityForResult(mIntent, REQUEST_CODE_EDIT);
				break;

			// Settings is started without a result, so returning from it does not reach
			// onActivityResult, and the interstitial prepared above is not shown then.
			case R.id.imgSetting:
				mIntent.setClass(getApplicationContext(), SettingActivity.class);
				startActivity(mIntent);
				break;

			}
		}

	};
}
