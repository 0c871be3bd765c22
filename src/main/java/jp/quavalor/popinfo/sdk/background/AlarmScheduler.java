/*
 * Arms and cancels the SDK's background alarms through AlarmUtils, each alarm named by an action
 * string. setAllAlarms is the entry point: when the active preference reads false it cancels every
 * alarm, and otherwise it calls each setter in turn. Each setter checks app meta-data, saved
 * preferences or scanner and location availability, then either arms its alarm or cancels it.
 * One-shot times computed here are on the SystemClock.elapsedRealtime clock, and the get-info and
 * location setters save a time in preferences for later calls.
 */
package jp.quavalor.popinfo.sdk.background;

import android.content.Context;
import android.location.LocationManager;
import android.os.SystemClock;

import jp.quavalor.popinfo.sdk.bluetooth.BluetoothManager;
import jp.quavalor.popinfo.sdk.bluetooth.LocationChecker;
import jp.quavalor.popinfo.sdk.bluetooth.WifiScanner;
import jp.quavalor.popinfo.sdk.common.AlarmUtils;
import jp.quavalor.popinfo.sdk.common.AppMetaData;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.event.EventTracker;

public final class AlarmScheduler {
	public static void setAllAlarms(Context context) {
		// When the flag reads false, every alarm armed earlier is cancelled and none is rearmed.
		if (!PopinfoPrefs.getBoolOrTrue(context, "popinfo_active")) {
			// SDKの有効化設定がOFFのときは全アラームをOFF
			cancelAllAlarms(context);
			return;
		}

		// Runs first on each call, so every setAllAlarms pushes this one-shot check a full hour
		// further out.
		setAlarmStatusCheck(context);
		setDailyAlarm(context);
		setCheckUpdateStatusAlarm(context);
		setEventSendAlarm(context);

		// アプリ生存確認: 保存済みの時刻があればその時刻にセット
		long msAlarmAt = PopinfoPrefs.getLong(context, "popinfo_next_app_alive");
		// A positive saved time arms a one-shot alarm at that time. Zero or a negative value falls
		// back to a repeating alarm with the fixed interval.
		if (msAlarmAt <= 0L)
			AlarmUtils.setRepeatingAlarm(context, 828000000L,
					"jp.quavalor.popinfo.sdk.action.ACTION_CHECK_APP_ALIVE");
		else
			AlarmUtils.setAlarm(context, msAlarmAt, "jp.quavalor.popinfo.sdk.action.ACTION_CHECK_APP_ALIVE");

		setCheckUserStatusAlarm(context);
		setGetInfoAlarm(context);
		// The saved location time is passed back in, and setLocationAlarm saves it again only when
		// it is not negative.
		setLocationAlarm(context,
				PopinfoPrefs.getLong(context, "popinfo_location_alarm_time"));
		setTriggerListAlarm(context);
		setWhitelistAlarm(context);
		setWifiScanAlarm(context);
		setBluetoothScanAlarm(context);
	}

	/**
	 * Covers every action setAllAlarms can arm, plus the SDK-version action. Each string must stay
	 * identical to the one its setter uses, or the matching alarm stays armed.
	 */
	public static void cancelAllAlarms(Context context) {
		AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.TRIGGER_LIST");
		AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.WHITELIST");
		AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.WIFI_SCAN");
		AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.BLUETOOTH_SCAN");
		AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.DAILY_ALARM");
		AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.EVENT_SEND");
		AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.CHECK_USER_STATUS");
		AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.ACTION_SEND_SDK_VERSION_CHANGED");

		AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.intent.LOCATION_ALARM");
		AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.intent.GET_INFO_ALARM");
		AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.ACTION_CHECK_ALARM_STATAUS");
		AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.ACTION_CHECK_APP_ALIVE");

		AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.CHECK_UPDATE_STATUS");
	}

	public static void setTriggerListAlarm(Context context) {
		// Armed every 30 minutes when Wi-Fi or beacon sources are in use. This setter has no
		// cancel branch; only cancelAllAlarms removes the alarm.
		if (AppMetaData.usesWifiSource(context)
				|| AppMetaData.usesBeaconSource(context)) {
			//Wi-Fi/Bluetooth通信状態変化のトリガーの更新(30分)
			AlarmUtils.setRepeatingAlarm(context, 1800000L,
					"jp.quavalor.popinfo.sdk.action.TRIGGER_LIST");
		}
	}

	public static void setWhitelistAlarm(Context context) {
		boolean wifiScanAllowed = WifiScanner.isScanAllowed(context);
		boolean btScanAvailable = BluetoothManager.isScanAvailable(context);
		// The whitelist is refreshed when either scanner can run, and is cancelled only when both
		// are unavailable.
		if (!wifiScanAllowed && !btScanAvailable) {
			AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.WHITELIST");
			return;
		}

		//3時間
		long msInterval = 10800000L;

		AlarmUtils.setRepeatingAlarm(context, msInterval, "jp.quavalor.popinfo.sdk.action.WHITELIST");
	}

	public static void setWifiScanAlarm(Context context) {
		// Uses the scanner's own period, and cancels the alarm once scanning is no longer allowed.
		if (WifiScanner.isScanAllowed(context)) {
			AlarmUtils.setIntervalAlarm(context, WifiScanner.getScanIntervalMillis(),
					"jp.quavalor.popinfo.sdk.action.WIFI_SCAN");
		} else {
			AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.WIFI_SCAN");
		}
	}

