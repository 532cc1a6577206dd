/*
 * Lazily creates and caches Google Analytics trackers per TrackerName behind one shared instance,
 * and sends screen-view hits through the app tracker. getInstance keeps the Context from its first
 * call and ignores later ones. Only APP_TRACKER gets a real tracker, built from R.xml.app_tracker
 * with advertising ID collection on.
 */
package com.zenlalix.varyofsoundcut.service;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenlalix.varyofsoundcut.R;

import java.util.HashMap;

public class MyTracker
{
	public enum TrackerName
	{
		APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER
	}
	
	private Context context;
	private static MyTracker _instance;
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();


	public static MyTracker getInstance(Context c)
	{
		if (_instance == null)
		{
			_instance = new MyTracker(c);
		}
		return _instance;
	}

	public MyTracker(Context c)
	{
		context = c;
	}


	public void sendScreenName(String name)
	{
		Tracker t = getTracker(TrackerName.APP_TRACKER);
		t.setScreenName(name);
		// Sends a screen-view hit under the name set just above.
		t.send(new HitBuilders.AppViewBuilder().build());
	}


	public synchronized Tracker getTracker(TrackerName trackerId)
	{
		if (!mTrackers.containsKey(trackerId))
		{
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
			Tracker t = null;
			// Any other TrackerName leaves t null.
			if (trackerId == TrackerName.APP_TRACKER)
			{
				t = analytics.newTracker(R.xml.app_tracker);
			}
			if (t != null)
			{
				t.enableAdvertisingIdCollection(true);
			}
			// Null is cached as well, so containsKey stays true and the tracker is not rebuilt on
			// later calls.
			mTrackers.put(trackerId, t);
		}
		return mTrackers.get(trackerId);
	}
}
