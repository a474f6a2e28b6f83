/*
 * Narrows the parent exact street builder for detect. The query has the parent's street sub-query
 * as its only required clause, with no cross-street, postal or admin parts, and is null when that
 * sub-query is null or has empty text.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

/**
 * Description : street builder for detect
 *
 */
public class StreetDetectExactQueryBuilder extends StreetExactQueryBuilder {

    @Override
    public Query buildQuery(GeoCodingRequest request, GeoCodingContext context) throws QueryBuildFaildException {
        StdAddress address = request.getStdAddress();
        String schemaName = AddressSchema.getStreetSchemaName();        
        List<ACLanguage> languages = context.getSearchedACLanguage();
        BooleanQuery boolQuery = new BooleanQuery();
        // build street
        Query streetQuery = buildStreetQuery(address, schemaName, languages);
        // The empty-text check keeps a boolean query with no clauses from being added as the only
        // required clause.
        if (streetQuery != null && !StringUtils.isEmpty(streetQuery.toString())) {
            boolQuery.add(streetQuery, Occur.MUST);
        } else {
            return null;
        }        
        
        // deduplicate boolean query
        return deduplicateClauses(boolQuery);
    }
    
}
