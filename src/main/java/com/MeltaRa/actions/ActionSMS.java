package com.MeltaRa.actions;

/**
 * Plain holder for an SMS action; the parser sets its fields and the executor reads them.
 */
public class ActionSMS {
	/**
	 * All fields stay null until set. The number is kept as the string the parser gave.
	 */
	private String title;
	private String wpexecurl;
	private String num;
	private String text;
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
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
}
