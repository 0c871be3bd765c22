/*
 * Pairs a setting name with a value of any type by extending android.util.Pair, so it is read
 * through its first and second fields.
 */
package jp.quavalor.popinfo.sdk.common;

import android.util.Pair;

/**
 * A setting name and its value, as posted to the users API.
 */
public final class NameValuePair extends Pair<String, Object> {

	public NameValuePair(String name, Object value) {
		super(name, value);
	}
}
