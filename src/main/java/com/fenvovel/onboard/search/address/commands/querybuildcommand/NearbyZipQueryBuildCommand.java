/*
 * Builds an exact street query limited to geohash cells around the centers of the request's postal
 * code. The raw postal code is first standardized through the context's region cache. Its body,
 * the raw state and the parsed raw country then go to the admin searcher's getZipCenters. Returns
 * null when the postal code is blank, does not standardize, or yields no centers. Otherwise the
 * street from the standardized address is matched exactly and must fall in at least one cell,
 * using the geohash field set in the constructor.
 */
package com.fenvovel.onboard.search.address.commands.querybuildcommand;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.address.PostalCode;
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

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;

public class NearbyZipQueryBuildCommand extends AbstractQueryBuildCommand{
    public NearbyZipQueryBuildCommand() {
        geohashFieldName = AddressSchema.STR_INDEXED_STREET_GEOHASH;
    }

    @Override
    protected Query buildQuery(GeoCodingRequest geoCodingRequest, GeoCodingContext geoCodingContext) {
        // The context's cache is dereferenced only when a postal code is present, and it must be
        // non-null then.
        RegionStdCache regionStdCache = geoCodingContext.getStdCache();
        Set<String> geohashes = new HashSet<String>();
        if(StringUtils.isNotBlank(geoCodingRequest.getAddress().getPostalcode())) {
            PostalCode stdPostalCode =
                    regionStdCache.getStdPostalCode(geoCodingRequest.getAddress().getPostalcode());
            // A null result means the postal code did not standardize, so no centers are looked up
            // and the method ends up returning null.
            if(stdPostalCode != null) {
                for (GeoCode geoCode : AddressSearcherFactory.getAddressAdminSearcher()
                        .getZipCenters(stdPostalCode.getBody(), geoCodingRequest.getAddress().getState(),
                                ACCountry.parse(geoCodingRequest.getAddress().getCountry()))) {
                    // Centers of one code can lie close together, and the set merges the neighbour
                    // cells they share.
                    geohashes.addAll(GeohashHelper
                            .getAdjacentGeohashes(geoCode.getLatitude(), geoCode.getLongitude(), 4));
                }
            }
        }
        if(geohashes.isEmpty()) {
            return null;
        }
        ACCountry country = geoCodingRequest.getStdAddress().getCountry();
        Street oldStreet = geoCodingRequest.getStdAddress().getStreet();
        // Requires a non-null standardized country with at least one language.
        ACLanguage lang = country.getLanguages().get(0);
        RegionStdCache regionStdCacheStreet = StdCacheManager.getRegionCache(country, lang);
        String originalNew = regionStdCacheStreet.getRealStreetBody(oldStreet);
        Query streetQuery = buildStreetExactQuery(AddressSchema.STR_INDEXED_STREET, oldStreet, AddressSchema.getStreetSchemaName(country), country);
        org.apache.lucene.search.BooleanQuery geoHashBooleanQuery = new org.apache.lucene.search.BooleanQuery();
        for(String geohash : geohashes) {
            PrefixQuery geohashPrefixQuery = new PrefixQuery(new Term(geohashFieldName.getField(), geohash));
            geoHashBooleanQuery.add(geohashPrefixQuery, BooleanClause.Occur.SHOULD);
        }
        return new FilteredQuery(streetQuery, new QueryWrapperFilter(geoHashBooleanQuery));
    }

}
