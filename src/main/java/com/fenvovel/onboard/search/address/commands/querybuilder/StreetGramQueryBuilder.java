/*
 * Supplies n-gram based sub-queries for street search. The street uses an exact gram query in the
 * CN region and a language-aware gram query elsewhere. The cross street always uses a
 * language-aware gram query, and the postal code a prefix query on its original body.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.lucene.core.builder.query.PostalCodeQueryBuilder;
import com.fenvovel.lucene.core.builder.query.StreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.XStreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import java.util.List;

import org.apache.lucene.search.Query;

public class StreetGramQueryBuilder extends AbstractStreetQueryBuilder {

    @Override
    protected Query buildPostalCodeQuery(StdAddress address, String schemaName) throws QueryBuildFaildException {
        return PostalCodeQueryBuilder.buildPrefixOriginalBodyQuery(address, schemaName);
    }

    @Override
    protected Query buildStreetQuery(StdAddress address, String schemaName, List<ACLanguage> languages)
            throws QueryBuildFaildException {
        // No street means no street query; the cross street has no such check and is left to its
        // builder.
        if (address.getStreet() == null) {
            return null;
        }

        // The CN branch passes no language list, so the searched languages do not change the
        // street query there.
        if (Region.is(Region.CN)) {
            return StreetQueryBuilder.buildStreetGramExactQuery(address, schemaName);
        } 
        return StreetQueryBuilder.buildStreetGramQuery(address, languages, schemaName);

    }

    @Override
    protected Query buildXstreetQuery(StdAddress address, String schemaName, List<ACLanguage> languages)
            throws QueryBuildFaildException {
        Query query = XStreetQueryBuilder.buildStreetGramQuery(address, languages, schemaName);
        // The builder's result is returned as is, null included.
        if(null == query){
            return null;
        }
        return query;
    }

}
