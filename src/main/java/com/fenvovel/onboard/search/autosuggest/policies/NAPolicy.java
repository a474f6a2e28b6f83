/*
 * Narrows two door decisions of GenericPolicy by checking the street display template for the
 * request's locale and ISO3 country, and limits landmark suggestions. When that template starts
 * with the door placeholder, a query whose first term is not numeric is refused outright. With no
 * template, or one starting otherwise, the decision passes to GenericPolicy. Landmarks
 * additionally depend on the count from chainCategorySuggestionCnt and on the request limit.
 */
package com.fenvovel.onboard.search.autosuggest.policies;

import com.fenvovel.onboard.commons.utils.StringFuncs;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate;

import org.apache.commons.lang.StringUtils;

public class NAPolicy extends GenericPolicy
{
    @Override
    public boolean runDoorAllFieldSuggestionCommand(SuggestionContext suggestionContext,
            SuggestionRequest suggestionRequest)
    {
        String q = suggestionRequest.getQuery();
        // Door-all-field only considers queries that StringFuncs.hasMultiTerms accepts.
        if(!StringFuncs.hasMultiTerms(q))
            return false;
        // Takes the first whitespace-separated token of the trimmed query, e.g. "12 main st" gives
        // "12", which is numeric.
        boolean isFirstTermNum = StringUtils.isNumeric(q.trim().split("\\s")[0]);
        //para1: Locale  para2:template type
        String templatePattern = DisplayFormatterTemplate.getInstance().getTemplate(suggestionRequest.getLocale(),
                                                            DisplayFormatterTemplate.TemplateType.STREET, suggestionRequest.getLocale().getISO3Country());
        if(templatePattern == null || StringUtils.isEmpty(templatePattern)){
            return super.runDoorAllFieldSuggestionCommand(suggestionContext, suggestionRequest);
        }
        else{
            // With a template starting "[door]", a query like "main st 12" has a non-numeric first
            // term and yields false, while "12 main st" goes on to the parent rule.
            boolean isStartWithDoor = templatePattern.startsWith("[door]");
            if(isStartWithDoor && (!isFirstTermNum)){
                return false;
            }
            else{
                return super.runDoorAllFieldSuggestionCommand(suggestionContext, suggestionRequest);
            }
        }
    }
    @Override
    public boolean runLocalDoorSuggestionCommand(SuggestionContext suggestionContext, SuggestionRequest suggestionRequest, boolean reachRemoteRange, double remoteRange)
    {
        String q = suggestionRequest.getQuery();
        // Unlike door-all-field, a single term passes here if it is all digits, e.g. "42", while a
        // lone word such as "main" is refused.
        if(!StringFuncs.hasMultiTerms(q) && !StringUtils.isNumeric(q.trim())) return false;
        boolean isFirstTermNum = StringUtils.isNumeric(q.trim().split("\\s")[0]);
        //para1: Locale  para2:template type
        String templatePattern = DisplayFormatterTemplate.getInstance().getTemplate(suggestionRequest.getLocale(),
                                                            DisplayFormatterTemplate.TemplateType.STREET, suggestionRequest.getLocale().getISO3Country());
        if(templatePattern == null || StringUtils.isEmpty(templatePattern)){
            return super.runLocalDoorSuggestionCommand(suggestionContext, suggestionRequest, reachRemoteRange, remoteRange);
        }
        else{
            boolean isStartWithDoor = templatePattern.startsWith("[door]");
            if(isStartWithDoor && (!isFirstTermNum)){
                return false;
            }
            else{
                return super.runLocalDoorSuggestionCommand(suggestionContext, suggestionRequest, reachRemoteRange, remoteRange);
            }
        }
    }

    @Override
    public boolean runLocalLandmarkSuggestionCommand(SuggestionContext suggestionContext, SuggestionRequest suggestionRequest){
        String q = suggestionRequest.getQuery();
        // Landmarks are skipped once chain and category suggestions already reach the request
        // limit.
        if(chainCategorySuggestionCnt(suggestionContext, suggestionRequest) >= suggestionRequest.getLimit()){
            return false;
        }
        // Needs a full (not light) brand search, a non-numeric first term and at least 4
        // characters, so "cafe" passes and "caf" does not.
        return !suggestionRequest.isLightSearch() && suggestionContext.isBrandSearch()
                && !StringFuncs.isFirstQueryTermNumeric(q) && StringUtils.length(q) >= 4;
    }
}
