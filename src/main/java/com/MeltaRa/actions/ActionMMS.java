package com.MeltaRa.actions;

/**
 * Plain holder for an MMS action; the parser sets its fields and the executor reads them.
 */
public class ActionMMS {
	/**
	 * All fields stay null until set. The number is kept as the string the parser gave.
	 */
	private String title;
	private String wpexecurl;
	private String num;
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
	public String getNum() {
		return num;
	}
	public void setNum(String num) {
		this.num = num;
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
