/*
 * Base for the VDE query commands in the geocoding search flow: its helpers turn the request's
 * standardized address into Lucene boolean queries over either the admin index or a street index.
 * Subclasses set the shared fields searchedLanguage and geohashFieldName in doExecute before
 * calling the street helpers, because those helpers iterate searchedLanguage. Most helpers return
 * null when the address part they need is absent or no type is enabled, so callers must null-check
 * before adding the result to a larger query. buildCityCenterQuery joins the admin city, state and
 * country clauses, all as MUST, to locate a city's center.
 */
package com.fenvovel.onboard.search.address.commands.querybuildcommand.vde;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.lucene.core.builder.query.CountryQueryBuilder;
import com.fenvovel.lucene.core.builder.query.IndexTypeQueryBuilder;
import com.fenvovel.lucene.core.builder.query.StreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.XStreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.builder.term.AdminTermBuilder;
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
import com.fenvovel.onboard.search.searchers.AbstractSearcher;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;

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

public abstract class AbstractVDEQueryCommand
        extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{

    /**
     * Geohash prefix length used by AdjacentCityVDECommand for the center cell, its adjacent cells
     * and the radius bands; it is static and not final, so a change here affects every subclass.
     */
    protected
    static int NEARBY_GEOHASH_LEN = 4;

    protected
    static int NEARBY_GEOHASH_LEN_5 = 5;

    /**
     * Languages the street builders iterate; each subclass fills it from the context's searched
     * languages at the start of doExecute, so calling a street helper before that fails or uses a
     * previous request's languages.
     */
    protected
    List<ACLanguage> searchedLanguage;

    /**
     * Set by each subclass's doExecute to either the admin geohash field or the street geohash
     * field.
     */
    protected
    AddressSchema geohashFieldName;

    /**
     * Outer limit of the banded geohash search; AdjacentCityVDECommand splits it into RANGE_TIME
     * equal bands (56 / 3 ≈ 18.67 each).
     */
    public
    static final float RADIUS = 56f;

    public
    AddressSearchQuery build(GeoCodingRequest request, GeoCodingContext context)
    {
        return null;
    }

    protected
    Query buildQuery(GeoCodingRequest request, GeoCodingContext context)
    {
        return null;
    }

    /**
     * Always returns the factory's admin searcher; the request is not consulted.
     */
    protected
    AbstractSearcher getAdminIndexSearcher(GeoCodingRequest request)
    {
        return AddressSearcherFactory.getAddressAdminSearcher();
    }

    /**
     * Builds an OR of index-type term queries, one per city type configured for the country and
     * enabled in admin configuration. Because every clause is SHOULD, a document matches if its
     * type is any one of them. Example: types [CITY, LOCALITY] both enabled give four clauses:
     * CITY, SALVAGE_CITY, LOCALITY, SALVAGE_LOCALITY.
     */
    protected
    Query buildCityTypeQuery(GeoCodingRequest request, String indexName) throws QueryBuildFaildException
    {
        ACCountry country = request.getStdAddress().getCountry();
        List<AddressSchema> cityIndexTypes = GeocodingConfigHelper.getVDECityQueryTypes(country);
        BooleanQuery bq = new BooleanQuery();
        for (AddressSchema cityIndexType : cityIndexTypes)
        {
            // Disabled types contribute no clause, so the query only names types the admin
            // configuration has switched on for this country.
            if (!AdminConfigurationHelper.isEnable(country, cityIndexType.getField()))
            {
                continue;
            }
            Query termQuery = IndexTypeQueryBuilder.buildTermQuery(cityIndexType, indexName);
            //满足一个条件就可以
            bq.add(termQuery, BooleanClause.Occur.SHOULD);
            // Salvage city entries are accepted wherever plain city entries are, and likewise for
            // locality below.
            if (cityIndexType == AddressSchema.STR_TYPE_CITY)
            {
                termQuery = IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_SALVAGE_CITY, indexName);
                bq.add(termQuery, BooleanClause.Occur.SHOULD);
            }
            if (cityIndexType == AddressSchema.STR_TYPE_LOCALITY)
            {
                termQuery = IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_SALVAGE_LOCALITY, indexName);
                bq.add(termQuery, BooleanClause.Occur.SHOULD);
            }
        }
        // If no configured type was enabled the query would have no clauses, so null is returned
        // instead.
        if (CollectionUtils.isEmpty(bq.clauses()))
        {
            return null;
        }
        return bq;
    }

    /**
     * For each enabled city type builds a sub-query requiring both all exact city-name terms and
     * the matching index type, then ORs the sub-queries. A document thus matches only if its name
     * and its type agree within the same city type. Returns null when the address has no city or
     * no type is enabled.
     */
    protected
    Query buildAdminCityQuery(GeoCodingRequest request, String indexName) throws QueryBuildFaildException
    {
        if (null == request.getStdAddress().getCity())
        {
            return null;
        }
        ACCountry country = request.getStdAddress().getCountry();
        List<AddressSchema> cityIndexTypes = GeocodingConfigHelper.getVDECityQueryTypes(country);
        BooleanQuery bq = new BooleanQuery();
        for (AddressSchema cityIndexType : cityIndexTypes)
        {
            if (!AdminConfigurationHelper.isEnable(country, cityIndexType.getField()))
            {
                continue;
            }

            BooleanQuery subQuery = new BooleanQuery();

            List<Query> cityQuerys = new ArrayList<Query>();
            List<Term> cityTerms = TermBuilder.buildExactTerms(cityIndexType, request.getStdAddress().getCity(),
                                                               indexName);
            for (Term term : cityTerms)
            {
                cityQuerys.add(new TermQuery(term));
            }
            // MUST across the exact terms means every term produced for the city name has to be
            // present.
            Query cityExactTermQuery = QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, cityQuerys);

            subQuery.add(cityExactTermQuery, BooleanClause.Occur.MUST);
            Query indexQuery;
            // For the CITY type the type check is itself an OR of city and salvage city; other
            // types check only their own type.
            if (cityIndexType == AddressSchema.STR_TYPE_CITY)
            {
                BooleanQuery indexQueryBuilder = new BooleanQuery();
                indexQueryBuilder
                        .add(IndexTypeQueryBuilder.buildTermQuery(cityIndexType, indexName), BooleanClause.Occur.SHOULD);
                indexQueryBuilder.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_SALVAGE_CITY, indexName), BooleanClause.Occur.SHOULD);
                indexQuery = indexQueryBuilder;
            } else
            {
                indexQuery = IndexTypeQueryBuilder.buildTermQuery(cityIndexType, indexName);
            }
            subQuery.add(indexQuery, BooleanClause.Occur.MUST);
            bq.add(subQuery, BooleanClause.Occur.SHOULD);
        }
        if (CollectionUtils.isEmpty(bq.clauses()))
        {
            return null;
        }
        return bq;
    }

    /**
     * Same exact city-name matching as buildAdminCityQuery but with no index-type restriction, for
     * use against a street index; each enabled type's exact terms form one SHOULD alternative.
     */
    protected
    Query buildStreetCityQuery(GeoCodingContext context, GeoCodingRequest request, String indexName) throws QueryBuildFaildException
    {
        if (null == request.getStdAddress().getCity())
        {
            return null;
        }
        ACCountry country = request.getStdAddress().getCountry();
        List<AddressSchema> cityIndexTypes = GeocodingConfigHelper.getVDECityQueryTypes(country);

        BooleanQuery bq = new BooleanQuery();
        for (AddressSchema cityIndexType : cityIndexTypes)
        {
            if (!AdminConfigurationHelper.isEnable(country, cityIndexType.getField()))
            {
                continue;
            }
            List<Query> cityQuerys = new ArrayList<Query>();
            List<Term> cityTerms = TermBuilder.buildExactTerms(cityIndexType, request.getStdAddress().getCity(),
                                                               indexName);
            for (Term term : cityTerms)
            {
                cityQuerys.add(new TermQuery(term));
            }
            Query cityExactTermQuery = QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, cityQuerys);
            bq.add(cityExactTermQuery, BooleanClause.Occur.SHOULD);

        }
        if (CollectionUtils.isEmpty(bq.clauses()))
        {
            return null;
        }
        return bq;
    }

    /**
     * Chooses which field carries the request's state text. If the state field is enabled and the
     * country is not New Zealand, exact terms go on the state field. Otherwise, for Colombia or
     * Romania, the state text is matched against the county field. In all other cases null is
     * returned. Because the first test wins, Colombia or Romania with state enabled use the state
     * field.
     */
    protected
    Query buildStateQuery(GeoCodingRequest request, String indexName)
    {
        ACCountry country = request.getStdAddress().getCountry();
        if (null == request.getStdAddress().getState())
        {
            return null;
        }

        if (AdminConfigurationHelper.isEnable(country, AddressSchema.STR_TYPE_STATE.getField()) &&
                    ACCountry.NEW_ZEALAND != country)
        {
            List<Query> stateQuerys = new ArrayList<Query>();
            List<Term> stateExactTerms = AdminTermBuilder
                    .buildExactTerms(AddressSchema.STR_INDEXED_STATE_EXACT, request.getStdAddress().getState(),
                                     indexName);
            for (Term term : stateExactTerms)
            {
                stateQuerys.add(new TermQuery(term));
            }
            // All exact state terms are required together.
            Query stateExactTermQuery = QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, stateQuerys);
            return stateExactTermQuery;
        } else if (country == ACCountry.COLOMBIA ||
                           country == ACCountry.ROMANIA) // deal with Romania&Colombia: countyName looked as state
        {
            List<Query> stateQuerys = new ArrayList<Query>();
            List<Term> stateExactTerms = AdminTermBuilder
                    .buildExactTerms(AddressSchema.STR_INDEXED_COUNTY_EXACT, request.getStdAddress().getState(),
                                     indexName);
            for (Term term : stateExactTerms)
            {
                stateQuerys.add(new TermQuery(term));
            }
            Query stateExactTermQuery = QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, stateQuerys);
            return stateExactTermQuery;
        } else
        {
            return null;
        }
    }

    /**
     * Delegates to CountryQueryBuilder; buildCityCenterQuery calls this only when the address has
     * a country.
     */
    protected
    Query buildCountryQuery(GeoCodingRequest request, String indexName) throws QueryBuildFaildException
    {
        Query countryExactQuery = CountryQueryBuilder.buildTermQuery(request.getStdAddress(), indexName);
        return countryExactQuery;
    }

    /**
     * Requires the exact street-name query and, when a cross street is present, also the
     * cross-street language query. Returns null only when there is no street.
     */
    protected
    Query buildStreetExactQuery(GeoCodingContext context, GeoCodingRequest request, String indexName) throws QueryBuildFaildException
    {
        StdAddress input = request.getStdAddress();
        if (null == input.getStreet())
        {
            return null;
        }

        BooleanQuery bq = new BooleanQuery();
        Query exactNameQuery = StreetQueryBuilder
                .buildExactQuery(context, input, searchedLanguage, indexName);
        bq.add(exactNameQuery, BooleanClause.Occur.MUST);
        if (null != input.getXstreet())
        {

            Query exactXnameQuery = XStreetQueryBuilder
                    .buildLanguageQuery(context, input, searchedLanguage, indexName);
            bq.add(exactXnameQuery, BooleanClause.Occur.MUST);
        }
        if (CollectionUtils.isEmpty(bq.clauses()))
        {
            return null;
        }
        return bq;
    }

    /**
     * Like buildStreetExactQuery but uses the street body query without the real-body part, giving
     * a looser match; returns the query even when only the street clause was added.
     */
    protected
    Query buildStreetBodyQuery(GeoCodingContext context, GeoCodingRequest request, String indexName) throws QueryBuildFaildException
    {
        StdAddress input = request.getStdAddress();
        if (null == input.getStreet())
        {
            return null;
        }

        BooleanQuery bq = new BooleanQuery();
        Query bodyQuery = StreetQueryBuilder
                .buildLanguageQueryWithoutRealbody(context, input, searchedLanguage, indexName);
        bq.add(bodyQuery, BooleanClause.Occur.MUST);
        if (null != input.getXstreet())
        {
            Query xBodyQuery = XStreetQueryBuilder
                    .buildLanguageQuery(context, input, searchedLanguage, indexName);
            bq.add(xBodyQuery, BooleanClause.Occur.MUST);
        }
        return bq;
    }

    /**
     * For each searched language, builds partial street-name terms and requires all of them, then
     * ORs the per-language queries. The term whose position equals the last whitespace token of
     * the street body becomes a prefix query and the rest stay exact. Example: body "main st"
     * splits into 2 tokens, so term 0 is exact and term 1 matches by prefix, letting "main s"
     * match "main st".
     */
    protected
    Query buildStreetPartialQuery(GeoCodingRequest request, String indexName) throws QueryBuildFaildException
    {
        Street street = request.getStdAddress().getStreet();
        if (null == street)
        {
            return null;
        }
        BooleanQuery bq = new BooleanQuery();
        //street partial index build name partial
        for (ACLanguage lang : searchedLanguage)
        {
            String[] streetTerms = StringUtils.split(street.getBody());
            BooleanQuery langStreetPartialQuery = new BooleanQuery();
            List<Term> streetBodyTerms = PartialTermBuilder
                    .buildTerms(AddressSchema.STR_INDEXED_STREET, street, lang, indexName);
            for (int i = 0; i < streetBodyTerms.size(); i++)
            {
                // The prefix position comes from the token count of the body, not from the size of
                // the term list, so the two counts should line up.
                if (i == streetTerms.length - 1)
                {
                    langStreetPartialQuery.add(new PrefixQuery(streetBodyTerms.get(i)), BooleanClause.Occur.MUST);
                } else
                {
                    langStreetPartialQuery.add(new TermQuery(streetBodyTerms.get(i)), BooleanClause.Occur.MUST);
                }

            }

            bq.add(langStreetPartialQuery, BooleanClause.Occur.SHOULD);
        }
        return bq;
    }

    /**
     * Always targets the admin index, whatever index the caller uses; city, state and country are
     * each required only when present. With none of them present the returned query has no
     * clauses.
     */
    protected
    Query buildCityCenterQuery(GeoCodingRequest request) throws QueryBuildFaildException
    {
        BooleanQuery bq = new BooleanQuery();
        String indexName = AddressSchema.getAdminSchemaName();
        Query adminCityQuery = buildAdminCityQuery(request, indexName);
        if (null != adminCityQuery)
        {
            bq.add(adminCityQuery, BooleanClause.Occur.MUST);
        }
        Query adminStateQuery = buildStateQuery(request, indexName);
        if (null != adminStateQuery)
        {
            bq.add(adminStateQuery, BooleanClause.Occur.MUST);
        }
        if (null != request.getStdAddress().getCountry())
        {
            Query adminCountryQuery = buildCountryQuery(request, indexName);
            bq.add(adminCountryQuery, BooleanClause.Occur.MUST);
        }
        return bq;
    }
}
