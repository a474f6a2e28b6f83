/*
 * Builds Lucene Boolean queries over the address index for VDE geocoding search. Each protected
 * helper turns one part of the request's standardized address (city, county, state, country,
 * street or cross street) into a query clause. A helper returns null when that part is absent or
 * when its field is disabled for the country in the admin configuration, so callers add only
 * non-null results. buildCityCenterQuery shows the pattern: it requires the city, county, state
 * and country clauses together against the admin-center schema name. The street helpers read the
 * shared searchedLanguage list, so it has to be set before they run.
 */
package com.fenvovel.onboard.search.address.commands.querybuildcommand.vde;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.lucene.core.builder.query.CountryQueryBuilder;
import com.fenvovel.lucene.core.builder.query.CountyQueryBuilder;
import com.fenvovel.lucene.core.builder.query.IndexTypeQueryBuilder;
import com.fenvovel.lucene.core.builder.query.StateQueryBuilder;
import com.fenvovel.lucene.core.builder.query.StreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.VdeFlagQueryBuilder;
import com.fenvovel.lucene.core.builder.query.XStreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.builder.term.PartialTermBuilder;
import com.fenvovel.lucene.core.builder.term.TermBuilder;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.utils.QueryUtil;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.helper.GeocodingConfigHelper;
import com.fenvovel.onboard.search.address.lucene.AddressSearchQuery;
import com.fenvovel.onboard.search.address.commands.querybuilder.IQueryBuilder;
import com.fenvovel.onboard.search.searchers.AbstractSearcher;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Base for VDE search-flow commands. build and buildQuery return null unless a subclass overrides
 * them, and the remaining helpers are composed by subclasses.
 */
