/*
 * Supplies the street, cross-street and postal-code sub-queries for an exact street-body search by
 * overriding the parent's builders. Each street sub-query is a boolean query of optional
 * alternatives, so any one matching variant is enough. The variants are the language form, szm
 * prefix terms for Chinese or Korean searches, a rewritten street term when one can be built, and
 * numeric aliases of the street in the EU region. How these pieces are combined with admin clauses
 * is left to the parent class.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.lucene.core.builder.query.PostalCodeQueryBuilder;
import com.fenvovel.lucene.core.builder.query.RewriteStreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.StreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.XStreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class StreetBodyExactQueryBuilder extends AbstractStreetQueryBuilder {

    @Override
    protected Query buildStreetQuery(StdAddress address, String schemaName, List<ACLanguage> languages)
            throws QueryBuildFaildException {
        BooleanQuery boolQuery = new BooleanQuery();
        // language
        Query languageQuery = StreetQueryBuilder.buildLanguageQuery(address, languages, schemaName);
        boolQuery.add(languageQuery, Occur.SHOULD);

        // build cn zhuyin query <szm z shang g shan>
        if (languages.contains(ACLanguage.CHINESE)) {
            Query szmQuery = StreetQueryBuilder.buildSzmPrefixTermQuery(address, schemaName);
            boolQuery.add(szmQuery, Occur.SHOULD);
        }

        // build kr jaso query
        if (languages.contains(ACLanguage.parse("KOR"))) {
            Query szmQuery = StreetQueryBuilder.buildSzmPrefixTermQuery(address, schemaName);
            boolQuery.add(szmQuery, Occur.SHOULD);
        }

        // rewrite street query
        Query rewriteStreetQuery = RewriteStreetQueryBuilder.buildTermQuery(null, address, languages, schemaName);
        if (rewriteStreetQuery != null) {
            boolQuery.add(rewriteStreetQuery, Occur.SHOULD);
        }
        
        // build AC numeric alias street body language query if region is EU
        if (Region.is(Region.EU)) {
            BooleanQuery numericAliasQuery = (BooleanQuery) (StreetQueryBuilder.buildNumericAliasQuery(address, languages, address.getCountry(), schemaName));
            // The alias result is cast to BooleanQuery and kept only if it has at least one
            // clause, so an empty alias set never becomes an extra SHOULD clause.
            if (null != numericAliasQuery && numericAliasQuery.getClauses().length > 0) {
                boolQuery.add(numericAliasQuery, Occur.SHOULD);
            }
        }

        return boolQuery;
    }

    @Override
    protected Query buildXstreetQuery(StdAddress address, String schemaName, List<ACLanguage> languages)
            throws QueryBuildFaildException {
        // The cross street gets only the language and szm alternatives, with no rewrite or
        // numeric-alias variants.
        BooleanQuery boolQuery = new BooleanQuery();
        // language
        Query languageQuery = XStreetQueryBuilder.buildLanguageQuery(address, languages, schemaName);
        boolQuery.add(languageQuery, Occur.SHOULD);
        // build xstreet cn pinyin
        if (languages.contains(ACLanguage.CHINESE)) {
            Query szmQuery = XStreetQueryBuilder.buildSzmPrefixTermQuery(address, schemaName);
            boolQuery.add(szmQuery, Occur.SHOULD);
        }

        // build kr jaso query
        if (languages.contains(ACLanguage.parse("KOR"))) {
            Query szmQuery = XStreetQueryBuilder.buildSzmPrefixTermQuery(address, schemaName);
            boolQuery.add(szmQuery, Occur.SHOULD);
        }
        return boolQuery;

    }

    @Override
    protected Query buildPostalCodeQuery(StdAddress address, String schemaName) throws QueryBuildFaildException {
        PostalCode postalcode = address.getPostalcode();
        Query postalCodeQuery = null;
        // build postalcode query
        if (!StringUtils.isEmpty(postalcode.getPrefixString())) {
            postalCodeQuery = PostalCodeQueryBuilder.buildPrefixQuery(address, schemaName);
        } else {
            // only postal code body
            postalCodeQuery = PostalCodeQueryBuilder.buildPrefixOriginalBodyQuery(address, schemaName);
        }
        return postalCodeQuery;
    }

}
