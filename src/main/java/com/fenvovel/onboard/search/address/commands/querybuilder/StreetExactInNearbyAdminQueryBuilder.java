/*
 * Builds street and cross-street queries for the nearby-admin search, as hooks of
 * AbstractStreetInNearbyAdminQueryBuilder. The street is matched by one exact query from
 * StreetQueryBuilder. The cross-street ORs a language query with an szm exact term query, which is
 * added only when Chinese is searched.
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

public class StreetExactInNearbyAdminQueryBuilder extends AbstractStreetInNearbyAdminQueryBuilder {

    @Override
    protected Query buildStreetQuery(StdAddress stdAddress, String schemaName, List<ACLanguage> searchedACLanguage)
            throws QueryBuildFaildException {
        // Returns the exact query directly, with no separate szm clause for Chinese, unlike the
        // cross-street hook below.
        return StreetQueryBuilder.buildExactQuery(stdAddress, searchedACLanguage, schemaName);
    }

    @Override
    protected Query buildXstreetQuery(StdAddress stdAddress, String schemaName, List<ACLanguage> searchedACLanguage)
            throws QueryBuildFaildException {
        BooleanQuery xstreetBaseQuery = new BooleanQuery();
        xstreetBaseQuery.add(XStreetQueryBuilder.buildLanguageQuery(stdAddress, searchedACLanguage, schemaName), BooleanClause.Occur.SHOULD);
        // The szm clause comes from the exact-term builder, where
        // StreetBodyExactInNearbyAdminQueryBuilder calls the prefix one.
        if (searchedACLanguage.contains(ACLanguage.CHINESE)) {
            xstreetBaseQuery.add(XStreetQueryBuilder.buildSzmExactTermQuery(stdAddress, schemaName), BooleanClause.Occur.SHOULD);
        }
        return xstreetBaseQuery;
    }
}
