/*
 * Builds LightSuggestDocument values from search documents, pairing each document with its parsed
 * country and its distance from a given position. Place documents read coordinates from stored
 * fields, and address documents through the unpacker.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.commons;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.utils.Doc2GeocodedAddressHelper;
import com.fenvovel.onboard.commons.utils.GeoUtil;
import com.fenvovel.onboard.commons.utils.unpacker.UnPackerFactory;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;

public class LightSuggestDocumentHelper {
	
	public static LightSuggestDocument getPlaceLightSuggestDocument(Document doc, GeoCode geoCodeParam){
		GeoCode geoCode = null;
		
		String latString = doc.get("LATITUDE");
		String lonString = doc.get("LONGITUDE");
		// Coordinates are stored as integer strings: Integer.valueOf throws if either is not an
		// integer, and the pair is used only when GeoCode reports it valid.
		if(StringUtils.isNotBlank(latString) && StringUtils.isNotBlank(lonString)) {
			GeoCode geoCodeTemp = new GeoCode(Integer.valueOf(latString), Integer.valueOf(lonString));
			if(geoCodeTemp.isValid()) {
				geoCode = geoCodeTemp;
			}
		}
		//fall back to the navigation coordinates
		if(geoCode == null) {
			// The navigation pair is used without a validity check.
			String navLat = doc.get("NAV_LATITUDE");
			String navLon = doc.get("NAV_LONGITUDE");
			if(StringUtils.isNotBlank(navLat) && StringUtils.isNotBlank(navLon)) {
				geoCode = new GeoCode(Integer.valueOf(navLat),Integer.valueOf(navLon));
			}
		}
		String countryCode =  doc.get("COUNTRY");
		ACCountry country = KnowledgeUtil.getInstance().parseACCountry(countryCode);
		// Distance stays NaN when the reference position is null or the document has no usable
		// coordinates.
		double distance = Double.NaN;
		//if geocode is present
		if(null != geoCodeParam && null != geoCode) {
		    distance = GeoUtil.getDistance(geoCodeParam.getLatitude(), 
		            geoCodeParam.getLongitude(), geoCode.getLatitude(), geoCode.getLongitude());
		}
		return new LightSuggestDocument(doc, country, distance);
	}
	
	public static LightSuggestDocument getAddressLightSuggestDocument(Document doc, GeoCode geoCodeParam) {
		// Unlike the place variant, coordinates always come from the unpacker and the distance is
		// computed with no null checks.
		GeoCode geoCode = UnPackerFactory.getUnPacker().unpackDefaultLatLon(doc);
		double distance = GeoUtil.getDistance(geoCodeParam.getLatitude(), geoCodeParam.getLongitude(), geoCode.getLatitude(), geoCode.getLongitude());
		ACCountry country = KnowledgeUtil.getInstance().parseACCountry(Doc2GeocodedAddressHelper.getCountry(doc));
		return new LightSuggestDocument(doc, country, distance);
	}
}
