/*
 * Inserts a list of rows into one table with insertOrThrow, leaving any transaction to the caller.
 */
package jp.quavalor.popinfo.sdk.common;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Writes rows into a table. The callers hold the transaction.
 */
public final class DbWriter {

	/**
	 * Inserts each row into the table.
	 *
	 * @param db writable database
	 * @param table table name
	 * @param rows rows to insert
	 */
	public static void insertAll(SQLiteDatabase db, String table, List<ContentValues> rows) {
		for (ContentValues row : rows) {
			// insertOrThrow throws on the first failing row; rows inserted before it stay unless
			// the caller's transaction rolls back. An empty list writes nothing.
			db.insertOrThrow(table, null, row);
		}
	}
}
