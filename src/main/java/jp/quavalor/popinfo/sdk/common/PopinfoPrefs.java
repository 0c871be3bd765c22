/*
 * Wraps the app's default SharedPreferences with typed getters and setters and the SDK's own keys.
 * Getters return a fixed default (false, 0, null, or true for getBoolOrTrue) when a key is missing
 * or holds another type. Every setter commits immediately through one shared editor. The agreement
 * checks used by the opt-in flow decide which step is pending and migrate agreement values stored
 * as integers to booleans. The interval getters turn stored minute strings into milliseconds.
 */
package jp.quavalor.popinfo.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class PopinfoPrefs {
	/**
	 * Loaded once from the first Context given; later Contexts are not used to reload it.
	 */
	private static SharedPreferences prefs = null;
	/**
	 * Created once and reused by every setter, so any change staged on it is written by the next
	 * commit from any method.
	 */
	private static SharedPreferences.Editor editor = null;

	private static SharedPreferences getPrefs(Context context) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return prefs;
	}

	private static SharedPreferences.Editor getEditor(Context context) {
		if (editor == null) {
			editor = getPrefs(context).edit();
		}
		return editor;
	}

	public static boolean hasKey(Context context, String key) {
		return getPrefs(context).contains(key);
	}

	public static void removeKey(Context context, String key) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.remove(key);
		editor.commit();
	}

	/**
	 * A value stored under another type makes getBoolean throw ClassCastException, which is caught
	 * here so callers see the default instead.
	 */
	public static boolean getBool(Context context, String key) {
		SharedPreferences prefs = getPrefs(context);
		try {
			return prefs.getBoolean(key, false);
		}
		catch (Exception e) {
			return false;
		}
	}

	public static boolean getBoolOrTrue(Context context, String key) {
		SharedPreferences prefs = getPrefs(context);
		try {
			return prefs.getBoolean(key, true);
		}
		catch (Exception e) {
			return true;
		}
	}

	public static void putBool(Context context, String key, boolean value) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static int getInt(Context context, String key) {
		SharedPreferences prefs = getPrefs(context);
		try {
			return prefs.getInt(key, 0);
		} catch (Exception e) {
			return 0;
		}
	}

	public static void putInt(Context context, String key, int value) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putInt(key, value);
		editor.commit();
	}

	public static long getLong(Context context, String key) {
		SharedPreferences prefs = getPrefs(context);
		try {
			return prefs.getLong(key, 0);
		}
		catch (Exception e) {
			return 0;
		}
	}

	public static void putLong(Context context, String key, long value) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putLong(key, value);
		editor.commit();
	}

	public static String getString(Context context, String key) {
		SharedPreferences prefs = getPrefs(context);
		try {
			return prefs.getString(key, null);
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * On a type mismatch this returns null, not defaultValue.
	 */
	public static String getStringOr(Context context, String key, String defaultValue) {
		SharedPreferences prefs = getPrefs(context);
		try {
			return prefs.getString(key, defaultValue);
		}
		catch (Exception e) {
			return null;
		}
	}

	public static void putString(Context context, String key, String value) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * True only when neither the push nor the location step is pending.
	 */
	public static boolean hasInitAgreement(Context context) {
		return !(needsPushAgreement(context) || needsLocationAgreement(context));
	}

	/**
	 * An Integer stored under the key is converted in place: 1 becomes true and 0 becomes false,
	 * written back as a boolean so later reads take the plain path.
	 */
	static boolean needsPushAgreement(Context context) {
		SharedPreferences src = PopinfoPrefs.getPrefs(context);
		Object agreement = src.getAll().get("popinfo_agreement_push");
		if (agreement instanceof Integer) {
			boolean agreed = PopinfoPrefs.getInt(context, "popinfo_agreement_push") > 0;
			PopinfoPrefs.putBool(context, "popinfo_agreement_push", agreed);
			return !agreed;
		}
		return !PopinfoPrefs.getBool(context, "popinfo_agreement_push");
	}

	/**
	 * Never pending when no location source is configured. Otherwise the location agreement is
	 * checked with the same integer migration as push, and when analytics is used the analytics
	 * agreement must also be set.
	 */
	static boolean needsLocationAgreement(Context context) {
		if (!AppMetaData.usesAnyLocationSource(context)) {
			return false;
		}

		SharedPreferences src = PopinfoPrefs.getPrefs(context);
		Object agreement = src.getAll().get("popinfo_agreement_location");
		if (agreement instanceof Integer) {
			boolean agreed = PopinfoPrefs.getInt(context, "popinfo_agreement_location") > 0;
			PopinfoPrefs.putBool(context, "popinfo_agreement_location", agreed);
			if (!agreed) {
				return true;
			}
		}
		else if (!PopinfoPrefs.getBool(context, "popinfo_agreement_location")) {
			return true;
		}

		if (AppMetaData.usesAnalytics(context)) {
			if (!PopinfoPrefs.getBool(context, "popinfo_agreement_analytics")) {
				return true;
			}
		}

		return false;
	}

	static void setEnabled(Context context, boolean enabled) {
		PopinfoPrefs.putBool(context, "popinfo_enabled", enabled);
	}

	public static void setC2dmAvailable(Context context, boolean c2dmAvailable) {
		PopinfoPrefs.putBool(context, "popinfo_c2dm_available", c2dmAvailable);
	}

	/**
	 * Needs a stored popinfo_id and a server registered id; when popinfo_c2dm_available is set,
	 * the server id must also equal the stored registration id.
	 */
	public static boolean isRegistered(Context context) {
		if (PopinfoPrefs.getString(context, "popinfo_id") == null) {
			return false;
		}
		else {
			String serverId = PopinfoPrefs.getString(context, "popinfo_server_registered_id");
			if (PopinfoPrefs.getBool(context, "popinfo_c2dm_available")) {
				return serverId != null && serverId.equals(PopinfoPrefs.getString(context, "popinfo_registration_id"));
			}
			return serverId != null;
		}
	}

	public static void setId(Context context, String id) {
		PopinfoPrefs.putString(context, "popinfo_id", id);
	}

	public static void setRegistrationId(Context context, String registrationId) {
		PopinfoPrefs.putString(context, "popinfo_registration_id", registrationId);
	}

	public static void setServerRegisteredId(Context context, String serverRegisteredId) {
		PopinfoPrefs.putString(context, "popinfo_server_registered_id", serverRegisteredId);
	}

	/**
	 * The stored value, or the popinfo_getinfo_interval_default string resource, is a count of
	 * minutes: "5" gives 5 * 60 * 1000 = 300000 ms. A value that is null or not a number raises
	 * NumberFormatException and falls back to 300000 ms.
	 */
	public static long getInfoIntervalMillis(Context context) {
		String defVal = AppUtils.getStringResource(context, "popinfo_getinfo_interval_default");
		try {
			String intervalStr = PopinfoPrefs.getStringOr(context, "popinfo_getinfo_interval", defVal);
			return Integer.parseInt(intervalStr) * 60 * 1000;
		}
		catch (NumberFormatException e) {
			return 300000L;
		}
	}

	public static void setGetInfoAlarmTime(Context context, long time) {
		PopinfoPrefs.putLong(context, "popinfo_getinfo_alarm_time", time);
	}

	static void setLocationEnabled(Context context, boolean enabled) {
		PopinfoPrefs.putBool(context, "popinfo_location_enabled", enabled);
	}

	/**
	 * Same minute-to-millisecond conversion as getInfoIntervalMillis, using the location interval
	 * key and its default resource, returned as an int.
	 */
	public static int getLocationIntervalMillis(Context context) {
		String defVal = AppUtils.getStringResource(context, "popinfo_location_interval_default");
		try {
			String intervalStr = PopinfoPrefs.getStringOr(context, "popinfo_location_interval", defVal);
			return Integer.parseInt(intervalStr) * 60 * 1000;
		}
		catch (NumberFormatException e) {
			return 300000;
		}
	}

	public static void setLocationAlarmTime(Context context, long time) {
		PopinfoPrefs.putLong(context, "popinfo_location_alarm_time", time);
	}

	public static void setLocationRequestTime(Context context, long time) {
		PopinfoPrefs.putLong(context, "popinfo_location_request_time", time);
	}

	public static void setMessagesReceived(Context context, boolean received) {
		PopinfoPrefs.putBool(context, "popinfo_messages_received", received);
	}
}
