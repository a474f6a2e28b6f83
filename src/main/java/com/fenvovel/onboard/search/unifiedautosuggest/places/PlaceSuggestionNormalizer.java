/*
 * Prunes place suggestions whose names do not closely match the query. doExecute leaves everything
 * untouched when the rewritten place query has two or more simple tokens. Otherwise it walks every
 * PLACES candidate group and removes suggestions rejected by isGoodNameMatch. A suggestion
 * survives if it has no place, is a local category, chain or brand task, or matches the query as a
 * prefix of its airport code. It also survives if one of the first two analyzed tokens of any of
 * its ranking names matches the normalized query by prefix or small edit distance.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.Doc2PoiHelper;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionGroup;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.search.knowledge.util.KnowledgeNormalizer;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.util.Version;

public class PlaceSuggestionNormalizer extends
    SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse> {
  /**
   * Only tokens at index 0 and 1 of each name are tested.
   */
  private static int TO_MATCH_TOKEN_INDEX = 2;
  /**
   * Queries of this length or shorter need an exact prefix match; fuzzy matching starts at three
   * characters.
   */
  private static int EXACT_PREFIX_QUERY_LENGTH = 2;

  @Override
  protected void doExecute(RequestWrapper<SuggestionRequest> request,
      ContextWrapper<SuggestionContext> context, ResponseWrapper<SuggestionResponse> response)
      throws SearchFlowException {
    SuggestionRequest csrRequest = request.getRequest();
    SuggestionContext ctx = context.getContext();
    if (ctx.getPlaceRewritedQuery() != null
        && ctx.getPlaceRewritedQuery().getSimpleTokenList() != null
        && ctx.getPlaceRewritedQuery().getSimpleTokenList().size() >= 2) {
      return;
    }

    List<SuggestionCandidates> list = ctx.getSuggestionCandidates(Component.PLACES);
    for (SuggestionCandidates sc : list) {
      for (SuggestionGroup sg : sc.getGroups()) {
        if (sg.getSuggestions() != null) {
          Iterator<Suggestion> iterator = sg.getSuggestions().iterator();
          while (iterator.hasNext()) {
            Suggestion suggestion = iterator.next();
            if (!isGoodNameMatch(suggestion, csrRequest, ctx)) {
              // Removes through the iterator, which edits the context's suggestion lists in place
              // during iteration.
              iterator.remove();
            }
          }
        }
      }
    }
  }

  public static boolean isGoodNameMatch(com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion suggestion,
      SuggestionRequest request, SuggestionContext suggestionContext) {
    if (suggestion.getPlace() == null) {
      return true;
    }
    if (suggestion.getTaskType() == TaskType.CATEGORY_LOCAL
        || suggestion.getTaskType() == TaskType.CHAIN_LOCAL
        || suggestion.getTaskType() == TaskType.BRAND_LOCAL) {
      return true;
    }

    // Relies on the prefix-airport flag set by PlacePartialQueryIdentifier; the comparison is
    // case-insensitive under Locale.ROOT.
    if (suggestionContext.getPlaceQueryIdentifier().isPrefixAirportCode() && suggestion.getPlace().getAirportCode()!=null &&
        suggestion.getPlace().getAirportCode().toLowerCase(Locale.ROOT).startsWith(request.getQuery().toLowerCase(Locale.ROOT))) {
      return true;
    }

    return matchTokens(request.getQuery(), suggestion);
  }

  /**
   * Returns false when there is no place or document, or when tokenizing throws IOException.
   */
  public static boolean matchTokens(String query, com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion suggestion) {
    if (suggestion.getPlace() == null || suggestion.getPlace().getDocument() == null) {
      return false;
    }
    try {
      Doc2PoiHelper helper = new Doc2PoiHelper();
      Set<String> names = helper.getAllNamesForRanking(suggestion.getPlace().getDocument());

      String normalizedQuery = normalizeInput(query);
      for (String name : names) {
        List<String> tokens = TokenUtility
            .getTokens("query", name, new StandardAnalyzer(Version.LUCENE_45));
        for (int i = 0; i < tokens.size() && i < TO_MATCH_TOKEN_INDEX; ++i) {
          // subList(i, i + 1) holds a single token, so each token is matched on its own.
          String testString =
              normalizeInput(StringUtils.join(tokens.subList(i, i + 1), " "));
          if (isGoodMatch(normalizedQuery, testString)) {
            return true;
          }
        }
      }

    } catch (IOException e) {
      return false;
    }
    return false;
  }

  protected List<String> simpleTokenizeQuery(SuggestionRequest csrRequest, SuggestionContext ctx)
      throws IOException {
    return TokenUtility.getTokens("query", csrRequest.getQuery(), new StandardAnalyzer(
            Version.LUCENE_45));
  }

  /**
   * Lowercases, applies ICU folding and strips all whitespace, so "Main St" is compared as
   * "mainst". The input must be non-null.
   */
  public static String normalizeInput(String str) {
    return KnowledgeNormalizer.getICUFoldedString(str.toLowerCase(Locale.ROOT)).replaceAll("\\s",
        "");
  }

  /**
   * "sta" against "starbucks" passes as a prefix. "stsr" is cut against "star", giving distance 1,
   * and passes. Any query longer than two characters passes when its distance to the equal-length
   * head of the name is at most 2.
   */
  private static boolean isGoodMatch(String query, String matched) {
    //exact prefix match
    if (matched.startsWith(query)) {
      return true;
    }

    if (query.length() <= EXACT_PREFIX_QUERY_LENGTH) {
      return false;
    }
    String substring = matched;
    if (matched.length() > query.length()) {
      substring = matched.substring(0, query.length());
    }
    int distance = StringUtils.getLevenshteinDistance(query, substring);
    if ((query.length() <= 5 && distance <= 1) || distance <= 2) {
      return true;
    }

    return false;

  }
}
