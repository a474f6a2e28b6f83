/*
 * Builds the Lucene queries for a street search in which the cross street and the postal code are
 * matched by prefix. The street part ORs a language-aware street query with an optional
 * rewritten-term query. The cross-street part standardizes the cross street on a copy of the
 * address and adds a prefix term query only if that succeeds. The postal code part picks between
 * two prefix query forms, depending on whether a postal code prefix string is present.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.helper.StdAddressUtil;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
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

public class XStreetBodyPrefixQueryBuilder extends AbstractStreetQueryBuilder
{

    @Override
    protected Query buildStreetQuery(StdAddress stdAddress, String location, List<ACLanguage> enabledDocLanguages)
            throws QueryBuildFaildException
    {
        // Both clauses are SHOULD, so a document that matches either the language query or the
        // rewritten term query counts as a hit.
        BooleanQuery query = new BooleanQuery();
        Query level2Query = StreetQueryBuilder.buildLanguageQuery(stdAddress, enabledDocLanguages, location);
        query.add(level2Query, BooleanClause.Occur.SHOULD);
        // The rewrite query may be null, and then the language query is the only clause in the
        // result.
        Query rewriteQuery = RewriteStreetQueryBuilder.buildTermQuery(null, stdAddress, enabledDocLanguages,location);
        if (null != rewriteQuery)
        {
            query.add(rewriteQuery, BooleanClause.Occur.SHOULD);
        }
        return query;
    }

    @Override
    protected Query buildXstreetQuery(StdAddress stdAddress, String location, List<ACLanguage> enabledDocLanguages)
            throws QueryBuildFaildException
    {
        BooleanQuery query = new BooleanQuery();

        // When the address has no language, the first enabled document language picks the region
        // cache, so the list must not be empty in that case.
        ACLanguage language = stdAddress.getLanguage();
        if (null == language)
        {
            language = enabledDocLanguages.get(0);
        }

        // std xstreet string
        RegionStdCache regionCache = StdCacheManager.getRegionCache(stdAddress.getCountry(), language);
        // updateXStreet is applied to a copy, and only that copy feeds the prefix query; when it
        // returns false no clause is added and an empty BooleanQuery is returned.
        StdAddress tempStd = new StdAddress(stdAddress);
        if (StdAddressUtil.updateXStreet(tempStd, regionCache))
        {
            query.add(XStreetQueryBuilder.buildPrefixTermQuery(tempStd, enabledDocLanguages,location),
                    BooleanClause.Occur.SHOULD);
        }

        return query;
    }

    @Override
    protected Query buildPostalCodeQuery(StdAddress stdAddress, String location) throws QueryBuildFaildException
    {
        PostalCode postalcode = stdAddress.getPostalcode();
        Query query = null;

        // getPostalcode() must be non-null here; a null or empty prefix string falls through to
        // buildPrefixOriginalBodyQuery.
        if (!StringUtils.isEmpty(postalcode.getPrefixString()))
        {

            query = PostalCodeQueryBuilder.buildPrefixQuery(stdAddress,location);

        } else
        {

            query = PostalCodeQueryBuilder.buildPrefixOriginalBodyQuery(stdAddress,location);
        }

        return query;

    }

}
