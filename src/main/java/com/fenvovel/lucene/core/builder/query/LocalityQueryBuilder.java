/*
 * Builds Lucene queries that match the locality of a normalized address, in exact, prefix and
 * fuzzy variants, by passing the address's locality, the supported languages and the default
 * language to static helpers inherited from the superclass chain.
 */
package com.fenvovel.lucene.core.builder.query;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import java.util.List;

import org.apache.lucene.search.Query;

/**
 * Build query for locality
 *
 */
public class LocalityQueryBuilder extends AdminQueryBuilder
{
    /**
     * Every builder in this class targets this one schema field, so the three public methods
     * differ only in which inherited helper decides the match style.
     */
    private static final AddressSchema localityField = AddressSchema.STR_INDEXED_LOCALITY;

    public static Query buildTermQuery(StdAddress normalizeAddress, List<ACLanguage> supportLanguages,
            String defaultLanguage) throws QueryBuildFaildException
    {
        return buildExactQuery(localityField, normalizeAddress.getLocality(), supportLanguages, defaultLanguage);
    }

    public static Query buildPrefixQuery(StdAddress normalizeAddress, List<ACLanguage> supportLanguages,
            String defaultLanguage) throws QueryBuildFaildException
    {
        return buildPrefixQuery(localityField, normalizeAddress.getLocality(), supportLanguages, defaultLanguage);
    }

    public static Query buildFuzzyQuery(StdAddress normalizeAddress, List<ACLanguage> supportLanguages,
            String defaultLanguage) throws QueryBuildFaildException
    {
        return buildFuzzyQuery(localityField, normalizeAddress.getLocality(), supportLanguages, defaultLanguage);
    }
}
