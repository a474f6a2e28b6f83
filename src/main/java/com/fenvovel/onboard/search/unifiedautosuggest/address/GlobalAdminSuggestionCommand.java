package com.fenvovel.onboard.search.unifiedautosuggest.address;

import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.unifiedautosuggest.AbstractAdminSuggestionCommand;
import com.fenvovel.query.knowledge.api.autosuggest.KnowledgeSuggestionType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopFieldCollector;

/**
 * 
 * <p>
 * GlobalAdminSuggestionCommand is to handle a global admin search single field query by brutal
 * search without any geospatial assistant. 
 * Query the {@link GeocoderSuggestionQueryHelper} determines city query and zip query for the same sequence respectively.
 * </p>
 * 
 * For example:
 * <lu>
 * <li>palo
 * <li>94588 
 * <lu>
 */
public class GlobalAdminSuggestionCommand extends AbstractAdminSuggestionCommand
{
    
   
    /**
     * <p>
     * This is specific admin search method without any spatial pruning. At first, we try to search
     * city name and search zip code as a fall back.
     * </p>
     * 
     * @param req {@link RequestWrapper}
     * @return suggestion candidates {@link SuggestionCandidates}
     * @throws SearchFlowException
     */
    @Override
    public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> req,
            ContextWrapper<SuggestionContext> context, ResponseWrapper<SuggestionResponse> response) throws SearchFlowException
    {
        
        SuggestionRequest suggestionReq = req.getRequest();
        SuggestionContext suggestionCtx = context.getContext();
        // Collects hits from the city search, or from the zip fallback when the city search finds
        // nothing.
        List<Integer> docIds = new ArrayList<>();
        List suggestions = new ArrayList<>();
        
        // Filled only on the zip fallback path; the city search builds its own query.
        BooleanQuery booleanQuery = new BooleanQuery();
        try
        {
            // global city query
            STimer.push("GlobalAdminCombinationSuggestionCommand-Global City search ");
            // The collector is keyed on the quantized priority field, so city hits are gathered by
            // that field rather than by text score.
            TopFieldCollector collector = GeocoderSuggestionQueryHelper
                    .getTopFieldCollector(AddressSchema.STR_QUANTIZED_PRIORITY.getField());
            adminSearcher.search(GeocoderSuggestionQueryHelper.buildGlobalCityQuery(suggestionReq.getQuery(),
                    suggestionReq.getUserLocation(), AddressSchema.getAdminSchemaName()), collector);
            TopDocs topDocs = collector.topDocs();
            // With zero hits docIds stays empty, which triggers the zip fallback below.
            if (topDocs.totalHits > 0)
            {
                for (ScoreDoc sd : topDocs.scoreDocs)
                {
                    docIds.add(sd.doc);
                }
            }
            // Every push must pair with a pop so that the timing trace stays balanced.
            STimer.pop();
            
            // fall back to the global zip query when no city was found
            if (CollectionUtils.isEmpty(docIds))
            {
                // Zip text match AND zip-type document. This runs only when no city matched, so a
                // query that hits any city never returns zips.
                booleanQuery.add(GeocoderSuggestionQueryHelper.buildGlobalZipQuery(suggestionReq.getQuery(),
                        suggestionReq.getUserLocation(), AddressSchema.getAdminSchemaName()), BooleanClause.Occur.MUST);
                booleanQuery.add(GeocoderSuggestionQueryHelper.buildZipTypeQuery(suggestionReq), BooleanClause.Occur.MUST);
                
                STimer.push("GlobalAdminCombinationSuggestionCommand-Global Zip search ");
                // Replaces docIds with at most the recall size of hits, within the autosuggest
                // timeout.
                docIds = this.runQuery(adminSearcher, booleanQuery, getRecallSize(suggestionReq, suggestionCtx),
                        getAutoSuggestTimeOut());
                STimer.pop();
            }
            
            // On no hits at all, conversion is skipped and generateCandidates receives an empty
            // list.
            if (!CollectionUtils.isEmpty(docIds))
            {
                suggestions = this.convertToSuggestionsFromDocsIds(suggestionReq, docIds, suggestionReq.getLocale());
            }
        }
        catch (IOException e)
        {
            // Lucene I/O failures surface as SearchFlowException.
            throw new SearchFlowException(e, e.getMessage());
        }
        
        return generateCandidates(suggestionReq, suggestions);
    }
    
    
    /**
     * @return knowledge suggestion type for current command
     */
    @Override
    protected KnowledgeSuggestionType getKnowledgeSuggestionType()
    {
        return KnowledgeSuggestionType.GLOBAL_ADMIN;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.fenvovel.onboard.search.unifiedautosuggest.BaseSuggestionCommand#getQuery(com.fenvovel.onboard
     * .commons.searchprocess.RequestWrapper, com.fenvovel.onboard.commons.searchprocess.ContextWrapper,
     * com.fenvovel.onboard.commons.searchprocess.ResponseWrapper)
     */
    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper)
    {
        // Returns null because generateSuggestions builds and runs its own city and zip queries.
        return null;
    }

    /**
     * @return task type for current command
     */
    @Override
    protected TaskType getTaskType()
    {
        return TaskType.GLOBAL_ADMIN;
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
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.fenvovel.onboard.search.unifiedautosuggest.AbstractAdminSuggestionCommand#
     * getMatchedFieldList()
     */
    @Override
    protected List<Tag> getMatchedFieldList()
    {
        // Reports both CITY and ZIP whichever search path produced the hits.
        return Arrays.asList(Tag.CITY, Tag.ZIP);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.fenvovel.onboard.search.unifiedautosuggest.AbstractAdminSuggestionCommand#
     * isSkipSearch
     * (com.fenvovel.onboard.commons.searchprocess.RequestWrapper,
     * com.fenvovel.onboard.commons.searchprocess.ContextWrapper,
     * com.fenvovel.onboard.commons.searchprocess.ResponseWrapper)
     */
    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper)
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // Skips the search whenever the admin policy declines a global admin run for this request
        // and context.
        return !adminPolicy.runGlobalAdmin(request, context);
    }

}
