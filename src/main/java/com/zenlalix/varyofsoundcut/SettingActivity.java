/*
 * Shows the app's settings screen and keeps its controls in step with the AppPreferences
 * singleton. onCreate fills the download path and the cache, update and sound check boxes from
 * stored values. onResume reads the path again, so a change made in FolderActivity shows on
 * return. Check box changes are saved through one shared listener, and tapping a label flips the
 * matching box and stores the new value. Clearing the cache and checking for updates each run on a
 * new background thread; the update check is given this activity and a Handler built with it.
 */
package com.zenlalix.varyofsoundcut;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlalix.varyofsoundcut.net.UpdateManager;
import com.zenlalix.varyofsoundcut.preference.AppPreferences;
import com.zenlalix.varyofsoundcut.util.FileUtils;

public class SettingActivity extends ActionBarActivity implements
        View.OnClickListener {
    private LinearLayout layout_downpath;

    private TextView txt_cache, txt_cache_auto;
    private TextView txt_update, txt_update_auto;
    private TextView txt_push;
    private TextView txt_downpath;

    private CheckBox chk_cache, chk_update, chk_push, chk_sound;

    private TextView tv;

    /**
     * Built along with the activity, so it is tied to the thread that constructs the activity,
     * normally the main thread. It is passed to UpdateManager from the update worker thread.
     */
    private Handler mHandler = new Handler();

    /**
     * One listener serves all three boxes, telling them apart by view id and saving the new state;
     * ids it does not match are ignored. It runs for user taps and for every setChecked call in
     * this class that changes a box's state.
     */
    private CompoundButton.OnCheckedChangeListener onChecked = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView,
                final boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.chk_sound:
                    AppPreferences.getInstance().setSound(isChecked);
                    break;
                case R.id.chk_cache:
                    AppPreferences.getInstance().setCache(isChecked);
                    break;
                case R.id.chk_update:
                    AppPreferences.getInstance().setUpdate(isChecked);
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every resume, because the path may have been changed in FolderActivity,
        // which the download path row opens.
        String path = AppPreferences.getInstance().getDownloadPath();
        ((TextView) findViewById(R.id.txt_downpath)).setText(path);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.action_setting);
        actionBar.show();

        layout_downpath = (LinearLayout) findViewById(R.id.layout_downpath);
        layout_downpath.setOnClickListener(this);

        ((TextView) findViewById(R.id.txt_downpath)).setText(AppPreferences.getInstance().getDownloadPath());

        ((TextView) findViewById(R.id.txt_cache)).setOnClickListener(this);
        ((TextView) findViewById(R.id.txt_update)).setOnClickListener(this);
        ((TextView) findViewById(R.id.txt_cache_auto)).setOnClickListener(this);
        ((TextView) findViewById(R.id.txt_update_auto)).setOnClickListener(this);
        ((TextView) findViewById(R.id.txt_sound_auto)).setOnClickListener(this);

        chk_cache = (CheckBox) findViewById(R.id.chk_cache);
        chk_update = (CheckBox) findViewById(R.id.chk_update);
        chk_sound = (CheckBox) findViewById(R.id.chk_sound);
        // Listeners are attached before the stored values are applied. So when a setChecked below
        // changes a box from its layout state, onChecked also fires and writes the same value back
        // to the preferences.
        chk_cache.setOnCheckedChangeListener(onChecked);
        chk_update.setOnCheckedChangeListener(onChecked);
        chk_sound.setOnCheckedChangeListener(onChecked);

        chk_cache.setChecked(AppPreferences.getInstance().getCache());
        chk_update.setChecked(AppPreferences.getInstance().getUpdate());
        chk_sound.setChecked(AppPreferences.getInstance().getSound());
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Pop a fragment if one is stacked, otherwise leave the screen
                FragmentManager fm = getSupportFragmentManager();
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                } else {
                    finish();
                }
                break;
        }

        // super is still called after the home case, and its result is what this method returns.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.layout_downpath:
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), FolderActivity.class);
                startActivity(intent);
                break;
            case R.id.txt_sound_auto:
                // The stored preference, not the box, decides the new state. setChecked fires
                // onChecked, which saves the same value before the explicit set on the next line.
                if (AppPreferences.getInstance().getSound()) {
                    chk_sound.setChecked(false);
                    AppPreferences.getInstance().setSound(false);
                } else {
                    chk_sound.setChecked(true);
                    AppPreferences.getInstance().setSound(true);
                }
                break;
            case R.id.txt_cache:
                // Clearing runs off the main thread. The toast below appears at once and does not
                // wait for the thread to finish.
                new Thread(new Runnable() {
                    public void run() {
                        Log.e("Setting", getPackageName());
                        FileUtils.clearExtAppCache(getPackageName());
                    }
                }).start();
                Toast.makeText(this, R.string.msg_017, Toast.LENGTH_SHORT)
                        .show();
                break;
            case R.id.txt_cache_auto:
                // Same toggle pattern as sound: the stored value picks the new state, and the box
                // change also reaches onChecked.
                if (AppPreferences.getInstance().getCache()) {
                    chk_cache.setChecked(false);
                    AppPreferences.getInstance().setCache(false);
                } else {
                    chk_cache.setChecked(true);
                    AppPreferences.getInstance().setCache(true);
                }
                break;
            case R.id.txt_update:
                // Each tap starts a new thread with a new UpdateManager, given this activity and
                // mHandler.
                new Thread(new Runnable() {
                    public void run() {
                        UpdateManager um = new UpdateManager(SettingActivity.this, mHandler);
                        um.checkUpdate();
                    }
                }).start();
                break;
            case R.id.txt_update_auto:
                // Same toggle pattern for the update flag; the stored value, not the box, decides
                // the result.
                if (AppPreferences.getInstance().getUpdate()) {
                    chk_update.setChecked(false);
                    AppPreferences.getInstance().setUpdate(false);
                } else {
                    chk_update.setChecked(true);
                    AppPreferences.getInstance().setUpdate(true);

                }

                break;
        }
    }
}
