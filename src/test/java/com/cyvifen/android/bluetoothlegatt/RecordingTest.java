/*
 * Checks recording end to end with EcgBoard connected: the session's numbered .raw files and
 * database rows, what a sync round sends while recording, and the electrode, battery and
 * lost-board alarms with their notifications, toasts and scheduled reminders. Each test starts
 * with the screen launched and the board connected and notifying. scheduled() reads the service's
 * private pool by reflection to count the tasks still pending, and the assertions on that count
 * check that the service cancels what it no longer needs.
 */
package com.cyvifen.android.bluetoothlegatt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.Button;

import com.cyvifen.android.context.FileEntity;
import com.cyvifen.android.context.SessionEntity;
import com.cyvifen.android.db.OperationsBD;

import ecg.EcgBoard;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EcgBoard.Gatt.class)
public class RecordingTest {
	/**
	 * Notification ids that the alarm checks look up: one for the electrodes, one for the lost
	 * board.
	 */
	private static final int ELECTRODE = 101;
	private static final int BOARD = 102;
	private AppStart app;
	private DeviceControlActivity screen;
	private OperationsBD db;
	private ShadowNotificationManager notifications;
	private final EcgBoard board = new EcgBoard(DeviceControlActivityTest.BOARD_MAC);

	@Before
	public void start() throws Exception {
		app = new AppStart();
		app.registerBoard(DeviceControlActivityTest.BOARD_MAC);
		screen = app.launch();
		db = app.cApp.getOperationsBD();
		notifications = shadowOf((NotificationManager) app.cApp.getSystemService(Context.NOTIFICATION_SERVICE));
		board.advertise();
		board.acceptConnection();
		AppStart.idle();
	}

	@After
	public void stop() {
		app.stop();
	}

	/** The alarm reminders and sync rounds that the service has scheduled and not cancelled. */
	private long scheduled() throws Exception {
		// Reflection on the field name: renaming stPool in the service makes this throw
		// NoSuchFieldException.
		Field pool = BluetoothLeService.class.getDeclaredField("stPool");
		pool.setAccessible(true);
		ScheduledThreadPoolExecutor stPool = (ScheduledThreadPoolExecutor) pool.get(app.service);
		// A pool not yet created counts as zero; cancelled tasks can stay in the queue until they
		// are purged, so they are filtered out.
		return stPool == null ? 0 : stPool.getQueue().stream().filter(task -> !((Future<?>) task).isCancelled()).count();
	}

	private Button record() {
		return screen.findViewById(R.id.butStop);
	}

	private static int[] samples(int packet) {
		int[] samples = new int[18];
		for (int i = 0; i < 18; i++) {
			// A packet-dependent pattern so each file's bytes can be rebuilt: packet 1, sample 2
			// gives (7 + 26) & 0xFF = 33.
			samples[i] = (packet * 7 + i * 13) & 0xFF;
		}
		return samples;
	}

	private static byte[] centred(int fromPacket, int packets) {
		byte[] bytes = new byte[packets * 18];
		for (int p = 0; p < packets; p++) {
			int[] samples = samples(fromPacket + p);
			for (int i = 0; i < 18; i++) {
				// The expected file holds each sample minus 128 as a byte: 33 becomes -95, 0
				// becomes -128, 255 becomes 127.
				bytes[p * 18 + i] = (byte) (samples[i] - 128);
			}
		}
		return bytes;
	}

