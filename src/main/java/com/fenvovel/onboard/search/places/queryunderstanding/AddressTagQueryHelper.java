/*
 * Builds Lucene boolean filters from a parsed Address and tests which address parts are filled in.
 * buildExactWhereQuery adds one required exact-match clause per non-blank field. It uses hasAdmin
 * to decide whether to add a geohash area around a center point instead. The predicate helpers
 * check the same Address getters for blankness. Every method is static and keeps no state.
 */
package com.fenvovel.onboard.search.places.queryunderstanding;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.search.searchers.POISearcher;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class AddressTagQueryHelper {

	/**
	 * Every clause is MUST, so a hit must match all non-blank parts. For example, city "Paris"
	 * plus street "Rue X" gives two required clauses. An Address with every field blank yields
	 * only the geohash clause. centerLocation is read only when hasAdmin is false.
	 */
	public static BooleanQuery buildExactWhereQuery(Address where, GeoCode centerLocation) throws IOException {
		BooleanQuery whereQuery = new BooleanQuery();
		if (StringUtils.isNotBlank(where.getCity())) {
			whereQuery.add(POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(where.getCity(), "CITY"), BooleanClause.Occur.MUST);
		}
		if (StringUtils.isNotBlank(where.getState())) {
			whereQuery.add(POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(where.getState(), "STATE"), BooleanClause.Occur.MUST);
		}
		if (StringUtils.isNotBlank(where.getCounty())) {
			whereQuery.add(POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(where.getCounty(), "COUNTY"), BooleanClause.Occur.MUST);
		}
		if (StringUtils.isNotBlank(where.getLocality())) {
			whereQuery.add(POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(where.getLocality(), "BUILD_UP"), BooleanClause.Occur.MUST);
		}
		if (StringUtils.isNotBlank(where.getPostalcode())) {
			whereQuery.add(POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(where.getPostalcode(), "POSTALCODE"),
					BooleanClause.Occur.MUST);
		}
		if (StringUtils.isNotBlank(where.getStreet())) {
			whereQuery.add(POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(where.getStreet(), "STREET"), BooleanClause.Occur.MUST);
		}
		if (StringUtils.isNotBlank(where.getDoor())) {
			whereQuery.add(POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(where.getDoor(), "DOOR"), BooleanClause.Occur.MUST);
		}
		// Street and door are not admin fields in hasAdmin, so a street-only address still gets
		// the area restriction.
		if (!hasAdmin(where)) {
			//Without any admin in where, restrict the query to the area around the center location.
			Query geoHashQuery = LuceneQueryHelper.createPoiGeohashQuery(
					GeohashHelper.getGeohashBlocksByRadius(centerLocation.getLatitude(), centerLocation.getLongitude(), 80.0D));
			whereQuery.add(geoHashQuery, BooleanClause.Occur.MUST);
		}
		return whereQuery;
	}
	
	
	/**
	 * State and county count here, but street and door do not.
	 */
	public static boolean hasAdmin(Address where){
		return StringUtils.isNotBlank(where.getCity())
				|| StringUtils.isNotBlank(where.getState())
				|| StringUtils.isNotBlank(where.getLocality())
				|| StringUtils.isNotBlank(where.getPostalcode())
				|| StringUtils.isNotBlank(where.getCounty());
	}
	
	
	public static boolean hasStreet(Address where) {
		return StringUtils.isNotBlank(where.getStreet());
	}
	
	/**
	 * Returns true when at most state is set, including an entirely blank address; door is not
	 * tested.
	 */
	public static boolean onlyHighLevelAdmin(Address where){
		return  !hasStreet(where) 
				&& StringUtils.isBlank(where.getCity()) 
				&& StringUtils.isBlank(where.getLocality())
				&& StringUtils.isBlank(where.getPostalcode())
				&& StringUtils.isBlank(where.getCounty());
	}
	
	/**
	 * Narrower than hasAdmin: state and county alone give false.
	 */
	public static boolean hasLocalAdmin(Address where){
		return StringUtils.isNotBlank(where.getPostalcode())
		|| StringUtils.isNotBlank(where.getLocality())
		|| StringUtils.isNotBlank(where.getCity());
	}
	
}