public abstract class AbstractVDEQueryCommand extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
        implements IQueryBuilder {

    protected static int NEARBY_GEOHASH_LEN = 4;
    protected static int NEARBY_GEOHASH_LEN_5 = 5;

    public static final float RADIUS = 56.0f;

    /**
     * Languages the street queries are built for. buildStreetPartialQuery adds one alternative per
     * entry, so an empty list gives an empty query and a null list throws NullPointerException in
     * its loop.
     */
    protected List<ACLanguage> searchedLanguage;

    protected AddressSchema geohashFieldName;

    @Override
    public AddressSearchQuery build(GeoCodingRequest request, GeoCodingContext context) {
        return null;
    }

    protected Query buildQuery(GeoCodingRequest request, GeoCodingContext context) {
        return null;
    }

    /**
     * Returns the same admin searcher from the factory whatever the request; the request parameter
     * is not read here.
     */
    protected AbstractSearcher getAdminIndexSearcher(GeoCodingRequest request) {
        return AreaAddressSearcherFactory.getAddressAdminSearcher();
    }

    /**
     * Matches documents whose index type is any adjacent-city type configured for the country and
     * enabled in the admin configuration. Each type is a SHOULD clause, and city and locality also
     * add their salvage variants. For example, enabled types [CITY, LOCALITY] give four SHOULD
     * clauses: CITY, SALVAGE_CITY, LOCALITY and SALVAGE_LOCALITY.
     */
    protected Query buildAdjacentCityTypeQuery(GeoCodingRequest request, String schemaName) throws QueryBuildFaildException {
        ACCountry country = request.getStdAddress().getCountry();
        List<AddressSchema> types = GeocodingConfigHelper.getAdjacentCityQueryTypes(country);

        BooleanQuery allFieldQuery = new BooleanQuery();

        for (AddressSchema type : types) {
            // Types whose field is disabled for this country contribute nothing, so a country with
            // every type disabled ends with no clauses.
            if (!AdminConfigurationHelper.getInstance().isEnable(country, type.getField())) {
                continue;
            }

            allFieldQuery.add(IndexTypeQueryBuilder.buildTermQuery(type, schemaName), BooleanClause.Occur.SHOULD);
            if (type == AddressSchema.STR_TYPE_CITY) {
                allFieldQuery
                        .add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_SALVAGE_CITY, schemaName),
                                BooleanClause.Occur.SHOULD);
            }
            if (type == AddressSchema.STR_TYPE_LOCALITY) {
                allFieldQuery
                        .add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_SALVAGE_LOCALITY, schemaName),
                                BooleanClause.Occur.SHOULD);
            }
        }

        // Null rather than an empty BooleanQuery tells the caller there is nothing to add; an
        // empty Boolean query matches no documents, and added as MUST it would reject everything.
        if (CollectionUtils.isEmpty(allFieldQuery.clauses())) {
            return null;
        }

        return allFieldQuery;
    }

    /**
     * Wraps the VDE flag term query from VdeFlagQueryBuilder as the one required clause of a new
     * Boolean query.
     */
    protected Query buildVdeFlagQuery(String schemaName) throws QueryBuildFaildException {
        BooleanQuery allFieldQuery = new BooleanQuery();
        allFieldQuery.add(VdeFlagQueryBuilder.buildTermQuery(schemaName), BooleanClause.Occur.MUST);

        if (CollectionUtils.isEmpty(allFieldQuery.clauses())) {
            return null;
        }

        return allFieldQuery;
    }

    /**
     * For each enabled VDE city type, a document must match every exact term built from the city
     * name and must also have that index type or its salvage variant. The per-type blocks are
     * ORed, so a match under any one type is enough. Returns null when the address has no city or
     * no type is enabled.
     */
    protected Query buildAdminCityQuery(GeoCodingRequest request, String schemaName) throws QueryBuildFaildException {
        if (null == request.getStdAddress().getCity()) {
            return null;
        }

        ACCountry country = request.getStdAddress().getCountry();
        List<AddressSchema> types = GeocodingConfigHelper.getVDECityQueryTypes(country);

        BooleanQuery allFieldQuery = new BooleanQuery();

        for (AddressSchema type : types) {
            if (!AdminConfigurationHelper.getInstance().isEnable(country, type.getField())) {
                continue;
            }

            // Holds one type's block: the name match and the type match, both MUST.
            BooleanQuery allQuery = new BooleanQuery();

            List<Query> queryList = new ArrayList<>();
            // The exact terms depend on the type's field, so the same city name can give different
            // terms for different types.
            List<Term> terms = TermBuilder.buildExactTerms(type, request.getStdAddress().getCity(), schemaName);
            for (Term term : terms) {
                TermQuery tq = new TermQuery(term);
                queryList.add(tq);
            }

            // All the city terms for this type are joined with MUST, so every term has to match.
            allQuery.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, queryList), BooleanClause.Occur.MUST);

            // The type restriction is an OR of the type and its salvage variant, so a salvage-city
            // document also counts as a city.
            BooleanQuery query = new BooleanQuery();
            query.add(IndexTypeQueryBuilder.buildTermQuery(type, schemaName), BooleanClause.Occur.SHOULD);
            if (type == AddressSchema.STR_TYPE_CITY) {
                query.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_SALVAGE_CITY, schemaName),
                        BooleanClause.Occur.SHOULD);
            }
            if (type == AddressSchema.STR_TYPE_LOCALITY) {
                query.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_SALVAGE_LOCALITY, schemaName),
                        BooleanClause.Occur.SHOULD);
            }

            allQuery.add(query, BooleanClause.Occur.MUST);

            allFieldQuery.add(allQuery, BooleanClause.Occur.SHOULD);
        }

        if (CollectionUtils.isEmpty(allFieldQuery.clauses())) {
            return null;
        }

        return allFieldQuery;
    }

    /**
     * Same name matching as buildAdminCityQuery but without the index-type restriction: only the
     * city name terms for each enabled type, ORed across types. Returns null on a missing city or
     * when no type is enabled.
     */
    protected Query buildStreetCityQuery(GeoCodingContext context, GeoCodingRequest request, String schemaName)
            throws QueryBuildFaildException {
        if (null == request.getStdAddress().getCity()) {
            return null;
        }
        ACCountry country = request.getStdAddress().getCountry();
        List<AddressSchema> types = GeocodingConfigHelper.getVDECityQueryTypes(country);

        BooleanQuery allFieldQuery = new BooleanQuery();

        for (AddressSchema type : types) {
            if (!AdminConfigurationHelper.getInstance().isEnable(country, type.getField())) {
                continue;
            }

            List<Query> queryList = new ArrayList<>();
            List<Term> terms = TermBuilder.buildExactTerms(type, request.getStdAddress().getCity(), schemaName);
            for (Term term : terms) {
                TermQuery tq = new TermQuery(term);
                queryList.add(tq);
            }

            Query query = QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, queryList);
            allFieldQuery.add(query, BooleanClause.Occur.SHOULD);
        }

        if (CollectionUtils.isEmpty(allFieldQuery.clauses())) {
            return null;
        }

        return allFieldQuery;
    }

    /**
     * County clause, added only when the address has a county and the indexed county field is
     * enabled for its country. CountyQueryBuilder receives the whole StdAddress, not just the
     * county.
     */
    protected Query buildCountyQuery(GeoCodingRequest request, String schemaName) throws QueryBuildFaildException {
        if (null == request.getStdAddress().getCounty()) {
            return null;
        }

        ACCountry country = request.getStdAddress().getCountry();

        AddressSchema countyType = AddressSchema.STR_INDEXED_COUNTY;
        if (!AdminConfigurationHelper.getInstance().isEnable(country, countyType.getField())) {
            return null;
        }
        return CountyQueryBuilder.buildExactQuery(request.getStdAddress(), schemaName);
    }

    /**
     * State clause, with the same presence and enable checks as the county clause.
     */
    protected Query buildStateQuery(GeoCodingRequest request, String schemaName) throws QueryBuildFaildException {
        if (null == request.getStdAddress().getState()) {
            return null;
        }

        ACCountry country = request.getStdAddress().getCountry();

        AddressSchema stateType = AddressSchema.STR_INDEXED_STATE;
        if (!AdminConfigurationHelper.getInstance().isEnable(country, stateType.getField())) {
            return null;
        }

        return StateQueryBuilder.buildExactQuery(request.getStdAddress(), schemaName);
    }

    /**
     * Has neither a presence check nor an enable check; buildCityCenterQuery checks the country
     * itself before calling this.
     */
    protected Query buildCountryQuery(GeoCodingRequest request, String schemaName) throws QueryBuildFaildException {
        return CountryQueryBuilder.buildTermQuery(request.getStdAddress(), schemaName);
    }

    /**
     * Requires the exact street match. When a cross street is present it is also required, so an
     * intersection request matches only documents that satisfy both.
     */
    protected Query buildStreetExactQuery(GeoCodingContext context, GeoCodingRequest request, String schemaName)
            throws QueryBuildFaildException {
        StdAddress address = request.getStdAddress();
        if (null == address.getStreet()) {
            return null;
        }

        BooleanQuery allFieldQuery = new BooleanQuery();
        allFieldQuery.add(
                StreetQueryBuilder.buildExactQuery(context, address, searchedLanguage, schemaName),
                BooleanClause.Occur.MUST);
        // Cross-street matching uses the language query, not an exact one, even on this exact
        // path.
        if (null != address.getXstreet()) {
            allFieldQuery.add(
                    XStreetQueryBuilder.buildLanguageQuery(context, address, searchedLanguage, schemaName),
                    BooleanClause.Occur.MUST);
        }

        if (CollectionUtils.isEmpty(allFieldQuery.clauses())) {
            return null;
        }

        return allFieldQuery;
    }

    /**
     * Like buildStreetExactQuery, but the street clause comes from
     * buildLanguageQueryWithoutRealbody. The street clause is always added, so the query returned
     * has at least one clause and needs no empty check.
     */
    protected Query buildStreetBodyQuery(GeoCodingContext context, GeoCodingRequest request, String schemaName)
            throws QueryBuildFaildException {
        StdAddress address = request.getStdAddress();
        if (null == address.getStreet()) {
            return null;
        }

        BooleanQuery allFieldQuery = new BooleanQuery();
        allFieldQuery.add(
                StreetQueryBuilder.buildLanguageQueryWithoutRealbody(context, address, searchedLanguage, schemaName),
                BooleanClause.Occur.MUST);
        if (null != address.getXstreet()) {
            allFieldQuery.add(
                    XStreetQueryBuilder.buildLanguageQuery(context, address, searchedLanguage, schemaName),
                    BooleanClause.Occur.MUST);
        }

        return allFieldQuery;
    }

    /**
     * Matching for partially typed street input. For each searched language, all partial terms
     * built for the street are required, and the languages are ORed. For example, the body "main
     * st" splits into two words, so if PartialTermBuilder returns one term per word, term 0 is
     * exact and term 1 is a prefix, which matches "main street".
     */
    protected Query buildStreetPartialQuery(GeoCodingRequest request, String schemaName) throws QueryBuildFaildException {
        Street street = request.getStdAddress().getStreet();
        if (null == street) {
            return null;
        }

        BooleanQuery allFieldQuery = new BooleanQuery();
        for (ACLanguage language : searchedLanguage) {
                // The body is split on whitespace only to find the position of its last word.
                String[] bodys = StringUtils.split(street.getBody());
                BooleanQuery query = new BooleanQuery();
                List<Term> terms = PartialTermBuilder
                        .buildTerms(AddressSchema.STR_INDEXED_STREET, street, language, schemaName);

                for (int i = 0; i < terms.size(); i++) {
                    // Only the term whose index equals the last word's position becomes a prefix;
                    // every other term is matched exactly.
                    if (i == bodys.length - 1) {
                        // the last body word is matched as a prefix
                        PrefixQuery pq = new PrefixQuery(terms.get(i));
                        query.add(pq, BooleanClause.Occur.MUST);
                    } else {
                        query.add(new TermQuery(terms.get(i)), BooleanClause.Occur.MUST);
                    }
                }

                allFieldQuery.add(query, BooleanClause.Occur.SHOULD);
        }

        return allFieldQuery;
    }

    /**
     * Builds a query for admin-center documents by requiring each part the address has. Parts that
     * are missing or disabled are left out rather than failing the query. If every part is absent,
     * the result is an empty BooleanQuery, not null.
     */
    protected Query buildCityCenterQuery(GeoCodingRequest request) throws QueryBuildFaildException {
        BooleanQuery query = new BooleanQuery();
        // All four clauses use the admin-center schema name, so they are built against that schema
        // and not the caller's.
        String tagName = AddressSchema.getAdminCenterSchemaName();
        Query cityQuery = buildAdminCityQuery(request, tagName);
        if (null != cityQuery) {
            query.add(cityQuery, BooleanClause.Occur.MUST);
        }

        Query countyQuery = buildCountyQuery(request, tagName);
        if (null != countyQuery) {
            query.add(countyQuery, BooleanClause.Occur.MUST);
        }

        Query stateQuery = buildStateQuery(request, tagName);
        if (null != stateQuery) {
            query.add(stateQuery, BooleanClause.Occur.MUST);
        }

        // The country clause is guarded here because buildCountryQuery does not check for a
        // missing country.
        if (null != request.getStdAddress().getCountry()) {
            query.add(buildCountryQuery(request, tagName), BooleanClause.Occur.MUST);
        }

        return query;
    }
}
