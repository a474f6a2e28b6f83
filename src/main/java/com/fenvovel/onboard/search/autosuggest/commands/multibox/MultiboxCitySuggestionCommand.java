/*
 * Suggests cities for the multibox admin text. It builds a city prefix query from the request's
 * admin string, runs it against the shared admin index, turns the hit ids into geocoded city
 * addresses and then into suggestions tagged MULTIBOX_CITY, and stores those in the context. It
 * runs only for the multibox types passed to its constructor, as the base class decides. Search
 * and retrieval are each timed in their own pushed-and-popped timer section, and every failure,
 * including a search timeout, is rethrown as SearchFlowException.
 */
package com.fenvovel.onboard.search.autosuggest.commands.multibox;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionContext;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionResponse;
import com.fenvovel.onboard.search.searchers.AddressAdminSearcher;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TimeLimitingCollector;

public class MultiboxCitySuggestionCommand extends AbstractMultiboxSuggestionCommand {
    /**
     * Both searchers are fetched once at class load and shared by every instance.
     */
    static IndexSearcher adminSearcher =
            AreaAddressSearcherFactory.getAddressAdminSearcher().getIndexSearcher();
    static AddressAdminSearcher addressAdminSearcher = AreaAddressSearcherFactory.getAddressAdminSearcher();

    public MultiboxCitySuggestionCommand(Collection<MultiboxSuggestionRequest.MultiboxTypeEnum> typeList) {
        super(typeList);
    }

    @Override
    protected Query getQuery(RequestWrapper<MultiboxSuggestionRequest> req,
                             ContextWrapper<MultiboxSuggestionContext> context,
                             ResponseWrapper<MultiboxSuggestionResponse> resp)
            throws IOException {
        MultiboxSuggestionRequest request = req.getRequest();
        String queryAdminArea = request.getAdmin();
        Set<String> states = new HashSet<String>();
        states.add(queryAdminArea);
        String schemaName = getSchemaName();
        // A blank or null admin leaves this boolean query without clauses, so the search runs an
        // empty query.
        BooleanQuery qb = new BooleanQuery();
        if (StringUtils.isNotBlank(queryAdminArea)) {
            SuggestionQueryHelper.addCityPrefixQuery(qb, states, schemaName);
        }
        return qb;
    }

    /**
     * Subclasses can override this to search a different index, because doExecute always obtains
     * the searcher through it.
     */
    protected IndexSearcher getIndexSearcher() {
        return adminSearcher;
    }

    @Override
    protected List<Integer> runQuery(IndexSearcher indexSearcher, Query query, int recallSize, long timeOut)
            throws TimeLimitingCollector.TimeExceededException, IOException {
        // Asks the helper for the top recallSize document ids.
        return SuggestionQueryHelper.getTopDocIds(indexSearcher, query, recallSize);
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.MULTIBOX_CITY;
    }

    /**
     * Loads the city records for the hit ids in the request's locale.
     */
    List<GeoCodedAddress> getGeocodedAddresses(MultiboxSuggestionRequest request,
                                               MultiboxSuggestionContext context,
                                               List<Integer> docIds)
            throws Exception {
        return addressAdminSearcher.retrieveGeocodedAddress(request.getLocale(), request,
                                                            AddressType.CITY, docIds);
    }

    @Override
    protected void doExecute(RequestWrapper<MultiboxSuggestionRequest> req,
                             ContextWrapper<MultiboxSuggestionContext> context,
                             ResponseWrapper<MultiboxSuggestionResponse> resp)
            throws SearchFlowException {
        List<GeoCodedAddress> geoCodedAddresses = null;
        try {
            final Query query = getQuery(req, context, resp);
            IndexSearcher indexSearcher = getIndexSearcher();
            STimer.push("Multibox search");
            final List<Integer> docIds;
            try {
                // Recall size and timeout come from the request, falling back to the base-class
                // defaults when the limit is negative or the timeout is 0.
                docIds = runQuery(indexSearcher, query, getRecallSize(req.getRequest()), getAutoSuggestTimeOut(req));
            } finally {
                // Popping in finally keeps the timer stack balanced even when the search throws.
                STimer.pop();
            }
            List<Suggestion> suggestions = new ArrayList<>();
            STimer.push("Multibox retrieval");
            try {
            // With no hits the retrieval step is skipped, but an empty list is still stored, so
            // after a successful run the context always receives a suggestion list.
            if (!CollectionUtils.isEmpty(docIds)) {
                geoCodedAddresses = getGeocodedAddresses(req.getRequest(), context.getContext(), docIds);
                final List<Suggestion> results = generateSuggestion(req.getRequest(), context.getContext(), geoCodedAddresses);
                // Tagging happens before merging, so every stored suggestion carries
                // MULTIBOX_CITY.
                setTaskType(results);
                suggestions.addAll(results);
            }
            } finally {
            STimer.pop();
            }
            context.getContext().setSuggestions(suggestions);
        } catch (TimeLimitingCollector.TimeExceededException e) {
            // An empty timer section marks the timeout in the trace before the exception is
            // wrapped.
            STimer.push("MultiboxCitySuggestionCommand query timed out!");
            STimer.pop();
            throw new SearchFlowException(e, e.getMessage());
        } catch (Exception e) {
            // Any other failure, whether from the query, retrieval or suggestion generation, is
            // wrapped with its message; the suggestions are not set in that case.
            throw new SearchFlowException(e, e.getMessage());
        }
    }
}
