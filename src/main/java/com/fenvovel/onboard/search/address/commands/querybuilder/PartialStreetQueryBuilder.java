/*
 * Builds a Lucene street lookup for partial-match requests by combining street, city and postcode
 * into one boolean query against the street schema. Each field the request supplies becomes a
 * required clause, so a hit must match every given field. The paired searcher is the street index.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.onboard.index.address.datatype.AddressSchema;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.searchers.AbstractSearcher;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class PartialStreetQueryBuilder extends AbstractQueryBuilder {
    @Override
    protected Query buildQuery(GeoCodingRequest request, GeoCodingContext context) {
        // Other match types get null, which leaves them to a different builder.
        if (request.getMatchType() != OneboxRequest.MatchType.Partial) {
            return null;
        }
        BooleanQuery query = new BooleanQuery();

        String schemaName = AddressSchema.getStreetSchemaName();

        // append street name.
        if (StringUtils.isNotEmpty(request.getAddress().getStreet())) {
            // Street text goes through the partial builder, with the search language chosen from
            // the standardized address's country.
            Query q = LuceneQueryBuilder.partialBuilder.build(
                    "street", request.getAddress().getStreet(),
                    LanguageConfigHelper.getSearchedLanguage(request.getStdAddress().getCountry()),
                    schemaName
            );
            query.add(q, BooleanClause.Occur.MUST);
        }
        // append city label.
        if (StringUtils.isNotEmpty(request.getAddress().getCity())) {
            // The presence test reads the raw address city, but the value comes from the
            // standardized address, lowercased for the exact-match field.
            Query q = LuceneQueryBuilder.exactBuilder.build(
                    AddressSchema.STR_INDEXED_CITY_EXACT,
                    request.getStdAddress().getCity().toString().toLowerCase(),
                    schemaName
            );
            query.add(q, BooleanClause.Occur.MUST);
        }

        // append postcode.
        if (StringUtils.isNotEmpty(request.getAddress().getPostalcode())) {
            // The postcode is trimmed and lowercased, so " AB1 " is matched as "ab1".
            Query q = LuceneQueryBuilder.exactBuilder.build(
                    "postalcode",
                    request.getAddress().getPostalcode().trim().toLowerCase(),
                    schemaName
            );
            query.add(q, BooleanClause.Occur.MUST);
        }

        // When none of the three fields is set, the query is returned with no clauses.
        return query;
    }

    @Override
    protected AbstractSearcher getIndexSearcher(GeoCodingRequest request) {
        return AddressSearcherFactory.getStreetSearcher();
    }
}
