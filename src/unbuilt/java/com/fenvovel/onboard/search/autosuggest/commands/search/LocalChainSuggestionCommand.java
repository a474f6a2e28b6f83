/*
 * Suggests chain labels for a typed prefix and then nearby places of those chains. Chain ids and
 * names come from a tag-prefix lookup in the context's languages. Each name is scored by
 * similarity to the query, and weak matches are dropped unless the languages contain "SZM". The
 * first three chains, in search order, with a hit near the user or in the admin area are stored as
 * CHAIN_LABEL_LOCAL labels. Unless the query is short, the request limit is already met or the
 * languages contain "SZM", documents for those chains are then retrieved over widening radii and
 * stored as CHAIN_LOCAL place suggestions.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.StringFuncs;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.onebox.TagQuery;
import com.fenvovel.onboard.search.searchers.ChainSearcher;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.Query;

/**
 * Chain place suggestion command. It first calls chainSearcher to get matched chainIds and then calls
 * poiSearcher to get places based on chainIds and location.
 * <ul>
 * <li>Post filter the chainIds by similarity</li>
 * <li>limit the recall for chainIds</li>
 * </ul>
 */
public class LocalChainSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {
  /**
   * Geohash precision of the cells around the user used only for the per-chain hit check.
   */
  private static final int MIN_GEOHASH_LEN = 4;
  /**
   * Default number of documents for the place search. doSearch assigns this static field for CN
   * and the ford program, and since it is static the value stays for later calls on any instance.
   */
  private static int POI_RECALL_SIZE = 5;
  private static final int RECALL_SIZE_CHAIN = 10;

  /**
   * Serves both as the most chain labels kept and as the minimum query length for retrieving
   * places.
   */
  private static final int CHAIN_LABEL_SIZE = 3;

  /**
   * Minimum query-to-name similarity a chain needs to stay a candidate, waived when the languages
   * contain "SZM".
   */
  private static final double SHOW_POIS_THRESHOLD = 0.3;

  /**
   * Search radii tried in order, passed to getGeohashBlocksByRadius as the max distance, until
   * enough documents are found.
   */
  private static final double[] denseDistanceRangeArray = new double[] {1.2, 2.4, 5, 10, 20, 50, 80};

  public LocalChainSuggestionCommand(POISearcher poiSearcher, ChainSearcher chainSearcher) {
    super(poiSearcher, chainSearcher);
  }

  @Override
  protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                          ContextWrapper<SuggestionContext> contextWrapper,
                          ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
    SuggestionRequest request = requestWrapper.getRequest();
    SuggestionContext context = contextWrapper.getContext();
    String query = request.getQuery();
    // LinkedHashMap keeps chain ids in the order the searcher returned them, which later loops
    // depend on.
    Map<String, Double> chainIdScoreMap = new LinkedHashMap<>();
    List<String> chainIds = null;
    Map<String, String> chainNameMap = new HashMap<>();

