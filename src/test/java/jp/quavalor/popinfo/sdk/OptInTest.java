/*
 * Robolectric tests drive the opt-in dialogs that setting up MainActivity starts, click their
 * buttons, and then check the stored preference flags and the calls recorded by RecordingCallback.
 * Each test begins with AndroidHost.newProcess and names RecordingCallback in
 * POPINFO_CALLBACK_CLASS meta-data, so the SDK reports to it. The first test follows the
 * permission-fragment path at the app's default target. The second lowers targetSdkVersion to 22,
 * which makes a chain of plain dialogs run instead.
 */
package jp.quavalor.popinfo.sdk;

import static jp.quavalor.popinfo.sdk.AndroidHost.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.Arrays;

import jp.quavalor.popinfo.example.MainActivity;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OptInTest {

	@Before
	public void setUp() throws Exception {
		AndroidHost.newProcess();
		AndroidHost.setMetaData("POPINFO_CALLBACK_CLASS", RecordingCallback.class.getName());
	}

	/**
	 * Finds the most recent dialog, asserts it is still showing, and clicks the given button. It
	 * then idles the main looper so that work posted by the click runs before the caller asserts,
	 * such as the next dialog appearing or preferences being written.
	 */
	private static AlertDialog click(int button) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void optInFragmentAsksPushThenLocationPermission() {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idling lets the first dialog appear, because click reads whichever dialog was shown
		// last.
		shadowOf(Looper.getMainLooper()).idle();

		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(PopinfoPrefs.getBool(app(), "popinfo_enabled"));
		assertTrue(PopinfoPrefs.getBool(app(), "popinfo_agreement_push"));

		// The fragment's permission request reaches the system as an activity for result.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
				request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The permission result is passed to the fragment tagged "DialogV23Fragment" directly,
		// with request code 1. The grant given to the app just above matches it.
		activity.getFragmentManager().findFragmentByTag("DialogV23Fragment").onRequestPermissionsResult(1,
				new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
				new int[]{PackageManager.PERMISSION_GRANTED});

		assertTrue(PopinfoPrefs.getBool(app(), "popinfo_location_enabled"));
		assertTrue(PopinfoPrefs.getBool(app(), "popinfo_agreement_location"));
		// Only the last recorded call is compared; earlier entries such as onOptInStarted are not
		// checked here.
		assertEquals("onOptInEnded true true", RecordingCallback.calls.get(RecordingCallback.calls.size() - 1));
	}

	@Test
	public void dialogChainBelowTarget23AsksAgreementPushAndLocation() throws Exception {
		// Setting target 22 before the activity is built selects the dialog chain.
		// POPINFO_SKIP_INIT_AGREEMENT false keeps the agreement dialog, so three dialogs follow:
		// agreement, push and location.
		app().getApplicationInfo().targetSdkVersion = 22;
		AndroidHost.setMetaData("POPINFO_SKIP_INIT_AGREEMENT", false);
		Robolectric.buildActivity(MainActivity.class).setup();

		assertEquals(Arrays.asList("onOptInStarted"), RecordingCallback.calls);
		click(DialogInterface.BUTTON_POSITIVE);
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(PopinfoPrefs.getBool(app(), "popinfo_enabled"));
		// Declining the location dialog leaves location off but still marks the location agreement
		// as answered, and the callback reports "true false".
		click(DialogInterface.BUTTON_NEGATIVE);

		assertFalse(PopinfoPrefs.getBool(app(), "popinfo_location_enabled"));
		assertTrue(PopinfoPrefs.getBool(app(), "popinfo_agreement_location"));
		assertEquals(Arrays.asList("onOptInStarted", "onOptInEnded true false"), RecordingCallback.calls);
	}
}
