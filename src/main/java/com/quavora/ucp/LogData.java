/*
 * A plain holder for one LOG_DATA row: a nullable Long key, a raw byte payload and a Date, which
 * LogDataDao fills and reads through the accessors.
 */
package com.quavora.ucp;

public class LogData {

	private Long id;
	private byte[] logdata;
	private java.util.Date date;

	public LogData() {
	}

	public LogData(Long id) {
		this.id = id;
	}

	public LogData(Long id, byte[] logdata, java.util.Date date) {
		this.id = id;
		this.logdata = logdata;
		this.date = date;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Returns the stored array itself, so changes the caller makes to it show in the entity.
	 */
	public byte[] getLogdata() {
		return logdata;
	}

	public void setLogdata(byte[] logdata) {
		this.logdata = logdata;
	}

	public java.util.Date getDate() {
		return date;
	}

	public void setDate(java.util.Date date) {
		this.date = date;
	}

}