    try {
      STimer.push("LocalChainSuggestionCommand: Get chainIds");
      // Fills chainNameMap with a name for each returned id, and these names are used for the
      // similarity scores and the labels.
      chainIds = chainSearcher.getChainIdByTagPrefix(query, context.getLanguages(), chainNameMap, RECALL_SIZE_CHAIN);
      STimer.pop();

      if (chainIds.isEmpty()) {
        // With no chains, setSkipCache receives a count of 0 and nothing is stored in the context.
        setSkipCache(CollectionUtils.size(chainIds), query, request, context);
        return;
      }

      for (String chainId : chainIds) {
        double score = StringFuncs.similarityInPercentage(query, chainNameMap.get(chainId));
        chainIdScoreMap.put(chainId, score);
      }
      Set<String> validChainIds = new LinkedHashSet<>();

      // Iterates in insertion order, so chains are hit-checked in search rank order.
      for (String chainId : chainIdScoreMap.keySet()) {
        // filter out low-similarity chains unless the languages contain SZM
        if (!context.getLanguages().contains("SZM") && !(chainIdScoreMap.get(chainId) >= SHOW_POIS_THRESHOLD)) {
          continue;
        }
        validChainIds.add(chainId);
      }

      if (validChainIds.isEmpty()) {
        return;
      }

      Set<String> docIds = new HashSet<>();
      SchemaPlaceQueryBuilder schemaPlaceQueryBuilder = POISearcher.getSchemaPlaceQueryBuilder();
      Query poiQuery = null;
      Set<String> validChainNames = new LinkedHashSet<>();
      List<String> fastMatchGeoHashList = GeohashHelper.getAdjacentGeohashes(request.getUserLat(),
                                                                             request.getUserLon(), MIN_GEOHASH_LEN);
      // To check if the chain matches any record or not
      for (String chainId : validChainIds) {
        List<String> chainIdsList = new ArrayList<String>();
        chainIdsList.add(chainId);
        // One hasHit query per candidate chain, bounded by the user's adjacent geohash cells and,
        // when set, the admin area. The loop stops at the third chain with a hit, so it runs at
        // most ten queries.
        poiQuery = schemaPlaceQueryBuilder.getChainSuggestQuery(chainIdsList,
                                                                fastMatchGeoHashList, context.getAdminArea(), request);
        if (poiSearcher.hasHit(poiQuery)) {
          // validChainNames collects chain ids, which later feed both the labels and the place
          // queries.
          validChainNames.add(chainId);
          if (validChainNames.size() == CHAIN_LABEL_SIZE) {
            break;
          }
        }
      }

      if( validChainNames.isEmpty()) {
        return;
      }

      List<Suggestion> chainLabelSuggestions = new ArrayList<>();
      // add chain label to the results.
      for (String chainId : validChainNames) {
        Suggestion chainLabelSuggestion = new Suggestion();
        chainLabelSuggestion.setTaskType(TaskType.CHAIN_LABEL_LOCAL);
        TagQuery tagQuery = new TagQuery();
        // The label is the capitalized chain name from chainNameMap, read back from the TagQuery.
        tagQuery.setBrand(StringUtils.capitalize(chainNameMap.get(chainId)));
        chainLabelSuggestion.setTagQuery(tagQuery.toString());
        chainLabelSuggestion.setLabel(tagQuery.getBrand());
        chainLabelSuggestions.add(chainLabelSuggestion);
      }
      context.putSuggestionsForTaskType(TaskType.CHAIN_LABEL_LOCAL, chainLabelSuggestions);
      context.setActiveCommandType(AutoSuggestCmdType.LOCAL_KNOWLEDGE);

      // Labels are already stored at this point. Places are skipped for queries under three
      // characters, in every region, or once this command's labels or the context's suggestions
      // reach the request limit.
      if (validChainNames.isEmpty() || StringUtils.length(query) < CHAIN_LABEL_SIZE ||
          chainLabelSuggestions.size() >= request.getLimit() ||
          context.getSuggestions().size() >= request.getLimit()) {
        return;
      }

      // adjust the POI recall size for CN region and the ford program
      if (Region.is(Region.CN)) {    
        // In CN ten documents are requested, for the ford program two, otherwise the current value
        // of the field.
        POI_RECALL_SIZE = 10;
      } else if (ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("ford")){
        POI_RECALL_SIZE = 2;
      }

      // places are not retrieved when the languages contain SZM
      if (!context.getLanguages().contains("SZM")) {
        // Without an admin area the radius grows around the user's coordinates. With one, a single
        // query bounded by the area is used.
        if (context.getAdminArea() == null) { // gradually increase the search radius.
          for (double maxDistance : denseDistanceRangeArray) {
            List<String> geoHashList = POISearcher.getSchemaPlaceQueryBuilder()
                .getGeohashBlocksByRadius(request.getUserLat(), request.getUserLon(),
                                          maxDistance);

            STimer.push("LocalChainSuggestionCommand: Get chain suggestion query without admin");    
            poiQuery = schemaPlaceQueryBuilder.getChainSuggestQuery(validChainNames,
                                                                    geoHashList, null, request);
            STimer.pop();
            STimer.push("LocalChainSuggestionCommand: Retrieve docs without admin");    
            // Document ids collect in a set, so repeats from a smaller radius do not count. The
            // loop stops once the set reaches POI_RECALL_SIZE; otherwise all seven radii are
            // tried.
            docIds.addAll(poiSearcher.retrieveDocs(poiQuery, POI_RECALL_SIZE));
            STimer.pop();

            if (docIds.size() >= POI_RECALL_SIZE) {
              break;
            }
          }
        } else {
          STimer.push("LocalChainSuggestionCommand: Get chain suggestion query with admin");    
          poiQuery = schemaPlaceQueryBuilder
              .getChainSuggestQuery(validChainNames, null, context.getAdminArea(), request);
          STimer.pop();
          STimer.push("LocalChainSuggestionCommand: Retrieve docs with admin");    
          docIds.addAll(poiSearcher.retrieveDocs(poiQuery, POI_RECALL_SIZE));
          STimer.pop();
        }
      }

      // Places are stored under CHAIN_LOCAL only when at least one document was found.
      if (!docIds.isEmpty()) {
         List<Suggestion> suggestions = retrievePlacesSuggestions(request, docIds);
          List<Suggestion> filterSuggestions = new ArrayList<Suggestion>();
          for (Suggestion suggestion : suggestions) {
            filterSuggestions.add(suggestion);
          }
        context.putSuggestionsForTaskType(getTaskType(), filterSuggestions);
      }
    } catch (Exception e) {
      // Any failure in lookup, scoring or retrieval is rethrown as SearchFlowException with the
      // same message.
      throw new SearchFlowException(e, e.getMessage());
    }
  }

  @Override
  protected TaskType getTaskType() {
    return TaskType.CHAIN_LOCAL;
  }

  @Override
  protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                 ContextWrapper<SuggestionContext> contextWrapper,
                                 ResponseWrapper<SuggestionResponse> responseWrapper) {
    SuggestionContext context = contextWrapper.getContext();
    SuggestionRequest request = requestWrapper.getRequest();
    // Condition check
    return !policy.runChainSuggestionCommand(context, request);
  }
}
