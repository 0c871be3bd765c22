/*
 * Relays an AsyncTask's UI-thread lifecycle to a callback, which must be non-null: it gets the
 * task before the work starts, the subclass's result, or word of cancellation.
 */
package jp.quavalor.popinfo.sdk.background;

import android.os.AsyncTask;

import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;

public abstract class AsyncCallbackTask<T> extends AsyncTask<Object, Integer, T> {

	PopinfoAsyncCallback<T> callback;

	public AsyncCallbackTask(PopinfoAsyncCallback<T> cb){
		callback = cb;
	}

	@Override
	protected void onPostExecute(T result) {
		super.onPostExecute(result);
		callback.onResponse(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		callback.onPreExecute(this);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		callback.onCancelled();
	}
}
