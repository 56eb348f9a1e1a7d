/*
 * Keeps one process-wide list of activities that screens add themselves to and remove themselves
 * from; exit finishes every screen still listed and then empties the list.
 */
package com.android.hbs.beibouchat.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's open screens, so that all of them can be closed at once.
 */
public class ActivityStack {

	/**
	 * Created when the class loads, so getInstance needs no lock.
	 */
	private static ActivityStack tack = new ActivityStack();

	private final List<Activity> activityList = new ArrayList<Activity>();

	private ActivityStack() {
	}

	public static ActivityStack getInstance() {
		return tack;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	public void removeActivity(Activity activity) {
		activityList.remove(activity);
	}

	/** Closes every open screen. */
	public void exit() {
		// The loop runs over a copy, because a finishing screen may call removeActivity and change
		// activityList while it is being iterated.
		for (Activity activity : new ArrayList<Activity>(activityList)) {
			activity.finish();
		}
		activityList.clear();
	}
}
