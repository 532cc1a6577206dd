/*
 * Hosts a SearchFragment in R.id.container. It passes the fragment an int under search_intnet,
 * taken from saved state when present, otherwise from the launching intent with 2 as the default.
 */
package com.zenlalix.varyofsoundcut;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

import com.zenlalix.varyofsoundcut.fragment.SearchFragment;

public class SearchActivity extends ActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		int INTERNET;
		if (savedInstanceState != null)
			INTERNET = savedInstanceState.getInt("search_intnet");
		else
			INTERNET = this.getIntent().getIntExtra("search_intnet", 2);

		// The banner is added without checking Common.ADVENABLE.
		ADV.useADV(SearchActivity.this);
		
		final ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);

		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayShowTitleEnabled(true);
		ab.setTitle(R.string.action_search);
		ab.show();
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();

		Fragment newFragment = SearchFragment.newInstance(0);
		Bundle args = new Bundle();
		// internet version
		args.putInt("search_intnet", INTERNET);
		newFragment.setArguments(args);
		// replace with the tag searchfragment leaves a single fragment in the container, including
		// when the screen is recreated.
		fragmentTransaction.replace(R.id.container, newFragment, "searchfragment");

		fragmentTransaction.commit();
	}

	// Keeps the site for a recreated screen, which reads it back in onCreate.
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("search_intnet", getIntent().getIntExtra("search_intnet", 2));
	}
}
