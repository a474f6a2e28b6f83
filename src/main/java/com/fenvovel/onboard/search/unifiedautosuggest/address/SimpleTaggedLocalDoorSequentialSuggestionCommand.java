/*
 * Turns input whose first or last understood term is tagged as a door (house number) into one
 * door-plus-street tagged query, then runs a tagged street suggestion for it against the geocoder.
 * doExecute first asks the address policy whether this run applies. It then gets candidates from
 * getSimpleDoorTaggingCandidates and runs a TaggedStreetSuggestionCommand for each one, passing
 * the same request, context and response wrappers. The query hooks at the end return null, zero or
 * false, and doExecute does not call them.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address;

import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.unifiedautosuggest.AbstractAddressSuggestionCommand;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTag;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.QueryParserHelper;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.Tag.TagType;
import com.fenvovel.query.knowledge.cqu.UnifiedSearchTerm;
import com.fenvovel.query.knowledge.cqu.UnifiedSearchTermHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;

/**
 * local house number with local street search
 */
public class SimpleTaggedLocalDoorSequentialSuggestionCommand extends AbstractAddressSuggestionCommand{

    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
                    ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
	    SuggestionRequest request = requestWrapper.getRequest();
	    SuggestionContext context = contextWrapper.getContext();
	    // The policy gate covers the whole command; when it says no, the response is left as it
	    // was.
	    if (!addressPolicy.runTaggedDoorMultifield(request, context)) {
	        return; 
	    }

	    // The helper returns either an empty list or a list holding exactly one tagged query.
	    List<FieldTaggedQuery> fieldTaggedQuerys = getSimpleDoorTaggingCandidates(context);
	    
        if (CollectionUtils.isNotEmpty(fieldTaggedQuerys)) {
        	for (FieldTaggedQuery query : fieldTaggedQuerys) {
                TaggedStreetSuggestionCommand command = new TaggedStreetSuggestionCommand(query);
                // Each candidate runs as its own street command under the GEOCODER component,
                // writing into the shared response wrapper.
                runSuggestionCommand(command, requestWrapper, contextWrapper, responseWrapper, Component.GEOCODER);
            }
        }
    }
	
	/**
	 * Reads the extended search terms of the dictionary-based query understanding. It returns an
	 * empty list when there are no terms or when neither end term carries the DOOR type. Otherwise
	 * it returns one query with a door tag and, when there are two or more terms, a street tag
	 * built from the remaining terms.
	 */
	public static List<FieldTaggedQuery> getSimpleDoorTaggingCandidates(SuggestionContext context) {
        List<UnifiedSearchTerm> searchTerms = context.getDictBasedQueryUnderstanding().getExtendSearchTermList();

        if (CollectionUtils.isEmpty(searchTerms)) {
            return Collections.emptyList();
        }
        
        // Only the two end terms are tested, so a door term in the middle of the input yields no
        // candidate.
        if (!UnifiedSearchTermHelper.containsType(searchTerms.get(0), TagType.DOOR)
            && !UnifiedSearchTermHelper.containsType(searchTerms.get(searchTerms.size() - 1), TagType.DOOR)) {
            return Collections.emptyList();
        }

        List<FieldTaggedQuery> result = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(searchTerms)) {
            List<FieldTag> searchTermTags = new ArrayList<>();

            // The default layout puts the door first and the street after it. For terms
            // ["12","main","st"], the door is index 0 and the street combines indices 1 up to 3,
            // giving "main st".
            int doorIndex = 0;
            int streetStartIndex = 1;
            int streetEndIndex = searchTerms.size();
            
            // door is the last term, the street terms precede it
            if (!UnifiedSearchTermHelper.containsType(searchTerms.get(0), TagType.DOOR)) {
                doorIndex = searchTerms.size() - 1;
                streetStartIndex = 0;
                streetEndIndex = searchTerms.size() - 1;
            }

            // The door tag carries the term text as it stands, with a score of 0.0, and is not
            // prefix-matched.
            Tag doorTag = new Tag(TagType.DOOR, searchTerms.get(doorIndex).getTerm(), 0.0);
            doorTag.setPrefix(false);

            searchTermTags.add(new FieldTag(doorTag, true));

            // A single door term produces a query with only the door tag.
            if (searchTerms.size() > 1) {
                Tag streetTag = new Tag(TagType.STREET, QueryParserHelper.getCombinedQuery(searchTerms, streetStartIndex, streetEndIndex), 0.0);
                // Prefix matching on the street is turned on only when the street terms come after
                // the door, that is, when they are at the end of the input.
                if (streetStartIndex != 0) {
                    streetTag.setPrefix(true);
                }
                searchTermTags.add(new FieldTag(streetTag, true));
            }

            result.add(new FieldTaggedQuery(searchTermTags));
        }

        return result;
    }

    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws IOException, QueryBuildFaildException, ParseException {
        return null;
    }

    @Override
    protected TaskType getTaskType() {
        return null;
    }

    @Override
    protected SuggestionScopeType getSuggestionScopeType() {
        return null;
    }

    @Override
    protected boolean shouldSkipCache() {
        return false;
    }

    @Override
    protected int getRecallSize(SuggestionRequest request, SuggestionContext context) {
        return 0;
    }

}
