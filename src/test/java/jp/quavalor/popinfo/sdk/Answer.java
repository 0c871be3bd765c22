/*
 * Test callback that stores the last response and counts how many arrived. get idles the main
 * looper first, so a response posted there has landed before it is read.
 */
package jp.quavalor.popinfo.sdk;

import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;

/** A host's callback that keeps the answer it gets. */
public final class Answer<T> extends PopinfoAsyncCallback<T> {
	public T value;
	public int calls;

	/** The answer, once the main thread has run what was posted to it. */
	public T get() {
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		return value;
	}

	@Override
	public void onResponse(T response) {
		value = response;
		// calls counts every response, so one Answer reused across several requests adds them all.
		calls++;
	}
}
