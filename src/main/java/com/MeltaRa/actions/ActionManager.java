/*
 * Turns an XML stream into ActionData objects and saves one part of it to a file. getActionData
 * parses the stream into a DOM and walks each codeset element, building one typed action per child
 * through the parse helper for its type id; several actions are wrapped in a menu. System elements
 * then attach info and activation records, and a view named history is written out by
 * saveXmlToFile, which rebuilds the XML through the recursive dealNode. The static packageName
 * decides where that file lives, so setPackageName must be called before parsing any stream that
 * holds a history view.
 */
package com.MeltaRa.actions;

import android.util.Log;
import android.util.Xml;

import com.MeltaRa.language.LanguageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds no instance fields, so the only state shared between callers is the static packageName.
 */
public class ActionManager
{
	private static String TAG = "ActionManager";
	
	/**
	 * Package name used to build the history paths; it is null until setPackageName runs, and
	 * StringBuffer.append would then put the text null into the path.
	 */
	private static String packageName;
	
	private ActionManager(){}
	
	/**
	 * Created eagerly when the class loads, so getInstance needs no locking and always returns
	 * this same object.
	 */
	private static ActionManager instance = new ActionManager(); 
	public static ActionManager getInstance()
	{
		return instance;
	}
	
	public static void setPackageName(String pn)
	{
		packageName = pn;
	}
	
	public static String getPackageName()
	{
		return packageName;
	}
	
    /**
     * Tag names looked up with getElementsByTagName, which finds matching elements anywhere in the
     * document, not only directly under the root.
     */
    private static final String ANCHOR_CODESET = "codeset";
	private static final String ANCHOR_VIEW = "view";
	private static final String ANCHOR_SYSTEM = "system";
	
	/**
	 * Numeric date parts read from birthday, startdate and enddate properties; the parsers
	 * subtract one from mon because Calendar months start at zero.
	 */
	private static final String ANCHOR_ATTR_YEAR = "yr";
	private static final String ANCHOR_ATTR_MONTH = "mon";
	private static final String ANCHOR_ATTR_DAY = "dat";
	private static final String ANCHOR_ATTR_HOUR = "hr";
	private static final String ANCHOR_ATTR_MINUTE = "min";
	
	/**
	 * Attributes read from codeset, action, property, system and view elements; handler is
	 * optional and only read for web actions.
	 */
	private static final String ANCHOR_ATTR_NAME = "name";
	private static final String ANCHOR_ATTR_TYPE = "type";
	private static final String ANCHOR_ATTR_TITLE = "title";
	private static final String ANCHOR_ATTR_TYPEID = "typeid";
	private static final String ANCHOR_ATTR_HANDLER = "handler";
	
    
    /**
     * Property name every parse helper recognises and stores through setWpexecurl.
     */
    private static final String VALUE_PROP_COMMON_WEBEXECURL = "wpexecurl";
    
    /**
     * The tel, SMS and MMS number constants hold the same string, so one prop name serves all
     * three helpers.
     */
    private static final String VALUE_PROP_TEL_NUM = "num";
    
    private static final String VALUE_PROP_SMS_NUM = "num";
    private static final String VALUE_PROP_SMS_TEXT = "text";
    
    private static final String VALUE_PROP_EMAIL_TO = "to";
    private static final String VALUE_PROP_EMAIL_SUBJECT = "subject";
    private static final String VALUE_PROP_EMAIL_BODY = "body";
    
    private static final String VALUE_PROP_MMS_NUM = "num";
    private static final String VALUE_PROP_MMS_SUBJECT = "subject";
    private static final String VALUE_PROP_MMS_BODY = "body";
    
    private static final String VALUE_PROP_WEB_URL = "url";
    
    private static final String VALUE_PROP_CALENDAR_SUMMARY = "summary";
    private static final String VALUE_PROP_CALENDAR_START_TIME = "startdate";
    private static final String VALUE_PROP_CALENDAR_END_TIME= "enddate";
    private static final String VALUE_PROP_CALENDAR_LOCATION= "location";
    private static final String VALUE_PROP_CALENDAR_ATTENDEE= "attendee";
    
    private static final String VALUE_PROP_NOTE_MESSAGE= "message";
    
    /**
     * Value of a property's type attribute; parseContact and parseCalendar skip a childless
     * property only when its type equals this.
     */
    private static final String VALUE_PROP_TYPE_TEXT = "tx";
        /**
         * System element types compared with the type attribute in getActionData; a system element
         * of any other type is skipped.
         */
        private static final String VALUE_SYSTEM_TYPE_INFO = "info";
		private static final String VALUE_PROP_SYSTEM_INFO = "text";
		
		
		/**
		 * parseSystemActivate turns reactivation on only for a reactivate property whose text is
		 * true in any letter case.
		 */
		private static final String VALUE_SYSTEM_TYPE_ACTIVATE = "activation";
		private static final String VALUE_PROP_SYSTEM_ACTIVATE = "reactivate";
		

