/*
 * Runs the SDK's start-up and upgrade bookkeeping from static entry points. checkStatus schedules
 * alarms and asks for an ID when none is stored. It gates the rest on the user's initial agreement
 * and, when called from an Activity on the main thread, shows the opt-in fragment, the agreement
 * dialog or segment settings. checkAppStatus compares the app, device, OS, SDK and carrier values
 * stored in PopinfoPrefs with the current ones, queuing an install event on first run and a change
 * event later, and migrates older preference formats when the stored SDK version differs.
 */
package jp.quavalor.popinfo.sdk.background;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.quavalor.popinfo.sdk.Popinfo;
import jp.quavalor.popinfo.sdk.api.UsersUpdateApiRequest;
import jp.quavalor.popinfo.sdk.bluetooth.BluetoothManager;
import jp.quavalor.popinfo.sdk.bluetooth.LocationChecker;
import jp.quavalor.popinfo.sdk.bluetooth.WifiScanner;
import jp.quavalor.popinfo.sdk.common.AppMetaData;
import jp.quavalor.popinfo.sdk.common.AppUtils;
import jp.quavalor.popinfo.sdk.common.DialogFactory;
import jp.quavalor.popinfo.sdk.common.OptInFragment;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;
import jp.quavalor.popinfo.sdk.event.EventTracker;

import org.json.JSONException;

