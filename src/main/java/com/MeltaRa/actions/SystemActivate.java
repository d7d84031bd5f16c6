/*
 * System action carrying a reactivate flag. Its type code is always
 * ActionData.SYSTEM_ACTION_REACTIVATE, whatever the flag holds.
 */
package com.MeltaRa.actions;

public class SystemActivate implements SystemAction {
	private boolean reactivate;
	
	public boolean isReactivate() {
		return reactivate;
	}
	
	public void setReactivate(boolean value) {
		this.reactivate = value;
	}

	@Override
	public int getSystemActionType() {
		return ActionData.SYSTEM_ACTION_REACTIVATE;
	}
}