	/**
	 * Property names matched by parseContact; birthday takes its date from the yr, mon and dat
	 * attributes rather than from its text.
	 */
	private static final String VALUE_PROP_CONTACT_NAME = "name";
	private static final String VALUE_PROP_CONTACT_FIRST_NAME = "fname";
	private static final String VALUE_PROP_CONTACT_LAST_NAME = "lname";
	private static final String VALUE_PROP_CONTACT_CELL_PHONE = "telcel";
	private static final String VALUE_PROP_CONTACT_HOME_PHONE = "telhome";
	private static final String VALUE_PROP_CONTACT_WORK_PHONE = "telwork";
	private static final String VALUE_PROP_CONTACT_PRIMARY_EMAIL = "email";
	private static final String VALUE_PROP_CONTACT_SECONDARY_EMAIL = "email2";
	private static final String VALUE_PROP_CONTACT_COMPLETE_ADDR = "address";
	private static final String VALUE_PROP_CONTACT_FIRST_PART_STREET = "staddr1";
	private static final String VALUE_PROP_CONTACT_SECOND_PART_STREET = "staddr2";
	private static final String VALUE_PROP_CONTACT_CITY = "city";
	private static final String VALUE_PROP_CONTACT_STATE = "state";
	private static final String VALUE_PROP_CONTACT_ZIP = "zip";
	private static final String VALUE_PROP_CONTACT_COUNTRY = "country";
	private static final String VALUE_PROP_CONTACT_COMPANY = "company";
	private static final String VALUE_PROP_CONTACT_JOBTITLE = "jobtitle";
	private static final String VALUE_PROP_CONTACT_BIRTHDAY = "birthday";
	private static final String VALUE_PROP_CONTACT_WEBSITE = "website";
	private static final String VALUE_PROP_CONTACT_NOTES = "notes";
	private static final String VALUE_PROP_CONTACT_PROFILE_PIC_URL = "profilepictureurl";

	
	 public final static String OWN_URI_HITORY_URL = "resolve";
	 public final static String OWN_URI_ACTION_MENU_CODE_ITEM = "menu_item";
	 
	 /**
	  * Only a view element with this name is saved to the history file; views with other names are
	  * read and then ignored.
	  */
	 private static final String VALUE_VIEW_HISTORY_NAME = "history";
	 
	/**
	 * Absolute path of the history file inside the app's files directory; for a package name a.b
	 * the result is /data/data/a.b/files/historyview.xml.
	 */
	public String getHistoryFileName()
	{
		StringBuffer buff = new StringBuffer();
		buff.append("/data/data/");
		buff.append(packageName);
		buff.append("/files/");
		buff.append("historyview.xml");
		
		return buff.toString();
	}
	
	/**
	 * Same directory as in getHistoryFileName but without the file name or a trailing slash;
	 * saveXmlToFile creates it when it does not exist.
	 */
	private String getHistoryFileDir()
	{
		StringBuffer buff = new StringBuffer();
		buff.append("/data/data/");
		buff.append(packageName);
		buff.append("/files");
		
		return buff.toString();
	}
	
    //action type id
	 private static final int VALUE_CODE_TYPE_TEL= 1;
	 private static final int VALUE_CODE_TYPE_CONTACT = 2;
	 private static final int VALUE_CODE_TYPE_SMS = 3;
	 private static final int VALUE_CODE_TYPE_EMAIL = 4;
	 private static final int VALUE_CODE_TYPE_EMAILMMS= 5;
	 
	 /**
	  * No id 6 is defined, so a typeid of 6 reaches the default case here and in getActionData.
	  */
	 private static final int VALUE_CODE_TYPE_WEB = 7;
	 private static final int VALUE_CODE_TYPE_EMAILCALENDAR = 8;
	 private static final int VALUE_CODE_TYPE_EMAILNOTE = 9;
	 
	 
	
	 
    /**
     * Maps an action type id to an icon name, starting from icon_qm; for example 5 gives icon_mms,
     * while 6 or any other unlisted id keeps icon_qm.
     */
    public static String getCodeIcon(int codeTypeId)
    {
    	String iconName = "icon_qm";
		switch(codeTypeId)
		{
		    case VALUE_CODE_TYPE_TEL:
		    	iconName = "icon_tel";
		    	break;
		    case VALUE_CODE_TYPE_CONTACT:
		    	iconName = "icon_contact";
		    	break;
		    case VALUE_CODE_TYPE_SMS:
		    	iconName = "icon_sms";
		    	break;
		    case VALUE_CODE_TYPE_EMAIL:
		    	iconName = "icon_email";
		    	break;
		    case VALUE_CODE_TYPE_EMAILMMS:
		    	iconName = "icon_mms";
		    	break;		   
		    case VALUE_CODE_TYPE_WEB:
		    	iconName = "icon_web";
		    	break;
		    case VALUE_CODE_TYPE_EMAILCALENDAR:
		    	iconName ="icon_calendar";
		    	break;
		    case VALUE_CODE_TYPE_EMAILNOTE:
		    	iconName = "icon_note";
		    	break;
		    default:
		    	break;
		}
		
		return iconName;
    }
    
