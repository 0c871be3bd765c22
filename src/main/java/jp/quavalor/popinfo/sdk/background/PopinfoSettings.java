/*
 * Stores SDK settings in preferences and, for push and location-source switches, syncs them with
 * the server before saving. The push and location setters check initial agreement and registration
 * first. applyProviderChange then turns the old and new location mode strings into ProviderFlags
 * and keeps only the server flags that differ. executeSettingUpdate shows a progress dialog and
 * runs SettingUpdateTask. runUpdates recomputes each flag from device state and sends only values
 * that changed since the last status. onPostExecute writes the preference, logs a status event,
 * refreshes triggers and reports through the callback. The static alertDialog field lets the task
 * dismiss the dialog that executeSettingUpdate opened.
 */
package jp.quavalor.popinfo.sdk.background;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.quavalor.popinfo.sdk.api.UsersUpdateApiRequest;
import jp.quavalor.popinfo.sdk.bluetooth.TriggerListUpdater;
import jp.quavalor.popinfo.sdk.bluetooth.WifiScanner;
import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;
import jp.quavalor.popinfo.sdk.common.AppMetaData;
import jp.quavalor.popinfo.sdk.common.AppUtils;
import jp.quavalor.popinfo.sdk.common.DialogFactory;
import jp.quavalor.popinfo.sdk.common.NameValuePair;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;
import jp.quavalor.popinfo.sdk.event.EventTracker;

import org.json.JSONException;
import org.json.JSONObject;

public final class PopinfoSettings {
    /**
     * Holds the dialog from the last showProgress call with finished true, which covers
     * executeSettingUpdate and showSettingFailed, so dismissProgress can close it.
     */
    static AlertDialog alertDialog = null;

    /**
     * Reads the stored count as text, defaulting to the popinfo_messages_num_default string
     * resource. A value that is not an integer gives 1000.
     */
    public static int getMessagesNum(Context context) {
        int number;
        String defValue = AppUtils.getStringResource(context, "popinfo_messages_num_default");
        String val = PopinfoPrefs.getStringOr(context, "popinfo_messages_num", defValue);
        try {
            number = Integer.parseInt(val);
        } catch(NumberFormatException e) {
            number = 1000;
        }
        return number;
    }

    /**
     * A zero or negative count is stored as 1000.
     */
    public static void setMessagesNum(Context context, int number) {
        if(number > 0) {
            PopinfoPrefs.putString(context, "popinfo_messages_num", String.valueOf(number));
        } else {
            PopinfoPrefs.putString(context, "popinfo_messages_num", String.valueOf(1000));
        }
    }

    /**
     * Parses the same way as getMessagesNum, but an unparsable value gives -1 instead of a fixed
     * count.
     */
    public static int getInfoInterval(Context context) {
        int seconds;
        String defValue = AppUtils.getStringResource(context, "popinfo_getinfo_interval_default");
        String val = PopinfoPrefs.getStringOr(context, "popinfo_getinfo_interval", defValue);
        try {
            seconds = Integer.parseInt(val);
        } catch(NumberFormatException e) {
            seconds = -1;
        }
        return seconds;
    }

    public static void setEventTrackingEnabled(Context context, boolean enabled) {
        PopinfoPrefs.putBool(context, "popinfo_event_tracking_enabled", enabled);
        // The alarm is rescheduled only after the flag is stored, so the new value is already in
        // preferences when AlarmScheduler runs.
        AlarmScheduler.setEventSendAlarm(context);
    }

    public static void setPushEnabled(Context context, boolean enabled, PopinfoAsyncCallback<Boolean> callback) {
        if(!PopinfoPrefs.hasInitAgreement(context)) {
            showProgress(context, 14, false);
            callback.onResponse(false); // Report failure.
            return;
        }
        if(!UserManager.hasPopinfoId(context)) {
            // Before registration, enabling only sets the local flag and starts a status check,
            // with no server call. Disabling is refused.
            if(enabled) {
                PopinfoPrefs.putBool(context, "popinfo_enabled", true);
                AppStatusChecker.checkStatus(context);
                callback.onResponse(true); // Report success.
                return;
            } else {
                // Disabling before registered: report failure.
                showProgress(context, 11, false);
                callback.onResponse(false);
                return;
            }
        }

        boolean current = PopinfoPrefs.getBool(context, "popinfo_enabled");
        // When the stored value already matches, no server call is made and the result counts as
        // success.
        if(current == enabled) {
            callback.onResponse(true); // Report success.
            return;
        }
        List<NameValuePair> settings = new ArrayList<>();
        // Only push_enabled is sent. The popinfo_enabled preference is written by
        // SettingUpdateTask after the server accepts it.
        settings.add(new NameValuePair("push_enabled", enabled));
        executeSettingUpdate(context, "popinfo_enabled", enabled, settings, callback);
    }

