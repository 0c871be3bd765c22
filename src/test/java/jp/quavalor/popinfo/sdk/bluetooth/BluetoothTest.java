/*
 * Runs the SDK's Bluetooth scanning against Robolectric's Bluetooth adapter. start sets the
 * callback class and location sources, turns the radios on, opts in, starts the app and loads the
 * trigger list. A test then fires the scan alarm, feeds a found device to the LE scan callback the
 * SDK registered, and waits for the trigger to reach the server. The tests cover the BLU300 and
 * iBeacon paths, stay-out events, iBeacon record parsing and the Bluetooth-on broadcast.
 */
package jp.quavalor.popinfo.sdk.bluetooth;

import static jp.quavalor.popinfo.sdk.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import jp.quavalor.popinfo.sdk.AndroidHost;
import jp.quavalor.popinfo.sdk.WithServer;
import jp.quavalor.popinfo.sdk.Popinfo;
import jp.quavalor.popinfo.sdk.PopinfoService;
import jp.quavalor.popinfo.sdk.RecordingCallback;
import jp.quavalor.popinfo.sdk.event.EventDatabase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest extends WithServer {
	private static final String UUID = "0f0e0d0c-0b0a-0908-0706-050403020100";
	/**
	 * The popinfo ID from start, used to read this user's triggers on the server.
	 */
	private String id;

	private void start(String sources) throws Exception {
		AndroidHost.setMetaData("POPINFO_CALLBACK_CLASS", RecordingCallback.class.getName());
		AndroidHost.setMetaData("POPINFO_LOCATION_SOURCES", sources);
		AndroidHost.radiosOn();
		AndroidHost.optedIn(true);
		AndroidHost.startAndLeave();
		id = Popinfo.getPopinfoId(app());
		AndroidHost.handle(new Intent(app(), PopinfoService.class).setAction(PopinfoService.ACTION_TRIGGER_LIST));
	}

	private static ShadowBluetoothAdapter adapter() {
		return shadowOf(BluetoothAdapter.getDefaultAdapter());
	}

	/** The scan alarm fires; returns the LE scan the SDK then runs, once it runs. */
	private static BluetoothAdapter.LeScanCallback scanAlarm() throws Exception {
		AndroidHost.fireAlarm(PopinfoService.ACTION_BLUETOOTH_SCAN);
		// The scan does not register its callback at once, so the test waits until one is
		// registered.
		AndroidHost.await(() -> !adapter().getLeScanCallbacks().isEmpty());
		return adapter().getLeScanCallbacks().iterator().next();
	}

	private void awaitTrigger(int infoId) throws Exception {
		AndroidHost.await(() -> {
			try {
				// Waits until the user's trigger list on the server contains the given info_id.
				return server.user(id).getJSONArray("triggers").toString().contains("\"info_id\":" + infoId);
			} catch (Exception e) {
				// Rethrows read errors unchecked so they fail the test.
				throw new AssertionError(e);
			}
		});
	}

	/**
	 * Builds a 30-byte record: the 9-byte header, the 16 UUID bytes at indexes 9 to 24, then major
	 * and minor big-endian at 25 to 28, with byte 29 left 0. For example, major 1 gives record[25]
	 * = 0 and record[26] = 1.
	 */
	static byte[] iBeacon(String uuid, int major, int minor) {
		byte[] record = new byte[30];
		byte[] header = {2, 1, 6, 26, -1, 76, 0, 2, 21};
		System.arraycopy(header, 0, record, 0, header.length);
		String hex = uuid.replace("-", "");
		for (int i = 0; i < 16; i++) {
			// Each two-digit hex pair of the UUID becomes one byte.
			record[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		record[25] = (byte) (major >> 8);
		record[26] = (byte) major;
		record[27] = (byte) (minor >> 8);
		record[28] = (byte) minor;
		return record;
	}

	@Test
	public void blu300ScanThroughTheVendorLibrarySendsAMatchedBeacon() throws Exception {
		start("GPS,BLU300");
		BluetoothAdapter.LeScanCallback found = scanAlarm();
		// An empty record still leads to trigger 2002 through the BLU300 path.
		found.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), -60, new byte[0]);
		awaitTrigger(2002);
		// The vendor library's search ends after its seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(adapter().getLeScanCallbacks().isEmpty());
	}

	@Test
	public void iBeaconScanSendsTriggersAndRecordsStays() throws Exception {
		start("GPS,iBeacon");
		BluetoothAdapter.LeScanCallback found = scanAlarm();
		found.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:55:44:33:22:11"), -70, iBeacon(UUID, 1, 2));
		awaitTrigger(2002);
		// The in event lists minor, major, uuid, type and rssi, in that order.
		assertTrue(AndroidHost.eventValue("_bluetooth.in").startsWith("minor=2&major=1&uuid=" + UUID + "&type=iBeacon&rssi=-70"));
		assertTrue(RecordingCallback.calls.contains("onFindIBeaconDeviceIn " + UUID + " 1 2"));
		AndroidHost.await(() -> adapter().getLeScanCallbacks().isEmpty());

		// Not seen for one and a half scan intervals: the stay ends at the next scan.
		EventDatabase.openWritable(app()).execSQL("UPDATE stay_list SET updated = updated - 60000");
		scanAlarm();
		assertTrue(AndroidHost.eventValue("_bluetooth.out").contains("&maxRssi=-70"));
		AndroidHost.await(() -> adapter().getLeScanCallbacks().isEmpty());

		assertEquals(UUID, IBeaconMessage.parse(-70, iBeacon(UUID, 1, 2)).uuid);
		byte[] other = iBeacon(UUID, 1, 2);
		// Changing header byte 5, or giving a 29-byte record, makes parse return null.
		other[5] = 0;
		assertNull(IBeaconMessage.parse(-70, other));
		assertNull(IBeaconMessage.parse(-70, new byte[29]));
	}

	@Test
	public void bluetoothTurnedOnRefreshesTriggersAndRearmsTheScan() throws Exception {
		start("GPS,iBeacon");
		AndroidHost.fireAlarm(PopinfoService.ACTION_BLUETOOTH_SCAN);
		AndroidHost.await(() -> adapter().getLeScanCallbacks().isEmpty());
		// The scan alarm is cancelled so that its presence later shows the broadcast set it again.
		jp.quavalor.popinfo.sdk.common.AlarmUtils.cancelAlarm(app(), PopinfoService.ACTION_BLUETOOTH_SCAN);

		List<String> actions = AndroidHost.broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		// Bluetooth turning on starts the state-change action and then a trigger-list refresh.
		assertEquals(List.of(PopinfoService.ACTION_BLUETOOTH_STATE_CHANGED, PopinfoService.ACTION_TRIGGER_LIST), actions);
		assertNotNull(AndroidHost.alarm(PopinfoService.ACTION_BLUETOOTH_SCAN));
	}
}
