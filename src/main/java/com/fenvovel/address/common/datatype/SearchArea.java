/*
 * Immutable holder for the anchor point, country, language and data set that describe where a
 * search runs. Both constructors pass the anchor through verifyGeoCode.
 */
package com.fenvovel.address.common.datatype;

public class SearchArea {
	private final ACCountry country;
	private final ACLanguage language;
	private final DataSet dataSet;
	private final GeoCode anchorPoint;

	public SearchArea(GeoCode anchor, ACCountry country, ACLanguage language, DataSet dataset) {
		// A null or invalid anchor becomes GeoCode.FENVOVEL_HEAD_QUARTER, so getAnchorPoint never
		// returns null.
		this.anchorPoint = verifyGeoCode(anchor);
		this.country = country;
		this.language = language;
		this.dataSet = dataset;
	}

	/**
	 * The language defaults to the first entry of country.getLanguages(), so country must be
	 * non-null here; the other constructor stores whatever country it receives.
	 */
	public SearchArea(GeoCode anchor, ACCountry country, DataSet dataset) {
		this.anchorPoint = verifyGeoCode(anchor);
		this.country = country;
		this.dataSet = dataset;
		this.language = country.getLanguages().get(0);
	}

	private GeoCode verifyGeoCode(GeoCode geocode) {
		if (null == geocode || geocode.isInvalid())
			return GeoCode.FENVOVEL_HEAD_QUARTER;
		else
			return geocode;
	}

	public GeoCode getAnchorPoint() {
		return anchorPoint;
	}

	public ACCountry getCountry() {
		return country;
	}

	public DataSet getDataSet() {
		return dataSet;
	}

	public ACLanguage getLanguage() {
		return language;
	}

	public String toString() {
		return "SearchArea{" +
				"country=" + country +
				", language=" + language +
				", dataSet=" + dataSet +
				", anchorPoint=" + anchorPoint +
				'}';
	}
}
