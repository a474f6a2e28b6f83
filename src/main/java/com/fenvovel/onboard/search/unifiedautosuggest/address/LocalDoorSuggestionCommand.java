/*
 * Suggests local door-number addresses with a single door query built from the query text.
 * getQuery joins a door query, built from the door found in the query and from the local street
 * regions, with a geo query that must also match. getGeocodedAddresses looks up rich geocoded
 * addresses for one region and its door numbers. Suggestions are tagged DOOR and STREET.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address;

import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.helper.StreetRegion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.StreetSearcher;
import com.fenvovel.onboard.search.unifiedautosuggest.AbstractAddressSuggestionCommand;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class LocalDoorSuggestionCommand extends AbstractAddressSuggestionCommand {

  @Override
  protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper,
      ContextWrapper<SuggestionContext> contextWrapper,
      ResponseWrapper<SuggestionResponse> responseWrapper)
      throws QueryBuildFaildException, ParseException, IOException {
    SuggestionContext context = contextWrapper.getContext();
    SuggestionRequest request = requestWrapper.getRequest();
    // Only the door extraction uses this lowercased text, and the raw query is still passed as the
    // text to match. getGeocodedAddresses extracts the door from the raw query without lowercasing
    // it.
    String normalizedQuery = request.getQuery().toLowerCase();
    BooleanQuery query = new BooleanQuery();
    // Besides the door and the text, the door query builder receives the street regions from
    // getStreetRegions, the context's languages and the recall size.
    query.add(GeocoderSuggestionQueryHelper.buildDoorQuery(
        GeocoderSuggestionQueryHelper.getDoor(normalizedQuery),
        this.getStreetRegions(request, context), request.getQuery(), context.getLanguages(),
        getRecallSize(request, context), AddressSchema.getStreetSchemaName()), BooleanClause.Occur.MUST);
    query.add(this.getGeoQuery(request, context), BooleanClause.Occur.MUST);
    return query;
  }
  
  @Override
  protected List<GeoCodedAddress> getGeocodedAddresses(StreetRegion region,
      SuggestionRequest request, List<Integer> doors) throws Exception {
    // A one-entry map from the region to its door numbers is the form the street searcher takes.
    // Unlike the multifield door command, this calls retrieveRichGeocodedAddress and passes the
    // door that getDoor extracts.
    Map<StreetRegion,List<Integer>> hints = new HashMap<StreetRegion,List<Integer>>();
    hints.put(region, doors);
    return StreetSearcher.retrieveRichGeocodedAddress(request.getLocale(), request, hints, 
        GeocoderSuggestionQueryHelper.getDoor(request.getQuery()),
        request.getQuery());
  }

  @Override
  protected TaskType getTaskType() {
    return TaskType.DOOR_LOCAL;
  }

  @Override
  protected SuggestionScopeType getSuggestionScopeType() {
    return SuggestionScopeType.LOCAL;
  }

  @Override
  protected boolean shouldSkipCache() {
    return false;
  }

  @Override
  protected List<Tag> getMatchedFieldList() {
    return Arrays.asList(Tag.DOOR, Tag.STREET);
  }

}
