/*
 * Routes SDK events to the app's callback object: a PopinfoBaseCallback subclass named in the
 * POPINFO_CALLBACK_CLASS meta-data, or else the base class, whose methods do nothing or return
 * defaults. The object is created on first use and cached in a static field for the life of the
 * process. Each dispatch method reads the values it needs from preferences or the Intent before
 * calling it.
 */
package jp.quavalor.popinfo.sdk.common;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import jp.quavalor.popinfo.sdk.bluetooth.BluetoothMessage;
import jp.quavalor.popinfo.sdk.bluetooth.IBeaconMessage;
import jp.quavalor.popinfo.sdk.callback.PopinfoBaseCallback;

public final class PopinfoCallbackDispatcher {

	/**
	 * Resolved once by getCallback and never replaced afterwards.
	 */
	private static PopinfoBaseCallback callback;
	
	/**
	 * The named class must have a public no-argument constructor. A class that cannot be found or
	 * instantiated, or that does not extend PopinfoBaseCallback, is logged through PLog, which
	 * prints nothing, and replaced by the base class, so this never returns null.
	 */
	private static PopinfoBaseCallback getCallback(Context context) {
		if (callback == null) {
			String className = AppUtils.findClassName(context, AppMetaData.getMetaString(context, "POPINFO_CALLBACK_CLASS"));
			if (className != null) {
				try {
					Object object = Class.forName(className).newInstance();
					if (object instanceof PopinfoBaseCallback) {
						callback = (PopinfoBaseCallback) object;
					}
					else {
						PLog.e("Specified callback class does not extend PopinfoBaseCallback");
					}
				}
				catch (Exception e) {
					PLog.e(e);
				}
			}
			if (callback == null) {
				callback = new PopinfoBaseCallback();
			}
		}
		return callback;
	}

	static void dispatchOptInStarted(Context context) {
		PLog.d("<PopinfoCallBack> onOptInStarted()");
		getCallback(context).onOptInStarted(context);
	}

	static void dispatchOptInEnded(Context context) {
		// The values passed to onOptInEnded come from preferences, not from the dialog, so they
		// reflect whatever was stored before this call.
		final boolean pushEnabled = PopinfoPrefs.getBool(context, "popinfo_enabled");
		final boolean locationEnabled = PopinfoPrefs.getBool(context, "popinfo_location_enabled");
		PLog.d("<PopinfoCallBack> onOptInEnded(): pushEnabled:locationEnabled" + pushEnabled + ":" + locationEnabled);
		getCallback(context).onOptInEnded(context, pushEnabled, locationEnabled);
	}
	public static void dispatchTokenRegistered(Context context, String popinfoId) {
		PLog.d("<PopinfoCallBack> onTokenRegistered(): popinfoId=" + popinfoId);
		getCallback(context).onTokenRegistered(context, popinfoId);
	}
	public static void dispatchGotPopinfoId(Context context, String popinfoId) {
		PLog.d("<PopinfoCallBack> onGotPopinfoId(): popinfoId=" + popinfoId);
		getCallback(context).onGotPopinfoId(context, popinfoId);
	}
	public static Class<?> getMessageActivity(Context context) {
		PLog.d("<PopinfoCallBack> updateMessageActivity()");
		return getCallback(context).updateMessageActivity(context);
	}
	
	public static boolean handleInfoTap(Context context, Intent intent) {
		PLog.d("<PopinfoCallBack> onInfoTapAction()");
		// Both extras must be present; otherwise false is returned and the callback is not asked.
		// The id is parsed with Long.valueOf, which throws NumberFormatException for a non-numeric
		// string.
		String strInfoId = intent.getStringExtra("id");
		String strSource = intent.getStringExtra("src");
		if (strInfoId != null && strSource != null) {
			// Every underscore is removed before the source reaches the callback, so push_popup
			// becomes pushpopup.
			strSource = strSource.replace("_", "");
			return getCallback(context).onInfoTapAction(context, Long.valueOf(strInfoId), strSource);
		}
		return false;
	}
	public static Class<?> getPopupActivity(Context context) {
		PLog.d("<PopinfoCallBack> updatePopupActivity()");
		return getCallback(context).updatePopupActivity(context);
	}
	public static void dispatchReceivedPushMessage(Context context, Intent intent) {
		PLog.d("<PopinfoCallBack> onReceivedPushMessage()");
		getCallback(context).onReceivedPushMessage(context,intent);
	}
	public static boolean dispatchPopupViewAppeared(Context context, String source) {
		PLog.d("<PopinfoCallBack> onPopupViewAppeared(): msg=" + source);
		return getCallback(context).onPopupViewAppeared(context, source);
	}
	public static void dispatchUpdateLocation(Context context, final Location loc) {
		PLog.d("<PopinfoCallBack> onUpdateLocation()");
		getCallback(context).onUpdateLocation(context, loc);
	}

	public static void dispatchIBeaconDeviceIn(Context context, final BluetoothMessage msg) {
		PLog.d("<PopinfoCallBack> onFindWhiteListDeviceIn()");
		// Only iBeacon messages are forwarded; any other BluetoothMessage is dropped without a
		// callback.
		if (msg instanceof IBeaconMessage) {
			final IBeaconMessage beacon = (IBeaconMessage) msg;
			getCallback(context).onFindIBeaconDeviceIn(context, beacon.uuid, beacon.rssi, beacon.major, beacon.minor);
		}
	}
}
