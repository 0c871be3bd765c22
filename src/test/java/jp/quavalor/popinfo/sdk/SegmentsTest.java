/*
 * Tests segment settings against the stub server from WithServer. They set and read segment
 * values, check the size of the full list, and check that the HTML form marks the chosen value as
 * checked. They also check the launch of the settings screen and the base URL the form loads with.
 * A second test checks that the initial segment dialog appears only once after opt-in.
 */
package jp.quavalor.popinfo.sdk;

import static jp.quavalor.popinfo.sdk.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import jp.quavalor.popinfo.example.MainActivity;
import jp.quavalor.popinfo.sdk.baseui.PopinfoBaseSegment;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.stub.ApiServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SegmentsTest extends WithServer {

	/** A host's segment screen that loads the form it is given. */
	public static class HostSegment extends PopinfoBaseSegment {
		WebView load(String form) {
			WebView webView = new WebView(this);
			loadData(this, webView, form);
			return webView;
		}
	}

	@Test
	public void segmentsAreSetReadAndTheFormLoads() throws Exception {
		// Before registration there is no popinfo id, so both the update and the screen launch
		// return false.
		assertFalse(PopinfoUtils.setSegments(app(), "interest", new String[]{"food"}));
		assertFalse(PopinfoUiUtils.showSegmentSettings(app()));

		String id = AndroidHost.registered();
		assertTrue(PopinfoUtils.setSegments(app(), "interest", new String[]{"food"}));
		// The stub server's user record shows the value that was sent.
		assertEquals("food", server.user(id).getJSONObject("segments").getJSONArray("interest").getString(0));
		List<HashMap<String, String>> set = PopinfoUtils.getSegments(app());
		assertEquals(1, set.size());
		assertEquals("interest", set.get(0).get("key_id"));
		assertEquals("food", set.get(0).get("value_id"));
		assertEquals(5, PopinfoUtils.getSegmentsAll(app()).size());

		Answer<String> form = new Answer<>();
		PopinfoUtilsAsync.getSegmentForm(app(), form);
		// The returned form marks the stored value "food" as the checked option.
		assertTrue(form.get(), form.get().contains("value=\"food\" checked>"));

		assertTrue(PopinfoUiUtils.showSegmentSettings(app()));
		assertEquals(PopinfoBaseSegment.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		WebView webView = Robolectric.buildActivity(HostSegment.class).setup().get().load(form.get());
		// The base URL is built from the stub port and the user id, so relative links in the form
		// resolve against the server.
		assertEquals("https://localhost:" + ApiServer.PORT + "/api/3.0/users/segment_form/android/" + id + "/",
				shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
	}

	@Test
	public void segmentDialogAppearsOnceAfterRegistration() throws Exception {
		AndroidHost.setMetaData("POPINFO_SHOW_SEGMENT_SETTINGS", true);
		AndroidHost.optedIn(false);
		Robolectric.buildActivity(MainActivity.class).setup();
		AndroidHost.runServices();
		// One second of main-looper time lets the delayed dialog appear after the services have
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		String title = app().getString(app().getResources().getIdentifier("popinfo_init_segment_title", "string", app().getPackageName()));
		assertEquals(title, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// This flag is what keeps the dialog from showing on the next start.
		assertTrue(PopinfoPrefs.getBool(app(), "popinfo_segment_initialized"));

		// Clearing the latest dialog means a null result afterwards proves no new dialog was
		// shown.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		AndroidHost.runServices();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
