/*
 * Tests the screens and actions that PopinfoUiUtils opens, using started-activity intents recorded
 * by Robolectric. setUp registers a user and clears the activities that started so far, so next
 * returns only what each test starts. The checks cover going back to the host's main activity, the
 * list, settings and message screens (with optional activity classes), the open events recorded
 * from a popup and from a URL, clearing notifications, and the arguments openUrl refuses.
 */
package jp.quavalor.popinfo.sdk;

import static jp.quavalor.popinfo.sdk.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.quavalor.popinfo.example.MainActivity;
import jp.quavalor.popinfo.sdk.baseui.PopinfoBaseList;
import jp.quavalor.popinfo.sdk.baseui.PopinfoBaseMessageView;
import jp.quavalor.popinfo.sdk.baseui.PopinfoBasePopup;
import jp.quavalor.popinfo.sdk.baseui.PopinfoBaseSettings;
import jp.quavalor.popinfo.sdk.background.MessageQueries;
import jp.quavalor.popinfo.sdk.exception.InvalidArgumentException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends WithServer {

	@Before
	public void setUp() throws Exception {
		AndroidHost.registered();
		shadowOf(app()).clearNextStartedActivities();
	}

	/**
	 * Removes and returns the oldest recorded activity intent of the application, or null when
	 * none is left.
	 */
	private static Intent next() {
		return shadowOf(app()).getNextStartedActivity();
	}

	@Test
	public void goToMainActivityAutoOrByClassName() throws Exception {
		// With auto, the SDK resolves the host's main activity to MainActivity; in both cases the
		// list screen finishes itself.
		AndroidHost.setMetaData("POPINFO_MAIN_ACTIVITY_CLASS", "auto");
		Activity list = Robolectric.buildActivity(PopinfoBaseList.class).setup().get();
		PopinfoUiUtils.goToMainActivity(list);
		assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertTrue(list.isFinishing());

		AndroidHost.setMetaData("POPINFO_MAIN_ACTIVITY_CLASS", MainActivity.class.getName());
		list = Robolectric.buildActivity(PopinfoBaseList.class).setup().get();
		PopinfoUiUtils.goToMainActivity(list);
		Intent main = shadowOf(list).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// Only the CLEAR_TOP bit is compared, so other flags on the intent do not matter.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		assertTrue(list.isFinishing());
	}

	@Test
	public void showsTheListSettingsAndMessageScreens() throws Exception {
		PopinfoUiUtils.showPopinfoList(app());
		assertEquals(PopinfoBaseList.class.getName(), next().getComponent().getClassName());
		PopinfoUiUtils.showPopinfoList(app(), MainActivity.class);
		assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
		PopinfoUiUtils.showPopinfoSettings(app());
		assertEquals(PopinfoBaseSettings.class.getName(), next().getComponent().getClassName());
		// A null activity class falls back to PopinfoBaseSettings.
		PopinfoUiUtils.showPopinfoSettings(app(), null);
		assertEquals(PopinfoBaseSettings.class.getName(), next().getComponent().getClassName());

		// Fetching the list stores 1001 and 1002 in the database, which the message-object
		// overloads below need.
		MessageQueries.getInfoList(app());
		PopinfoUiUtils.showMessageView(app(), 1001);
		assertEquals("1001", next().getStringExtra("id"));
		PopinfoUiUtils.showMessageView(app(), 1001, MainActivity.class);
		assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
		PopinfoUiUtils.showMessageView(app(), PopinfoUtils.getPopinfoMessage(app(), 1001), null);
		assertEquals("1001", next().getStringExtra("id"));
		// Opening a message object's screen shows it.
		PopinfoUiUtils.showMessageView(app(), PopinfoUtils.getPopinfoMessage(app(), 1002));
		Intent messageView = next();
		assertEquals(PopinfoBaseMessageView.class.getName(), messageView.getComponent().getClassName());
		// Building the message view activity from that intent is what marks 1002 read.
		Robolectric.buildActivity(PopinfoBaseMessageView.class, messageView).setup();
		assertTrue(PopinfoUtils.getPopinfoAllMessages(app()).stream().anyMatch(m -> m.id == 1002 && m.read));

		// From a popup, the open is recorded with src popup.
		Activity popup = Robolectric.buildActivity(PopinfoBasePopup.class,
				new Intent().putExtra("id", "1001").putExtra("message", "")).setup().get();
		PopinfoUiUtils.showMessageView(popup, 1001);
		assertEquals("_popup", shadowOf(popup).getNextStartedActivity().getStringExtra("src"));
		assertTrue(AndroidHost.eventValue("_S.push.open").startsWith("id=1001&src=popup"));
	}

	@Test
	public void clearsNotificationsAndOpensUrls() throws Exception {
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification is posted first, so clearNotification has something to remove.
		manager.notify(0, new Notification());
		PopinfoUiUtils.clearNotification(app());
		assertEquals(0, shadowOf(manager).size());

		// Besides starting ACTION_VIEW for the URL, openUrl records a _S.detail.openUrl event with
		// the id and src button.
		PopinfoUiUtils.openUrl(app(), "http://localhost/page", 1001);
		Intent view = next();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://localhost/page"), view.getData());
		assertTrue(AndroidHost.eventValue("_S.detail.openUrl").startsWith("id=1001&src=button&url="));

		// A null URL and a negative id each throw InvalidArgumentException, and in both cases no
		// activity starts.
		for (Object[] bad : new Object[][]{{null, 1L}, {"http://localhost/page", -1L}}) {
			try {
				PopinfoUiUtils.openUrl(app(), (String) bad[0], (Long) bad[1]);
				fail();
			} catch (InvalidArgumentException e) {
				assertNull(next());
			}
		}
	}
}
