/*
 * Content provider over one SQLite table, "messages", that holds received push messages. A lazily
 * built, static UriMatcher maps ".../messages" to code 1 for the whole table and
 * ".../messages/<number>" to code 2 for a single row. query, update and delete accept both codes,
 * and insert accepts only code 1. Each write notifies the ContentResolver, so cursors registered
 * by query get refreshed. The static helpers updateReadFlag and limitMessages go back through the
 * ContentResolver rather than the helper, so they run the same code paths.
 */
package jp.quavalor.popinfo.sdk;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import jp.quavalor.popinfo.sdk.background.PopinfoSettings;
import jp.quavalor.popinfo.sdk.common.MessagesUris;
import jp.quavalor.popinfo.sdk.common.PLog;

/**
 * プッシュメッセージストレージへのアクセスを抽象化するクラスです。<br/>
 * {@link ContentProvider}を継承しています。
 * 
 */
public final class PopinfoMessageProvider extends ContentProvider {

	/** DBヘルパー */
	private DatabaseHelper databaseHelper;
	/** URIマッチャ */
	private static UriMatcher uriMatcher;
	
	/** コンストラクタ */
	public PopinfoMessageProvider() {
	}

	/** {@inheritDoc} */
	@Override
	public final boolean onCreate() {
		databaseHelper = new DatabaseHelper(getContext());
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		// Code 1 is the whole table and code 2 a single row. Any other URI, including one under
		// another authority, is rejected.
		switch (getUriMatcher().match(uri)) {
			case 1:
				qb.setTables("messages");
				break;
			case 2:
				qb.setTables("messages");
				// The "#" pattern only matches digits, and for a path like messages/42, segment 0
				// is "messages" and segment 1 is "42".
				qb.appendWhere("_id=" + uri.getPathSegments().get(1));
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		if (TextUtils.isEmpty(sortOrder)) {
			// Newest first by default, which lines up with the messages_sent_index created in
			// onCreate.
			sortOrder = "sent DESC";
		}

		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		// Registering the URI lets the notifyChange calls in insert, update and delete refresh
		// this cursor.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/** {@inheritDoc} */
	@Override
	public final String getType(Uri uri) {
		// Not used.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public final Uri insert(Uri uri, ContentValues initialValues) {
		ContentValues values;

		if (getUriMatcher().match(uri) != 1) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		// A caller-supplied "created" value is kept; only a missing one is stamped with the
		// current time in milliseconds.
		Long now = System.currentTimeMillis();
		if (values.containsKey("created") == false) {
			values.put("created", now);
		}

		SQLiteDatabase db = databaseHelper.getWritableDatabase();

		// replace() overwrites any row that has the same _id instead of failing. The "shop" column
		// is the null-column hack, so an empty ContentValues still inserts a row. It returns -1 on
		// error, which leads to the SQLException below.
		long rowId = db.replace("messages", "shop", values);
		if (rowId >= 0) {
			Uri insertUri = ContentUris.withAppendedId(MessagesUris.messagesUri(getContext()), rowId);
			// Observers are told about the new row's own URI, built from MessagesUris rather than
			// from the incoming uri.
			getContext().getContentResolver().notifyChange(insertUri, null);
			return insertUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	/** {@inheritDoc} */
	@Override
	public final int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		String finalWhere;
		int count;

		switch (getUriMatcher().match(uri)) {
			case 1:
				count = db.delete("messages", where, whereArgs);
				break;
			case 2:
				String id = uri.getPathSegments().get(1);
				finalWhere = "_id=" + id;
				if (!TextUtils.isEmpty(where)) {
					// The caller's where is wrapped in parentheses so that an OR inside it cannot
					// escape the _id restriction. whereArgs still bind only the caller's
					// placeholders.
					finalWhere = finalWhere + " AND (" + where + ')';
				}
				count = db.delete("messages", finalWhere, whereArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers are notified even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	/** {@inheritDoc} */
	@Override
	public final int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		String finalWhere;
		int count;

		switch (getUriMatcher().match(uri)) {
			case 1:
				count = db.update("messages", values, where, whereArgs);
				break;
			case 2:
				String id = uri.getPathSegments().get(1);
				finalWhere = "_id=" + id;
				if (!TextUtils.isEmpty(where)) {
					finalWhere = finalWhere + " AND (" + where + ')';
				}
				// The same _id-plus-parentheses rule as in delete applies here.
				count = db.update("messages", values, finalWhere, whereArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	/**
	 * 対象メッセージの既読/未読状態のフラグを更新します。
	 * @param context Context
	 * @param id メッセージ識別子
	 * @param flag 既読フラグ
	 * @return 常にfalse
	 */
	public static boolean updateReadFlag(Context context, String id, int flag) {
		PLog.d("<MessageProvider> updateReadFlag()");

		String where = "_id=?";
		String[] whereArgs = new String[1];
		whereArgs[0] = id;

		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("read", flag);
		// The update goes through the ContentResolver on the table URI with an _id=? filter, so it
		// reaches update() and fires its change notification.
		cr.update(MessagesUris.messagesUri(context), values, where, whereArgs);

		return false;
	}

	/** URIマッチャ取得（シングルトンで仕事してもらう） */
	private synchronized UriMatcher getUriMatcher() {
		// The matcher is static, so it is shared by all instances. The authority is the app
		// package plus ".popinfo", so each host app gets its own URIs.
		if(uriMatcher == null) {
			String authority = getContext().getPackageName() + ".popinfo";

			uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
			uriMatcher.addURI(authority, "messages", 1);
			uriMatcher.addURI(authority, "messages/#", 2);
		}
		return uriMatcher;
	}

	/**
	 * カテゴリごとに上限件数を超えた古いメッセージを削除します。
	 * @param context Context
	 */
	public static void limitMessages(Context context) {
		// query() passes the projection through unchanged, so "DISTINCT category" turns into
		// SELECT DISTINCT category and gives one row per category.
		Cursor c = context.getContentResolver().query(MessagesUris.messagesUri(context), new String[]{"DISTINCT category"}, null, null, null);
		if (c == null) {
			PLog.e("limitMessages() failed. (Cursor is null)");
			return;
		}
		
		if (c.moveToFirst()) {
			for (int i = 0; i < c.getCount(); i++) {
				String category = String.valueOf(c.getString(0));
				// Deletes, within one category, every row whose sent is at or below the sent of
				// the (N+1)th newest row, where N comes from getMessagesNum. With N=3 and sent
				// values 50,40,30,20,10, OFFSET 3 picks 20, and 20 and 10 are deleted. When a
				// category has N rows or fewer, the subquery returns NULL and nothing is deleted.
				String where = String.format("%s=? AND %s <= (SELECT %s FROM %s WHERE %s=? ORDER BY %s DESC LIMIT 1 OFFSET %d)",
						"category", "sent",
						"sent", "messages",
						"category", "sent", PopinfoSettings.getMessagesNum(context));
				context.getContentResolver().delete(MessagesUris.messagesUri(context), where, new String[]{category, category});
				c.moveToNext();
			}
		}
		c.close();
	}
	
	/** SQLiteOpenHelperクラス */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// Schema version 4; raising it sends existing databases through onUpgrade.
			super(context, "popinfo.db", null, 4);
		}

		/** {@inheritDoc} */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY,type TEXT,test INTEGER,shop TEXT,icon TEXT,title TEXT,content_type TEXT,content TEXT,url TEXT,sent INTEGER,category TEXT,created INTEGER,read INTEGER);");

			// 送信日時順のインデックス
			db.execSQL("CREATE INDEX messages_sent_index ON messages (sent DESC);");
		}

		/** {@inheritDoc} */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Each case adds only the columns that its old version lacks. Any other old version
			// drops the table and all its messages.
			switch (oldVersion) {
			case 1:
				PLog.w("Upgrading database from version " + oldVersion + " to " + newVersion);
				// If any of the three ALTERs fails, the transaction rolls back and the error is
				// only logged. The upgrade then still goes on to the category step.
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE messages ADD COLUMN type TEXT");
					db.execSQL("ALTER TABLE messages ADD COLUMN test INTEGER");
					db.execSQL("ALTER TABLE messages ADD COLUMN content_type TEXT");
					db.setTransactionSuccessful();
				} catch (Exception e) {
					PLog.e(e);
				} finally {
					db.endTransaction();
				}
				// カテゴリカラムを追加
				if (addCategoryColumn(db) == false) {
					// A failed add has already rebuilt the table inside the helper. Returning here
					// skips the remaining ALTER, because the new table already has every column.
					recreateTables(db);
					return;
				}
				// 未読フラグを追加
				if (addReadColumn(db) == false) {
					recreateTables(db);
					return;
				}
				break;
			case 2:
				// カテゴリカラムを追加
				if (addCategoryColumn(db) == false) {
					recreateTables(db);
					return;
				}
				// 未読フラグを追加
				if (addReadColumn(db) == false) {
					recreateTables(db);
					return;
				}
				break;
			case 3:
				// 未読フラグを追加
				if (addReadColumn(db) == false) {
					recreateTables(db);
					return;
				}
				break;
			default:
				PLog.w("Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
				recreateTables(db);
				break;
			}
		}
		
		/** テーブルを削除して作り直します */
		private void recreateTables(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS messages");
			onCreate(db);
		}
		
		/** カテゴリカラム追加 */
		private boolean addCategoryColumn(SQLiteDatabase db) {
			try {
				// Existing rows get an empty-string category rather than NULL, so they take part
				// in the category=? matching in limitMessages.
				db.execSQL("ALTER TABLE messages ADD COLUMN category TEXT DEFAULT ''");
			} catch (Exception e) {
				PLog.e(e);
				recreateTables(db);
				return false;
			}
			return true;
		}
		
		/** 既読/未読フラグ追加 */
		private boolean addReadColumn(SQLiteDatabase db) {
			try {
				db.execSQL("ALTER TABLE messages ADD COLUMN read INTEGER DEFAULT 1");	// 既存メッセージは既読とする
			} catch (Exception e) {
				PLog.e(e);
				recreateTables(db);
				return false;
			}
			return true;
		}
		
	}

}
