/*
 * Stands in for a host app's callback class. Each override appends a short string to the shared
 * calls list, which tests compare exactly. The allow flags and activity classes are the answers a
 * test sets beforehand. All state is static, so every instance the SDK creates writes to the same
 * list and reads the same answers.
 */
package jp.quavalor.popinfo.sdk;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import jp.quavalor.popinfo.sdk.callback.PopinfoBaseCallback;

/**
 * A host's callback class, named by POPINFO_CALLBACK_CLASS in the tests: it records each call,
 * and the test chooses its answers.
 */
public class RecordingCallback extends PopinfoBaseCallback {
	/**
	 * Each entry is the method name followed by its arguments, separated by single spaces, for
	 * example "onOptInEnded true false".
	 */
	public static final List<String> calls = new ArrayList<>();
	/**
	 * This field and allowTap start as false, the field default, until reset sets them to true.
	 */
	public static boolean allowPopup;
	public static boolean allowTap;
	public static Class<?> messageActivity;
	public static Class<?> popupActivity;

	/**
	 * Restores answers that let popups and taps proceed, and hands the choice of activity back to
	 * the base class.
	 */
	public static void reset() {
		calls.clear();
		allowPopup = true;
		allowTap = true;
		messageActivity = null;
		popupActivity = null;
	}

	@Override
	public void onOptInStarted(Context context) {
		calls.add("onOptInStarted");
	}

	@Override
	public void onOptInEnded(Context context, boolean pushEnabled, boolean locationEnabled) {
		calls.add("onOptInEnded " + pushEnabled + " " + locationEnabled);
	}

	@Override
	public void onTokenRegistered(Context context, String popinfoId) {
		calls.add("onTokenRegistered " + popinfoId);
	}

	@Override
	public void onGotPopinfoId(Context context, String popinfoId) {
		calls.add("onGotPopinfoId " + popinfoId);
	}

	@Override
	public Class<?> updateMessageActivity(Context context) {
		// A null field falls back to the base class's choice; the same rule applies in
		// updatePopupActivity.
		return messageActivity != null ? messageActivity : super.updateMessageActivity(context);
	}

	@Override
	public boolean onInfoTapAction(Context context, long infoId, String source) {
		calls.add("onInfoTapAction " + infoId + " " + source);
		// Returning false stops the message view from being started, as PushTest checks.
		return allowTap;
	}

	@Override
	public Class<?> updatePopupActivity(Context context) {
		return popupActivity != null ? popupActivity : super.updatePopupActivity(context);
	}

	@Override
	public void onReceivedPushMessage(Context context, Intent intent) {
		calls.add("onReceivedPushMessage " + intent.getStringExtra("id"));
	}

	@Override
	public boolean onPopupViewAppeared(Context context, String source) {
		calls.add("onPopupViewAppeared " + source);
		return allowPopup;
	}

	@Override
	public void onUpdateLocation(Context context, Location loc) {
		// Latitude and longitude are joined by a comma with no space. The beacon entry below
		// leaves out rssi.
		calls.add("onUpdateLocation " + loc.getLatitude() + "," + loc.getLongitude());
	}

	@Override
	public void onFindIBeaconDeviceIn(Context context, String uuid, int rssi, int major, int minor) {
		calls.add("onFindIBeaconDeviceIn " + uuid + " " + major + " " + minor);
	}
}
