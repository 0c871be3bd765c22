/*
 * Schedules and cancels wake-up alarms on the elapsed-realtime clock, each of which starts
 * PopinfoService with a given action. setAlarm picks the most exact AlarmManager call the API
 * level allows. setRepeatingAlarm keeps each action on a fixed grid anchored at the last time it
 * set, held in a process-wide map. setIntervalAlarm places a device at a stable phase within the
 * interval, derived from the stored ID. Every PendingIntent comes from createPendingIntent, so
 * cancelAlarm, or a later set for the same action, replaces the earlier alarm.
 */
package jp.quavalor.popinfo.sdk.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.concurrent.ConcurrentHashMap;

import jp.quavalor.popinfo.sdk.PopinfoService;

/**
 * AlarmManagerの各種設定を行うためのユーティリティクラス。
 */
public final class AlarmUtils {

	/** 最後のアラーム設定時間をactionごとに保存しておくマップ */
	private static ConcurrentHashMap<String, Long> lastAlarmTimes = new ConcurrentHashMap<>();

	/**
	 * 指定actionのアラーム設定をキャンセルする。
	 *
	 * @param context コンテキスト
	 * @param action intentに設定するアクション
	 */
	public static void cancelAlarm(final Context context, final String action) {
		final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Matches the alarm set by setAlarm because createPendingIntent rebuilds the same intent
		// for the action.
		alarmManager.cancel(createPendingIntent(context, action));

		PLog.i("<ALARM> Alarm Cancelled: action=" + action);
	}

	/**
	 * AlarmManagerに登録するPendingIntentを生成する。
	 *
	 * @param context コンテキスト
	 * @param action intentに設定するアクション
	 * @return 生成したPendingIntent
	 */
	private static PendingIntent createPendingIntent(Context context, String action) {
		Intent intent = new Intent(context, PopinfoService.class);
		intent.setAction(action);
		// Request code and flags are fixed, so alarms differ only by action, and setting an action
		// again replaces its alarm.
		return PendingIntent.getService(context, 0, intent, 0);
	}

	/**
	 * タイミング指定でアラーム設定する。
	 *
	 * @param context コンテキスト
	 * @param realtime アラームを設定する時刻 (SystemClock.elapsedRealtimeを基準)
	 * @param action intentに設定するアクション
	 */
	public static void setAlarm(Context context, long realtime, String action) {
		// For the debug log only, the elapsed-realtime target is turned into wall-clock time by
		// adding its distance from now to currentTimeMillis.
		if (PLog.isDebugSdk(context)) {
			SimpleDateFormat    simpleDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			PLog.i("<ALARM> NextAlarm Set: action=" + action + " "
					+ simpleDate.format(System.currentTimeMillis()
					+ (realtime - SystemClock.elapsedRealtime())));
		}

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = createPendingIntent(context, action);
		// setExactAndAllowWhileIdle lets the alarm fire in Doze; from API 19 plain set() is
		// inexact.
		if (AppUtils.isAtLeastMarshmallow()) {
			alarmManager.setExactAndAllowWhileIdle(
					AlarmManager.ELAPSED_REALTIME_WAKEUP,
					realtime,
					pendingIntent);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, realtime, pendingIntent);
		}
		else {
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, realtime, pendingIntent);
		}
	}

	/**
	 * 繰り返しアラームを設定する。
	 * アラームの繰り返し間隔は一定に固定される。
	 *
	 * @param context コンテキスト
	 * @param interval アラームの繰り返し間隔(msec)
	 * @param action intentに設定するアクション
	 */
	public static void setRepeatingAlarm(Context context, long interval, String action) {
		// A first call for an action anchors the grid at 0. When the last point is still ahead,
		// for example last 180000 and now 170000, next stays 180000, so calling again before it
		// fires sets the same time instead of pushing it back.
		final long last = lastAlarmTimes.containsKey(action) ? lastAlarmTimes.get(action) : 0L;
		final long now = SystemClock.elapsedRealtime();
		long next = last;
		if (next < now) {
			// Moves to the first grid point strictly after now. For example, last 0, now 150000,
			// interval 60000 gives count 3 and next 180000. interval must be positive.
			long count = (now - next) / interval + 1;
			next += count * interval;
		}

		setAlarm(context, next, action);
		// The chosen time is stored so the next call for this action continues from the same grid;
		// the map lives for the process.
		lastAlarmTimes.put(action, next);
	}

	/**
	 * 端末ごとに決まるオフセットの時刻でアラームをセットする。
	 *
	 * @param context コンテキスト
	 * @param interval アラームの繰り返し間隔(msec)
	 * @param action intentに設定するアクション
	 */
	public static void setIntervalAlarm(Context context, long interval, String action) {
		// Unlike setRepeatingAlarm, this records nothing in lastAlarmTimes, so each call
		// recomputes the delay from the stored ID and the current wall-clock time.
		long next = computeInitialDelay(context, interval);

		setAlarm(context, next, action);
	}

	/**
	 * 次のアラーム発火タイミングを算出する。
	 *
	 * @param context コンテキスト
	 * @param interval アラームの繰り返し間隔(msec)
	 * @return 発火時刻 (SystemClock.elapsedRealtimeを基準)
	 */
	private static long computeInitialDelay(Context context, long interval) {
		// popinfo_idの末尾からinterval内のオフセットを決める
		long offset = -1;
		// The offset comes from the stored popinfo_id, so the same device gets the same phase on
		// every call once it has an ID.
		String popinfoId = PopinfoPrefs.getString(context, "popinfo_id");
		int len;
		if (popinfoId != null && (len = popinfoId.length()) >= 7) {
			// The last 7 hex digits (max 0xFFFFFFF) scale into 0..interval. For example, "8000000"
			// with interval 3600000 gives 1800000.
			String part = popinfoId.substring(len - 7);	// 7桁（max. 0xFFFFFFF）
			try {
				long partVal = Long.parseLong(part, 16);
				offset = partVal * interval / 0xFFFFFFF;	// 0xFFFFFFF ... maxvalue
			} catch (NumberFormatException e) {
				PLog.e(e);
			}
		}
		// A parsed negative value also falls back here. The random offset is not stable between
		// calls.
		if (offset < 0) {	// popinfoId が未設定、もしくは期待通りのフォーマットでなかった場合はランダムで設定する。
			offset = (long) (Math.random() * interval);
		}
		// Offset is a phase within wall-clock periods, and the delay lands in (0, interval]. For
		// example, phase now 1000000, offset 500000, interval 3600000 gives 3100000.
		long offsetFromPrev = offset - (System.currentTimeMillis() % interval);
		if (offsetFromPrev <= 0) {
			offsetFromPrev += interval;
		}

		return SystemClock.elapsedRealtime() + offsetFromPrev;
	}
}
