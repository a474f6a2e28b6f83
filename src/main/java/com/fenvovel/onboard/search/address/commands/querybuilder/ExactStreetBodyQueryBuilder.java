/*
 * Builds an all-required exact query for the street index from the request's street, city and
 * postal code, and runs it against the street searcher. Each field is added only when its raw
 * request text is non-empty. With no field present the query has no clauses, which Lucene matches
 * against no documents, yet it is still returned rather than null.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.onboard.index.address.datatype.AddressSchema;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.searchers.AbstractSearcher;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class ExactStreetBodyQueryBuilder extends AbstractQueryBuilder {
    // exact match on street body, city and postal code
    @Override
    protected Query buildQuery(GeoCodingRequest request, GeoCodingContext context) {
        BooleanQuery query = new BooleanQuery();

        String schemaName = AddressSchema.getStreetSchemaName();
        if (StringUtils.isNotEmpty(request.getAddress().getStreet())) {
            // The raw request street is matched exactly on the street field, in the language
            // configured as searched for the country.
            query.add(
                    LuceneQueryBuilder.exactBuilder.build(
                            "street",
                            request.getAddress().getStreet(),
                            LanguageConfigHelper.getSearchedLanguage(request.getStdAddress().getCountry()),
                            schemaName), BooleanClause.Occur.MUST);
        }

        if (StringUtils.isNotEmpty(request.getAddress().getCity())) {
            // Presence is tested on the raw request city, but the value matched on the exact city
            // field is the standardized city, lowercased.
            query.add(
                    LuceneQueryBuilder.exactBuilder.build(AddressSchema.STR_INDEXED_CITY_EXACT, request.getStdAddress().getCity().toString()
                            .toLowerCase(), schemaName), BooleanClause.Occur.MUST);
        }

        if (StringUtils.isNotEmpty(request.getAddress().getPostalcode())) {
            // The postal code is trimmed and lowercased before the exact match, so " AB12 " is
            // searched as "ab12".
            query.add(LuceneQueryBuilder.exactBuilder.build("postalcode", request.getAddress().getPostalcode()
                    .trim().toLowerCase(), schemaName), BooleanClause.Occur.MUST);
        }

        return query;
    }

    @Override
    protected AbstractSearcher getIndexSearcher(GeoCodingRequest request) {
        return AddressSearcherFactory.getStreetSearcher();
    }
}
