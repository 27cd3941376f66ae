package com.cyvifen.android.context;

/**
 * One row of files_table: a numbered .raw file of a session. The column names are those in
 * DBHelper.onCreate.
 */
public class FileEntity {
	private int fileId;
	private int sessionId;
	private String session;
	private int number;
	private String path;
	private int flagSend;

	public FileEntity() {	}

	public int getFileId() {
		return fileId;
	}

	public void setFileId(int fileId) {
		this.fileId = fileId;
	}

	public int getSessionId() {
		return sessionId;
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getFlagSend() {
		return flagSend;
	}

	public void setFlagSend(int flagSend) {
		this.flagSend = flagSend;
	}
}
