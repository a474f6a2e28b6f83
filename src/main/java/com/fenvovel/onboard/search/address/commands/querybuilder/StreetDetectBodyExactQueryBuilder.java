/*
 * Builds a detect query whose only required part is the street, matched through its standardized
 * form. The street's original name is looked up in the region's standardization cache, and the
 * result replaces the street on a copy of the address. The street sub-query joins optional
 * language, szm prefix, rewrite and EU numeric-alias alternatives. buildQuery returns null when
 * that sub-query is null or empty. No cross-street, postal or admin clause is added by buildQuery,
 * though the cross-street and postal overrides stay available to the parent.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.lucene.core.builder.query.PostalCodeQueryBuilder;
import com.fenvovel.lucene.core.builder.query.RewriteStreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.StreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.XStreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

/**
 * Description: uses the standardized street body to build the exact query for detect.
 *
 */
public class StreetDetectBodyExactQueryBuilder extends AbstractStreetQueryBuilder {

    @Override
    public Query buildQuery(GeoCodingRequest request, GeoCodingContext context) throws QueryBuildFaildException {
        StdAddress address = request.getStdAddress();
        String schemaName = AddressSchema.getStreetSchemaName();        
        List<ACLanguage> languages = context.getSearchedACLanguage();
        BooleanQuery boolQuery = new BooleanQuery();
        // build street
        Query streetQuery = buildStreetQuery(address, schemaName, languages);
        // An empty text form catches a boolean query with no clauses, e.g. when the language query
        // was skipped and no other variant applied, so an empty query is never added as a required
        // clause.
        if (streetQuery != null && !StringUtils.isEmpty(streetQuery.toString())) {
            boolQuery.add(streetQuery, Occur.MUST);
        }else {
            return null;
        }     
        

        // deduplicate boolean query
        return deduplicateClauses(boolQuery);
    }

    @Override
    protected Query buildStreetQuery(StdAddress address, String schemaName, List<ACLanguage> languages)
            throws QueryBuildFaildException {
        BooleanQuery boolQuery = new BooleanQuery();
        // Working on a copy means only the copy's street is replaced with the standardized one,
        // and every alternative below sees that same standardized street.
        StdAddress addressBodyCopy = new StdAddress(address);
        // The cache is picked by the address's country and language and keyed by the street's
        // original name; this step reads that name, so it expects a street on the address.
        addressBodyCopy.setStreet(StdCacheManager.getRegionCache(address.getCountry(), address.getLanguage()).
                getStdStreet(addressBodyCopy.getStreet().getOriginalName()));
        // language
        Query languageQuery = StreetQueryBuilder.buildLanguageQuery(addressBodyCopy, languages, schemaName);        
        // The language clause is kept only when it is non-null and has non-empty text, so the
        // street query can end up with no clauses at all.
        if((languageQuery != null) && StringUtils.isNotEmpty(languageQuery.toString())){
            boolQuery.add(languageQuery, Occur.SHOULD);
        }
       
        // build cn zhuyin query <szm z shang g shan>
        if (languages.contains(ACLanguage.CHINESE)) {
            Query szmQuery = StreetQueryBuilder.buildSzmPrefixTermQuery(addressBodyCopy, schemaName);
            boolQuery.add(szmQuery, Occur.SHOULD);
        }

        // build kr jaso query
        if (languages.contains(ACLanguage.parse("KOR"))) {
            Query szmQuery = StreetQueryBuilder.buildSzmPrefixTermQuery(addressBodyCopy, schemaName);
            boolQuery.add(szmQuery, Occur.SHOULD);
        }
        // rewrite street query
        Query rewriteStreetQuery = RewriteStreetQueryBuilder.buildTermQuery(null, addressBodyCopy, languages, schemaName);
        if (rewriteStreetQuery != null) {
            boolQuery.add(rewriteStreetQuery, Occur.SHOULD);
        }

        // build AC numeric alias street body language query if region is EU
        if (Region.is(Region.EU)) {
            BooleanQuery numericAliasQuery = (BooleanQuery) (StreetQueryBuilder.buildNumericAliasQuery(addressBodyCopy,
                    languages, addressBodyCopy.getCountry(), schemaName));
            if (null != numericAliasQuery && numericAliasQuery.getClauses().length > 0) {
                boolQuery.add(numericAliasQuery, Occur.SHOULD);
            }
        }

        return boolQuery;
    }

    @Override
    protected Query buildXstreetQuery(StdAddress address, String schemaName, List<ACLanguage> languages)
            throws QueryBuildFaildException {
        // Uses the request's address, not the standardized copy, and is not called by this class's
        // buildQuery.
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
