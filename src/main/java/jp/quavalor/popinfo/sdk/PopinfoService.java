/*
 * Runs the SDK's background work as an IntentService: each incoming intent's action is matched in
 * onHandleIntent and routed to one handler, while a shared partial wake lock keeps the CPU awake
 * for the duration. Most alarm handlers reschedule their own alarm first and then do the work, so
 * a failure later in the handler does not break the alarm chain. Location lookups are the
 * exception to synchronous handling: they run on a separate HandlerThread, end in a LocationFinder
 * callback, and may broadcast a hashed SYNCHRONIZE intent that other packages on the device check
 * in onSynchronize before starting their own lookup. Push registration responses, polled messages
 * and widget updates share preference keys such as popinfo_enabled, popinfo_registration_id and
 * popinfo_id.
 */
package jp.quavalor.popinfo.sdk;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.quavalor.popinfo.sdk.api.LocationUpsertApiRequest;
import jp.quavalor.popinfo.sdk.api.TriggerListApiRequest;
import jp.quavalor.popinfo.sdk.api.UsersTimestampApiRequest;
import jp.quavalor.popinfo.sdk.api.WhitelistApiRequest;
import jp.quavalor.popinfo.sdk.background.AppStatusChecker;
import jp.quavalor.popinfo.sdk.background.MessageQueries;
import jp.quavalor.popinfo.sdk.background.UserManager;
import jp.quavalor.popinfo.sdk.bluetooth.BluetoothManager;
import jp.quavalor.popinfo.sdk.bluetooth.LocationChecker;
import jp.quavalor.popinfo.sdk.bluetooth.LocationFinder;
import jp.quavalor.popinfo.sdk.bluetooth.TriggerDatabase;
import jp.quavalor.popinfo.sdk.bluetooth.TriggerListUpdater;
import jp.quavalor.popinfo.sdk.bluetooth.WifiScanner;
import jp.quavalor.popinfo.sdk.common.AlarmUtils;
import jp.quavalor.popinfo.sdk.common.AppMetaData;
import jp.quavalor.popinfo.sdk.common.AppUtils;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoCallbackDispatcher;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.background.AlarmScheduler;
import jp.quavalor.popinfo.sdk.event.EventTracker;
import jp.quavalor.popinfo.sdk.gcm.GcmHelper;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService delivers intents to onHandleIntent one at a time on a single worker thread, so the
 * handlers below never run concurrently with each other. The location callbacks and the toast
 * runnable run on other threads.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class PopinfoService extends IntentService {
	public PopinfoService() {
		// The string passed to the superclass names the worker thread.
		super("popinfo");
	}

	// Returning null means clients can only start this service with intents and cannot bind to it.
	@Override
	public final IBinder onBind(Intent intent) {
		return null;
	}

	// These action strings are the contract with alarms, receivers and PendingIntents that start
	// this service. Changing a value breaks any sender still using the old string.
	public static final String START_ACTIVITY = "jp.quavalor.popinfo.sdk.intent.START_ACTIVITY";
	public static final String LOCATION_ALARM = "jp.quavalor.popinfo.sdk.intent.LOCATION_ALARM";
	public static final String GET_INFO_ALARM = "jp.quavalor.popinfo.sdk.intent.GET_INFO_ALARM";
	public static final String UPDATE_WIDGET = "jp.quavalor.popinfo.sdk.intent.UPDATE_WIDGET";
	public static final String TOAST = "jp.quavalor.popinfo.sdk.intent.TOAST";
	public static final String ACTION_GET_POPINFO_ID = "jp.quavalor.popinfo.sdk.action.GET_POPINFO_ID";
	public static final String ACTION_REGISTER_GCM_TOKEN = "jp.quavalor.popinfo.sdk.action.REGISTER_GCM_TOKEN";
	public static final String ACTION_DAILY_ALARM = "jp.quavalor.popinfo.sdk.action.DAILY_ALARM";
	public static final String ACTION_CHECK_USER_STATUS = "jp.quavalor.popinfo.sdk.action.CHECK_USER_STATUS";
	public static final String ACTION_SEND_USER_STATUS = "jp.quavalor.popinfo.sdk.action.SEND_USER_STATUS";
	public static final String ACTION_TRIGGER_LIST = "jp.quavalor.popinfo.sdk.action.TRIGGER_LIST";
	public static final String ACTION_WIFI_SCAN = "jp.quavalor.popinfo.sdk.action.WIFI_SCAN";
	public static final String ACTION_WIFI_SCAN_RESULTS = "jp.quavalor.popinfo.sdk.action.WIFI_SCAN_RESULTS";
	public static final String ACTION_BLUETOOTH_SCAN = "jp.quavalor.popinfo.sdk.action.BLUETOOTH_SCAN";
	public static final String ACTION_BLUETOOTH_STATE_CHANGED = "jp.quavalor.popinfo.sdk.action.ACTION_BLUETOOTH_STATE_CHANGED";
	public static final String ACTION_WHITELIST = "jp.quavalor.popinfo.sdk.action.WHITELIST";
	public static final String ACTION_EVENT_SEND = "jp.quavalor.popinfo.sdk.action.EVENT_SEND";
	public static final String ACTION_GET_TIME_STAMP = "jp.quavalor.popinfo.sdk.action.GET_TIME_STAMP";
	public static final String ACTION_SEND_API_VERSION_CHANGED = "jp.quavalor.popinfo.sdk.action.ACTION_SEND_SDK_VERSION_CHANGED";
	public static final String ACTION_CHECK_ALARM_STATAUS = "jp.quavalor.popinfo.sdk.action.ACTION_CHECK_ALARM_STATAUS";
	public static final String ACTION_CHECK_APP_ALIVE = "jp.quavalor.popinfo.sdk.action.ACTION_CHECK_APP_ALIVE";
	public static final String ACTION_CHECK_UPDATE_STATUS = "jp.quavalor.popinfo.sdk.action.CHECK_UPDATE_STATUS";
	// The extra key under which START_ACTIVITY carries the nested activity Intent. onStartActivity
	// and onUpdateWidget use the same literal "activity".
	public static final String EXTRA_ACTIVITY = "activity";
	// The wake lock is created lazily the first time any intent is handled and then reused.
	// Because intents are handled one after another, each acquire is paired with exactly one
	// release before the next intent is handled.
	private static PowerManager.WakeLock wakeLock = null;
	// The class object is used as the monitor, so the lazy creation and the release both lock the
	// same object.
	private static final Object wakeLockMonitor = PopinfoService.class;

	@Override
	protected final void onHandleIntent(Intent intent) {
		PLog.d("PopinfoService.onHandleIntent()");
		PLog.i("Intent: " + intent.getAction());
		// Extras are dumped only when debug logging is enabled for the SDK, because reading every
		// extra is only useful for diagnosis.
		if (PLog.isDebugSdk(this) && intent.getExtras() != null) {
			for (String key : intent.getExtras().keySet()) {
				PLog.v(key + ": " + intent.getExtras().get(key));
			}
		}

		// The check and the creation are done under the monitor so that only one lock object is
		// ever created.
		synchronized (wakeLockMonitor) {
			if (wakeLock == null) {
				PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						"PopinfoService");
			}
		}

		// The lock is acquired before dispatching, and the finally block releases it even if a
		// handler throws. Without it the device could sleep partway through network or database
		// work.
		wakeLock.acquire();
		try {
			if (intent.getAction().equals("jp.quavalor.popinfo.sdk.intent.COMPLETE_CHECK")) {
				onCompleteCheck(this);
			} else if (intent.getAction().equals("jp.quavalor.popinfo.sdk.intent.CHECK\uff3fGCM_TOKEN")) {
				onCheckGCMToken(this);
			} else if (intent.getAction().equals(START_ACTIVITY)) {
				onStartActivity(this, intent);
			} else if (intent.getAction().equals(LOCATION_ALARM)) {
				onLocationAlarm(this, intent);
			} else if (intent.getAction().equals("jp.quavalor.popinfo.sdk.intent.GET_INFO")) {
				onGetInfo(this);
			} else if (intent.getAction().equals(GET_INFO_ALARM)) {
				onGetInfoAlarm(this);
			} else if (intent.getAction().equals(UPDATE_WIDGET)) {
				onUpdateWidget(this, intent);
			} else if (intent.getAction().equals(ACTION_REGISTER_GCM_TOKEN)) {
				onRegisterGCMToken(this, intent);
			} else if (intent.getAction().equals(ACTION_GET_POPINFO_ID)) {
				onGetPopinfoId(this, intent);
			} else if (intent.getAction().equals(TOAST)) {
				onToast(this, intent);
		} else if(intent.getAction().equals("jp.quavalor.popinfo.sdk.intent.SYNCHRONIZE")){
				onSynchronize(this, intent);
			} else if (intent.getAction().equals(ACTION_WIFI_SCAN)) {
				onWifiScanAlarm(this);
			} else if (intent.getAction().equals(ACTION_WIFI_SCAN_RESULTS)) {
				// Scan results are handed straight to WifiScanner, with no alarm bookkeeping here.
				WifiScanner.scanAndCollect(this);
			} else if (intent.getAction().equals(ACTION_DAILY_ALARM)) {
				onDailyAlarm(this, intent);
			} else if (intent.getAction().equals(ACTION_TRIGGER_LIST)) {
				onTriggerListAlarm(this, intent);
			} else if (intent.getAction().equals(ACTION_BLUETOOTH_SCAN)) {
				onBluetoothScanAlarm(this, intent);
			} else if (intent.getAction().equals(ACTION_CHECK_USER_STATUS)) {
				onCheckUserStatus(this, intent);
			} else if (intent.getAction().equals(ACTION_SEND_USER_STATUS)){
				onSendUserStatus(this, intent);
			} else if (intent.getAction().equals(ACTION_SEND_API_VERSION_CHANGED)) {
				onSendApiVersionChanged(this, intent);
			} else if (intent.getAction().equals(ACTION_BLUETOOTH_STATE_CHANGED)) {
				onBluetoothStateChanged(this, intent);
			} else if (intent.getAction().equals(ACTION_CHECK_ALARM_STATAUS)) {
				onCheckAlarmStats(this, intent);
			} else if (intent.getAction().equals(ACTION_CHECK_APP_ALIVE)) {
				onCheckAppAlive(this, intent);
			} else if (intent.getAction().equals(ACTION_CHECK_UPDATE_STATUS)) {
				onCheckUpdateStatus(this, intent);
			} else if (intent.getAction().equals(ACTION_GET_TIME_STAMP)) {
				onGetUsersTimestamp();
			} else if (intent.getAction().equals(ACTION_WHITELIST)) {
				onWhitelistAlarm(this, intent);
			} else if (intent.getAction().equals(ACTION_EVENT_SEND)) {
				onEventSendAlarm(this, intent);
			} else {
				// Any action not listed above, including the push registration and receive
				// actions, is passed to onOtherAction. Actions it does not recognise are silently
				// ignored.
				onOtherAction(this, intent);
			}
		} finally {
			// The release runs under the same monitor as the creation. The null check covers the
			// case where creating the lock failed before acquire.
			synchronized (wakeLockMonitor) {
				if (wakeLock != null) {
					wakeLock.release();
				}
			}
		}
	}

	// Starts SDK processing, fetching messages first when push is usable. If push is enabled but
	// no registration id is stored yet, isGcmAvailable is called only for its side effects,
	// because its result is ignored here.
	private void onCompleteCheck(Context context) {
		PLog.d("PopinfoService.onCompleteCheck()");

		boolean enabled = PopinfoPrefs.getBool(context,"popinfo_enabled");

		if(enabled) {
			String registrationId = PopinfoPrefs.getString(context,
					"popinfo_registration_id");
			if (registrationId == null) {
				GcmHelper.isGcmAvailable(context);
			}
		}

		// Messages are fetched only when push is available, the SDK is enabled and the device is
		// registered. Popinfo.start runs in every case.
		if (PopinfoPrefs.getBool(context,"popinfo_c2dm_available") && PopinfoPrefs.getBool(context,"popinfo_enabled") &&
			PopinfoPrefs.isRegistered(context)) {
			MessageQueries.getInfoList(context);
		}
		Popinfo.start(context);
	}

	private void onCheckGCMToken(Context context) {
		PLog.d("PopinfoService.onCheckGCMToken()");
		AppUtils.sendPushEnabledCheck(context);

	}

	// Launches the message activity carried in the "activity" extra, then records a push-open
	// event. The nested intent is used only if it resolves to this package's configured message
	// activity; any other target is logged and dropped.
	@SuppressWarnings("deprecation")
	private void onStartActivity(Context context, Intent intent) {
		PLog.d("PopinfoService.onStartActivity()");

		String messageId;
		String messageType;

		Parcelable extra = intent.getParcelableExtra("activity");
		if (extra == null || !(extra instanceof Intent)) {
			PLog.e("Activity intent is null or not an instance of Intent");
			return;
		}
		Intent activity = (Intent) extra;

		Class<?> messageActivity = PopinfoCallbackDispatcher.getMessageActivity(context);
		// resolveActivity asks the package manager which component would handle the intent. For an
		// implicit intent this is the component Android would pick, and null means nothing
		// matches.
		ComponentName target = activity.resolveActivity(getPackageManager());
		if (messageActivity == null || target == null
				|| !getPackageName().equals(target.getPackageName())
				|| !messageActivity.getName().equals(target.getClassName())) {
			PLog.e("Activity intent does not target the message activity");
			return;
		}
		// Pinning the resolved component makes the launch explicit, so it starts exactly the
		// component that was checked above.
		activity.setComponent(target);
		// All URI grant flags are cleared, so starting the activity passes on no URI read, write,
		// persistable or prefix permission grants.
		activity.setFlags(activity.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
				| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
				| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));

		// The app callback decides whether the SDK starts the activity itself.
		// FLAG_ACTIVITY_NEW_TASK is required because a Service context has no task of its own.
		if (PopinfoCallbackDispatcher.handleInfoTap(context, activity)) {
			activity.setFlags(activity.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(activity);
		}


		// The event is tracked whether or not the activity was started. src "_notification" is
		// logged as "notification", "_widget" returns with no event, and any other value is logged
		// with a null src.
		messageId = activity.getStringExtra("id");
		messageType = activity.getStringExtra("src");
		if (messageId != null && messageType != null) {
			String src = null;
			if (messageType.equals("_notification")) {
				src = "notification";
			} else if (messageType.equals("_widget")) {
				return;
			}
			List<PopinfoEventItem> items = new ArrayList<>();
			items.add(new PopinfoEventItem("id", messageId));
			items.add(new PopinfoEventItem("src", src));
			EventTracker.addEvent(context, "_S.push.open", EventTracker.makeEventValues(items));
		}
	}

	// Handles the periodic location alarm by starting a location lookup whose result is sent to
	// the server. It returns before any callback runs, and the callbacks schedule the next alarm.
	private void onLocationAlarm(final Context context, final Intent intent) {
		PLog.i("<ALARM> Alarm Fire: " + LOCATION_ALARM);
		// The next randomized alarm is set before any early return, so throttled or skipped runs
		// still keep the alarm chain alive.
		AlarmScheduler.setRandomizedLocationAlarm(context);
		PLog.d("<GPS_DBG> PopinfoService.onLocationAlarm()");

		// 位置情報取得が無駄な場合はキャンセル
		if (!LocationChecker.isLocationAvailable(context)) {
			PLog.d("<GPS_DBG> LocationAlarm Cancelled");
			// The alarm is cancelled rather than rescheduled when location is unavailable. It has
			// to be set again from elsewhere.
			AlarmUtils.cancelAlarm(context, LOCATION_ALARM);
			return;
		}

		final long now = SystemClock.elapsedRealtime();
		final long sinceLastRequest = now - PopinfoPrefs.getLong(context,"popinfo_location_request_time");
		// Requests are throttled to one per 60 s of elapsed realtime. The time is stored before
		// the lookup starts, so a failed lookup still counts. A time stored before a restart is
		// later than now and holds nothing back.
		if (sinceLastRequest >= 0 && sinceLastRequest < 60 * 1000L) {
			PLog.d("<GPS_DBG> Ignoring location request (invoked too many times in a minute)");
			return;
		}

		PopinfoPrefs.setLocationRequestTime(context,now);
		// synchronize is true only for lookups started by onSynchronize. It makes the finder
		// single-shot and suppresses the rebroadcast below, so two apps cannot keep triggering
		// each other.
		final boolean synchronize = intent.getBooleanExtra("synchronize", false);

		final LocationFinder locationFinder = LocationFinder.create(context,
				new LocationFinder.LocationCallback() {
					@Override
					public void onReceiveLocation(LocationFinder locationFinder, Location currentLocation,
												  boolean isFinal) {
						// Only final results are handled. The looper and wake lock are left
						// for a later callback.
						if (!isFinal) {
							return;
						}
						PLog.i("<GPS_DBG> Location received (provider: "
								+ currentLocation.getProvider() +  ", synchronizing: " + synchronize + ")");
						try {
							long time = -1L;
							// The location is compared as a plain "latitude,longitude" string, for
							// example "35.68,139.76". Only an exact match with the stored value
							// counts as unchanged.
							String localLocation =
									String.valueOf(currentLocation.getLatitude()) + ","
											+ currentLocation.getLongitude();
							String kvsLocation = PopinfoPrefs.getString(context, "popinfo_last_location");
							if (localLocation.equals(kvsLocation)) {
								PLog.d("<GPS_DBG> Location has not changed");
								final long now = SystemClock.elapsedRealtime();
								long locationIntervalMillis = PopinfoPrefs.getLocationIntervalMillis(context);
								// When the location is unchanged, the alarm is only pushed later,
								// never earlier. Example: now 1,000,000, interval 600,000 and
								// stored alarm 1,300,000 give 1,600,000 > 1,300,000, so the alarm
								// moves to 1,600,000.
								if (now + locationIntervalMillis > PopinfoPrefs.getLong(context,
										"popinfo_location_alarm_time")) {
									AlarmScheduler.setLocationAlarm(
											context, now + locationIntervalMillis);
								}
								return;
							}

							PopinfoCallbackDispatcher.dispatchUpdateLocation(context, currentLocation);

							try {
								LocationUpsertApiRequest apiRequest = new LocationUpsertApiRequest(context, currentLocation);
								// The request result is multiplied by 1000 below, so it is treated
								// as seconds. On an IO or JSON failure time stays -1 and becomes
								// -1000, so the location is not stored and the same position is
								// sent again next time.
								time = (long) apiRequest.execute();
							} catch (IOException | JSONException e) {
								PLog.e(e);
							}
							time *= 1000L;
							if (time >= 0L) {
								PopinfoPrefs.putString(context, "popinfo_last_location", localLocation);
							}

							final long now = SystemClock.elapsedRealtime();
							long locationIntervalMillis = PopinfoPrefs.getLocationIntervalMillis(context);
							// The next alarm is at least one location interval away. Example: a
							// result of 900 becomes 900,000 ms and beats an interval of 600,000,
							// while a failure's -1000 falls back to 600,000.
							time = Math.max(time, locationIntervalMillis);
							AlarmScheduler.setLocationAlarm(context, now + time);
							if (!synchronize) {
								// The broadcast carries this package, the elapsed-realtime send
								// time and a hash of both. onSynchronize in other packages checks
								// these before starting its own single-shot lookup.
								Intent i = new Intent("jp.quavalor.popinfo.sdk.intent.SYNCHRONIZE");
								i.putExtra("package", getPackageName());
								i.putExtra("time", now);
								i.putExtra("hash", AppUtils.
										buildHashedKey(context, getPackageName(), now));
								i.putExtra("location_received", true);
								sendBroadcast(i);
							}
						} finally {
							// Every final result ends the lookup by quitting the calling thread's
							// looper and releasing the finder wake lock acquired before the lookup
							// began.
							Looper.myLooper().quit();
							LocationFinder.releaseWakeLock();
						}
					}

					@Override
					public void onTimeout(LocationFinder locationFinder) {
						PLog.i("<GPS_DBG> Location timeout (synchronizing: " + synchronize + ")");

						try {
							long alarmTime = PopinfoPrefs.getLong(context,"popinfo_location_alarm_time");
							final long now = SystemClock.elapsedRealtime();
							if (alarmTime < now) {

								long locationIntervalMillis = PopinfoPrefs.getLocationIntervalMillis(context);
								AlarmScheduler.setLocationAlarm(
										context, now + locationIntervalMillis);
								Intent i = new Intent("jp.quavalor.popinfo.sdk.intent.SYNCHRONIZE");
								i.putExtra("package", getPackageName());
								i.putExtra("time", now);
								i.putExtra("hash", AppUtils.
										buildHashedKey(context, getPackageName(), now));
								i.putExtra("location_timeout", true);
								sendBroadcast(i);
							}
						} finally {
							Looper.myLooper().quit();
							LocationFinder.releaseWakeLock();
						}
					}
				});
		// A null finder means no lookup can be made, so the alarm chain is stopped.
		if (locationFinder == null) {
			AlarmUtils.cancelAlarm(context, LOCATION_ALARM);
			return;
		}

		long locationIntervalMillis = PopinfoPrefs.getLocationIntervalMillis(context);
		// Cached fixes up to 15 s younger than the interval are accepted. Example: an interval of
		// 600,000 gives a max age of 585,000 ms.
		locationFinder.setMaxAgeMillis((int) (locationIntervalMillis - 15 * 1000L));
		locationFinder.setUseGps(LocationChecker.isLocationModeAllowed(context, LocationManager.GPS_PROVIDER));
		locationFinder.setUseNetwork(LocationChecker.isLocationModeAllowed(context, LocationManager.NETWORK_PROVIDER));
		locationFinder.setSingleShot(synchronize);
		locationFinder.acquireWakeLock();	/* stays until getting a location result */

		// The lookup runs on its own HandlerThread, which can outlive this onHandleIntent call.
		// The service wake lock is released when onHandleIntent returns, so the finder's own wake
		// lock keeps the device awake until a callback or the failed-start path releases it.
		HandlerThread thread = new HandlerThread("popinfo");
		thread.start();
		new Handler(thread.getLooper()).post(new Runnable() {
			@Override
			public void run() {
				// If the finder does not start, no callback will release the wake lock or quit
				// this thread's looper, so both are done here.
				if (!locationFinder.start()) {
					PLog.d("Location request not started");
					final long now = SystemClock.elapsedRealtime();
					long locationIntervalMillis = PopinfoPrefs.getLocationIntervalMillis(context);
					AlarmScheduler.setLocationAlarm(context, now + locationIntervalMillis);
					LocationFinder.releaseWakeLock();
					Looper.myLooper().quit();
				}
			}
		});
	}


	// Fetches the message list once: only while enabled and registered, and only until
	// popinfo_messages_received is set.
	private void onGetInfo(Context context) {
		PLog.d("PopinfoService.onGetInfo()");

		if (PopinfoPrefs.getBool(context,"popinfo_enabled")
			&& PopinfoPrefs.isRegistered(context)
			&& !PopinfoPrefs.getBool(context,"popinfo_messages_received")) {
			MessageQueries.getInfoList(context);
		}
	}

	// In polling mode without push, fetches the message list on each alarm and shows one message
	// as if it had arrived by push. In any other state the alarm is cancelled.
	private void onGetInfoAlarm(Context context) {
		PLog.i("<ALARM> Alarm Fire: " + GET_INFO_ALARM);
		AlarmScheduler.setGetInfoAlarm(context);
		PLog.d("PopinfoService.onGetInfoAlarm()");
		if (AppMetaData.usesPollingMode(context)) {
			if (PopinfoPrefs.getBool(context,"popinfo_enabled")
				&& PopinfoPrefs.isRegistered(context)
				&& !PopinfoPrefs.getBool(context,"popinfo_c2dm_available")
				) {
				try {
					JSONArray info = MessageQueries.getInfoList(context);
					if (info != null && info.length() > 0) {
						// The loop stops at the first "gps" entry. Other entries compete by
						// comparing their time strings, which matches chronological order only if
						// every time uses the same fixed-width format. For example "09:30" <
						// "10:15".
						JSONObject gpsObj = null, defaultObj = null;
						String defaultTime = null;
						for (int i = 0; i < info.length(); ++i) {
							JSONObject obj = info.getJSONObject(i);
							String type = obj.getString("type");
							if (type.equals("gps")) {
								gpsObj = obj;
								break;
							} else {
								String time = obj.getString("time");
								if (defaultObj == null || time.compareTo(defaultTime) > 0) {
									defaultObj = obj;
									defaultTime = time;
								}
							}
						}
						// "gps"メッセージを最優先に採用する。無ければ最も新しい"gps"以外のメッセージを採用する。
						JSONObject msg = gpsObj != null ? gpsObj : defaultObj;
						// The intent mimics a push payload: the message text is Base64-encoded
						// before GcmHelper.handleMessage receives it. Any exception, including a
						// missing field, is only logged.
						Intent dummyIntent = new Intent();
						dummyIntent.putExtra("id", msg.getString("id"));
						dummyIntent.putExtra("icon", msg.getString("icon"));
						dummyIntent.putExtra("message", Base64.encodeToString(msg.getString("message").getBytes(), Base64.DEFAULT));
						GcmHelper.handleMessage(this, dummyIntent);
					}
				} catch (Exception e) {
					PLog.e(e);
				}
				// Returning here skips the cancel below, so the rescheduled alarm stays active
				// while polling applies.
				return;
			}
		}
		AlarmUtils.cancelAlarm(this, GET_INFO_ALARM);
		PLog.d("GetInfoAlarm Cancelled");
	}

	// Refreshes the widget either from the message in the extras, which is also saved, or from the
	// saved copy when no id is given. Saving happens before the widget check, so a widget added
	// later can still show the last message.
	private void onUpdateWidget(Context context, Intent intent) {
		PLog.d("PopinfoService.onUpdateWidget()");
		String id, iconUrl, message;
		String prefsValue;

		id = intent.getStringExtra("id");
		if (id != null) {
			iconUrl = intent.getStringExtra("icon");
			message = intent.getStringExtra("message");
			message = AppUtils.decodeBase64(message);
			// Fields are joined with tabs. A null icon URL is stored as the text "null", which is
			// why it is turned back into null when the value is read.
			prefsValue = id + "\t" + iconUrl + "\t" + message;
			PopinfoPrefs.putString(context,"popinfo_widget", prefsValue);
		} else {
			prefsValue = PopinfoPrefs.getString(context,"popinfo_widget");
			if (prefsValue == null) {
				return;
			}
			String[] array = prefsValue.split("\t");
			id = array[0];
			iconUrl = array[1];
			if (iconUrl.equals("null")) {
				iconUrl = null;
			}
			message = array[2];
		}

		ComponentName name = new ComponentName(context, PopinfoWidget.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// With no widget instances placed, there is nothing to update.
		if (manager.getAppWidgetIds(name).length == 0) {
			return;
		}

		// update widget layout
		int layout = AppUtils.getResourceId(context,"popinfo_widget", "layout");
		RemoteViews view = new RemoteViews(context.getPackageName(), layout);

		int icon = AppUtils.getResourceId(context,"icon", "id");

		// The icon falls back in order: the no-icon drawable when there is no URL, the downloaded
		// file when the download succeeds, and the error drawable otherwise.
		if (TextUtils.isEmpty(iconUrl)){
			int default_icon = AppUtils.getResourceId(context,"popinfo_no_icon", "drawable");
			view.setImageViewResource(icon, default_icon);
		}else if (AppUtils.downloadIcon(context, iconUrl)){
			File path = context.getFileStreamPath(AppUtils.sanitizeFileName(iconUrl));
			Bitmap bitmap =  BitmapFactory.decodeFile(path.getPath());
			view.setImageViewBitmap(icon, bitmap);
		}else{
			int default_icon = AppUtils.getResourceId(context,"popinfo_error_icon", "drawable");
			view.setImageViewResource(icon, default_icon);
		}

		view.setTextViewText(AppUtils.getResourceId(context,"message", "id"), message);

		// set callback to widget popup
		Class<?> popupClass = PopinfoCallbackDispatcher.getMessageActivity(context);

		Intent activityIntent = new Intent(context, popupClass);
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activityIntent.putExtra("id", id);
		activityIntent.putExtra("src", "_widget");
		Intent serviceIntent = new Intent(context, PopinfoService.class);
		serviceIntent.setAction(START_ACTIVITY);
		// The category is part of PendingIntent matching, which keeps this PendingIntent apart
		// from other START_ACTIVITY ones with request code 0. FLAG_UPDATE_CURRENT replaces its
		// extras with the newest message id.
		serviceIntent.addCategory("_widget");
		serviceIntent.putExtra("activity", activityIntent);
		PendingIntent pending = PendingIntent.getService(context, 0, serviceIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		view.setOnClickPendingIntent(
				AppUtils.getResourceId(context,"background", "id"), pending);

		manager.updateAppWidget(name, view);

	}

	// Obtains a push token if needed and sends it to the server with the user status. It does
	// nothing when the device is already registered or no sender id is configured.
	private void onRegisterGCMToken(Context context, Intent intent) {
		PLog.d("<INIT_DBG> GCM Token register Start.");
		if (PopinfoPrefs.isRegistered(context) || AppMetaData.getSenderId(context) == null) {
			PLog.d("<INIT_DBG> POPINFO_SENDER_ID does not exists in AndroidManifest.xml or GCM Token is already registerd.");
			return;
		}

		boolean gcmAvailable = GcmHelper.isGcmAvailable(context);
		if (gcmAvailable) {
			String registrationId = PopinfoPrefs.getString(context,"popinfo_registration_id");
			if (registrationId == null) {
				// With push available but no token yet, the retry interval is reset to 60 s and
				// registration is retried. The REGISTRATION result in onOtherAction starts this
				// action again once a token arrives.
				PopinfoPrefs.putInt(context, "popinfo_c2dm_retry_interval", 60 * 1000);
				GcmHelper.retryRegistration(context);
				return;
			}
		} else {
			// Without push, a random UUID is stored as the registration id so that registration
			// with the server can still go ahead.
			PopinfoPrefs.setRegistrationId(context,UUID.randomUUID().toString());
		}

		PLog.d("<INIT_DBG> GCM Token update to popinfo ID Start.");
		// Nothing is sent until a popinfo_id exists.
		if (PopinfoPrefs.getString(context,"popinfo_id") != null) {
			// The token is sent with the user status. When that fails, the retry below is
			// scheduled only while popinfo_active is true or unset.
			if (!UserManager.pushUserStatus(context)) {
				if (PopinfoPrefs.getBoolOrTrue(context,"popinfo_active")) {
					PLog.d("<INIT_DBG> GCM Token update to popinfo ID Failed.");
					String log = "GCM Token update to popinfo ID Failed.";
					PLog.toast(context, log);
					// register failed. Starting retry Alarm.
					long timeAlarmMillis = 5 * 60 * 1000L;
					long alarmTime = SystemClock.elapsedRealtime() + timeAlarmMillis;
					AlarmUtils.setAlarm(context, alarmTime, ACTION_REGISTER_GCM_TOKEN);
				}
			} else {
				PopinfoCallbackDispatcher.dispatchGotPopinfoId(context, PopinfoPrefs.getString(context,"popinfo_id"));
				PopinfoCallbackDispatcher.dispatchTokenRegistered(context, PopinfoPrefs.getString(context,"popinfo_id"));

				AppStatusChecker.checkStatus(context);
				PLog.d("<INIT_DBG> GCM Token update to popinfo ID Finished. (popinfo is available)");
				String log = "GCM Token update to popinfo ID Finished. (popinfo is available)";
				PLog.toast(context, log);
			}
		}
	}

	private void onGetPopinfoId(Context context, Intent intent) {
		UserManager.initialize(context);
	}

	// The toast is posted to the main looper, because the IntentService worker thread has no
	// looper for a Toast to use and ends once the intent is handled.
	private void onToast(Context context, final Intent intent) {
		PLog.d("PopinfoService.onToast()");
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			@Override public void run() {
				Toast.makeText(PopinfoService.this, intent.getStringExtra("msg"), Toast.LENGTH_LONG).show();
			}
		});
	} // onToast

	// Starts a single-shot location lookup when a valid location broadcast arrives from another
	// package. The checks run in order: location available, not from this package, send time
	// present, younger than 5 s, and hash matching.
	private void onSynchronize(Context context, Intent intent) {
		PLog.d("PopinfoService.onSynchronize()");

		if (!LocationChecker.isLocationAvailable(context)) {
			return;
		}

		String pkg = intent.getStringExtra("package");
		if (TextUtils.equals(pkg, getPackageName())){
			PLog.i("Ignoring synchronize request from myself");
			return;
		}

		long time = intent.getLongExtra("time", -1L);
		if (time < 0L) {
			PLog.i("Ignoring old version of synchronize request");
			return;
		}

		// Elapsed realtime is a single device-wide clock, so times from other apps can be compared
		// with it. Example: sent at 100,000 and checked at 104,000 passes, while at 106,000 the
		// request has expired.
		if (SystemClock.elapsedRealtime() - time > 5 * 1000L) {
			PLog.i("Ignoring expired synchronize request");
			return;
		}

		// The hash is rebuilt from the sender's package and time; a missing or different hash
		// rejects the request.
		String expected = AppUtils.buildHashedKey(context, pkg, time);
		String actual = intent.getStringExtra("hash");
		if (!expected.equals(actual)) {
			PLog.e("Invalid hash");
			return;
		}

		// The lookup is started as a separate LOCATION_ALARM intent with synchronize set, so the
		// 60 s throttle still applies and no rebroadcast follows.
		if (intent.getBooleanExtra("location_received", false)) {
			Intent locationIntent = new Intent(context, PopinfoService.class);
			locationIntent.setAction(LOCATION_ALARM);
			locationIntent.putExtra("synchronize", true);
			context.startService(locationIntent);
		}

		final boolean locationTimeout = intent.getBooleanExtra("location_timeout", false);
		if (locationTimeout) {
			AlarmScheduler.setRandomizedLocationAlarm(context);
		}
	}

	// Reschedules the Wi-Fi scan alarm while scanning is allowed, otherwise cancels it, and then
	// runs the scan step in both cases.
	private void onWifiScanAlarm(Context context) {
		PLog.i("<ALARM> Alarm Fire: " + ACTION_WIFI_SCAN);
		if (WifiScanner.isScanAllowed(context)) {
			long now = SystemClock.elapsedRealtime();
			// next scan in about 30 seconds, shifted by up to 5 seconds either way
			AlarmUtils.setAlarm(context, now + 30 * 1000L + (int) ((Math.random() - 0.5) * 10000.0),
					ACTION_WIFI_SCAN);
		} else {
			AlarmUtils.cancelAlarm(context, ACTION_WIFI_SCAN);
		}
		WifiScanner.onWifiScanAlarm(context);
	}

	// Daily cleanup of the trigger database after the next daily alarm is set. SQL errors are only
	// logged.
	private void onDailyAlarm(Context context, Intent intent) {
		PLog.i("<ALARM> Alarm Fire: " + ACTION_DAILY_ALARM);
		AlarmScheduler.setDailyAlarm(context);
		PLog.d("onDailyAlarm()");

		PLog.d("deleteOldData()");
		try {
			SQLiteDatabase db = TriggerDatabase.openWritable(context);
			// Keeps the 10,000 rows with the highest info_id. The subquery picks the 10,001st
			// highest; with 10,000 rows or fewer it returns NULL, the comparison is never true,
			// and nothing is deleted.
			db.delete("sent", "info_id <= (SELECT info_id FROM sent ORDER BY info_id DESC" +
					" LIMIT 1 OFFSET 10000)", null);
			long time = System.currentTimeMillis();
			// Deletes do_not_retry rows whose start..end window does not contain the current epoch
			// milliseconds, so start and end must be stored in the same unit.
			db.delete("do_not_retry", time + " NOT BETWEEN start AND end", null);
		} catch (SQLException e) {
			PLog.e(e);
		}
	}

	// Refreshes the trigger list from the server. The Bluetooth scan alarm is then set even if the
	// request failed.
	private void onTriggerListAlarm(Context context, Intent intent) {
		PLog.i("<ALARM> Alarm Fire: " + ACTION_TRIGGER_LIST);
		AlarmScheduler.setTriggerListAlarm(context);
		PLog.d("onTriggerListAlarm()");

		PLog.i("Start TriggerList API request");
		try {
			TriggerListApiRequest apiRequest = new TriggerListApiRequest(context);
			apiRequest.execute();
		} catch (IOException e) {
			PLog.e(e);
		}

		AlarmScheduler.setBluetoothScanAlarm(this);
	}

	// Reschedules the Bluetooth scan alarm and then hands the scan to BluetoothManager.
	private void onBluetoothScanAlarm(Context context, Intent intent) {
		PLog.i("<ALARM> Alarm Fire: " + ACTION_BLUETOOTH_SCAN);
		AlarmScheduler.setBluetoothScanAlarm(this);
		BluetoothManager.scheduleScan(this);
	}

	// Reschedules the whitelist alarm, then fetches the whitelist. IO errors are only logged.
	private void onWhitelistAlarm(Context context, Intent intent) {
		PLog.i("<ALARM> Alarm Fire: " + ACTION_WHITELIST);
		AlarmScheduler.setWhitelistAlarm(this);
		try{
			WhitelistApiRequest whitelistApiRequest = new WhitelistApiRequest(context);
			whitelistApiRequest.execute();
		}catch (IOException e) {
			PLog.e(e);
		}
	}

	// Reschedules the event alarm, then sends the tracked events.
	private void onEventSendAlarm(Context context, Intent intent){
		PLog.i("<ALARM> Alarm Fire: " + ACTION_EVENT_SEND);
		AlarmScheduler.setEventSendAlarm(this);
		EventTracker.sendTrackedEvents(context);
	}

	// Works only when a popinfo_id exists. With push enabled and available it retries
	// registration, otherwise it reports the user status directly.
	private void onCheckUserStatus(Context context, Intent intent) {
		PLog.i("<ALARM> Alarm Fire: " + ACTION_CHECK_USER_STATUS);

		AlarmScheduler.setCheckUserStatusAlarm(context);
		PLog.d("<CHECK_USERSTATUS_DBG> PUserManager.onCheckUserStatus()");
		if (PopinfoPrefs.getString(context,"popinfo_id") != null) {
			if (PopinfoPrefs.getBool(context,"popinfo_enabled") &&
				PopinfoPrefs.getBool(context,"popinfo_c2dm_available")) {
				GcmHelper.retryRegistration(context);
			} else {
				UserManager.reportUserStatus(context);
			}
		}
	}

	private void onSendUserStatus(Context context, Intent intent) {
		UserManager.reportUserStatus(context);
	}

	// Runs the users-timestamp request with this service as context. IO and JSON failures are only
	// logged.
	private void onGetUsersTimestamp(){
		try {
			UsersTimestampApiRequest apiRequest = new UsersTimestampApiRequest(this);
			apiRequest.execute();
		} catch (IOException | JSONException e) {
			PLog.e(e);
		}
	}

	// Reports the SDK API version while it is outdated. Success stores 3 as the updated version;
	// failure retries after 5 minutes.
	private void onSendApiVersionChanged(final Context context, Intent intent) {
		PLog.d("PopinfoManager.onSendApiVersionChanged()");

		if (AppStatusChecker.isApiVersionOutdated(context)) {
			boolean registered = AppStatusChecker.sendStatusSync(context);
			if (!registered) {
				PLog.d("sendApiVersionChanged Failed. retrying after 5min.");
				long timeAlarmMillis = 5 * 60 * 1000L;
				long alarmTime = SystemClock.elapsedRealtime() + timeAlarmMillis;
				AlarmUtils.setAlarm(context, alarmTime, ACTION_SEND_API_VERSION_CHANGED);
			} else {
				PopinfoPrefs.putInt(context, "popinfo_updated_api_version", 3);
			}
		}
	}

	private void onBluetoothStateChanged(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// Only a change to STATE_ON does anything. It refreshes the trigger list immediately
		// instead of waiting for the alarm, and resets both related alarms.
		int state = bundle.getInt(BluetoothAdapter.EXTRA_STATE);
		if (state != BluetoothAdapter.STATE_ON) {
			return;
		}

		PLog.d("Bluetooth state changed: ON");
		AlarmScheduler.setTriggerListAlarm(context);
		TriggerListUpdater.updateTriggerList(context);
		AlarmScheduler.setBluetoothScanAlarm(this);
	}

	// A periodic watchdog: it reschedules itself, then sets all SDK alarms again.
	private void onCheckAlarmStats(Context context, Intent intent) {
		PLog.i("<ALARM> Alarm Fire: " + ACTION_CHECK_ALARM_STATAUS);
		AlarmScheduler.setAlarmStatusCheck(context);
		AlarmScheduler.setAllAlarms(context);
	}

	private void onCheckAppAlive(Context context, Intent intent) {
		PLog.i("<ALARM> Alarm Fire: " + ACTION_CHECK_APP_ALIVE);

		// The delay is 207 to 230 whole hours. Example: a random value of 0.5 gives 12 + 207 = 219
		// h, or 788,400,000 ms, and the chosen time is also saved in popinfo_next_app_alive.
		long timeAlarmHours = (long) (Math.random() * 24.0) + 207L;
		long alarmTime = SystemClock.elapsedRealtime() + timeAlarmHours * 60 * 60 * 1000L;
		AlarmUtils.setAlarm(context, alarmTime, ACTION_CHECK_APP_ALIVE);
		PopinfoPrefs.putLong(context, "popinfo_next_app_alive", alarmTime);

		PLog.d("onCheckAppAlive()");
		EventTracker.addEvent(context, "_app.alive", null);
	}

	private void onCheckUpdateStatus(Context context, Intent intent) {
		PLog.i("<ALARM> Alarm Fire: " + ACTION_CHECK_UPDATE_STATUS);
		AlarmScheduler.setCheckUpdateStatusAlarm(context);
		UserManager.checkUpdateStatus(context);
	}

	// Handles the registration result, an incoming push message, or a scheduled registration
	// retry, matched on the action string.
	private void onOtherAction(Context context, Intent intent) {
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			String registrationId = intent.getStringExtra("registration_id");
			String unregistered = intent.getStringExtra("unregistered");
			String error = intent.getStringExtra("error");

			if (registrationId != null) {
				PLog.i("C2DM registered: " + registrationId);
				String log = "C2DM registered: " + registrationId;
				PLog.toast(context, log);
				PopinfoPrefs.setRegistrationId(context,registrationId);

				// update token to popinfo server
				if (PopinfoPrefs.getString(context,"popinfo_server_registered_id") != null) {
					AppUtils.startPopinfoService(context, ACTION_SEND_USER_STATUS);
				} else {
					if(PopinfoPrefs.getBool(context,"popinfo_enabled")){
						AppUtils.startPopinfoService(context,ACTION_REGISTER_GCM_TOKEN);
					}
				}
			} else if (unregistered != null) {
				PLog.i("C2DM unregistered");
				String log = "C2DM unregistered";
				PLog.toast(context, log);
				GcmHelper.retryRegistration(context);
			} else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
				PLog.e("C2DM recoverable error: " + error);
				String log = "C2DM recoverable error: " + error;
				PLog.toast(context, log);
				int interval = PopinfoPrefs.getInt(context,"popinfo_c2dm_retry_interval");
				// Randomized backoff: the next delay is drawn from [interval/2, 1.5×interval), and
				// twice that delay, capped at 24 hours, becomes the stored interval. Example:
				// interval 60,000 drawing 60,000 stores 120,000.
				int next = (int)(interval * Math.random()) + interval / 2;
				AlarmUtils.setAlarm(context, SystemClock.elapsedRealtime() + next,
						"jp.quavalor.popinfo.sdk.intent.C2DM_RETRY");
				PopinfoPrefs.putInt(context, "popinfo_c2dm_retry_interval",
						Math.min(next * 2, 24 * 60 * 60 * 1000));
			} else {
				PLog.e("GCM error: " + error);
				String log = "GCM error: " + error;
				PLog.toast(context, log);
			}
		} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			GcmHelper.handleMessage(context, intent);
		} else if (intent.getAction().equals("jp.quavalor.popinfo.sdk.intent.C2DM_RETRY")) {
			GcmHelper.retryRegistration(context);
		}
	}
}