	@Test
	public void recordingWritesFullNumberedFilesIntoTheSessionsOwnFolder() throws Exception {
		record().performClick();
		assertEquals(screen.getString(R.string.record_stop), record().getText().toString());
		// the sync that the service's start scheduled gives way to the recording's
		assertEquals(1, scheduled());
		String session = BluetoothLeService.getSessionOn();
		// 2561 packets: 2560 of 18 bytes fill 1.raw with 46080 bytes, and the last starts 2.raw;
		// idling every 100 packets lets the main looper keep up.
		for (int p = 0; p < 2561; p++) {
			board.send(samples(p), 0, 100);
			if (p % 100 == 0) {
				AppStart.idle();
			}
		}
		AppStart.idle();
		// a sync round while recording leaves out the file being written
		app.service.onSynchronize();
		AppStart.idle();
		File server = app.serverData.resolve(session).toFile();
		assertTrue(new File(server, "1.raw").exists());
		assertFalse(new File(server, "2.raw").exists());

		// Stopping closes the session: a stop date is set and flagStatus becomes 1.
		record().performClick();
		assertEquals(screen.getString(R.string.record_start), record().getText().toString());
		SessionEntity row = db.getSessionList().get(0);
		assertEquals(session, row.getSession());
		assertNotNull(row.getDateStop());
		assertEquals(1, row.getFlagStatus());
		File folder = new File(BluetoothLeService.dirECG, session);
		assertArrayEquals(centred(0, 2560), Files.readAllBytes(new File(folder, "1.raw").toPath()));
		assertArrayEquals(centred(2560, 1), Files.readAllBytes(new File(folder, "2.raw").toPath()));
		List<FileEntity> files = db.getFilesList();
		assertEquals(2, files.size());
		assertEquals(new File(folder, "2.raw").getPath(), files.get(1).getPath());
		assertEquals(2, files.get(1).getNumber());

		// A second session with one packet gets its own folder with an 18-byte 1.raw, and the
		// first session's 1.raw stays at 46080 bytes.
		record().performClick();
		board.send(samples(0), 0, 100);
		record().performClick();
		String second = db.getSessionList().get(1).getSession();
		assertNotEquals(session, second);
		assertEquals(18, new File(new File(BluetoothLeService.dirECG, second), "1.raw").length());
		assertEquals(46080, new File(folder, "1.raw").length());
	}

	@Test
	public void electrodeAndBatteryAlarmsRaiseWhileRecordingAndClear() throws Exception {
		record().performClick();
		// Status 8 with battery 10 raises neither alarm.
		board.send(samples(0), 8, 10);
		// alarm checks run at most once every 10 s: let them pass, with the alarms' 2 s delay
		AppStart.waitFor(() -> false);
		assertNull(notifications.getNotification(ELECTRODE));
		assertEquals(0, ShadowToast.shownToastCount());

		// Status 16 with battery 9 raises both: the electrode notification and the two toasts.
		board.send(samples(1), 16, 9);
		AppStart.waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertNotNull(notifications.getNotification(ELECTRODE));
		assertTrue(ShadowToast.showedToast(screen.getString(R.string.disconnect_electrode_title)));
		assertTrue(ShadowToast.showedToast(screen.getString(R.string.low_battary_title)));

		AppStart.waitFor(() -> false);
		// Back to status 0 and battery 100: the electrode notification is cleared.
		board.send(samples(2), 0, 100);
		assertNull(notifications.getNotification(ELECTRODE));
		record().performClick();
	}

	@Test
	public void boardLostWhileRecordingIsAnnouncedUntilItReconnects() throws Exception {
		record().performClick();
		// Losing the board while recording posts the BOARD notification, then a toast.
		board.dropConnection();
		// the toast is posted after the notification
		AppStart.waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertNotNull(notifications.getNotification(BOARD));
		assertEquals(screen.getString(R.string.disconnect_title), ShadowToast.getTextOfLatestToast());

		// a failed reconnect attempt leaves one reminder, which the reconnect cancels
		board.failConnection();
		board.acceptConnection();
		assertNull(notifications.getNotification(BOARD));
		assertEquals(1, scheduled());
		board.dropConnection();
		// A second loss raises the notification again; stopping the recording then removes it.
		AppStart.waitFor(() -> notifications.getNotification(BOARD) != null);
		record().performClick();
		assertNull(notifications.getNotification(BOARD));
	}
}
