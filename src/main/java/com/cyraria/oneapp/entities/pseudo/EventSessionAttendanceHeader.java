/*
 * Holds one attendance row as a name, raw clock-in/out text, a row number and an uploaded flag.
 * Its getters and setters do no validation.
 */
package com.cyraria.oneapp.entities.pseudo;

public class EventSessionAttendanceHeader {
	private String fullName;
	private String rawClockInOuts;
	/**
	 * The row number is a boxed Long, so a row can have none and return null.
	 */
	private Long rownum;
	private boolean uploaded;
	
	public EventSessionAttendanceHeader() {
		
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getRawClockInOuts() {
		return rawClockInOuts;
	}

	public void setRawClockInOuts(String rawClockInOuts) {
		this.rawClockInOuts = rawClockInOuts;
	}

	public Long getRownum() {
		return rownum;
	}

	public void setRownum(Long rownum) {
		this.rownum = rownum;
	}

	public boolean isUploaded() {
		return uploaded;
	}

	public void setUploaded(boolean uploaded) {
		this.uploaded = uploaded;
	}
	
}
