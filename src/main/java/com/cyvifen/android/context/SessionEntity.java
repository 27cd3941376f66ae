package com.cyvifen.android.context;

import java.util.Date;

/**
 * Holds one row of session_table, whose table and column names are the constants here and match
 * DBHelper's schema. A session has an identifying string, start and stop dates and three integer
 * flags, a status and one each for whether the start and the stop were sent.
 */
public class SessionEntity {
	public static final String TABLE_session = "session_table";
	public static final String KEY_ID = "id";
	public static final String KEY_session="session";
	public static final String KEY_date_start ="date_start";
	public static final String KEY_date_stop ="date_stop";
	public static final String KEY_status_flag="status_flag";
	public static final String KEY_flag_send_start ="flag_send_start";
	public static final String KEY_flag_send_stop ="flag_send_stop";

	/**
	 * Mirrors the AUTOINCREMENT id column; it stays 0 until set from a stored row.
	 */
	private int id;
	private String session;
	private Date dateStart;
	private Date dateStop;
	private int flagStatus;
	private int flagSendStart;
	private int flagSendStop;

	public SessionEntity() {	}

	/**
	 * Builds a new session: id stays 0 and dateStop stays null until set, and all three flags are
	 * set to 0, which int fields already default to.
	 */
	public SessionEntity(String session, Date dateStart) {
		this.session = session;
		this.dateStart = dateStart;
		this.flagStatus = 0;
		this.flagSendStart =0;
		this.flagSendStop =0;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public Date getDateStart() {
		return dateStart;
	}

	public void setDateStart(Date dateStart) {
		this.dateStart = dateStart;
	}

	public Date getDateStop() {
		return dateStop;
	}

	public void setDateStop(Date dateStop) {
		this.dateStop = dateStop;
	}

	public int getFlagStatus() {
		return flagStatus;
	}

	public void setFlagStatus(int flagStatus) {
		this.flagStatus = flagStatus;
	}

	public int getFlagSendStart() {
		return flagSendStart;
	}

	public void setFlagSendStart(int flagSendStart) {
		this.flagSendStart = flagSendStart;
	}

	public int getFlagSendStop() {
		return flagSendStop;
	}

	public void setFlagSendStop(int flagSendStop) {
		this.flagSendStop = flagSendStop;
	}
}
