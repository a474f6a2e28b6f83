/*
 * Builds an all-required exact query on the street index and runs it against the street searcher.
 * It matches the standardized street and city on their exact fields, plus the postal code. Unlike
 * the street-body builder, it matches the whole standardized street string rather than the raw
 * street text.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.onboard.index.address.datatype.AddressSchema;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.searchers.AbstractSearcher;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class ExactStreetQueryBuilder extends AbstractQueryBuilder {
    // exact match on full street, city and postal code
    @Override
    protected Query buildQuery(GeoCodingRequest request, GeoCodingContext context) {
        String schemaName = AddressSchema.getStreetSchemaName();
        BooleanQuery query = new BooleanQuery();
        if (StringUtils.isNotEmpty(request.getAddress().getStreet())) {
            // The raw request street decides whether the clause is added; the value matched is the
            // standardized street, turned into a string and lowercased.
            query.add(
                    LuceneQueryBuilder.exactBuilder.build(AddressSchema.STR_INDEXED_STREET_EXACT, request.getStdAddress().getStreet()
                            .toString().toLowerCase(), schemaName), BooleanClause.Occur.MUST);
        }

        if (StringUtils.isNotEmpty(request.getAddress().getCity())) {
            // City works the same way: presence comes from the raw text, and the value from the
            // lowercased standardized city.
            query.add(
                    LuceneQueryBuilder.exactBuilder.build(AddressSchema.STR_INDEXED_CITY_EXACT, request.getStdAddress().getCity()
                            .toString().toLowerCase(), schemaName), BooleanClause.Occur.MUST);
        }

        if (StringUtils.isNotEmpty(request.getAddress().getPostalcode())) {
            // The postal code is trimmed and lowercased before the exact match.
            query.add(LuceneQueryBuilder.exactBuilder.build("postalcode", request.getAddress().getPostalcode()
                    .trim().toLowerCase(), schemaName), BooleanClause.Occur.MUST);
        }

        // If no field was present, the returned query has no clauses and matches no documents.
        return query;
    }

    @Override
    protected AbstractSearcher getIndexSearcher(GeoCodingRequest request) {
        return AddressSearcherFactory.getStreetSearcher();
    }
}
