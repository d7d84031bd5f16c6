package com.MeltaRa.network;

import java.io.InputStream;

/**
 * Receives the answer of a NetworkModule request on the module's worker thread: the body and the
 * HTTP status, or a null stream, the exception and -1 when the request failed.
 */
public interface NetworkModuleListener {
	/**
	 * NetworkModule never passes both a stream and an exception. For an HTTP error status the
	 * stream holds the error body.
	 */
	public void receiveResponse(InputStream inputStream, Exception exception, int statusCode);
}