	public static void setBluetoothScanAlarm(Context context) {
		PLog.d("<BLT_DBG> setBluetoothScanAlarm()");
		if (BluetoothManager.isScanAvailable(context)) {
			PLog.i("<BLT_DBG> setBluetoothScanAlarm: Set Bluetooth scan alarm.");
			AlarmUtils.setIntervalAlarm(context,
					BluetoothManager.getScanIntervalMillis(context),
					"jp.quavalor.popinfo.sdk.action.BLUETOOTH_SCAN");
		} else {
			PLog.i("<BLT_DBG> setBluetoothScanAlarm: Cancel Bluetooth scan alarm.");
			AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.BLUETOOTH_SCAN");
		}
	}

	/**
	 * Arms the alarm at an absolute elapsedRealtime time when location is available, and cancels
	 * it otherwise.
	 */
	public static void setLocationAlarm(Context context, long triggerAtTime) {
		if (LocationChecker.isLocationAvailable(context)) {
			AlarmUtils.setAlarm(context, triggerAtTime, "jp.quavalor.popinfo.sdk.intent.LOCATION_ALARM");

			if (triggerAtTime >= 0L)
				PopinfoPrefs.setLocationAlarmTime(context, triggerAtTime);
		} else {
			AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.intent.LOCATION_ALARM");
		}
	}

	public static void setRandomizedLocationAlarm(Context context) {
		long msBaseInterval = PopinfoPrefs.getLocationIntervalMillis(context);
		// Adds 1000 to just under 5000 ms of jitter. For example, random 0.5 gives 3000 ms, so a
		// 600000 ms base interval fires 603000 ms from now.
		int msRandomized = (int)((1.0 + 4.0 * Math.random()) * 1000.0);
		long msGetLocationAt = SystemClock.elapsedRealtime() + msBaseInterval + msRandomized;

		setLocationAlarm(context, msGetLocationAt);
	}

	public static void setGetInfoAlarm(Context context) {
		// Polling is used only in polling mode, with no push channel available, with delivery
		// enabled and with the device registered; any other case cancels the alarm.
		if (!AppMetaData.usesPollingMode(context)
				|| PopinfoPrefs.getBool(context, "popinfo_c2dm_available")
				|| !PopinfoPrefs.getBool(context, "popinfo_enabled")
				|| !PopinfoPrefs.isRegistered(context)) {
			AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.intent.GET_INFO_ALARM");
			return;
		}

		long msInterval = PopinfoPrefs.getInfoIntervalMillis(context);
		// The alarm is armed at the time saved by the previous call, and now plus the interval is
		// saved for the next call. For example, at elapsedRealtime 10000000 with a 3600000
		// interval, 13600000 is saved.
		long msTimeAtZeroPeriods = PopinfoPrefs.getLong(context, "popinfo_getinfo_alarm_time");
		PopinfoPrefs.setGetInfoAlarmTime(context, SystemClock.elapsedRealtime() + msInterval);

		AlarmUtils.setAlarm(context, msTimeAtZeroPeriods, "jp.quavalor.popinfo.sdk.intent.GET_INFO_ALARM");
	}

	public static void setDailyAlarm(Context context) {
		//23時間
		long msInterval = 82800000L;

		AlarmUtils.setRepeatingAlarm(context, msInterval, "jp.quavalor.popinfo.sdk.action.DAILY_ALARM");
	}

	public static void setEventSendAlarm(Context context) {
		// Events are sent hourly only while tracking is on.
		if (!EventTracker.isTrackingEnabled(context)) {
			AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.EVENT_SEND");
			return;
		}

		//1時間
		long msInterval = 3600000L;

		AlarmUtils.setRepeatingAlarm(context, msInterval, "jp.quavalor.popinfo.sdk.action.EVENT_SEND");
	}

	public static void setCheckUserStatusAlarm(Context context) {
		//6日17時間
		long msInterval = 579600000L;

		AlarmUtils.setRepeatingAlarm(context, msInterval,
				"jp.quavalor.popinfo.sdk.action.CHECK_USER_STATUS");
	}

	public static void setCheckUpdateStatusAlarm(Context context) {
		// The && binds tighter than ||, so the alarm is cancelled when no location source is used,
		// when location is off, or when both GPS and network are disallowed. One allowed provider
		// is enough to keep the 3-minute alarm.
		if (!AppMetaData.usesAnyLocationSource(context)
				|| !PopinfoPrefs.getBool(context, "popinfo_location_enabled")
				|| !LocationChecker.isLocationModeAllowed(context, LocationManager.GPS_PROVIDER)
				&& !LocationChecker.isLocationModeAllowed(context, LocationManager.NETWORK_PROVIDER)) {
			AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.CHECK_UPDATE_STATUS");
			return;
		}

		//3分
		long msInterval = 180000L;

		AlarmUtils.setRepeatingAlarm(context, msInterval,
				"jp.quavalor.popinfo.sdk.action.CHECK_UPDATE_STATUS");
	}

	public static void setAlarmStatusCheck(Context context) {
		//1時間
		long msDelay = 3600000L;
		// A one-shot alarm one hour after now; re-arming it replaces the earlier time.
		long msTriggerAt = SystemClock.elapsedRealtime() + msDelay;

		AlarmUtils.setAlarm(context, msTriggerAt,
				"jp.quavalor.popinfo.sdk.action.ACTION_CHECK_ALARM_STATAUS");
	}
}
