/*
 * Checks how the server address is kept in shared preferences and edited in the settings screen.
 * getHttpServer stores a default on first read, an empty value never replaces a stored one, and a
 * non-empty argument is returned as given. The settings screen shows the stored address, finishes
 * with RESULT_OK and the trimmed text, stays open on an empty field, and on cancel finishes with
 * RESULT_CANCELED and no intent.
 */
package com.cyvifen.android.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.cyvifen.android.bluetoothlegatt.R;
import com.cyvifen.android.bluetoothlegatt.SettingActiviti;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ServerAddressTest {
	private final ContextApplication cApp = (ContextApplication) RuntimeEnvironment.getApplication();

	@Test
	public void defaultAddressIsStoredOnFirstReadAndOnlyANonEmptyAddressReplacesIt() {
		// Reading with an empty argument on a fresh install returns the default and writes it
		// under HTTP.
		assertEquals("https://server.example", cApp.getHttpServer(""));
		assertTrue(cApp.getSharedPreferences(ContextApplication.APP_PREFERENCES, 0).contains(ContextApplication.HTTP));
		cApp.setHttpServer("https://127.0.0.1:8443");
		// The empty value is ignored, so the address set just before it survives.
		cApp.setHttpServer("");
		// A null argument also yields the stored address.
		assertEquals("https://127.0.0.1:8443", cApp.getHttpServer(null));
		assertEquals("https://given", cApp.getHttpServer("https://given"));
	}

	@Test
	public void settingScreenHandsBackTheTrimmedAddress() {
		cApp.setHttpServer("https://127.0.0.1:8443");
		SettingActiviti screen = Robolectric.buildActivity(SettingActiviti.class, new Intent()).setup().get();
		EditText field = screen.findViewById(R.id.et_http);
		// The field opens with the address stored before the screen was built.
		assertEquals("https://127.0.0.1:8443", field.getText().toString());

		field.setText("  https://127.0.0.1:9443 ");
		screen.findViewById(R.id.btn_ok).performClick();
		ShadowActivity shadow = shadowOf(screen);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals("https://127.0.0.1:9443", shadow.getResultIntent().getStringExtra(SettingActiviti.EXTRAS_HTTP));
	}

	@Test
	public void emptyFieldKeepsTheScreenOpenAndCancelHandsBackNothing() {
		SettingActiviti screen = Robolectric.buildActivity(SettingActiviti.class, new Intent()).setup().get();
		((EditText) screen.findViewById(R.id.et_http)).setText("");
		screen.findViewById(R.id.btn_ok).performClick();
		// An empty field leaves the screen open, with no result handed back.
		assertFalse(screen.isFinishing());

		screen.findViewById(R.id.btn_cancel).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertNull(shadowOf(screen).getResultIntent());
		// Robolectric gives each test a fresh application, so the default is back here regardless
		// of the other tests.
		assertEquals("https://server.example", cApp.getHttpServer(""));
	}
}
