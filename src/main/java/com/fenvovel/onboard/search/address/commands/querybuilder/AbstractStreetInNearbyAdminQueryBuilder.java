/*
 * Builds a street query bounded by the area around the address's city centers or postal-code
 * center, instead of by admin names. Subclasses supply the street and cross-street clauses. This
 * class requires the street clause, adds the cross-street clause when the address has a cross
 * street, and then requires a match on at least one geohash prefix clause. Returns null when
 * neither the city nor the postal code yields a center, so no unbounded street query is produced.
 * Duplicate clauses are removed before returning.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.lucene.core.builder.query.GeoHashQueryBuilder;
import com.fenvovel.lucene.core.builder.query.PostalCodeQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.utils.QueryUtil;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public abstract class AbstractStreetInNearbyAdminQueryBuilder extends QueryBuilder {
    /**
     * @inheritDoc
     */
    @Override
    public Query buildQuery(GeoCodingRequest request, GeoCodingContext context) throws QueryBuildFaildException {

        StdAddress address = request.getStdAddress();
        final String streetSchemaName = AddressSchema.getStreetSchemaName();
        List<ACLanguage> searchedLangs = context.getSearchedACLanguage();

        BooleanQuery streetQuery = new BooleanQuery();
        // The street clause is added as required without a null check, so subclasses must return a
        // query here.
        Query query = buildStreetQuery(address, streetSchemaName, searchedLangs);
        streetQuery.add(query, Occur.MUST);
        if (null != address.getXstreet()) {
            Query xQuery = buildXstreetQuery(address, streetSchemaName, searchedLangs);
            // A null cross-street clause is skipped, and the street clause alone then defines the
            // street part.
            if (null != xQuery) {
                streetQuery.add(xQuery, Occur.MUST);
            }

        }

        /* build geohash query */
        List<GeoCode> cityCenterList = null;

        Admin city = address.getCity();
        PostalCode postalcode = address.getPostalcode();

        List<Query> queryList = new ArrayList<Query>();

        // For a city, the admin searcher looks up the city centers for the request and country.
        // All returned centers feed one prefix-term clause sized by STREET_GEOHASH_LEN and the
        // request's search radius.
        if (city != null) {
            cityCenterList = AreaAddressSearcherFactory.getAddressAdminSearcher().getCityCenters(request,
                    KnowledgeUtil.getInstance().parseACCountry(request.getAddress().getCountry()));
            if (CollectionUtils.isNotEmpty(cityCenterList)) {
                queryList.add(GeoHashQueryBuilder.buildPrefixTermQuery(geohashFieldName, cityCenterList,
                        STREET_GEOHASH_LEN, request.getSearchRadius(), AddressSchema.getStreetSchemaName()));
            }
        }

        // For a postal code, a lookup query combines a postal-code prefix query with a lowercase
        // ISO2 country term. For example, a country whose ISO2 name is DE becomes the term de.
        if (postalcode != null) {
            BooleanQuery zipCodeQuery = new BooleanQuery();

            Query zipQuery = PostalCodeQueryBuilder.buildPrefixOriginalBodyQuery(address, streetSchemaName);

            zipCodeQuery.add(zipQuery, Occur.MUST);
            if (null != address.getCountry()) {
                zipCodeQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_COUNTRY.getField(), address
                        .getCountry().getIso2Name().toLowerCase(Locale.ROOT))), BooleanClause.Occur.MUST);
            }

            if (null != zipQuery) {
                cityCenterList = AreaAddressSearcherFactory.getAddressAdminSearcher().getZipCenters(zipCodeQuery,
                        request.getAddress().getState(),
                        KnowledgeUtil.getInstance().parseACCountry(request.getAddress().getCountry()), 1);
            }
            // Only the first center in the list is used for the postal-code clause.
            if (CollectionUtils.isNotEmpty(cityCenterList)) {
                queryList.add(GeoHashQueryBuilder.buildPrefixTermQuery(geohashFieldName, cityCenterList.get(0),
                        STREET_GEOHASH_LEN, request.getSearchRadius(), AddressSchema.getStreetSchemaName()));
            }
        }

        // With no city or postal-code clause, null is returned instead of a query limited only by
        // street names.
        if (CollectionUtils.isEmpty(queryList)) {
            return null;
        } else {

            // The geohash clauses are combined as SHOULD, so any one area suffices, while the
            // group as a whole is required.
            streetQuery.add(QueryUtil.combineQueryTogether(Occur.SHOULD, queryList), Occur.MUST);

        }

        // deduplication
        return this.deduplicateClauses(streetQuery);
    }

    /**
     * Must return the required street clause for the address in the searched languages.
     */
    protected abstract Query buildStreetQuery(StdAddress address, String streetSchemaName,
            List<ACLanguage> searchedLangs) throws QueryBuildFaildException;

    /**
     * Called only when the address has a cross street. A null return is allowed and simply adds no
     * clause.
     */
    protected abstract Query buildXstreetQuery(StdAddress address, String streetSchemaName,
            List<ACLanguage> searchedLangs) throws QueryBuildFaildException;

}
