/*
 * Holds a web action's title, URL, wpexecurl string and handler name, plus a flag telling whether
 * the handler is the webview one; the flag can also be set directly.
 */
package com.MeltaRa.actions;

public class ActionWeb {
	private static final String TEXT_HANDLER_WEBVIEW	= "webview";
	
	private String title;
	private String wpexecurl;
	private String url;
	private String handler;
	private boolean isWebView;
	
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
	
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}

	public String getHandler() {
		return handler;
	}
	public void setHandler(String handler) {
		this.handler = handler;
		// Matching ignores case, so "WebView" also sets the flag. A null handler throws here, and
		// a handler that does not match leaves any earlier true value unchanged.
		if (TEXT_HANDLER_WEBVIEW.equalsIgnoreCase(handler.toLowerCase())) {
			isWebView = true;
		}
	}
		
	public boolean isWebView() {
		return isWebView;
	}
	public void setWebView(boolean isWebView) {
		this.isWebView = isWebView;
	}
}
