/*
 * Plain holder for a phone action's title, number string and wpexecurl string, each read and
 * written through unchecked getters and setters.
 */
package com.MeltaRa.actions;

public class ActionTel {
	private String title;
	private String wpexecurl;
	private String num;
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
	public String getNum() {
		return num;
	}
	public void setNum(String num) {
		this.num = num;
	}
	
}
