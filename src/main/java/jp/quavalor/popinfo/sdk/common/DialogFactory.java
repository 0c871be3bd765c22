/*
 * Builds and shows the SDK's dialogs for an Activity, chosen by an integer type, and returns the
 * shown dialog or null. Types 0, 1 and 2 form the opt-in chain. Each of them either shows its
 * dialog and calls createDialog with the next type from its button listener, or skips straight to
 * the next type when its agreement is not needed. Type 2 closes the chain by dispatching the
 * opt-in-ended callback and running the status check. The other types are standalone progress,
 * error and information dialogs, some of which save preferences or close the Activity.
 */
package jp.quavalor.popinfo.sdk.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.EditText;

import jp.quavalor.popinfo.sdk.PopinfoUiUtils;
import jp.quavalor.popinfo.sdk.background.AppStatusChecker;
import jp.quavalor.popinfo.sdk.bluetooth.TriggerListUpdater;

/**
 * Activityで表示されるダイアログのファクトリクラス。
 * ダイアログの生成に画面遷移や設定の保存が伴う場合もある。
 */
public final class DialogFactory {

	/**
	 * Every branch calls show() before returning, so callers get a dialog that is already visible;
	 * the progress dialogs (types 4, 5 and 9) stay up until the caller dismisses them. When an
	 * opt-in step is skipped, the value returned is that of the next step, so type 0 can return
	 * the push dialog, the location dialog, or null when neither is needed.
	 */
	public static AlertDialog createDialog(final Activity activity, int type) {
		try {
			switch (type) {
			case 0:
				{
				final Activity hostActivity = activity;
				// The opt-in-started callback fires once, at the head of the chain, even when
				// every dialog below is skipped.
				PopinfoCallbackDispatcher.dispatchOptInStarted(hostActivity);

				// The introductory dialog appears only when the agreement is not skipped and some
				// location source is in use; otherwise control passes directly to the push step.
				if (!AppMetaData.skipInitAgreement(hostActivity) && AppMetaData.usesAnyLocationSource(hostActivity)) {
					String key = "popinfo_init_agreement_message";
					// With the analytics flag set, the key becomes
					// popinfo_init_agreement_message_analytics, which selects a different message
					// resource.
					if(AppMetaData.getMetaBoolean(hostActivity, "POPINFO_USES_ANALYTICS"))
						key += "_analytics";
					final String messageKey = key;
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Moving to the push step from the OK handler makes the chain wait for
							// the user; the dialog returned by this call is discarded.
							createDialog(hostActivity, 1);
						}
					};
					// If the meta-data makes this dialog cancelable and the user backs out, no
					// button listener runs, so the chain stops here and onOptInEnded is never
					// dispatched; the same holds for the push and location dialogs.
					return new AlertDialog.Builder(hostActivity)
							.setTitle(AppUtils.getResourceId(hostActivity, "popinfo_information", "string"))
							.setMessage(AppUtils.getResourceId(hostActivity, messageKey, "string"))
							.setIcon(android.R.drawable.ic_dialog_info) 
							.setCancelable(AppMetaData.getMetaBoolean(hostActivity, "POPINFO_OPTIN_CANCELABLE"))
							.setPositiveButton(android.R.string.ok, listener)
							.show();
				}
				else {
					return createDialog(hostActivity, 1);
				}
				}

			case 1:
				{
					final Activity hostActivity = activity;
					if (!PopinfoPrefs.needsPushAgreement(hostActivity)) {
						// プッシュ利用の同意が不要な場合
						return createDialog(hostActivity, 2);
					}

					// Picks the message resource from the stored popup setting, and the app label
					// is then formatted into that text.
					String messageKey = PopinfoPrefs.getBool(hostActivity, "popinfo_popup_enabled")
							? "popinfo_init_push_message"
										  : "popinfo_init_push_message_no_popup";

					// One listener serves both buttons. OK enables push and the negative button
					// disables it. Either choice records that the push agreement was answered,
					// then moves on to the location step.
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PopinfoPrefs.setEnabled(hostActivity, which == DialogInterface.BUTTON_POSITIVE);
							PopinfoPrefs.putBool(hostActivity, "popinfo_agreement_push", true);
							createDialog(hostActivity, 2);
						}
					};

