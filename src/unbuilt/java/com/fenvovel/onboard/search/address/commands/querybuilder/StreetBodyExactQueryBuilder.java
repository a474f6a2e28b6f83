/*
 * Supplies street, cross-street and postal code queries for a street search through
 * AbstractStreetQueryBuilder hooks. The street and cross-street queries each OR a language query
 * with an szm prefix term query when Chinese or Korean is searched. The street query also ORs in a
 * rewritten street term query from RewriteStreetQueryBuilder when one is produced. The postal code
 * hook chooses between a prefix query and an original-body prefix query by whether the postal code
 * carries a prefix string.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.lucene.core.builder.query.PostalCodeQueryBuilder;
import com.fenvovel.lucene.core.builder.query.RewriteStreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.StreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.XStreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class StreetBodyExactQueryBuilder extends AbstractStreetQueryBuilder {

    @Override
    protected Query buildStreetQuery(StdAddress stdAddress, String schemaName, List<ACLanguage> searchedACLanguage)
            throws QueryBuildFaildException {
        // All clauses are SHOULD, so a street hit needs any one of the language, szm prefix or
        // rewritten clauses.
        BooleanQuery streetBaseQuery = new BooleanQuery();
        streetBaseQuery.add(StreetQueryBuilder.buildLanguageQuery(stdAddress, searchedACLanguage, schemaName), BooleanClause.Occur.SHOULD);
        if (searchedACLanguage.contains(ACLanguage.CHINESE)) {
            streetBaseQuery.add(StreetQueryBuilder.buildSzmPrefixTermQuery(stdAddress, schemaName), BooleanClause.Occur.SHOULD);
        }
        // Korean reuses the szm prefix builder that is called for Chinese.
        if (searchedACLanguage.contains(ACLanguage.parse("KOR"))) {
            streetBaseQuery.add(StreetQueryBuilder.buildSzmPrefixTermQuery(stdAddress, schemaName), BooleanClause.Occur.SHOULD);
        }

        // The first argument is passed as null. A null result only leaves this clause out, so the
        // street query still holds the language clause.
        Query mystreetQuery = RewriteStreetQueryBuilder.buildTermQuery(null, stdAddress, searchedACLanguage, schemaName);

        if (mystreetQuery != null) {
            streetBaseQuery.add(mystreetQuery, BooleanClause.Occur.SHOULD);
        }
        return streetBaseQuery;
    }

    @Override
    protected Query buildXstreetQuery(StdAddress stdAddress, String schemaName, List<ACLanguage> searchedACLanguage)
            throws QueryBuildFaildException {
        // Unlike the street hook, no rewritten query is added for the cross-street.
        BooleanQuery xstreetBaseQuery = new BooleanQuery();
        xstreetBaseQuery.add(XStreetQueryBuilder.buildLanguageQuery(stdAddress, searchedACLanguage, schemaName), BooleanClause.Occur.SHOULD);
        if (searchedACLanguage.contains(ACLanguage.CHINESE)) {
            xstreetBaseQuery.add(XStreetQueryBuilder.buildSzmPrefixTermQuery(stdAddress, schemaName), BooleanClause.Occur.SHOULD);
        }
        if (searchedACLanguage.contains(ACLanguage.parse("KOR"))) {
            xstreetBaseQuery.add(XStreetQueryBuilder.buildSzmPrefixTermQuery(stdAddress, schemaName), BooleanClause.Occur.SHOULD);
        }
        return xstreetBaseQuery;
    }

    @Override
    protected Query buildPostalCodeQuery(StdAddress stdAddress, String schemaName) throws QueryBuildFaildException {
        PostalCode postalcode = stdAddress.getPostalcode();
        Query query = null;

        // An empty or null prefix string leads to the original-body query, and any non-empty
        // prefix leads to the prefix query. getPostalcode() must not return null.
        if (!StringUtils.isEmpty(postalcode.getPrefixString())) {
            query = PostalCodeQueryBuilder.buildPrefixQuery(stdAddress, schemaName);
        } else {
            query = PostalCodeQueryBuilder.buildPrefixOriginalBodyQuery(stdAddress, schemaName);
        }
        return query;
    }
}
