/*
 * Builds a cache key from a search query, anchor point, result limit and admin type.
 */
package com.fenvovel.onboard.search.api;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.utils.geohash.GeoHashUtils;
import com.fenvovel.onebox.parser.datatypes.MultiboxAdminType;

import org.apache.commons.lang.StringUtils;

public class  AddrSearchKey {
	private static final int GEO_LEN = 6;
	private String query;
	private GeoPoint anchorPoint;
	private int limit;
	private MultiboxAdminType multiboxAdminType;

	
	public AddrSearchKey(String query, GeoPoint anchorPoint, int limit,
			MultiboxAdminType multiboxAdminType) {
		// Lowercasing and trimming let queries that differ only in case or outer spaces share a
		// key; a null query stays null.
		this.query = StringUtils.trim(StringUtils.lowerCase(query));
		this.anchorPoint = anchorPoint;
		this.limit = limit;
		this.multiboxAdminType = multiboxAdminType;
	}
	
	public String getKey(){
		StringBuilder sb = new StringBuilder();
		sb.append(query).append(";");
		// A 6-character geohash groups nearby anchor points into one cell, so searches from close
		// points share a key.
		sb.append(GeoHashUtils.encode(this.anchorPoint, GEO_LEN)).append(";");
		sb.append(limit).append(";");
		sb.append(this.multiboxAdminType == null?MultiboxAdminType.Unknown:this.multiboxAdminType);
		return sb.toString();
	}
}
