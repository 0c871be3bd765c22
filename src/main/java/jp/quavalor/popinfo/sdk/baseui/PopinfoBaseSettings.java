/*
 * Preference screen for the SDK's user settings, inflated from an XML resource found by name and
 * wired up in defaultPrefsSetting. The push and location toggles and the location mode do not
 * change at once: their listeners return false, pass the new value to PopinfoSettingUtils, and
 * update the widget only when the async callback reports true. Entries that the manifest flags or
 * the current mode make irrelevant are removed, and any category left empty is dropped. Subclasses
 * can override the onPreferenceChanged and onInputErrorMethod hooks.
 */
package jp.quavalor.popinfo.sdk.baseui;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.widget.Toast;

import jp.quavalor.popinfo.sdk.PopinfoSettingUtils;
import jp.quavalor.popinfo.sdk.PopinfoUiUtils;
import jp.quavalor.popinfo.sdk.background.PopinfoSettings;
import jp.quavalor.popinfo.sdk.background.UserManager;
import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;
import jp.quavalor.popinfo.sdk.common.AppMetaData;
import jp.quavalor.popinfo.sdk.common.AppUtils;
import jp.quavalor.popinfo.sdk.common.DialogFactory;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;

public class PopinfoBaseSettings extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		defaultPrefsSetting();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	protected Preference.OnPreferenceChangeListener mNumberChangeListener =
			new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference pref, Object newValue) {
					String strNewValue = newValue.toString();
					// Accepts only positive integers without a leading zero: "15" passes, while
					// "0", "015", "-3" and "" are rejected with a toast and the old value stays.
					if (strNewValue.matches("^[1-9][0-9]*$")) {
						return true;
					} else {
						//無効な入力の場合の処理
						onInputErrorMethod();
						return false;
					}
				}
			};

	@SuppressWarnings("deprecation")
	protected final void defaultPrefsSetting() {
		int res = 0;
		res = AppUtils.getResourceId(this, "popinfo_prefs", "xml");
		addPreferencesFromResource(res);

		Preference chekbox_enabled = findPreference("popinfo_enabled");

		if (chekbox_enabled != null) {
			chekbox_enabled
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
					{
						@Override
						public boolean onPreferenceChange(final Preference preference, final Object newValue) {
							// The push change is applied asynchronously. Only a true response
							// checks the box and calls onPreferenceChanged with "push_enabled".
							PopinfoSettingUtils.setPushEnabled(
									PopinfoBaseSettings.this,
									(Boolean) newValue,
									new PopinfoAsyncCallback<Boolean>() {
										@Override
										public void onResponse(Boolean response) {
											if (!response)
												return;

											onPreferenceChanged("push_enabled", (Boolean)newValue);
											if (preference instanceof CheckBoxPreference) {
												((CheckBoxPreference)preference).setChecked((Boolean)newValue);
											}
										}
									});
							// Returning false keeps the stored value unchanged; setChecked in the
							// callback writes it once the change succeeds.
							return false;
						}
					});
		}

		Preference edited_interval = findPreference("popinfo_getinfo_interval");

		if (edited_interval != null) {
			edited_interval
					.setOnPreferenceChangeListener(mNumberChangeListener);
			// The interval is hidden under the same polling-mode and push-channel conditions that
			// make AlarmScheduler cancel the get-info alarm.
			if (!AppMetaData.usesPollingMode(this) || PopinfoPrefs.getBool(this, "popinfo_c2dm_available")) {
				PreferenceCategory settings_category = (PreferenceCategory) findPreference("popinfo_settings");

				if (settings_category != null && edited_interval != null) {
					settings_category.removePreference(edited_interval);
				}
			}
		}

		Preference segment_settings = findPreference("popinfo_segment_settings");

		if (segment_settings != null) {
			// Without the manifest flag, the entry is removed from the about category instead of
			// being wired.
			if (AppMetaData.getMetaBoolean(this, "POPINFO_SHOW_SEGMENT_SETTINGS")) {
				segment_settings
						.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference preference) {
								// A user without an ID gets a dialog instead of the segment
								// screen; returning true consumes the click.
								if (UserManager.hasPopinfoId(PopinfoBaseSettings.this)) {
									PopinfoUiUtils.showSegmentSettings(
											PopinfoBaseSettings.this);
								} else {
									DialogFactory.createDialog(PopinfoBaseSettings.this, 11);
								}
								return true;
							}
						});
			} else {
				PreferenceCategory about_category = (PreferenceCategory) findPreference("popinfo_about");

				if (about_category != null) {
					about_category.removePreference(segment_settings);
				}
			}
		}

		// The lock-screen option stays only when its manifest flag is true.
		if (!AppMetaData.getMetaBoolean(this, "POPINFO_SHOW_ON_LOCKSCREEN")) {
			Preference show_on_lockscreen_enabled = findPreference("popinfo_show_on_lockscreen_enabled");
			PreferenceCategory receive = (PreferenceCategory) findPreference("popinfo_receive");

			if (show_on_lockscreen_enabled != null && receive != null) {
				receive.removePreference(show_on_lockscreen_enabled);
			}
		}

		if (AppMetaData.usesAnyLocationSource(this)) {
			Preference location_enabled = findPreference(
					"popinfo_location_enabled");
			if (location_enabled != null) {
				location_enabled.setOnPreferenceChangeListener(
						new OnPreferenceChangeListener() {
							@Override
							public boolean onPreferenceChange(final Preference preference, final Object newValue) {
								PopinfoSettingUtils.setLocationEnabled(
										PopinfoBaseSettings.this,
										(Boolean)newValue,
										new PopinfoAsyncCallback<Boolean>() {
											@Override
											public void onResponse(Boolean response) {
												if (!response)
													return;

												// Called only after a successful change, with the
												// key "location_enabled".
												onPreferenceChanged("location_enabled", (Boolean)newValue);
												if (preference instanceof CheckBoxPreference) {
													((CheckBoxPreference)preference).setChecked((Boolean)newValue);
												}
											}
										});
								return false;
							}
						});
			}

			Preference location_mode = findPreference(
					"popinfo_location_mode");
			if (location_mode != null) {
				location_mode
						.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
							@Override
							public boolean onPreferenceChange(final Preference preference,
									final Object newValue) {
								// The mode string is applied asynchronously, and the list shows it
								// only after success; onPreferenceChanged is not called for it.
								PopinfoSettingUtils.setLocationSource(
										PopinfoBaseSettings.this,
										(String)newValue,
										new PopinfoAsyncCallback<Boolean>() {
											@Override
											public void onResponse(Boolean response) {
												if (!response)
													return;

												if (preference instanceof ListPreference) {
													((ListPreference)preference).setValue(newValue.toString());
												}
											}
										});
								return false;
							}
						});
			}
		} else {
			// Without any location source, the whole location category is removed from the screen.
			Preference location_category = findPreference("popinfo_location");
			if (location_category != null) {
				getPreferenceScreen().removePreference(location_category);
			}
		}

		Preference version_info = findPreference("popinfo_about_token");
		if (version_info != null) {
			version_info
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							DialogFactory.createDialog(PopinfoBaseSettings.this, 12);
							return true;
						}
					});
		}

		Preference etv_checkbox = findPreference("popinfo_event_tracking_enabled");
		if (etv_checkbox != null) {
			etv_checkbox
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							// Without the manifest flag the change is refused. Returning true lets
							// the checkbox store the value, which has already been passed to
							// PopinfoSettings.
							if (AppMetaData.getMetaBoolean(PopinfoBaseSettings.this, "POPINFO_SHOW_EVENT_TRACKING_SETTINGS")) {
								PopinfoSettings.setEventTrackingEnabled(PopinfoBaseSettings.this,
										((Boolean)newValue).booleanValue());
								return true;
							}
							return false;
						}
					});

			PreferenceCategory etcCategory = (PreferenceCategory)
					findPreference("popinfo_etc");
			if (etcCategory != null) {
				// The checkbox is removed when the flag is off, so the refusing branch above is
				// reached only if it is shown some other way.
				if (!AppMetaData.getMetaBoolean(this, "POPINFO_SHOW_EVENT_TRACKING_SETTINGS")) {
					etcCategory.removePreference(etv_checkbox);
				}
			}
		}

		// Runs last so that categories emptied by the removals above are caught.
		int categories = this.getPreferenceScreen().getPreferenceCount();
		// Goes from the last index down, because each removal shifts later items. For example,
		// removing index 2 of 0..3 leaves indices 0 and 1 still valid.
		for (int i = categories - 1; i >= 0; i--) {
			Preference p = this.getPreferenceScreen().getPreference(i);
			if (p instanceof PreferenceCategory) {
				PreferenceCategory category = (PreferenceCategory) p;

				if (category.getPreferenceCount() == 0)
					this.getPreferenceScreen().removePreference(category);
			}
		}
	}

	/**
	 * A no-op hook that subclasses override. It receives "push_enabled" or "location_enabled" with
	 * the confirmed value.
	 */
	protected void onPreferenceChanged(String key, boolean newValue) {}

	/**
	 * Shows a short toast with a string resource found by name, and runs whenever the number check
	 * rejects input.
	 */
	protected void onInputErrorMethod() {
		Toast.makeText(this, AppUtils.getStringResource(this, "popinfo_settings_invalid_number"), Toast.LENGTH_SHORT).show();
	}
}
