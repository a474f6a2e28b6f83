/*
 * Reorders the context's suggestions after search. Each suggestion is wrapped with features from
 * FeatureUtils, the wrappers are sorted by DistanceBandComparator, diversify then pushes surplus
 * suggestions of any over-represented task type to the back, and the unwrapped list replaces the
 * context's suggestions. An empty or null list leaves the context untouched.
 */
package com.fenvovel.onboard.onebox.unifiedautosuggest;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class RankingCommand extends AbstractCacheableCommand {

    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        List<Suggestion> unRankSuggestions = contextWrapper.getContext().getSuggestions();
        if (CollectionUtils.isEmpty(unRankSuggestions))
            return;

        // Sorting must come before diversify, because diversify keeps the first suggestions of
        // each type in the order it meets them.
        List<ScoredSuggestion> scoredSuggestions = createScoredSuggestions(unRankSuggestions);
        Collections.sort(scoredSuggestions, new DistanceBandComparator());
        diversify(scoredSuggestions);
        for (ScoredSuggestion suggestion : scoredSuggestions) {
            System.out.println(suggestion);
        }
        
        contextWrapper.getContext().setSuggestions(getSuggestions(scoredSuggestions));
    }

    /**
     * Unwraps in list order, so the ranked order is what the context receives.
     */
    private List<Suggestion> getSuggestions(List<ScoredSuggestion> scoredSuggestions) {
    	List<Suggestion> suggestions = new ArrayList<Suggestion>();
    	if (CollectionUtils.isEmpty(scoredSuggestions)) {
    		return suggestions;
		}
    	
    	for (ScoredSuggestion scoredSuggestion : scoredSuggestions) {
    		suggestions.add(scoredSuggestion.getSuggestion());
    	}
    	
    	return suggestions;
	}

	/**
	 * Lists of this size or smaller skip diversification entirely, so a five-item list keeps its
	 * sorted order even if every item shares one task type.
	 */
	private static final int RESULT_NUM_THRESHOLD = 5;
    // Keeps at most MAX_NUM_IN_A_TYPE suggestions per task type in front, moving the rest to the end
    private void diversify(List<ScoredSuggestion> scoredSuggestions) {
        if (CollectionUtils.size(scoredSuggestions) <= RESULT_NUM_THRESHOLD) {
            return;
        }
        
        List<ScoredSuggestion> diversifiedSuggestions = new ArrayList<ScoredSuggestion>();
        List<ScoredSuggestion> noneSuggestions = new ArrayList<ScoredSuggestion>();
        // Counts are kept per task type as the suggestion reports it; a null task type is counted
        // under the null key like any other. Both lists keep the sorted order, so the move is
        // stable. Example with types A, A, A, B, A, C: the front becomes A, A, B, C and the back
        // A, A.
        Map<TaskType, Integer> typeCounts = new HashMap<TaskType, Integer>();
        for (ScoredSuggestion suggestion : scoredSuggestions) {
            Integer count = typeCounts.get(suggestion.getSuggestion().getTaskType());
            if (count == null) {
                typeCounts.put(suggestion.getSuggestion().getTaskType(), 1);
                diversifiedSuggestions.add(suggestion);
            } else if (count < MAX_NUM_IN_A_TYPE){
                typeCounts.put(suggestion.getSuggestion().getTaskType(), count + 1);
                diversifiedSuggestions.add(suggestion);
            } else {
                noneSuggestions.add(suggestion);
            }
        }
        
        // The caller's list is rewritten in place, since doExecute reads that same list afterwards
        // instead of a returned one.
        scoredSuggestions.clear();
        scoredSuggestions.addAll(diversifiedSuggestions);
        scoredSuggestions.addAll(noneSuggestions);
    }

    /**
     * With a limit of 2, the third and later suggestions of one task type go to the back.
     */
    private static final int MAX_NUM_IN_A_TYPE = 2;



	/**
	 * Builds one wrapper per suggestion, in input order, each holding the features computed for
	 * it.
	 */
	private List<ScoredSuggestion> createScoredSuggestions(List<Suggestion> unRankSuggestions) {
        List<ScoredSuggestion> scoredSuggestions = new ArrayList<ScoredSuggestion>();
        if (CollectionUtils.isEmpty(unRankSuggestions)) {
            return scoredSuggestions;
        }
        
        for (Suggestion suggestion : unRankSuggestions) {
            ScoredSuggestion scoredSuggestion = new ScoredSuggestion();
            scoredSuggestion.setSuggestion(suggestion);
            scoredSuggestion.setFeatures(FeatureUtils.generateFeatures(suggestion));
            scoredSuggestions.add(scoredSuggestion);
        }
        return scoredSuggestions;
    }

}
