/*
 * Decides, for each suggestion search command, whether it should run for a request, overriding
 * GenericPolicy. Several local commands always run, while the door-all-field command and
 * cross-street token detection are switched off. The admin-area commands run only when the context
 * holds an admin area. Some of them also need a query left over after removing that area, and a
 * suggestion count still under the request limit. The brand rule reads suggestions that other task
 * types have already stored in the context, so its answer depends on what earlier commands found.
 */
package com.fenvovel.onboard.search.autosuggest.policies;

import com.fenvovel.onboard.commons.utils.StringFuncs;
import com.fenvovel.onboard.search.autosuggest.commands.search.AbstractSuggestionSearchCommand;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class KRPolicy extends GenericPolicy
{
    @Override
    public boolean runLocalLocalityDoorSuggestionCommand(SuggestionContext suggestionContext, SuggestionRequest suggestionRequest)
    {
        // Local locality door suggestions run for every request, whatever the context holds.
        return true;
    }

    @Override
    public boolean runAdminDoorSuggestionCommand(SuggestionContext suggestionContext, SuggestionRequest suggestionRequest)
    {
        // Either a build-up or a city in the admin area is enough. The size check stops this rule
        // once the context already holds as many suggestions as the limit, e.g. size 10 with limit
        // 10 gives false.
        return suggestionContext.getAdminArea() != null
                && (StringUtils.isNotEmpty(suggestionContext.getAdminArea().getBuildUp())
                || StringUtils.isNotEmpty(suggestionContext.getAdminArea().getCity()))
                && suggestionContext.getQueryAfterRemoveAdmin() != null
                && suggestionContext.getSize() < suggestionRequest.getLimit();
    }

    @Override
    public boolean runAdminCityDoorSuggestionCommand(SuggestionContext suggestionContext, SuggestionRequest suggestionRequest)
    {
        // For a city-only area both this rule and the admin door rule can pass. An area with a
        // build-up passes only the admin door rule.
        return suggestionContext.getAdminArea() != null
                && StringUtils.isNotEmpty(suggestionContext.getAdminArea().getCity())
                && StringUtils.isEmpty(suggestionContext.getAdminArea().getBuildUp())
                && suggestionContext.getQueryAfterRemoveAdmin() != null
                && suggestionContext.getSize() < suggestionRequest.getLimit();
    }

    @Override
    public boolean runLocalStateSuggestionCommand(SuggestionContext suggestionContext, SuggestionRequest suggestionRequest)
    {
        String q = suggestionRequest.getQuery();
        boolean hasNumber = StringFuncs.hasQueryTermNumeric(q);
        // State suggestions need a query with no numeric term that is at least
        // MIN_QUERY_LEN_FOR_STATE characters long.
        if (!hasNumber && StringUtils.length(q) >= MIN_QUERY_LEN_FOR_STATE)
        {
            return true;
        } else
        {
            return false;
        }
    }
    @Override
    public boolean runLocalLocalitySuggestionCommand(SuggestionContext suggestionContext, SuggestionRequest suggestionRequest)
    {
        return true;
    }

    @Override
    public boolean runAdminSuggestionCommand(SuggestionContext suggestionContext, SuggestionRequest suggestionRequest){

        // Runs when an admin area was found and either nothing but blanks remains after removing
        // it, or the area's build-up is empty. A query reduced to blanks gives true whatever the
        // build-up holds.
        return null != suggestionContext.getAdminArea()
                    && ( !StringUtils.isNotBlank(suggestionContext.getQueryAfterRemoveAdmin())
                    ||  suggestionContext.getAdminArea().getBuildUp().isEmpty() );

    }

    @Override
    public boolean runDoorAllFieldSuggestionCommand(SuggestionContext suggestionContext, SuggestionRequest suggestionRequest){
        // Door-all-field suggestions are turned off for this policy.
        return false;
    }

    @Override
    public boolean runLocalCityDoorSuggestionCommand(SuggestionContext suggestionContext, SuggestionRequest suggestionRequest){
        return true;
    }

    @Override
    public boolean runLocalBrandStreetSuggestionCommand(SuggestionContext suggestionContext, SuggestionRequest suggestionRequest)
    {
        return true;
    }

    @Override
    public boolean runLocalCategoryStreetSuggestionCommand(SuggestionContext suggestionContext, SuggestionRequest suggestionRequest){
        return true;
    }

    @Override
    public boolean runAdminCategoryStreetSuggestionCommand(SuggestionContext suggestionContext, SuggestionRequest suggestionRequest){
        // Category street suggestions need both an admin area and a non-blank remainder of the
        // query once that area is removed.
        return null != suggestionContext.getAdminArea()
                  && StringUtils.isNotBlank(suggestionContext.getQueryAfterRemoveAdmin());
    }

    @Override
    public boolean runLocalChainStreetSuggestoinCommand(SuggestionContext suggestionContext, SuggestionRequest suggestionRequest){
        return true;
    }

    @Override
    public boolean runAdminChainStreetSuggestionCommand(SuggestionContext suggestionContext, SuggestionRequest suggestionRequest){
        // Same test as the admin category street rule.
        return null != suggestionContext.getAdminArea()
                    && StringUtils.isNotBlank(suggestionContext.getQueryAfterRemoveAdmin());
    }

    @Override
    public boolean runLocalBrandSuggestionCommand(SuggestionContext suggestionContext, SuggestionRequest suggestionRequest, boolean reachRemoteRange, double remoteRange)
    {
        List doorLocals = suggestionContext.getSuggestionsForTaskType(TaskType.DOOR_LOCAL);
        List crossLocals = suggestionContext.getSuggestionsForTaskType(TaskType.CROSS_STREET_LOCAL);
        List brandLocals = suggestionContext.getSuggestionsForTaskType(TaskType.BRAND_LOCAL);
        // Brand suggestions are skipped when the remote range has been reached and that range
        // equals the first entry of distanceRangeArray.
        if(reachRemoteRange && remoteRange == AbstractSuggestionSearchCommand.distanceRangeArray[0])
            return false;
        // Otherwise this needs a brand search whose trimmed query is not all digits, with no door,
        // cross-street or brand local suggestions collected yet. For example, a query of "123", or
        // any earlier door hit, gives false.
        if(suggestionContext.isBrandSearch() && !StringUtils.isNumeric(suggestionRequest.getQuery().trim())
            && CollectionUtils.isEmpty(doorLocals) && CollectionUtils.isEmpty(crossLocals) && CollectionUtils.isEmpty(brandLocals)){
            return true;
        }
        return false;
    }

    @Override
    public boolean hasCrossStreetTokens(SuggestionContext suggestionContext, SuggestionRequest suggestionRequest)
    {
        // Cross-street tokens are never reported, so no cross-street handling is triggered for
        // this policy.
        return false;
    }
}
