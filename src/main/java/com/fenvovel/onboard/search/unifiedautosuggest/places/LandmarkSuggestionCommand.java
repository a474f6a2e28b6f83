/*
 * Finds national landmarks matching the typed name and decides which to suggest, all inside its
 * own generateSuggestions rather than through getQuery. It collects up to 26 documents for name
 * plus landmark category. With 25 or fewer it keeps them all; otherwise it reruns with a required
 * country clause and an optional boost clause through the preferred-list path. The result is
 * sorted by distance and passed to selectSuggestionList. That method picks nearby or airport-code
 * landmarks, else parent landmarks, else the nearest few, and tags each LANDMARK_LOCAL or
 * LANDMARK_GLOBAL. The final list forms one group under this command's task type.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionGroup;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.places.commands.utils.PlaceLuceneQueryHelper;
import com.fenvovel.onboard.search.places.config.PlaceRadiusConfig;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.SuggestionSorter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TimeLimitingCollector;

public class LandmarkSuggestionCommand extends ProminentPlaceSuggestionCommand {

    /**
     * Upper bound on documents kept without narrowing; one more than this is requested so an
     * overflow can be seen.
     */
    private static int MAX_DOC_COLLECT_NUM = 25;
    /**
     * Ambiguity limit in selectSuggestionList: more than 4 parent landmarks yields nothing, and
     * more than 4 candidates yields only the parents.
     */
    private static final int LANDMARK_AMBIGUITY_NUM = 4;

    @Override
    public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> reqWrapper,
                                                    ContextWrapper<SuggestionContext> context,
                                                    ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest req = reqWrapper.getRequest();
        SuggestionContext ctx = context.getContext();
        SuggestionCandidates candidates = new SuggestionCandidates();
        try {
            List<Suggestion> currentList = new ArrayList<>();

            // 1. query original name from landmarks;
            BooleanQuery query = new BooleanQuery();
            Query nameQuery = getNameQuery(req, ctx);
            // Without a name query nothing is searched and the empty result is returned.
            if (nameQuery == null) {
                return SuggestionCandidates.EMPTY;
            }
            query.add(nameQuery, Occur.MUST);
            query.add(getPopularPlaceTypeQuery(req, ctx), Occur.MUST);
            // Requesting 26 shows whether more than 25 documents match without collecting them
            // all: a list of 26 means overflow.
            List docList = collectAllDocument(query, req, MAX_DOC_COLLECT_NUM + 1);
            // Empty result
            if (docList.isEmpty())
                return SuggestionCandidates.EMPTY;

            // 2-1. If less than 26, return all;
            if (docList.size() <= MAX_DOC_COLLECT_NUM) {
                // At most 25 hits: every document becomes a suggestion with no country filter.
                currentList.addAll(collectAllSuggestionList(docList, req, ctx));
            }
            // 2-2. Else, narrow down by country and boost.
            else {
                // Added as MUST, the geo query's SHOULD clauses require at least one country
                // clause to match, so only landmarks in the location or context countries remain.
                query.add(getGeoQuery(req, ctx), Occur.MUST);
                query.add(getBoostQuery(req, ctx), Occur.SHOULD);
                // The same query object, now with the geo and boost clauses, goes through the
                // parent's preferred-list collection.
                currentList.addAll(collectPreferredSuggestionList(query, req, ctx));
            }

            int recallSize = getRecallSize(req, ctx);
            // Sorted nearest first so the selection keeps nearby landmarks in distance order.
            Collections.sort(currentList, SuggestionSorter.DISTANCE_COMPARATOR);
            // PlaceRadiusConfig.NEARBY_MAX_RADIUS is scaled by 1000 inside selectSuggestionList
            // before it is compared with each suggestion's distance.
            List<Suggestion> finalList = selectSuggestionList(req, ctx, currentList, PlaceRadiusConfig.NEARBY_MAX_RADIUS, recallSize);
            for (Suggestion suggestion : finalList) {
                // Every selected suggestion gets the same matched-field list.
                suggestion.setMatchedFieldList(getMatchedFieldList());
            }
            candidates.addGroup(new SuggestionGroup(finalList, getTaskType()));
        } catch (TimeLimitingCollector.TimeExceededException e) {
            // A timeout is traced, then rethrown unchanged, so the generic catch below does not
            // wrap it in a SearchFlowException.
            STimer.push(getTaskType() + " query timed out!");
            STimer.pop();
            throw e;
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }
        return candidates;
    }

    /**
     * Picks landmarks in three tiers and sets each picked suggestion's task type. Example with no
     * nearby or airport match: six candidates with two parents gives the two parents. Three
     * candidates with one parent and suggestSize 2 gives the parent, then the nearest non-parent.
     */
    protected List<Suggestion> selectSuggestionList(final SuggestionRequest req,
                                                    final SuggestionContext ctx,
                                                    List<Suggestion> currentList,
                                                    final double radius,
                                                    final int suggestSize) {
        List<Suggestion> nodeList = new ArrayList(currentList.size());
        // With an airport-code prefix, a landmark outside the radius is still kept if it has an
        // airport code.
        boolean isAirportCode = ctx.getPlaceQueryIdentifier().isPrefixAirportCode();
        for (Suggestion suggestion : currentList) {
            // The radius is multiplied by 1000 before comparison with getDistance; a landmark
            // within it is tagged LANDMARK_LOCAL.
            if (suggestion.getDistance() <= radius * 1000) {
                suggestion.setTaskType(TaskType.LANDMARK_LOCAL);
                nodeList.add(suggestion);
            } else if (isAirportCode && suggestion.getPlace().getAirportCode() != null) {
                suggestion.setTaskType(TaskType.LANDMARK_GLOBAL);
                nodeList.add(suggestion);
            }
        }
        // Any nearby or airport match returns here, and the parent and fallback tiers are skipped.
        if (nodeList.size() > 0)
            return nodeList;

        List<Suggestion> parentNodeList = new ArrayList(currentList.size());
        Set<String> filterIDSet = new HashSet<>();
        for (Suggestion suggestion : currentList) {
            if (PoiImportance.isParent(suggestion.getPlace().getImportances())) {
                parentNodeList.add(suggestion);
                // Parent IDs are recorded so the fallback loop does not add them a second time.
                filterIDSet.add(suggestion.getPlace().getId());
                suggestion.setTaskType(TaskType.LANDMARK_GLOBAL);
            }
        }

        // More than 4 parents is treated as too ambiguous, and no landmark is suggested.
        if (parentNodeList.size() > LANDMARK_AMBIGUITY_NUM)
            return Collections.emptyList();
        // Among more than 4 candidates only the parents are returned, which may be an empty list.
        if (currentList.size() > LANDMARK_AMBIGUITY_NUM)
            return parentNodeList;

        // Re-sorted by distance so the fallback fills from the nearest non-parent landmark.
        Collections.sort(currentList, SuggestionSorter.DISTANCE_COMPARATOR);
        for (Suggestion suggestion : currentList) {
            if (!filterIDSet.contains(suggestion.getPlace().getId())) {
                parentNodeList.add(suggestion);
                suggestion.setTaskType(TaskType.LANDMARK_GLOBAL);
            }
            // The size check follows each add, so the loop stops once suggestSize entries are
            // reached.
            if (parentNodeList.size() >= suggestSize) break;
        }

        return parentNodeList;
    }


    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> reqWrapper, ContextWrapper<SuggestionContext> context,
                             ResponseWrapper<SuggestionResponse> responseWrapper)
            throws IOException, QueryBuildFaildException, ParseException {
        // Queries are built inside generateSuggestions, so this hook supplies no query.
        return null;
    }

    @Override
    protected Query getPopularPlaceTypeQuery(final SuggestionRequest suggestionRequest, final SuggestionContext context) throws IOException, ParseException {
        // Landmark category clause, used as a MUST clause in generateSuggestions.
        return PlaceLuceneQueryHelper.getNationalLandmarkQuery();
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.LANDMARK_GLOBAL;
    }

    /**
     * Same country clauses as the global prominent-place command: the location country has boost
     * 5, and each context country has the default boost.
     */
    protected Query getGeoQuery(final SuggestionRequest req, final SuggestionContext ctx) throws IOException, ParseException {
        BooleanQuery query = new BooleanQuery();
        if (req.getLocationContext() != null) {
            ACCountry country = req.getLocationContext().getAcCountry();
            if (country != null) {
                Query q = new TermQuery(new Term("COUNTRY",
                        country.getIso3Name().toUpperCase(Locale.ROOT)));
                q.setBoost(5f);
                query.add(q, Occur.SHOULD);
            }
        }

        for (ACCountry acCountry : ctx.getCountries()) {
            query.add(new TermQuery(new Term("COUNTRY",
                    acCountry.getIso3Name().toUpperCase(Locale.ROOT))), Occur.SHOULD);
        }

        return query;
    }

    @Override
    protected SuggestionScopeType getSuggestionScopeType() {
        return SuggestionScopeType.GLOBAL;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> responseWrapper) {
        if (super.isSkipSearch(requestWrapper, contextWrapper, responseWrapper))
            return true;

        SuggestionRequest req = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // Runs only when the policy allows global place commands.
        return !placeCommandPolicy.runGlobalPlaceCommand(req, context);
    }

}
