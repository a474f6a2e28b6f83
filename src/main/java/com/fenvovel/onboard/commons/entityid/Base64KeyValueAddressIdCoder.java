/*
 * Converts an address record into a Base64-encoded text of short "key=value;" pairs, and reads
 * such text back into an Entity. The two encode paths, one for Entity and one for GeoCodedAddress,
 * build the same kind of pair text and then Base64-encode its UTF-8 bytes. decode reverses this
 * into a new Entity and creates the Address and GeoCode objects as their keys appear. Encoder and
 * decoder share the key constants below, so renaming a key stops existing encoded ids from
 * decoding that field.
 */
package com.fenvovel.onboard.commons.entityid;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import java.io.IOException;
import java.text.ParseException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

class Base64KeyValueAddressIdCoder {

	/**
	 * Keys written into the pair text; decode compares them with equalsIgnoreCase.
	 */
	private static final String TYPE = "t";
	private static final String CITY = "c";
	private static final String COUNTY = "cy";
	private static final String COUNTRY = "co";
	private static final String X_STREET_BODY = "xb";
	private static final String X_STREET_TYPE = "xt";
	private static final String X_STREET_DIRS = "xd";
	private static final String X_STREET_F_NAME = "xfn";
	private static final String HOUSE_NUMBER = "h";
	private static final String LOCALITY = "l";
	private static final String ZIP = "z";
	private static final String STATE = "s";
	private static final String SUB_LOCALITY = "sl";
	private static final String SUB_STREET = "ss";
	private static final String SUITE = "su";
	private static final String STREET_BODY = "sb";
	private static final String STREET_TYPE = "st";
	private static final String STREET_DIRS = "sd";
	private static final String STREET_F_NAME = "sfn";
	private static final String LAT = "lt";
	private static final String LON = "ln";
	private static final String SEARCH_LAT = "slt";
	private static final String SEARCH_LON = "sln";

	private static final String ID = "id";
	private static final String GEOCODING_SRC = "gs";

	private static final String RGC = "rgc";

	/**
	 * Default constructor.
	 */
	public Base64KeyValueAddressIdCoder() {

	}

	/**
	 * Result is the Base64 form of the UTF-8 pair text, so the returned bytes are all ASCII.
	 */
	public byte[] encode(Entity entity) throws IOException {
		return Base64.encodeBase64(generateKeyValueString(entity).getBytes(
				"UTF-8"));
	}

	/**
	 * Pairs are written in a fixed order: address fields, id, lat/lon, data set, reverse-geocode
	 * flag, then search location. Blank values are dropped, and a null data set becomes "" through
	 * defaultString and is dropped too. The flag is always written, because "true" and "false" are
	 * never blank. Example: city "Boston", id "42", no geocodes, no data set and flag false give
	 * "c=boston;id=42;rgc=false;".
	 */
	private String generateKeyValueString(Entity entity) {

		Address address = entity.getAddress();
		StringBuilder builder = new StringBuilder();

		if (address != null) {
			appendKVPair(builder, CITY, address.getCity());
			appendKVPair(builder, LOCALITY, address.getLocality());
			appendKVPair(builder, COUNTY, address.getCounty());
			appendKVPair(builder, COUNTRY, address.getCountry());
			appendKVPair(builder, STREET_F_NAME, address.getStreet());
			appendKVPair(builder, X_STREET_F_NAME, address.getXstreet());
			appendKVPair(builder, HOUSE_NUMBER, address.getDoor());
			appendKVPair(builder, ZIP, address.getPostalcode());
			appendKVPair(builder, STATE, address.getState());
			appendKVPair(builder, SUITE, address.getUnit_Name());
			appendKVPair(builder, TYPE, address.getType());
		}

		// construct id
		appendKVPair(builder, ID, entity.getId());

		// lat/long
		GeoCode geoCode = entity.getGeoCode();
		// Latitude and longitude are written together and only when a geocode exists.
		if (geoCode != null) {
			appendKVPair(builder, LAT, String.valueOf(geoCode.getLatitude()));
			appendKVPair(builder, LON, String.valueOf(geoCode.getLongitude()));
		}

		// geocode source
		appendKVPair(builder, GEOCODING_SRC,
				StringUtils.defaultString(entity.getDataSet()));

		// append reverse geocode flag
		appendKVPair(builder, RGC, String.valueOf(entity.isRGC()));

		GeoCode searchLocation = entity.getSearchLocation();
		if (searchLocation != null) {
			appendKVPair(builder, SEARCH_LAT,
					String.valueOf(searchLocation.getLatitude()));
			appendKVPair(builder, SEARCH_LON,
					String.valueOf(searchLocation.getLongitude()));
		}

		return builder.toString();

	}

