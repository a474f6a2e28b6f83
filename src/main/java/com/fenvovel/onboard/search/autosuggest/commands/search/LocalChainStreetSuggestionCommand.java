/*
 * Handles multi-word queries that combine a chain name with other text, such as a street. The
 * longest leading run of tokens that matches a chain by tag prefix is used; if none matches, the
 * longest trailing run is used. Those chain ids are filtered by name similarity and by having a
 * hit near the user, and up to CHAIN_LABEL_SIZE of them become CHAIN_LABEL_LOCAL label
 * suggestions. Unless the query is short or the limit is reached, POIs of those chains are
 * searched with the rest of the query and stored as LOCAL_CHAIN_STREET place suggestions.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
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
import org.apache.lucene.document.Document;
import org.apache.lucene.search.Query;

public class LocalChainStreetSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {

  public LocalChainStreetSuggestionCommand(POISearcher poiSearcher, ChainSearcher chainSearcher) {
    super(poiSearcher, chainSearcher);
  }

  @Override protected void doSearch(RequestWrapper<SuggestionRequest> request,
      ContextWrapper<SuggestionContext> context,
      ResponseWrapper<SuggestionResponse> responseWrapper)
      throws SearchFlowException {
    SuggestionRequest suggestionRequest = request.getRequest();
    SuggestionContext suggestionContext = context.getContext();
    String query = suggestionRequest.getQuery();
    // Maps each chain id to the similarity between the whole query and that chain's name.
    Map<String, Double> similarityMap = new HashMap<>();

    try {
      // 1- Match chain Id
      List<String> chainIds = new ArrayList<>();
      List<String> matchedChainId = new ArrayList<>();
      // This map is passed to every chain lookup below and later read by chain id for names, both
      // for the similarity check and for the label.
      Map<String, String> chainNames = new HashMap<>();
      String[] tokens = query.split("\\s+");
      // A single-token query does nothing here and returns without calling setSkipCache.
      if(tokens.length>1) {
        STimer.push("LocalChainStreetSuggestionCommand: Get chainIds");
        String maxSubQuery = StringUtils.EMPTY;
        // Tries prefixes from longest to shortest. For example, "cafe main st" tries "cafe main
        // st", "cafe main" and then "cafe", and i = 0 gives an empty string that is skipped. Only
        // a strictly longer match replaces the kept one, so the first matching prefix, which is
        // the longest, wins.
        for(int i = tokens.length; i>=0; i--) {
          String subQuery = StringUtils.join(tokens, " ", 0, i);
          if(StringUtils.isNotBlank(subQuery)) {
            chainIds = chainSearcher.getChainIdByTagPrefix(subQuery, suggestionContext.getLanguages(), chainNames, CHAIN_RECALL_SIZE);
            if(!chainIds.isEmpty()) {
              if(StringUtils.isNotBlank(maxSubQuery)) {
                if(maxSubQuery.length() < subQuery.length()) {
                  maxSubQuery = subQuery;
                  matchedChainId = chainIds;
                }
              } else {
                maxSubQuery = subQuery;
                matchedChainId = chainIds;
              }
            }
          }
        }

        // Only if no prefix matched are suffixes tried, dropping leading tokens and starting with
        // the whole query; again the longest match is kept.
        if(CollectionUtils.isEmpty(matchedChainId)) {
          for(int i=0; i<tokens.length; i++) {
            String subQuery = StringUtils.join(tokens, " ", i, tokens.length);
            if(StringUtils.isNotBlank(subQuery)) {
              chainIds = chainSearcher.getChainIdByTagPrefix(subQuery, suggestionContext.getLanguages(), chainNames, CHAIN_RECALL_SIZE);
              if(!chainIds.isEmpty()) {
                if(StringUtils.isNotBlank(maxSubQuery)) {
                  if(maxSubQuery.length() < subQuery.length()) {
                    maxSubQuery = subQuery;
                    matchedChainId = chainIds;
                  }
                } else {
                  maxSubQuery = subQuery;
                  matchedChainId = chainIds;
                }
              }
            }
          }
        }
        STimer.pop();

        // removeMatchedPhrase receives the query rejoined with single spaces and the matched
        // phrase; its result is the text searched together with the chains in step 2.
        String remainQuery = AutoSuggestionCommandUtils.removeMatchedPhrase(StringUtils.join(tokens, " "), maxSubQuery);
        if(matchedChainId.isEmpty()) {
          // No chain matched, so a count of 0 is reported to setSkipCache before returning.
          setSkipCache(CollectionUtils.size(matchedChainId), query, suggestionRequest, suggestionContext);
          return;
        }

        //Validate similar chain names
        for (String chainId: matchedChainId) {
          double sim;
          sim = chainSearcher.getChainSimilarityInPercentage(query, chainNames.get(chainId));
          // A chain is kept when its similarity to the query is at least SHOW_CHAIN_THRESHOLD, or
          // at any score when the languages contain "SZM"; the loop below applies the same test
          // again.
          if (sim >= SHOW_CHAIN_THRESHOLD || suggestionContext.getLanguages().contains("SZM")) {
            similarityMap.put(chainId, sim);
          }
        }
        Set<String> suggestedChainId = new HashSet<>();
        for (String chainId: similarityMap.keySet()) {
          if(!suggestionContext.getLanguages().contains("SZM") && (similarityMap.get(chainId)<SHOW_CHAIN_THRESHOLD)) {
            continue;
          }
          suggestedChainId.add(chainId);
        }

        if(suggestedChainId.isEmpty()) {
          return;
        }

        Set<String> suggestedChains=new HashSet<>();
        SchemaPlaceQueryBuilder schemaPlaceQueryBuilder = POISearcher.getSchemaPlaceQueryBuilder();
        Query chainQuery;
        List<String> chainMatchedChainId;
        // The cells adjacent to the user at GEOHASH_LEN_4 precision, together with index areas for
        // radius 80, bound the hit check for each chain.
        List<String> neighbors = GeohashHelper.getAdjacentGeohashes(suggestionRequest.getUserLat(),
            suggestionRequest.getUserLon(), GEOHASH_LEN_4);
        List<IndexArea> spatialList = SuggestionQueryHelper
            .getPlaceIndexAreas(suggestionContext.getAdminArea(), suggestionRequest.getUserLat(), suggestionRequest.getUserLon(), 80d);
        // Each chain is checked on its own and kept only if its query has at least one hit.
        // Iteration follows HashSet order, so the chains that fill the CHAIN_LABEL_SIZE cap are
        // not ranked.
        for(String chainId: suggestedChainId){
          chainMatchedChainId = new ArrayList<>();
          chainMatchedChainId.add(chainId);
          //check if there are any documents matched for the given search query
          chainQuery = schemaPlaceQueryBuilder.getChainSuggestQuery(chainMatchedChainId, neighbors, suggestionContext.getAdminArea(), suggestionRequest);
          if(!poiSearcher.hasHit(spatialList, chainQuery)){
            continue;
          }

          suggestedChains.add(chainId);
          if(suggestedChains.size() == CHAIN_LABEL_SIZE) {
            break;
          }
        }

        if(suggestedChains.isEmpty()) {
          return;
        }
        List<Suggestion> suggestions= new ArrayList<>();
        for(String chainId: suggestedChains) {
          Suggestion suggestion = new Suggestion();
          suggestion.setTaskType(TaskType.CHAIN_LABEL_LOCAL);

          TagQuery tagQuery = new TagQuery();
          tagQuery.setBrand(StringUtils.capitalize(chainNames.get(chainId)));
          setAdminTagQuery(suggestionContext, tagQuery);

          // for the Ford program in China the tag query is not encoded
          if(Region.is(Region.CN) && ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("ford")) {
            suggestion.setTagQuery(tagQuery.toStringNoEncoding());
          } else {
            suggestion.setTagQuery(tagQuery.toString());
          }

          suggestion.setLabel(tagQuery.getBrand());
          suggestions.add(suggestion);
        }

        // Labels and the active command type are stored before the early returns, so they remain
        // even if the POI search is skipped.
        suggestionContext.putSuggestionsForTaskType(TaskType.CHAIN_LABEL_LOCAL, suggestions);
        suggestionContext.setActiveCommandType(AutoSuggestCmdType.LOCAL_KNOWLEDGE);
        // The POI search is skipped for queries under 3 characters, or when the labels alone or
        // all suggestions in the context reach the request limit.
        if(suggestedChains.isEmpty()) {
          return;
        } else if(StringUtils.length(query) < 3) {
          return;
        } else if(suggestions.size() >= suggestionRequest.getLimit()) {
          return;
        } else if(suggestionContext.getSuggestions().size() >= suggestionRequest.getLimit()) {
          return;
        }
        Set<Document> docs = new HashSet<>();
      //Step 2 - Retrieve POIs for matched chains, by admin area or by radius
        if (suggestionContext.getAdminArea() != null) {
          STimer.push("LocalChainStreetSuggestionCommand: Get chain suggestion query with admin");
          // With an admin area, the street query is bounded by that area and gets no geohash
          // cells; without one, it gets the cells within CHAIN_STREET_IN_KM of the user and no
          // area.
          chainQuery = schemaPlaceQueryBuilder.getChainStreetSuggestQuery(suggestedChains, remainQuery, null, suggestionContext.getAdminArea(), suggestionRequest);
          STimer.pop();
          STimer.push("LocalChainStreetSuggestionCommand: Retrieve docs with admin");
          // In both branches, results are capped at CHAIN_POI_RECALL_SIZE.
          docs.addAll(poiSearcher.retrieveDocs(chainQuery, CHAIN_POI_RECALL_SIZE));
          STimer.pop();
        } else {
          List<String> neighborsPacked = GeohashHelper.getGeohashBlocksByRadius(suggestionRequest.getUserLat(), suggestionRequest.getUserLon(), CHAIN_STREET_IN_KM);
          STimer.push("LocalChainStreetSuggestionCommand: Get chain suggestion query without admin");
          chainQuery = schemaPlaceQueryBuilder.getChainStreetSuggestQuery(suggestedChains, remainQuery, neighborsPacked, null, suggestionRequest);
          STimer.pop();
          STimer.push("LocalChainStreetSuggestionCommand: Retrieve docs without admin");
          docs.addAll(poiSearcher.retrieveDocs(chainQuery, CHAIN_POI_RECALL_SIZE));
          STimer.pop();
        }

        if (CollectionUtils.isNotEmpty(docs)) {
          //Step 3 - Build place suggestions from the retrieved documents
          List<Suggestion> placesSuggestions = retrievePlacesSuggestions(suggestionRequest, docs);
          List<Suggestion> placesBlenderSuggestions = new ArrayList<>();
          for (Suggestion placesSuggestion : placesSuggestions) {
            placesBlenderSuggestions.add(placesSuggestion);
          }
          // Place suggestions go under LOCAL_CHAIN_STREET, this command's task type, separate from
          // the CHAIN_LABEL_LOCAL labels; nothing is stored when no documents come back.
          suggestionContext.putSuggestionsForTaskType(getTaskType(), placesBlenderSuggestions);
        }
      }
    } catch (Exception e) {
      // Any exception from the searchers or helpers is rethrown wrapped with its message.
      throw new SearchFlowException(e, e.getMessage());
    }
  }

  @Override protected TaskType getTaskType() {
    return TaskType.LOCAL_CHAIN_STREET;
  }

  @Override protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> request,
      ContextWrapper<SuggestionContext> context,
      ResponseWrapper<SuggestionResponse> responseWrapper) {
    SuggestionContext suggestionContext = context.getContext();
    SuggestionRequest suggestionRequest = request.getRequest();

    // The command is skipped whenever the policy's chain-street check returns false.
    return !policy.runLocalChainStreetSuggestoinCommand(suggestionContext, suggestionRequest);
  }
}
