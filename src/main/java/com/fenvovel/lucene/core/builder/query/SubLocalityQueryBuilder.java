/*
 * Builds exact, prefix and fuzzy Lucene queries over the indexed sub-locality field from a
 * standardized address's sub-locality. Each method hands the field, the value, the caller's
 * language list and the analyzer postfix to the shared admin-level builders.
 */
package com.fenvovel.lucene.core.builder.query;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import java.util.List;

import org.apache.lucene.search.Query;

public class SubLocalityQueryBuilder extends AdminQueryBuilder {
    /**
     * The one schema field that all three builders target.
     */
    private final static AddressSchema subLocalityField = AddressSchema.STR_INDEXED_SUB_LOCALITY;

    public static Query buildTermQuery(StdAddress stdQuery, List<ACLanguage> validLangs, String postfix) throws QueryBuildFaildException {
        // Uses the inherited exact-match builder, and any QueryBuildFaildException it throws
        // reaches the caller unchanged.
        return buildExactQuery(subLocalityField, stdQuery.getSubLocality(), validLangs, postfix);
    }

    public static Query buildPrefixQuery(StdAddress stdQuery, List<ACLanguage> validLangs, String postfix) throws QueryBuildFaildException {
        return AdminQueryBuilder.buildPrefixQuery(subLocalityField, stdQuery.getSubLocality(), validLangs, postfix);
    }

    public static Query buildFuzzyQuery(StdAddress stdQuery, List<ACLanguage> validLangs, String postfix) throws QueryBuildFaildException {
        return AdminQueryBuilder.buildFuzzyQuery(subLocalityField, stdQuery.getSubLocality(), validLangs, postfix);
    }

}
