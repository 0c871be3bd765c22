package jp.quavalor.popinfo.sdk.background;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.quavalor.popinfo.sdk.api.UsersUpdateApiRequest;
import jp.quavalor.popinfo.sdk.bluetooth.TriggerListUpdater;
import jp.quavalor.popinfo.sdk.bluetooth.WifiScanner;
import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;
import jp.quavalor.popinfo.sdk.common.AppMetaData;
import jp.quavalor.popinfo.sdk.common.AppUtils;
import jp.quavalor.popinfo.sdk.common.NameValuePair;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;
import jp.quavalor.popinfo.sdk.event.EventTracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background task for executeSettingUpdate. It recomputes each requested flag from device state,
 * sends only flags that differ from the last sent status, then saves the preference in
 * onPostExecute.
 */
final class PopinfoSettings$1 extends AsyncCallbackTask {
    private final Context context;
    private final List settings;
    private final PopinfoAsyncCallback callback;
    private final String settingName;
    private final Object value;
    private List<NameValuePair> updatedSettings;
    PopinfoSettings$1(final PopinfoAsyncCallback taskCallback, final Context context, final List settings, final PopinfoAsyncCallback callback, final String settingName, final Object value) {
        super(taskCallback);
        this.context = context;
        this.settings = settings;
        this.callback = callback;
        this.settingName = settingName;
        this.value = value;
    }

    /**
     * Returns true even when nothing needed sending. It returns false only on IO or JSON errors,
     * which leaves preferences untouched.
     */
    private Boolean runUpdates() {
        try {
            final String oldValue = PopinfoPrefs.getString(this.context, "popinfo_old_send_value");
            this.updatedSettings = new ArrayList<NameValuePair>();
            // The baseline comes from the last sent values, and each flag is compared against it.
            final JSONObject jsonObject = UserManager.buildStatusJson(this.context, oldValue);
            for (final NameValuePair nameValuePair : (List<NameValuePair>) this.settings) {
                if (((String) nameValuePair.first).equals("push_enabled")) {
                    // push_enabled is forwarded as requested, with no device check or comparison.
                    this.updatedSettings.add(new NameValuePair("push_enabled", nameValuePair.second));
                }
                else if (((String) nameValuePair.first).equals("location_enabled")) {
                    final boolean requested = (Boolean) nameValuePair.second;
                    final LocationManager locationManager = (LocationManager) this.context.getSystemService("location");
                    // Sent as true only if registered, the GPS source is used, the request is
                    // true, location permission exists and the gps or network provider is on.
                    final boolean locationEnabled = UserManager.hasPopinfoId(this.context) && AppMetaData.usesGpsSource(this.context) && requested && locationManager != null && AppUtils.hasLocationPermission(this.context) && (locationManager.isProviderEnabled("gps") || locationManager.isProviderEnabled("network"));
                    final boolean locationChanged = UserManager.isStatusChanged(jsonObject, "location_enabled", locationEnabled);
                    if (!locationChanged) {
                        continue;
                    }
                    this.updatedSettings.add(new NameValuePair("location_enabled", locationEnabled));
                }
                else if (((String) nameValuePair.first).equals("wifi_enabled")) {
                    final boolean requested = (Boolean) nameValuePair.second;
                    final boolean wifiEnabled = WifiScanner.isWifiSendAllowed(this.context, requested);
                    final boolean wifiChanged = UserManager.isStatusChanged(jsonObject, "wifi_enabled", wifiEnabled);
                    if (!wifiChanged) {
                        continue;
                    }
                    this.updatedSettings.add(new NameValuePair("wifi_enabled", wifiEnabled));
                }
                else {
                    // Keys other than the four known ones are ignored.
                    if (!((String) nameValuePair.first).equals("bluetooth_enabled")) {
                        continue;
                    }
                    final boolean requested = (Boolean) nameValuePair.second;
                    final BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                    // Bluetooth also needs the adapter present and on, plus location permission
                    // and location services.
                    final boolean bluetoothEnabled = UserManager.hasPopinfoId(this.context) && AppMetaData.usesBeaconSource(this.context) && requested && defaultAdapter != null && defaultAdapter.isEnabled() && AppUtils.hasLocationPermission(this.context) && AppUtils.isLocationEnabled(this.context);
                    final boolean bluetoothChanged = UserManager.isStatusChanged(jsonObject, "bluetooth_enabled", bluetoothEnabled);
                    if (!bluetoothChanged) {
                        continue;
                    }
                    this.updatedSettings.add(new NameValuePair("bluetooth_enabled", bluetoothEnabled));
                }
            }
            // No request is made when every flag already matches the baseline.
            if (this.updatedSettings.size() > 0) {
                new UsersUpdateApiRequest(this.context, this.updatedSettings, true).execute();
            }
            return true;
        }
        catch (IOException e) {
            PLog.e(e);
            return false;
        }
        catch (JSONException e) {
            PLog.e(e);
            return false;
        }
    }

    @Override
    protected final void onPostExecute(Object o) {
        final boolean value = (boolean)((Boolean)o);
        PopinfoSettings.dismissProgress();
        if (!value) {
            PopinfoSettings.showSettingFailed(this.context);
            this.callback.onResponse(Boolean.FALSE);
            return;
        }
        // The location mode is a string preference; every other key here is a boolean.
        if (this.settingName.equals("popinfo_location_mode")) {
            PopinfoPrefs.putString(this.context, this.settingName, (String)this.value);
        }
        else {
            PopinfoPrefs.putBool(this.context, this.settingName, (boolean)(Boolean)this.value);
        }
        final ArrayList<PopinfoEventItem> list = new ArrayList<PopinfoEventItem>();
        if (this.updatedSettings != null) {
            for (final NameValuePair nameValuePair : this.updatedSettings) {
                // Keys become event names; for example, "wifi_enabled" becomes "wifiEnabled".
                list.add(new PopinfoEventItem(((String) nameValuePair.first).replace("_enabled", "Enabled"), nameValuePair.second.toString()));
            }
        }
        if (list.size() > 0) {
            EventTracker.addEvent(this.context, "_update.status", EventTracker.makeEventValues(list));
        }
        // Refreshes the trigger list once if any push, wifi or bluetooth request was true.
        // location_enabled never triggers it.
        for (final NameValuePair setting : (List<NameValuePair>) this.settings) {
            if (((String) setting.first).equals("push_enabled") || ((String) setting.first).equals("wifi_enabled") || ((String) setting.first).equals("bluetooth_enabled")) {
                if ((Boolean) setting.second) {
                    TriggerListUpdater.updateTriggerList(this.context);
                    break;
                }
                continue;
            }
        }
        // The status check and the success callback run only after the preference and events are
        // recorded.
        AppStatusChecker.checkStatus(this.context);
        this.callback.onResponse(Boolean.TRUE);
    }

    protected final Object doInBackground(Object... array) {
        return this.runUpdates();
    }
}
