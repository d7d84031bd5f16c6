/*
 * Holds an ordered list of action entries under a title, plus one stored XML string. The list is
 * created only on the first non-null add, so a menu that was never filled reports size 0.
 */
package com.MeltaRa.actions;

import java.util.ArrayList;

public class ActionMenu {
	private static final long serialVersionUID = -7060210544600464481L;
	
	private ArrayList<ActionData> actionList;
	
	private String title;
	private String codexml = "";
	
	public void  saveCodeXml(String xmlstr){
		codexml = xmlstr;
	}
	public String getCodeXml(){
		return codexml;
	}
	public void addAction(ActionData action) {
		if(action != null) {
			if(actionList == null) {
				actionList = new ArrayList<ActionData>();
			}
			actionList.add(action);
		}
	}
	
	public int getActionSize() {
		return (actionList == null)? 0: actionList.size();
	}
	
	/**
	 * With no list this returns null for any index; once a list exists, an index outside 0..size-1
	 * throws from ArrayList.get.
	 */
	public ActionData getActionAt(int index) {
		return (actionList == null)? null: actionList.get(index);
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}	
}
