/*
 * Runs the first-launch opt-in sequence from a headless fragment that an activity hosts under the
 * tag DialogV23Fragment. On creation it starts an OptInDialog, which steps through request codes:
 * 0 shows the user agreement, 1 the push agreement, 2 asks for fine location permission through
 * the host fragment, and -1 ends the sequence. Each step's button handler asks pickRequestCode for
 * the next code, so the order is push, then location, then end. The host activity and a
 * pending-permission flag live in static fields shared by both classes. The permission result
 * arrives in onRequestPermissionsResult, which records the agreements and ends the sequence.
 */
package jp.quavalor.popinfo.sdk.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import jp.quavalor.popinfo.sdk.bluetooth.TriggerListUpdater;
import jp.quavalor.popinfo.sdk.background.AppStatusChecker;

public final class OptInFragment extends Fragment {
	/**
	 * Set while the location permission request is on screen; it is saved with the instance state
	 * so a recreated host fragment does not start the dialogs again on top of it.
	 */
	private static boolean requestShowing = false;
	/**
	 * Set in onAttach and used by every dialog step and helper, so addToActivity must have
	 * attached the fragment before any of them run.
	 */
	private static Activity currentActivity;

	public final void addToActivity(Activity activity) {
		if (activity != null) {
			FragmentManager fragmentManager = activity.getFragmentManager();
			// The tag keeps one instance per activity. showOptInDialog uses the same tag to find
			// this fragment for requestPermissions.
			if (fragmentManager.findFragmentByTag("DialogV23Fragment") == null) {
				fragmentManager.beginTransaction().add(this, "DialogV23Fragment").commit();
			}
		}
	}

	private static void removeFragment(String fragmentTag) {
		if (currentActivity != null) {
			FragmentManager fragmentManager = currentActivity.getFragmentManager();
			Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
			if (fragment != null) {
				fragmentManager.beginTransaction().remove(fragment).commit();
			}
		}
	}

	private static void detachFragment(String fragmentTag) {
		if (currentActivity != null) {
			FragmentManager fragmentManager = currentActivity.getFragmentManager();
			Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
			if (fragment != null) {
				fragmentManager.beginTransaction().detach(fragment).commit();
			}
		}
	}

	/**
	 * Detaches before removing both the dialog and the host fragment, each in its own commit; an
	 * absent tag or no recorded activity makes that step do nothing.
	 */
	public static void endTransaction() {
		PLog.i("[OPTIN] endTransaction()");

		detachFragment("popinfo_optin_dialog");
		detachFragment("DialogV23Fragment");

		removeFragment("popinfo_optin_dialog");
		removeFragment("DialogV23Fragment");
	}

	@Override
	public final void onAttach(Context context) {
		super.onAttach(context);

		PLog.i("[OPTIN] onAttach(Context context)");

		// Reset here and restored in onCreate, which runs after onAttach, so only a saved instance
		// state can carry a pending permission request across recreation.
		requestShowing = false;
		if (context instanceof Activity) {
			currentActivity = (Activity)context;
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PLog.i("[OPTIN] onCreate()");

		if (savedInstanceState != null) {
			requestShowing = savedInstanceState.getBoolean("request_showing");
			PLog.d("[OPTIN] restore data: request_showing=" + requestShowing);
		}

		if (!requestShowing) {
			new OptInDialog().showOptInIfNeeded();
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		PLog.i("[OPTIN] onSaveInstanceState()");
		PLog.d("[OPTIN] save data: request_showing=" + requestShowing);

		outState.putBoolean("request_showing", requestShowing);
	}

	@Override
	public final void onDetach() {
		super.onDetach();

		PLog.i("[OPTIN] onDetach()");
	}

	/**
	 * One dialog per step. The step comes from the "request_code" argument that showOptInDialog
	 * sets before show.
	 */
	public static final class OptInDialog extends DialogFragment {
		@Override
		public final void onAttach(Activity activity) {
			super.onAttach(activity);

			PLog.i("[OPTIN] onAttach():DialogFragment");
		}

		@Override
		public final void onDetach() {
			super.onDetach();

			PLog.i("[OPTIN] onDetach():DialogFragment");
		}

		@Override
		public final Dialog onCreateDialog(Bundle savedInstanceState) {
			PLog.i("[OPTIN] onCreateDialog():DialogFragment");

			Dialog result = null;

			Bundle args = this.getArguments();
			// Only codes 0 and 1 build a dialog; any other code leaves result null.
			int requestCode = args.getInt("request_code");

			switch (requestCode) {
			case 0: // user agreement
				PopinfoCallbackDispatcher.dispatchOptInStarted(currentActivity);
				String resourceKey = "popinfo_init_agreement_message";
				// With analytics enabled the message resource becomes
				// popinfo_init_agreement_message_analytics.
				if (AppMetaData.getMetaBoolean(currentActivity, "POPINFO_USES_ANALYTICS")) {
					resourceKey += "_analytics";
				}
				result = new AlertDialog.Builder(currentActivity)
						.setTitle(AppUtils.getResourceId(currentActivity, "popinfo_information", "string"))
						.setMessage(AppUtils.getResourceId(currentActivity, resourceKey, "string"))
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override public final void onClick(DialogInterface dialog, int which) {
								int nextRequestCode = pickRequestCode();
								PLog.i("[OPTIN] optInNext: " + nextRequestCode);
								removeFragment("popinfo_optin_dialog");
								new OptInDialog().showOptInDialog(nextRequestCode);
							}
						}).create();
				break;
			case 1: // push notification agreement
				// The push message depends on the stored popup setting, and the app label is
				// formatted into it.
				String messageKey = PopinfoPrefs.getBool(currentActivity, "popinfo_popup_enabled")
						? "popinfo_init_push_message" : "popinfo_init_push_message_no_popup";
				DialogInterface.OnClickListener onClickPush = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Both buttons share this listener: OK stores popinfo_enabled as true and
						// the other button as false, and either answer marks the push agreement as
						// given.
						PopinfoPrefs.setEnabled(currentActivity, which == DialogInterface.BUTTON_POSITIVE);
						PopinfoPrefs.putBool(currentActivity, "popinfo_agreement_push", true);
						int nextRequestCode = pickRequestCode();
						PLog.i("[OPTIN] optInNext: " + nextRequestCode);
						removeFragment("popinfo_optin_dialog");
						new OptInDialog().showOptInDialog(nextRequestCode);
					}
				};
				result = new AlertDialog.Builder(currentActivity)
						.setTitle(AppUtils.getResourceId(currentActivity, "popinfo_init_push_title", "string"))
						.setMessage(AppUtils.getFormattedString(currentActivity, messageKey,
								AppUtils.getAppLabel(currentActivity)))
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton(android.R.string.ok, onClickPush)
						.setNegativeButton(AppUtils.getStringResource(currentActivity, "popinfo_init_dont_allow"), onClickPush)
						.create();
				break;
			default:
				break;
			}

