package com.MeltaRa.actions;

/**
 * System action carrying an information text from the server, shown to the user as a toast.
 */
public class SystemInfo implements SystemAction {
	/**
	 * Null until setInfo runs.
	 */
	private String info;
	
	public String getInfo() {
		return info;
	}
	
	public void setInfo(String info) {
		this.info = info;
	}

	@Override
	public int getSystemActionType() {
		return ActionData.SYSTEM_ACTION_INFO;
	}
}
