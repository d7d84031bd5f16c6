package com.MeltaRa.sharing;

/**
 * MSG_PROFILE marks an update whose data is profile text to be sent to the server.
 */
public interface ShareServiceListener {		//it is used for handshake between sharing services (email, facebook, Twitter) and MeltaRa App.
	
	public static final int MSG_PROFILE = 1;
	public void shareUpdate( int type, Object data );
}
