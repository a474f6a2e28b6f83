/*
 * Builds an exact street query limited to geohash cells around the centers of the request's city.
 * City, state and country come from the raw request address and go to the admin searcher's
 * getCityCenters, while the street comes from the standardized address. Returns null when the city
 * is null or empty or no center is found, because then there is no cell to filter on. The
 * constructor sets the inherited geohashFieldName that the prefix clauses use.
 */
package com.fenvovel.onboard.search.address.commands.querybuildcommand;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;

import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;

public class NearbyCityQueryBuildCommand extends AbstractQueryBuildCommand{
    public NearbyCityQueryBuildCommand() {
        geohashFieldName = AddressSchema.STR_INDEXED_STREET_GEOHASH;
    }

    @Override
    protected Query buildQuery(GeoCodingRequest geoCodingRequest, GeoCodingContext geoCodingContext) {
        Set<String> geohashes = new HashSet<String>();
        if(geoCodingRequest.getAddress().getCity() != null &&
                !geoCodingRequest.getAddress().getCity().isEmpty()) {
            // One city name can resolve to several centers. Each adds its length-4 cells, and the
            // set merges overlapping neighbours so each hash is queried once.
            for(GeoCode geoCode : AddressSearcherFactory.getAddressAdminSearcher().
                    getCityCenters(geoCodingRequest.getAddress().getCity(),geoCodingRequest.getAddress().getState(), ACCountry.parse(geoCodingRequest.getAddress().getCountry()))) {
                geohashes.addAll(GeohashHelper
                        .getAdjacentGeohashes(geoCode.getLatitude(), geoCode.getLongitude(), 4));
            }
        }
        if(geohashes.isEmpty()) {
            return null;
        }
        ACCountry country = geoCodingRequest.getStdAddress().getCountry();
        Street oldStreet = geoCodingRequest.getStdAddress().getStreet();
        // Needs a non-null standardized country with at least one language.
        ACLanguage lang = country.getLanguages().get(0);
        RegionStdCache regionStdCache = StdCacheManager.getRegionCache(country, lang);
        String originalNew = regionStdCache.getRealStreetBody(oldStreet);
        Query streetQuery = buildStreetExactQuery(AddressSchema.STR_INDEXED_STREET, oldStreet, AddressSchema.getStreetSchemaName(country), country);
        org.apache.lucene.search.BooleanQuery geoHashBooleanQuery = new org.apache.lucene.search.BooleanQuery();
        for(String geohash : geohashes) {
            PrefixQuery geohashPrefixQuery = new PrefixQuery(new Term(geohashFieldName.getField(), geohash));
            geoHashBooleanQuery.add(geohashPrefixQuery, BooleanClause.Occur.SHOULD);
        }
        // The exact street match alone decides the score; the cells only restrict hits.
        return new FilteredQuery(streetQuery, new QueryWrapperFilter(geoHashBooleanQuery));
    }
}
