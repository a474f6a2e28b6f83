/*
 * Converts an address entity or a geocoded address into a compact text id, and converts such an id
 * back. Each encode method flattens its input into "key=value;" pairs using the short key
 * constants below, lowercasing values and dropping blank ones. It then passes the UTF-8 bytes to
 * the package's Base64 helper. decode reverses this: it base64-decodes the bytes, splits the text
 * on ';' and routes each pair through buildAddressEntity into a new Entity, so both input types
 * come back as an Entity. Key order does not matter on decode, and a repeated key keeps its last
 * value.
 */
package com.fenvovel.onboard.commons.entityid;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import java.io.IOException;
import java.text.ParseException;

import org.apache.commons.lang.StringUtils;

class Base64KeyValueAddressIdCoder {
	/**
	 * Decode matches these keys exactly, ignoring case, so renaming one stops ids already issued
	 * with the old key from decoding that field. INPUT is a prefix joined to another key, e.g.
	 * "i_c", to hold the original-input copy of that field.
	 */
	private static final String INPUT = "i_";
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
	private static final String QUERY = "q";
	private static final String LAT = "lt";
	private static final String LON = "ln";
	private static final String SEARCH_LAT = "slt";
	private static final String SEARCH_LON = "sln";
	private static final String ID = "id";
	private static final String GEOCODING_SRC = "gs";
	private static final String RGC = "rgc";
    private static final String TEMPLATE_TYPE = "tt";

	public Base64KeyValueAddressIdCoder() {
	}

    /**
     * Encode entity to base64 string which is suitable to be used in URL
     * 
     * @param ae entity to encode
     * @return URL-safe base64 text
     * @throws IOException
     */
	public String encode(Entity ae) throws IOException {
		// getBytes("UTF-8") is why IOException is declared: its UnsupportedEncodingException is a
		// subclass.
		return Base64.encodeBase64URLSafeString(generateKeyValueString(ae).getBytes("UTF-8"));
	}
	
    /**
     * Writes address fields first, then id, location, data set, RGC flag, search location, query
     * and original input. Example: city "Boston", id "A1", no geocode, no data set and RGC false
     * give "c=boston;id=a1;rgc=false;". Unlike the GeoCodedAddress variant it writes the suite but
     * never the template type.
     */
    private String generateKeyValueString(Entity ae) {
    	Address address = ae.getAddress();
        StringBuilder sb = new StringBuilder();
        if( address != null ) {
			appendKVPair(sb, CITY, address.getCity());
			appendKVPair(sb, LOCALITY, address.getLocality());
			appendKVPair(sb, COUNTY, address.getCounty());
			appendKVPair(sb, COUNTRY, address.getCountry());
			appendKVPair(sb, STREET_F_NAME, address.getStreet());
			appendKVPair(sb, X_STREET_F_NAME, address.getXstreet());
			appendKVPair(sb, HOUSE_NUMBER, address.getDoor());
			appendKVPair(sb, ZIP, address.getPostalcode());
			appendKVPair(sb, STATE, address.getState());
			appendKVPair(sb, SUITE, address.getUnit_Name());
			appendKVPair(sb, TYPE, address.getType());
        }
        
		appendKVPair(sb, ID, ae.getId());

		GeoCode location = ae.getGeoCode();
		if (location != null) {
			// The value is written in its String.valueOf form and lowercased, so text such as
			// "1.0E-5" becomes "1.0e-5", which Double.parseDouble still reads on decode.
			appendKVPair(sb, LAT, String.valueOf(location.getLatitude()));
			appendKVPair(sb, LON, String.valueOf(location.getLongitude()));
		}
		// defaultString turns a null data set into an empty string, which appendKVPair drops as
		// blank, so no gs pair appears.
		appendKVPair(sb, GEOCODING_SRC,
				StringUtils.defaultString(ae.getDataSet()));

		// Always written, as "true" or "false", because that text is never blank.
		appendKVPair(sb, RGC, String.valueOf(ae.isRGC()));
		
		GeoCode searchLocation = ae.getSearchLocation();
		if( searchLocation != null ) {
			appendKVPair(sb, SEARCH_LAT, String.valueOf(searchLocation.getLatitude()));
			appendKVPair(sb, SEARCH_LON, String.valueOf(searchLocation.getLongitude()));
		}
		
		if (StringUtils.isNotEmpty(ae.getQuery())) {
			appendKVPair(sb, QUERY, ae.getQuery());
		}

		// The user's original input goes under i_-prefixed keys so it does not overwrite the
		// resolved address fields on decode.
		Address origInput = ae.getOriginalInput();
		if (origInput != null) {
			appendKVPair(sb, INPUT + CITY, origInput.getCity());
			appendKVPair(sb, INPUT + LOCALITY, origInput.getLocality());
			appendKVPair(sb, INPUT + COUNTY, origInput.getCounty());
			appendKVPair(sb, INPUT + COUNTRY, origInput.getCountry());
			appendKVPair(sb, INPUT + STREET_F_NAME, origInput.getStreet());
			appendKVPair(sb, INPUT + X_STREET_F_NAME, origInput.getXstreet());
			appendKVPair(sb, INPUT + HOUSE_NUMBER, origInput.getDoor());
			appendKVPair(sb, INPUT + ZIP, origInput.getPostalcode());
			appendKVPair(sb, INPUT + STATE, origInput.getState());
			appendKVPair(sb, INPUT + TYPE, origInput.getType());
		}
		
		return sb.toString();
	}
	
	
	/**
     * Encode address to base64 string which is suitable to be used in URL
     * 
     * @param geoCodedAddress address to encode
     * @return URL-safe base64 text
     * @throws IOException
     */
	public String encode(GeoCodedAddress geoCodedAddress) throws IOException {
		return Base64.encodeBase64URLSafeString(generateKeyValueString(geoCodedAddress).getBytes("UTF-8"));
	}
	
