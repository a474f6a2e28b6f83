/*
 * For queries close to a special street word, builds one fixed suggestion for that word and then
 * adds nearby special streets. The word is 交流道 for Chinese and "interchange" for English. The
 * query must score above SHOW_SPECIAL_STREET_THREHOLD in similarity; if it does not, doSearch
 * returns without touching the context. With an admin area, special streets are searched within
 * it. Without one, the radii in specialStreetDistanceRangeArray are tried in order, each covering
 * only geohash-5 blocks not already processed, until one yields hits. The results go into the
 * context under STREET_LOCAL, and isSkipSearch defers to the policy.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.StringFuncs;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.onebox.TagQuery;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class LocalTWSpecialStreetSuggestionCommand
    extends AbstractLocationSpecificSuggestionSearchCommand
{
    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                            ContextWrapper<SuggestionContext> contextWrapper,
                            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // The query is trimmed as well as lowercased, so surrounding spaces do not lower the
        // similarity score.
        String query = request.getQuery().toLowerCase(Locale.ROOT).trim();
        List<Suggestion> suggestions = new ArrayList<>();
        // for suggestion, if locale is provided, then use locale, otherwise,
        // use popular language
        String language = StringUtils.isNotEmpty(request.getLocale().getLanguage()) ? request.getLocale()
            .getLanguage() : request.getLanguageContext().getPrimaryLanguages().get(0);
        // An empty name means no special word matched. Any language other than Chinese or English
        // also leaves it empty.
        String specialStreetName = "";
        if (ACLanguage.parse(language).equals(ACLanguage.CHINESE)) {
            // The comparison is strictly greater than, so a score equal to the threshold does not
            // qualify.
            if (StringFuncs.similarityInPercentage(query, "交流道")>SHOW_SPECIAL_STREET_THREHOLD) {
                specialStreetName = "交流道";
            }
        }else if (ACLanguage.parse(language).equals(ACLanguage.ENGLISH)) {
            if (StringFuncs.similarityInPercentage(query, "interchange")>SHOW_SPECIAL_STREET_THREHOLD) {
                specialStreetName = "interchange";
            }
        }

        if (StringUtils.isNotBlank(specialStreetName)) {
            // The fixed suggestion has distance 0 and a tag query with only the street field set.
            // It is added first, so it comes before any found streets.
            Suggestion street = new Suggestion();
            street.setLabel(specialStreetName);
            street.setTaskType(TaskType.STREET_LOCAL);
            street.setDistance(0);
            TagQuery tagQuery = new TagQuery();
            tagQuery.setStreet(specialStreetName);
            street.setTagQuery(tagQuery.toString());
            suggestions.add(street);
        }else {
            // Returns before any search, with nothing put into the context.
            return;
        }

        try
        {
            double userLat = request.getUserLat();
            double userLon = request.getUserLon();
            Map<IndexArea, List<Integer>> streetStrings;
            STimer.push("LocalStreetSuggestionCommand:Get street regions");
            // Uses getStreetIndexAreas without a filter argument, unlike the plain street command.
            List<IndexArea> geohash = SuggestionQueryHelper.getStreetIndexAreas(context
                    .getAdminArea(),
                userLat,
                userLon);
            STimer.pop();


            streetStrings = null;
            // Prefix matching is always skipped for special streets, in both branches.
            boolean skipPrefixForLocalStreet = true;
            if (context.getAdminArea() != null)
            {
                STimer.push("LocalStreetSuggestionCommand: search with admin");
                streetStrings = AreaAddressSearcherFactory.getStreetSearcher().getSpecialStreets(geohash,
                    query,
                    null,
                    context.getAdminArea(),
                    context.getLanguages(),
                    SPECIAL_STREET_RECALL_SIZE, skipPrefixForLocalStreet);
                STimer.pop();
            }
            else
            {
                // widen the search radius step by step until streets are found
                for(double startDistance : specialStreetDistanceRangeArray)
                {
                    // Blocks already processed for this radius are fetched anew on each pass of
                    // the loop.
                    List<String> searchedGeohashBlock = getAlreadyProcessedGeohashes(startDistance,
                            userLat,
                            userLon,
                            GEOHASH_LEN_5);
                    List<String> currentGeohashBlock = GeohashHelper.getGeohashBlocksByRadius(userLat,
                            userLon,
                            startDistance,
                            GEOHASH_LEN_5);
                    currentGeohashBlock.removeAll(searchedGeohashBlock);

                    // An empty new ring returns at once, storing only the special suggestion
                    // built above.
                    if (currentGeohashBlock.size() < 1)
                    {
                        context.putSuggestionsForTaskType(getTaskType(), suggestions);
                        return;
                    }

                    STimer.push("LocalStreetSuggestionCommand:Search with " + startDistance);
                    streetStrings = AreaAddressSearcherFactory.getStreetSearcher().getSpecialStreets(geohash,
                            query,
                            currentGeohashBlock,
                            null,
                            context.getLanguages(),
                            SPECIAL_STREET_RECALL_SIZE, skipPrefixForLocalStreet);
                    STimer.pop();
                    // The first radius with at least one hit ends the loop, so larger radii are
                    // not searched. If no radius hits, the zero-hit result of the last radius is
                    // passed on.
                    if(getStreetDocCount(streetStrings) > 0)
                    {
                        break;
                    }
                }
            }

            STimer.push("LocalStreetSuggestionCommand:Retrieve the street suggestions");
            // Found streets are appended after the fixed special suggestion.
            suggestions.addAll(retrieveStreetSuggestions(AreaAddressSearcherFactory.getStreetSearcher(),
                request,
                context,
                streetStrings,
                AddressType.STREET, null));
            STimer.pop();

            // This command neither sets skip-cache nor changes the active command type.
            context.putSuggestionsForTaskType(getTaskType(), suggestions);

        }
        catch (Exception e)
        {
            // Any failure is wrapped in SearchFlowException with the same message.
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override
    protected TaskType getTaskType()
    {
        return TaskType.STREET_LOCAL;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> responseWrapper)
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // Runs only when the policy allows the TW special street command for this context and
        // request.
        return !policy.runLocalTWSpecialStreetSuggestionCommand(context,request);
    }
}