	/**
	 * Returns the parsed result, or null when the stream is null or when no codeset action and no
	 * system element produced data. Any parse or file error is logged and rethrown as a
	 * RuntimeException, and the stream is closed in every case once parsing starts, so the caller
	 * cannot read from it afterwards.
	 */
	public ActionData getActionData(InputStream is )
	{	    
	       if (is != null)
	       {	           
	            ActionData data = null;
	            
	            // Start time kept only for the parse-duration log line at the end of the try
	            // block.
	            Long time = System.currentTimeMillis();
	           
	            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	            try {
	                DocumentBuilder builder = factory.newDocumentBuilder();
	                Document dom = builder.parse(is);	                
	                
	                //get all codeset
	                NodeList codeSets = dom.getElementsByTagName(ANCHOR_CODESET);
	                // A null list counts as zero codesets; elements come in document order.
	                int nc =  codeSets==null?0:codeSets.getLength();
	                for (int i=0; i<nc; i++)
	                {
	                	//get code
	                	Node n = codeSets.item(i);	
	                	NamedNodeMap attrs = n.getAttributes();
	                	
	                	// ptitle, the codeset's title attribute, becomes the menu title and
	                	// finally the title of whatever data holds after this codeset.
	                	String ptitle = attrs.getNamedItem(ANCHOR_ATTR_TITLE).getNodeValue();
	                	NodeList nl = n.getChildNodes();
	                	
	                	ActionMenu menu = null;
	                	// len counts every child node of the codeset, and it decides further down
	                	// whether the codeset yields a single action or a menu.
	                	int len = nl==null?0:nl.getLength();
	                	for (int j=0; j<len; j++)
	                	{
	                		Node action = nl.item(j);	                		
	                		attrs = action.getAttributes();
	                		//get the action title
	                		String title = attrs.getNamedItem(ANCHOR_ATTR_TITLE).getNodeValue();
	                		//get the type id
	                		int typeid = Integer.parseInt(attrs.getNamedItem(ANCHOR_ATTR_TYPEID).getNodeValue());
	                		// The action's child nodes are its property nodes, handed to the parse
	                		// helper for its type.
	                		NodeList list = action.getChildNodes();
	                		
	                		// Stays null for an unknown typeid, so such an action is neither
	                		// returned nor added to a menu.
	                		ActionData actionData = null;
	                		//real action for every type
	                		switch (typeid)
	                		{
	                		     // Each case creates the typed action, sets its title, lets the
	                		     // helper fill it from the property nodes, then wraps it with the
	                		     // matching ActionData type constant.
	                		     case VALUE_CODE_TYPE_TEL:
	                		    	 ActionTel tel = new ActionTel();
	                		         tel.setTitle(title);
	                		    	 parseTel(tel, list);
	                		         actionData = new ActionData(ActionData.ACTION_TYPE_TEL, tel);
	                		         break;
	                		     case VALUE_CODE_TYPE_CONTACT:
	                		    	 ActionContact contact = new ActionContact();
	                		    	 contact.setTitle(title);
	                		    	 parseContact(contact, list);
	                		         actionData = new ActionData(ActionData.ACTION_TYPE_CONTACT, contact);
	                		         break;
	                		     case VALUE_CODE_TYPE_SMS:
	                		         ActionSMS sms = new ActionSMS();
	                		         sms.setTitle(title);
	                		         parseSMS(sms, list);
	                		         actionData = new ActionData(ActionData.ACTION_TYPE_SMS, sms);
	                		         break;
	                		     case VALUE_CODE_TYPE_EMAIL:
	                		         ActionEmail email = new ActionEmail();
	                		         email.setTitle(title);
	                		    	 parseEmail(email, list);
	                		         actionData = new ActionData(ActionData.ACTION_TYPE_EMAIL, email);
	                		         break;
	                		     case VALUE_CODE_TYPE_EMAILMMS: 
	                		         ActionMMS mms = new ActionMMS();	
	                		         mms.setTitle(title);
	                		    	 parseMMS(mms, list);
	                		         actionData = new ActionData(ActionData.ACTION_TYPE_MMS, mms);
	                		         break;
	                		     case VALUE_CODE_TYPE_WEB:
	                		         ActionWeb web = new ActionWeb();
	                		         web.setTitle(title);
	                		         //handler in attributes
	                		         Node tmpNode = attrs.getNamedItem(ANCHOR_ATTR_HANDLER);
	                		         // The handler attribute is optional; when it is missing,
	                		         // setHandler is never called.
	                		         if(tmpNode != null)
	                		         {
		                		         
		                		         String handler = tmpNode.getNodeValue();
		                		         web.setHandler(handler);
	                		             
	                		         }
	                		    	 parseWeb(web, list);
	                		         actionData = new ActionData(ActionData.ACTION_TYPE_WEB, web);
	                		         break;
	                		     case VALUE_CODE_TYPE_EMAILCALENDAR:
	                		         ActionCalendar calendar = new ActionCalendar();
	                		         calendar.setTitle(title);
	                		    	 parseCalendar(calendar, list);
	                		         actionData = new ActionData(ActionData.ACTION_TYPE_CALENDAR, calendar);
	                		         break;
	                		     case VALUE_CODE_TYPE_EMAILNOTE:
	                		         ActionNote note = new ActionNote();
	                		         note.setTitle(title);
	                		         parseNote(note, list);
	                		         actionData = new ActionData(ActionData.ACTION_TYPE_NOTE, note);
	                		         break;
	                		    
	                		     default:
	                		    	break;
	                		}
	                		
	                		if (actionData !=null)
	                		{
	                			//如果只有一个action，则返回这个action
	                		    if (len == 1) 
	                		    {
	                		    	// Assigning directly replaces any value data already held,
	                		    	// including one from an earlier codeset.
	                		    	data = actionData;
	                		    } 
	                		    else 
	                		    {	                		    	
		                		    //如果有多个action，把它们放在一个menu里面
	                		    	if (data == null) 
	                		    	{
	                		    		// The menu is created for the first recognised action of
	                		    		// the codeset while data is still null; later actions of
	                		    		// the same codeset join this menu.
	                		    		menu = new ActionMenu();
	                		    		menu.setTitle(ptitle);
	                		    		
	    	                		   	//save the xml	    	                		   	    
	    	                		   	String res = LanguageManager.xmltoStr((Element)n);
	    	                		   	menu.saveCodeXml(res);
	                		    		//ActionData enclose the menu
	                		    		data = new ActionData(ActionData.ACTION_TYPE_MENU, menu);	                		    		
	                		    	}
	                		    	
	                		    	//add the record to the menu;
	                		    	actionData.setActionTitle(title);
	                		    	// The entry keeps its own action title, set just above, while
	                		    	// the wrapper holding the menu gets ptitle after the loop.
	                		    	menu.addAction(actionData);
	                		    }
	                		
	                		}
	                	}	
	                	
	                	if (data !=null)
	                	{
	                		// In the single-action case this also replaces the action's title with
	                		// the codeset title, so a one-action codeset is shown by ptitle.
	                		data.setActionTitle(ptitle);
	                	}
	                	
	                	
	                }
	                
	                
	                //for system action
	                NodeList systems = dom.getElementsByTagName(ANCHOR_SYSTEM);
	                // System elements are handled after the codesets and attach to whatever data
	                // holds; with no codeset result, a placeholder of type ACTION_TYPE_UNKNOWN
	                // with a null payload is created to carry them.
	                int systemCount = systems==null?0:systems.getLength();
	                for(int i = 0; i < systemCount; i++)
	                {
	                    Node n = systems.item(i);   
	                    NamedNodeMap attrs = n.getAttributes();

	                    // type selects info or activation; any other value is passed over without
	                    // error.
	                    String type = attrs.getNamedItem(ANCHOR_ATTR_TYPE).getNodeValue();
	                    
	                    NodeList nl = n.getChildNodes();
	                                    
	                    //info system
	                    if(VALUE_SYSTEM_TYPE_INFO.equals(type))
	                    {
	                        SystemInfo info = new SystemInfo();
	                        parseSystemInfo(info, nl);
	                        if(data == null)
	                        {
	                            data = new ActionData(ActionData.ACTION_TYPE_UNKNOWN, null);
	                        }
	                        data.addSystemAction(info);
	                    }
	                    else if(VALUE_SYSTEM_TYPE_ACTIVATE.equals(type))
	                    {
	                        SystemActivate activate = new SystemActivate();
	                        parseSystemActivate(activate, nl);
	                        if(data == null)
	                        {
	                            data = new ActionData(ActionData.ACTION_TYPE_UNKNOWN, null);
	                        }
	                        data.addSystemAction(activate);
	                    }
	                    
	                }
	                
	               // Holds the matching view node only long enough to pass it to saveXmlToFile.
	               Node viewNode = null;
	                
	                //get the view
	                NodeList views = dom.getElementsByTagName(ANCHOR_VIEW);
	                // Every view named history is saved and each save rewrites the same file, so
	                // the last such view in document order is what stays on disk.
	                int len = views==null?0:views.getLength();
	                for (int i=0; i<len; i++)
	                {
	                    Node n = views.item(i);   
	                    NamedNodeMap attrs = n.getAttributes();

	                    String name = attrs.getNamedItem(ANCHOR_ATTR_NAME).getNodeValue();
	                    //for history data
	                    if(VALUE_VIEW_HISTORY_NAME.equals(name))
	                    {
	                        viewNode = n;
	                        
	                        saveXmlToFile(viewNode, getHistoryFileName());
	                    }
	                }

	                
	                Log.i(TAG, "parse time cost = " + (System.currentTimeMillis() - time));
	            } catch (Exception e) {
	                // Any checked exception is wrapped so callers see an unchecked
	                // RuntimeException; whatever data was built so far is dropped.
	                Log.i(TAG, e.toString());
	                throw new RuntimeException(e);
	            }
	            finally
	            {
	            	if (is!=null)
	            	{
	            		try 
	            		{
	                        // Close failures are ignored so they cannot replace the result or the
	                        // exception already in flight.
	                        is.close();   		
                        } 
	            		catch (Exception e) 
                        {
	            			
                        }
	            	}
	            }
	            
	            return data;

	       }

	       // A null stream is not treated as an error; the caller simply gets null.
	       return null;		
	}
	/**
	 * Sets reactivate only when a property named reactivate has the text true, compared ignoring
	 * case; any other value leaves the object unchanged, since this never sets it to false.
	 */
	private void parseSystemActivate(SystemActivate activate, NodeList nl)
	{
	    if(activate != null && nl != null)
        {
            int len = nl.getLength();
            for (int j = 0; j < len; j++)
            {
                Node detail = nl.item(j);

                Node fc = detail.getFirstChild();
                // Nodes with no child, such as empty elements or text nodes, are skipped before
                // their attributes are read.
                if(fc != null)
                {   
                    NamedNodeMap detailAttrs = detail.getAttributes();                  
                    String propName = detailAttrs.getNamedItem(ANCHOR_ATTR_NAME).getNodeValue();                        
                    // Reads the first child's value directly rather than through XMLHelper, so
                    // only a leading text node is compared with true.
                    String value = fc.getNodeValue();
                    if (VALUE_PROP_SYSTEM_ACTIVATE.equals(propName) && "true".equalsIgnoreCase(value))
                    {
                        activate.setReactivate(true);
                    }
                    
                }
                    
            }
        }
	}
	
