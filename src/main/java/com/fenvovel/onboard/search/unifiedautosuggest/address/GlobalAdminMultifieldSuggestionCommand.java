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
 * {@link GeocoderAdminMultifieldSuggestionCommand} for handle a global admin multifield search query
 * For example:
 * <lu>
 * <li>Es pa
 * <li>94583 ca
 * <lu>
 *
 */
public class GlobalAdminMultifieldSuggestionCommand extends GeocoderAdminMultifieldSuggestionCommand
{

    /**
     * Constructor
     *
     * @param pattern the multifield search pattern
     */
    public GlobalAdminMultifieldSuggestionCommand(GeocoderMultifieldSearchPattern pattern)
    {
        super(pattern);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.fenvovel.onboard.search.unifiedautosuggest.address.GeocoderMultifieldSuggestionCommand#
     * getQuery
     * (com.fenvovel.onboard.commons.searchprocess.RequestWrapper,
     * com.fenvovel.onboard.commons.searchprocess.ContextWrapper,
     * com.fenvovel.onboard.commons.searchprocess.ResponseWrapper)
     */
    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper)
            throws QueryBuildFaildException, ParseException, IOException
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext suggestionContext = contextWrapper.getContext();

        // Both clauses are MUST, so a hit must match the name pattern and be an admin-type
        // document. No country or location clause is added, which is what makes this search
        // global.
        BooleanQuery query = new BooleanQuery();
        query.add(this.getNameQuery(request, suggestionContext), BooleanClause.Occur.MUST);
        query.add(this.getAdminTypeQuery(request), BooleanClause.Occur.MUST);

        return query;
    }

    /**
     * @return task type for current command
     */
    @Override
    protected TaskType getTaskType()
    {
        // Together with the GLOBAL scope, this tells apart this command's results from those of
        // the local multifield variant.
        return TaskType.GLOBAL_ADMIN_MULTIFIELD;
    }

    /**
     * @return SuggestionScopeType for current command
     */
    @Override
    protected SuggestionScopeType getSuggestionScopeType()
    {
        return SuggestionScopeType.GLOBAL;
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
