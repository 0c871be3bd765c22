/*
 * Answers the SDK's configuration questions from the application's manifest meta-data, which is
 * read through PackageManager once and kept in a static Bundle. Plain getters return raw values,
 * while the feature flags add defaults: popup, event tracking, polling and init-agreement skipping
 * default to true, and analytics, GPS and Wi-Fi default to false. Location sources come either
 * from the comma-separated POPINFO_LOCATION_SOURCES list, which takes priority, or from older
 * single boolean keys. Each per-source answer is written back into the cached bundle.
 */
package jp.quavalor.popinfo.sdk.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

public final class AppMetaData {
	/**
	 * Shared by every method; after the first load, the Context passed to later calls no longer
	 * affects which data is returned.
	 */
	private static Bundle metaDataCache = null;

	/**
	 * Missing meta-data or a failed package lookup both yield an empty Bundle, so callers always
	 * get a non-null bundle and just see absent keys.
	 */
	private static Bundle loadMetaData(Context context) {
		try {
			if (metaDataCache == null) {
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
						context.getPackageName(), PackageManager.GET_META_DATA);
				if (ai.metaData == null) {
					metaDataCache = new Bundle();
				}
				else {
					metaDataCache = ai.metaData;
				}
			}
		}
		catch (PackageManager.NameNotFoundException e) {
			metaDataCache = new Bundle();
		}

		return metaDataCache;
	}

	public static boolean hasMetaData(Context context, String key) {
		return loadMetaData(context).containsKey(key);
	}

	public static boolean getMetaBoolean(Context context, String key) {
		return loadMetaData(context).getBoolean(key);
	}

	public static String getMetaString(Context context, String key) {
		return loadMetaData(context).getString(key);
	}

	/**
	 * Strips the known prefix: "project:12345" becomes "12345" (8 characters removed) and
	 * "c2dm:abc" becomes "abc" (5 removed). An absent key, a non-string value or any other prefix
	 * logs an error and returns null.
	 */
	public static String getSenderId(Context context) {
		Bundle bundle = loadMetaData(context);
		if (!bundle.containsKey("POPINFO_SENDER_ID")) {
			PLog.e("Meta-data POPINFO_SENDER_ID is not defined");
			return null;
		}

		String senderId = bundle.getString("POPINFO_SENDER_ID");
		if (senderId != null) {
			if (senderId.startsWith("project:")) {
				return senderId.substring(8);
			}
			else if (senderId.startsWith("c2dm:")) {
				return senderId.substring(5);
			}
		}

		PLog.e("Meta-data POPINFO_SENDER_ID must start with \"project:\"");
		return null;
	}

	public static boolean skipInitAgreement(Context context) {
		return loadMetaData(context).getBoolean("POPINFO_SKIP_INIT_AGREEMENT", true);
	}

	public static boolean usesPopup(Context context) {
		return loadMetaData(context).getBoolean("POPINFO_USES_POPUP", true);
	}

	public static boolean usesEventTracking(Context context) {
		return loadMetaData(context).getBoolean("POPINFO_USES_EVENT_TRACKING", true);
	}

	public static boolean usesPollingMode(Context context) {
		return loadMetaData(context).getBoolean("POPINFO_USES_POLLING_MODE", true);
	}

	public static boolean usesAnyLocationSource(Context context) {
		return usesGpsSource(context) || usesWifiSource(context) || usesBeaconSource(context);
	}

	public static boolean usesGpsSource(Context context) {
		Bundle b = loadMetaData(context);
		if (b.containsKey("POPINFO_LOCATION_SOURCES")) {
			return isLocationSourceEnabled(context, "GPS");
		}
		else if (b.containsKey("POPINFO_USES_LOCATION")) {
			return b.getBoolean("POPINFO_USES_LOCATION");
		}

		return false;
	}

	public static boolean usesWifiSource(Context context) {
		Bundle b = loadMetaData(context);
		if (b.containsKey("POPINFO_LOCATION_SOURCES")) {
			return isLocationSourceEnabled(context, "Wi-Fi");
		}
		return b.getBoolean("POPINFO_USES_WIFI");
	}

	public static boolean usesBeaconSource(Context context) {
		return isLocationSourceEnabled(context, "BLU300") || isLocationSourceEnabled(context, "iBeacon");
	}

	public static boolean usesBlu300(Context context) {
		return isLocationSourceEnabled(context, "BLU300");
	}

	public static boolean usesIBeacon(Context context) {
		return isLocationSourceEnabled(context, "iBeacon");
	}

	/**
	 * Results are cached under POPINFO_LOCATION_SOURCES_<source>, for example
	 * POPINFO_LOCATION_SOURCES_GPS. With the list "GPS,iBeacon", GPS and iBeacon answer true and
	 * Wi-Fi and BLU300 answer false. Matching is exact, so a space after a comma stops that entry
	 * from matching.
	 */
	private static boolean isLocationSourceEnabled(Context context, String source) {
		final String KEY = "POPINFO_LOCATION_SOURCES";
		Bundle b = loadMetaData(context);

		String key = KEY + '_' + source;
		if (b.containsKey(key)) {
			return b.getBoolean(key);
		}

		// Parse the comma-separated source list and cache the result under the per-source key
		String modeString = b.getString(KEY);

		if (modeString != null) {
			for (String mode : TextUtils.split(modeString, ",")) {
				if (mode.equals(source)) {
					b.putBoolean(key, true);
					return true;
				}
			}
		}

		b.putBoolean(key, false);
		return false;
	}

	public static boolean usesAnalytics(Context context) {
		return getMetaBoolean(context, "POPINFO_USES_ANALYTICS");
	}
}
