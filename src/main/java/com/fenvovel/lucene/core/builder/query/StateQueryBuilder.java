/*
 * Builds the exact-match query for the state of a normalized address by passing the state name,
 * the state-exact schema field and the default language to an inherited term-query helper.
 */
package com.fenvovel.lucene.core.builder.query;

import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import org.apache.lucene.search.Query;

/**
 * Build query for state name
 *
 */
public class StateQueryBuilder extends AdminQueryBuilder
{
    private static final AddressSchema stateExactField = AddressSchema.STR_INDEXED_STATE_EXACT;

    public static Query buildExactQuery(StdAddress normalizeAddress, String defaultLanguage)
            throws QueryBuildFaildException
    {
        return buildTermQuery(stateExactField, normalizeAddress.getState(),defaultLanguage);
    }
}
