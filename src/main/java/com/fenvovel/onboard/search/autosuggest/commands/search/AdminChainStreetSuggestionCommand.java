/*
 * Builds chain suggestions for queries that mix a chain name with street words once the admin area
 * is taken out, such as a brand followed by a street name. doSearch splits the remaining query and
 * keeps the longest leading token run that the chain searcher matches, or else the longest
 * trailing run; the rest is the street part. Matched chains are filtered by similarity, and each
 * survivor is checked for a POI near the user and the admin area before it becomes a label
 * suggestion. When the result limit still has room, POIs of those chains that match the street
 * part inside the admin area are added as place suggestions.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.autosuggest.util.AutoSuggestionCommandUtils;
import com.fenvovel.onboard.search.onebox.TagQuery;
import com.fenvovel.onboard.search.searchers.ChainSearcher;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.Query;

/**
 * Answer queries like Starbucks Peachtree Ga.
 * 
 * This command handles queries that express that has chain(s) and other chain(s) followed by admin area. The command
 * will try to figure out which part is the admin area, which part of the query is chain name(s), and what is street
 * names. Then it will return chain POI that within the same admin side with closer street matches on the same chain POI.
 *
 */
public class AdminChainStreetSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {
    
    public AdminChainStreetSuggestionCommand(POISearcher poiSearcher, ChainSearcher chainSearcher) {
        super(poiSearcher, chainSearcher);
    }
	
