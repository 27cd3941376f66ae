/*
 * Checks that launching the app replaces devices_table with the boards the server lists, that a
 * malformed or unreachable answer leaves the table as it was, and that one sync round sends a
 * closed session's start, its files and its stop. The same sync with the server down shows a toast
 * and marks nothing sent. Each test gets a fresh AppStart, whose inline AsyncTask executor makes
 * the HTTP requests finish within launch, startService or idle.
 */
package com.cyvifen.android.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cyvifen.android.bluetoothlegatt.AppStart;
import com.cyvifen.android.bluetoothlegatt.BluetoothLeService;
import com.cyvifen.android.bluetoothlegatt.R;
import com.cyvifen.android.context.SessionEntity;
import com.cyvifen.android.db.OperationsBD;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DataPostTest {
	/**
	 * Two boards with lower-case MACs; the tests look them up in upper case.
	 */
	private static final String BOARDS = "[{\"device_id\":\"1\",\"serial_number\":\"sn-1\",\"device_mac\":\"00:11:22:aa:bb:01\"},"
			+ "{\"device_id\":\"2\",\"serial_number\":\"sn-2\",\"device_mac\":\"00:11:22:aa:bb:02\"}]";
	private AppStart app;
	private OperationsBD db;

	@Before
	public void start() throws Exception {
		app = new AppStart();
		db = app.cApp.getOperationsBD();
	}

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void registeredBoardsReplaceTheTableAndABadAnswerLeavesIt() throws Exception {
		Files.writeString(app.serverData.resolve("devices.json"), BOARDS);
		// launch runs the devices request, and it has finished by the time launch returns, so the
		// table can be read right away.
		app.launch();
		assertEquals("sn-1", db.getDevice("00:11:22:AA:BB:01").getSerial_number());
		assertEquals(2, db.getDevice("00:11:22:AA:BB:02").getDevice_id());
		assertPlatformHostnameCheck();

		// A cut-off JSON array, then a stopped server: after both requests the two rows from the
		// first answer must still be there.
		Files.writeString(app.serverData.resolve("devices.json"), "[{\"device_id\":\"3\",\"serial_number\":");
		new DataPost(app.cApp, app.service).execHttpDevicesRequest();
		AppStart.idle();
		app.server.stop();
		new DataPost(app.cApp, app.service).execHttpDevicesRequest();
		AppStart.idle();
		assertNotNull(db.getDevice("00:11:22:aa:bb:01"));
		assertNotNull(db.getDevice("00:11:22:aa:bb:02"));
	}

	/** The app sets its host name check on its own connections, not on every one in the process. */
	private static void assertPlatformHostnameCheck() {
		// A prefix match on DataPost's name also covers its nested and anonymous classes, such as
		// DataPost$1.
		assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().getClass().getName().startsWith(DataPost.class.getName()));
	}

	/** A session recorded from 00:30 to 00:40 local time. */
	private void closedSessionWithTwoFiles() throws Exception {
		// GregorianCalendar uses the default time zone, so the start and stop texts below come out
		// as 00:30 and 00:40 wherever the test runs.
		SessionEntity session = new SessionEntity("s-1", new GregorianCalendar(2023, Calendar.NOVEMBER, 14, 0, 30).getTime());
		session.setId(db.insertSessionEntity(session));
		session.setDateStop(new GregorianCalendar(2023, Calendar.NOVEMBER, 14, 0, 40).getTime());
		session.setFlagStatus(1);
		db.updateCloseSession(session);
		for (int number = 1; number <= 2; number++) {
			File file = new File(app.cApp.getFilesDir(), number + ".raw");
			// The first byte of each file is its number, so the two uploads can be told apart;
			// -128 and 127 check that signed bytes reach the server unchanged.
			Files.write(file.toPath(), new byte[] {(byte) number, 0, -128, 127});
			db.insertFileEntity(session.getId(), "s-1", number, file.getPath(), 0);
		}
	}

	@Test
	public void oneSyncRoundSendsStartFilesAndStop() throws Exception {
		closedSessionWithTwoFiles();
		// The service is started first so that onSynchronize has its pool to run on.
		BluetoothLeService service = app.startService(new Intent());
		service.onSynchronize();
		AppStart.idle();

		// Start and stop go out as dd.MM.yyyy HH:mm text in files named after the session.
		assertEquals("14.11.2023 00:30", Files.readString(app.serverData.resolve("s-1/start")));
		assertArrayEquals(new byte[] {1, 0, -128, 127}, Files.readAllBytes(app.serverData.resolve("s-1/1.raw")));
		assertArrayEquals(new byte[] {2, 0, -128, 127}, Files.readAllBytes(app.serverData.resolve("s-1/2.raw")));
		assertEquals("14.11.2023 00:40", Files.readString(app.serverData.resolve("s-1/stop")));
		assertFalse(db.checkNotSend());
		SessionEntity sent = db.getSessionList().get(0);
		assertEquals(1, sent.getFlagSendStart());
		assertEquals(1, sent.getFlagSendStop());
		assertPlatformHostnameCheck();
	}

	@Test
	public void unreachableServerShowsAToastAndSendsNothing() throws Exception {
		closedSessionWithTwoFiles();
		BluetoothLeService service = app.startService(new Intent());
		// The server stops after the service has started, so only the sync round meets the dead
		// address.
		app.server.stop();
		service.onSynchronize();
		AppStart.idle();

		assertEquals(app.cApp.getString(R.string.synch_ckeck_server), ShadowToast.getTextOfLatestToast());
		assertTrue(db.checkNotSend());
		// Nothing was marked sent: the start and both files are still owed.
		assertEquals(1, db.getSessionNotSendStart().size());
		assertEquals(2, db.getFilesListNotSend().size());
	}
}
