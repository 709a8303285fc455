package com.cyraria.oneapp.entities.pseudo;

import org.joda.time.LocalDate;

/**
 * One row of the event session list: the event and session names, the day, the region and how
 * many different people have attended so far.
 */
public class EventSessionsHeader {

	/**
	 * Row number of the session in its table.
	 */
	private Long rownum;

	private String eventName;

	private String sessionName;

	/**
	 * A day with no time or zone, so it shows the same on every device.
	 */
	private LocalDate date;

	/**
	 * Null when the session has no region.
	 */
	private String ghDisplayName;

	/**
	 * Counts people, not attendances: someone attending twice counts once. It is 0 before anyone
	 * attends.
	 */
	private int numDistinctAttendees;

	/**
	 * Id of the event session.
	 */
	private Long eventId;

	public Long getRownum() {
		return rownum;
	}

	public void setRownum(Long rownum) {
		this.rownum = rownum;
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public String getSessionName() {
		return sessionName;
	}

	public void setSessionName(String sessionName) {
		this.sessionName = sessionName;
	}

	public LocalDate getDate() {
		return date;
	}

	public void setDate(LocalDate date) {
		this.date = date;
	}

	public String getGhDisplayName() {
		return ghDisplayName;
	}

	public void setGhDisplayName(String ghDisplayName) {
		this.ghDisplayName = ghDisplayName;
	}

	public int getNumDistinctAttendees() {
		return numDistinctAttendees;
	}

	public void setNumDistinctAttendees(int numDistinctAttendees) {
		this.numDistinctAttendees = numDistinctAttendees;
	}

	public Long getEventId() {
		return eventId;
	}

	public void setEventId(Long eventId) {
		this.eventId = eventId;
	}

}
