package com.google.analytics.tracking.android;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Google Analytics v2's EasyTracker, which no registry serves: it logs each call and
 * sends nothing.
 */
public class EasyTracker {

	private static final String TAG = "EasyTracker";
	private static final EasyTracker instance = new EasyTracker();
	private static final Tracker tracker = new Tracker();

	public static EasyTracker getInstance() {
		return instance;
	}

	public static Tracker getTracker() {
		return tracker;
	}

	/**
	 * Google's EasyTracker may send a screen view here; this only logs.
	 */
	public void activityStart(Activity activity) {
		Log.i(TAG, "start " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.i(TAG, "stop " + activity.getClass().getSimpleName());
	}
}