    public static void setLocationEnabled(Context context, boolean enabled, PopinfoAsyncCallback<Boolean> callback) {
        boolean current = PopinfoPrefs.getBool(context, "popinfo_location_enabled");
        if(current == enabled) {
            callback.onResponse(false);
            return;
        }
        String mode = PopinfoPrefs.getString(context, "popinfo_location_mode");
        // An empty mode turns every source off. Enabling compares empty against the stored mode,
        // and disabling compares the stored mode against empty, so each source that was on is sent
        // as off.
        if(enabled) {
            applyProviderChange(context, "popinfo_location_enabled", enabled, "", mode, callback);
        } else {
            applyProviderChange(context, "popinfo_location_enabled", enabled, mode, "", callback);
        }
    }

    public static void setLocationMode(Context context, String mode, PopinfoAsyncCallback<Boolean> callback) {
        String current = PopinfoPrefs.getString(context, "popinfo_location_mode");
        // The requested mode serves as both the value to store and the new mode compared against
        // the current one.
        applyProviderChange(context, "popinfo_location_mode", mode, current, mode, callback);
    }

    /**
     * Builds a mode string from the flags of the sources this app uses, then applies it as
     * setLocationMode does. No used source gives "||", and every used source on gives "all".
     * Otherwise the sources that are on are joined between pipes, so gps on, network off and wifi
     * on gives "|gps|wifi|".
     */
    public static void updateProviderStates(Context context, boolean gps, boolean network, boolean wifi, boolean bluetooth, PopinfoAsyncCallback<Boolean> callback) {
        String current = PopinfoPrefs.getString(context, "popinfo_location_mode");

        List<NameValuePair> temp = new ArrayList<>();
        if(AppMetaData.usesGpsSource(context)) {
            temp.add(new NameValuePair("gps", gps));
            temp.add(new NameValuePair("network", network));
        }
        if(AppMetaData.usesWifiSource(context)) {
            temp.add(new NameValuePair("wifi", wifi));
        }
        if(AppMetaData.usesBeaconSource(context)) {
            temp.add(new NameValuePair("bluetooth", bluetooth));
        }
        String mode;
        if(temp.size() == 0) {
            mode = "||";
        } else {
            boolean allEnabled = true;
            List<String> names = new ArrayList<>();
            for(NameValuePair p : temp) {
                if((Boolean) p.second) {
                    names.add(p.first);
                } else {
                    allEnabled = false;
                }
            }
            if(allEnabled) {
                mode = "all";
            } else {
                mode = "|" + TextUtils.join("|", names) + "|";
            }
        }
        applyProviderChange(context, "popinfo_location_mode", mode, current, mode, callback);
    }

    // Set a setting value and sync to the server.
    // Preferences are updated only after the server sync succeeds.
    private static void applyProviderChange(Context context, String preferenceKey, Object newValue, String currentMode, String newMode, PopinfoAsyncCallback<Boolean> callback) {
        if(!PopinfoPrefs.hasInitAgreement(context)) {
            showProgress(context, 14, false);
            callback.onResponse(false); // Report failure.
            return;
        }
        if(!UserManager.hasPopinfoId(context)) {
            showProgress(context, 11, false);
            callback.onResponse(false); // Report failure.
            return;
        }

        // Both modes become flags, so only sources whose state differs reach the server. For
        // example, current "all" and new "|gps|wifi|" with every source in use send
        // location_enabled true, because gps is still on, and bluetooth_enabled false. Wifi is
        // unchanged and left out.
        ProviderFlags current = new ProviderFlags(context, currentMode);
        ProviderFlags updated = new ProviderFlags(context, newMode);
        List<NameValuePair> settings = new ArrayList<>();
        if(current.gpsEnabled!=updated.gpsEnabled || current.networkEnabled!=updated.networkEnabled) {
            // gps and network share one server flag, which is true when either is on.
            boolean updatedLocationEnabled = updated.gpsEnabled || updated.networkEnabled;
            settings.add(new NameValuePair("location_enabled", updatedLocationEnabled));
        }
        if(current.wifiEnabled!=updated.wifiEnabled) {
            settings.add(new NameValuePair("wifi_enabled", updated.wifiEnabled));
        }
        if(current.bluetoothEnabled!=updated.bluetoothEnabled) {
            settings.add(new NameValuePair("bluetooth_enabled", updated.bluetoothEnabled));
        }
        // When no flag differs, the preference is not written at all and success is reported.
        if(settings.size() == 0) {
            callback.onResponse(true); // Report success.
            return;
        }
        executeSettingUpdate(context, preferenceKey, newValue, settings, callback);
    }