    /**
     * Reads the admin-stripped query from the request and writes everything it finds into the
     * shared context; the response wrapper is not touched here.
     */
    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
            throws SearchFlowException {
        
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        
        String queryWithoutAdmin = request.getQueryWithoutAdmin();
        // Similarity percentage of each candidate chain id, scored against the admin-stripped
        // query.
        Map<String, Double> sims = new HashMap<String, Double>();
        List<String> chainIds = new ArrayList<String>();
        List<String> chains = new ArrayList<String>();
        // Passed to every chain lookup and later read to get each chain id's tag text, which is
        // used both for scoring and for the brand label.
        Map<String, String> chainTagsMap = new HashMap<String, String>();
        
        try {
            
            String[] tokens = queryWithoutAdmin.split("\\s+");
            // Only queries of two or more tokens are searched; a single token returns without
            // touching the context.
            if (tokens.length > 1) {
                STimer.push("AdminChainStreetSuggestionCommand: Get chainIds");
                String chainPart = "";
                int size = tokens.length;
                // Tries every leading prefix, from the full query down to the first token; i
                // reaching 0 gives an empty string, which the blank check skips. For "starbucks
                // peachtree" it tries "starbucks peachtree" and then "starbucks", and if only the
                // latter matches, chainPart becomes "starbucks".
                for (int i = size; i >= 0; i--) {
                    String subQuery = StringUtils.join(tokens, " ", 0, i);
                    if(StringUtils.isNotBlank(subQuery)){
                    	List<String> cIds = chainSearcher.getChainIdByTagPrefix(subQuery,
								context.getLanguages(), chainTagsMap,
								CHAIN_RECALL_SIZE);
    					if (CollectionUtils.isNotEmpty(cIds)) {
    						if (StringUtils.isNotBlank(chainPart)) {
    							// Only a strictly longer match replaces the current one, and
    							// prefixes shrink as i falls, so the first matching prefix is the
    							// one kept.
    							if (chainPart.length() < subQuery.length()) {
    								chainPart = subQuery;
    								chainIds = cIds;
    							}
    						} else {
    							chainPart = subQuery;
    							chainIds = cIds;
    						}
    					}
                    }
                }
                
                // Trailing runs are tried only when no prefix matched, which covers a street
                // written before the chain. Suffixes shrink as i grows, e.g. "peachtree starbucks"
                // and then "starbucks", so the same length rule again keeps the first hit.
                if (CollectionUtils.isEmpty(chainIds)) {
                    for (int i = 0; i < tokens.length; i++) {
                        String subQuery = StringUtils.join(tokens, " ", i, tokens.length);
                        if (StringUtils.isNotBlank(subQuery)) {
                            List<String> tmpChainIds = chainSearcher.getChainIdByTagPrefix(
                            						subQuery, context.getLanguages(), chainTagsMap,
                                    				CHAIN_RECALL_SIZE);
        					if (!tmpChainIds.isEmpty()) {
        						if (StringUtils.isNotBlank(chainPart)) {
        							if (chainPart.length() < subQuery.length()) {
        								chainPart = subQuery;
        								chainIds = tmpChainIds;
        							}
        						} else {
        							chainPart = subQuery;
        							chainIds = tmpChainIds;
        						}
        					}
                        }
                    }
                }
                STimer.pop();
                // Removes the matched leading or trailing chain text. For "starbucks peachtree" with
                // chainPart "starbucks", streetPart is "peachtree". It is empty when the whole
                // query was the chain.
                String streetPart = AutoSuggestionCommandUtils.removeMatchedPhrase(StringUtils.join(tokens, " "), chainPart);
                
                // No chain was found in either direction, so setSkipCache gets a count of zero and
                // the query, and no suggestions are produced.
                if (chainIds.isEmpty()) {
                    setSkipCache(CollectionUtils.size(chainIds), queryWithoutAdmin, request, context);
                    return;
                }
    
                for (String chainId : chainIds) {
                    // The score uses the whole admin-stripped query, street words included, not
                    // just chainPart.
                    sims.put(chainId, chainSearcher.getChainSimilarityInPercentage(queryWithoutAdmin, chainTagsMap.get(chainId)));
                }
                
                Set<String> simChainIds = new HashSet<String>();
                for (String chainId : sims.keySet()) {
                    // Chains below SHOW_CHAIN_THRESHOLD are dropped unless the languages include
                    // "SZM", which keeps every candidate whatever its score.
                    if(context.getLanguages().contains("SZM") 
                            || sims.get(chainId) >= SHOW_CHAIN_THRESHOLD){
                        simChainIds.add(chainId);
                    }
                }
                
                if(simChainIds.isEmpty()){
                    return;
                }
                
                Set poiDocs = new HashSet<>();
                SchemaPlaceQueryBuilder schemaPlaceQueryBuilder = POISearcher.getSchemaPlaceQueryBuilder();
                Set<String> chainLabelIds = new HashSet<String>();
                
                // Geohash cells of length GEOHASH_LEN_4 around the user's position feed the
                // presence check below; the index areas are picked from the admin area, the user's
                // coordinates and the fixed value 80.0.
                List<String> geoHashes = GeohashHelper.getAdjacentGeohashes(request.getUserLat(),
                                                                                request.getUserLon(), GEOHASH_LEN_4);
                List indexAreas = SuggestionQueryHelper.getPlaceIndexAreas(context.getAdminArea(),
                                                                                         request.getUserLat(),
                                                                                         request.getUserLon(),
                                                                                         80.0);
                
                // Runs one query per chain and keeps the chains that have at least one hit,
                // stopping once CHAIN_LABEL_SIZE are kept. simChainIds is a HashSet, so the order
                // in which chains are checked follows hash order, not similarity.
                for (String chainId : simChainIds) {
                    List<String> cids = new ArrayList<String>();
                    cids.add(chainId);
                    Query query = schemaPlaceQueryBuilder.getChainSuggestQuery(cids, geoHashes, context.getAdminArea(), request);
                    if (poiSearcher.hasHit(indexAreas, query)) {
                        chainLabelIds.add(chainId);
                        if (chainLabelIds.size() == CHAIN_LABEL_SIZE) {
                            break;
                        }
                    }
                }
                if (chainLabelIds.isEmpty()) {
                    return;
                }
                List<Suggestion> labelSugs = new ArrayList<Suggestion>();
                // One label suggestion per kept chain: the brand is the capitalized chain tag, the
                // admin fields come from setAdminTagQuery, and the visible label is that brand.
                for (String chainId : chainLabelIds) {
                    Suggestion suggestion = new Suggestion();
                    suggestion.setTaskType(TaskType.CHAIN_LABEL_LOCAL);
                    TagQuery tagQuery = new TagQuery();
                    tagQuery.setBrand(StringUtils.capitalize(chainTagsMap.get(chainId)));
                    setAdminTagQuery(context, tagQuery);
                    // For the CN region with one specific index program, the tag query is stored
                    // without encoding; every other case stores the encoded form.
                    if (Region.is(Region.CN) 
                    		&& ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("ford")) {
                        suggestion.setTagQuery(tagQuery.toStringNoEncoding());
                    } else {
                        suggestion.setTagQuery(tagQuery.toString());
                    }
                    suggestion.setLabel(tagQuery.getBrand());
                    labelSugs.add(suggestion);
                }
                // Labels go under CHAIN_LABEL_LOCAL, and the active command type becomes
                // LOCAL_KNOWLEDGE even if the POI step below adds nothing.
                context.putSuggestionsForTaskType(TaskType.CHAIN_LABEL_LOCAL, labelSugs);
                context.setActiveCommandType(AutoSuggestCmdType.LOCAL_KNOWLEDGE);
                
                // POI retrieval runs only for queries of at least three characters, and only while
                // both the label count and the context's total suggestion count are below the
                // request limit.
                if (!chainLabelIds.isEmpty()
                        && StringUtils.length(queryWithoutAdmin) >= 3
                        && labelSugs.size() < request.getLimit()
                        && context.getSuggestions().size() < request.getLimit()) {
                    
                    STimer.push("AdminChainStreetSuggestionCommand: Get chain suggestion query with admin");
                    // Builds the POI query from the kept chains, the leftover street text and the
                    // admin area; streetPart can be empty when a prefix or suffix run covered
                    // every token.
                    Query poiQuery = schemaPlaceQueryBuilder.getChainStreetSuggestQuery(chainLabelIds, streetPart, null,
                                                                                        context.getAdminArea(), request);
                    STimer.pop();
                    STimer.push("AdminChainStreetSuggestionCommand: Retrieve docs with admin");
                    poiDocs.addAll(poiSearcher.retrieveDocs(poiQuery, CHAIN_POI_RECALL_SIZE));
                    STimer.pop();
                    
                    if (CollectionUtils.isNotEmpty(poiDocs)) {
                        // Every converted place suggestion is copied over unchanged and stored
                        // under this command's ADMIN_CHAIN_STREET task type.
                        List<Suggestion> poiSugs = retrievePlacesSuggestions(request, poiDocs);
                        List<Suggestion> validSugs = new ArrayList<Suggestion>();
                        for (Suggestion suggestion : poiSugs) {
                                validSugs.add(suggestion);
                        }
                        context.putSuggestionsForTaskType(getTaskType(), validSugs);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including runtime errors from the searchers, is rethrown as a
            // SearchFlowException that carries the original cause and message.
            throw new SearchFlowException(e, e.getMessage());
        }

    }

	@Override
	protected TaskType getTaskType() {
		return TaskType.ADMIN_CHAIN_STREET;
	}

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionContext context = contextWrapper.getContext();
        SuggestionRequest request = requestWrapper.getRequest();
        // Whether the command runs is decided solely by the policy check for this command.
        return !policy.runAdminChainStreetSuggestionCommand(context, request);
    }

}
