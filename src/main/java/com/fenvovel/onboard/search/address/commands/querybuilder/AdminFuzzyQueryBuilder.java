/*
 * Builds Lucene queries against the admin index named by the inherited adminSchemaName. CITY
 * requests get a fuzzy city-name query, and ZIP requests get exact-term city or locality
 * alternatives. buildQuery picks the path from the request type. Each path reads parts of the
 * request's StdAddress and the languages searched from the context, builds a scoring query, and
 * wraps it in a FilteredQuery whose filter narrows by country and state, and in the city path also
 * by record type and county. Null means no query was built, whether from an unhandled type,
 * missing address parts or a QueryBuildFaildException.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.lucene.core.builder.query.CityQueryBuilder;
import com.fenvovel.lucene.core.builder.query.CountryQueryBuilder;
import com.fenvovel.lucene.core.builder.query.CountyQueryBuilder;
import com.fenvovel.lucene.core.builder.query.IndexTypeQueryBuilder;
import com.fenvovel.lucene.core.builder.query.LocalityQueryBuilder;
import com.fenvovel.lucene.core.builder.query.StateQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;

public class AdminFuzzyQueryBuilder extends QueryBuilder {

    /**
     * Only CITY and ZIP requests produce a query, and every other type yields null. A
     * QueryBuildFaildException from either path is printed and also turned into null, so callers
     * see no exception and cannot tell a failure from an unhandled type.
     */
    @Override
    public Query buildQuery(GeoCodingRequest request, GeoCodingContext context) {
        StdAddress address = request.getStdAddress();
        Query query;
        try {
            switch (request.getType()) {
            case CITY: {
                query = buildCityQuery(address, context, adminSchemaName);
                break;
            }
            case ZIP: {
                query = buildZipQuery(address, context, adminSchemaName);
                break;
            }
            default: {
                query = null;
                break;
            }
            }
        } catch (QueryBuildFaildException e) {
            e.printStackTrace();
            query = null;
        }
        return query;
    }

    /**
     * Returns null when the address has no city; otherwise it returns the fuzzy city query
     * filtered as built below. The filter never ends up empty, because the record-type clause is
     * always added.
     */
    private Query buildCityQuery(StdAddress address, GeoCodingContext context, String adminSchemaName)
            throws QueryBuildFaildException {

        Admin city = address.getCity();
        ACCountry country = address.getCountry();
        NormalizeName state = address.getState();
        Admin county = address.getCounty();

        List<ACLanguage> filedsLanguage = context.getSearchedACLanguage();
        Query query = null;

        if (city == null) {
            return null;
        }

        // Scoring comes only from this fuzzy query; the filter clauses below restrict which
        // documents may match but add nothing to the score.
        query = CityQueryBuilder.buildFuzzyQuery(address, filedsLanguage, adminSchemaName);

        // restricts the fuzzy city match to city records within the given country/state/county
        BooleanQuery filterQuery = new BooleanQuery();
        BooleanQuery typeQuery = new BooleanQuery();

        // Both SHOULD clauses sit inside one MUST group, so a record passes if it is of either
        // city type, plain or salvage.
        typeQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_CITY, adminSchemaName),
                BooleanClause.Occur.SHOULD);
        typeQuery.add(
                IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_SALVAGE_CITY, adminSchemaName),
                BooleanClause.Occur.SHOULD);
        filterQuery.add(typeQuery, BooleanClause.Occur.MUST);

        if (country != null) {
            filterQuery.add(CountryQueryBuilder.buildTermQuery(address, adminSchemaName),
                    BooleanClause.Occur.MUST);
        }

        // A state whose body is blank is treated like a missing one and adds no constraint.
        if (null != state && StringUtils.isNotBlank(state.getBody())) {
            filterQuery.add(StateQueryBuilder.buildExactQuery(address, adminSchemaName),
                    BooleanClause.Occur.MUST);
        }

        // The county constraint applies only when the configuration enables county indexing for
        // this country; otherwise a county on the address is ignored.
        if (null != county && AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_COUNTY.getField())) {
            filterQuery.add(CountyQueryBuilder.buildTermQuery(address, filedsLanguage, adminSchemaName),
                    BooleanClause.Occur.MUST);
        }

        return new FilteredQuery(query, new QueryWrapperFilter(filterQuery));
    }

    /**
     * For ZIP requests, builds a disjunction of up to two alternatives, a city match and a
     * locality match, each added only if that admin level is indexed for the address's country.
     * For example, with city and locality both set and both levels enabled, a record matches by
     * being a city-type record with the city term or a locality-type record with the locality
     * term; with only locality enabled, just the second alternative exists.
     */
    private Query buildZipQuery(StdAddress address, GeoCodingContext context, String adminSchemaName)
            throws QueryBuildFaildException {
        Admin city = address.getCity();
        Admin locality = address.getLocality();
        ACCountry country = address.getCountry();
        NormalizeName state = address.getState();
        List<ACLanguage> filedsLanguage = context.getSearchedACLanguage();

        BooleanQuery query = new BooleanQuery();
        BooleanQuery queryPart = null;
        BooleanQuery typeQuery = null;

        if ((city != null)
                && (AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_CITY.getField()))) {
            // queryPart and typeQuery are given new objects in each block, so the city and
            // locality alternatives never share clauses.
            queryPart = new BooleanQuery();
            queryPart.add(CityQueryBuilder.buildTermQuery(address, filedsLanguage, adminSchemaName),
                    BooleanClause.Occur.MUST);
            typeQuery = new BooleanQuery();
            typeQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_CITY, adminSchemaName),
                    BooleanClause.Occur.SHOULD);
            typeQuery.add(
                    IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_SALVAGE_CITY, adminSchemaName),
                    BooleanClause.Occur.SHOULD);
            queryPart.add(typeQuery, BooleanClause.Occur.MUST);
            query.add(queryPart, BooleanClause.Occur.SHOULD);
        }

        if (locality != null
                && (AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_LOCALITY.getField()))) {
            queryPart = new BooleanQuery();
            queryPart.add(LocalityQueryBuilder.buildTermQuery(address, filedsLanguage, adminSchemaName),
                    BooleanClause.Occur.MUST);
            typeQuery = new BooleanQuery();
            typeQuery.add(
                    IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_LOCALITY, adminSchemaName),
                    BooleanClause.Occur.SHOULD);
            typeQuery.add(
                    IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_SALVAGE_LOCALITY,
                            adminSchemaName), BooleanClause.Occur.SHOULD);
            queryPart.add(typeQuery, BooleanClause.Occur.MUST);
            query.add(queryPart, BooleanClause.Occur.SHOULD);
        }

        // neither city nor locality could be queried
        if (query.getClauses() == null || query.getClauses().length < 1) {
            return null;
        }

        // Unlike the city path, this filter has no record-type clause, because the type
        // restriction lives inside each alternative instead.
        BooleanQuery filterQuery = new BooleanQuery();
        if (country != null) {
            filterQuery.add(CountryQueryBuilder.buildTermQuery(address, adminSchemaName),
                    BooleanClause.Occur.MUST);
        }

        if (null != state && StringUtils.isNotBlank(state.getBody())) {
            filterQuery.add(StateQueryBuilder.buildExactQuery(address, adminSchemaName),
                    BooleanClause.Occur.MUST);
        }

        return new FilteredQuery(query, new QueryWrapperFilter(filterQuery));
    }

}
