/*
 * Supplies gram-based street and cross-street queries for a street search through
 * AbstractStreetQueryBuilder hooks, passing the searched language list through to the gram
 * builders. The postal code uses a prefix query over the original body.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.lucene.core.builder.query.PostalCodeQueryBuilder;
import com.fenvovel.lucene.core.builder.query.StreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.XStreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import java.util.List;

import org.apache.lucene.search.Query;

public class StreetGramQueryBuilder extends AbstractStreetQueryBuilder {

    @Override
    protected Query buildPostalCodeQuery(StdAddress stdAddress, String schemaName) throws QueryBuildFaildException {
        return PostalCodeQueryBuilder.buildPrefixOriginalBodyQuery(stdAddress, schemaName);
    }

    @Override
    protected Query buildStreetQuery(StdAddress stdAddress, String schemaName, List<ACLanguage> searchedACLanguage)
            throws QueryBuildFaildException {
        // A null street yields null before the gram builder is called.
        if (stdAddress.getStreet() == null) {
            return null;
        }
        return StreetQueryBuilder.buildStreetGramQuery(stdAddress, searchedACLanguage, schemaName);
    }

    @Override
    protected Query buildXstreetQuery(StdAddress stdAddress, String schemaName, List<ACLanguage> searchedACLanguage)
            throws QueryBuildFaildException {
        // Whatever the gram builder returns, including null, is passed back unchanged.
        Query xstreetQuery = XStreetQueryBuilder.buildStreetGramQuery(stdAddress, searchedACLanguage, schemaName);
        if (null == xstreetQuery) {
            return null;
        }
        return xstreetQuery;
    }
}
