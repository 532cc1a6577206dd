/*
 * Loads the MP3 named by the intent data and lets the user edit a start and an end in seconds.
 * onClick checks that range once for both buttons. play previews the range with a MediaPlayer that
 * a delayed Runnable ends, and save copies the matching frames through MP3File.write into the
 * download folder. stop cancels that Runnable and releases the player, and it runs before each
 * preview and on destroy.
 */
package com.zenlalix.varyofsoundcut;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlalix.varyofsoundcut.preference.AppPreferences;
import com.zenlalix.varyofsoundcut.soundfile.MP3File;
import com.zenlalix.varyofsoundcut.util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Cuts the part between a start and an end, in seconds, out of an MP3 file into a new file in the
 * download folder.
 */
public class RingdroidEditActivity extends ActionBarActivity implements View.OnClickListener {

	private String path;
	private MP3File mp3;
	private double seconds;
	private EditText edit_start, edit_end;

	private MediaPlayer mPlayer;
	private Handler mHandler = new Handler();

	private Runnable stopPlay = new Runnable() {
		@Override
		public void run() {
			stop();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);
		getSupportActionBar().setTitle(R.string.edit_title);
		AppPreferences.getInstance().setPreferences(this);

		// ChooseMainActivity hands on a plain path as the data.
		path = getIntent().getData().toString();
		try {
			mp3 = MP3File.open(new File(path));
		} catch (IOException e) {
			mp3 = null;
		}
		// An unreadable file and a file with no MPEG frames both end here; the return keeps the
		// rest of onCreate from using a null mp3.
		if (mp3 == null) {
			Toast.makeText(this, R.string.edit_not_mp3, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		seconds = mp3.getSeconds();
		// Rounded down, so that the whole length shown is a valid end.
		String length = String.valueOf(Math.floor(seconds * 100) / 100);

		((TextView) findViewById(R.id.txt_name)).setText(new File(path).getName());
		((TextView) findViewById(R.id.txt_length)).setText(getString(R.string.edit_length, length));
		edit_start = (EditText) findViewById(R.id.edit_start);
		edit_end = (EditText) findViewById(R.id.edit_end);
		edit_start.setText("0");
		// With a length of 12.3456 s the field shows 12.34, so the default range passes the check
		// in onClick.
		edit_end.setText(length);
		findViewById(R.id.btn_play).setOnClickListener(this);
		findViewById(R.id.btn_save).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		stop();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		double start, end;
		try {
			start = Double.parseDouble(edit_start.getText().toString());
			end = Double.parseDouble(edit_end.getText().toString());
		} catch (NumberFormatException e) {
			// Both set to zero fail end > start, so an unparsable field is refused.
			start = end = 0;
		}
		// Written so that NaN is refused too.
		if (!(start >= 0 && end > start && end <= seconds)) {
			Toast.makeText(this, R.string.edit_bad_range, Toast.LENGTH_SHORT).show();
			return;
		}
		switch (v.getId()) {
		case R.id.btn_play:
			play(start, end);
			break;
		case R.id.btn_save:
			save(start, end);
			break;
		}
	}

	private void play(double start, double end) {
		// Releases any earlier player and cancels its stop timer first, so an older timer cannot
		// end this preview early.
		stop();
		try {
			mPlayer = new MediaPlayer();
			mPlayer.setDataSource(path);
			mPlayer.prepare();
			// Seconds become milliseconds: a start of 1.5 s seeks to 1500, and a range of 1.5 to 4
			// s stops after 2500 ms.
			mPlayer.seekTo((int) (start * 1000));
			mPlayer.start();
			mHandler.postDelayed(stopPlay, (long) ((end - start) * 1000));
		} catch (Exception e) {
			stop();
			Toast.makeText(this, R.string.edit_play_failed, Toast.LENGTH_SHORT).show();
		}
	}

	private void stop() {
		mHandler.removeCallbacks(stopPlay);
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	private void save(double start, double end) {
		String name = new File(path).getName();
		// Only a dot after the first character counts as an extension, so ".mp3" keeps its whole
		// name.
		if (name.lastIndexOf('.') > 0)
			name = name.substring(0, name.lastIndexOf('.'));
		// For example, song.mp3 cut from 1.0 to 2.5 becomes song_cut_1.0-2.5.mp3; FileUtils.exists
		// creates the folder first.
		File out = new File(FileUtils.exists(AppPreferences.getInstance().getDownloadPath()), name + "_cut_" + start
				+ "-" + end + ".mp3");
		try {
			mp3.write(out, start, end);
		} catch (IOException e) {
			// A failed write keeps the screen open so the user can try again.
			Toast.makeText(this, R.string.edit_save_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		Toast.makeText(this, getString(R.string.edit_saved, out.getAbsolutePath()), Toast.LENGTH_LONG).show();
		setResult(RESULT_OK);
		finish();
	}
}