    // Flags to determine which settings are enabled.
    private final static class ProviderFlags {
        public boolean gpsEnabled;
        public boolean networkEnabled;
        public boolean wifiEnabled;
        public boolean bluetoothEnabled;
        /**
         * providerMode must be non-null, since equals is called on it. "all" turns on every used
         * source. Otherwise a source is on only if it is used and its name appears between pipes,
         * so "|wifi|" sets only wifiEnabled. networkEnabled is gated on the gps source, like
         * gpsEnabled.
         */
        public ProviderFlags(Context context, String providerMode) {
            if(providerMode.equals("all")) {
                gpsEnabled = AppMetaData.usesGpsSource(context);
                networkEnabled = AppMetaData.usesGpsSource(context);
                wifiEnabled = AppMetaData.usesWifiSource(context);
                bluetoothEnabled = AppMetaData.usesBeaconSource(context);
            } else {
                gpsEnabled = AppMetaData.usesGpsSource(context) && providerMode.contains("|gps|");
                networkEnabled = AppMetaData.usesGpsSource(context) && providerMode.contains("|network|");
                wifiEnabled = AppMetaData.usesWifiSource(context) && providerMode.contains("|wifi|");
                bluetoothEnabled = AppMetaData.usesBeaconSource(context) && providerMode.contains("|bluetooth|");
            }
        }
    }

    // Send setting changes to the server and update preferences.
    private static void executeSettingUpdate(final Context context, final String settingName, final Object value, final List<NameValuePair> settings, final PopinfoAsyncCallback<Boolean> callback) {
        final int progressMessageId = 9;
        // Passing true keeps this dialog in alertDialog, so onPostExecute can dismiss it.
        showProgress(context, progressMessageId, true);

        new SettingUpdateTask(callback, context, settings, callback, settingName, value).execute();
    }

    // Shows a dialog only when `context` is an activity.
    // The dialog is kept in `alertDialog` when `finished` is true.
    private static void showProgress(Context context, int dialogType, boolean finished) {
        Activity activity = null;
        if(context instanceof Activity) {
            activity = (Activity)context;
        }
        if(activity == null) {
            return;
        }
        if(finished) {
            alertDialog = DialogFactory.createDialog(activity, dialogType);
        } else {
            // A dialog shown with finished false is not stored, so dismissProgress cannot close
            // it.
            DialogFactory.createDialog(activity, dialogType);
        }
    }

