/*
 * Checks OperationsBD against its tables: sessions and their files are logged and read back, the
 * file being written is left out of the unsent list, checkNotSend follows the send flags of
 * starts, files and closed stops, and the device table is replaced on each update and searched by
 * MAC in either case. Each test gets a fresh database from a new application.
 */
package com.cyvifen.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvifen.android.context.ContextApplication;
import com.cyvifen.android.context.DeviceEntity;
import com.cyvifen.android.context.FileEntity;
import com.cyvifen.android.context.SessionEntity;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OperationsBDTest {
	private final OperationsBD db = ((ContextApplication) RuntimeEnvironment.getApplication()).getOperationsBD();

	private int session(String uuid) {
		// Inserts a session with a fixed start time and returns the id that the files refer to.
		return db.insertSessionEntity(new SessionEntity(uuid, new Date(1_700_000_000_000L)));
	}

	@Test
	public void sessionAndItsFilesAreLoggedAndTheCurrentFileIsLeftOut() {
		int a = session("a");
		int b = session("b");
		db.insertFileEntity(a, "a", 1, "/ecg/a/1.raw", 0);
		db.insertFileEntity(a, "a", 2, "/ecg/a/2.raw", 0);
		// Session b has only a file numbered 2, so the except-current query must match on session
		// as well as number.
		db.insertFileEntity(b, "b", 2, "/ecg/b/2.raw", 0);

		List<SessionEntity> sessions = db.getSessionList();
		assertEquals(2, sessions.size());
		assertEquals("a", sessions.get(0).getSession());
		assertEquals(new Date(1_700_000_000_000L), sessions.get(0).getDateStart());
		assertNull(sessions.get(0).getDateStop());
		assertEquals(3, db.getFilesList().size());

		// Only a's file 2 is dropped; b's file 2 stays, and the rows come back in insertion order.
		List<FileEntity> except = db.getFilesListNotSendExceptCurrent("a", 2);
		assertEquals(2, except.size());
		assertEquals("/ecg/a/1.raw", except.get(0).getPath());
		assertEquals("b", except.get(1).getSession());
		assertEquals(2, except.get(1).getNumber());
	}

	@Test
	public void checkNotSendHoldsUntilFilesStartsAndClosedStopsAreSent() {
		// An empty database owes nothing.
		assertFalse(db.checkNotSend());
		SessionEntity s = new SessionEntity("a", new Date());
		s.setId(db.insertSessionEntity(s));
		int file = db.insertFileEntity(s.getId(), "a", 1, "/ecg/a/1.raw", 0);
		db.updateFlagSendStartSession(s.getId(), 1);
		// The start is marked sent but the file is not, so something is still owed.
		assertTrue(db.checkNotSend());
		db.updateFlagSendFile(file, 1);
		// an open session's stop is not owed yet
		assertFalse(db.checkNotSend());
		assertTrue(db.getSessionNotSendStop().isEmpty());

		s.setDateStop(new Date(1_700_000_060_000L));
		s.setFlagStatus(1);
		// Closing sets the stop date and status, which makes the stop owed.
		db.updateCloseSession(s);
		assertTrue(db.checkNotSend());
		SessionEntity closed = db.getSessionNotSendStop().get(0);
		assertEquals(new Date(1_700_000_060_000L), closed.getDateStop());
		assertEquals(1, db.getSessionList().get(0).getFlagStatus());
		db.updateFlagSendStopSession(s.getId(), 1);
		// Once the stop is marked sent, nothing is owed in any of the three lists.
		assertFalse(db.checkNotSend());
		assertTrue(db.getSessionNotSendStart().isEmpty());
		assertTrue(db.getFilesListNotSend().isEmpty());
	}

	@Test
	public void devicesAreReplacedAndFoundByMacInEitherCase() {
		// Each update replaces the whole table, so board 9 from the first call is gone after the
		// second.
		db.updateDevices(Collections.singletonList(new DeviceEntity(9, "old", "00:00:00:00:00:09")));
		db.updateDevices(Arrays.asList(new DeviceEntity(1, "0071", "00:11:22:aa:bb:01"),
				new DeviceEntity(2, "sn-2", "00:11:22:aa:bb:02")));

		assertNull(db.getDevice("00:00:00:00:00:09"));
		// Stored in lower case, found with an upper-case MAC.
		assertEquals("0071", db.getDevice("00:11:22:AA:BB:01").getSerial_number());
		assertEquals(2, db.getDevice("00:11:22:aa:bb:02").getDevice_id());
		assertNull(db.getDevice("00:11:22:AA:BB:03"));
	}
}
