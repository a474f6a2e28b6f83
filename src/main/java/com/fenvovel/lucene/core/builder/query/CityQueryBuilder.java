/*
 * Builds Lucene queries on the city of a StdAddress. The term, prefix and fuzzy variants pass the
 * indexed city field, the address's city, the languages and the minimal-match value to same-named
 * helpers inherited from AdminQueryBuilder. Those helpers build the clauses and may throw
 * QueryBuildFaildException. buildOriginExactQuery instead targets the exact city field and passes
 * no languages. Each method reads the city from the address, so the address must be non-null.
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
public class CityQueryBuilder extends AdminQueryBuilder {

    private static final AddressSchema cityField = AddressSchema.STR_INDEXED_CITY;

    public static Query buildTermQuery(StdAddress add,
            List<ACLanguage> languages, String minimalMatch)
            throws QueryBuildFaildException {
        return buildExactQuery(cityField, add.getCity(), languages,
                minimalMatch);
    }

    public static Query buildPrefixQuery(StdAddress add,
            List<ACLanguage> languages, String minimalMatch)
            throws QueryBuildFaildException {
        // Resolves to the inherited four-argument overload that takes an AddressSchema, not to
        // this method, so it does not recurse.
        return buildPrefixQuery(cityField, add.getCity(), languages,
                minimalMatch);

    }

    public static Query buildFuzzyQuery(StdAddress add,
            List<ACLanguage> languages, String minimalMatch)
            throws QueryBuildFaildException {
        // Also the inherited AddressSchema overload, not a recursive call.
        return buildFuzzyQuery(cityField, add.getCity(), languages,
                minimalMatch);
    }

    /**
     * origin city exact query
     * 
     * @param address
     * @param minimalMatch
     * @return
     * @throws QueryBuildFaildException
     */
    public static Query buildOriginExactQuery(StdAddress address,
            String minimalMatch) throws QueryBuildFaildException {
        // Calls an inherited overload whose first parameter is an AddressSchema, not the
        // StdAddress buildTermQuery above.
        return buildTermQuery(AddressSchema.STR_INDEXED_CITY_EXACT,
                address.getCity(), minimalMatch);
    }

}
