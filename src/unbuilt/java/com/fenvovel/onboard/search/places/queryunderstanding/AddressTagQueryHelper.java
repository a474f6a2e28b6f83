/*
 * Builds Lucene filters from parsed address parts and classifies which address levels a query
 * carries. buildExactWhereQuery turns each non-blank part into a required exact match on its index
 * field. When no administrative part is present, it also confines results to geohash blocks around
 * a center. The predicates below decide those branches and each level check.
 */
package com.fenvovel.onboard.search.places.queryunderstanding;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.search.searchers.POISearcher;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;

/**
 * The class can be used for query understanding.
 *
 */
public class AddressTagQueryHelper {

    /**
     * All clauses are MUST, so a hit must match every part given. Street and door do not count as
     * admin, so a street-only address gets the street match plus the area limit. The center is
     * read only on that branch, and a blank address yields just the geohash clause.
     */
    public static BooleanQuery buildExactWhereQuery(Address address, GeoCode center) throws IOException {
        BooleanQuery whereQuery = new BooleanQuery();
        if (StringUtils.isNotBlank(address.getCity()))
            whereQuery.add(POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(address.getCity(), "CITY"), BooleanClause.Occur.MUST);
        if (StringUtils.isNotBlank(address.getState()))
            whereQuery.add(POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(address.getState(), "STATE"), BooleanClause.Occur.MUST);
        if (StringUtils.isNotBlank(address.getCounty()))
            whereQuery.add(POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(address.getCounty(), "COUNTY"), BooleanClause.Occur.MUST);
        if (StringUtils.isNotBlank(address.getLocality()))
            whereQuery.add(POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(address.getLocality(), "BUILD_UP"), BooleanClause.Occur.MUST);
        if (StringUtils.isNotBlank(address.getPostalcode()))
            whereQuery.add(POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(address.getPostalcode(), "POSTALCODE"), BooleanClause.Occur.MUST);
        if (StringUtils.isNotBlank(address.getStreet()))
            whereQuery.add(POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(address.getStreet(), "STREET"), BooleanClause.Occur.MUST);
        if (StringUtils.isNotBlank(address.getDoor()))
            whereQuery.add(POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(address.getDoor(), "DOOR"), BooleanClause.Occur.MUST);
        // without any admin, restrict to the area around the center
        if (!hasAdmin(address))
            whereQuery.add(LuceneQueryHelper.createPoiGeohashQuery(
                    POISearcher.getSchemaPlaceQueryBuilder().getGeohashBlocksByRadius(
                            center.getLatitude(),center.getLongitude(), 80.0)),  BooleanClause.Occur.MUST);
        return whereQuery;
    }
    /**
     * Admin means city, state, locality, postal code or county; street and door are left out.
     */
    public static boolean hasAdmin(Address address) {
        return StringUtils.isNotBlank(address.getCity()) ||
               StringUtils.isNotBlank(address.getState()) ||
               StringUtils.isNotBlank(address.getLocality()) ||
               StringUtils.isNotBlank(address.getPostalcode()) ||
               StringUtils.isNotBlank(address.getCounty());
    }
    public static boolean hasStreet(Address address) {
        return StringUtils.isNotBlank(address.getStreet());
    }

    /**
     * This is true for an address holding only a state or county, and also for a fully blank one.
     */
    public static boolean onlyHighLevelAdmin(Address address){
        // No street, city, locality or postal code
        if (!hasStreet(address) &&
                StringUtils.isBlank(address.getCity()) &&
                StringUtils.isBlank(address.getLocality()) &&
                StringUtils.isBlank(address.getPostalcode()))
            return true;
        return false;
    }

    /**
     * This is narrower than hasAdmin, because state and county do not count.
     */
    public static boolean hasLocalAdmin(Address geoLevel) {
        return  StringUtils.isNotBlank(geoLevel.getPostalcode())
                || StringUtils.isNotBlank(geoLevel.getLocality())
                || StringUtils.isNotBlank(geoLevel.getCity());
    }

}
