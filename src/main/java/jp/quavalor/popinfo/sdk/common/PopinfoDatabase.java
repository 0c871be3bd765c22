/*
 * SQLite helper for the SDK's local store in popinfoWifi.db at schema version 3, shared as one
 * process-wide instance from getInstance. onCreate and onUpgrade define tables for SSIDs, periods,
 * send and retry info, tracked events and Wi-Fi entries. The static methods insert rows into the
 * events table and bulk-delete them, reporting a failed statement as false instead of throwing.
 */
package jp.quavalor.popinfo.sdk.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.List;
import java.util.regex.Matcher;

public final class PopinfoDatabase extends SQLiteOpenHelper {

	/**
	 * Created lazily in the synchronized getInstance and kept for the life of the process.
	 */
	private static PopinfoDatabase instance = null;

	private PopinfoDatabase(final Context context) {
		// Raising the version number passed here makes SQLiteOpenHelper run onUpgrade on existing
		// databases.
		super(context, "popinfoWifi.db", null, 3);
	}

	// DB作成時に呼ばれるコールバック。
	@Override
	public final void onCreate(final SQLiteDatabase database) {
		database.execSQL("create table if not exists tb_ssids (" +
				"seqno INTEGER PRIMARY KEY AUTOINCREMENT,info_id text,essid text,bssid text,level integer)");
		database.execSQL("create table if not exists tb_periods (" +
				"seqno INTEGER PRIMARY KEY AUTOINCREMENT,info_id text,start integer,end integer)");
		database.execSQL("create table if not exists tb_sendInfo (info_id text primary key,start integer,end integer)");
		database.execSQL("create table if not exists tb_retryInfo (info_id text primary key, retryaftertime integer)");
		database.execSQL("CREATE TABLE if not exists events (id integer PRIMARY KEY "
				+ "AUTOINCREMENT,name TEXT NOT NULL,value TEXT DEFAULT '',timestamp integer NOT NULL);");

		// The Wi-Fi table and the events timestamp index are created after events, because the
		// index needs that table.
		createWifiTables(database);
	}

	// DBのバージョンアップ
	@Override
	public final void onUpgrade(final SQLiteDatabase database, int oldVersion, int newVersion) {
		// Version 1 databases lack the events table and the Wi-Fi objects, and version 2 lacks
		// only the Wi-Fi objects, so each case adds just what is missing. Any other old version
		// has every table dropped and rebuilt, which loses the stored rows.
		switch (oldVersion) {
			case 1:
				database.execSQL("CREATE TABLE if not exists events (id integer PRIMARY KEY "
						+ "AUTOINCREMENT,name TEXT NOT NULL,value TEXT DEFAULT '',timestamp integer NOT NULL);");

				createWifiTables(database);
				break;

				case 2:
					createWifiTables(database);
					break;

				default:	// それ以外のバージョンは作り直す
					database.execSQL("drop table if exists tb_ssids");
					database.execSQL("drop table if exists tb_periods");
					database.execSQL("drop table if exists tb_sendInfo");
					database.execSQL("drop table if exists tb_retryInfo");
					database.execSQL("drop table if exists events");
					database.execSQL("drop table if exists tb_wifiIn");
					onCreate(database);
					break;
		}
	}

	private static void createWifiTables(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE IF NOT EXISTS tb_wifiIn (" +
				"seqno INTEGER PRIMARY KEY," +
				"essid text," +
				"bssid text," +
				"level integer)");
		// The index statement has no IF NOT EXISTS, so this must only run when events exists and
		// the index does not.
		database.execSQL("CREATE INDEX events_timestamp_index ON events (timestamp);");
	}

	/**
	 * インスタンス取得
	 *
	 * @param context コンテキスト
	 * @return DBヘルパー
	 */
	public static synchronized PopinfoDatabase getInstance(final Context context) {
		if (instance == null) {
			instance = new PopinfoDatabase(context);
		}
		return instance;
	}

	/**
	 * イベントトラッキングをDBに追加する
	 */
	public static boolean addEventTracking(final Context context, final String name, final String value,
											final long timestamp) {
		PLog.d("<ET> DB addEventTracking()");
		String sql = null;
		// The database is opened outside the try, so a failure to open reaches the caller instead
		// of returning false.
		SQLiteDatabase database = getInstance(context).getWritableDatabase();
		try {
			// A null value leaves the column out so that its DEFAULT '' applies; arguments are
			// bound in the order name, value, timestamp.
			if (value == null) {
				sql = "INSERT INTO events(name, timestamp) VALUES (?, ?);";
				database.execSQL(sql, new Object[] {name, timestamp});
			} else {
				sql = "INSERT INTO events(name, value, timestamp) VALUES (?, ?, ?);";
				database.execSQL(sql, new Object[] {name, value, timestamp});
			}
			return true;
		}
		catch (Exception e) {
			PLog.e(e);
			return false;
		}
		finally {
			// draw log
			if (PLog.isDebugSdk(context) && !TextUtils.isEmpty(sql)) {
				sql = sql.replaceFirst("\\?", Matcher.quoteReplacement(name));
				if (value != null) {
					sql = sql.replaceFirst("\\?", Matcher.quoteReplacement(value));
				}
				sql = sql.replaceFirst("\\?", String.valueOf(timestamp));
				PLog.d("<ET> addEventTracking() sql=" + sql);
			}
		}
	}

	public static boolean clearEventTracking(final Context context, final List<String> names) {
		PLog.d("<ET> DB clearEventTracking()");
		final StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM events");
		// A null or empty list deletes every event. Otherwise, the listed ids are kept: ["3", "5"]
		// builds DELETE FROM events WHERE id NOT IN (3,5); which removes every row except 3 and 5.
		// The values are appended as written, without binding or quoting.
		if (names != null && names.size() > 0) {
			sql.append(" WHERE id NOT IN (");
			for (int i = 0; i < names.size(); i++) {
				sql.append(names.get(i));
				if (i != names.size() - 1) {
					sql.append(",");
				}
			}
			sql.append(");");
		}
		// As in addEventTracking, the database is opened outside the try, so a failure to open is
		// not turned into false.
		SQLiteDatabase database = getInstance(context).getWritableDatabase();
		try {
			database.execSQL(sql.toString());
			return true;
		}
		catch (Exception e) {
			PLog.e(e);
			return false;
		}
		finally {
			PLog.d("<ET> sql=" + sql);
		}
	}
}
