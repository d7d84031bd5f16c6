/*
 * Singleton that reads resource strings. Its first getInstance call stores the context's Resources
 * and parses a comma-separated list of supported language codes, which getLanguage then matches
 * against the default Locale's language. getString returns a caller-given default when the lookup
 * throws. It also holds constant keys and default UI texts, plus static helpers that serialize a
 * DOM element into an XML string. getExistingInstance returns null until getInstance has run.
 */
package com.MeltaRa.language;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import com.MeltaRa.R;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class LanguageManager {

	
	public static final String MENUCODE_XML_NAME="menucode.xml";
	
	public static final String EULA_AGREE="eula_agree";		
	public static final String KEY_ACTIVATE_FAIL="msg_activate_fail";
	
	public static final String APP_PROFILE_LAUNCH_LIMIT="profile_launch_limit";
	public static final String APP_RATE_COUNT="rate_count";
	public static final String APP_LAUNCH_COUNT="launch_count";
	public static final String APP_SCAN_COUNT="scan_count";
	public static final String LIVEFEED_INTRO_SHOWN="livefeed_intro_shown";
	
	public static final String DEFAULT_CMD_OPEN_IN_BROWSER="Open in Browser";
	
	public static final String TRUE="true";
	public static final String FALSE="false";
	
	public static final String DEFAULT_MENU_CODE_TITLE="Menu Code";
	public static final String DEFAULT_SHARE_MENU_TITLE="Share";
	public static final String DEFAULT_SHARE_MENU_EMAIL="Email";
	public static final String DEFAULT_SHARE_MENU_FACEBOOK="FaceBook";
	public static final String DEFAULT_SHARE_MENU_TWITTER="Twitter";
	public static final String DEFAULT_UPDATE_HIST_FAILE="Failed to Update history due to network error.";
	public static final String DEFAULT_TWEET_FAILED="Error sending tweet.";
	public static final String DEFAULT_TWITTER_SENDING="Posting tweet";
	public static final String DEFAULT_TWITTER_FAILED_AUTH="Unable to start Twitter.";
	public static final String DEFAULT_TWITTER_TWEET="Tweet";
	private static Resources mResources;	
	private static ArrayList<String> mSptLangeList;
	private static LanguageManager mInstance=null;
	
	public static synchronized LanguageManager getInstance(Context ctx)
	{
		// Only the first context's Resources are kept; contexts passed on later calls are ignored.
		if (mInstance==null)
		{
			mInstance=new LanguageManager();
			mResources=ctx.getResources();
			mInstance.initSptLangList();
		}
		return mInstance;
	}
	
	public static LanguageManager getExistingInstance()
	{
		return mInstance;
	}
	
	
	public static boolean isStringSetTrue(Context ctx,int stringid)
	{
		// Compares in lower case, so "TRUE" and "True" both count as true.
		return "true".equals(ctx.getResources().getString(stringid).toLowerCase());
	}
	
	public String getString(int stringid,String df)
	{
		// A missing resource throws, and the exception is swallowed so df is returned.
		String rst=df;
		try
		{
			
			String t=mResources.getString(stringid);
			if (t!=null)
				rst=t;
		}
		catch (Exception ex)
		{
			
		}
		
		return rst;
	}
	
	//return the device language if supported, otherwise the configured default
	public String getLanguage()
	{
		String def=Locale.getDefault().getLanguage();
		// If the configured default cannot be read, the device language is returned unchanged.
		try
		{
			for (String tmp:mSptLangeList)
			{
				// Substring match against lower-cased entries, so a device language "zh" matches
				// an entry "zh_cn"; the language is returned as the Locale reports it.
				if (tmp.contains(def.toLowerCase()))
				{
					return def;
				}
			}
			//not special one, return default
			def=mResources.getString(R.string.conf_lang_select);
		}
		catch (Exception ex)
		{
			
		}
		
		return def;
	}
	
	private void initSptLangList()
	{
		if (mSptLangeList==null)
			mSptLangeList=new ArrayList<String>();
		
		try
		{
			String list=mResources.getString(R.string.conf_lang_option);
			// Lower-cases before splitting, and empty pieces are skipped: "EN,,zh" gives [en, zh].
			String tmp[]=list.toLowerCase().split(",");
			for (String s:tmp)
			{
				if (s!=null&&s.length()>0)
					mSptLangeList.add(s);
			}
		}
		catch (Exception ex)
		{
			
		}
	}

	
	public static String xmltoStr(Element element)
	{		
		XmlSerializer serializer=Xml.newSerializer();		
		StringWriter writer=new StringWriter();
		// Returned when serialization throws before finishing.
		String rst="<?xml version='1.0' encoding='UTF-8'?><error />";
		try
		{
			serializer.setOutput(writer);
			// Writes an XML declaration with standalone set to true.
			serializer.startDocument("utf-8", true);
			dealNode(element,serializer);
			serializer.endDocument();
			rst=writer.toString();
		}
		catch (Exception ex)
		{
			
		}
		
		return rst;
	}
	
	public static void dealNode(Node node,XmlSerializer serializer)
	{
		// An exception stops the output for this node without notice; everything written before it
		// stays in the serializer.
		try
		{
			// Text nodes are written as text; any other node is written as an element with its
			// attributes and then its children, recursively in document order.
			if (node.getNodeType()==Node.TEXT_NODE)//text node
			{
				serializer.text(node.getNodeValue());
			} 
			else//element  
			{
				serializer.startTag("", node.getNodeName());
				
				// DOM gives null here for elements, so this text is normally skipped.
				String txt=node.getNodeValue();
				if (txt!=null)
					serializer.text(txt);//text content            
				
				int i;
				//Attribute
				NamedNodeMap attrmap=node.getAttributes();
				int pn=attrmap.getLength();
				for (i=0;i<pn;i++)
				{
					Node Attrnode=attrmap.item(i);
					String attrname=Attrnode.getNodeName();
					String attrvalue=Attrnode.getNodeValue();
				    serializer.attribute("", attrname, attrvalue);   
				}
				
				//Child element
				NodeList childs=node.getChildNodes();
				int chn=childs.getLength();
				for (i=0;i<chn;i++)
				{
					Node Childnode=childs.item(i);
					dealNode(Childnode,serializer);
				}
				serializer.endTag("", node.getNodeName());
			}
		}
		catch (Exception ex)
		{
			
		}
	}
}
