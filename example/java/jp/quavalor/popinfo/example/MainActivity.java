/*
 * Launcher activity of the example host; its only work is to pass itself to Popinfo.start when it
 * is created.
 */
package jp.quavalor.popinfo.example;

import android.app.Activity;
import android.os.Bundle;

import jp.quavalor.popinfo.sdk.Popinfo;

/**
 * The example host's launcher: it starts the SDK.
 */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Popinfo.start(this);
	}
}