    // Dismisses the dialog kept by showProgress.
    static void dismissProgress() {
        // The field is cleared even when the dialog is not showing, so a second call does nothing.
        if(alertDialog!=null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = null;
    }

    static void showSettingFailed(Context context) {
        // Uses the kept-dialog path, so the failure dialog replaces alertDialog and the next
        // dismissProgress closes it.
        showProgress(context, 10, true);
    }

    /**
     * Carries one batch of setting changes. settings holds what the caller requested, and
     * updatedSettings, filled by runUpdates, holds what was actually sent, which onPostExecute
     * reads for its event.
     */
    private static final class SettingUpdateTask extends AsyncCallbackTask<Boolean> {
        private final Context context;
        private final List<NameValuePair> settings;
        private final PopinfoAsyncCallback<Boolean> callback;
        private final String settingName;
        private final Object value;
        private List<NameValuePair> updatedSettings;
        SettingUpdateTask(final PopinfoAsyncCallback<Boolean> taskCallback, final Context context, final List<NameValuePair> settings, final PopinfoAsyncCallback<Boolean> callback, final String settingName, final Object value) {
            super(taskCallback);
            this.context = context;
            this.settings = settings;
            this.callback = callback;
            this.settingName = settingName;
            this.value = value;
        }

        private Boolean runUpdates() {
            try {
                // The status last sent is the baseline, so only values that differ from it are
                // sent.
                final String oldValue = PopinfoPrefs.getString(this.context, "popinfo_old_send_value");
                this.updatedSettings = new ArrayList<NameValuePair>();
                final JSONObject jsonObject = UserManager.buildStatusJson(this.context, oldValue);
                for (final NameValuePair nameValuePair : this.settings) {
                    // push_enabled is always forwarded as requested. The other flags are first
                    // recomputed from device state.
                    if (nameValuePair.first.equals("push_enabled")) {
                        this.updatedSettings.add(new NameValuePair("push_enabled", nameValuePair.second));
                    }
                    else if (nameValuePair.first.equals("location_enabled")) {
                        final boolean requested = (Boolean) nameValuePair.second;
                        final LocationManager locationManager = (LocationManager) this.context.getSystemService("location");
                        // Location counts as on only when the app is registered, uses the gps
                        // source, the change was requested, location permission is granted, and
                        // the gps or network provider is enabled. A requested true with both
                        // providers off becomes false.
                        final boolean locationEnabled = UserManager.hasPopinfoId(this.context) && AppMetaData.usesGpsSource(this.context) && requested && locationManager != null && AppUtils.hasLocationPermission(this.context) && (locationManager.isProviderEnabled("gps") || locationManager.isProviderEnabled("network"));
                        final boolean locationChanged = UserManager.isStatusChanged(jsonObject, "location_enabled", locationEnabled);
                        if (!locationChanged) {
                            continue;
                        }
                        this.updatedSettings.add(new NameValuePair("location_enabled", locationEnabled));
                    }
                    else if (nameValuePair.first.equals("wifi_enabled")) {
                        final boolean requested = (Boolean) nameValuePair.second;
                        final boolean wifiEnabled = WifiScanner.isWifiSendAllowed(this.context, requested);
                        final boolean wifiChanged = UserManager.isStatusChanged(jsonObject, "wifi_enabled", wifiEnabled);
                        if (!wifiChanged) {
                            continue;
                        }
                        this.updatedSettings.add(new NameValuePair("wifi_enabled", wifiEnabled));
                    }
                    else {
                        // Names other than the four handled ones are ignored.
                        if (!nameValuePair.first.equals("bluetooth_enabled")) {
                            continue;
                        }
                        final boolean requested = (Boolean) nameValuePair.second;
                        final BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                        // Bluetooth also needs an adapter that is switched on, location
                        // permission, and location turned on.
                        final boolean bluetoothEnabled = UserManager.hasPopinfoId(this.context) && AppMetaData.usesBeaconSource(this.context) && requested && defaultAdapter != null && defaultAdapter.isEnabled() && AppUtils.hasLocationPermission(this.context) && AppUtils.isLocationEnabled(this.context);
                        final boolean bluetoothChanged = UserManager.isStatusChanged(jsonObject, "bluetooth_enabled", bluetoothEnabled);
                        if (!bluetoothChanged) {
                            continue;
                        }
                        this.updatedSettings.add(new NameValuePair("bluetooth_enabled", bluetoothEnabled));
                    }
                }
                // When nothing changed, no request is made, yet the task still reports success.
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
        protected final void onPostExecute(Boolean succeeded) {
            PopinfoSettings.dismissProgress();
            // On failure the preference keeps its old value, the failure dialog shows and the
            // callback receives false.
            if (!succeeded) {
                PopinfoSettings.showSettingFailed(this.context);
                this.callback.onResponse(Boolean.FALSE);
                return;
            }
            // The location mode is stored as a string, and every other setting name as a boolean,
            // so value must have the matching type.
            if (this.settingName.equals("popinfo_location_mode")) {
                PopinfoPrefs.putString(this.context, this.settingName, (String)this.value);
            }
            else {
                PopinfoPrefs.putBool(this.context, this.settingName, (Boolean) this.value);
            }
            final ArrayList<PopinfoEventItem> list = new ArrayList<PopinfoEventItem>();
            if (this.updatedSettings != null) {
                for (final NameValuePair nameValuePair : this.updatedSettings) {
                    // Event item names turn the _enabled suffix into Enabled, so wifi_enabled with
                    // value false becomes wifiEnabled with "false".
                    list.add(new PopinfoEventItem(nameValuePair.first.replace("_enabled", "Enabled"), nameValuePair.second.toString()));
                }
            }
            if (list.size() > 0) {
                EventTracker.addEvent(this.context, "_update.status", EventTracker.makeEventValues(list));
            }
            // The trigger list is refreshed at most once, when any requested push, wifi or
            // bluetooth value is true. The check uses the requested values, not the recomputed
            // ones.
            for (final NameValuePair setting : this.settings) {
                if (setting.first.equals("push_enabled") || setting.first.equals("wifi_enabled") || setting.first.equals("bluetooth_enabled")) {
                    if ((Boolean) setting.second) {
                        TriggerListUpdater.updateTriggerList(this.context);
                        break;
                    }
                    continue;
                }
            }
            // The status check and the success callback run last, after the preference is saved
            // and the event is logged.
            AppStatusChecker.checkStatus(this.context);
            this.callback.onResponse(Boolean.TRUE);
        }

        protected final Boolean doInBackground(Object... array) {
            return this.runUpdates();
        }
    }
}
