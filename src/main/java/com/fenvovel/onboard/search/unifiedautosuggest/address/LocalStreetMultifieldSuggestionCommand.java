/*
 * Suggests local street names by matching the query against several fields at once. getQuery
 * requires both the name query and the geo query from the parent, so a street must match the query
 * text and also meet the local geo restriction. Tokenizing, retrieval and field tagging are left
 * to the parent. The search pattern given to the constructor is passed on unchanged.
 */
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

public class LocalStreetMultifieldSuggestionCommand extends GeocoderAddressMultifieldSuggestionCommand{
  

  public LocalStreetMultifieldSuggestionCommand(
      GeocoderMultifieldSearchPattern geocoderMultifieldSearchPattern) {
    super(geocoderMultifieldSearchPattern);
  }

  @Override
  protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper,
      ContextWrapper<SuggestionContext> contextWrapper,
      ResponseWrapper<SuggestionResponse> responseWrapper)
      throws ParseException, IOException, QueryBuildFaildException {
    SuggestionRequest request = requestWrapper.getRequest();
    SuggestionContext context = contextWrapper.getContext();
    BooleanQuery query = new BooleanQuery();
    query.add(getNameQuery(request, context), BooleanClause.Occur.MUST);
    query.add(getGeoQuery(request, context), BooleanClause.Occur.MUST);
    return query;
  }

  /**
   * This task type differs from STREET_LOCAL, which the single-field street command reports.
   */
  @Override
  protected TaskType getTaskType() {
    return TaskType.STREET_LOCAL_ALLFIELD;
  }
  
  @Override
  protected SuggestionScopeType getSuggestionScopeType() {
    return SuggestionScopeType.LOCAL;
  }

  @Override
  protected boolean shouldSkipCache() {
    return false;
  }
  
}