			return result;
		}

		/**
		 * Does nothing while an opt-in dialog is already showing. The user agreement (code 0)
		 * comes first only when POPINFO_SKIP_INIT_AGREEMENT is explicitly false and some location
		 * source is used; otherwise the first pending step is chosen.
		 */
		public final void showOptInIfNeeded() {
			FragmentManager fragmentManager = currentActivity.getFragmentManager();
			if (fragmentManager.findFragmentByTag("popinfo_optin_dialog") != null) {
				return;
			}

			int requestCode = pickRequestCode();
			if (!AppMetaData.skipInitAgreement(currentActivity)) {
				if (AppMetaData.usesAnyLocationSource(currentActivity)) {
					requestCode = 0;
				}
			}

			showOptInDialog(requestCode);
		}

		public final void showOptInDialog(int requestCode) {
			PLog.i("[OPTIN] showOptInDialog(): requestCode=" + requestCode);
			if (requestCode == -1) {
				PopinfoCallbackDispatcher.dispatchOptInEnded(currentActivity);
				AppStatusChecker.checkStatus(currentActivity);
			}
			else if (requestCode == 2) {
				PLog.i("[OPTIN] requestPermission");
				// The flag is set before the request so a host recreated while the system
				// permission dialog is up skips restarting the sequence; request code 1 is the
				// value onRequestPermissionsResult checks.
				requestShowing = true;
				currentActivity.getFragmentManager().findFragmentByTag("DialogV23Fragment").requestPermissions
						(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
			}
			else {
				Bundle args = new Bundle();
				args.putInt("request_code", requestCode);
				this.setArguments(args);
				// POPINFO_OPTIN_CANCELABLE reads as false when absent, so by default the dialog
				// can only be left through its buttons.
				this.setCancelable(AppMetaData.getMetaBoolean(currentActivity, "POPINFO_OPTIN_CANCELABLE"));
				this.show(currentActivity.getFragmentManager(), "popinfo_optin_dialog");
			}
		}

		/**
		 * Push agreement is asked before location, and -1 means nothing is pending. For example,
		 * with push agreed, a location source configured and no location agreement stored, the
		 * result is 2.
		 */
		private static int pickRequestCode() {
			if (PopinfoPrefs.needsPushAgreement(currentActivity)) {
				return 1;
			}
			if (PopinfoPrefs.needsLocationAgreement(currentActivity)) {
				return 2;
			}
			return -1;
		}
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PLog.i("[OPTIN] onRequestPermissionsResult()");

		int grantResult = PackageManager.PERMISSION_DENIED;
		// An empty result array, as when the request is interrupted, or any other request code
		// counts as denied.
		if (requestCode == 1 && grantResults.length > 0) {
			grantResult = grantResults[0];
		}

		PLog.d("[OPTIN] location app permission: " + (grantResult == PackageManager.PERMISSION_GRANTED));
		PopinfoPrefs.setLocationEnabled(currentActivity, grantResult == PackageManager.PERMISSION_GRANTED);
		// The location agreement is marked given whatever the answer, and the analytics agreement
		// copies the POPINFO_USES_ANALYTICS flag, so needsLocationAgreement no longer reports a
		// pending step.
		PopinfoPrefs.putBool(currentActivity, "popinfo_agreement_location", true);
		PopinfoPrefs.putBool(currentActivity, "popinfo_agreement_analytics", AppMetaData.getMetaBoolean(currentActivity, "POPINFO_USES_ANALYTICS"));

		// The trigger list is refreshed only on grant.
		if (grantResult == PackageManager.PERMISSION_GRANTED) {
			TriggerListUpdater.updateTriggerList(currentActivity);
		}

		PopinfoCallbackDispatcher.dispatchOptInEnded(currentActivity);
		AppStatusChecker.checkStatus(currentActivity);
	}
}
