/*
 * Decides whether a Bluetooth scan may run and performs one round of it each time scheduleScan is
 * called. Stale stay entries are purged first, and the scan alarm is cancelled if scanning is no
 * longer possible. Otherwise a five-second BLU300 scan runs on a HandlerThread and a three-second
 * iBeacon scan runs on a plain thread. Each discovered device becomes a BluetoothMessage whose
 * matching messages are sent to the server on a separate thread, and whose sighting is passed to
 * analytics. The scan interval is kept in preferences as a string of seconds, falling back to a
 * string resource.
 */
package jp.quavalor.popinfo.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.quavalor.popinfo.sdk.api.TriggerSendApiRequest;
import jp.quavalor.popinfo.sdk.background.UserManager;
import jp.quavalor.popinfo.sdk.common.AlarmUtils;
import jp.quavalor.popinfo.sdk.common.AppMetaData;
import jp.quavalor.popinfo.sdk.common.AppUtils;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.event.StayListManager;

import org.json.JSONException;

public final class BluetoothManager {

    /**
     * Bluetoothの利用可否チェック
     */
    public static boolean isScanAvailable(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Every condition must hold: a popinfo id, location scanning enabled, an adapter that
        // exists and is switched on, the location permission, and location services enabled.
        return UserManager.hasPopinfoId(context) && isLocationScanEnabled(
        context)
               && adapter != null && adapter.isEnabled()
               && AppUtils.hasLocationPermission(context)
               && AppUtils.isLocationEnabled(context);
    }

    public static boolean isLocationScanEnabled(Context context) {
        // Needs beacon use declared in the app's meta-data, the popinfo_location_enabled
        // preference set, and the location mode allowing the bluetooth source.
        return AppMetaData.usesBeaconSource(context)
               && PopinfoPrefs.getBool(context,
                                       "popinfo_location_enabled")
               && LocationChecker.isLocationModeAllowed(context,
                                       "bluetooth");
    }

    /**
     * Bluetooth scan間隔(ミリ秒)
     */
    public static long getScanIntervalMillis(Context context) {
        PLog.d("<BLT_DBG> getBluetoothScanInterval()");

        // This default is kept whenever the stored value is unparsable or outside 5 to 60 seconds,
        // and also when the string resource cannot be found.
        long intervalMillis = 10000L;
        String intervalString;

        try {
            intervalString = PopinfoPrefs.getString(context,
                                                    "popinfo_bluetooth_scan_interval");
            if (TextUtils.isEmpty(intervalString)) {
                intervalString = AppUtils.getStringResource(context,
                                                            "popinfo_bluetooth_scan_interval");
            }
            // A stored "30" gives 30000 ms. "90" is rejected by the range check, and "abc" throws
            // NumberFormatException; both leave 10000 ms.
            int value = Integer.valueOf(intervalString);
            if (isValidScanInterval(value)) {
                intervalMillis = value * 1000L;
            }
        }
        catch (Resources.NotFoundException e) {
            PLog.e(e);
        }
        catch (NumberFormatException e) {
            PLog.e(e);
        }
        PLog.i("<BLT_DBG> getBluetoothScanInterval: "
                  + intervalMillis + " sec");
        return intervalMillis;
    }

    /**
     * Bluetooth scan間隔(秒)をセットする
     */
    public static boolean setScanIntervalSeconds(Context context, int seconds) {
        if (!isValidScanInterval(seconds)) {
            return false;
        }
        // The value is stored as a string because getScanIntervalMillis reads it back with
        // getString and parses it.
        PopinfoPrefs.putString(context, "popinfo_bluetooth_scan_interval",
                                String.valueOf(seconds));
        // The alarm is cancelled and set again so the schedule is rebuilt with the interval just
        // stored.
        AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.BLUETOOTH_SCAN");
        jp.quavalor.popinfo.sdk.background.AlarmScheduler.setBluetoothScanAlarm(context);
        return true;
    }

    private static boolean isValidScanInterval(int seconds) {
        // The range is inclusive: 5 and 60 are accepted, while 4 and 61 are rejected.
        if (seconds < 5L || seconds > 60L) {
            PLog.e("popinto Bluetooth's scan interval value is invalid ("
                       + seconds + "). Please set between 5 and 60.");
            return false;
        }
        return true;
    }

