package com.MeltaRa.sharing;

/**
 * What a history item shares: a text, a link and an image link, each possibly empty.
 */
public class ShareData {
	/**
	 * Each part starts empty. A setter may store null, which getAllShareString skips.
	 */
	private String mText = "";
	private String mLink = "";
	private String mImage = "";
	
	public void setText(String text) {
		mText = text;
	}
	
	public void setLink(String link) {
		mLink = link;
	}
	
	public void setImage(String image) {
		mImage = image;
	}
	
	/**
	 * The non-empty parts, text first, one per line.
	 */
	public String getAllShareString() {
		StringBuilder sb = new StringBuilder();
		// Text "a", empty link and image "b" give "a\nb". All parts empty give "".
		for (String part : new String[] { mText, mLink, mImage }) {
			if (part != null && part.length() > 0) {
				if (sb.length() > 0)
					sb.append('\n');
				sb.append(part);
			}
		}
		return sb.toString();
	}
}
