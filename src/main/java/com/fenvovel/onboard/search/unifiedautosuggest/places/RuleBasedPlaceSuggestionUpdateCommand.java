/*
 * Drops or rewrites place suggestions based on per-POI category exclusion rules. The
 * high-confidence category ids that LocalCategoryPlaceSuggestionCommand derives from the request
 * and context are parsed into integers once. Every suggestion in every PLACES candidate group is
 * then checked. If its POI has a non-empty rule-based exclude list, the suggestion is removed in
 * place when RuleBasedPlaceCategoryUpdater says the exclusion clashes with the high-confidence
 * ids. Otherwise the POI's categories are updated with that list.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionGroup;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.places.commands.utils.RuleBasedPlaceCategoryUpdater;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class RuleBasedPlaceSuggestionUpdateCommand extends
    SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse> {

    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> request,
                             ContextWrapper<SuggestionContext> context, ResponseWrapper<SuggestionResponse> response) throws SearchFlowException {
        SuggestionRequest suggestionRequest = request.getRequest();
        SuggestionContext suggestionContext = context.getContext();
        // Ids arrive as strings and are parsed with Integer.parseInt, so a non-numeric id throws
        // NumberFormatException out of the command.
        List<String> highConfCatIdList = LocalCategoryPlaceSuggestionCommand.getHighConfCatIdList(suggestionRequest, suggestionContext);
        List<Integer> highConfCatIds = new ArrayList<>();
        // A null or empty id list leaves highConfCatIds empty, and that empty list is what the
        // exclusion check receives.
        if(CollectionUtils.isNotEmpty(highConfCatIdList)){
            for (String id : highConfCatIdList){
                highConfCatIds.add(Integer.parseInt(id));
            }
        }
        for (SuggestionCandidates suggestionCandidates : suggestionContext.getSuggestionCandidates(Component.PLACES)){
            for (SuggestionGroup suggestionGroup : suggestionCandidates.getGroups()){
                // Groups with a null suggestion list are skipped rather than iterated.
                if( suggestionGroup.getSuggestions() == null ){
                    continue;
                }
                // An explicit iterator is used so that suggestionIterator.remove() can delete
                // entries while the list is being walked, which a for-each loop over the list
                // cannot do.
                Iterator<Suggestion> suggestionIterator = suggestionGroup.getSuggestions().iterator();
                while(suggestionIterator.hasNext()){
                    Suggestion suggestion = suggestionIterator.next();
                    POI poi = suggestion.getPlace();
                    // Suggestions without a POI, such as non-place entries, are left untouched.
                    if(poi == null){
                        continue;
                    }
                    List<Integer> ruleBasedExcludeCatList = RuleBasedPlaceCategoryUpdater.getRuleBasedExcludeCategoryList(poi);
                    // An empty or null exclude list means no rule applies, so the suggestion and
                    // its POI stay as they are.
                    if(CollectionUtils.isNotEmpty(ruleBasedExcludeCatList)){
                        // The two outcomes are exclusive: a removed suggestion never has its POI
                        // updated, and a kept one always does.
                        if(RuleBasedPlaceCategoryUpdater.needExcludeFromResult(ruleBasedExcludeCatList, highConfCatIds)){
                            suggestionIterator.remove();
                        }else{
                            RuleBasedPlaceCategoryUpdater.updatePOICategoryWithExcludedCatList(poi, ruleBasedExcludeCatList);
                        }
                    }
                }
            }
        }
    }
}
