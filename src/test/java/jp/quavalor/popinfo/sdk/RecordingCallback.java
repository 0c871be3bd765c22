package jp.quavalor.popinfo.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.quavalor.popinfo.sdk.callback.PopinfoBaseCallback;

/** A host's callback class, named by POPINFO_CALLBACK_CLASS in the tests: it records each call. */
public class RecordingCallback extends PopinfoBaseCallback {
	public static final List<String> calls = new ArrayList<>();

	@Override
	public void onOptInStarted(Context context) {
		calls.add("onOptInStarted");
	}

	@Override
	public void onOptInEnded(Context context, boolean pushEnabled, boolean locationEnabled) {
		calls.add("onOptInEnded " + pushEnabled + " " + locationEnabled);
	}

	@Override
	public void onTokenRegistered(Context context, String popinfoId) {
		calls.add("onTokenRegistered " + popinfoId);
	}

	@Override
	public void onGotPopinfoId(Context context, String popinfoId) {
		calls.add("onGotPopinfoId " + popinfoId);
	}
}
