/*
 * Holds the tagged queries of one geo dictionary prediction, together with the word suggestion
 * request and response they came from. The list starts empty and never becomes null:
 * setTaggedQueryList ignores null and addTaggedQuery skips null entries. hasTaggedQuery and
 * getTaggedQuery scan every field tag of every held query for a tag type. getPredictTagQuery
 * returns the held list itself, so changes made through it show up here.
 */
package com.fenvovel.query.knowledge.querypredictor.geodict;

import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTag;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.onboard.search.unifiedautosuggest.querypredict.FieldTaggedPredictResult;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.query.knowledge.Tag;

import java.util.ArrayList;
import java.util.List;

public class GeoDictPredictResult implements FieldTaggedPredictResult {
    private List<FieldTaggedQuery> taggedQueryList = new ArrayList<FieldTaggedQuery>();
    private WordSuggestionRequest wordSuggestionRequest;
    private WordSuggestionResponse wordSuggestionResponse;

    @Override
    public List<FieldTaggedQuery> getPredictTagQuery() {
        return taggedQueryList;
    }

    /**
     * The given list is kept as the same object, so later changes the caller makes to it also
     * change this result.
     */
    public void setTaggedQueryList(List<FieldTaggedQuery> taggedQueryList){
        if(null != taggedQueryList){
            this.taggedQueryList = taggedQueryList;
        }
    }

    public void clearQueryList(){
        taggedQueryList.clear();
    }

    public void addTaggedQuery(FieldTaggedQuery query){
        if(null != query){
            taggedQueryList.add(query);
        }
    }

    public WordSuggestionRequest getWordSuggestionRequest() {
        return wordSuggestionRequest;
    }

    public void setWordSuggestionRequest(
            WordSuggestionRequest wordSuggestionRequest) {
        this.wordSuggestionRequest = wordSuggestionRequest;
    }

    public WordSuggestionResponse getWordSuggestionResponse() {
        return wordSuggestionResponse;
    }

    public void setWordSuggestionResponse(
            WordSuggestionResponse wordSuggestionResponse) {
        this.wordSuggestionResponse = wordSuggestionResponse;
    }

    @Override
    public boolean hasTaggedQuery(Tag.TagType tagType) {
        for(FieldTaggedQuery query : taggedQueryList){
            List<FieldTag> fieldTags = query.getFieldTagList();
            for(FieldTag fieldTag : fieldTags){
                if(fieldTag.getTag().getType().equals(tagType)){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public List<FieldTaggedQuery> getTaggedQuery(Tag.TagType tagType) {
        List<FieldTaggedQuery> queryList = new ArrayList<FieldTaggedQuery>();
        for(FieldTaggedQuery query : taggedQueryList){
            List<FieldTag> fieldTags = query.getFieldTagList();
            for(FieldTag fieldTag : fieldTags){
                if(fieldTag.getTag().getType().equals(tagType)){
                    queryList.add(query);
                    break;
                }
            }
        }
        return queryList;
    }
}
