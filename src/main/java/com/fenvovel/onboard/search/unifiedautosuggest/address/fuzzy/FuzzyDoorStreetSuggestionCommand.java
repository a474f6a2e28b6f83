/*
 * Handles a query that starts with digits typed straight into a street name, such as "12main st",
 * by suggesting streets for a door-number tag followed by a street tag. getFuzzyCandidates splits
 * the query and returns at most one FieldTaggedQuery. doExecute runs a
 * TaggedStreetSuggestionCommand through runSuggestionCommand with Component.GEOCODER for each
 * query in that list. Any other query shape gives an empty list, so no lookup runs.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address.fuzzy;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.unifiedautosuggest.address.SimpleTaggedLocalDoorSequentialSuggestionCommand;
import com.fenvovel.onboard.search.unifiedautosuggest.address.TaggedStreetSuggestionCommand;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTag;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.query.knowledge.Tag;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.CharUtils;
import org.apache.commons.lang.StringUtils;

public class FuzzyDoorStreetSuggestionCommand extends SimpleTaggedLocalDoorSequentialSuggestionCommand {
    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
       List<FieldTaggedQuery> fuzzyFieldTaggedQueries=getFuzzyCandidates(requestWrapper,contextWrapper);
       if (CollectionUtils.isNotEmpty(fuzzyFieldTaggedQueries)){
           for (FieldTaggedQuery taggedQuery : fuzzyFieldTaggedQueries) {
               runSuggestionCommand(new TaggedStreetSuggestionCommand(taggedQuery),requestWrapper,contextWrapper,responseWrapper,Component.GEOCODER);
           }
       }
    }
    /**
     * Never returns null; the list holds either nothing or exactly one door-then-street query.
     */
    protected List<FieldTaggedQuery> getFuzzyCandidates(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper){
        List<FieldTaggedQuery> taggedQueryList=new ArrayList<>();
        String queryStr=requestWrapper.getRequest().getQuery();
        if (StringUtils.isEmpty(queryStr)){
            return taggedQueryList;
        }
        int index=0;
        StringBuilder builder=new StringBuilder();
        // Collects the leading ASCII digits. The index ends at the first non-digit, or at the
        // query length when every character is a digit.
        for (; index < queryStr.length(); index++) {
            char val=queryStr.charAt(index);
            if (CharUtils.isAsciiNumeric(val)){
                builder.append(val);
            }else {
                break;
            }
        }
        // Stops when there are no leading digits ("main"), when the query is only digits ("123"),
        // or when a Unicode space separator follows the digits ("12 main"). A tab is not a space
        // separator, so "12\tmain" goes on. The length test comes before charAt, so the index is
        // always inside the string when it is read.
        if (builder.length()==0||builder.length()==queryStr.length()||Character.isSpaceChar(queryStr.charAt(index))){
            return taggedQueryList;
        }
        String streetStr=queryStr.substring(index);
        List<FieldTag> fieldTags=new ArrayList<>();
        // For "12main st" the door tag is the exact value "12" and the street tag is the prefix
        // "main st", which lets the street name still be partly typed. Both tags are wrapped with
        // the flag set to true.
        Tag doorTag=new Tag(Tag.TagType.DOOR,builder.toString(),0.0);
        doorTag.setPrefix(false);
        FieldTag fieldTag=new FieldTag(doorTag,true);
        fieldTags.add(fieldTag);
        Tag streetTag=new Tag(Tag.TagType.STREET,streetStr,0.0);
        streetTag.setPrefix(true);
        fieldTag=new FieldTag(streetTag,true);
        fieldTags.add(fieldTag);
        FieldTaggedQuery taggedQuery=new FieldTaggedQuery(fieldTags);
        taggedQueryList.add(taggedQuery);
        return taggedQueryList;
    }
}
