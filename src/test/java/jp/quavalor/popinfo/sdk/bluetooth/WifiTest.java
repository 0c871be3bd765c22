/*
 * Feeds Wi-Fi scan results through Robolectric's WifiManager shadow and the SCAN_RESULTS
 * broadcast. It then checks which triggers the server receives, that the scan alarm keeps itself
 * armed, and which _wifi.in and _wifi.out events are recorded for whitelisted networks. setUp
 * fetches the trigger list first, so a scan has triggers to match against. triggersSent reduces
 * the server's trigger bodies to their info_id values, so a repeated send shows only in the
 * array's length.
 */
package jp.quavalor.popinfo.sdk.bluetooth;

import static jp.quavalor.popinfo.sdk.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.quavalor.popinfo.sdk.AndroidHost;
import jp.quavalor.popinfo.sdk.WithServer;
import jp.quavalor.popinfo.sdk.Popinfo;
import jp.quavalor.popinfo.sdk.PopinfoService;
import jp.quavalor.popinfo.sdk.event.EventDatabase;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiTest extends WithServer {
	private String id;

	@Before
	public void setUp() throws Exception {
		AndroidHost.radiosOn();
		AndroidHost.optedIn(true);
		AndroidHost.startAndLeave();
		id = Popinfo.getPopinfoId(app());
		AndroidHost.handle(new Intent(app(), PopinfoService.class).setAction(PopinfoService.ACTION_TRIGGER_LIST));
	}

	private static ScanResult network(String ssid, String bssid, int level) {
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		result.BSSID = bssid;
		result.level = level;
		return result;
	}

	/** The radio finds these networks; Android broadcasts SCAN_RESULTS and runs the services. */
	private static List<String> scanFinds(ScanResult... found) {
		// With no arguments this sets an empty result list, a scan that sees nothing.
		shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(found));
		return AndroidHost.broadcast(new Intent("android.net.wifi.SCAN_RESULTS"));
	}

	private Set<Integer> triggersSent() throws Exception {
		JSONArray triggers = server.user(id).getJSONArray("triggers");
		Set<Integer> ids = new HashSet<>();
		for (int i = 0; i < triggers.length(); i++) {
			ids.add(triggers.getJSONObject(i).getInt("info_id"));
		}
		return ids;
	}

	@Test
	public void scanAlarmStartsAScanAndRearmsItself() throws Exception {
		assertNotNull(AndroidHost.alarm(PopinfoService.ACTION_WIFI_SCAN));
		shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE))
				.setScanResults(List.of(network("ExampleShopWiFi", "11:22:33:44:55:66", -70)));
		List<String> actions = AndroidHost.fireAlarm(PopinfoService.ACTION_WIFI_SCAN);
		// Runs what the alarm left on the main looper before the queued services are run.
		shadowOf(Looper.getMainLooper()).idle();
		actions.addAll(AndroidHost.runServices());
		assertTrue(actions.toString(), actions.contains(PopinfoService.ACTION_WIFI_SCAN_RESULTS));
		assertNotNull(AndroidHost.alarm(PopinfoService.ACTION_WIFI_SCAN));
	}

	@Test
	public void matchedNetworksAreSentOnceOrNotWithinTheirInterval() throws Exception {
		scanFinds(network("ExampleShopWiFi", "11:22:33:44:55:66", -85));
		// At -85 the network is expected to be too weak to trigger, so nothing is sent.
		assertEquals(Collections.emptySet(), triggersSent());

		scanFinds(network("ExampleShopWiFi", "11:22:33:44:55:66", -70), network("Other", "AA:BB:CC:DD:EE:FF", -70));
		// Matches 2001 by ESSID and 2003 by BSSID, even though the scan gives the BSSID in upper
		// case and the trigger list gives it in lower case.
		assertEquals(Set.of(2001, 2003), triggersSent());
		assertEquals(2, server.user(id).getJSONArray("triggers").length());

		scanFinds(network("ExampleShopWiFi", "11:22:33:44:55:66", -60), network("Other", "AA:BB:CC:DD:EE:FF", -60));
		// Stronger signals one scan later add no trigger body, because both triggers were already
		// sent.
		assertEquals(2, server.user(id).getJSONArray("triggers").length());
	}

	@Test
	public void whitelistedNetworksAreRecordedInAndOut() {
		scanFinds(network("ExampleShopWiFi", "11:22:33:44:55:66", -70));
		// The second sighting, at -75, must not start a second stay; Other is not whitelisted and
		// records nothing.
		scanFinds(network("ExampleShopWiFi", "11:22:33:44:55:66", -75), network("Other", "AA:BB:CC:DD:EE:FF", -50));
		assertEquals(1, Collections.frequency(AndroidHost.eventNames(), "_wifi.in"));
		assertTrue(AndroidHost.eventValue("_wifi.in").contains("essid=ExampleShopWiFi&rssi=-70"));

		// Not seen for 15 seconds: the stay ends with its strongest signal.
		EventDatabase.openWritable(app()).execSQL("UPDATE stay_list SET updated = updated - 16000");
		scanFinds();
		// maxRssi is -70, the larger of the readings -70 and -75; the 16000 ms shift puts the last
		// update one second past the limit.
		assertTrue(AndroidHost.eventValue("_wifi.out").contains("essid=ExampleShopWiFi&maxRssi=-70"));
	}
}