					return new AlertDialog.Builder(hostActivity)
						.setTitle(AppUtils.getResourceId(hostActivity, "popinfo_init_push_title", "string"))
							.setMessage(AppUtils.getFormattedString(hostActivity, messageKey, AppUtils.getAppLabel(hostActivity)))
							.setIcon(android.R.drawable.ic_dialog_info) 
							.setCancelable(AppMetaData.getMetaBoolean(hostActivity, "POPINFO_OPTIN_CANCELABLE"))
							.setPositiveButton(android.R.string.ok, listener)
							.setNegativeButton(AppUtils.getStringResource(hostActivity, "popinfo_init_dont_allow"), listener)
							.show();
				}

			case 2:
				{
					final Activity hostActivity = activity;
					// When no location dialog is needed, the chain ends here: the opt-in-ended
					// callback and the status check run at once, and there is no dialog to return.
					if (!PopinfoPrefs.needsLocationAgreement(hostActivity)) {
						PopinfoCallbackDispatcher.dispatchOptInEnded(hostActivity);
						AppStatusChecker.checkStatus(hostActivity);
						return null;
					}

					// Both buttons store the location choice and record that the location
					// agreement was answered. They also set the analytics agreement to the
					// POPINFO_USES_ANALYTICS meta flag before ending the opt-in.
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PopinfoPrefs.setLocationEnabled(hostActivity, which == DialogInterface.BUTTON_POSITIVE);
							PopinfoPrefs.putBool(hostActivity, "popinfo_agreement_location", true);
							PopinfoPrefs.putBool(hostActivity, "popinfo_agreement_analytics",
									AppMetaData.getMetaBoolean(hostActivity, "POPINFO_USES_ANALYTICS"));
							// dispatchOptInEnded reads the push and location flags back from
							// preferences, so it runs after the writes above.
							PopinfoCallbackDispatcher.dispatchOptInEnded(hostActivity);

							// The trigger list is refreshed only when location use was accepted.
							if(which == DialogInterface.BUTTON_POSITIVE){
								TriggerListUpdater.updateTriggerList(hostActivity);
							}
							AppStatusChecker.checkStatus(hostActivity);
						}
					};
					return new AlertDialog.Builder(hostActivity)
						.setTitle(AppUtils.getResourceId(hostActivity, "popinfo_init_location_title", "string"))
							.setMessage(AppUtils.getFormattedString(hostActivity, "popinfo_init_location_message", AppUtils.getAppLabel(hostActivity)))
							.setIcon(android.R.drawable.ic_dialog_info) 
							.setCancelable(AppMetaData.getMetaBoolean(hostActivity, "POPINFO_OPTIN_CANCELABLE"))
							.setPositiveButton(android.R.string.ok, listener)
							.setNegativeButton(AppUtils.getStringResource(hostActivity, "popinfo_init_dont_allow"), listener)
							.show();
				}

			case 3:
				{
				final Activity hostActivity = activity;
				// The segment prompt is marked as shown before it is displayed, so it counts as
				// done whichever button is pressed or if the dialog is cancelled.
				PopinfoPrefs.putBool(activity, "popinfo_segment_initialized", true);
				return new AlertDialog.Builder(hostActivity)
						.setTitle(AppUtils.getResourceId(hostActivity, "popinfo_init_segment_title", "string"))
					.setMessage(AppUtils.getFormattedString(hostActivity, "popinfo_init_segment_message", AppUtils.getAppLabel(hostActivity)))
					.setIcon(android.R.drawable.ic_dialog_info) 
					.setCancelable(AppMetaData.getMetaBoolean(hostActivity, "POPINFO_OPTIN_CANCELABLE"))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// OK opens the segment settings screen; the skip button has no
							// listener and only dismisses the dialog.
							PopinfoUiUtils.showSegmentSettings(hostActivity);
						}
					})
					.setNegativeButton(AppUtils.getResourceId(hostActivity, "popinfo_init_skip", "string"), null)
					.show();
				}

			case 4:
				return ProgressDialog.show(activity, null, AppUtils.getStringResource(activity, "popinfo_receiving"));
				
			case 5:
				return ProgressDialog.show(activity, null, AppUtils.getStringResource(activity, "popinfo_message_connecting"));

			case 6:
				// This network error can be dismissed while the user stays on the Activity; types
				// 10, 11 and 14 behave the same way with other messages.
				return new AlertDialog.Builder(activity)
						.setTitle(AppUtils.getResourceId(activity, "popinfo_error", "string"))
					.setMessage(AppUtils.getResourceId(activity, "popinfo_message_error_network", "string"))
					.setIcon(android.R.drawable.ic_dialog_alert) 
					.setPositiveButton(android.R.string.ok, null)
					.show();
				
			case 7:
				// Unlike type 6, this network error cannot be cancelled, and its OK button
				// finishes the Activity.
				return new AlertDialog.Builder(activity)
						.setTitle(AppUtils.getResourceId(activity, "popinfo_error", "string"))
					.setMessage(AppUtils.getResourceId(activity, "popinfo_message_error_network", "string"))
					.setIcon(android.R.drawable.ic_dialog_alert) 
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.finish();
						}
					})
					.show();
				
			case 8:
				// Not-found variant of type 7: it cannot be cancelled, and OK finishes the
				// Activity.
				return new AlertDialog.Builder(activity)
						.setTitle(AppUtils.getResourceId(activity, "popinfo_error", "string"))
					.setMessage(AppUtils.getResourceId(activity, "popinfo_message_not_found", "string"))
					.setIcon(android.R.drawable.ic_dialog_alert) 
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.finish();
						}
					})
					.show();
				
			case 9:
				return ProgressDialog.show(activity, null, AppUtils.getStringResource(activity, "popinfo_saving"));

			case 10:
				return new AlertDialog.Builder(activity)
						.setTitle(AppUtils.getResourceId(activity, "popinfo_error", "string"))
					.setMessage(AppUtils.getResourceId(activity, "popinfo_saving_failed", "string"))
					.setIcon(android.R.drawable.ic_dialog_alert) 
					.setPositiveButton(android.R.string.ok, null)
					.show();
				
			case 11:
				return new AlertDialog.Builder(activity)
						.setTitle(AppUtils.getResourceId(activity, "popinfo_information", "string"))
					.setMessage(AppUtils.getResourceId(activity, "popinfo_not_registered", "string"))
					.setIcon(android.R.drawable.ic_dialog_info) 
					.setPositiveButton(android.R.string.ok, null)
					.show();
				
			case 12:
			{
				final EditText    tokenInput = new EditText(activity);		// トークン表示テキストボックス
				// The field is prefilled with the stored popinfo_id; when that is empty, the hint
				// resource shows instead.
				tokenInput.setText(PopinfoPrefs.getString(activity, "popinfo_id"));
				tokenInput.setHint(AppUtils.getResourceId(activity, "popinfo_about_no_token", "string"));	// トークンがない場合のメッセージ
	
				AlertDialog dialog = new AlertDialog.Builder(activity)
						.setTitle(AppUtils.getResourceId(activity, "popinfo_about_token_title", "string"))
						.setMessage(AppUtils.getResourceId(activity, "popinfo_about_token_message", "string"))
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton(android.R.string.ok, null)
						.create();
				// The dialog is built with create() rather than show() so that the field can be
				// attached first, with 8 pixels of left and right spacing as this setView overload
				// takes.
				dialog.setView(tokenInput, 8, 0, 8, 0);
				dialog.show();
				return dialog;
			}
				
			case 13:
				// WebView error: it cannot be cancelled, and OK finishes the Activity.
				return new AlertDialog.Builder(activity)
						.setTitle(AppUtils.getResourceId(activity, "popinfo_error", "string"))
					.setMessage(AppUtils.getResourceId(activity, "popinfo_webview_error", "string"))
					.setIcon(android.R.drawable.ic_dialog_alert) 
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.finish();
						}
					})
					.show();
				
			case 14:
				return new AlertDialog.Builder(activity)
						.setTitle(AppUtils.getResourceId(activity, "popinfo_information", "string"))
					.setMessage(AppUtils.getResourceId(activity, "popinfo_not_initialized", "string"))
					.setIcon(android.R.drawable.ic_dialog_info) 
					.setPositiveButton(android.R.string.ok, null)
					.show();
				
			default:
				// Unknown types show nothing and return null.
				return null;
			}
		}
		catch (WindowManager.BadTokenException e) {
			// BadTokenException is thrown when the Activity's window token is no longer valid, for
			// example while it is finishing; no dialog appears and null is returned.
			return null;
		}
	}
}