	/**
	 * Copies the value of a property named text into the SystemInfo; if the name repeats, the last
	 * match wins.
	 */
	private void parseSystemInfo(SystemInfo info, NodeList nl)
	{
	    if(info != null && nl != null)
        {
            int len = nl.getLength();
            for (int j = 0; j < len; j++)
            {
                Node detail = nl.item(j);

                Node fc = detail.getFirstChild();
                if(fc != null)
                {   
                    NamedNodeMap detailAttrs = detail.getAttributes();                  
                    String propName = detailAttrs.getNamedItem(ANCHOR_ATTR_NAME).getNodeValue();                        
                    // The value comes from XMLHelper for the whole property node, while fc only
                    // served as the check that the node has content.
                    String value = XMLHelper.getNodeValue(detail);
                    if (VALUE_PROP_SYSTEM_INFO.equals(propName))
                    {
                        info.setInfo(value);
                    }
                    
                }                
                    
            }
        }
	}
    
	/**
	 * Fills the tel action from its property nodes by name; unknown names are ignored and a
	 * repeated name keeps the last value.
	 */
	private void parseTel(ActionTel tel, NodeList nl)
	{
		if (nl != null && tel != null)
		 {
		     //get the prop node
			 int len = nl.getLength();
	         for (int j=0; j<len; j++)
	         {
	        	 Node detail = nl.item(j); 
	        	 
	        	 Node fc = detail.getFirstChild();
	        	 // Skipping childless nodes also skips the whitespace text nodes between elements,
	        	 // whose DOM attribute map is null.
	        	 if (fc != null)
	        	 {		        	
	        	     NamedNodeMap detailAttrs = detail.getAttributes();
		        	 String propName = detailAttrs.getNamedItem(ANCHOR_ATTR_NAME).getNodeValue();
		
		        	 String value = XMLHelper.getNodeValue(detail);
			
			
			         if (VALUE_PROP_COMMON_WEBEXECURL.equals(propName)) {
				         tel.setWpexecurl(value);
			         } else if (VALUE_PROP_TEL_NUM.equals(propName)) {
				        tel.setNum(value);
			         }
	        	 }
	            	 
	         }
		 }
	}
	
	
	/**
	 * Works like parseTel over the larger set of contact fields, but a childless property is still
	 * processed unless its type attribute is tx, which lets an empty element such as birthday pass
	 * its data through attributes.
	 */
	private void parseContact(ActionContact contact, NodeList nl)
	{
		if (nl != null && contact != null)
		 {
		     //get the prop node
			 int len = nl.getLength();
	         for (int j=0; j<len; j++)
	         {
	        	 Node detail = nl.item(j); 
	        	 
	        	 Node fc = detail.getFirstChild();
	        	 NamedNodeMap detailAttrs = detail.getAttributes();
				
				// Only for a childless node is the type attribute read, to decide whether to skip
				// it.
				if (fc == null) {
					String fType = detailAttrs.getNamedItem(ANCHOR_ATTR_TYPE).getNodeValue();
					//empty text properties carry no value
					if (VALUE_PROP_TYPE_TEXT.equals(fType)) {
						continue;
					}
				}
				// Names are matched exactly and case-sensitively against the contact constants;
				// the first equal constant decides the setter.
				String propNameFast = detailAttrs.getNamedItem(ANCHOR_ATTR_NAME).getNodeValue();
					String value = XMLHelper.getNodeValue(detail);				
		
		
					if (VALUE_PROP_COMMON_WEBEXECURL.equals(propNameFast)) {
						contact.setWpexecurl(value);
					} else if (VALUE_PROP_CONTACT_NAME.equals(propNameFast)) {
						contact.setName(value);
					} else if (VALUE_PROP_CONTACT_FIRST_NAME.equals(propNameFast)) {
						contact.setFname(value);
					} else if (VALUE_PROP_CONTACT_LAST_NAME.equals(propNameFast)) {
						contact.setLname(value);
					} else if (VALUE_PROP_CONTACT_CELL_PHONE.equals(propNameFast)) {
						contact.setTelcel(value);
					} else if (VALUE_PROP_CONTACT_HOME_PHONE.equals(propNameFast)) {
						contact.setTelhome(value);
					} else if (VALUE_PROP_CONTACT_WORK_PHONE.equals(propNameFast)) {
						contact.setTelwork(value);
					} else if (VALUE_PROP_CONTACT_PRIMARY_EMAIL.equals(propNameFast)) {
						contact.setEmail(value);
					} else if (VALUE_PROP_CONTACT_SECONDARY_EMAIL.equals(propNameFast)) {
						contact.setEmail2(value);
					} else if (VALUE_PROP_CONTACT_COMPLETE_ADDR.equals(propNameFast)) {
						contact.setAddress(value);
					} else if (VALUE_PROP_CONTACT_FIRST_PART_STREET.equals(propNameFast)) {
						contact.setStaddr1(value);
					} else if (VALUE_PROP_CONTACT_SECOND_PART_STREET.equals(propNameFast)) {
						contact.setStaddr2(value);
					} else if (VALUE_PROP_CONTACT_CITY.equals(propNameFast)) {
						contact.setCity(value);
					} else if (VALUE_PROP_CONTACT_STATE.equals(propNameFast)) {
						contact.setState(value);
					} else if (VALUE_PROP_CONTACT_ZIP.equals(propNameFast)) {
						contact.setZip(value);
					} else if (VALUE_PROP_CONTACT_COUNTRY.equals(propNameFast)) {
						contact.setCountry(value);
					} else if (VALUE_PROP_CONTACT_COMPANY.equals(propNameFast)) {
						contact.setCompany(value);
					} else if (VALUE_PROP_CONTACT_JOBTITLE.equals(propNameFast)) {
						contact.setJobtitle(value);
					} else if (VALUE_PROP_CONTACT_BIRTHDAY.equals(propNameFast)) {
						try {
							// Birthday needs the yr, mon and dat attributes; a missing attribute
							// or a non-numeric value throws, is swallowed, and leaves the birthday
							// unset.
							int year = Integer.parseInt(detailAttrs.getNamedItem(ANCHOR_ATTR_YEAR).getNodeValue());
							// A mon of 3 becomes 2 here, which Calendar reads as March.
							int month = Integer.parseInt(detailAttrs.getNamedItem(ANCHOR_ATTR_MONTH).getNodeValue()) - 1;
							int day = Integer.parseInt(detailAttrs.getNamedItem(ANCHOR_ATTR_DAY).getNodeValue());
							
							//default time zone
							Calendar c = Calendar.getInstance();
							// Hour, minute and second are set to zero, so the Date marks midnight
							// of that day in the device's zone.
							c.set(year,
									month,
									day,
									0,
									0,
									0);
							Date date = c.getTime();
							contact.setBirthday(date);
						} catch (Exception ex) {
						}
					} else if (VALUE_PROP_CONTACT_WEBSITE.equals(propNameFast)) {
						contact.setWebsite(value);
					} else if (VALUE_PROP_CONTACT_NOTES.equals(propNameFast)) {
						contact.setNotes(value);
					} else if (VALUE_PROP_CONTACT_PROFILE_PIC_URL.equals(propNameFast)) {
						contact.setProfilepictureurl(value);
					}
	            	 
	         }
		 }		
	}
	
