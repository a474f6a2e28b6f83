package com.fenvovel.onboard.commons.entityid;

import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;

import java.io.IOException;
import java.text.ParseException;

/**
 * AddressEntityIdCoder's facade class.
 * 
 */
public class AddressEntityIdCoderFacade {

	private static final int V1 = 1;
	private static final int V2 = 2;
	private static final int V3 = 3;
	private static final int V4 = 4;
	private static final int V5 = 5;
	private static final int V6 = 6;

	private static final int CURRENT_VERSION = V6;

	private static final String VERSION_PREFIX = "V";

	/**
	 * Created eagerly at class load, so getInstance never returns null.
	 */
	private static AddressEntityIdCoderFacade instance = new AddressEntityIdCoderFacade();

	private Base64KeyValueAddressIdCoder base64KeyValueAddressIdCoder;

	/**
	 * private constructor.
	 */
	private AddressEntityIdCoderFacade() {
		base64KeyValueAddressIdCoder = new Base64KeyValueAddressIdCoder();
	}

	private String addVersionPrefix(int version) {
		return VERSION_PREFIX + version;
	}

	/**
	 * get the instance.
	 * 
	 * 
	 * @return an {@link AddressEntityIdCoderFacade} instance.
	 */
	public static AddressEntityIdCoderFacade getInstance() {
		return instance;
	}

	/**
	 * Encode a address to a string.
	 * 
	 * @param entity
	 *            the address.
	 * @return a string.
	 * @throws IOException
	 */
	public String encode(Entity entity) throws IOException {
		// The id is the Base64 text followed by "V" and CURRENT_VERSION, e.g. "...V6".
		String versionSuffix = addVersionPrefix(CURRENT_VERSION);
		byte[] encoded = base64KeyValueAddressIdCoder.encode(entity);

		String encodedText = new String(encoded, "UTF8");

		return encodedText + versionSuffix;
	}

	/**
	 * Encode a geocoded address to a string.
	 * 
	 */
	public String encode(GeoCodedAddress address) throws IOException {
		String versionSuffix = addVersionPrefix(CURRENT_VERSION);
		byte[] encoded = base64KeyValueAddressIdCoder.encode(address);

		String encodedText = new String(encoded, "UTF8");

		return encodedText + versionSuffix;
	}

	/**
	 * decode the encodedEntityId.
	 * 
	 * @param encodedEntityId
	 *            the encodedEntityId.
	 * @return an {@link Entity} instance.
	 * @throws IOException
	 * @throws ParseException
	 */
	public Entity decode(String encodedEntityId) throws IOException,
			ParseException {

		// The version is appended last, so the last "V" marks it even though the Base64 text
		// itself may contain "V"; everything from there on is dropped before decoding.
		int versionIndex = encodedEntityId.lastIndexOf(VERSION_PREFIX);

		// Ids without any "V" are rejected, with -1 as the error offset.
		if (versionIndex == -1) {
			throw new ParseException("Invalid encodedEntityId. No Version Information", -1);
		}

		String idPart = encodedEntityId.substring(0, versionIndex);

		return base64KeyValueAddressIdCoder.decode(idPart.getBytes());

	}

}
