/*
 * Suggests up to three brand labels from chains near the user. Chain ids matching the request's
 * tag prefix, up to 10 of them, select up to 100 POIs in the geohash cells adjacent to the user at
 * precision 4. The brand codes of those POIs are counted, ranked by getTopNBrandCode and stored as
 * CHAIN_LABEL_LOCAL suggestions. Failures in the chain lookup and POI query are wrapped in
 * SearchFlowException, while the brand step wraps only IOException.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.onebox.TagQuery;
import com.fenvovel.onboard.search.searchers.ChainSearcher;
import com.fenvovel.onboard.search.searchers.POISearcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.Query;

/**
 * Get local brand label with POI chain
 *
 */
@Deprecated
public class LocalChainLabelSuggestionCommand extends AbstractSuggestionSearchCommand {

  /**
   * Geohash precision for the user's adjacent cells; a shorter hash covers a larger cell.
   */
  private static final int MIN_GEOHASH_LEN = 4;

  private static final int RECALL_SIZE_POI = 100;

  private static final int RECALL_SIZE_CHAIN = 10;

  // get top 3 brand label
  private static final int TOP_N = 3;

  public LocalChainLabelSuggestionCommand(POISearcher poiSearcher, ChainSearcher chainSearcher) {
    super(poiSearcher, chainSearcher);
  }

  @Override protected void doSearch(RequestWrapper<SuggestionRequest> request,
      ContextWrapper<SuggestionContext> context,
      ResponseWrapper<SuggestionResponse> responseWrapper)
      throws SearchFlowException {
    SuggestionRequest suggestionRequest = request.getRequest();
    SuggestionContext suggestionContext = context.getContext();

    // 1- get top N chain ids
    List<String> chainIds;
    try {
      chainIds = chainSearcher.getChainIdByTagPrefix(suggestionRequest, Collections.emptyList(), null, RECALL_SIZE_CHAIN);
    } catch (Exception e) {
      throw new SearchFlowException(e, e.getMessage());
    }

    // When no chain matches, the method returns without touching the context.
    if(chainIds.size()==0){
      return;
    }

    // 2- retrieve POIs under those neighbors chain
    List<Document> docs = new ArrayList<>();
    List<String> neighbors = GeohashHelper.getAdjacentGeohashes(suggestionRequest.getUserLat(),
        suggestionRequest.getUserLon(), MIN_GEOHASH_LEN);

    try {
      Query placeQuery = POISearcher.getSchemaPlaceQueryBuilder()
          .getChainIdQuery(chainIds, neighbors, null);
      docs.addAll(poiSearcher.retrieveDocs(placeQuery, RECALL_SIZE_POI));
    } catch (Exception e) {
      throw new SearchFlowException(e, e.getMessage());
    }

    // 3- get POI brand label
    try {
      Map<String, Integer> labelCount = new HashMap<>();
      // When no documents are found or retrievePois returns null, the context is left unchanged.
      if (!docs.isEmpty()) {
        List<POI> pois = poiSearcher.retrievePois(docs, suggestionRequest.getLocale());
        if (pois != null) {
          for (POI poi : pois) {
            // Counts POIs per brand code; the first occurrence of a code starts its count at 1.
            if (labelCount.get(poi.getBrandCode()) == null) {
              labelCount.put(poi.getBrandCode(), 1);
            } else {
              labelCount.put(poi.getBrandCode(), labelCount.get(poi.getBrandCode()) + 1);
            }
          }

          // 4- rank those label and return top N
          List<String> topNBrands = getTopNBrandCode(labelCount, TOP_N);

          // 5- set context for return
          List<Suggestion> brandSuggests = new ArrayList<>(); {
            for (String brand : topNBrands) {
              Suggestion suggestion = new Suggestion();
              suggestion.setTaskType(getTaskType());

              TagQuery tagQuery = new TagQuery();
              tagQuery.setBrand(StringUtils.capitalize(brand));

              // The label is read back from the tag query's brand, so the label and the tag query
              // agree.
              suggestion.setTagQuery(tagQuery.toString());
              suggestion.setLabel(tagQuery.getBrand());

              brandSuggests.add(suggestion);
            }
          }
          suggestionContext.putSuggestionsForTaskType(getTaskType(), brandSuggests);
        }
      }
    } catch (IOException e) {
      throw new SearchFlowException(e, e.getMessage());
    }
  }

  /**
   * Sorts brand entries by count, highest first, and keeps the first N keys. For example, {A=5,
   * B=2, C=7, D=1} with N=3 gives [C, A, B]. Collections.sort is stable, so equal counts keep the
   * HashMap iteration order, and an N of zero or less yields an empty list.
   */
  private List<String> getTopNBrandCode(Map<String, Integer> labelCount, int N) {
    List<String> brands = new ArrayList<>();
    List<Map.Entry<String, Integer>> entryList = new ArrayList<>(labelCount.entrySet());
    Collections.sort(entryList, new Comparator<Map.Entry<String, Integer>>() {
      @Override
      public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
        return o2.getValue().compareTo(o1.getValue());
      }
    });

    for (Map.Entry<String, Integer> entry : entryList) {
      if (brands.size() >= N) {
        break;
      }
      String curBand = entry.getKey();
      brands.add(curBand);
    }

    return brands;
  }

  /**
   * The brand suggestions are stored under this task type.
   */
  @Override
  protected TaskType getTaskType() {
    return TaskType.CHAIN_LABEL_LOCAL;
  }
}
