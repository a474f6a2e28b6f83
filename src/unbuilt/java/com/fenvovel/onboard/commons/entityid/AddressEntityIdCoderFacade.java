package com.fenvovel.onboard.commons.entityid;

import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;

import java.io.IOException;
import java.text.ParseException;

/**
 * Singleton front for address ids. It appends a version marker after the encoded key-value
 * content, and decode strips the marker again. The coder it wraps holds only constant fields, so
 * one shared instance serves every caller.
 */
public class AddressEntityIdCoderFacade {
	
	private static final int V1 = 1;
	private static final int V2 = 2;
	private static final int V3= 3;
	private static final int V4 = 4;
	private static final int V5 = 5;
	private static final int V6 = 6;
	
	/**
	 * Version appended to every encoded id.
	 */
	private static final int CURRENT_VERSION = V6;
	
	private static final String VERSION_PREFIX = "V";

	private static AddressEntityIdCoderFacade instance = new AddressEntityIdCoderFacade();
	
	private Base64KeyValueAddressIdCoder base64KeyValueAddressIdCoder;
	
	private AddressEntityIdCoderFacade() {
		base64KeyValueAddressIdCoder = new Base64KeyValueAddressIdCoder();
	}

	private String addVersionPrefix(int version) {
		return VERSION_PREFIX + version;
	}
	
	public static AddressEntityIdCoderFacade getInstance() {
		return instance;
	}
	
    /**
     * Encode entity to base64 string which is suitable to be used in URL
     * 
     * @param ae entity to encode
     * @return encoded content followed by the version marker
     * @throws IOException
     */	
	public String encode(Entity ae) throws IOException {
		String prefix = addVersionPrefix(CURRENT_VERSION);
		
		String contentPart = base64KeyValueAddressIdCoder.encode(ae);
		
		// The marker goes last so that decode can find it with lastIndexOf. For example, content
		// "xyzV" becomes "xyzVV6".
		return contentPart + prefix;
	}
	
	/**
     * Encode address to base64 string which is suitable to be used in URL
     * 
     * @param geoCodedAddress address to encode
     * @return encoded content followed by the version marker
     * @throws IOException
     */	
	public String encode(GeoCodedAddress geoCodedAddress) throws IOException {
		String prefix = addVersionPrefix(CURRENT_VERSION);
		
		String contentPart = base64KeyValueAddressIdCoder.encode(geoCodedAddress);
		
		return contentPart + prefix;
	}
	
	/**
	 * Decode back to Entity instance.
	 * 
	 * @param text Base64 encoded text.
	 * @return decoded entity, or null if the text has no version marker
	 * @throws IOException
	 */
	public Entity decode(String text) throws IOException, ParseException {
		// This uses lastIndexOf rather than indexOf because base64 content may itself contain 'V',
		// while the marker's digits never do. The digit after the marker is never read, so every
		// version decodes the same way. Text with no 'V' at all yields null.
		int versionIndex = text.lastIndexOf(VERSION_PREFIX);
		if( versionIndex == -1 ) {
			return null;
		}
		
		String contentPart = text.substring(0, versionIndex);
		return base64KeyValueAddressIdCoder.decode(contentPart.getBytes());
	}
}
