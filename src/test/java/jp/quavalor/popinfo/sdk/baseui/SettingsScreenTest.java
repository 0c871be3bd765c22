/*
 * Opens PopinfoBaseSettings under different manifest meta-data and checks which preference rows
 * exist. It also checks how the push checkbox, interval field and token row react, and how the
 * location-source dialog saves its choice. open() builds a new activity each call, so meta-data
 * changed through AndroidHost.setMetaData takes effect at the next open.
 */
package jp.quavalor.popinfo.sdk.baseui;

import static jp.quavalor.popinfo.sdk.AndroidHost.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.ViewGroup;
import android.widget.EditText;

import jp.quavalor.popinfo.sdk.AndroidHost;
import jp.quavalor.popinfo.sdk.WithServer;
import jp.quavalor.popinfo.sdk.Popinfo;
import jp.quavalor.popinfo.sdk.PopinfoSettingUtils;
import jp.quavalor.popinfo.sdk.ui.LocationSourcePreference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest extends WithServer {

	@SuppressWarnings("deprecation")
	private static PopinfoBaseSettings open() {
		return Robolectric.buildActivity(PopinfoBaseSettings.class).setup().get();
	}

	@SuppressWarnings("deprecation")
	@Test
	public void rowsFollowTheMetaDataAndEmptyCategoriesGo() throws Exception {
		// With the default meta-data, the interval and location rows show, but the segment and
		// lock-screen rows and the etc category do not.
		AndroidHost.registered();
		PopinfoBaseSettings settings = open();
		assertNotNull(settings.findPreference("popinfo_getinfo_interval"));
		assertNotNull(settings.findPreference("popinfo_location"));
		assertNull(settings.findPreference("popinfo_segment_settings"));
		assertNull(settings.findPreference("popinfo_show_on_lockscreen_enabled"));
		assertNull(settings.findPreference("popinfo_etc"));

		// Turning polling off and giving no location sources removes the settings category and the
		// location row; the three show flags add their rows.
		AndroidHost.setMetaData("POPINFO_USES_POLLING_MODE", false);
		AndroidHost.setMetaData("POPINFO_LOCATION_SOURCES", "");
		AndroidHost.setMetaData("POPINFO_SHOW_SEGMENT_SETTINGS", true);
		AndroidHost.setMetaData("POPINFO_SHOW_ON_LOCKSCREEN", true);
		AndroidHost.setMetaData("POPINFO_SHOW_EVENT_TRACKING_SETTINGS", true);
		settings = open();
		assertNull(settings.findPreference("popinfo_settings"));
		assertNull(settings.findPreference("popinfo_location"));
		assertNotNull(settings.findPreference("popinfo_segment_settings"));
		assertNotNull(settings.findPreference("popinfo_show_on_lockscreen_enabled"));
		assertNotNull(settings.findPreference("popinfo_event_tracking_enabled"));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void checkboxesFlipAfterTheServerIntervalMustBeANumberTokenRowShowsTheId() throws Exception {
		AndroidHost.registered();
		PopinfoBaseSettings settings = open();
		CheckBoxPreference push = (CheckBoxPreference) settings.findPreference("popinfo_enabled");
		assertTrue(push.isChecked());
		// The listener returns false, and the box flips only after the server accepts the change
		// and the main looper runs.
		assertFalse(push.getOnPreferenceChangeListener().onPreferenceChange(push, false));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(push.isChecked());
		assertFalse(PopinfoSettingUtils.isPushEnabled(app()));

		// With the server closed, turning push back on fails, so the box stays unchecked.
		server.close();
		assertFalse(push.getOnPreferenceChangeListener().onPreferenceChange(push, true));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(push.isChecked());

		Preference interval = settings.findPreference("popinfo_getinfo_interval");
		// A non-numeric interval is refused with an invalid-number toast, while "10" is accepted.
		assertFalse(interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "ten"));
		assertEquals(app().getString(app().getResources().getIdentifier("popinfo_settings_invalid_number", "string", app().getPackageName())),
				ShadowToast.getTextOfLatestToast());
		assertTrue(interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "10"));

		Preference token = settings.findPreference("popinfo_about_token");
		// Clicking the token row shows a dialog whose EditText holds the popinfo ID.
		token.getOnPreferenceClickListener().onPreferenceClick(token);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText shown = (EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
		assertEquals(Popinfo.getPopinfoId(app()), shown.getText().toString());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void locationSourcesListOnlyUsedSourcesAndSaveAllOrAList() throws Exception {
		// The sources GPS and Wi-Fi produce the entry values gps, network and wifi.
		AndroidHost.setMetaData("POPINFO_LOCATION_SOURCES", "GPS,Wi-Fi");
		AndroidHost.registered();
		PopinfoBaseSettings settings = open();
		LocationSourcePreference sources = (LocationSourcePreference) settings.findPreference("popinfo_location_mode");
		assertArrayEquals(new CharSequence[]{"gps", "network", "wifi"}, sources.getEntryValues());

		// onClick is called by reflection to open the selection dialog.
		ReflectionHelpers.callInstanceMethod(sources, "onClick");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) sources.getDialog();
		// Clicking item 0 (gps) and confirming saves the remaining sources as |network|wifi|.
		shadowOf(dialog).clickOnItem(0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("|network|wifi|", PopinfoSettingUtils.getLocationMode(app()));

		ReflectionHelpers.callInstanceMethod(sources, "onClick");
		shadowOf(Looper.getMainLooper()).idle();
		dialog = (AlertDialog) sources.getDialog();
		// Clicking gps again selects every source, which is saved as "all" instead of a list.
		shadowOf(dialog).clickOnItem(0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("all", PopinfoSettingUtils.getLocationMode(app()));
	}
}