    /**
     * Uses the original address and falls back to the normalized address only when the original is
     * null.
     */
    private String generateKeyValueString(GeoCodedAddress geoCodedAddress) {
    	StdAddress address = geoCodedAddress.getOriginalAddress();
    	if (address == null) {
			address = geoCodedAddress.getAddress();
		}
        StringBuilder sb = new StringBuilder();
        
        if( address != null ) {
			appendKVPair(sb, CITY, address.getCity());
			appendKVPair(sb, LOCALITY, address.getLocality());
			appendKVPair(sb, COUNTY, address.getCounty());
			// Converted with String.valueOf only when non-null, so a missing country writes no
			// pair rather than the text "null".
			appendKVPair(sb, COUNTRY, address.getCountry() == null ? null : String.valueOf(address.getCountry()));
			appendKVPair(sb, STREET_F_NAME, address.getStreet());
			appendKVPair(sb, X_STREET_F_NAME, address.getXstreet());
			appendKVPair(sb, HOUSE_NUMBER, address.getDoor());
			appendKVPair(sb, ZIP, address.getPostalcode());
			appendKVPair(sb, STATE, address.getState());
			appendKVPair(sb, TYPE, address.getType());
        }
        
		appendKVPair(sb, ID, geoCodedAddress.getId());

		GeoCode location = geoCodedAddress.getLocation();
		if (location != null) {
			appendKVPair(sb, LAT, String.valueOf(location.getLatitude()));
			appendKVPair(sb, LON, String.valueOf(location.getLongitude()));
		}
		appendKVPair(sb, GEOCODING_SRC,
				StringUtils.defaultString(geoCodedAddress.getDataset()));

		appendKVPair(sb, RGC, String.valueOf(geoCodedAddress.isRGC()));
		
		GeoCode searchLocation = geoCodedAddress.getSearchLocation();
		if( searchLocation != null ) {
			appendKVPair(sb, SEARCH_LAT, String.valueOf(searchLocation.getLatitude()));
			appendKVPair(sb, SEARCH_LON, String.valueOf(searchLocation.getLongitude()));
		}
		
		// Only GeoCodedAddress ids carry this key; decode copies it into the Entity's template
		// type.
		if( geoCodedAddress.getTemplateType() != null ) {
			appendKVPair(sb, TEMPLATE_TYPE, geoCodedAddress.getTemplateType());
		}
		
		if (StringUtils.isNotEmpty(geoCodedAddress.getQuery())) {
			appendKVPair(sb, QUERY, geoCodedAddress.getQuery());
		}
		
		Address origInput = geoCodedAddress.getInput();
		if (origInput != null) {
			appendKVPair(sb, INPUT + CITY, origInput.getCity());
			appendKVPair(sb, INPUT + LOCALITY, origInput.getLocality());
			appendKVPair(sb, INPUT + COUNTY, origInput.getCounty());
			appendKVPair(sb, INPUT + COUNTRY, origInput.getCountry());
			appendKVPair(sb, INPUT + STREET_F_NAME, origInput.getStreet());
			appendKVPair(sb, INPUT + X_STREET_F_NAME, origInput.getXstreet());
			appendKVPair(sb, INPUT + HOUSE_NUMBER, origInput.getDoor());
			appendKVPair(sb, INPUT + ZIP, origInput.getPostalcode());
			appendKVPair(sb, INPUT + STATE, origInput.getState());
			appendKVPair(sb, INPUT + TYPE, origInput.getType());
		}
		
		return sb.toString();
	}
	
	