    /**
     * Run Bluetooth scan.
     */
    public static void scheduleScan(final Context context) {
        PLog.d("<BLT_DBG> PBluetoothManager.BluetoothScanAlarm()");
        // Stay entries for the bluetooth source older than one and a half scan intervals are
        // dropped first. With the default 10000 ms interval, that limit is 15000 ms.
        StayListManager.purgeStale(context, "bluetooth", (long) (getScanIntervalMillis(context) * 1.5F));

        if (!isScanAvailable(context)) {
            // Stop to run
            PLog.d("<BLT_DBG> BluetoothScanAlarm Cancelled");
            // When scanning is not possible, the scan alarm is cancelled and the method returns
            // before starting either scan.
            AlarmUtils.cancelAlarm(context,
                                       "jp.quavalor.popinfo.sdk.action.BLUETOOTH_SCAN");
            return;
        }

        // Bluetooth scan
        if (AppMetaData.usesBlu300(context)) {
            if (!AppMetaData.hasMetaData(context, "POPINFO_BLU300_DECRYPT_KEY")) {
                PLog.ee("Meta-data POPINFO_BLU300_DECRYPT_KEY is not defined in the manifest");
            }
            else {
                PLog.d("<BLT_DBG> BLU300 scan start");
                // Each round starts a new HandlerThread, and the thread ends when its looper is
                // quit on the first what = 2 message.
                HandlerThread handlerThread = new HandlerThread("popinfo");
                handlerThread.start();
                final Context appContext = context.getApplicationContext();
                final String decryptKey = AppMetaData.getMetaString(context,
                                          "POPINFO_BLU300_DECRYPT_KEY");
                final BluetoothScanner scanner = new BluetoothScanner(
                appContext,
                decryptKey);
                final Handler handler = new Handler(handlerThread.getLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        // what = 1 carries the String[] advertisement from BluetoothScanner. what
                        // = 2 is a stop signal, coming either from the delayed message below or
                        // from the scanner's own searchStop.
                        switch (msg.what) {
                            case 1:
                                final Blu300Message messageInfo = new Blu300Message(
                                appContext,
                                (String[]) msg.obj);
                                handleFoundMessage(appContext, messageInfo);
                                PLog.d(new StringBuilder("<BLU300_DBG> Device Found: deviceId=")
                                        .append(messageInfo.deviceId).append(" decryptkey=")
                                        .append(messageInfo.decryptKey).append(" rssi=")
                                        .append(messageInfo.rssi).toString());
                                PLog.d("Notice BLUETUS infomation.");
                                break;
                            case 2:
                                // Quitting the looper ends the HandlerThread after this message,
                                // and messages still queued behind it are not processed.
                                Looper.myLooper().quit();
                                scanner.stopScan();
                                PLog.d("Notice BLUETUS searchStop().");
                                break;
                        }
                    }
                };
                // The handler must be set before startScan because the scanner's callbacks post to
                // it.
                scanner.setHandler(handler);
                scanner.startScan();
                /*
                 * 5 seconds later, stop...
                 */
                Message stopScanMessage = new Message();
                stopScanMessage.what = 2;
                // The stop message fires 5000 ms after the scan starts, which ends this BLU300
                // round.
                handler.sendMessageDelayed(stopScanMessage,
                                           5000L);
            }
        }

        // iBeacon scan
        if (AppMetaData.usesIBeacon(context)) {
            // startLeScan needs API 18 or higher, so older devices only log an error.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                PLog.e("<BLT_DBG> iBeaconScan does support Android 4.3 or higher");
            }
            else {
                PLog.d("<BLT_DBG> iBeacon scan start");
                final Context applicationContext = context.getApplicationContext();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // wait for the BLU300 scan to finish
                        if (AppMetaData.usesBlu300(applicationContext)) {
                            try {
                                // The 6000 ms wait places the iBeacon scan after the 5000 ms
                                // BLU300 window. It happens whenever BLU300 is in use, even when
                                // the decrypt key meta-data is not defined and no BLU300 scan ran.
                                Thread.sleep(6000L);
                            }
                            catch (InterruptedException e) {
                                PLog.e(e);
                            }
                        }
                        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        // A new callback for each round gives that round its own list of seen
                        // addresses.
                        final BeaconScanCallback scanCallback = new BeaconScanCallback(
                        applicationContext);
                        bluetoothAdapter.startLeScan(scanCallback);
                        try {
                            Thread.sleep(3000L);
                        }
                        catch (InterruptedException e) {
                            PLog.e(e);
                        }
                        bluetoothAdapter.stopLeScan(scanCallback);
                        PLog.d("<BLT_DBG> iBeacon scan stop");
                    }
                }).start();
            }
        }
    }

    /**
     * Sends the messages matching a found device and records the event for analytics.
     */
    private static void handleFoundMessage(final Context context, BluetoothMessage messageInfo) {
        // Sending happens only when popinfo is enabled and registered, but the analytics event
        // below is recorded regardless of those settings.
        if (PopinfoPrefs.getBool(context,
                                 "popinfo_enabled") && PopinfoPrefs.isRegistered(
        context)) {
            final HashMap<Integer, BluetoothMessage> messages = messageInfo.findMessages(
            context);
            if (messages.size() > 0) {
                // The request runs on its own thread, so the scan callbacks that call this method
                // return without waiting for the network.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new TriggerSendApiRequest(context,
                                                      messages).execute();
                        }
                        catch (IOException e) {
                            PLog.e(e);
                        }
                        catch (JSONException e) {
                            PLog.e(e);
                        }
                    }
                }).start();
            }
        }
        if (AppMetaData.usesAnalytics(context)) {
            StayListManager.handleEvent(context, messageInfo);
        }
    }

    /**
     * Handles each device address at most once per scan round. An address whose record does not
     * parse as an iBeacon is still remembered and skipped afterwards.
     */
    private final static class BeaconScanCallback implements BluetoothAdapter.LeScanCallback {

        private Context context;

        private List<String> seenAddresses = new ArrayList<String>();

        public BeaconScanCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
            final String address = device.getAddress();
            if (seenAddresses.contains(address)) {
                return;
            }
            seenAddresses.add(address);
            final IBeaconMessage messageInfo = IBeaconMessage.parse(rssi, scanRecord);
            if (messageInfo != null) {
                handleFoundMessage(context, messageInfo);
                PLog.d(new StringBuilder("<iBeacon_DBG> Device Found: uuid=")
                        .append(messageInfo.uuid).append(" major=")
                        .append(messageInfo.major).append(" minor=")
                        .append(messageInfo.minor).append(" rssi=")
                        .append(messageInfo.rssi).toString());
            }
        }

    }

}
