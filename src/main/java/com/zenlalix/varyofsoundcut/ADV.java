/*
 * Places AdMob ads. The three static useADV overloads each build a banner, add it to the
 * LinearLayout with id advbottom and request an ad. The first overload looks that layout up in the
 * activity; the other two look it up in a given view. useADVBIG loads an interstitial and shows it
 * from its load callback. perparADVBIG and showADVBIG split that into two calls on the singleton:
 * the first stores a loading interstitial in the instance field, and the second shows it only once
 * it has loaded.
 */
package com.zenlalix.varyofsoundcut;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class ADV {
	private static final String ADMOBID = "ca-app-pub-0000000000000000/0000000000";
	private static final String ADMOBIDBIG = "ca-app-pub-0000000000000000/1111111111";
	private static ADV _instance;

	/**
	 * Creates the instance on the first call. perparADVBIG and showADVBIG must be called on this
	 * same instance so that they share the interstitial field.
	 */
	public static ADV getInstance() {
		if (_instance == null) {
			_instance = new ADV();
		}
		return _instance;

	}

	// 使用ADVIEW
	public final static void useADV(Activity activity) {

		AdView adView = new AdView(activity);
		adView.setAdUnitId(ADMOBID);
		adView.setAdSize(AdSize.SMART_BANNER);

		LinearLayout layout = (LinearLayout) activity.findViewById(R.id.advbottom);
		layout.addView(adView);

		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	public final static void useADV(Activity activity, View activityview) {

		AdView adView = new AdView(activity);
		adView.setAdUnitId(ADMOBID);
		adView.setAdSize(AdSize.SMART_BANNER);

		LinearLayout layout = (LinearLayout) activityview.findViewById(R.id.advbottom);
		layout.addView(adView);

		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	/**
	 * Works like the two-argument overload but uses a size chosen by the caller instead of
	 * SMART_BANNER.
	 */
	public final static void useADV(Activity activity, View activityview, AdSize adsize) {

		AdView adView = new AdView(activity);
		adView.setAdUnitId(ADMOBID);
		adView.setAdSize(adsize);

		LinearLayout layout = (LinearLayout) activityview.findViewById(R.id.advbottom);
		layout.addView(adView);

		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	public static void useADVBIG(final Activity activity) {

		final InterstitialAd interstitial = new InterstitialAd(activity);
		interstitial.setAdUnitId(ADMOBIDBIG);
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// The ad is shown as soon as it finishes loading, and a failed load is ignored.
				if (interstitial.isLoaded()) {
					interstitial.show();
				}
			}

			public void onAdFailedToLoad(int errorCode) {

			}
		});

		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);
	}

	private InterstitialAd interstitial;

	/**
	 * Each call replaces any interstitial prepared earlier, so only the latest one can be shown.
	 */
	public void perparADVBIG(final Activity activity) {
		interstitial = new InterstitialAd(activity);
		interstitial.setAdUnitId(ADMOBIDBIG);

		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);
	}

	/**
	 * Does nothing if no interstitial was prepared or the ad has not finished loading yet.
	 */
	public void showADVBIG() {
		if (interstitial != null) {
			if (interstitial.isLoaded()) {
				interstitial.show();
			}
		}
	}

}
