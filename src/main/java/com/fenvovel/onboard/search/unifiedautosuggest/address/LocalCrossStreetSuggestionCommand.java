/*
 * Suggests cross-street addresses inside the user's local regions. generateSuggestions first calls
 * hasCrossStreetTokens, which splits the query on the first cross-street delimiter it finds and
 * stores the two parts in the context. Only then are street regions fetched, and each region's
 * street index is searched with a cross-street query and a geo query that must both match. Each
 * region's matches become suggestions tagged XSTREET and STREET, are gathered across regions,
 * stored in the context under the task type and turned into candidates. Any failure during the
 * search is rethrown as SearchFlowException.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address;

import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.constants.GeoCodingConstants;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.address.helper.StreetRegion;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;
import com.fenvovel.onboard.search.searchers.StreetSearcher;
import com.fenvovel.onboard.search.unifiedautosuggest.AbstractAddressSuggestionCommand;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

public class LocalCrossStreetSuggestionCommand extends AbstractAddressSuggestionCommand {

  @Override
  public SuggestionCandidates generateSuggestions(
      RequestWrapper<SuggestionRequest> requestWrapper,
      ContextWrapper<SuggestionContext> contextWrapper,
      ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {

    SuggestionRequest request = requestWrapper.getRequest();
    SuggestionContext context = contextWrapper.getContext();
    List<StreetRegion> regions = new ArrayList();
    List<Suggestion> suggestions = new ArrayList();
    List<Long> medLevModuleIds = new ArrayList<>();

    try {
      // This check also fills context.getCrossStreets() as a side effect, and the query built
      // below reads both parts, so it must run first. When no delimiter is present nothing is
      // searched, and an empty list is stored and returned as candidates.
      if (this.hasCrossStreetTokens(context, request)) {
        regions = this.getStreetRegion(requestWrapper, contextWrapper, responseWrapper);
        // A null or empty region list leaves the suggestions empty instead of failing.
        if (regions != null && !regions.isEmpty()) {
          for (StreetRegion region : regions) {
            // Each region has its own searcher, so the query is rebuilt and run once per region.
            IndexSearcher searcher = StreetSearcher.getSearcher(region);
            BooleanQuery booleanQuery = new BooleanQuery();
            booleanQuery.add(GeocoderSuggestionQueryHelper
                .buildCrossStreetQuery(context.getCrossStreets(), context.getLanguages(),
                    request.getUserLocation(),
                    AddressSchema.getStreetSchemaName()), BooleanClause.Occur.MUST);
            // Both clauses are MUST, so a hit has to match the cross-street text and also meet the
            // geo restriction.
            booleanQuery.add(this.getGeoQuery(request, context), BooleanClause.Occur.MUST);
            // Timers are pushed and popped in pairs around the search step and the retrieval step,
            // so each phase is timed on its own.
            STimer.push("LocalCrossStreetSuggestionCommand-search");
            List results = this.runQuery(searcher, booleanQuery,
                this.getRecallSize(requestWrapper.getRequest(), contextWrapper.getContext()),
                getAutoSuggestTimeOut());
            STimer.pop();
            STimer.push("LocalCrossStreetSuggestionCommand-retrieve");
            // The first cross-street part is passed as split and only the second is trimmed.
            // getXStreetMatches gets the fixed DEFAULT_RECALL_SIZE here, not the recall size used
            // for the search above.
            List<Suggestion> regionSuggestions = SuggestionQueryHelper
                .generateSuggestion(request, AddressSearcherFactory
                    .getStreetSearcher()
                    .getXStreetMatches(request.getLocale(), request, region,
                        results, context.getCrossStreets()[0],
                        StringUtils.trim(context.getCrossStreets()[1]), DEFAULT_RECALL_SIZE, true),
                    this.getTaskType());
            STimer.pop();
            // A region with no matches adds nothing, and the loop moves on to the next region.
            if (CollectionUtils.isEmpty(regionSuggestions)) {
              continue;
            }
            for (Suggestion suggestion : regionSuggestions) {
              suggestion.setMatchedFieldList(this.getMatchedFieldList());
            }
            suggestions.addAll(regionSuggestions);
          }
        }
      }
    } catch (Exception e) {
      // Every exception, checked or not, leaves as the one declared SearchFlowException, with the
      // original kept as the cause and its message reused.
      throw new SearchFlowException(e, e.getMessage());
    }

    // The list is stored under STREET_LOCAL even when it is empty, and the same list is then
    // turned into candidates.
    context.putSuggestionsForTaskType(this.getTaskType(), suggestions);
    return this.generateCandidates(request, suggestions);
  }

  @Override
  protected TaskType getTaskType() {
    return TaskType.STREET_LOCAL;
  }

  /**
   * Tries each entry of GeoCodingConstants.CROSS_CHAR in array order and stops at the first whose
   * pattern occurs anywhere in the query, ignoring case. Because find succeeded and the split
   * limit is 2, the query becomes exactly two parts around the first match. For example, a query
   * 'A x B x C' split on delimiter x gives 'A ' and ' B x C', and a query ending in the delimiter
   * gives an empty second part. Returns false and leaves the context untouched when no delimiter
   * occurs.
   */
  public static boolean hasCrossStreetTokens(SuggestionContext context,
      SuggestionRequest request) {
    String query = request.getQuery();
    int index = 0;
    boolean found = false;
    while (index < GeoCodingConstants.CROSS_CHAR.length) {
      Pattern delimiterPatter = getDelimiterPatter(GeoCodingConstants.CROSS_CHAR[index]);
      if (delimiterPatter.matcher(query).find()) {
        context.setCrossStreets(delimiterPatter.split(query, 2));
        found = true;
        break;
      }
      ++index;
    }
    return found;
  }

  /**
   * Compiles the delimiter as a regular expression, so characters with regex meaning act as
   * operators. The flag 2 is Pattern.CASE_INSENSITIVE.
   */
  private static Pattern getDelimiterPatter(String delimiter) {
    Map<String, Pattern> delims = new HashMap<>();
    Pattern retVal = delims.get(delimiter);
    if (retVal == null) {
      retVal = Pattern.compile(delimiter, 2);
      delims.put(delimiter, retVal);
    }
    return retVal;
  }

  /**
   * Queries for this command are built per region inside generateSuggestions, and this override
   * returns null.
   */
  @Override
  protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper,
      ContextWrapper<SuggestionContext> contextWrapper,
      ResponseWrapper<SuggestionResponse> responseWrapper)
      throws IOException, QueryBuildFaildException, ParseException {
    return null;
  }

  @Override
  protected SuggestionScopeType getSuggestionScopeType() {
    return SuggestionScopeType.LOCAL;
  }

  @Override
  protected boolean shouldSkipCache() {
    return false;
  }

  /**
   * Every suggestion from this command is tagged with both the cross-street field and the street
   * field.
   */
  @Override
  protected List<Tag> getMatchedFieldList() {
    return Arrays.asList(Tag.XSTREET, Tag.STREET);
  }
}
