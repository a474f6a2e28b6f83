/*
 * Maps each POI metadata kind to a fixed integer code. toString returns that code as text, and
 * getEnum looks a code back up.
 */
package com.fenvovel.onboard.index.places.poi;

/**
 * Definition of meta data
 *
 */
public enum MetaDataDictionary {

	PV_ID(5),

	OPEN_HOUR(7),
	
	SUMMARY_REVIEW(9),
	
	FULL_REVIEW(10),

	PRICE_CATEGORY(11),

	KEY_WORD(12),

	BRAND_ICON(13),

	OPEN_24_HOUR(33),

	PRIVATE_ACCESS(35),
	
	MECHELIN(46),


	AVERAGE_PRICE(51),

	RANKING(52),

	PRIORITY(53),

	WCITY(54),

	JSON_ATTRIBUTES(56),

	EXISTENCE(57),

	FUELS(58),

	TNPOI_ID(59),

    ADDRESS_DIS_POINT(62),

    GOOGLE_GEOCODING_LATITUDE(70),

    GOOGLE_GEOCODING_LONGITUDE(71),

    GOOGLE_GEOCODING_LOCATION_TYPE(72),

    GOOGLE_DIRECTIONS_LATITUDE(73),

    GOOGLE_DIRECTIONS_LONGITUDE(74),

	DMTI_DISPLAY_LAT(75),

	DMTI_DISPLAY_LON(76),

	DMTI_NAV_LAT(77),

	DMTI_NAV_LON(78);


	private int value;

	private MetaDataDictionary(int value){
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	@Override
	public String toString() {
		// Returns the number, for example "5" for PV_ID, not the constant name; use name() when
		// the name is needed.
		return String.valueOf(getValue());
	}

	/**
	 * Scans every constant in turn and returns null for a code with no constant, such as 6.
	 */
	public static MetaDataDictionary getEnum(int value) {

		for (MetaDataDictionary attrType : MetaDataDictionary.values()) {

			if (attrType.getValue() == value) {
				return attrType;
			}
		}

		return null;
	}
}