	/**
	 * Skips null, empty and whitespace-only values, lowercases the rest and appends "key=value;".
	 * Because of this, decoded text is always lowercase: "Main St" comes back as "main st".
	 */
	private void appendKVPair(StringBuilder sb, String key, String value) {
		if (StringUtils.isNotBlank(value)) {
			sb.append(key).append("=").append(StringUtils.lowerCase(value))
					.append(";");
		}
	}

	/**
	 * The compiler picks this overload for getters that return NormalizeName; it writes the
	 * original name and skips a null wrapper.
	 */
	private void appendKVPair(StringBuilder sb, String key, NormalizeName value) {
		if (value != null) {
			appendKVPair(sb, key, value.getOriginalName());
		}
	}
	
	/**
	 * Decode back to Entity instance.
	 * 
	 * @param content Base64 encoded text.
	 * @return decoded entity
	 * @throws IOException
	 */
	public Entity decode(byte[] content) throws IOException, ParseException {
		content = Base64.decodeBase64(content);

		String contentText = new String(content, "UTF-8");
		// StringUtils.split drops empty tokens, so the trailing ';' adds no extra pair. An empty
		// text gives no pairs and an Entity with every field unset.
		String[] keyValPairs = StringUtils.split(contentText, ";");
		Entity ae = new Entity();
		for (String pair : keyValPairs) {
			int index = pair.indexOf('=');
			// index > 0 skips tokens that have no '=' or have an empty key. Only the first '='
			// splits, so a value may itself contain '='.
			if(index > 0) {
				String key = pair.substring(0, index);
				String val = pair.substring(index+1);
				buildAddressEntity(ae, key, val);
			}
		}
		
		return ae;
	}

