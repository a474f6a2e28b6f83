/*
 * Offers the user's own recent searches as suggestions. The user insight service fetches them, and
 * they are then narrowed to entries whose address matches the context's admin area. The list is
 * cut to RECENT_SUGGESTION_SIZE, converted to suggestions, and place or address suggestions
 * farther from the user than the configured radius are dropped. The survivors are stored under
 * RECENT_SEARCHES, after which all suggestions in the context are ranked without weights. The
 * command runs only when embedded recent suggestions are enabled, the insight service is enabled
 * and the policy allows it.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.entity.service.model.common.Address;
import com.fenvovel.entity.service.model.v4.Entity;
import com.fenvovel.entity.service.model.v4.EntityType;
import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.GeoUtil;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.autosuggest.rank.RankUtil;
import com.fenvovel.onboard.search.autosuggest.rank.config.RankingConfig;
import com.fenvovel.onboard.search.searchers.AddressAdminSearcher;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.search.user.insight.UserInsightService;
import com.fenvovel.search.user.insight.model.RecentSearchResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class AdminRecentSearchesSuggestionCommand extends AbstractSuggestionSearchCommand
{
    /**
     * Read once when the class loads. It is compared directly with GeoUtil.getDistance results, so
     * it must be in the same unit.
     */
    private static final int BOUNDING_DISTANCE = RankingConfig.getInstance().getRecentSearchRadiusInMeter();

    public AdminRecentSearchesSuggestionCommand(AddressAdminSearcher addressSearcher) {
        super(addressSearcher);
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> responsePairList)
    {
        SuggestionContext context = contextWrapper.getContext();
        SuggestionRequest request = requestWrapper.getRequest();

        // The checks short-circuit left to right, so the policy is consulted only when both
        // service switches are on. Any false check skips the search.
        return !ServiceFactory.isEmbeddedRecentSuggestionEnabled() ||
                !ServiceFactory.getUserInsightService().getIsEnabled() ||
                !policy.runAdminRecentSearchesSuggestionCommand(context, request);
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                            ContextWrapper<SuggestionContext> contextWrapper,
                            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String query = null;
        Map<Integer, List<String>> queryKeyWordsMap = null;
        double centerLat = request.getUserLat();
        double centerLon = request.getUserLon();
        try
        {
            UserInsightService userInsightService = ServiceFactory.getUserInsightService();
            // Returning here also skips the ranking at the end of the method. When there are
            // simply no results, that ranking still runs.
            if (null == userInsightService)
            {
                return;
            }
            STimer.push("RecentSearchesSuggestionCommand");
            RecentSearchResponse recentSearches = userInsightService.getAdminRecentSearches(request, context);
            STimer.pop();

            if (recentSearches != null && recentSearches.getResults() != null)
            {
                STimer.verbose("getRecentSearches result number", recentSearches.getResults().size());
                List<Entity> entityList = recentSearches.getResults();
                if (entityList != null && entityList.size() > 0)
                {
                    // Without an admin area in the context, no admin filtering is done and every
                    // returned entity goes on.
                    if (context.getAdminArea() != null)
                    {
                        entityList = filterByAdminArea(entityList, context.getAdminArea());
                    }
                    if (entityList.size() > 0)
                    {
                        // subList is a view of the filtered list. For example, with 12 entries and
                        // a limit of 5, entries 0 to 4 are kept.
                        entityList = entityList.size() >= RECENT_SUGGESTION_SIZE ?
                                entityList.subList(0, RECENT_SUGGESTION_SIZE) :
                                entityList;
                        List<Suggestion> placeEntities = retrieveRecentSearchSuggestions(entityList, request, RECENT_SUGGESTION_SIZE);
                        // The distance filter removes items in place, so the list returned by the
                        // retrieve step must support removal.
                        placeEntities = filterFarawaySuggestion(placeEntities, centerLat, centerLon);

                        // Nothing is stored when every entity is filtered out by admin area. The
                        // list stored here may still end up empty after the distance filter.
                        context.putSuggestionsForTaskType(getTaskType(), placeEntities);
                    }
                }
            }
        } catch (Exception e)
        {
            throw new SearchFlowException(e, e.getMessage());
        }
        // Ranks every suggestion in the context, not only the recent ones. It is reached only when
        // no exception was raised.
        RankUtil.rankSuggestionsWithoutWeight(request, context, context.getSuggestions());
    }

    /**
     * Removes PLACE and ADDRESS suggestions whose distance from the user exceeds
     * BOUNDING_DISTANCE, and keeps other types untouched. A distance exactly equal to the bound is
     * kept. Math.abs makes the test symmetric if the distance helper ever yields a negative value.
     */
    private List<Suggestion> filterFarawaySuggestion(List<Suggestion> placeEntities, double centerLat, double centerLon)
    {
        Iterator<Suggestion> iterator = placeEntities.iterator();
        while(iterator.hasNext())
        {
            Suggestion responseEntity = iterator.next();
            if (Suggestion.SuggestionType.PLACE.equals(responseEntity.getType())){
                double distance = Math.abs(GeoUtil.getDistance(centerLat, centerLon, responseEntity.getPlace().getLat(), responseEntity.getPlace().getLon()));
                if (distance > BOUNDING_DISTANCE)
                {
                    iterator.remove();
                }
            }
            else if (Suggestion.SuggestionType.ADDRESS.equals(responseEntity.getType())){
                double distance = Math.abs(GeoUtil.getDistance(centerLat, centerLon, responseEntity.getAddress().getLocation().getLatitude(), responseEntity.getAddress().getLocation().getLongitude()));
                if (distance > BOUNDING_DISTANCE)
                {
                    iterator.remove();
                }
            }
        }
        return placeEntities;
    }

    @Override
    public TaskType getTaskType()
    {
        return TaskType.RECENT_SEARCHES;
    }

    /**
     * Null entities are dropped. Entities that are neither an address with address data nor a
     * place with at least one address are dropped too, and for places only the first address is
     * compared. The CN branch checks state, then city, then build-up against locality, each only
     * when set on the admin area. Every other region requires each token of the admin one-line
     * text to occur in one of the entity's fields.
     */
    private List<Entity> filterByAdminArea(List<Entity> entityList, GeoAdminArea geoAdminArea)
    {
        List<Entity> getIntersectEntityList = new ArrayList<>();
        String splitStr = " ";
        for (Entity entity : entityList)
        {
            if (entity != null)
            {
                // The getters may overwrite these with null, which is why every comparison below
                // checks blankness first.
                String city = "";
                String state = "";
                String postCode = "";
                String locality = "";
                if (entity.getType() == EntityType.address && entity.getAddress() != null)
                {
                    city = entity.getAddress().getCity();
                    state = entity.getAddress().getState();
                    postCode = entity.getAddress().getPostalCode();
                    locality = entity.getAddress().getLocality();
                }
                else if (entity.getType() == EntityType.place && entity.getPlace() != null && CollectionUtils.isNotEmpty(entity.getPlace().getAddress()))
                {
                    Address address = entity.getPlace().getAddress().get(0);
                    city = address.getCity();
                    state = address.getState();
                    postCode = address.getPostalCode();
                    locality = address.getLocality();
                }
                else
                {
                    continue;
                }
                // Starts true, so an entity passes whenever no check applies, for example an empty
                // admin area in CN.
                boolean contain = true;
                if (Region.is(Region.CN)){
                    if (!geoAdminArea.isEmpty())
                    {
                        if (StringUtils.isNotBlank(geoAdminArea.getState()))
                        {
                            // Matching is a case-insensitive substring test. An entity with a
                            // blank state fails as soon as the admin area names a state.
                            if (StringUtils.isBlank(state)||!StringUtils.containsIgnoreCase(state, geoAdminArea.getState()))
                            {
                                contain = false;
                            }
                        }
                        if (contain){
                            if (StringUtils.isNotBlank(geoAdminArea.getCity()))
                            {
                                if (StringUtils.isBlank(city) || !StringUtils.containsIgnoreCase(city, geoAdminArea.getCity()))
                                {
                                    contain = false;
                                }
                            }
                        }
                        if (contain){
                            if (StringUtils.isNotBlank(geoAdminArea.getBuildUp()))
                            {
                                if (StringUtils.isBlank(locality) || !StringUtils.containsIgnoreCase(locality, geoAdminArea.getBuildUp()))
                                {
                                    contain = false;
                                }
                            }
                        }
                    }
                }
                else {
                    // Splitting on a single space yields empty tokens for runs of spaces, and
                    // those are skipped. For example, "North Park WA" needs NORTH, PARK and WA
                    // each found in state, city, postcode or locality. An entity with city "North
                    // Park" and state "WA" is kept, but with state "OR" it is dropped.
                    String[] adminTxtTokens = geoAdminArea.getAdminOneline().split(splitStr);
                    for (String token : adminTxtTokens)
                    {
                        String upperCaseToken = token.trim().toUpperCase(Locale.ROOT);
                        if (upperCaseToken.length() == 0)
                        {
                            continue;
                        }
                        // Every value is uppercased with Locale.ROOT, like the token, so the
                        // containment test ignores case regardless of the default locale.
                        boolean find = (StringUtils.isNotBlank(state) && state.toUpperCase(Locale.ROOT).contains(upperCaseToken)) || (StringUtils.isNotBlank(city) && city.toUpperCase(Locale.ROOT).contains(upperCaseToken)) || (StringUtils.isNotBlank(postCode) && postCode.toUpperCase(Locale.ROOT).contains(upperCaseToken)) || (StringUtils.isNotBlank(locality) && locality.toUpperCase(Locale.ROOT).contains(upperCaseToken));
                        if (!find)
                        {
                            contain = false;
                            // The first missing token rejects the entity, and the remaining tokens
                            // are not examined.
                            break;
                        }
                    }
                }
                if (contain)
                {
                    getIntersectEntityList.add(entity);
                }
            }
        }
        return getIntersectEntityList;
    }

}
