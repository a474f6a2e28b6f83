/*
 * Builds an exact street query limited to geohash cells around the request's anchor point. The
 * constructor points the inherited geohashFieldName at the indexed street geohash field.
 * buildQuery returns null when the anchor is missing or invalid, or when it yields no cells.
 * Otherwise the street from the standardized address is matched exactly in the country's street
 * schema, and the cells act as a filter that does not score.
 */
package com.fenvovel.onboard.search.address.commands.querybuildcommand;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;

import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;

public class NearbyAnchorPointQueryBuildCommand extends AbstractQueryBuildCommand {
    public NearbyAnchorPointQueryBuildCommand() {
        geohashFieldName = AddressSchema.STR_INDEXED_STREET_GEOHASH;
    }

    @Override
    protected Query buildQuery(GeoCodingRequest geoCodingRequest, GeoCodingContext geoCodingContext) {
        if(geoCodingRequest.getAnchorpoint() == null || !geoCodingRequest.getAnchorpoint().isValid())
        {
            return null;
        }
        // Geohash cells of length 4 are roughly 39 by 20 km each, and the set drops any repeated
        // hash.
        Set<String> geohashes = new HashSet<>(GeohashHelper.getAdjacentGeohashes(geoCodingRequest.getAnchorpoint()
                .getLatitude(),geoCodingRequest.getAnchorpoint()
                .getLongitude(),4));
        if(geohashes.isEmpty()) {
            return null;
        }
        ACCountry country = geoCodingRequest.getStdAddress().getCountry();
        Street oldStreet = geoCodingRequest.getStdAddress().getStreet();
        // Requires the standardized address to have a non-null country with at least one language.
        ACLanguage lang = country.getLanguages().get(0);
        RegionStdCache regionStdCache = StdCacheManager.getRegionCache(country, lang);
        String originalNew = regionStdCache.getRealStreetBody(oldStreet);
        Query streetQuery = buildStreetExactQuery(AddressSchema.STR_INDEXED_STREET, oldStreet, AddressSchema.getStreetSchemaName(country), country);
        org.apache.lucene.search.BooleanQuery geoHashBooleanQuery = new org.apache.lucene.search.BooleanQuery();
        // The clauses are SHOULD only, so a street matches if its geohash starts with any of the
        // cell hashes.
        for(String geohash : geohashes) {
            PrefixQuery geohashPrefixQuery = new PrefixQuery(new Term(geohashFieldName.getField(), geohash));
            geoHashBooleanQuery.add(geohashPrefixQuery, BooleanClause.Occur.SHOULD);
        }
        return new FilteredQuery(streetQuery, new QueryWrapperFilter(geoHashBooleanQuery));

    }



}
