/*
 * Suggests cities for the multibox by matching the request's admin text as a city prefix against
 * the shared admin address index. doExecute drives the steps in order: getQuery builds the query,
 * getIndexSearcher supplies the searcher, runQuery returns top document ids, getGeocodedAddresses
 * resolves them to CITY addresses, and generateSuggestion turns those into suggestions that are
 * tagged and stored on the context. The search and the retrieval each run inside an STimer
 * section, and each section is popped in a finally block so the timer stack stays balanced when
 * something throws. Any failure, including a Lucene time-limit exception, leaves the method as a
 * SearchFlowException.
 */
package com.fenvovel.onboard.search.autosuggest.commands.multibox;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionContext;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionResponse;
import com.fenvovel.onboard.search.searchers.AddressAdminSearcher;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TimeLimitingCollector;

public class MultiboxCitySuggestionCommand
    extends AbstractMultiboxSuggestionCommand
{

    /**
     * Static, so it is set once when the class loads and every instance shares the same admin
     * index searcher.
     */
    static IndexSearcher adminSearcher = AddressSearcherFactory.getAddressAdminSearcher().getIndexSearcher();
    /**
     * Same factory call as the field above, kept as the AddressAdminSearcher wrapper because
     * getGeocodedAddresses needs its retrieveGeocodedAddress method rather than the raw
     * IndexSearcher.
     */
    static AddressAdminSearcher addressAdminSearcher = AddressSearcherFactory.getAddressAdminSearcher();

    public MultiboxCitySuggestionCommand( Collection<MultiboxSuggestionRequest.MultiboxTypeEnum> supportedTypes )
    {
        super(supportedTypes);
    }

    @Override
    protected Query getQuery(
            RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
            ContextWrapper<MultiboxSuggestionContext> contextWrapper,
            ResponseWrapper<MultiboxSuggestionResponse> responseWrapper )
            throws IOException
    {
        MultiboxSuggestionRequest request = requestWrapper.getRequest();
        String admin = request.getAdmin();
        String schemaName = getSchemaName();

        // If admin is null or blank, no clause is added and this BooleanQuery is returned empty;
        // in Lucene an empty BooleanQuery matches no documents, so no city suggestions are
        // produced.
        BooleanQuery booleanQuery = new BooleanQuery();

        if( StringUtils.isNotBlank(admin) ) {
            SuggestionQueryHelper.addCityPrefixQuery(booleanQuery, admin, schemaName);
        }

        return booleanQuery;
    }

    protected IndexSearcher getIndexSearcher() {
        return adminSearcher;
    }

    @Override
    protected List<Integer> runQuery(
            IndexSearcher indexSearcher,
            Query query,
            int recallSize,
            long timeout )
            throws TimeLimitingCollector.TimeExceededException,
            IOException
    {
        // Asks SuggestionQueryHelper.getTopDocIds for at most recallSize ids. The timeout value
        // from doExecute reaches this method but is not passed on to this call.
        return SuggestionQueryHelper.getTopDocIds(indexSearcher, query, recallSize);
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.MULTIBOX_CITY;
    }

    List<GeoCodedAddress> getGeocodedAddresses( MultiboxSuggestionRequest request, MultiboxSuggestionContext context, List<Integer> admindocIds ) throws Exception {

        // Resolves the document ids to addresses using the request locale, with AddressType.CITY
        // as the requested kind.
        List<GeoCodedAddress> geoCodedAddresses = addressAdminSearcher.retrieveGeocodedAddress(request.getLocale(), request, AddressType.CITY, admindocIds);

        return geoCodedAddresses;
    }

    @Override
    protected void doExecute(
            RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
            ContextWrapper<MultiboxSuggestionContext> contextWrapper,
            ResponseWrapper<MultiboxSuggestionResponse> responseWrapper )
            throws SearchFlowException
    {
        MultiboxSuggestionRequest request = requestWrapper.getRequest();
        MultiboxSuggestionContext context = contextWrapper.getContext();
        List<GeoCodedAddress> geoCodedAddresses = null;
        // Holds the caught exception only so that its message can be copied into the
        // SearchFlowException.
        Exception ex = null;

        try {
            Query query = getQuery(requestWrapper, contextWrapper, responseWrapper);

            IndexSearcher indexSearcher = getIndexSearcher();
            // Opens the search timing section; the finally block below closes it whether runQuery
            // returns or throws.
            STimer.push("Multibox search");
            List<Integer> docIds;
            try {
                docIds = runQuery(indexSearcher, query, getRecallSize(), getAutoSuggestTimeOut());
            } finally {
                STimer.pop();
            }

            // Starts empty, so the context gets an empty list rather than null when the search
            // finds nothing.
            List finalSuggestions = new ArrayList<>();
            STimer.push("Multibox retrieval");
            try {
                // Both a null and an empty id list skip address retrieval and suggestion
                // generation.
                if(!CollectionUtils.isEmpty(docIds)) {
                    geoCodedAddresses = getGeocodedAddresses(request, context, docIds);

                    List suggestions = generateSuggestion(request, context, geoCodedAddresses);
                    // setTaskType is inherited and is applied to the generated list before it is
                    // merged into the final list.
                    setTaskType(suggestions);
                    finalSuggestions.addAll(suggestions);
                }
            } finally {
                STimer.pop();
            }

            // Reached only when every step above succeeded; on any exception the context's
            // suggestions are not set here.
            context.setSuggestions(finalSuggestions);

        } catch ( TimeLimitingCollector.TimeExceededException timeout ) {
            // Pushing and popping a timer with this label right away puts the timeout on record in
            // the trace before the exception is rethrown.
            STimer.push("MultiboxCitySuggestionCommand query timed out!");
            STimer.pop();
            ex = timeout;
            throw new SearchFlowException(ex, ex.getMessage());
        } catch ( Exception e ) {
            ex = e;
            throw new SearchFlowException(ex, ex.getMessage());
        }
    }
}
