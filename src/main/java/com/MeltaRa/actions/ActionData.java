/*
 * Holds one decoded action: a type taken from the ACTION_TYPE constants, a payload object whose
 * class depends on that type, an optional title and an optional list of system actions.
 * ActionExecutor.doAction runs the system actions first and then casts the payload according to
 * the type.
 */
package com.MeltaRa.actions;

import java.util.ArrayList;

public class ActionData {
	public static final int ACTION_TYPE_UNKNOWN = -1;
	
	public static final int ACTION_TYPE_TEL = 1;
	public static final int ACTION_TYPE_CONTACT = 2;
	public static final int ACTION_TYPE_SMS = 3;
	public static final int ACTION_TYPE_EMAIL = 4;
	public static final int ACTION_TYPE_MMS = 5;
	public static final int ACTION_TYPE_WEB = 7;
	public static final int ACTION_TYPE_CALENDAR = 8;
	public static final int ACTION_TYPE_NOTE = 9;
	
	public static final int ACTION_TYPE_MENU = 20;
	
	public static final int SYSTEM_ACTION_REACTIVATE = 101;
	public static final int SYSTEM_ACTION_INFO = 102;


	private int actionType;
	/**
	 * The payload class must match actionType, e.g. ActionTel for ACTION_TYPE_TEL, because
	 * ActionExecutor casts it without a check.
	 */
	private Object actionData;
	
	private String actionTitle;
	
	/**
	 * Created on the first addSystemAction call, so an action without system actions keeps it null
	 * and reports size 0.
	 */
	private ArrayList<SystemAction> systemActionList;
	
	public ActionData(int actionType, Object actionData){
		this.actionType = actionType;
		this.actionData = actionData;
	}

	/**
	 * @return the actionType
	 */
	public int getActionType() {
		return actionType;
	}
	
	/**
	 * @return the actionData
	 */
	public Object getActionData() {
		return actionData;
	}
	
	public String getActionTitle() {
		return actionTitle;
	}

	public void setActionTitle(String title) {
		this.actionTitle = title;
	}

	public SystemAction getSystemActionAt(int index){
		return systemActionList == null ? null : systemActionList.get(index);
	}
	
	public int getSystemActionSize(){
		return systemActionList == null ? 0 : systemActionList.size();
	}

	public void addSystemAction(SystemAction system){
		if(systemActionList == null)systemActionList = new ArrayList<SystemAction>();
		systemActionList.add(system);
	}
}