	/**
	 * Same encoding as the Entity overload, applied to a GeoCodedAddress.
	 */
	public byte[] encode(GeoCodedAddress addr) throws IOException {
		return Base64.encodeBase64(generateKeyValueString(addr)
				.getBytes("UTF-8"));
	}

	/**
	 * Mirrors the Entity version, except that no suite key is written and the location comes from
	 * getLocation.
	 */
	private String generateKeyValueString(GeoCodedAddress addr) {

		StdAddress address = addr.getAddress();
		StringBuilder builder = new StringBuilder();

		if (address != null) {
			appendKVPair(builder, CITY, address.getCity());
			appendKVPair(builder, LOCALITY, address.getLocality());
			appendKVPair(builder, COUNTY, address.getCounty());
			// Country is turned into text with String.valueOf. A null country stays null so that
			// the pair is skipped rather than written as "null".
			appendKVPair(builder, COUNTRY, address.getCountry() == null ? null : String.valueOf(address.getCountry()));
			appendKVPair(builder, STREET_F_NAME, address.getStreet());
			appendKVPair(builder, X_STREET_F_NAME, address.getXstreet());
			appendKVPair(builder, HOUSE_NUMBER, address.getDoor());
			appendKVPair(builder, ZIP, address.getPostalcode());
			appendKVPair(builder, STATE, address.getState());
			appendKVPair(builder, TYPE, address.getType());
		}

		// construct id
		appendKVPair(builder, ID, addr.getId());

		// lat/long
		GeoCode location = addr.getLocation();
		if (location != null) {
			appendKVPair(builder, LAT, String.valueOf(location.getLatitude()));
			appendKVPair(builder, LON, String.valueOf(location.getLongitude()));
		}

		// geocode source
		appendKVPair(builder, GEOCODING_SRC,
				StringUtils.defaultString(addr.getDataset()));

		// append reverse geocode flag
		appendKVPair(builder, RGC, String.valueOf(addr.isRGC()));

		GeoCode searchLocation = addr.getSearchLocation();
		if (searchLocation != null) {
			appendKVPair(builder, SEARCH_LAT,
					String.valueOf(searchLocation.getLatitude()));
			appendKVPair(builder, SEARCH_LON,
					String.valueOf(searchLocation.getLongitude()));
		}

		return builder.toString();

	}

	/**
	 * Appends nothing for null, empty or whitespace-only values. Values are lower-cased, so
	 * decoded names and ids come back in lower case, not as they were given.
	 */
	private void appendKVPair(StringBuilder builder, String key, String value) {

		if (StringUtils.isNotBlank(value)) {
			builder.append(key).append("=").append(StringUtils.lowerCase(value))
					.append(";");
		}
	}

	/**
	 * Overload that writes a NormalizeName's original name and skips a null name.
	 */
	private void appendKVPair(StringBuilder builder, String key,
			NormalizeName name) {

		if (name != null) {
			appendKVPair(builder, key, name.getOriginalName());
		}
	}
	
