package com.MeltaRa.actions;

import java.util.Date;

/**
 * Plain holder for a calendar event action; start and end are dates; the parser sets its fields and the executor reads them.
 */
public class ActionCalendar {
	private String title;
	private String wpexecurl;
	private String summary;
	/**
	 * Dates are stored by reference as given. The holder does not check that the end follows the
	 * start.
	 */
	private Date startdate;
	private Date enddate;
	private String location;
	private String attendee;
	public void setTitle(String title) {
		this.title = title;
	}
	public void setWpexecurl(String wpexecurl) {
		this.wpexecurl = wpexecurl;
	}
	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public Date getStartdate() {
		return startdate;
	}
	public void setStartdate(Date startdate) {
		this.startdate = startdate;
	}
	public Date getEnddate() {
		return enddate;
	}
	public void setEnddate(Date enddate) {
		this.enddate = enddate;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public void setAttendee(String attendee) {
		this.attendee = attendee;
	}
}
