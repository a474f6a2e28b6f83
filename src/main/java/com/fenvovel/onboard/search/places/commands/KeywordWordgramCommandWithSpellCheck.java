/*
 * Runs the parent's wordgram flow with the text query rebuilt from spell-correction candidates
 * instead of the expanded queries, and is skipped unless such candidates exist. Only the radius
 * path calls getWhatQuery, so bounding-box searches through this subclass still match the
 * uncorrected expanded queries.
 */
package com.fenvovel.onboard.search.places.commands;

import java.util.Collection;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.query.knowledge.address.multifield.ExtendSearchTerm;
import com.fenvovel.query.knowledge.address.multifield.ExtendSearchTermCandidate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.Query;

/**
 * This command is to search keyword and wordgram matches with spell corrected query terms.
 *
 */
public class KeywordWordgramCommandWithSpellCheck extends KeywordWordgramCommand {
    /**
     * Results are tagged WORDGRAM_SPELLCHECK so they can be told apart from plain wordgram hits.
     */
    public KeywordWordgramCommandWithSpellCheck() {
        super(MatchType.WORDGRAM_SPELLCHECK);
    }

    @Override
    protected Query getWhatQuery(PlaceSearchRequest request, PlaceSearchContext context, boolean considerSubType)throws IOException {
        List<String> queries = new ArrayList<>();

        Collection<ExtendSearchTermCandidate> searchTermCandidateList = context.getPlaceSearchRewroteQuery()
                .getFullMatchedContextualSpellCheckCandidateList();
        // Each fully matched candidate becomes one query string. Verified terms keep their
        // original text, unverified terms take their spell-check term, and unverified terms
        // without one are dropped. For example, a verified term shop and an unverified term coffe
        // with spell-check term coffee give "coffe" replaced, yielding "coffee shop" in the
        // candidate's term order.
        for (ExtendSearchTermCandidate candidate : searchTermCandidateList) {
            StringBuffer sb = new StringBuffer();
            for (ExtendSearchTerm term : candidate.getSearchTermList()) {
                // for verified terms, use search term
                if (term.isVerified) {
                    sb.append(term.getTerm()).append(" ");
                    continue;
                }

                // for spell-check, use spell-check term
                if (term.spellCheckTerm != null) {
                    sb.append(term.spellCheckTerm).append(" ");
                }
            }

            // The trim removes the space appended after the last term.
            queries.add(sb.toString().trim());
        }

        // With no candidates the method returns null, which makes the parent's radius builder
        // return null with no queries.
        if (CollectionUtils.isNotEmpty(queries)) {
            return getSchemaPlaceQueryBuilder().getPlaceWordGramQuery(queries, context.getQueryLangs(), considerSubType);
        }

        return null;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) {
        if(super.isSkipped(requestWrapper, contextWrapper, responseWrapper)){
            return true;
        }

        // Both the full candidate list and the fully matched list must be non-empty; getWhatQuery
        // reads only the fully matched one.
        if(CollectionUtils.isEmpty(contextWrapper.getContext().getPlaceSearchRewroteQuery().getContextualSpellCheckCandidateList())){
            return true;
        }

        if(CollectionUtils.isEmpty(contextWrapper.getContext().getPlaceSearchRewroteQuery().getFullMatchedContextualSpellCheckCandidateList())){
            return true;
        }
        return false;
    }
}
