/*
 * Builds a query over the exact state field that ORs terms for alternate names of a state with the
 * state's own term. addStatePairQuery expands an abbreviation to a full name where one is known
 * and asks the rich state-name helper for query names. It then standardizes each name through the
 * region cache for the address's country and language, and adds each one as a SHOULD clause. The
 * state's own term is added last.
 */
package com.fenvovel.lucene.core.builder.query;

import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.helper.RichStateNameHelper;
import com.fenvovel.onboard.search.address.helper.impl.RichStateNameUtil;
import com.fenvovel.query.knowledge.address.state.StateAbbreviationUtil;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class StateQueryBuilder extends AdminQueryBuilder{
    /**
     * A singleton helper fetched once when the class loads and shared by all calls.
     */
    private static RichStateNameHelper stateNameHelper = RichStateNameUtil.getInstance();
    private final static AddressSchema stateExactField = AddressSchema.STR_INDEXED_STATE_EXACT;

    public static Query buildExactQuery(StdAddress stdQuery, String postfix) throws QueryBuildFaildException{
        BooleanQuery query = new BooleanQuery();
        addStatePairQuery(stdQuery, postfix, query);
        // Added after any alternates; when there are none, the query holds only this one SHOULD
        // clause.
        query.add(buildTermQuery(stateExactField, stdQuery.getState(), postfix), Occur.SHOULD);
        return query;
    }

    private static void addStatePairQuery(StdAddress stdQuery, String postfix, BooleanQuery query) throws QueryBuildFaildException {
        String stateName = StateAbbreviationUtil.getStateNameByAbbreviation(stdQuery.getCountry(), stdQuery.getState().getOriginalName());
        // When no full name is known for the abbreviation, the original state text is expanded as
        // it stands.
        if(StringUtils.isEmpty(stateName)){
            stateName = stdQuery.getState().getOriginalName();
        }
        List<String> richName = stateNameHelper.getQueryNames(stateName);
        if(CollectionUtils.isNotEmpty(richName)) {
            for (String name : richName) {
                // Blank names returned by the helper are skipped, so they never become clauses.
                if (StringUtils.isNotEmpty(name)) {
                    NormalizeName state = StdCacheManager.getRegionCache(stdQuery.getCountry(), stdQuery.getLanguage()).getStdSate(name);
                    query.add(buildTermQuery(stateExactField, state, postfix), Occur.SHOULD);
                }
            }
        }
    }
}
