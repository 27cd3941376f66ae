/*
 * Lets the user edit the HTTP server address. The field starts with the address the application
 * holds, and OK hands the trimmed text back to the calling activity under the HTTP extra with
 * RESULT_OK; this screen does not save it.
 */
package com.cyvifen.android.bluetoothlegatt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.cyvifen.android.context.ContextApplication;

public class SettingActiviti extends Activity {
	private EditText httpServer;
	public static final int REQUEST_SETTING_HTTP = 0;
	public final static String EXTRAS_HTTP = "HTTP";
	private Intent intent;
	private ContextApplication cApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		cApp = (ContextApplication) getApplicationContext();
		// The launching intent is reused as the result intent, so the caller gets its own extras
		// back along with the new address.
		intent = getIntent();		
		httpServer = findViewById(R.id.et_http);
		// Passing an empty string makes getHttpServer return the stored address, or the default
		// one on first use.
		httpServer.setText(cApp.getHttpServer(""));
	}

	public void onClickOk(View v) {
		// An empty address is ignored and the screen stays open
		if (httpServer.getText().toString().trim().isEmpty()) {			
		} else {
			intent.putExtra(EXTRAS_HTTP, httpServer.getText().toString().trim());
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * No result is set, so the caller receives RESULT_CANCELED.
	 */
	public void onClickCancel(View v) {
		finish();
	}
}
