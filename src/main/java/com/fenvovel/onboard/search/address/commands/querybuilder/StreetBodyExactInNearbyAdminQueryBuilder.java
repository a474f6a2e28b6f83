/*
 * Builds the street and cross-street parts of a search limited to nearby admin areas, as hooks of
 * AbstractStreetInNearbyAdminQueryBuilder. Both hooks follow one pattern: a language query over
 * the searched languages, plus an szm prefix term query only when Chinese is searched. These are
 * joined as SHOULD clauses, so a document matching any one clause matches.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.lucene.core.builder.query.StreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.XStreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import java.util.List;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class StreetBodyExactInNearbyAdminQueryBuilder extends AbstractStreetInNearbyAdminQueryBuilder {

    @Override
    protected Query buildStreetQuery(StdAddress stdAddress, String schemaName, List<ACLanguage> searchedACLanguages)
            throws QueryBuildFaildException {

        // With only SHOULD clauses, Lucene needs at least one to match. With [CHINESE], either the
        // language query or the szm prefix query is enough; with a list lacking Chinese, only the
        // language clause exists.
        BooleanQuery streetBaseQuery = new BooleanQuery();
        streetBaseQuery.add(StreetQueryBuilder.buildLanguageQuery(stdAddress, searchedACLanguages, schemaName), BooleanClause.Occur.SHOULD);

        if (searchedACLanguages.contains(ACLanguage.CHINESE)) {
            streetBaseQuery.add(StreetQueryBuilder.buildSzmPrefixTermQuery(stdAddress, schemaName), BooleanClause.Occur.SHOULD);
        }
        return streetBaseQuery;
    }

    @Override
    protected Query buildXstreetQuery(StdAddress stdAddress, String schemaName, List<ACLanguage> searchedACLanguage)
            throws QueryBuildFaildException {

        BooleanQuery xstreetBaseQuery = new BooleanQuery();
        xstreetBaseQuery.add(XStreetQueryBuilder.buildLanguageQuery(stdAddress, searchedACLanguage, schemaName), BooleanClause.Occur.SHOULD);
        // Same rule as the street hook, but the clauses come from XStreetQueryBuilder and so
        // target the cross-street fields.
        if (searchedACLanguage.contains(ACLanguage.CHINESE)) {
            xstreetBaseQuery.add(XStreetQueryBuilder.buildSzmPrefixTermQuery(stdAddress, schemaName), BooleanClause.Occur.SHOULD);
        }
        return xstreetBaseQuery;
    }
}
