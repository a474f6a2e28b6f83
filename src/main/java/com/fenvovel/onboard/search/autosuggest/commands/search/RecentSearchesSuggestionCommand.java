/*
 * Builds autosuggest entries from the user's recent searches. doSearch fetches the history from
 * the user insight service, which is held in a static field that every constructor call
 * overwrites. It then narrows the entities to the admin area parsed from the query. On CN it also
 * drops entities whose city repeats both that area and the query text. It caps the list at
 * RECENT_SUGGESTION_SIZE, converts it to suggestions, and drops distant ones only when no admin
 * area was parsed. The result is stored under RECENT_SEARCHES before everything collected so far
 * is re-ranked.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.Region;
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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class RecentSearchesSuggestionCommand extends AbstractSuggestionSearchCommand {

    private static UserInsightService userInsightService;
    /**
     * Radius compared against the GeoUtil distance in filterFarawaySuggestion; it is read once,
     * when the class loads.
     */
    private static final int boundingDistance = RankingConfig.getInstance().getRecentSearchRadiusInMeter(); //meters

    public RecentSearchesSuggestionCommand(AddressAdminSearcher searcher) {
        super(searcher);
        userInsightService = ServiceFactory.getUserInsightService();
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext>
        contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        List<Suggestion> suggestions = null;
        RecentSearchResponse response = null;
        String query = request.getQuery();
        double lat = request.getUserLat();
        double lon = request.getUserLon();
        try {
            // The timer is popped in a finally block, so the trace stack stays balanced even when
            // the service call throws.
            STimer.push("RecentSearchesSuggestionCommand");
            try {
                response = userInsightService.getRecentSearches(request);
            } finally {
                STimer.pop();
            }

            if (response != null && response.getResults() != null) {
                STimer.verbose("getRecentSearches result number", response.getResults().size());
                List<Entity> recentSearchList = response.getResults();
                if (recentSearchList != null && recentSearchList.size() > 0) {
                    // A non-null but empty admin area still goes through filterByAdminArea, which
                    // then keeps every address or place entity and drops any other entity type.
                    if (context.getAdminArea() != null) {
                        recentSearchList = this.filterByAdminArea(recentSearchList, context.getAdminArea());
                        if (Region.is(Region.CN)) {
                            recentSearchList = this.filterByQueryAdminArea(recentSearchList, context.getAdminArea(),
                                query);
                        }
                    }
                    if (recentSearchList.size() > 0) {
                        // Takes the first RECENT_SUGGESTION_SIZE entities in the order the service
                        // returned them, so history beyond the cap never becomes a suggestion.
                        List<Entity> topRecentSearches = recentSearchList.size() >= RECENT_SUGGESTION_SIZE ?
                            recentSearchList.subList(0, RECENT_SUGGESTION_SIZE) :
                            recentSearchList;
                        suggestions = retrieveRecentSearchSuggestions(topRecentSearches, request, RECENT_SUGGESTION_SIZE);
                        //only filter suggestion when no admin area in query
                        if (null == context.getAdminArea() || context.getAdminArea().isEmpty()) {
                            suggestions = filterFarawaySuggestion(suggestions, lat, lon);
                        }
                        context.putSuggestionsForTaskType(getTaskType(), suggestions);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in fetching, filtering or converting surfaces to the caller as a
            // SearchFlowException, and no suggestions are stored for this task type.
            throw new SearchFlowException(e, e.getMessage());
        }
        // Runs even when nothing was found, so it ranks every suggestion earlier commands put on
        // the context.
        RankUtil.rankSuggestionsWithoutWeight(request, context, context.getSuggestions());
    }

    /**
     * Removes PLACE and ADDRESS suggestions whose distance from the user is beyond
     * boundingDistance, using the place coordinates or the address location. Other suggestion
     * types are always kept. The list passed in is changed in place and then returned.
     */
    private List<Suggestion> filterFarawaySuggestion (List<Suggestion> suggestions, double queryLat, double queryLon) {
        Iterator iterator = suggestions.iterator();
        while (iterator.hasNext()) {
            Suggestion suggestion = (Suggestion) iterator.next();
            if (Suggestion.SuggestionType.PLACE.equals(suggestion.getType())) {
                double distance = GeoUtil.getDistance(queryLat, queryLon, suggestion.getPlace().getLat(),
                    suggestion.getPlace().getLon());
                if (Math.abs(distance) > boundingDistance) {
                    iterator.remove();
                }
            } else if (Suggestion.SuggestionType.ADDRESS.equals(suggestion.getType())) {
                double distance = GeoUtil.getDistance(queryLat, queryLon,
                    suggestion.getAddress().getLocation().getLatitude(),
                    suggestion.getAddress().getLocation().getLongitude());
                if (Math.abs(distance) > boundingDistance) {
                    iterator.remove();
                }
            }
        }
        return suggestions;
    }
    
    @Override
    public TaskType getTaskType() {
        return TaskType.RECENT_SEARCHES;
    }

    /**
     * Keeps address entities and place entities whose first address matches the query's admin
     * area; entities of any other type are dropped. The match is case-insensitive in both regions.
     * In CN, each non-blank query field among state, city and build-up must be contained in the
     * entity's state, city and locality respectively. For example, a query state of Guangdong
     * keeps an entity whose state is Guangdong Province. An empty admin area keeps every address
     * or place entity.
     */
    private List<Entity> filterByAdminArea(List<Entity> entities, GeoAdminArea adminInQuery) {
        List<Entity> adminMatchedEntities = new ArrayList<>();
        boolean contains = false;

        String state = "";
        String city = "";
        String locality = "";
        String postalCode = "";

        for (Entity entity : entities) {
            if (entity != null) {
                // The four fields are reassigned for each entity that reaches the match, so values
                // never carry over from an earlier entity.
                if (entity.getType() == EntityType.address && entity.getAddress() != null) {
                    city = entity.getAddress().getCity();
                    state = entity.getAddress().getState();
                    postalCode = entity.getAddress().getPostalCode();
                    locality = entity.getAddress().getLocality();
                } else if (entity.getType() == EntityType.place && entity.getPlace() != null
                    && CollectionUtils.isNotEmpty(entity.getPlace().getAddress())) {
                    city = entity.getPlace().getAddress().get(0).getCity();
                    state = entity.getPlace().getAddress().get(0).getState();
                    postalCode = entity.getPlace().getAddress().get(0).getPostalCode();
                    locality = entity.getPlace().getAddress().get(0).getLocality();
                } else {
                    continue;
                }
                if (Region.is(Region.CN)) {
                    contains = true;
                    if (!adminInQuery.isEmpty()) {
                        if (StringUtils.isNotBlank(adminInQuery.getState())) {
                            if (StringUtils.isBlank(state) || !StringUtils.containsIgnoreCase(state, adminInQuery.getState())) {
                                contains = false;
                            }
                        }

                        if (contains && StringUtils.isNotBlank(adminInQuery.getCity())) {
                            if (StringUtils.isBlank(city) || !StringUtils.containsIgnoreCase(city, adminInQuery.getCity())) {
                                contains = false;
                            }
                        }

                        if (contains && StringUtils.isNotBlank(adminInQuery.getBuildUp())) {
                            if (StringUtils.isBlank(locality) || !StringUtils
                                .containsIgnoreCase(locality, adminInQuery.getBuildUp())) {
                                contains = false;
                            }
                        }
                    }
                } else {
                    contains = true;
                    // Outside CN, each space-separated word of the one-line admin text must appear
                    // in at least one of state, city, postal code or locality. For example, with
                    // the text san jose ca, an entity with city San Jose and state CA is kept. An
                    // entity with city Santa Clara and state CA is dropped because JOSE matches
                    // none of its fields. Matching is by containment, so SAN alone would also
                    // match Santa Clara.
                    String[] adminparts = adminInQuery.getAdminOneline().split(" ");
                    for (String admin : adminparts) {
                        String curAdmin = admin.trim().toUpperCase(Locale.ROOT);
                        if (curAdmin.length() == 0) {
                            continue;
                        }
                        if (!(StringUtils.isNotBlank(state) && state.toUpperCase(Locale.ROOT).contains(curAdmin))
                            && !(StringUtils.isNotBlank(city) && city.toUpperCase(Locale.ROOT).contains(curAdmin))
                            && !(StringUtils.isNotBlank(postalCode) && postalCode.toUpperCase(Locale.ROOT)
                            .contains(curAdmin)) && !(StringUtils.isNotBlank(locality) && locality.toUpperCase(Locale.ROOT)
                            .contains(curAdmin))) {
                            contains = false;
                            break;
                        }
                        contains = true;

                    }
                }
                if (contains) {
                    adminMatchedEntities.add(entity);
                }
            }
        }
        return adminMatchedEntities;
    }

    /**
     * Drops an entity only when its city contains both the parsed admin city and the whole query
     * string, ignoring case. For example, with admin city Shanghai and the query shanghai, an
     * entity whose city is Shanghai is dropped. With the query shanghai tower, the same entity is
     * kept. All other address or place entities, including those with a blank city, are kept.
     */
    private List<Entity> filterByQueryAdminArea(List<Entity> entities, GeoAdminArea adminInQuery, String queryStr) {
        List adminMatchedEntities = new ArrayList();
        String city = "";
        boolean contains = false;

        for (Entity entity : entities) {
            if (entity != null) {
                if (entity.getType() == EntityType.address && entity.getAddress() != null) {
                    city = entity.getAddress().getCity();
                } else if (entity.getType() == EntityType.place && entity.getPlace() != null
                    && CollectionUtils.isNotEmpty(entity.getPlace().getAddress())) {
                    city = entity.getPlace().getAddress().get(0).getCity();
                } else {
                    continue;
                }

                contains = true;
                if (!adminInQuery.isEmpty()) {
                    if (contains && StringUtils.isNotBlank(adminInQuery.getCity()) && StringUtils.isNotBlank(city)
                        && StringUtils.containsIgnoreCase(city, adminInQuery.getCity()) && StringUtils
                        .containsIgnoreCase(city, queryStr)) {
                        contains = false;
                    }
                }

                if (contains) {
                    adminMatchedEntities.add(entity);
                }

            }
        }
        return adminMatchedEntities;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
        ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionContext context = contextWrapper.getContext();
        SuggestionRequest request = requestWrapper.getRequest();
        // Skipped when the embedded recent-suggestion feature is off, when the user insight
        // service reports itself disabled, or when the policy declines this request.
        if (!ServiceFactory.isEmbeddedRecentSuggestionEnabled()
            || !ServiceFactory.getUserInsightService().getIsEnabled() || !policy
            .runRecentSearchesSuggestionCommand(context, request)) {
            return true;
        }
        return false;
    }
}
