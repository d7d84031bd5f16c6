/*
 * Common interface through which a system action reports its numeric type code.
 */
package com.MeltaRa.actions;

public interface SystemAction {
	public int getSystemActionType();
}
