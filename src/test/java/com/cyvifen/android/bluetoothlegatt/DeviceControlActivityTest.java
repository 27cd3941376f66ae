/*
 * Runs the launcher against EcgBoard and the local test server to check that only a board the
 * server lists is connected and gets notification enabled, that notified packets reach the four
 * channel lists and the data label, and that an address entered in settings becomes the base of
 * the app's request URL. Each test begins with the board's MAC registered and the screen launched;
 * stop turns recording off, destroys the screen and stops the server.
 */
package com.cyvifen.android.bluetoothlegatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvifen.android.http.DataPost;

import ecg.EcgBoard;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The app's start; the live ECG test prints what the screen shows (README: the start). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EcgBoard.Gatt.class)
public class DeviceControlActivityTest {
	/**
	 * Upper case here while registerBoard stores lower case, so a connection proves that the table
	 * lookup ignores case.
	 */
	static final String BOARD_MAC = "00:11:22:AA:BB:01";
	private AppStart app;
	private DeviceControlActivity screen;
	private final EcgBoard board = new EcgBoard(BOARD_MAC);

	@Before
	public void start() throws Exception {
		app = new AppStart();
		app.registerBoard(BOARD_MAC);
		screen = app.launch();
	}

	@After
	public void stop() {
		app.stop();
	}

	private String shown(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void onlyARegisteredBoardIsConnectedAndNotifies() {
		// A screen closed before any board was found leaves no scan behind.
		app.activity.destroy();
		// The relaunch starts a new scan; had the destroyed screen's scan kept running, advertise
		// would reach two callbacks.
		screen = app.launch();
		EcgBoard stranger = new EcgBoard("00:11:22:33:44:55");
		stranger.advertise();
		// The unregistered board's advert opens no GATT connection.
		assertFalse(stranger.isConnecting());

		board.advertise();
		// Exactly one GATT object for the board: the scan stops at the first match and the
		// destroyed screen's scan no longer answers.
		assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BOARD_MAC)).getBluetoothGatts().size());
		board.acceptConnection();
		AppStart.idle();
		assertEquals(screen.getString(R.string.connected), shown(R.id.connection_state));
		// Notification on shows that the services-discovered broadcast reached the receiver and
		// the service enabled the ECG characteristic.
		assertTrue(board.isNotifying());

		board.dropConnection();
		AppStart.idle();
		assertEquals(screen.getString(R.string.disconnected), shown(R.id.connection_state));
	}

	private static List<Integer> lastSix(List<Integer> channel) {
		// A copy, so that later packets cannot change the slice after it is taken.
		return new ArrayList<>(channel.subList(channel.size() - 6, channel.size()));
	}

	@Test
	public void liveEcgIsDecodedIntoFourChannelsAndShown() {
		board.advertise();
		board.acceptConnection();
		AppStart.idle();
		int[] samples = {0x80, 0xFF, 0x00, 0x80, 0xFF, 0x00, 0x80, 0xFF, 0x00, 0x80, 0xFF, 0x00, 0x80, 0xFF, 0x00, 0x90, 0x70, 0x10};
		board.send(samples, 0, 100);
		AppStart.idle();
		// Only the tail is checked, since the rest of each 500-long list is the zero fill from
		// onCreate.
		assertEquals(List.of(0, 0, 0, 0, 0, 16), lastSix(BluetoothLeService.ch1));
		assertEquals(List.of(127, 127, 127, 127, 127, -16), lastSix(BluetoothLeService.ch2));
		assertEquals(List.of(127, 127, 127, 127, 127, -32), lastSix(BluetoothLeService.ch3));
		assertEquals(List.of(128, 128, 128, 128, 128, 112), lastSix(BluetoothLeService.ch4));
		// The label shows the last element of ch1 to ch4, separated by spaces.
		assertEquals("16 -16 -32 112", shown(R.id.data_value));
		assertFalse(shown(R.id.textFreq).isEmpty());

		List<Integer> before = new ArrayList<>(BluetoothLeService.ch1);
		// A 19-byte packet, one short of the 20 that send builds, changes neither the lists nor
		// the label.
		board.sendRaw(new byte[19]);
		AppStart.idle();
		assertEquals(before, BluetoothLeService.ch1);
		assertEquals("16 -16 -32 112", shown(R.id.data_value));

		for (int i = 0; i < 5; i++) {
			// Five more packets; the label is printed after each, and only the final one is
			// asserted.
			board.send(new int[] {128 + i, 130, 120, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 100 + i, 140, 90}, 0, 80);
			AppStart.idle();
			System.out.println("screen: " + shown(R.id.connection_state) + " | ch1 ch2 ch3 ch4: " + shown(R.id.data_value)
					+ " | Freq: " + shown(R.id.textFreq));
		}
		assertEquals("-24 12 36 38", shown(R.id.data_value));
	}

	@Test
	public void addressEnteredInSettingsIsSavedAndUsed() {
		screen.findViewById(R.id.setting).performClick();
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(SettingActiviti.REQUEST_SETTING_HTTP, request.requestCode);
		SettingActiviti setting = Robolectric.buildActivity(SettingActiviti.class, request.intent).setup().get();
		((EditText) setting.findViewById(R.id.et_http)).setText(" https://127.0.0.1:9443 ");
		setting.findViewById(R.id.btn_ok).performClick();

		// Feeds the settings screen's result back into onActivityResult, as Android would on
		// return.
		shadowOf(screen).receiveResult(request.intent, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
		assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
		// The address comes back trimmed, and the URL adds /rest/ecg/ to it.
		assertEquals("https://127.0.0.1:9443/rest/ecg/", new DataPost(app.cApp, screen).url());
	}
}
