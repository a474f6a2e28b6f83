/*
 * Builds a Lucene query that matches city records by name prefix, only for CITY requests, against
 * the admin index named by the inherited adminSchemaName. The prefix city query supplies the
 * score. It is wrapped in a FilteredQuery that restricts results to plain or salvage city records
 * and, when known, to the address's country, state and county. Any other request type, a missing
 * city or a QueryBuildFaildException yields null.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.lucene.core.builder.query.CityQueryBuilder;
import com.fenvovel.lucene.core.builder.query.CountryQueryBuilder;
import com.fenvovel.lucene.core.builder.query.CountyQueryBuilder;
import com.fenvovel.lucene.core.builder.query.IndexTypeQueryBuilder;
import com.fenvovel.lucene.core.builder.query.StateQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;

public class AdminPrefixQueryBuilder extends QueryBuilder {

    @Override
    public Query buildQuery(GeoCodingRequest request, GeoCodingContext context) {
        StdAddress address = request.getStdAddress();
        Query query = null;

        // Types other than CITY skip building entirely and return the initial null.
        if (request.getType() == GeoCodingRequest.SearchType.CITY) {
            try {
                query = buildCityQuery(address, context, adminSchemaName);
            } catch (QueryBuildFaildException e) {
                // A build failure is printed and reaches the caller only as a null query.
                e.printStackTrace();
                query = null;
            }
        }
        return query;
    }

    private Query buildCityQuery(StdAddress address, GeoCodingContext context, String adminSchemaName)
            throws QueryBuildFaildException {
        Admin city = address.getCity();
        ACCountry country = address.getCountry();
        NormalizeName state = address.getState();
        Admin county = address.getCounty();
        Query query = null;

        if (city == null) {
            return null;
        }

        // The searched languages come from the context and feed only the prefix query; the filter
        // clauses below do not score.
        query = CityQueryBuilder.buildPrefixQuery(address, context.getSearchedACLanguage(), adminSchemaName);

        // restricts the prefix city match to city records within the given country/state/county
        BooleanQuery operand = new BooleanQuery();
        BooleanQuery typeQuery = new BooleanQuery();
        typeQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_CITY, adminSchemaName),
                BooleanClause.Occur.SHOULD);
        typeQuery.add(
                IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_SALVAGE_CITY, adminSchemaName),
                BooleanClause.Occur.SHOULD);
        operand.add(typeQuery, BooleanClause.Occur.MUST);

        // Each part the address supplies becomes another MUST clause, so the filter narrows with
        // every part present.
        if (country != null) {
            operand.add(CountryQueryBuilder.buildTermQuery(address, adminSchemaName), BooleanClause.Occur.MUST);
        }

        // A blank state body counts as absent and adds no restriction.
        if (null != state && StringUtils.isNotBlank(state.getBody())) {
            operand.add(StateQueryBuilder.buildExactQuery(address, adminSchemaName), BooleanClause.Occur.MUST);
        }

        // County filtering depends on the configuration for this country. Here the county term is
        // built from the address alone, without the language list that the fuzzy builder passes.
        if (null != county && AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_COUNTY.getField())) {
            operand.add(CountyQueryBuilder.buildTermQuery(address), BooleanClause.Occur.MUST);
        }

        return new FilteredQuery(query, new QueryWrapperFilter(operand));
    }

}
