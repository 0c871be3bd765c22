/*
 * Subclasses the SDK's base list, message, popup and adapter classes the way a host app would, and
 * records each hook call in the shared hooks list. It then checks the screens against the test
 * server: fetching, refreshing, error dialogs, geolocation prompts, popup decoding and list
 * formatting. setUp clears hooks and registers a user before each test, because hooks is static
 * and would otherwise keep entries from earlier tests.
 */
package jp.quavalor.popinfo.sdk.baseui;

import static jp.quavalor.popinfo.sdk.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.quavalor.popinfo.sdk.AndroidHost;
import jp.quavalor.popinfo.sdk.WithServer;
import jp.quavalor.popinfo.sdk.PopinfoUtils;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.data.PopinfoMessage;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends WithServer {
	/**
	 * Hook calls from the host subclasses, in the order they happened; it is static so the
	 * activities Robolectric builds can add to it.
	 */
	static final List<String> hooks = new ArrayList<>();

	/** A host's list screen. */
	public static class HostList extends PopinfoBaseList {
		@Override
		protected void onInitialized(boolean newMessage) {
			hooks.add("list initialized " + newMessage);
		}

		@Override
		protected void onMessageUpdated() {
			hooks.add("list updated");
		}
	}

	/** A host's message screen. */
	public static class HostMessageView extends PopinfoBaseMessageView {
		@Override
		protected void onInitialized(PopinfoMessage message) {
			hooks.add("message " + message.id + " " + message.title);
		}
	}

	/** A host's popup. */
	public static class HostPopup extends PopinfoBasePopup {
		@Override
		protected void onInitialized(boolean onLockScreen, long id, String message, String icon) {
			hooks.add("popup " + id + " " + message);
		}
	}

	/** A host's list adapter. */
	static class HostAdapter extends PopinfoBaseListAdapter {
		HostAdapter() {
			super(app(), null);
		}
	}

	@Before
	public void setUp() throws Exception {
		hooks.clear();
		AndroidHost.registered();
	}

	/**
	 * Returns the message text of the latest alert dialog Robolectric recorded.
	 */
	private static String latestDialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void listFetchesOnCreateRefreshesOnUpdateAndRecordsAppearances() throws Exception {
		ActivityController<HostList> list = Robolectric.buildActivity(HostList.class).setup();
		// Idling the main looper lets the fetch started on create finish before the hooks are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("list initialized true"), hooks);
		// The server starts with two messages, and both are now stored.
		assertEquals(2, PopinfoUtils.getPopinfoAllMessages(app()).size());
		assertTrue(AndroidHost.eventNames().contains("_S.list.appear"));

		server.addMessage("example-app", null, new JSONObject().put("id", "1003").put("type", "normal")
				.put("test", "0").put("shop", "Shop").put("icon", "").put("title", "New").put("content-type", "text/plain")
				.put("content", "New").put("category", "news").put("message", "New"));
		// With messages marked as not received and the package's C2D_MESSAGE permission granted,
		// the UPDATE broadcast fetches the list again, calls onMessageUpdated, and stores the
		// third message.
		PopinfoPrefs.setMessagesReceived(app(), false);
		shadowOf(app()).grantPermissions(app().getPackageName() + ".permission.C2D_MESSAGE");
		AndroidHost.broadcast(new Intent(PopinfoBaseList.UPDATE));
		assertEquals(List.of("list initialized true", "list updated"), hooks);
		assertEquals(3, PopinfoUtils.getPopinfoAllMessages(app()).size());

		// Pausing the list screen records the disappear event.
		list.pause();
		assertTrue(AndroidHost.eventNames().contains("_S.list.disappear"));
	}

	@Test
	public void messageViewShowsStoredMessageOrFetchesAndReportsWhatIsMissing() throws Exception {
		// Fetching the list first stores message 1001 locally.
		jp.quavalor.popinfo.sdk.background.MessageQueries.getInfoList(app());
		Intent intent = new Intent(app(), HostMessageView.class).putExtra("id", "1001");
		Robolectric.buildActivity(HostMessageView.class, intent).setup();
		assertEquals(List.of("message 1001 Welcome"), hooks);
		// Opening the message marks it read, and the appear event begins with its ID.
		assertTrue(PopinfoUtils.getPopinfoAllMessages(app()).stream().anyMatch(m -> m.id == 1001 && m.read));
		assertEquals("id=1001", AndroidHost.eventValue("_S.detail.appear").split("&")[0]);

		// Stored messages are all there is: a missing id is not found (dialog 8).
		Robolectric.buildActivity(HostMessageView.class, new Intent(app(), HostMessageView.class).putExtra("id", "9999")).setup();
		assertEquals(app().getString(app().getResources().getIdentifier("popinfo_message_not_found", "string", app().getPackageName())),
				latestDialogMessage());

		// Not yet received: the list is fetched first; the server has no such message (dialog 8).
		PopinfoPrefs.setMessagesReceived(app(), false);
		// Clearing the recorded dialogs makes sure the dialog checked next comes from this screen.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(HostMessageView.class, new Intent(app(), HostMessageView.class).putExtra("id", "9999")).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app().getString(app().getResources().getIdentifier("popinfo_message_not_found", "string", app().getPackageName())),
				latestDialogMessage());

		// The server cannot be reached (dialog 7).
		server.close();
		// The fetch is forced again, so the failure comes from the closed server and not from the
		// stored list.
		PopinfoPrefs.setMessagesReceived(app(), false);
		Robolectric.buildActivity(HostMessageView.class, new Intent(app(), HostMessageView.class).putExtra("id", "9999")).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app().getString(app().getResources().getIdentifier("popinfo_message_error_network", "string", app().getPackageName())),
				latestDialogMessage());
	}

	@Test
	public void messagePageGetsTheLocationOnlyWhenTheUserAllowsIt() {
		jp.quavalor.popinfo.sdk.background.MessageQueries.getInfoList(app());
		HostMessageView view = Robolectric.buildActivity(HostMessageView.class,
				new Intent(app(), HostMessageView.class).putExtra("id", "1001")).setup().get();
		// Configures a WebView through the screen and takes the WebChromeClient it installed.
		WebChromeClient page = shadowOf(view.setPopinfoMessageWebViewSettings(new WebView(view), "<p>Sale</p>")).getWebChromeClient();
		List<Boolean> answers = new ArrayList<>();
		GeolocationPermissions.Callback answer = (origin, allow, retain) -> answers.add(allow);
		page.onGeolocationPermissionsShowPrompt("https://shop.example", answer);
		// The prompt gives no answer until the user chooses, and the dialog begins with the asking
		// origin.
		assertEquals(List.of(), answers);
		assertTrue(latestDialogMessage().startsWith("https://shop.example"));
		// Denying the first prompt and allowing the second gives the answers false and then true.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		page.onGeolocationPermissionsShowPrompt("https://shop.example", answer);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(false, true), answers);
	}

	@Test
	public void popupDecodesItsMessageAndId() {
		// The message extra is Base64 text and the ID is a string; the popup hook receives the
		// decoded text and the ID 77.
		Intent intent = new Intent(app(), HostPopup.class).putExtra("id", "77")
				.putExtra("message", Base64.encodeToString("Hello popup".getBytes(), Base64.DEFAULT)).putExtra("icon", "");
		Robolectric.buildActivity(HostPopup.class, intent).setup();
		assertEquals(List.of("popup 77 Hello popup"), hooks);
	}

	@Test
	public void adapterGivesFriendlyTimesAndRowStyles() {
		HostAdapter adapter = new HostAdapter();
		long now = System.currentTimeMillis();
		// 150000 ms is 2.5 minutes, shown as "2 min ago", and 5400000 ms is 1.5 hours, shown as "1
		// hr ago", so the counts are cut, not rounded.
		assertEquals("2 min ago", adapter.getFriendlyTime(app(), now - 150000));
		assertEquals("1 hr ago", adapter.getFriendlyTime(app(), now - 5400000));
		// 00:30 on the previous day counts as yesterday at any current time.
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		yesterday.set(Calendar.HOUR_OF_DAY, 0);
		yesterday.set(Calendar.MINUTE, 30);
		assertEquals("Yesterday", adapter.getFriendlyTime(app(), yesterday.getTimeInMillis()));
		// Five days back falls outside the relative forms and is shown as a yyyy/MM/dd date.
		long older = now - 5L * 24 * 3600000;
		assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(older), adapter.getFriendlyTime(app(), older));

		View row = new View(app());
		TextView title = new TextView(app());
		// A last argument of 0 gives a white row and black title; 1 gives a light grey row and a
		// darker grey title.
		adapter.setPopinfoListStyle(app(), row, title, 0L);
		assertEquals(0xFFFFFFFF, ((ColorDrawable) row.getBackground()).getColor());
		assertEquals(0xFF000000, title.getCurrentTextColor());
		adapter.setPopinfoListStyle(app(), row, title, 1L);
		assertEquals(0xFFE0E0E0, ((ColorDrawable) row.getBackground()).getColor());
		assertEquals(0xFF606060, title.getCurrentTextColor());
	}
}
