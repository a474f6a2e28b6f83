/*
 * Searches the admin index for entries of the type that AdminConfigurationHelper.getLowerLevel
 * gives for the request's type and country. Each admin level from country down to locality becomes
 * a required exact clause when the request fills it in and the country enables it. A final
 * required clause fixes the result type. The query runs against the admin searcher and is never
 * null.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.index.address.datatype.AddressSchema;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.searchers.AbstractSearcher;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class LowerLevelQueryBuilder extends AbstractQueryBuilder {

    public LowerLevelQueryBuilder() {
    }

    public LowerLevelQueryBuilder(LuceneQueryBuilder streetBuilder, LuceneQueryBuilder stateBuilder) {
    }

    @Override
    protected Query buildQuery(GeoCodingRequest request, GeoCodingContext context) {
        BooleanQuery query = new BooleanQuery();
        ACCountry country = request.getStdAddress().getCountry();
        String schemaName = AddressSchema.getAdminSchemaName();
        LanguageConfigHelper.getSearchedLanguage(country);
        // The request type name is mapped, per country, to the type that is searched for; this
        // value goes into the final type clause.
        String lowerLevelType = AdminConfigurationHelper.getInstance().getLowerLevel(country, request.getType().name());
        // Each level is checked twice: the raw request field must be non-blank, and the level must
        // be enabled for the country in configuration.
        if (StringUtils.isNotBlank(request.getAddress().getCountry())
                && AdminConfigurationHelper.getInstance().isEnable(country, "country")) {
            // The country is matched by its ISO two-letter name in lowercase.
            query.add(LuceneQueryBuilder.exactBuilder.build("country", country.getIso2Name().toLowerCase(),
                    schemaName), BooleanClause.Occur.MUST);
        }

        if (StringUtils.isNotBlank(request.getAddress().getState())
                && AdminConfigurationHelper.getInstance().isEnable(country, "state")) {
            // Presence is tested on the raw request state, but the value comes from the
            // standardized address and goes through the exact state helper.
            query.add(LuceneQueryHelper.buildExactStateQuery(request.getStdAddress().getState().getBody(), schemaName),
                    BooleanClause.Occur.MUST);
        }

        if (StringUtils.isNotBlank(request.getAddress().getCounty())
                && AdminConfigurationHelper.getInstance().isEnable(country, "county")) {
            // County, city and locality are matched on their exact fields using the raw request
            // text as given, without lowercasing.
            query.add(LuceneQueryBuilder.exactBuilder.build(AddressSchema.STR_INDEXED_COUNTY_EXACT, request.getAddress().getCounty(),
                    schemaName), BooleanClause.Occur.MUST);
        }

        if (StringUtils.isNotBlank(request.getAddress().getCity())
                && AdminConfigurationHelper.getInstance().isEnable(country, "city")) {
            query.add(LuceneQueryBuilder.exactBuilder.build(AddressSchema.STR_INDEXED_CITY_EXACT, request.getAddress().getCity(),
                    schemaName), BooleanClause.Occur.MUST);
        }

        if (StringUtils.isNotBlank(request.getAddress().getLocality())
                && AdminConfigurationHelper.getInstance().isEnable(country, "locality")) {
            query.add(LuceneQueryBuilder.exactBuilder.build(AddressSchema.STR_INDEXED_LOCALITY_EXACT, request.getAddress().getLocality(),
                    schemaName), BooleanClause.Occur.MUST);
        }

        // This clause is always added, so even with no admin filters the query returns only
        // entries of the configured type.
        query.add(LuceneQueryBuilder.exactBuilder.build("type", lowerLevelType, schemaName), BooleanClause.Occur.MUST);
        return query;
    }

    @Override
    protected AbstractSearcher getIndexSearcher(GeoCodingRequest request) {
        return AddressSearcherFactory.getAddressAdminSearcher();
    }
}