	/**
	 * Maps the num and text properties onto the SMS action; childless nodes are skipped and
	 * unknown names ignored.
	 */
	private void parseSMS(ActionSMS sms, NodeList nl)
	{
		if (nl != null && sms != null)
		{
		    //get the prop node
			int len = nl.getLength();
	        for (int j=0; j<len; j++)
	        {
	        	Node detail = nl.item(j); 
	        	 
	        	Node fc = detail.getFirstChild();
	        	if (fc !=null)
	        	{
	        	    NamedNodeMap detailAttrs = detail.getAttributes();
	        	    String propName = detailAttrs.getNamedItem(ANCHOR_ATTR_NAME).getNodeValue();
	        	 
	        	    String value = XMLHelper.getNodeValue(detail);

	        	    if (VALUE_PROP_COMMON_WEBEXECURL.equals(propName)) 
	        	    {
	        		    sms.setWpexecurl(value);
	        	    }
	        	    else if (VALUE_PROP_SMS_NUM.equals(propName))
	        	    {
	        		    sms.setNum(value);
	        	    }
	        	    else if ( VALUE_PROP_SMS_TEXT.equals(propName))
	        	    {
	        		    sms.setText(value);
	        	    }
	        	}
	        	
	        }
		}
	}
	
	/**
	 * Maps the to, subject and body properties onto the email action, each matched exactly and
	 * case-sensitively.
	 */
	private void parseEmail(ActionEmail email, NodeList nl)
	{
		if (nl != null && email != null)
		{
		    //get the prop node
			int len = nl.getLength();
	        for (int j=0; j<len; j++)
	        {
	        	Node detail = nl.item(j); 
	        	 
	        	Node fc = detail.getFirstChild();
	        	if (fc !=null)
	        	{
	                NamedNodeMap detailAttrs = detail.getAttributes();
	                String propName = detailAttrs.getNamedItem(ANCHOR_ATTR_NAME).getNodeValue();
	        	    
	        	    
	        	    String value = XMLHelper.getNodeValue(detail);
	        	   
	        	    
	        	    if (VALUE_PROP_COMMON_WEBEXECURL.equals(propName)) 
	        	    {
	        	    	email.setWpexecurl(value);
	        	    }
	        	    else if (VALUE_PROP_EMAIL_TO.equals(propName))
	        	    {
	        	    	email.setTo(value);
	        	    }
	        	    else if ( VALUE_PROP_EMAIL_SUBJECT.equals(propName))
	        	    {
	        	    	email.setSubject(value);
	        	    }
	        	    else if ( VALUE_PROP_EMAIL_BODY.equals(propName) )
	        	    {
	        	    	email.setBody(value);
	        	    }	        	 
	        	    	    
	        	}
	        	
	        }
		}
	}
	
