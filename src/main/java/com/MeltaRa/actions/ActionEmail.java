package com.MeltaRa.actions;

/**
 * Plain holder for an e-mail action; the parser sets its fields and the executor reads them.
 */
public class ActionEmail {
	/**
	 * All fields stay null until set. Nothing here checks the address, subject or body.
	 */
	private String title;
	private String wpexecurl;
	private String to;
	private String subject;
	private String body;
	public void setTitle(String title) {
		this.title = title;
	}
	public String getWpexecurl() {
		return wpexecurl;
	}
	public void setWpexecurl(String wpexecurl) {
		this.wpexecurl = wpexecurl;
	}
	public String getTo() {
		return to;
	}
	public void setTo(String to) {
		this.to = to;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}
}
