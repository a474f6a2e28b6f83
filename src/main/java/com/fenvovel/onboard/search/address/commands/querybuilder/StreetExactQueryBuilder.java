/*
 * Supplies street, cross-street and postal code queries for a street search through
 * AbstractStreetQueryBuilder hooks. The street uses one exact query. The cross-street ORs a
 * language query with an szm exact term query when Chinese or Korean is searched. The postal code
 * query depends on country: GB, the Netherlands and Canada with a non-empty postal prefix OR a
 * sector query with a term query on the original code, and every other case returns that term
 * query alone.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.lucene.core.builder.query.PostalCodeQueryBuilder;
import com.fenvovel.lucene.core.builder.query.StreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.XStreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class StreetExactQueryBuilder extends AbstractStreetQueryBuilder {

    @Override
    protected Query buildStreetQuery(StdAddress stdAddress, String schemaName, List<ACLanguage> searchedACLanguage)
            throws QueryBuildFaildException {
        return StreetQueryBuilder.buildExactQuery(stdAddress, searchedACLanguage, schemaName);
    }

    @Override
    protected Query buildXstreetQuery(StdAddress stdAddress, String schemaName, List<ACLanguage> searchedACLanguage)
            throws QueryBuildFaildException {
        BooleanQuery xstreetBaseQuery = new BooleanQuery();
        xstreetBaseQuery.add(XStreetQueryBuilder.buildLanguageQuery(stdAddress, searchedACLanguage, schemaName), BooleanClause.Occur.SHOULD);
        if (searchedACLanguage.contains(ACLanguage.CHINESE)) {
            xstreetBaseQuery.add(XStreetQueryBuilder.buildSzmExactTermQuery(stdAddress, schemaName), BooleanClause.Occur.SHOULD);
        }
        // Korean is found by parsing the code "KOR" rather than through a constant, and its clause
        // is the same szm exact term query as the Chinese one.
        if (searchedACLanguage.contains(ACLanguage.parse("KOR"))) {
            xstreetBaseQuery.add(XStreetQueryBuilder.buildSzmExactTermQuery(stdAddress, schemaName), BooleanClause.Occur.SHOULD);
        }
        return xstreetBaseQuery;
    }

    @Override
    protected Query buildPostalCodeQuery(StdAddress stdAddress, String schemaName) throws QueryBuildFaildException {
        // A GB address with a non-empty prefix takes the combined branch; GB with an empty prefix,
        // or any other country, falls through to the plain term query. These three countries
        // dereference getPostalcode() here, so their postal code must be non-null.
        if (stdAddress.getCountry() == ACCountry.GB || stdAddress.getCountry() == ACCountry.NETHERLANDS
                || stdAddress.getCountry() == ACCountry.CANADA) {
            if (StringUtils.isNotEmpty(stdAddress.getPostalcode().getPrefixString())) {
                BooleanQuery postalBaseQuery = new BooleanQuery();
                Query sectorPostalQuery = PostalCodeQueryBuilder.buildSectorQuery(stdAddress, schemaName);
                // Each sub-query is added only when non-null, so if both builders return null the
                // returned BooleanQuery has no clauses.
                if (null != sectorPostalQuery) {
                    postalBaseQuery.add(sectorPostalQuery, BooleanClause.Occur.SHOULD);
                }
                Query originalPostalQuery = PostalCodeQueryBuilder.buildTermOriginalQuery(stdAddress, schemaName);
                if (null != originalPostalQuery) {
                    postalBaseQuery.add(originalPostalQuery, BooleanClause.Occur.SHOULD);
                }
                return postalBaseQuery;
            }
        }
        // Reached for all other countries, and for the three above when the prefix string is empty
        // or null.
        return PostalCodeQueryBuilder.buildTermOriginalQuery(stdAddress, schemaName);
    }
}