	/**
	 * Same pattern as parseEmail, with num instead of to; because the constants share strings, the
	 * same XML prop names work for both.
	 */
	private void parseMMS(ActionMMS mms, NodeList nl)
	{
		if (nl != null && mms != null)
		{
		    //get the prop node
			int len = nl.getLength();
	        for (int j=0; j<len; j++)
	        {
	        	Node detail = nl.item(j); 
	        	 
	        	Node fc = detail.getFirstChild();
	        	if (fc !=null)
	        	{
	        	    NamedNodeMap detailAttrs = detail.getAttributes();
	        	    String propName = detailAttrs.getNamedItem(ANCHOR_ATTR_NAME).getNodeValue();
	        	 
	
	        	    String value = XMLHelper.getNodeValue(detail);	 
	        	     

	        	    if (VALUE_PROP_COMMON_WEBEXECURL.equals(propName)) 
	        	    {
	        		    mms.setWpexecurl(value);
	        	    }
	        	    else if (VALUE_PROP_MMS_NUM.equals(propName))
	        	    {
	        		    mms.setNum(value);
	        	    }
	        	    else if ( VALUE_PROP_MMS_SUBJECT.equals(propName))
	        	    {
	        		    mms.setSubject(value);
	        	    }
	        	    else if ( VALUE_PROP_MMS_BODY.equals(propName)   )
	        	    {
	        		    mms.setBody(value);
	        	    }	        	 
	        	    	    
	        	}
	        	
	        }
		}
	}
	