// アプリステータスのチェックを行う
public final class AppStatusChecker {
    /**
     * Safe to call repeatedly, because preferences record what is done: the ID request is skipped
     * once an ID is stored, and the install-status event and consent UI once their flags or the
     * agreement exist. UserManager.initialize calls this again right after storing a new ID and
     * API version 3, so that pass skips both the ID request and the version-changed action.
     */
    public static void checkStatus(final Context context) {
        PLog.i("Checking status");

        // 収集時間のアラームを設定します
        AlarmScheduler.setAllAlarms(context);

        // 初期化を行う
        if (!UserManager.hasPopinfoId(context)) {
            // Without an ID, only the request is started here; the rest of this block just
            // arranges for segment settings to appear once registration completes.
            AppUtils.startPopinfoService(context, "jp.quavalor.popinfo.sdk.action.GET_POPINFO_ID");

            if (AppMetaData.getMetaBoolean(context, "POPINFO_SHOW_SEGMENT_SETTINGS")) {
                // まだ初期化していない場合
                if (!PopinfoPrefs.getBool(context, "popinfo_segment_initialized")) {
                    // 自動で表示できるActivityの場合
                    if (context instanceof Activity &&
                            Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
                        // 10秒間、1秒ごとに登録済みか確認し、登録済みならセグメント設定を表示する
                        final long deadline = System.currentTimeMillis() + 10 * 1000;
                        // A Handler built with no arguments uses the current thread's looper,
                        // which the check above guarantees is the main one, so run() executes on
                        // the UI thread.
                        final Handler uiHandler = new Handler();
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // 登録済みの場合
                                if (PopinfoPrefs.isRegistered(context)) {
                                    // showSegmentSettingsIfNeeded repeats the metadata,
                                    // initialized, ID, agreement and main-thread checks itself, so
                                    // the dialog appears only if they still hold when the poll
                                    // succeeds.
                                    UserManager.showSegmentSettingsIfNeeded(context);
                                } else if (System.currentTimeMillis() < deadline) {
                                    // Re-posts this same Runnable one second later until
                                    // registration is seen or the ten-second deadline has passed,
                                    // giving about ten checks; if registration never arrives in
                                    // that window, this poll shows nothing.
                                    new Handler().postDelayed(this, 1000);
                                }
                            }
                        }, 1000);
                    }
                }
            }
        } else if (isApiVersionOutdated(context)) {
            // APIの強制アップデートを行うためのフラグが立っている
            AppUtils.startPopinfoService(context, "jp.quavalor.popinfo.sdk.action.ACTION_SEND_SDK_VERSION_CHANGED");
        }

        // Status reporting and push registration both wait for the initial agreement; without it,
        // only the consent UI below can run.
        if (PopinfoPrefs.hasInitAgreement(context)) {
            // 初回の時だけやる
            if (!PopinfoPrefs.getBool(context, "popinfo_recorded_install_status")) {
                // イベントを積んでおく
                List<PopinfoEventItem> eventItemList = new ArrayList<PopinfoEventItem>();
                // Snapshot of the four capability flags, each sent as the string "true" or
                // "false".
                eventItemList.add(new PopinfoEventItem("pushEnabled", String.valueOf(PopinfoPrefs.getBool(context, "popinfo_enabled"))));
                eventItemList.add(new PopinfoEventItem("locationEnabled", String.valueOf(LocationChecker.isLocationAvailable(context))));
                eventItemList.add(new PopinfoEventItem("wifiEnabled", String.valueOf(WifiScanner.isScanAllowed(context))));
                eventItemList.add(new PopinfoEventItem("bluetoothEnabled", String.valueOf(BluetoothManager.isScanAvailable(context))));

                String eventValues = EventTracker.makeEventValues(eventItemList);
                // イベント値作成
                // イベント送信
                EventTracker.addEvent(context, "_install.status", eventValues);
                // The flag is written as soon as the event is queued, so the snapshot is queued
                // once per install; checkAppStatus also sets it while migrating from an older SDK
                // version, so upgraded installs never queue it.
                PopinfoPrefs.putBool(context,
                        "popinfo_recorded_install_status", true);

                AppUtils.startPopinfoService(context, "jp.quavalor.popinfo.sdk.action.EVENT_SEND");
            }

            // Token registration is requested only while push is enabled and no registration is
            // stored.
            if (PopinfoPrefs.getBool(context, "popinfo_enabled") && !PopinfoPrefs.isRegistered(context)) {
                AppUtils.startPopinfoService(context, "jp.quavalor.popinfo.sdk.action.REGISTER_GCM_TOKEN");
            }
            // When targetsMarshmallow is true, the OptInFragment transaction is ended once the
            // agreement exists; the fragment itself is added in the branch below.
            if (AppUtils.targetsMarshmallow(context)) {
                OptInFragment.endTransaction();
            }
        } else {
            // The consent UI needs an Activity and the main thread; from a service or background
            // thread nothing is shown and the agreement stays missing, so a later call from an
            // Activity shows it.
            if (context instanceof Activity &&
                    Thread.currentThread().equals(context.getMainLooper().getThread())) {
                // Apps for which targetsMarshmallow is true get the fragment; others get the
                // DialogFactory dialog with id 0.
                if (AppUtils.targetsMarshmallow(context)) {
                    OptInFragment opt = new OptInFragment();
                    opt.addToActivity((Activity) context);
                } else {
                    DialogFactory.createDialog((Activity) context, 0);
                }
            }
        }

        // セグメント表示設定の場合
        UserManager.showSegmentSettingsIfNeeded(context);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // APP STATUS
    //////////////////////////////////////////////////////////////////////////////////////////
    public static void checkAppStatus(Context context) {
        PLog.d("<INIT_DBG> check APP Status");

        // All three values are assigned in both the try and the catch; only NameNotFoundException
        // is caught, falling back to -1, a placeholder name and an empty carrier.
        int versionCode;
        String versionName;
        String carrier;
        try {
            versionCode = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionCode;
            versionName = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            carrier = manager.getSimOperatorName();
            // Only null is replaced by the placeholder; any other returned name, including an
            // empty one, is stored and compared as is.
            if (carrier == null) {
                carrier = "<unknown carrier>";
            }
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = -1;
            versionName = "<unknown version>";
            carrier = "";
        }

        // 初回の場合、値が存在しない
        if (!PopinfoPrefs.hasKey(context, "popinfo_enabled")) {
            PLog.d("<INIT_DBG> New Install");

            PopinfoPrefs.putString(context, "popinfo_app_version_name", versionName);
            PopinfoPrefs.putInt(context, "popinfo_evt_app_version", versionCode);
            PopinfoPrefs.putInt(context, "popinfo_sdk_version", Popinfo.getVersionCode());
            PopinfoPrefs.putString(context, "popinfo_os_version", Build.VERSION.RELEASE);
            PopinfoPrefs.putString(context, "popinfo_model", android.os.Build.MODEL);
            PopinfoPrefs.putString(context, "popinfo_vender", android.os.Build.MANUFACTURER);
            PopinfoPrefs.putString(context, "popinfo_carrier", carrier);

            // PREFERENCESに設定値を反映
            PreferenceManager.setDefaultValues(context, AppUtils.getResourceId(context,
                    "popinfo_prefs_default_values", "xml"), true);

            // イベントを積んでおく
            List<PopinfoEventItem> eventItemList = new ArrayList<PopinfoEventItem>();
            // The install event carries all seven environment fields; on later runs the update
            // branch sends only the fields that changed.
            eventItemList.add(new PopinfoEventItem("appVer", String.valueOf(versionCode)));
            eventItemList.add(new PopinfoEventItem("appVerName", versionName));
            eventItemList.add(new PopinfoEventItem("vendor", Build.MANUFACTURER));
            eventItemList.add(new PopinfoEventItem("model", Build.MODEL));
            eventItemList.add(new PopinfoEventItem("osVer", Build.VERSION.RELEASE));
            eventItemList.add(new PopinfoEventItem("popinfoVer", String.valueOf(Popinfo.getVersionCode())));
            eventItemList.add(new PopinfoEventItem("carrier", carrier));

            String eventValues = EventTracker.makeEventValues(eventItemList);
            // イベント値作成
            // イベント送信
            EventTracker.addEvent(context, "_install.sdk", eventValues); // アプリインストール
        } else {
            PLog.d("<INIT_DBG> App UPDATE");

            // A stored SDK version other than this one runs the one-time migration of older
            // preference formats before the comparisons below.
            if (PopinfoPrefs.getInt(context, "popinfo_sdk_version") != Popinfo.getVersionCode()) {
                PLog.d("PopinfoManager.onSendApiVersionChanged()");
                // 旧形式の同意フラグを移行
                if (PopinfoPrefs.hasKey(context, "popinfo_initialized")) {
                    PopinfoPrefs.putInt(context, "popinfo_agreement_push", 1);
                    PopinfoPrefs.putInt(context, "popinfo_agreement_location", 1);
                    PopinfoPrefs.removeKey(context, "popinfo_initialized");
                }
                String locationMode = PopinfoPrefs.getString(context, "popinfo_location_mode");
                if (locationMode == null) {
                    PopinfoPrefs.putString(context, "popinfo_location_mode",
                            AppUtils.getStringResource(context, "popinfo_location_mode_default"));
                    locationMode = AppUtils.getStringResource(context, "popinfo_location_mode_default");
                }
                // 位置情報モードを有効なソースの一覧に変換
                if (locationMode.contains("network") || PopinfoPrefs.hasKey(context, "popinfo_wifi_enabled")) {
                    List<String> sources = new ArrayList<String>();
                    boolean useAll = true;
                    if (AppMetaData.usesGpsSource(context)) {
                        if (locationMode.equals("all")) {
                            sources.add("network");
                            sources.add("gps");
                        } else if (locationMode.equals("network")) {
                            sources.add("network");
                            useAll = false;
                        }
                    }
                    // A missing wifi flag counts as wifi on; only an explicit false narrows the
                    // mode.
                    if (AppMetaData.usesWifiSource(context)) {
                        if (!PopinfoPrefs.hasKey(context, "popinfo_wifi_enabled")) {
                            sources.add("wifi");
                        } else if (PopinfoPrefs.getBool(context, "popinfo_wifi_enabled")) {
                            sources.add("wifi");
                        } else {
                            useAll = false;
                        }
                    }
                    if (AppMetaData.usesBeaconSource(context)) {
                        sources.add("bluetooth");
                    }
                    PopinfoPrefs.putString(context, "popinfo_location_mode",
                            useAll ? "all" : "|" + TextUtils.join("|", sources) + "|");
                    // Removing the old wifi flag keeps the second half of the condition above from
                    // triggering the conversion again.
                    PopinfoPrefs.removeKey(context, "popinfo_wifi_enabled");
                }
                // Upgraded installs are marked as having recorded install status, so checkStatus
                // does not queue the "_install.status" event for them.
                PopinfoPrefs.putBool(context, "popinfo_recorded_install_status", true);
                applyDefaultSettings(context);
            }

            // イベントを積んでおく
            List<PopinfoEventItem> eventItemList = new ArrayList<PopinfoEventItem>();

            // 比較
            int evt_app_version = PopinfoPrefs.getInt(context, "popinfo_evt_app_version");
            // These are the values written at install or at the last detected change;
            // "popinfo_sdk_version" still holds the old value here because the migration above
            // does not write it.
            String evt_app_version_name = PopinfoPrefs.getString(context, "popinfo_app_version_name");
            int sdk_version = PopinfoPrefs.getInt(context, "popinfo_sdk_version");
            String os_version = PopinfoPrefs.getString(context, "popinfo_os_version");
            String model = PopinfoPrefs.getString(context, "popinfo_model");
            String vendor = PopinfoPrefs.getString(context, "popinfo_vender");
            String old_carrier = PopinfoPrefs.getString(context, "popinfo_carrier");

            // ----- アプリ・OSバージョンアップのタイミングでのみパラメータ変更を行う -----
            // バージョンアップの場合、イベントログを発行
            if ((versionCode != evt_app_version) || (!versionName.equals(evt_app_version_name))) {
                PopinfoPrefs.putInt(context, "popinfo_evt_app_version", versionCode);
                PopinfoPrefs.putString(context, "popinfo_app_version_name", versionName);
                eventItemList.add(new PopinfoEventItem("appVer", String.valueOf(versionCode)));
                eventItemList.add(new PopinfoEventItem("appVerName", versionName));

                applyDefaultSettings(context); // 設定を適用
            }
            // Model and vendor are compared only when a stored value exists; if either differs,
            // both are rewritten and both are added to the event.
            if (((model != null) && (!model.equals(Build.MODEL)))
                    || ((vendor != null) && (!vendor.equals(Build.MANUFACTURER)))) {
                PopinfoPrefs.putString(context, "popinfo_vender", android.os.Build.MANUFACTURER);
                PopinfoPrefs.putString(context, "popinfo_model", android.os.Build.MODEL);
                eventItemList.add(new PopinfoEventItem("model", Build.MODEL));
                eventItemList.add(new PopinfoEventItem("vendor", Build.MANUFACTURER));
            }
            if ((os_version != null) && (!os_version.equals(Build.VERSION.RELEASE))) {
                eventItemList.add(new PopinfoEventItem("osVer", Build.VERSION.RELEASE));
                PopinfoPrefs.putString(context, "popinfo_os_version", Build.VERSION.RELEASE);
            }

            if (sdk_version != Popinfo.getVersionCode()) {
                eventItemList.add(new PopinfoEventItem("popinfoVer", String.valueOf(Popinfo.getVersionCode())));
                PopinfoPrefs.putInt(context, "popinfo_sdk_version", Popinfo.getVersionCode());
            }

            // 入っている場合のみチェックをする
            if ((old_carrier != null) && (!old_carrier.equals(carrier))) {
                eventItemList.add(new PopinfoEventItem("carrier", carrier));
                PopinfoPrefs.putString(context, "popinfo_carrier", carrier);
            }

            // An unchanged run queues no "_update.env" event and keeps the registration ID.
            if (eventItemList.size() > 0) {
                String eventValues = EventTracker.makeEventValues(eventItemList);

                // イベント値作成
                // イベント送信
                EventTracker.addEvent(context, "_update.env", eventValues); // イベントログで送信


                PopinfoPrefs.setRegistrationId(context, null); // registration IDにnullをセットし直す
            }
        }
    }

    /**
     * Any stored value other than 3 counts as outdated; initialize stores 3 after a successful
     * activation, and checkStatus starts the version-changed action while this returns true.
     */
    public static boolean isApiVersionOutdated(Context context) {
        int updatedApiVersion = PopinfoPrefs.getInt(context, "popinfo_updated_api_version");
        return updatedApiVersion != 3;
    }

    /**
     * Always starts the timestamp action; the user-status send runs only when "popinfo_active" is
     * stored as false, because getBoolOrTrue treats a missing key as active. Example: after the
     * flag was stored false, the first call sends status and sets it true, and the next call sends
     * nothing.
     */
    public static void markActive(Context context) {
        AppUtils.startPopinfoService(context, "jp.quavalor.popinfo.sdk.action.GET_TIME_STAMP");

        if (!PopinfoPrefs.getBoolOrTrue(context, "popinfo_active")) {
            AppUtils.startPopinfoService(context, "jp.quavalor.popinfo.sdk.action.SEND_USER_STATUS");
        }

        PopinfoPrefs.putBool(context, "popinfo_active", true);
        PLog.d("<INACTIVATE_DBG> popinfo active!");
    }

    /**
     * Both values come from string resources with fallbacks: an unparsable message count becomes
     * 1000, and the location interval, stored as a string, becomes "5".
     */
    private static void applyDefaultSettings(Context context) {
        // 表示する記事数
        try {
            // 記事数更新
            PopinfoSettings.setMessagesNum(context,
                    Integer.parseInt(AppUtils.getStringResource(context,
                            "popinfo_messages_num_default"))); // デフォルトの記事数
        } catch (NumberFormatException e) {
            PLog.e(e);

            // 記事数更新
            PopinfoSettings.setMessagesNum(context, 1000); // デフォルトの記事数
        }

        // 更新間隔
        try {
            int location_interval = Integer.parseInt(AppUtils.getStringResource(
                    context, "popinfo_location_interval_default"));
            // Only intervals from 1 to 999 are kept; for example, "0" or "1200" stores "5", as
            // does a value that is not a number.
            if (location_interval > 0 && location_interval <= 999) {
                PopinfoPrefs.putString(context, "popinfo_location_interval",
                        String.valueOf(location_interval));
            } else {
                PopinfoPrefs.putString(context, "popinfo_location_interval", "5");
            }
        } catch (NumberFormatException e) {
            PLog.e(e);

            // 位置情報更新間隔
            PopinfoPrefs.putString(context, "popinfo_location_interval", "5");
        }
    }

    /**
     * ユーザ情報更新を行います
     *
     * @param context
     * @return 更新処理成功/失敗
     */
    public static boolean sendStatusSync(Context context) {
        // Sends the update with a null status list and returns true only if execute() completes;
        // IOException and JSONException are logged and give false, while any other exception
        // reaches the caller.
        try {
            new UsersUpdateApiRequest(context, null).execute();
            return true;
        } catch (IOException e) {
            PLog.e(e);
        } catch (JSONException e) {
            PLog.e(e);
        }
        return false;
    }
}
