/*
 * Holds the ordered list of suggestions for one request together with a debug string, and folds
 * duplicate suggestions together. A caller can check with hasResult and then choose addResult or
 * mergeResult. mergeResult combines the incoming result into every existing entry with the same
 * word. Tag and tag-query merging keep the existing entries first and append only unseen ones from
 * the incoming result.
 */
package com.fenvovel.onboard.search.wordsuggestion.datatype;

import com.fenvovel.onboard.commons.knowledge.Dictionary;
import com.fenvovel.onboard.commons.response.SearchResponse;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.tag.TagQ;
import com.fenvovel.onboard.commons.tag.TagQueries;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class WordSuggestionResponse implements SearchResponse {
    private List<WordSuggestionResult> results;
    private String debugInfo = "";

    @Override
    public Object getDebugResponse() {
        return debugInfo;
    }

    public WordSuggestionResponse (List<WordSuggestionResult> results){
        this.results = results;
    }

    public WordSuggestionResponse(){
        this(new ArrayList<WordSuggestionResult>());
    }

    /**
     * Deep-copies each result through WordSuggestionResult's copy constructor, so edits to the
     * copy's results leave the source untouched; debugInfo is not copied and stays empty.
     */
    public WordSuggestionResponse(WordSuggestionResponse response){
        if(null == response){
            throw new IllegalArgumentException("null response");
        }
        this.results = new ArrayList<WordSuggestionResult>(response.getResults().size());
        for(WordSuggestionResult result: response.getResults()){
            this.results.add(new WordSuggestionResult(result));
        }
    }

    public void clear(){
        results.clear();
    }

    public List<WordSuggestionResult> getResults(){
        return results;
    }

    public void setResults(List<WordSuggestionResult> results){
        this.results = results;
    }

    public void addResult(WordSuggestionResult result){
        results.add(result);
    }

    /**
     * Words match case-insensitively ("Main" equals "MAIN"). With useDictionary, Dictionary's
     * isSameWord is also consulted for each item. A null result is never found.
     */
    public boolean hasResult(WordSuggestionResult result,boolean useDictionary){
        if(null == result){
            return false;
        }
        for(WordSuggestionResult item: results){
            if(StringUtils.equalsIgnoreCase(item.getWord(),result.getWord())){
                return true;
            }
            if(useDictionary && Dictionary.getInstance().isSameWord(item.getWord(),result.getWord())){
                return true;
            }
        }
        return false;
    }

    /**
     * Every existing item whose word equals the incoming word ignoring case absorbs its tags, tag
     * queries, word sources, personalized flag and sentences. If no item matches, the result is
     * dropped rather than added.
     */
    public void mergeResult(WordSuggestionResult result){
        if(null == result){
            return;
        }
        for(WordSuggestionResult item: results){
            if(StringUtils.equalsIgnoreCase(item.getWord(),result.getWord())){
                item.setTags(mergeTags(item.getTags(),result.getTags()));
                item.setTagQueries(mergeTagQueries(item.getTagQueries(), result.getTagQueries()));

                for(String source : result.getWordSource()){
                    item.addWordSource(source);
                }

                if(result.isPersonalized()){
                    item.setPersonalized(true);
                }

                // Sentences are appended without a duplicate check, unlike tags and word sources.
                item.addSentenceList(result.getSentenceList());
            }
        }
    }

    /**
     * Keeps all of tq1 in order, then adds only the tq2 entries whose encode() text has not been
     * seen; tq1 encoding a,b and tq2 encoding b,c yields a,b,c.
     */
    private TagQueries mergeTagQueries(TagQueries tq1, TagQueries tq2){
        TagQueries queries = new TagQueries();
        Set<String> tagSet = new LinkedHashSet<String>();
        for(TagQ tq : tq1.getTagQs()){
            queries.addTagQ(tq);
            tagSet.add(tq.encode());
        }
        for(TagQ tq : tq2.getTagQs()){
            String tqText = tq.encode();
            if(!tagSet.contains(tqText)){
                tagSet.add(tqText);
                queries.addTagQ(tq);
            }
        }
        return queries;
    }

    /**
     * Duplicates are detected with Tag.equals through contains, so each list2 tag costs a scan of
     * the growing list.
     */
    private List<Tag> mergeTags(List<Tag> list1, List<Tag> list2){
        List<Tag> tags = new ArrayList<Tag>();
        tags.addAll(list1);
        for(Tag tag : list2){
            if(!tags.contains(tag)){
                tags.add(tag);
            }
        }
        return tags;
    }

    /**
     * Ignoring null means getDebugResponse never returns null.
     */
    public void setDebugInfo(String debugInfo) {
        if(null != debugInfo){
            this.debugInfo = debugInfo;
        }
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        for(WordSuggestionResult result: results){
            sb.append(result.toString()).append("\n");
        }
        return sb.toString();
    }
}
