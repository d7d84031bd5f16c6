/*
 * Joins the node values of a DOM node's direct children into one string. It returns null for a
 * null node or a node with no children; an element child, whose node value is null, appends the
 * text "null".
 */
package com.MeltaRa.actions;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLHelper {	
	public static String getNodeValue(Node node) {
		String s = null;
		
		if(node != null && node.hasChildNodes()) {
			NodeList list = node.getChildNodes();
			int length = list.getLength();
			
			StringBuffer buff = new StringBuffer();
			
			for(int i=0; i < length; ++i) {
				buff.append(list.item(i).getNodeValue());
			}
			
			s = buff.toString();
		}
		
		return s;
	}
}
