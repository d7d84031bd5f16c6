/*
 * Lets ActionExecutor report completion, through actionFinished or a note alert's dismissal.
 */
package com.MeltaRa.actions;

import android.content.DialogInterface;

public interface ActionListener extends DialogInterface.OnDismissListener {
	public void actionFinished(); 
}
