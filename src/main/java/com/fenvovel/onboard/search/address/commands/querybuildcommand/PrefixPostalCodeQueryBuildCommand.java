/*
 * Builds a query for postal code records whose code starts with the address's postal code prefix.
 * It is filtered to type postalcode and, where known, to the address's country and state.
 */
package com.fenvovel.onboard.search.address.commands.querybuildcommand;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;

public class PrefixPostalCodeQueryBuildCommand extends AbstractQueryBuildCommand {
    @Override
    protected Query buildZipQuery(StdAddress stdAddress, String schemaName) {
        NormalizeName state = stdAddress.getState();
        ACCountry country = stdAddress.getCountry();
        PostalCode postalCode = stdAddress.getPostalcode();
        // Returns null when there is no postal code or its prefix string is null or empty.
        if (postalCode == null || StringUtils.isEmpty(postalCode.getPrefixString())) {
            return null;
        }

        // PrefixQuery text is not analyzed, so the prefix is lowercased; for example the prefix
        // AB1 becomes ab1 and matches terms such as ab12.
        PrefixQuery prefixQuery = new PrefixQuery(new Term("postalcode", postalCode.getPrefixString().toLowerCase()));
        BooleanQuery filterQuery = new BooleanQuery();
        // Every filter clause is MUST and only restricts hits, without affecting scores.
        filterQuery.add(new TermQuery(new Term("type", "postalcode")), BooleanClause.Occur.MUST);
        if(country != null) {
            filterQuery.add(new TermQuery(new Term("country", country.getIso2Name().toLowerCase())), BooleanClause.Occur.MUST);
        }
        if (null != state && StringUtils.isNotBlank(state.getBody())) {
            Query stateQuery = LuceneQueryHelper.buildExactStateQuery(state.getBody(), schemaName);
            filterQuery.add(stateQuery, BooleanClause.Occur.MUST);
        }
        return new FilteredQuery(prefixQuery, new QueryWrapperFilter(filterQuery));
    }
}
