/*
 * Suggests local street names with a single-field street query. getQuery builds a street query
 * from the raw query text and the context's languages against the street schema. It requires that
 * query together with the geo query, so results must match the text and meet the local geo
 * restriction. Suggestions carry only the STREET tag, under the task type STREET_LOCAL, the same
 * one the cross-street command uses.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address;

import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.unifiedautosuggest.AbstractAddressSuggestionCommand;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class LocalStreetSuggestionCommand extends AbstractAddressSuggestionCommand {

  @Override
  protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper,
      ContextWrapper<SuggestionContext> contextWrapper,
      ResponseWrapper<SuggestionResponse> responseWrapper)
      throws QueryBuildFaildException, ParseException, IOException {
    SuggestionContext context = contextWrapper.getContext();
    SuggestionRequest request = requestWrapper.getRequest();
    BooleanQuery query = new BooleanQuery();
    // The text is passed as typed, and no door or cross-street parsing happens here.
    query.add(GeocoderSuggestionQueryHelper.buildStreetQuery(request.getQuery(),
        context.getLanguages(),
        AddressSchema.getStreetSchemaName()), BooleanClause.Occur.MUST);
    query.add(this.getGeoQuery(request, context), BooleanClause.Occur.MUST);
    return query;
  }

  @Override
  protected TaskType getTaskType() {
    return TaskType.STREET_LOCAL;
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
   * Only STREET is tagged here, while the cross-street command under the same task type tags
   * XSTREET and STREET.
   */
  @Override
  protected List<Tag> getMatchedFieldList() {
    return Arrays.asList(Tag.STREET);
  }
}
