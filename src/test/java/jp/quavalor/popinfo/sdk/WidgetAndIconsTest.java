/*
 * Tests the home-screen widget and icon loading against the stub server. The custom shadow turns a
 * provider-wide widget update into an update of each widget id, so the view of the created widget
 * reflects every push. The first test checks the widget's default text, the no-icon image, a
 * downloaded bitmap, and a background tap that opens the message view without logging an open
 * event. The second test goes through setIcon's cases: null, empty, downloaded and cached,
 * missing, and a download cut short.
 */
package jp.quavalor.popinfo.sdk;

import static jp.quavalor.popinfo.sdk.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import jp.quavalor.popinfo.sdk.baseui.PopinfoBaseMessageView;
import jp.quavalor.popinfo.sdk.common.AppUtils;
import jp.quavalor.popinfo.stub.ApiServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetAndIconsTest.HostAppWidgetManager.class)
public class WidgetAndIconsTest extends WithServer {

	/** The home screen updates every widget of a provider, which Robolectric's shadow lacks. */
	@Implements(AppWidgetManager.class)
	public static class HostAppWidgetManager extends ShadowAppWidgetManager {
		/**
		 * This is the real manager being shadowed; calling its id-based updateAppWidget goes
		 * through the shadow's own handling of widget ids.
		 */
		@RealObject
		private AppWidgetManager real;

		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			real.updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/**
	 * Resolves a resource id by name and type through AppUtils.getResourceId.
	 */
	private static int id(String name, String type) {
		return AppUtils.getResourceId(app(), name, type);
	}

	@Test
	public void widgetShowsTheLatestMessageAndItsIconAndItsTapOpensTheMessage() throws Exception {
		AndroidHost.registered();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
		int widget = widgets.createWidget(PopinfoWidget.class, id("popinfo_widget", "layout"));
		View view = widgets.getViewFor(widget);
		// Before any push the widget shows the text "popinfo example".
		assertEquals("popinfo example", ((TextView) view.findViewById(id("message", "id"))).getText().toString());

		// A push with no icon extra makes the widget show popinfo_no_icon.
		AndroidHost.broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("id", "1002")
				.putExtra("message", Base64.encodeToString("No icon".getBytes(), Base64.DEFAULT)));
		view = widgets.getViewFor(widget);
		assertEquals(id("popinfo_no_icon", "drawable"),
				shadowOf(((ImageView) view.findViewById(id("icon", "id"))).getDrawable()).getCreatedFromResId());

		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("id", "1001").putExtra("icon", "http://localhost:" + ApiServer.PORT + "/icons/shop.png")
				.putExtra("message", Base64.encodeToString("Widget text".getBytes(), Base64.DEFAULT));
		AndroidHost.broadcast(push);
		view = widgets.getViewFor(widget);
		assertEquals("Widget text", ((TextView) view.findViewById(id("message", "id"))).getText().toString());
		// An icon URL served by the stub is downloaded and shown as a BitmapDrawable.
		assertTrue(((ImageView) view.findViewById(id("icon", "id"))).getDrawable() instanceof BitmapDrawable);

		shadowOf(app()).clearNextStartedActivities();
		view.findViewById(id("background", "id")).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<String> actions = AndroidHost.runServices();
		// The tap runs only START_ACTIVITY and opens message 1001, the latest one. Unlike a
		// notification tap, it logs no "_S.push.open" event.
		assertEquals(List.of(PopinfoService.START_ACTIVITY), actions);
		Intent opened = shadowOf(app()).getNextStartedActivity();
		assertEquals(PopinfoBaseMessageView.class.getName(), opened.getComponent().getClassName());
		assertEquals("1001", opened.getStringExtra("id"));
		assertNull(AndroidHost.eventValue("_S.push.open"));
	}

	@Test
	public void setIconShowsDefaultNoneCachedDownloadedOrFailedIcons() throws Exception {
		ImageView icon = new ImageView(app());
		// A null URL gives the default icon, while an empty string gives the no-icon image.
		PopinfoUtils.setIcon(app(), icon, null);
		assertEquals(id("popinfo_default_icon", "drawable"), shadowOf(icon.getDrawable()).getCreatedFromResId());
		PopinfoUtils.setIcon(app(), icon, "");
		assertEquals(id("popinfo_no_icon", "drawable"), shadowOf(icon.getDrawable()).getCreatedFromResId());

		String served = "http://localhost:" + ApiServer.PORT + "/icons/shop.png";
		assertFalse(AppUtils.iconFileExists(app(), served));
		PopinfoUtils.setIcon(app(), icon, served);
		// The download completes once the main looper idles, and the file is then cached.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AppUtils.iconFileExists(app(), served));
		assertTrue(icon.getDrawable() instanceof BitmapDrawable);

		// Cached: shown without the server.
		server.close();
		ImageView cached = new ImageView(app());
		PopinfoUtils.setIcon(app(), cached, served);
		assertTrue(cached.getDrawable() instanceof BitmapDrawable);

		// The server is closed and this file is not cached, so the fetch fails and the error icon
		// is shown.
		PopinfoUtils.setIcon(app(), icon, "http://localhost:" + ApiServer.PORT + "/icons/missing.png");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(id("popinfo_error_icon", "drawable"), shadowOf(icon.getDrawable()).getCreatedFromResId());

		// The connection drops partway through the icon: no file is kept, so the next call fetches it again.
		try (ServerSocket dropping = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket connection = dropping.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					// Reads request lines until the blank line that ends the headers.
					while (!request.readLine().isEmpty()) {
					}
					// The reply declares a chunk of hex 1000 (4096) bytes but sends only 100, and
					// the socket closes when the try block ends, so the body stops early.
					connection.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n"
							+ "Transfer-Encoding: chunked\r\n\r\n1000\r\n" + "x".repeat(100)).getBytes());
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}).start();
			String dropped = "http://localhost:" + dropping.getLocalPort() + "/icons/shop.png";
			PopinfoUtils.setIcon(app(), icon, dropped);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(id("popinfo_error_icon", "drawable"), shadowOf(icon.getDrawable()).getCreatedFromResId());
			// No partial file is kept, so a later call fetches the icon again.
			assertFalse(AppUtils.iconFileExists(app(), dropped));
		}
	}
}