	/**
	 * Maps one pair onto the entity. The address and original input are created on the first pair,
	 * so once any pair is decoded both are non-null, even if none of their fields appeared.
	 * Unknown keys fall through every branch and are ignored.
	 */
	private void buildAddressEntity(Entity ae, String key, String value) {
		Address address = ae.getAddress();
		if( address == null ) {
			address = new Address();
			ae.setAddress(address);
		}
		
		Address origInput = ae.getOriginalInput();
		if( origInput == null ) {
			origInput = new Address();
			ae.setOriginalInput(origInput);
		}
		
		if (CITY.equalsIgnoreCase(key)) {
			address.setCity(value);
		} else if (COUNTY.equalsIgnoreCase(key)){
			address.setCounty(value);
		} else if (COUNTRY.equalsIgnoreCase(key)){
			address.setCountry(value);
		} else if (X_STREET_F_NAME.equalsIgnoreCase(key)){
			address.setXstreet(value);
		} else if (HOUSE_NUMBER.equalsIgnoreCase(key)){
			address.setDoor(value);
		} else if (LOCALITY.equalsIgnoreCase(key)){
			address.setLocality(value);
		} else if (ZIP.equalsIgnoreCase(key)){
			address.setPostalcode(value);
		} else if (STATE.equalsIgnoreCase(key)){
			address.setState(value);
		} else if (SUB_LOCALITY.equalsIgnoreCase(key)){
			address.setSubLocality(value);
		} else if (SUB_STREET.equalsIgnoreCase(key)){
			// sub street is ignored
		} else if (SUITE.equalsIgnoreCase(key)){
			address.setUnit_Name(value);
		} else if (STREET_F_NAME.equalsIgnoreCase(key)){
			address.setStreet(value);
		} else if(LAT.equalsIgnoreCase(key)) {
			// getLatlon creates the GeoCode on first use, so lt and ln fill one object in either
			// order. A non-numeric value throws NumberFormatException out of decode.
			getLatlon(ae).setLatitude(Double.parseDouble(value));
		} else if(LON.equalsIgnoreCase(key)) {
			getLatlon(ae).setLongitude(Double.parseDouble(value));
		} else if(GEOCODING_SRC.equalsIgnoreCase(key)) {
			ae.setDataSet(value);
		} else if(ID.equalsIgnoreCase(key)) {
			// The id is set on both the entity and its address.
			ae.setId((value));
			address.setId(value);
		} else if (TYPE.equalsIgnoreCase(key)) {
			address.setType(value);
		} else if(RGC.equalsIgnoreCase(key)) {
			// parseBoolean gives true only for "true" in any case, and false for anything else.
			ae.setRGC(Boolean.parseBoolean(value));
		} else if(SEARCH_LAT.equalsIgnoreCase(key)) {
			geSearchtLatlon(ae).setLatitude(Double.parseDouble(value));
		} else if(SEARCH_LON.equalsIgnoreCase(key)) {
			geSearchtLatlon(ae).setLongitude(Double.parseDouble(value));
		} else if(TEMPLATE_TYPE.equalsIgnoreCase(key)) {
			ae.setTemplateType(value);
		}  else if (QUERY.equalsIgnoreCase(key)) {
			ae.setQuery(value);
		} else if (key.regionMatches(true, 0, INPUT, 0, INPUT.length())) {
			if (key.equalsIgnoreCase(INPUT + CITY)) {
				origInput.setCity(value);
			} else if (key.equalsIgnoreCase(INPUT + COUNTY)) {
				origInput.setCounty(value);
			} else if (key.equalsIgnoreCase(INPUT + COUNTRY)) {
				origInput.setCountry(value);
			} else if (key.equalsIgnoreCase(INPUT + X_STREET_F_NAME)) {
				origInput.setXstreet(value);
			} else if (key.equalsIgnoreCase(INPUT + HOUSE_NUMBER)) {
				origInput.setDoor(value);
			} else if (key.equalsIgnoreCase(INPUT + LOCALITY)) {
				origInput.setLocality(value);
			} else if (key.equalsIgnoreCase(INPUT + ZIP)) {
				origInput.setPostalcode(value);
			} else if (key.equalsIgnoreCase(INPUT + STATE)) {
				origInput.setState(value);
			} else if (key.equalsIgnoreCase(INPUT + SUB_LOCALITY)) {
				origInput.setSubLocality(value);
			} else if (key.equalsIgnoreCase(INPUT + SUB_STREET)) {
				// sub street is ignored
			} else if (key.equalsIgnoreCase(INPUT + SUITE)) {
				origInput.setUnit_Name(value);
			} else if (key.equalsIgnoreCase(INPUT + STREET_F_NAME)) {
				origInput.setStreet(value);
			} else if (key.equalsIgnoreCase(INPUT + TYPE)) {
				origInput.setType(value);
			}
		}
	}

	/**
	 * Creates and attaches the entity's GeoCode only when it is missing, so repeated calls return
	 * the same instance.
	 */
	private GeoCode getLatlon(Entity ae) {
		GeoCode geoCode = ae.getGeoCode();
		if(geoCode == null) {
			geoCode = new GeoCode();
			ae.setGeoCode(geoCode);
		}
		
		return geoCode;
	}
	
	/**
	 * Works the same way for the search location, which the slt and sln keys share.
	 */
	private GeoCode geSearchtLatlon(Entity ae) {
		GeoCode searchLocation = ae.getSearchLocation();
		if(searchLocation == null) {
			searchLocation = new GeoCode();
			ae.setSearchLocation(searchLocation);
		}
		
		return searchLocation;
	}
}
