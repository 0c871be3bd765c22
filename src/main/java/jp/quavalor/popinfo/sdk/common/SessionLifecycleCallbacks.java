/*
 * Tracks app foreground and background transitions as a single process-wide listener for activity
 * lifecycle and configuration callbacks. A resume records an app-active event once per session,
 * using the popinfo_session_start preference as the flag. A stop of the most recently resumed
 * activity records a background event and clears the flag. Activities of type PopinfoBasePopup
 * never start or end a session. An orientation change sets skipNextResume, so recreating the
 * activity neither ends nor restarts the session.
 */
package jp.quavalor.popinfo.sdk.common;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.os.Bundle;

import jp.quavalor.popinfo.sdk.baseui.PopinfoBasePopup;
import jp.quavalor.popinfo.sdk.event.EventTracker;

public final class SessionLifecycleCallbacks implements Application.ActivityLifecycleCallbacks, ComponentCallbacks {
	/**
	 * Set by onConfigurationChanged and cleared by the next resume, or by a pause that is not part
	 * of a configuration change.
	 */
	private boolean skipNextResume = false;
	/**
	 * Name of the class last resumed outside a skipped resume. Comparing it on stop means moving
	 * from activity A to B, where B resumes before A stops, does not count as going to the
	 * background.
	 */
	private String lastActivityName;
	/**
	 * Starts undefined, so the first configuration change that reports a defined orientation also
	 * sets the skip.
	 */
	private int lastOrientation = Configuration.ORIENTATION_UNDEFINED;

	private static SessionLifecycleCallbacks INSTANCE = new SessionLifecycleCallbacks();
	private SessionLifecycleCallbacks() {
	}

	/**
	 * Unregistering first keeps repeated calls from registering the singleton twice.
	 */
	public static void register(Application application) {
		application.unregisterActivityLifecycleCallbacks(INSTANCE);
		application.unregisterComponentCallbacks(INSTANCE);
		application.registerActivityLifecycleCallbacks(INSTANCE);
		application.registerComponentCallbacks(INSTANCE);
	}

	@Override
	public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		if (PLog.isDebugOut(activity)) {
			PLog.requestWritePermission(activity);
		}

		PLog.d("<LyfeCycleCallback> onActivityCreated: " + activity.getClass().getName() + " onCreate");
	}

	@Override
	public final void onActivityDestroyed(Activity activity) {
		PLog.d("<LyfeCycleCallback> onActivityDestroyed: " + activity.getClass().getName() + " onDestroy");
	}

	@Override
	public final void onActivityPaused(Activity activity) {
		PLog.d("<LyfeCycleCallback> onActivityPaused: " + activity.getClass().getName() + " onPause");
		// Only a pause for a recreation keeps the skip; after a configuration change that the
		// activity handles itself no resume follows, so the skip would swallow a later one.
		if (!activity.isChangingConfigurations()) {
			skipNextResume = false;
		}
	}

	@Override
	public final void onActivityResumed(Activity activity) {
		PLog.d("<LyfeCycleCallback> onActivityResumed: " + activity.getClass().getName() + " onResume");

		// After an orientation change that recreates the activity one resume is swallowed, so
		// recreation neither starts a session nor changes lastActivityName.
		if (!skipNextResume) {
			// The stored flag makes the active event fire only on the first resume after a
			// background event, not on each switch between activities.
			if (!PopinfoPrefs.getBool(activity, "popinfo_session_start") && !(activity instanceof PopinfoBasePopup)) {
				PLog.d("<LyfeCycleCallback> Active");
				EventTracker.addEvent(activity, "_S.app.active", null);
				PopinfoPrefs.putBool(activity, "popinfo_session_start", true);
			}

			lastActivityName = activity.getClass().getName();
		}
		else {
			skipNextResume = false;
		}
	}

	@Override
	public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		PLog.d("<LyfeCycleCallback> onActivitySaveInstanceState: " + activity.getClass().getName() +
				" onSaveInstanceState");
	}

	@Override
	public final void onActivityStarted(Activity activity) {
		PLog.d("<LyfeCycleCallback> onActivityStarted: " + activity.getClass().getName() + " onStart");
	}

	@Override
	public final void onActivityStopped(Activity activity) {
		PLog.d("<LyfeCycleCallback> onActivityStopped: " + activity.getClass().getName() + " onStop");

		// While a skip is pending, the old instance stopping during recreation does not end the
		// session.
		if (!skipNextResume) {
			if (lastActivityName != null && lastActivityName.equals(activity.getClass().getName())) {
				if (!(activity instanceof PopinfoBasePopup)) {
					PLog.d("<LyfeCycleCallback> background");
					EventTracker.addEvent(activity, "_S.app.background", null);
					PopinfoPrefs.putBool(activity, "popinfo_session_start", false);
				}
			}
		}
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		PLog.d("<LyfeCycleCallback> onConfigurationChanged:orientation: " + newConfig.orientation);
		if (newConfig.orientation != lastOrientation) {
			PLog.d("<LyfeCycleCallback> orientation changed:" + newConfig.orientation);
			lastOrientation = newConfig.orientation;
			skipNextResume = true;
		}
	}

	@Override
	public final void onLowMemory() {
	}
}