	/**
	 * StringUtils.split drops empty tokens, so the trailing ";" adds no pair. Each pair is cut at
	 * its first '=', so a value may itself contain '='. Example: "id=42;c=boston;" decodes to id
	 * "42" and city "boston".
	 */
	public Entity decode(byte[] encodedBytes) throws IOException, ParseException {
		byte[] decodeBase64 = Base64.decodeBase64(encodedBytes);

		String decodedString = new String(decodeBase64, "UTF-8");
		String[] stringKVPairs = StringUtils.split(decodedString, ";");

		Entity entity = new Entity();

		for (String stringKVPair : stringKVPairs) {

			int indexOfEqual = stringKVPair.indexOf('=');

			// Skips tokens with no '=' (index -1) and tokens with an empty key (index 0).
			if (indexOfEqual > 0) {
				buildAddressEntity(entity, stringKVPair.substring(0, indexOfEqual),
						stringKVPair.substring(indexOfEqual + 1));
			}
		}

		return entity;
	}

	/**
	 * The Address is created on the first pair decoded, so an entity gets one even when only id or
	 * coordinates were encoded. Keys that match no branch are ignored.
	 */
	private void buildAddressEntity(Entity entity, String key, String value) {
		Address address = entity.getAddress();
		if (address == null) {
			address = new Address();
			entity.setAddress(address);
		}

		if (CITY.equalsIgnoreCase(key)) {
			address.setCity(value);
		} else if (COUNTY.equalsIgnoreCase(key)) {
			address.setCounty(value);
		} else if (COUNTRY.equalsIgnoreCase(key)) {
			address.setCountry(value);
		} else if (X_STREET_F_NAME.equalsIgnoreCase(key)) {
			address.setXstreet(value);
		} else if (HOUSE_NUMBER.equalsIgnoreCase(key)) {
			address.setDoor(value);
		} else if (LOCALITY.equalsIgnoreCase(key)) {
			address.setLocality(value);
		} else if (ZIP.equalsIgnoreCase(key)) {
			address.setPostalcode(value);
		} else if (STATE.equalsIgnoreCase(key)) {
			address.setState(value);
		} else if (SUB_LOCALITY.equalsIgnoreCase(key)) {
			address.setSubLocality(value);
		} else if (SUB_STREET.equalsIgnoreCase(key)) {
			// sub street is ignored
		} else if (SUITE.equalsIgnoreCase(key)) {
			address.setUnit_Name(value);
		} else if (STREET_F_NAME.equalsIgnoreCase(key)) {
			address.setStreet(value);
		} else if (LAT.equalsIgnoreCase(key)) {
			// Double.parseDouble throws the unchecked NumberFormatException on malformed numbers,
			// not the declared ParseException.
			getLatlon(entity).setLatitude(Double.parseDouble(value));
		} else if (LON.equalsIgnoreCase(key)) {
			getLatlon(entity).setLongitude(Double.parseDouble(value));
		} else if (GEOCODING_SRC.equalsIgnoreCase(key)) {
			entity.setDataSet(value);
		} else if (ID.equalsIgnoreCase(key)) {
			entity.setId(value);
		} else if (TYPE.equalsIgnoreCase(key)) {
			address.setType(value);
		} else if (RGC.equalsIgnoreCase(key)) {
			entity.setRGC(Boolean.parseBoolean(value));
		} else if (SEARCH_LAT.equalsIgnoreCase(key)) {
			geSearchtLatlon(entity).setLatitude(Double.parseDouble(value));
		} else if (SEARCH_LON.equalsIgnoreCase(key)) {
			geSearchtLatlon(entity).setLongitude(Double.parseDouble(value));
		}
	}

	/**
	 * Creates the geocode on first use, so lat and lon keys in either order fill the same object.
	 */
	private GeoCode getLatlon(Entity entity) {
		GeoCode geoCode = entity.getGeoCode();
		if (geoCode == null) {
			geoCode = new GeoCode();
			entity.setGeoCode(geoCode);
		}
		return geoCode;
	}

	/**
	 * Creates the search location on first use, the same way getLatlon does for the main geocode.
	 */
	private GeoCode geSearchtLatlon(Entity entity) {
		GeoCode geoCode = entity.getSearchLocation();
		if (geoCode == null) {
			geoCode = new GeoCode();
			entity.setSearchLocation(geoCode);
		}
		return geoCode;
	}
}
