/*
 * Suggests up to three brand labels for a typed prefix from the chains that have places near the
 * user. Chain ids found by tag prefix are searched within the geohash cells around the user's
 * position, and the matching documents are loaded as POIs. Their brand codes are counted, and the
 * most frequent ones become CHAIN_LABEL_LOCAL suggestions in the shared context. Failures in the
 * chain or document search become SearchFlowException. An IOException while loading or counting
 * POIs is dropped, and the context is left unchanged.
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
import org.apache.lucene.search.Query;

/**
 * Search chain label for local.
 * <ul>
 * <li>search chain id by tag prefix.</li>
 * <li>retrieve doc ids by chain ids and user location.</li>
 * <li>retrieve POIs by doc ids</li>
 * <li>extract top n brands from the retrieved POIs.</li>
 * </ul>
 */
@Deprecated
public class LocalChainLabelSuggestionCommand extends AbstractSuggestionSearchCommand {
  /**
   * Geohash precision of the user's cell and its adjacent cells, which bound the document search.
   */
  private static final int MIN_GEOHASH_LEN = 4;
  /**
   * Up to 100 documents are taken from the place search, and up to 10 chain ids from the prefix
   * lookup.
   */
  private static final int RECALL_SIZE_POI = 100;
  private static final int RECALL_SIZE_CHAIN = 10;
  /**
   * Number of brand codes kept, most frequent first.
   */
  private static final int TOP_N = 3;

  public LocalChainLabelSuggestionCommand(POISearcher poiSearcher, ChainSearcher chainSearcher) {
    super(poiSearcher, chainSearcher);
  }

  @Override
  protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                          ContextWrapper<SuggestionContext> contextWrapper,
                          ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
    SuggestionRequest request = requestWrapper.getRequest();
    SuggestionContext context = contextWrapper.getContext();
    String query = request.getQuery();
    List<String> chainIds = null;

    try {
      // An empty language list and a null name map are passed, so no chain names are collected
      // here.
      chainIds = chainSearcher.getChainIdByTagPrefix(query, Collections.emptyList(), null, RECALL_SIZE_CHAIN);
    } catch (Exception e) {
      throw new SearchFlowException(e, e.getMessage());
    }

    if (chainIds.size() == 0) {
      return;
    }
    List<String> docIds = new ArrayList<>();
    List<String> geohashList = GeohashHelper.getAdjacentGeohashes(request.getUserLat(), request.getUserLon(),
                                                                  MIN_GEOHASH_LEN);
    try {
      Query chainIdQuery = POISearcher.getSchemaPlaceQueryBuilder().getChainIdQuery(chainIds, geohashList, null);
      docIds.addAll(poiSearcher.retrieveDocs(chainIdQuery, RECALL_SIZE_POI));
    } catch (Exception e) {
      throw new SearchFlowException(e, e.getMessage());
    }

    try {
      Map<String, Integer> brandCodeCount = new HashMap<>();

      // With no documents, nothing is stored for CHAIN_LABEL_LOCAL.
      if (!docIds.isEmpty()) {
        List<POI> pois = poiSearcher.retrievePois(docIds, request.getLocale());
        if (pois != null) {
          for (POI poi : pois) {
            // Counts retrieved POIs per brand code. For example, codes A, B, A, C, A give A=3,
            // B=1, C=1.
            if (brandCodeCount.get(poi.getBrandCode()) == null) {
              brandCodeCount.put(poi.getBrandCode(), 1);
            } else {
              brandCodeCount.put(poi.getBrandCode(), brandCodeCount.get(poi.getBrandCode()) + 1);
            }
          }
          List<String> topBrandCodes = getTopNBrandCode(brandCodeCount, TOP_N);
          List<Suggestion> suggestions = new ArrayList<>();

          for (String brandCode : topBrandCodes) {
            Suggestion suggestion = new Suggestion();
            suggestion.setTaskType(getTaskType());
            TagQuery tagQuery = new TagQuery();
            tagQuery.setBrand(StringUtils.capitalize(brandCode));
            suggestion.setTagQuery(tagQuery.toString());
            // The label is read back from the TagQuery, so it is the capitalized brand code.
            suggestion.setLabel(tagQuery.getBrand());
            suggestions.add(suggestion);
          }
          context.putSuggestionsForTaskType(getTaskType(), suggestions);
        }
      }
    } catch (IOException e) {
      // ignored.
    }
  }

  /**
   * Sorts the count entries by count, highest first, and returns up to topN codes. With A=3, B=1,
   * C=1, D=2 and topN 3 it returns A, D, then either B or C: the sort is stable, so ties keep the
   * HashMap's iteration order, which is not defined. An empty map gives an empty list.
   */
  private List<String> getTopNBrandCode(Map<String, Integer> brandCodeCount, int topN) {
    List<String> rst = new ArrayList<>();
    List<Map.Entry<String, Integer>> list = new ArrayList<>(brandCodeCount.entrySet());

    // sort by count, descending
    Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
      @Override
      public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
        return o2.getValue().compareTo(o1.getValue());
      }
    });

    for (Map.Entry<String, Integer> entry : list) {
      if (rst.size() >= topN) {
        break;
      }
      rst.add(entry.getKey());
    }
    return rst;
  }

  @Override
  protected TaskType getTaskType() {
    return TaskType.CHAIN_LABEL_LOCAL;
  }
}
