package com.fenvovel.onboard.search.unifiedautosuggest.address;

import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;

import java.io.IOException;

import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

/**
 * LocalAdminMultifieldSuggestionCommand is for handle a city name search using city and state,
 * or city and zip, restricted to the country of the request.
 * <p>
 * City State or City's zip search to get local city level candidates and send them back to the
 * caller.
 * </p>
 * For example:
 * <lu>
 * <li>Es pa
 * <li>94583 ca
 * </li>
 *
 */
public class LocalAdminMultifieldSuggestionCommand extends GeocoderAdminMultifieldSuggestionCommand
{

    /**
     * Constructor
     *
     */
    public LocalAdminMultifieldSuggestionCommand(GeocoderMultifieldSearchPattern pattern)
    {
        // The pattern selects city/state or city/zip matching.
        super(pattern);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.fenvovel.onboard.search.unifiedautosuggest.BaseSuggestionCommand#getQuery(com.fenvovel.onboard
     * .commons.searchprocess.RequestWrapper, com.fenvovel.onboard.commons.searchprocess.ContextWrapper,
     * com.fenvovel.onboard.commons.searchprocess.ResponseWrapper)
     */
    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper)
            throws IOException, QueryBuildFaildException, ParseException
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        // Name pattern AND country of the request, both MUST. The global variant instead requires
        // an admin-type match and has no country clause.
        BooleanQuery query = new BooleanQuery();
        query.add(this.getNameQuery(request, context), BooleanClause.Occur.MUST);
        query.add(GeocoderSuggestionQueryHelper.buildCountryQuery(request, context), BooleanClause.Occur.MUST);

        return query;
    }

    /**
     * @return task type for current command
     */
    @Override
    protected TaskType getTaskType()
    {
        // With the LOCAL scope, this marks results as coming from the country-restricted
        // multifield search.
        return TaskType.LOCAL_AMDIN_MULTITFIELD;
    }

    /**
     * @return SuggestionScopeType for current command
     */
    @Override
    protected SuggestionScopeType getSuggestionScopeType()
    {
        // LOCAL scope, matching the country clause added in getQuery.
        return SuggestionScopeType.LOCAL;
    }

    /**
     * For example "campina de sul<<startRange", For now, indicate if this field can be cached
     *
     * @return true/false
     */
    @Override
    protected boolean shouldSkipCache()
    {
        // Results of this command may be cached.
        return false;
    }
}
