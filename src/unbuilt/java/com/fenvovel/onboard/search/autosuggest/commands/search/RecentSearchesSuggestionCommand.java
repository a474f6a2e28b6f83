/*
 * Suggests the user's own recent searches that match the query. The user insight service returns
 * recent entities, which are narrowed to the context's admin area when one is set and cut to the
 * first two. These are converted to suggestions and cleared of place suggestions that are too far
 * from the user, then stored under RECENT_SEARCHES. The context's suggestions are then ranked
 * through RankUtil. The policy decides whether the command runs.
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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class RecentSearchesSuggestionCommand extends AbstractSuggestionSearchCommand {

    /**
     * At most this many recent entities become suggestions, taken from the front of the service's
     * list.
     */
    private static final int RECENT_SUGGESTION_SIZE = 2;
    /**
     * Static, so all instances share the service handle set by the most recent constructor call.
     */
    private static UserInsightService userInsightService;
    /**
     * Distance limit for place suggestions, read from RankingConfig once when the class loads.
     */
    private static final int boundingDistance = RankingConfig.getInstance().getRecentSearchRadiusInMeter();

    public RecentSearchesSuggestionCommand(AddressAdminSearcher adminSearcher) {
        super(adminSearcher);
        userInsightService = ServiceFactory.getUserInsightService();

    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest req = requestWrapper.getRequest();
        SuggestionContext ctx = contextWrapper.getContext();
        String query = req.getQuery();
        RecentSearchResponse recentSearchResponse = null;
        List<Entity> entities = null;
        double userLat = req.getUserLat();
        double userLon = req.getUserLon();
        try {
            // The timer frame wraps only the service call, and the finally pops it even when the
            // call throws, so trace frames stay balanced.
            STimer.push("RecentSearchesSuggestionCommand");
            try {
                String userId = req.getUserId();
                recentSearchResponse = userInsightService.getRecentSearches(userId, query, req.getLocale());
                if (recentSearchResponse != null && recentSearchResponse.getResults() != null) {
                    STimer.put("getRecentSearches result number", recentSearchResponse.getResults().size());
                }
            } finally {
                STimer.pop();
            }
            // A null response or null result list means there are no recent searches, and nothing
            // is stored for this task type.
            entities = recentSearchResponse != null ? recentSearchResponse.getResults() : null;
            if (entities != null && entities.size() > 0) {

                if (ctx.getAdminArea() != null) {
                    // The admin-area filter can empty the list, hence the second size check below.
                    entities = filterByAdminArea(entities, ctx.getAdminArea());
                }

                if (entities.size() > 0) {
                    // subList is a view over the filtered list; five entities yield the first two,
                    // while one entity yields just that one.
                    List<Entity> filterResult = (entities.size() >= RECENT_SUGGESTION_SIZE) ?
                            entities.subList(0, RECENT_SUGGESTION_SIZE) :
                            entities;
                    List<Suggestion> as = retrieveRecentSearchSuggestions(filterResult, req.getLocale());
                    as = filterFarawaySuggestion(as, userLat, userLon);
                    ctx.putSuggestionsForTaskType(getTaskType(), as);
                }
            }
        } catch (Exception e) {
            // Any failure, from the service or the conversion, is rethrown with its message, and
            // the ranking below is then skipped.
            throw new SearchFlowException(e, e.getMessage());
        }

        // Runs on every successful path, even when no recent searches were stored.
        RankUtil.rankSuggestionsWithoutWeight(req, ctx, ctx.getSuggestions());
    }

    /**
     * filter faraway place suggestion
     */
    private List<Suggestion> filterFarawaySuggestion(List<Suggestion> suggestions, double userLat, double userLon) {
        // Removes faraway place suggestions from the given list in place through its iterator and
        // returns that same list. Suggestions of other types always stay. With a limit of 5000, a
        // place at distance 7200 is removed and one at 3000 stays.
        Iterator<Suggestion> it = suggestions.iterator();
        while (it.hasNext()) {
            Suggestion suggestion = it.next();
            // Matching is by name, so any type whose toString uppercases to "PLACE" counts as a
            // place.
            if (suggestion.getType().toString().toUpperCase().equals(Suggestion.SuggestionType.PLACE.name())) {
                double distance =
                        Math.abs(GeoUtil.getDistance(userLat, userLon, suggestion.getPlace().getLat(), suggestion.getPlace().getLon()));
                if (distance > boundingDistance) {
                    it.remove();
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
     * Keeps the entities whose address matches the admin area, preserving input order. Null
     * entities, entities that are neither an address nor a place, and places with no address are
     * dropped. A place is judged by the first address in its list.
     */
    private List<Entity> filterByAdminArea(List<Entity> entities, GeoAdminArea adminArea) {
        List<Entity> list = new ArrayList<Entity>();
        // Declared outside the loop, but both branches that reach the match step set it, so it
        // never carries over between entities.
        String locality = "";

        for (Entity entity : entities) {
            if (entity == null)
                continue;

            String zip = null;
            String city = null;
            String state = null;

            if (entity.getType() == EntityType.address && entity.getAddress() != null) {
                zip = entity.getAddress().getPostalCode();
                city = entity.getAddress().getCity();
                state = entity.getAddress().getState();
                locality = entity.getAddress().getLocality();
            } else if (entity.getType() == EntityType.place && entity.getPlace() != null
                    && CollectionUtils.isNotEmpty(entity.getPlace().getAddress())) {
                zip = entity.getPlace().getAddress().get(0).getPostalCode();
                city = entity.getPlace().getAddress().get(0).getCity();
                state = entity.getPlace().getAddress().get(0).getState();
                locality = entity.getPlace().getAddress().get(0).getLocality();
            } else {
                continue;
            }

            boolean include = true;

            // China rule: each non-blank admin field (state, city, build-up) must be a
            // case-sensitive substring of the entity's state, city or locality respectively, and
            // an empty admin area keeps everything.
            if (Region.is(Region.CN)) {
                if (!adminArea.isEmpty()) {
                    if (StringUtils.isNotBlank(adminArea.getState())) {
                        if (StringUtils.isBlank(state) || !state.contains(adminArea.getState())) {
                            include = false;
                        }
                    }

                    if (include && StringUtils.isNotBlank(adminArea.getCity())) {
                        if (StringUtils.isBlank(city) || !city.contains(adminArea.getCity())) {
                            include = false;
                        }
                    }

                    if (include && StringUtils.isNotBlank(adminArea.getBuildUp())) {
                        if (StringUtils.isBlank(locality) || !locality.contains(adminArea.getBuildUp())) {
                            include = false;
                        }
                    }
                }
            } else {
                // Other regions: every non-blank space-separated token of the one-line admin area,
                // uppercased, must appear in the state, city, zip or locality. For "SAN JOSE CA",
                // an entity with city "San Jose" and state "CA" passes, while city "Santa Clara"
                // fails at "JOSE". A blank one-line keeps the entity.
                for (String token : adminArea.getAdminOneline().split(" ")) {
                    token = token.trim().toUpperCase();
                    if (token.length() == 0)
                        continue;

                    // Each token starts as a miss, and the first token that matches nothing ends
                    // the scan with the entity excluded.
                    include = false;
                    if ((StringUtils.isNotBlank(state) && state.toUpperCase().contains(token))
                            || (StringUtils.isNotBlank(city) && city.toUpperCase().contains(token))
                            || (StringUtils.isNotBlank(zip) && zip.toUpperCase().contains(token))
                            || (StringUtils.isNotBlank(locality) && locality.toUpperCase().contains(token))) {
                        include = true;
                    } else {
                        break;
                    }
                }
            }

            if (include) {
                list.add(entity);
            }
        }
        return list;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionContext context = contextWrapper.getContext();
        SuggestionRequest request = requestWrapper.getRequest();
        // Runs only when the policy approves recent-search suggestions for this context and
        // request.
        return !policy.runRecentSearchesSuggestionCommand(context, request);
    }
}
