/*
 * Keeps one shared object that holds the SDK's license, the per-install user ID and the resolver
 * URLs built from them. The constructor finds the package name, then reads the user ID and the
 * license XML from the app's files folder, and then builds the URL prefixes. Callers use those
 * prefixes for barcode lookups and history. actvateLicense sends a request through the shared
 * NetworkModule with this object as listener. receiveResponse parses the reply, swaps in the new
 * license and its DOM if checks pass, saves it, and reports status to the SDKListener. mTmpXmlDoc
 * always holds the most recently parsed document, so updateLicense can keep it.
 */
package com.MeltaRa.coresdk;

import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.MeltaRa.R;
import com.MeltaRa.SLLocationManager;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.network.NetworkModule;
import com.MeltaRa.network.NetworkModuleListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SDKManager implements NetworkModuleListener {
	private final static String LICENSE_FILE = "lic.dat2";
	private final static String USEID_FILE = "tempuid";
	private final static String XML_TAG_ENVELOPE = "envelope";
	private final static String XML_TAG_LIC_ID = "license_id";
	private final static String XML_TAG_LIC_SDKID = "sdk_id";
	private final static String XML_TAG_LIC_ACTIVATED = "activated";
	private final static String XML_TAG_LIC_EXPIRYDATE = "expiry_date";
	private final static String XML_TAG_LIC_SB_RESURL = "sb_resolution_url";
	private final static String XML_TAG_RAW_DATA_FLAG = "raw_data_flag";
	private final static String XML_TAG_SIGNATURE = "signature";
	
	private final static String KEY_BOOLEAN_TRUE = "true";
	
	/**
	 * Created on first getInstance call; until then getExistingInstance returns null.
	 */
	private static SDKManager mInstance = null; 
	
	public static final String	SCAN_SOURCE_PENDING	= "pending";
	
    public static final int MAX_DECODE_IMAGE_WIDTH = 960;
    public static final int MAX_DECODE_IMAGE_HEIGHT = 720;
    
    // 0: 2D no results 
    // 2^0: 2D QRCode
    // 2^1: 2D DataMatrix
    // 2^2: 2D SC_2D_EZ
    // 2^3: 2D SC_2D_MicoEZ
    // 2^4: 1D
    public static final int SC_1D_EAN8 = (0x00000001<<7);
    public static final int SC_1D_UPCE = (0x00000001<<6);
    public static final int SC_1D_UPCEAN = (0x00000001<<5);
    public static final int SC_1D = (0x00000001<<4);
    public static final int SC_1D_CODE128 = (0x00000001<<8);
    public static final int SC_1D_CODE39 = (0x00000001<<9);
    public static final int SC_2D_MICROEZ = (0x00000001<<3);    
    public static final int SC_2D_EZ = (0x00000001<<2);
    public static final int SC_2D_DM = (0x00000001<<1);    
    public static final int SC_2D_QR = 0x00000001;      
	public static final int SC_2D_UNKNOWN = 0x00000000;
    
    /**
     * Union of bits 4 to 9: 16|32|64|128|256|512 gives 1008 (0x3F0), so a decoder mask covers
     * every 1D symbology listed above.
     */
    public static final int SC_1D_AFDECODER = (SC_1D | SC_1D_EAN8 | SC_1D_CODE39 | SC_1D_CODE128
    		| SC_1D_UPCEAN | SC_1D_UPCE); 

    public static final int SC_1D_BLURRED1D = (0x00000001<<10); 
    /**
     * 1024|16 = 1040: the blurred-1D bit plus the generic 1D bit.
     */
    public static final int SC_1D_BLURREDDECODER = (SC_1D_BLURRED1D | SC_1D);     

    /**
     * Order matters: file paths depend on mPackageName, mLicense must be loaded before the URLs
     * read its fields, and getUserId below may create and save a new ID if none was read from
     * disk.
     */
    private SDKManager(ContextWrapper context) {

		try {
			PackageManager packagemanager = context.getPackageManager();
			PackageInfo info = packagemanager.getPackageInfo(context.getPackageName(), 0);
			mPackageName = info.packageName;
		} catch (Exception e) {
			mPackageName = "com.MeltaRa";
		}
		
		// An empty name would give paths like /data/data//files/, so the same fallback is used.
		if (mPackageName.length() == 0) {
			mPackageName = "com.MeltaRa";
		}
    	
		mLanguageManager = LanguageManager.getInstance(context);
        readUserIDFromFile();
        loadLicense();        
        mAppid = context.getResources().getString(R.string.conf_appid);
        // The root ends in "?" so the base can append "licenseid=" with no separator.
        this.mSBResolverURLRoot = mLicense.getResolverURL_SB().toLowerCase().trim() + "?";
        this.mSBResolverURLBase = mSBResolverURLRoot + "licenseid=" + 
        mLicense.getLicId() + "&sdkid=" + 
        		mLicense.getSDKId() + "&userid=" + getUserId() + "&appid=" + mAppid;
    }
    
    public String getAppId(){
    	return mAppid;
    }
     
    /**
     * Synchronized so concurrent first calls build only one instance; later calls ignore the
     * context passed in.
     */
    public static synchronized SDKManager getInstance(ContextWrapper context) {
        if (mInstance == null) {
        	mInstance = new SDKManager(context);           
        }
        return mInstance;
    }
    
    public static SDKManager getExistingInstance(){
    	return mInstance;
    }
    
    /**
     * True only if the license says activated and checkLicExpiryDate also accepts its expiry.
     */
    public boolean isActivated(){
        boolean bactivated = mLicense.isActivitated();
        if(bactivated){
        	bactivated = checkLicExpiryDate(mLicense);
        }
        return bactivated;
    }
    
    private String mAppid;
    private License 	mLicense = new License();
    private Document mXmlDoc;
    private Document mTmpXmlDoc;
    private String mUserID;
    private LanguageManager mLanguageManager;
    private SDKListener 	mSDKListener;
    private String mSBResolverURLRoot, mSBResolverURLBase;
    private String mPackageName = "";

    /**
     * The listener is stored first so both the "request sent" update (status 2) and the later
     * result reach it. This object is set as the network listener before the send so the reply
     * arrives in receiveResponse.
     */
    public void actvateLicense(SDKListener listener){
    	
    	this.mSDKListener = listener;
        String url = getActivationUrl();
        
        NetworkModule.getInstance().setListener(this);
        if(mSDKListener!=null)
        	mSDKListener.licenseAcvationUpdate(2, "activate request sent!");
        NetworkModule.getInstance().sendRequest(url);
    }

	@Override
	public void receiveResponse(InputStream inputstream, Exception exception, int status_code) {		
		// Status -1 with an exception means a network failure. Any other result is parsed as a
		// license, whatever the status code. Status 0 reports success and 1 reports failure.
		if(status_code == -1 && exception!=null){
			updateSDKListnerStatus(1, "activate fail due to network error, try later!");
		}else if(updateLicense(inputstream)){
			updateSDKListnerStatus(0, "Done!,lic has been successfully updated!");
		}else{
			updateSDKListnerStatus(1, "activate fail! not a validate licenese received!");
		}			
		// The listener is removed after every response, so each activation needs a new
		// actvateLicense call.
		NetworkModule.getInstance().unregListener(this);
	}

    /**
     * Unlike mSBResolverURLBase, this is built from the current license on each call and has no
     * appid. It therefore reflects a license replaced after construction.
     */
    public String getResolverUrlSB(){
    	String licResUrl = mLicense.getResolverURL_SB().toLowerCase().trim();
    	return licResUrl + "?licenseid=" + 
    	mLicense.getLicId() + "&sdkid=" + 
    	 		mLicense.getSDKId() + "&userid=" + getUserId();
    }
    
    public String getSBResolverURLNoPara(){
    	return this.mSBResolverURLRoot;
    }
    
    public String getSBResolverURLBasePara(){
    	return this.mSBResolverURLBase;
    }

    /**
     * Built on mSBResolverURLBase, which is fixed from the license held at construction. With
     * source "pending" the result is base +
     * "&source=pending&barcode=<encoded>&btype=<type>&language=<lang>" followed by the location
     * string, which is added with no separator.
     */
    public String getBarcodeResolverUrl(String barcodedata, String barcodetype, SLLocationManager slm, String source){
    	String url = new String(mSBResolverURLBase);
        if(source!=null)
        	url += "&source=" + source;
        
    	String loctionStr = "";
    	if(slm != null){
    		loctionStr = slm.getCurrentLocationString();
    	}
    	// Only the barcode data is URL-encoded, using the one-argument encode, which uses the
    	// platform default charset. barcodetype and the language are inserted as they are.
    	url += "&barcode=" + URLEncoder.encode(new String(barcodedata)) + 
	    	"&btype=" +
	    	barcodetype +
	    	"&language=" + mLanguageManager.getLanguage()
	    	+ loctionStr;    	    	
    	return url;
    }

    public String getHistListUrl(){
    	String url = mSBResolverURLBase + "&action=history&language=" + mLanguageManager.getLanguage();
    	return url;
    }
    
    public String getActivationUrl(){
    	String licResUrl = mLicense.getResolverURL_SB().toLowerCase().trim();
    	return licResUrl + "?licenseid=" + 
    	mLicense.getLicId() + "&sdkid=" + 
    	 		mLicense.getSDKId() + "&userid=" + getUserId() + "&action=activate";
    }
    
    /**
     * An empty string counts as missing: a new ID is generated and saved to disk on first need.
     */
    public String getUserId(){
    	if(mUserID != null && mUserID.length()>0){
    		return mUserID;
    	}else{
    		mUserID = getRandomUserId();
    		saveUserIdToFile();
    	}
    	return mUserID;
    }
    
    /**
     * Builds "A_", then six random digits, then the current epoch milliseconds. For example,
     * digits 3,0,7,1,9,2 and a time of 123456789 give "A_307192123456789".
     */
    private String getRandomUserId(){
    	String uid = "A_";
    	for(int i=0; i<6; i++){
        	Random rnumber = new Random();
        	int n = rnumber.nextInt(10);
        	n = n%10;
        	if(n<0){
        		n = n*-1;
        	}
        	uid += String.valueOf(n);
    	}
    	Date d = new Date();
    	long timeInMiniSec = d.getTime();
    	uid += String.valueOf(timeInMiniSec);
    	
    	return uid;    	
    }
    
    /**
     * Reads the whole file in one read sized by available(). Any failure leaves mUserID null, so
     * getUserId generates a fresh ID.
     */
    private void readUserIDFromFile(){
        File file;
        byte[] buffer = null;
		try{
			file = new File(getUserIDFileName(mPackageName));
			InputStream fin = new FileInputStream(file);
			int bytesAvailable = fin.available();
			buffer = new byte[bytesAvailable];
			fin.read(buffer);
			fin.close();
			mUserID =  new String(buffer, "UTF-8");
		} catch(Exception e){
			mUserID = null;
		}    	
    }
    
    /**
     * Creates the files folder if needed and replaces any existing file. Failures are swallowed,
     * so the ID then lives only in memory for this run.
     */
    private void saveUserIdToFile(){
        File filefolder;
        File file;
        FileOutputStream fos;
		try {
			filefolder = new File(getUserIDFolderName(mPackageName));
	        if(!filefolder.exists()){
	        	filefolder.mkdir();
	        }
			file = new File(getUserIDFileName(mPackageName));
			if(file.exists()){
				file.delete();
			}
			file.createNewFile();
			fos = new FileOutputStream(file);
			try (fos) {
				fos.write(mUserID.getBytes());
			}
		} catch (Exception e) {
		}    	
    }
    
    private void saveLicToFile(String packagename){

        if(mLicense!=null){
        	saveLicXmlToDat(packagename);
        }
    }
    
    private boolean checkLicSignature(License lic){
    	return true;
    }
    
    /**
     * A null or zero expiry means the license never expires. Otherwise the expiry must be strictly
     * later than now.
     */
    private boolean checkLicExpiryDate(License lic){
    	Date licdate = lic.getExpirationDate();
    	if(licdate==null){
    		return true;
        }else if(licdate.getTime() == 0){
            return true;
        }else if(licdate.getTime() > System.currentTimeMillis()){
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * Joins the values of all child nodes, so an element with one text child yields that text. A
     * node with no children, such as an empty element, yields null.
     */
    private static String getNodeValue( Node node )
    {
        String s = null;

        if ( node != null && node.hasChildNodes() )
        {
            NodeList list = node.getChildNodes();

            int length = list.getLength();
            StringBuffer buff = new StringBuffer();
            for ( int i = 0; i < length; i++ )
            {
                buff.append( list.item( i ).getNodeValue() );
            }
            s = buff.toString();
        }
        return s;
    }
    
    /**
     * Only direct children of the first envelope element are read, and unknown tags are skipped.
     * Any exception, including a missing envelope, returns null. As a side effect, the parsed DOM
     * is kept in mTmpXmlDoc.
     */
    private License parseLicXML(InputStream is){
        DocumentBuilderFactory docFactory;
        DocumentBuilder docBuilder;
        License lic = new License();
        try{
        	docFactory = DocumentBuilderFactory.newInstance();
        	// license data may come from the network; do not expand entities
        	docFactory.setExpandEntityReferences(false);
        	docBuilder = docFactory.newDocumentBuilder();
        	mTmpXmlDoc = docBuilder.parse(is);
        	String nodename, nodevalue;
        	Node node;
        	NodeList nodelist = mTmpXmlDoc.getElementsByTagName(XML_TAG_ENVELOPE).item(0).getChildNodes();
                        
            int i;
            for(i=0; i<nodelist.getLength(); i++){
            	node = nodelist.item(i);
            	nodename = node.getNodeName();
            	nodevalue = getNodeValue(node);
            	
            	if(XML_TAG_LIC_ID.equals(nodename)){
            		lic.setLicId(nodevalue);
                }else if(XML_TAG_LIC_SDKID.equals(nodename)){
                    lic.setSDKId(nodevalue);
                }else if(XML_TAG_LIC_ACTIVATED.equals(nodename)){
                    // Compared case-insensitively, so "TRUE" or "True" activate; any other value
                    // gives false.
                    lic.setActivitated(KEY_BOOLEAN_TRUE.equals(nodevalue.toLowerCase())?true:false);
                }else if(XML_TAG_LIC_EXPIRYDATE.equals(nodename)){
                	if(nodevalue.length()>0){
                		try{
                			Date tmpDate = new Date();
                			// The expiry is epoch milliseconds. A value that is not a number is
                			// ignored, leaving the license's expiry unset by this tag.
                			tmpDate.setTime(Long.parseLong(nodevalue));
                			lic.setExpirationDate(tmpDate);
                		}catch(Exception e){
                			
                		}
                	}
                }else if(XML_TAG_LIC_SB_RESURL.equals(nodename)){
                    lic.setResolverURL_SB(nodevalue);
                }else if(XML_TAG_RAW_DATA_FLAG.equals(nodename)){
                    lic.setRawDataFlag(nodevalue);
                }else if(XML_TAG_SIGNATURE.equals(nodename)){
                    lic.setDigitalSignature(nodevalue);
                }
            }
            
        } catch(Exception e){
        	lic = null;
        }  
        return lic;
    }
    
    /**
     * mXmlDoc is set only by updateLicense, so a license loaded at startup gives "" here until an
     * activation succeeds.
     */
    private String getCurrentLicStr(){
    	if(mXmlDoc != null){
    		return LanguageManager.xmltoStr(mXmlDoc.getDocumentElement());
    	}else{
    		return "";
    	}
    }
    
    /**
     * Same replace-and-write pattern as saveUserIdToFile, using the platform default charset.
     * Errors are ignored, so the file may be left empty or missing.
     */
    private void saveLicXmlToDat(String packagename){
        File filefolder;
        File file;
        FileOutputStream fos;
		try {
			filefolder = new File(getLicFolderName(packagename));
	        if(!filefolder.exists()){
	        	filefolder.mkdir();
	        }
			file = new File(getLicFileName(packagename));
			if(file.exists()){
				file.delete();
			}
			file.createNewFile();
			fos = new FileOutputStream(file);
			String str = getCurrentLicStr();
			fos.write(str.getBytes());
			fos.close();
		} catch (Exception e) {
		}    	
    }

    /**
     * The license and the user ID share the app's /data/data/<package>/files/ folder.
     */
    private String getLicFileName(String packagename){
    	return "/data/data/"+ packagename + "/files/" + LICENSE_FILE;
    }
    
    private String getLicFolderName(String packagename){
    	return "/data/data/"+ packagename + "/files/";
    }
    
    private String getUserIDFileName(String packagename){
    	return "/data/data/"+ packagename + "/files/" + USEID_FILE;
    }
    
    private String getUserIDFolderName(String packagename){
    	return "/data/data/"+ packagename + "/files/";
    }
    
    private License parseLicXML(String licstr){
    	
    	return parseLicXML(new ByteArrayInputStream(licstr.getBytes()));
    }
    
    private void updateSDKListnerStatus(int status, String msg){
    	if(mSDKListener!=null)
    		mSDKListener.licenseAcvationUpdate(status , msg);
    }
    
    /**
     * If the license file can't be opened, the built-in default license XML is parsed instead.
     */
    private void loadLicense(){
        File file = new File(getLicFileName(mPackageName));
        FileInputStream ins = null;
        try {
			ins = new FileInputStream(file);
		} catch (Exception e) {
		}
		if(ins==null){
			mLicense = parseLicXML(License.getDefaultLicense()); 
		}else{
			mLicense = parseLicXML(ins); 
		}
    }
    
    /**
     * The license is parsed, then checked for signature and expiry. Only after both pass are the
     * license and its DOM replaced together and written to disk, so a rejected reply leaves the
     * previous license in place.
     */
    private boolean updateLicense(InputStream lic){
    	if(lic==null){
    		return false;
    	}
    	License tmpLic = parseLicXML(lic);
    	if(checkLicSignature(tmpLic)==false){
    		return false;
     	}
    	if(!checkLicExpiryDate(tmpLic)){
    		return false;
    	}
        mLicense = tmpLic;
        mXmlDoc = mTmpXmlDoc;
        saveLicToFile(mPackageName);
        return true;
    }
}