	/**
	 * Reads only wpexecurl and url; the web handler comes from the action's attribute in
	 * getActionData, not from a property.
	 */
	private void parseWeb(ActionWeb web, NodeList nl)
	{
		 if (nl != null && web != null)
		 {
		     //get the prop node
			 int len = nl.getLength();
	         for (int j=0; j<len; j++)
	         {
	        	 Node detail = nl.item(j); 
	        	 
	        	 Node fc = detail.getFirstChild();
	        	 if (fc !=null)
	        	 {
	        	     NamedNodeMap detailAttrs = detail.getAttributes();
	        	     String propName = detailAttrs.getNamedItem(ANCHOR_ATTR_NAME).getNodeValue();
	        	 
	
	        	     String value = XMLHelper.getNodeValue(detail);
	        	     
	        	     if (VALUE_PROP_COMMON_WEBEXECURL.equals(propName)) 
	        	     {
	        		     web.setWpexecurl(value);
	        	     }
	        	     else if (VALUE_PROP_WEB_URL.equals(propName))
	        	     {
	        		     web.setUrl(value);
	        	     }
	        	    	    
	        	 }	        	
	         }
		}
	}
	
	/**
	 * Handles summary, location, attendee and the two date properties; as in parseContact, a
	 * childless element is processed unless its type is tx, so date properties may carry their
	 * data in attributes only.
	 */
	private void parseCalendar(ActionCalendar calendar, NodeList nl)
	{
		 if (nl != null && calendar != null)
		 {
		     //get the prop node
			 int len = nl.getLength();
	         for (int j=0; j<len; j++)
	         {
	        	 Node detail = nl.item(j); 
	        	 
	        	 Node fc = detail.getFirstChild();
	        	 NamedNodeMap detailAttrs = detail.getAttributes();
	        	 
				if (fc == null) {
					String fType = detailAttrs.getNamedItem(ANCHOR_ATTR_TYPE).getNodeValue();
					//empty text properties carry no value
					if (VALUE_PROP_TYPE_TEXT.equals(fType)) {
						continue;
					}
				}
				String propNameFast = detailAttrs.getNamedItem(ANCHOR_ATTR_NAME).getNodeValue();
					String value = XMLHelper.getNodeValue(detail);

					if (VALUE_PROP_COMMON_WEBEXECURL.equals(propNameFast)) 	{
						calendar.setWpexecurl(value);
					}else if (VALUE_PROP_CALENDAR_SUMMARY.equals(propNameFast)) {
						calendar.setSummary(value);
					} else if (VALUE_PROP_CALENDAR_START_TIME.equals(propNameFast)) {
						try {
							// The start time needs yr, mon, dat, hr and min; a missing or
							// non-numeric one drops the start date silently.
							int year = Integer.parseInt(detailAttrs.getNamedItem(ANCHOR_ATTR_YEAR).getNodeValue());
							int month = Integer.parseInt(detailAttrs.getNamedItem(ANCHOR_ATTR_MONTH).getNodeValue()) - 1;
							int day = Integer.parseInt(detailAttrs.getNamedItem(ANCHOR_ATTR_DAY).getNodeValue());
							int hour = Integer.parseInt(detailAttrs.getNamedItem(ANCHOR_ATTR_HOUR).getNodeValue());
							int minute = Integer.parseInt(detailAttrs.getNamedItem(ANCHOR_ATTR_MINUTE).getNodeValue());

							// These parts are read as UTC, unlike the birthday, so hr 9 and min 30
							// mean 09:30 UTC, which is shown in local time when the Date is
							// formatted.
							Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
							c.set(year, month, day, hour, minute, 0);

							Date date = c.getTime();
							calendar.setStartdate(date);
						} catch (Exception ex) {

						}
					} else if (VALUE_PROP_CALENDAR_END_TIME.equals(propNameFast)) {
						try {
							// Same conversion as the start date, stored as the end date; the shown
							// code does not compare the two dates.
							int year = Integer.parseInt(detailAttrs.getNamedItem(ANCHOR_ATTR_YEAR).getNodeValue());
							int month = Integer.parseInt(detailAttrs.getNamedItem(ANCHOR_ATTR_MONTH).getNodeValue()) - 1;
							int day = Integer.parseInt(detailAttrs.getNamedItem(ANCHOR_ATTR_DAY).getNodeValue());
							int hour = Integer.parseInt(detailAttrs.getNamedItem(ANCHOR_ATTR_HOUR).getNodeValue());
							int minute = Integer.parseInt(detailAttrs.getNamedItem(ANCHOR_ATTR_MINUTE).getNodeValue());

							Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
							c.set(year, month, day, hour, minute, 0);

							Date date = c.getTime();
							calendar.setEnddate(date);
						} catch (Exception ex) {

						}
					} else if (VALUE_PROP_CALENDAR_LOCATION.equals(propNameFast)) {
						calendar.setLocation(value);
					} else if (VALUE_PROP_CALENDAR_ATTENDEE.equals(propNameFast)) {
						calendar.setAttendee(value);
					}
	            	 
	         }
		 }
	}
	
