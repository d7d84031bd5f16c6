/*
 * Plain holder for a note action's title, message and wpexecurl string, each read and written
 * through getters and setters with no checks.
 */
package com.MeltaRa.actions;

public class ActionNote {
	private String title;
	private String wpexecurl;
	private String message;
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getWpexecurl() {
		return wpexecurl;
	}
	public void setWpexecurl(String wpexecurl) {
		this.wpexecurl = wpexecurl;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}	
	
}
