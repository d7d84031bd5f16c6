package com.MeltaRa.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shared HTTP client: one listener at a time, one request in flight. sendRequest runs a GET on a
 * worker thread and hands the whole answer to the listener on that thread, so listeners post
 * their UI work to their own handlers.
 */
public class NetworkModule
{
	/**
	 * Applies separately to connecting and to each read wait, in milliseconds.
	 */
	private static final int TIMEOUT = 15000;
	
	private static NetworkModule mInstance = null;
	
	private NetworkModuleListener mListener;
	private Request mCurrent;
	
	private NetworkModule(){}
	
	public static synchronized NetworkModule getInstance()
	{
		if (mInstance == null)
			mInstance = new NetworkModule();
		return mInstance;
	}
	
	public synchronized void setListener(NetworkModuleListener listener)
	{
		mListener = listener;
	}
	
	/**
	 * Drops the listener only if it is still the current one, so a late unregister does not
	 * remove a newer user's listener.
	 */
	public synchronized void unregListener(NetworkModuleListener listener)
	{
		if (mListener == listener)
			mListener = null;
	}
	
	/**
	 * A new request replaces the one in flight, whose answer is then not delivered.
	 */
	public synchronized void sendRequest(String url)
	{
		// The replaced request's thread keeps running until its connection drops. deliver then
		// discards its answer.
		cancelCurrent();
		mCurrent = new Request(url);
		mCurrent.start();
	}
	
	/**
	 * Aborts the request in flight; its answer is not delivered.
	 */
	public synchronized void cancelCurrent()
	{
		if (mCurrent != null)
		{
			mCurrent.cancel();
			mCurrent = null;
		}
	}
	
	private void deliver(Request request, InputStream is, Exception e, int status)
	{
		NetworkModuleListener listener;
		synchronized (this)
		{
			// A cancelled or replaced request is no longer mCurrent, so its answer is dropped
			// here.
			if (request != mCurrent)
				return;
			mCurrent = null;
			listener = mListener;
		}
		// The listener is called outside the lock, so it may call sendRequest or cancelCurrent
		// without blocking on this module.
		if (listener != null)
			listener.receiveResponse(is, e, status);
	}
	
	private class Request extends Thread
	{
		private final String mUrl;
		private volatile HttpURLConnection mConnection;
		
		Request(String url)
		{
			mUrl = url;
		}
		
		void cancel()
		{
			// Read once into a local, since the worker thread sets the field. Before the
			// connection exists nothing is disconnected, and the answer is still dropped in
			// deliver.
			HttpURLConnection connection = mConnection;
			if (connection != null)
				connection.disconnect();
		}
		
		@Override
		public void run()
		{
			int status;
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try
			{
				mConnection = (HttpURLConnection) new URL(mUrl).openConnection();
				mConnection.setConnectTimeout(TIMEOUT);
				mConnection.setReadTimeout(TIMEOUT);
				status = mConnection.getResponseCode();
				// Status 400 and above read the error body. getErrorStream may return null, which
				// leaves the body empty.
				InputStream in = status < 400 ? mConnection.getInputStream() : mConnection.getErrorStream();
				if (in != null)
				{
					byte[] buffer = new byte[4096];
					// read returns -1 at the end of the stream. The loop also stops on 0.
					for (int n; (n = in.read(buffer)) > 0;)
						body.write(buffer, 0, n);
					in.close();
				}
			}
			catch (IOException e)
			{
				// The IOException from a disconnect done by cancel lands here too, and deliver
				// then drops it.
				deliver(this, null, e, -1);
				return;
			}
			finally
			{
				// Runs after deliver on the failure path, but before it on the success path.
				if (mConnection != null)
					mConnection.disconnect();
			}
			// The body is fully buffered, so the listener's stream needs no open connection. It
			// may be empty.
			deliver(this, new ByteArrayInputStream(body.toByteArray()), null, status);
		}
	}
}
