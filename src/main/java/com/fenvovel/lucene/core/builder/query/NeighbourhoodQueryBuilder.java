/*
 * Builds Lucene queries on the neighbourhood of a StdAddress. The term, prefix and fuzzy variants
 * pass the indexed neighbourhood field, the address's neighbourhood, the languages and the
 * minimal-match value to same-named overloads inherited from AdminQueryBuilder. Those overloads
 * build the clauses and may throw QueryBuildFaildException. Each method reads the neighbourhood
 * from the address, so the address must be non-null.
 */
package com.fenvovel.lucene.core.builder.query;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import java.util.List;

import org.apache.lucene.search.Query;

/**
 * 
 * @category admin query builder
 * 
 */
public class NeighbourhoodQueryBuilder extends AdminQueryBuilder {

    private static final AddressSchema neighbourhoodField = AddressSchema.STR_INDEXED_NEIGHBOURHOOD;

    public static Query buildTermQuery(StdAddress address,
            List<ACLanguage> languages, String minimalMatch)
            throws QueryBuildFaildException {
        return buildExactQuery(neighbourhoodField, address.getNeighbourhood(),
                languages, minimalMatch);
    }

    public static Query buildPrefixQuery(StdAddress address,
            List<ACLanguage> languages, String minimalMatch)
            throws QueryBuildFaildException {

        // Calls the inherited four-argument overload whose first parameter is an AddressSchema, so
        // this does not recurse.
        return buildPrefixQuery(neighbourhoodField,
                address.getNeighbourhood(), languages, minimalMatch);
    }

    public static Query buildFuzzyQuery(StdAddress address,
            List<ACLanguage> languages, String minimalMatch)
            throws QueryBuildFaildException {
        // Likewise resolves to the inherited AddressSchema overload.
        return buildFuzzyQuery(neighbourhoodField, address.getNeighbourhood(),
                languages, minimalMatch);
    }

}
