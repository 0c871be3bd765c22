/*
 * Builds the messages content URI, whose authority is the app's package name followed by
 * ".popinfo".
 */
package jp.quavalor.popinfo.sdk.common;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

public final class MessagesUris implements BaseColumns {
	public static Uri messagesUri(Context context) {
		return Uri.parse("content://" + context.getPackageName() + ".popinfo/messages");
	}
}
