/*
 * Suggests popular top-level administrative areas, tagged CITY, COUNTY and LOCALITY, with global
 * rather than local scope. getQuery builds one admin query from the query text, the user's
 * location and the context's countries against the admin schema. The command reports POPULAR_ADMIN
 * as its knowledge suggestion type.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address;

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
import com.fenvovel.onboard.search.unifiedautosuggest.AbstractAdminSuggestionCommand;
import com.fenvovel.query.knowledge.api.autosuggest.KnowledgeSuggestionType;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.search.Query;

public class TopAdminSuggestionCommand extends AbstractAdminSuggestionCommand {

   @Override
	protected  Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper,
			ContextWrapper<SuggestionContext> contextWrapper,ResponseWrapper<SuggestionResponse> responseWrapper)  throws IOException
  {
		  SuggestionRequest request = requestWrapper.getRequest();
	      SuggestionContext context = contextWrapper.getContext();
	      // Unlike the local address commands, no geo clause is added here. The user location goes
	      // into the query builder instead, and the scope is GLOBAL.
	      Query query = GeocoderSuggestionQueryHelper.buildTopAdminQuery(request.getQuery(), request.getUserLocation(),
        context.getCountries(),
        AddressSchema.getAdminSchemaName());
      return query;
  }

  @Override
  protected TaskType getTaskType() {
    return TaskType.TOP_ADMIN;
  }

  @Override
  protected SuggestionScopeType getSuggestionScopeType() {
    return SuggestionScopeType.GLOBAL;
  }

  @Override
  protected boolean shouldSkipCache() {
    return false;
  }

  @Override
  protected List<Tag> getMatchedFieldList() {
    return Arrays.asList(Tag.CITY, Tag.COUNTY, Tag.LOCALITY);
  }

  @Override
  protected KnowledgeSuggestionType getKnowledgeSuggestionType() {
    return KnowledgeSuggestionType.POPULAR_ADMIN;
  }
}
