/*
 * Keeps a process-wide visibility flag that activityResumed sets and activityPaused clears, and
 * creates one analytics tracker per TrackerName on first request, caching it in the map so later
 * calls get the same object.
 */
package cz.obmerio.iaip;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Keeps whether the main activity is visible, and the analytics trackers.
 */
public class ApplicationiAIP extends Application {

	public enum TrackerName {
		APP_TRACKER
	}

	private static boolean					activityVisible;
	HashMap<TrackerName, Tracker>			trackers	= new HashMap<TrackerName, Tracker>();

	public static boolean isActivityVisible () {
		return activityVisible;
	}

	public static void activityResumed () {
		activityVisible = true;
	}

	public static void activityPaused () {
		activityVisible = false;
	}

	/**
	 * Synchronized so that two threads asking at once cannot both miss the map and create two
	 * trackers for one name.
	 */
	public synchronized Tracker getTracker (TrackerName trackerId) {
		if (!trackers.containsKey(trackerId)) {
			trackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(getPackageName()));
		}
		return trackers.get(trackerId);
	}
}
