/*
 * Builds street suggestions near the user for an autosuggest request. doSearch first lowercases
 * the query and, for some region and language pairs, rewrites it into a standard street form. It
 * then finds the street index areas for the user's position and searches streets by prefix. When
 * the context has an admin area, the search is limited to that area. Otherwise it covers the
 * geohash-5 blocks within distanceInKM, minus those that getAlreadyProcessedGeohashes returns. The
 * hits become suggestions stored in the shared SuggestionContext under STREET_LOCAL, and the
 * active command type is set from runInFirstTier.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.autosuggest.QueryUtil;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class LocalStreetSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand
{
    /**
     * Radius in kilometres for the geohash blocks searched when no admin area is set; also handed
     * to the policy in isSkipSearch.
     */
    private double distanceInKM = 0d;

    /**
     * Chooses LOCAL_KNOWLEDGE over LOCAL as the active command type after a search, and is passed
     * to the policy as well.
     */
    private boolean runInFirstTier = false;

    public LocalStreetSuggestionCommand(double distanceInKM, boolean runInFirstTier)
    {
        this.distanceInKM = distanceInKM;
        this.runInFirstTier = runInFirstTier;
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                            ContextWrapper<SuggestionContext> contextWrapper,
                            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // Locale.ROOT keeps case folding independent of the server's default locale, so letters
        // such as 'I' lowercase the same everywhere.
        String query = request.getQuery().toLowerCase(Locale.ROOT);
        //for suggestion, if locale is provided, then use locale, otherwise, use popular language
        String language = StringUtils.isNotEmpty(request.getLocale().getLanguage()) ? request.getLocale()
            .getLanguage() : request.getLanguageContext().getPrimaryLanguages().get(0);
        List<Suggestion> suggestions = new ArrayList<>();

        // In CN with English, the query is replaced by QueryUtil's standard street form, built
        // from the request and the lowercased query.
        if (Region.is(Region.CN) && ACLanguage.parse(language).equals(ACLanguage.ENGLISH))
        {
            query =QueryUtil.getStdStreetQuery(request,query);
        }

        // In TW with English, the body query is built from the request alone, so the lowercased
        // value above is discarded here.
        if (Region.is(Region.TW) && ACLanguage.parse(language).equals(ACLanguage.ENGLISH))
        {
            query = QueryUtil.getStdStreetBodyQuery(request);
        }

        // The two TW Chinese checks run in order. The second one tests the query as the first may
        // have rewritten it.
        if(Region.is(Region.TW) && ACLanguage.parse(language).equals(ACLanguage.CHINESE)) {
            if(query.endsWith("交流道")) {
                query = QueryUtil.getStdStreetQuery(request,query);
                query = query.replaceAll("\\s+","");
            }
            // Queries ending in 交 or 交流 become the body query with all whitespace and '~' removed.
            if(jiaoLiuDaoCheck(query)) {
                query = QueryUtil.getStdStreetBodyQuery(request);
                query=query.replaceAll("\\s+","").replace("~","");
            }
        }

        // Stays false in the admin branch. When it is true, the skip-cache step further down is
        // not run.
        boolean skipPrefixForLocalStreet = false;

        try
        {
            double userLat = request.getUserLat();
            double userLon = request.getUserLon();

            STimer.push("LocalStreetSuggestionCommand:Get street regions");
            // The admin area, or null when there is none, and the user position select the street
            // index areas for both branches.
            List<IndexArea> geohash = SuggestionQueryHelper.getStreetIndexAreasFilter(context
                .getAdminArea(), userLat, userLon, null);
            STimer.pop();

            Map<IndexArea, List<Integer>> streetStrings;
            // With an admin area, no geohash block list is passed, so the admin area alone bounds
            // the search.
            if (context.getAdminArea() != null)
            {
                STimer.push("LocalStreetSuggestionCommand: search with admin");
                streetStrings = AreaAddressSearcherFactory.getStreetSearcher().getStreetsByPrefix(geohash,
                    query,
                    null,
                    context.getAdminArea(),
                    context.getLanguages(),
                    STREET_RECALL_SIZE, skipPrefixForLocalStreet);
                STimer.pop();
            }
            else
            {
                // Only in the radius branch does the policy decide, from the query, whether prefix
                // matching is skipped.
                skipPrefixForLocalStreet = policy.skipPrefixForLocalStreet(query);
                double startDistance = distanceInKM;
                List<String> searchedGeohashBlock = getAlreadyProcessedGeohashes(startDistance,
                    userLat,
                    userLon,
                    GEOHASH_LEN_5);
                List<String> currentGeohashBlock = GeohashHelper.getGeohashBlocksByRadius(userLat,
                    userLon,
                    startDistance,
                    GEOHASH_LEN_5);
                // Removing already processed blocks leaves only the blocks not covered before, so
                // no block is searched twice.
                currentGeohashBlock.removeAll(searchedGeohashBlock);

                if (currentGeohashBlock.size() < 1)
                {
                    // Returns without storing suggestions or changing the active command type, so
                    // the context keeps whatever it held before.
                    return;
                }

                STimer.push("LocalStreetSuggestionCommand:Search with " + startDistance);
                streetStrings = AreaAddressSearcherFactory.getStreetSearcher().getStreetsByPrefix(geohash,
                    query,
                    currentGeohashBlock,
                    null,
                    context.getLanguages(),
                    STREET_RECALL_SIZE, skipPrefixForLocalStreet);
                STimer.pop();
            }

            STimer.push("LocalStreetSuggestionCommand:Retrieve the street suggestions");
            // retrieveStreetSuggestions turns the index hits per area into suggestions of type
            // STREET.
            suggestions.addAll(retrieveStreetSuggestions(AreaAddressSearcherFactory.getStreetSearcher(),
                request,
                context,
                streetStrings,
                AddressType.STREET, null));
            STimer.pop();

            // Skip-cache is set only when the request is not CN with the SZM language and prefix
            // matching was not skipped.
            if (!(Region.is(Region.CN) && context.getLanguages().contains("SZM")) && !skipPrefixForLocalStreet) {
                setSkipCache(CollectionUtils.size(suggestions), query, request, context);
            }

            // Stored even when the list is empty, which overwrites any earlier STREET_LOCAL entry
            // if the context replaces by task type.
            context.putSuggestionsForTaskType(getTaskType(), suggestions);

            if (runInFirstTier)
            {
                context.setActiveCommandType(AutoSuggestCmdType.LOCAL_KNOWLEDGE);
            }
            else
            {
                context.setActiveCommandType(AutoSuggestCmdType.LOCAL);
            }
        }
        catch (Exception e)
        {
            // Every exception, runtime ones included, is wrapped with its message so the search
            // flow sees one exception type.
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override
    public TaskType getTaskType()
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
        // The command runs only when the policy allows it for this tier and radius.
        return !policy.runLocalStreetCommand(context,
            request,
            runInFirstTier,
            distanceInKM);
    }

    /**
     * Returns true when the name ends with 交 or 交流. For example, "中山交" gives true, while "中山交流道"
     * gives false because neither suffix sits at its end.
     */
    private boolean jiaoLiuDaoCheck(String streetName) {
        String[] suffixes = {"交", "交流"};
        for (String suffix : suffixes) {
            if(streetName.endsWith(suffix)){
                return true;
            }
        }
        return false;
    }

}
