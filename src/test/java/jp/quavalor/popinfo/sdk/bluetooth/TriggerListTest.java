/*
 * Checks how the service fills its local SQLite tables from the trigger list and from the
 * whitelist. The tests check the rows written, that a second fetch with the same stored hash
 * leaves the tables as they are, and that a changed hash replaces them. Each test plants a stray
 * row and forces the change by overwriting the saved hash.
 */
package jp.quavalor.popinfo.sdk.bluetooth;

import static jp.quavalor.popinfo.sdk.AndroidHost.app;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.quavalor.popinfo.sdk.AndroidHost;
import jp.quavalor.popinfo.sdk.WithServer;
import jp.quavalor.popinfo.sdk.PopinfoService;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.event.EventDatabase;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TriggerListTest extends WithServer {

	@Before
	public void setUp() throws Exception {
		AndroidHost.registered();
	}

	/**
	 * Runs a query and collects column 0 of every row as a string; the queries concatenate their
	 * columns so that one string holds a whole row, and try-with-resources closes the cursor.
	 */
	static List<String> rows(SQLiteDatabase db, String sql) {
		List<String> rows = new ArrayList<>();
		try (Cursor c = db.rawQuery(sql, null)) {
			while (c.moveToNext()) {
				rows.add(c.getString(0));
			}
		}
		return rows;
	}

	@Test
	public void triggerListFillsTheTablesSkipsAnUnchangedHashAndReplacesOnAChange() {
		Intent triggerList = new Intent(app(), PopinfoService.class).setAction(PopinfoService.ACTION_TRIGGER_LIST);
		AndroidHost.handle(triggerList);
		SQLiteDatabase db = TriggerDatabase.openWritable(app());
		// ifnull turns a missing essid or bssid into the text null, since concatenating a SQL NULL
		// with || would make the whole row NULL.
		assertEquals(List.of("2001 ExampleShopWiFi null", "2003 null aa:bb:cc:dd:ee:ff"),
				rows(db, "SELECT info_id || ' ' || ifnull(essid, 'null') || ' ' || ifnull(bssid, 'null') FROM wifi ORDER BY info_id"));
		assertEquals(List.of("2002 0f0e0d0c-0b0a-0908-0706-050403020100 1"),
				rows(db, "SELECT info_id || ' ' || uuid || ' ' || major FROM ibeacon"));
		assertEquals(List.of("2002 example-key 00:11:22:33:44:55"),
				rows(db, "SELECT info_id || ' ' || decrypt_key || ' ' || device_id FROM blu300"));

		db.execSQL("INSERT INTO wifi (info_id, essid, rssi) VALUES (9, 'Gone', -1000)");
		AndroidHost.handle(triggerList);
		// Three rows: the planted row 9 survives because the list's hash matches the one saved by
		// the first fetch.
		assertEquals(3, rows(db, "SELECT info_id FROM wifi").size());
		// A saved hash that no longer matches makes the next fetch rebuild the table, which drops
		// row 9.
		PopinfoPrefs.putString(app(), "popinfo_last_trigger_list_hash", "older");
		AndroidHost.handle(triggerList);
		assertEquals(List.of("2001", "2003"), rows(db, "SELECT info_id FROM wifi ORDER BY info_id"));
	}

	@Test
	public void whitelistFillsItsTableTheSameWay() {
		Intent whitelist = new Intent(app(), PopinfoService.class).setAction(PopinfoService.ACTION_WHITELIST);
		AndroidHost.handle(whitelist);
		SQLiteDatabase db = EventDatabase.openWritable(app());
		List<String> expected = List.of("0f0e0d0c-0b0a-0908-0706-050403020100_iBeacon -90 -95", "ExampleShopWiFi_ESSID -80 -90");
		assertEquals(expected, rows(db, "SELECT name_type || ' ' || rssi || ' ' || rssi_out FROM whitelist ORDER BY name_type"));

		// A stray row with placeholder signal levels: the same-hash fetch must keep it and the
		// changed hash must drop it.
		db.execSQL("INSERT INTO whitelist VALUES ('gone_ESSID', -1, -1)");
		AndroidHost.handle(whitelist);
		assertEquals(3, rows(db, "SELECT name_type FROM whitelist").size());
		PopinfoPrefs.putString(app(), "popinfo_last_whitelist_hash", "older");
		AndroidHost.handle(whitelist);
		assertEquals(expected, rows(db, "SELECT name_type || ' ' || rssi || ' ' || rssi_out FROM whitelist ORDER BY name_type"));
	}
}
