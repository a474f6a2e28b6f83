/*
 * Mirrors the gram builder, except that the street is matched by a gram query on its original
 * name, with no language list passed. The cross street still uses the language-aware gram query,
 * and the postal code a prefix query on its original body.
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

public class StreetOriginalGramQueryBuilder extends AbstractStreetQueryBuilder {

    @Override
    protected Query buildPostalCodeQuery(StdAddress address, String schemaName) throws QueryBuildFaildException {
        return PostalCodeQueryBuilder.buildPrefixOriginalBodyQuery(address, schemaName);
    }

    @Override
    protected Query buildStreetQuery(StdAddress address, String schemaName, List<ACLanguage> languages)
            throws QueryBuildFaildException {
        // No street means no street query; the cross street below is not checked this way.
        if (address.getStreet() == null) {
            return null;
        }

        return StreetQueryBuilder.buildStreetOriginalGramQuery(address, schemaName);
    }

    @Override
    protected Query buildXstreetQuery(StdAddress address, String schemaName, List<ACLanguage> languages)
            throws QueryBuildFaildException {
        // The cross street's gram query is returned unchanged, null included.
        Query query = XStreetQueryBuilder.buildStreetGramQuery(address, languages, schemaName);
        if(null == query){
            return null;
        }
        return query;
    }

}
