package jp.quavalor.popinfo.sdk.callback;

import jp.quavalor.popinfo.sdk.background.AsyncCallbackTask;

/**
 * 非同期処理用コールバッククラス
 *
 * @param <T> パラメータのデータ型
 */
public abstract class PopinfoAsyncCallback<T> {

	/**
	 * 非同期処理が実行される時に呼び出されます。
	 * 
	 * @param task 非同期実行タスク
	 */
	public void onPreExecute(AsyncCallbackTask<T> task) {
	}
	
	/**
	 * 非同期処理が完了した時のコールバックです。
	 * 
	 * @param response 処理の戻り値
	 */
	public abstract void onResponse(T response);
	
	/**
	 * 非同期処理が中断(cancel)された時に呼び出されます。
	 */
	public void onCancelled() {
	}
}