	/**
	 * Reads wpexecurl and message into the note; other names and childless nodes are passed over.
	 */
	private void parseNote(ActionNote note, NodeList nl)
	{
		 if (nl != null && note != null)
		 {
		     //get the prop node
			 int len = nl.getLength();
	         for (int j=0; j<len; j++)
	         {
	        	 Node detail = nl.item(j); 
	        	 
	        	 Node fc = detail.getFirstChild();
	        	 if (fc !=null)
	        	 {
	        	     NamedNodeMap detailAttrs = detail.getAttributes();
	        	     String propName = detailAttrs.getNamedItem(ANCHOR_ATTR_NAME).getNodeValue();
	        	 
	
	        	     String value = XMLHelper.getNodeValue(detail);
	        	     
	        	     if (VALUE_PROP_COMMON_WEBEXECURL.equals(propName)) 
	        	     {
	        		     note.setWpexecurl(value);
	        	     }	        	     
	        	     else if (VALUE_PROP_NOTE_MESSAGE.equals(propName))
	        	     {
	        		     note.setMessage(value);
	        	     }
	        	    	    
	        	 }
	        	
	         }
		 }
	}
	
	//save the data
	private void saveXmlToFile(Node viewNode, String fileName)
	{
		// Writes the view subtree as a standalone UTF-8 XML document at fileName, replacing any
		// earlier file; errors are logged and rethrown as RuntimeException, which getActionData
		// then wraps again.
		File fileDir = new File(this.getHistoryFileDir());
		//create the directory
		if (!fileDir.exists())
		{
			// mkdir creates only the last directory level, so the package's data directory has to
			// exist already.
			fileDir.mkdir();
			Log.v("MeltaRa", "CREATE DIR");	
		}
		
		XmlSerializer serializer = Xml.newSerializer();	
		OutputStream os = null;
		try
		{		   
		    File file = new File(fileName);
		    // createNewFile returns false when the file already exists; the old file is then
		    // deleted and created again empty.
		    if (!file.createNewFile())
		    {
		    	file.delete();
		    	file.createNewFile();
		    }
		    
		    os = new FileOutputStream(file);
	    	
	        serializer.setOutput(os, "UTF-8");	        
	        // The declared encoding matches the one given to setOutput, and true marks the
	        // document as standalone in its declaration.
	        serializer.startDocument("UTF-8", true);
	        
	        // The view element itself becomes the root of the new document.
	        dealNode(viewNode , serializer);

	        serializer.endDocument();
	        
	        // Flushed here, while closing happens in finally, where a failed close is ignored.
	        os.flush();
		}
		catch (Exception ex)
		{
			Log.i(TAG, ex.toString());	
			throw new RuntimeException(ex);
		}
		finally
		{
		    if (os != null)
		    {
		        try 
		        {
                    os.close();
                } 
		        catch (Exception e) 
                {
		        	
                }
		    }
		}
	}
	
	/**
	 * Copies a DOM node into the serializer in document order: a text node becomes text, and any
	 * other node becomes a tag with no namespace, followed by its attributes and then its
	 * children.
	 */
	private void dealNode(Node node, XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, DOMException, IOException 
	{
		
		if (node.getNodeType() == Node.TEXT_NODE)
		{			
			serializer.text(node.getNodeValue());
		}
		else
		{			
			serializer.startTag("", node.getNodeName());		
			//get the value
			String text = node.getNodeValue();
			// Element nodes have a null DOM value, so this adds text only for node kinds that
			// carry a value of their own.
			if (text!=null)
			{
				serializer.text(text);
			}
			
			//get attributes
			NamedNodeMap map = node.getAttributes();
			// Attributes go out before any child is serialized, because XmlSerializer only accepts
			// them while the start tag is still open.
			int len =  map.getLength();
			for (int i=0; i<len; i++)
			{
				Node attrNode = map.item(i);
				String name = attrNode.getNodeName();
				String value = attrNode.getNodeValue();
				
				serializer.attribute("", name, value);
			}
					
			//get the direct children
			NodeList childs = node.getChildNodes();
			len =  childs.getLength();
			for (int i=0; i<len; i++)
			{
				Node childNode = childs.item(i);
				// Recursion depth follows the nesting depth of the view subtree.
				dealNode(childNode, serializer);					
			}
			
			// Closing with the same empty namespace and name keeps every start tag paired with its
			// end tag.
			serializer.endTag("", node.getNodeName());
		}
	}
	
	
}
