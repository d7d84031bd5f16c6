/*
 * Decodes barcodes from a camera luminance frame, first through a native library and then, if that
 * fails and ZXing is enabled, through a ZXing MultiFormatReader. The first getInstance call
 * creates one shared instance, loads the native library and sets the reader's format hints. decode
 * crops oversized frames to their centre and calls the static native decode. It then reads the
 * value and type through the other two native methods. The result is wrapped in a BarcodeObject,
 * or null when neither decoder finds a code.
 */
package com.MeltaRa.coresdk;

import android.content.Context;
import android.os.Build;

import com.MeltaRa.R;
import com.MeltaRa.language.LanguageManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class DecoderModule {
	private static DecoderModule mInstance = null;

	private boolean mIsZXing;
	private MultiFormatReader multiFormatReader;
	
	/**
	 * Not synchronized. Only the context passed on the first call is used; later contexts are
	 * ignored.
	 */
	public static DecoderModule getInstance(Context context) {
		if(mInstance == null)
			mInstance = new DecoderModule(context);
		return mInstance;
	}
	

	/**
	 * The Java code reads getDecodedVal and getBarcodeType only right after decode has returned 0.
	 */
	public static native int decode(byte[] data, int width, int height, int barcodetypes, boolean cropped);
	public static native byte[] getDecodedVal();
	public static native int getBarcodeType();
	
	private DecoderModule(Context context) { 
		System.loadLibrary("DecoderModule");

		// ZXing is used only when the config string is true and the API level is above 4. A
		// non-numeric SDK string leaves the config value as it is.
		mIsZXing = LanguageManager.isStringSetTrue(context, R.string.conf_zxing);
		try {
			int sdkInt = Integer.parseInt(Build.VERSION.SDK);
			mIsZXing = mIsZXing && (sdkInt > 4);
		}
		catch (NumberFormatException e){}
		
		if (mIsZXing) {
			multiFormatReader = new MultiFormatReader();

			// Set some basic decode hints.
			Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>(1);
			Vector<BarcodeFormat> allFormats = new Vector<BarcodeFormat>(12);
			allFormats.add(BarcodeFormat.UPC_A);
			allFormats.add(BarcodeFormat.UPC_E);
			allFormats.add(BarcodeFormat.EAN_13);
			allFormats.add(BarcodeFormat.EAN_8);
			allFormats.add(BarcodeFormat.RSS_14);
			allFormats.add(BarcodeFormat.CODE_39);
			allFormats.add(BarcodeFormat.CODE_93);
			allFormats.add(BarcodeFormat.CODE_128);
			allFormats.add(BarcodeFormat.ITF);
			allFormats.add(BarcodeFormat.QR_CODE);
			allFormats.add(BarcodeFormat.RSS_EXPANDED);
			allFormats.add(BarcodeFormat.PDF_417);
			
			// This hint limits ZXing to the twelve formats listed above.
			hints.put(DecodeHintType.POSSIBLE_FORMATS, allFormats);
			multiFormatReader.setHints(hints);
		}
	}
	
	public BarcodeObject decode(byte[] data, int width, int height, int cropWidth, int cropHeight, boolean cropped) {
		byte[]  new_data = data;
		int new_width = width;
		int new_height = height;
		
		// Crop the centre of large frames down to at most 960x720
		if(width > SDKManager.MAX_DECODE_IMAGE_WIDTH)
			new_width = SDKManager.MAX_DECODE_IMAGE_WIDTH;
		if(height > SDKManager.MAX_DECODE_IMAGE_HEIGHT)
			new_height = SDKManager.MAX_DECODE_IMAGE_HEIGHT;
		
		// With a 960x720 limit, a 1280x960 frame is copied starting from x=160, y=120, keeping the
		// centred window.
		if(new_width != width || new_height != height) {
			try {
				// Only the luminance plane is copied, one byte per pixel, with row-major indexing
				// y*width+x. If copying throws, decoding still goes ahead with the partly filled
				// buffer at the reduced size.
				new_data = new byte[new_width*new_height];
				
				int y_from = (height- new_height)/2;
				int x_from = (width- new_width)/2;
				int count = 0, ptr=0;
				
				for(int y=y_from; y<y_from+new_height; y++) {
					for(int x=x_from; x<x_from+new_width; x++) {
						ptr = y*width+x;
						new_data[count++] = data[ptr];
					}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		int barcodetypes = 1023;
		int result = decode(new_data, new_width, new_height, barcodetypes, cropped);		
		BarcodeObject object = null;
		
		// The native decoder returns 0 on success
		if(result == 0) {
			// Zero bytes are stripped before the value becomes a String in the platform default
			// charset.
			byte[] retBytes = getDecodedVal();
			int decoded_btype = getBarcodeType();
			retBytes = cleanRetBytes(retBytes);
			
			object = new BarcodeObject();
			String bTypeStr;
			
			// Native type codes map to short names, and any unlisted code gets "[E0".
			switch(decoded_btype) {
			case SDKManager.SC_2D_QR:
				bTypeStr = "qr";
				break;
			case SDKManager.SC_2D_DM:
				bTypeStr = "dm";
				break;
			case SDKManager.SC_2D_EZ:
			case SDKManager.SC_2D_MICROEZ:
				// EZ and micro EZ both map to the same "ez" type.
				bTypeStr = "ez";
				break;
			default:
				bTypeStr = "[E0";
				break;
			}
			object.setBarcodeTypeInString(bTypeStr);
			object.setBarcodeValue(new String(retBytes));
		}
		else {
			// The fallback reads the original uncropped data, through a cropWidth by cropHeight
			// window centred in the frame. For example, 640x480 with a 400x300 window starts at
			// (120,90).
			if (mIsZXing) {
				PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, (width - cropWidth) / 2,
																				(height - cropHeight) / 2, cropWidth, cropHeight, false);
				BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
				
				Result rawResult = null;
				try {
					rawResult = multiFormatReader.decodeWithState(bitmap);
				} catch (ReaderException re) {
					// continue
				} finally {
					// Runs whether decoding succeeded or threw, clearing the state that
					// decodeWithState keeps in the reader.
					multiFormatReader.reset();
				}
				
				if (rawResult != null) {
					object = new BarcodeObject();
					// ZXing results carry a leading Z plus the format name, for example
					// "ZQR_CODE", which sets them apart from the native type names.
					object.setBarcodeTypeInString("Z" + rawResult.getBarcodeFormat().toString());
					object.setBarcodeValue(rawResult.getText());
				}
			}
		}
		
		return object;
	}
	
	// Strips zero bytes from the decoded value
	private byte[] cleanRetBytes(byte[] inBytes) {
		byte[] retBytes = inBytes;
		
		try {
			ByteArrayInputStream iStream = new ByteArrayInputStream(inBytes);
			ByteArrayOutputStream oStream = new ByteArrayOutputStream();

			// On a ByteArrayInputStream, available() is the full length, so every byte is visited;
			// {65,0,66} becomes {65,66}. A null input throws inside the try and is returned
			// unchanged.
			int len = iStream.available();
			for(int i=0 ; i< len; i++) {
				int bt = iStream.read();

				if(bt != 0) {
					oStream.write(bt);
				}
			}

			retBytes = oStream.toByteArray();
		}
		catch(Exception e) {}

		return retBytes;
	}
}
