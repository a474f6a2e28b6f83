/*
 * Models one suggested word with its prefix, match type, tags, tag queries, personalization flag,
 * source labels and the sentences it came from. The copy constructor copies each list into a new
 * container, so later adds on one instance do not show up in the other, while the list elements
 * themselves are shared. mergeEntityName replaces the word with the name taken from its sentences
 * when they all agree.
 */
package com.fenvovel.onboard.search.wordsuggestion.datatype;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.tag.TagQ;
import com.fenvovel.onboard.commons.tag.TagQueries;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Sentence;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class WordSuggestionResult {
    private String word;
    private String wordPrefix;
    /**
     * Package-private, unlike the other fields, so classes in this package can read it directly.
     */
    WordMatchType matchType;
    private List<Tag> tags;
    private TagQueries tagQueries;
    private boolean isPersonalized = false;
    private List<String> wordSource = new ArrayList<String>();
    private List<Sentence> sentenceList = new ArrayList<Sentence>();

    public WordSuggestionResult(String word, String wordPrefix,  WordMatchType matchType,
                                List<Tag> tags, TagQueries tagQueries){
        this.word = word;
        this.wordPrefix = wordPrefix;
        this.matchType = matchType;
        this.tags = tags;
        this.tagQueries = tagQueries;
    }

    /**
     * Defaults to the PREFIX match type with an empty prefix, an empty tag list and an empty
     * TagQueries.
     */
    public WordSuggestionResult(String word){
        this(word,"", WordMatchType.PREFIX,new ArrayList<Tag>(),new TagQueries());
    }

    public WordSuggestionResult(){
        this("","",  WordMatchType.PREFIX,new ArrayList<Tag>(),new TagQueries());
    }

    /**
     * Requires a non-null source; the TagQueries is copied through its own copy constructor.
     */
    public WordSuggestionResult(WordSuggestionResult result){
        this.word = result.word;
        this.wordPrefix = result.wordPrefix;
        this.matchType = result.matchType;
        this.tags = new ArrayList<Tag>(result.tags);
        this.tagQueries = new TagQueries(result.tagQueries);
        this.isPersonalized = result.isPersonalized;
        this.wordSource = new ArrayList<String>(result.wordSource);
        this.sentenceList = new ArrayList<Sentence>(result.sentenceList);
    }

    public String getWord(){
        return word;
    }

    public void setWord(String word){
        this.word = word;
    }

    public String getWordPrefix(){
        return wordPrefix;
    }

    public void setWordPrefix(String wordPrefix){
        this.wordPrefix = wordPrefix;
    }

    public List<Tag> getTags(){
        return tags;
    }

    public void setTags(List<Tag> tags){
        this.tags = tags;
    }

    public void addTag(Tag tag){
        tags.add(tag);
    }

    public TagQueries getTagQueries(){
        return tagQueries;
    }

    public void setTagQueries(TagQueries tagQueries){
        this.tagQueries = tagQueries;
    }

    public void addTagQ(TagQ q){
        tagQueries.addTagQ(q);
    }

    public WordMatchType getMatchType() {
        return matchType;
    }

    public void setMatchType(WordMatchType matchType) {
        this.matchType = matchType;
    }

    public boolean isPersonalized() {
        return isPersonalized;
    }

    public void setPersonalized(boolean isPersonalized) {
        this.isPersonalized = isPersonalized;
    }

    /**
     * Keeps sources unique by equals, so merging the same source twice records it once.
     */
    public void addWordSource(String source){
        if(!wordSource.contains(source)){
            wordSource.add(source);
        }
    }

    public List<String> getWordSource() {
        return wordSource;
    }

    public List<Sentence> getSentenceList(){
        return sentenceList;
    }

    public void addSentence(Sentence sentence) {
        sentenceList.add(sentence);
    }

    /**
     * Appends each sentence in order; the argument must be non-null.
     */
    public void addSentenceList(List<Sentence> sentenceList) {
        for (Sentence sentence : sentenceList)
            addSentence(sentence);
    }

    public void setSentenceList(List<Sentence> sentenceList){
        this.sentenceList = sentenceList;
    }

    public void clearSentenceList(){
        this.sentenceList.clear();
    }

    /**
     * Takes the name of the first NameCandidate of each sentence and, only if all of them are the
     * same exact string, replaces word with it. Two sentences both led by "Main St" set word to
     * "Main St", while "Main St" and "main st" leave it unchanged. An empty sentence list also
     * leaves word unchanged, and every sentence must carry at least one source name.
     */
    public void mergeEntityName(){
        Set<String> nameSet = new LinkedHashSet<String>();
        for (Sentence sentence : sentenceList){
            NameCandidate nameCandidate = sentence.getSourceNameList().get(0);
            nameSet.add(nameCandidate.getName());
        }
        if (nameSet.size() == 1){
            word = sentenceList.get(0).getSourceNameList().get(0).getName();
        }
    }

    /**
     * Omits personalization, sources and sentences; each tag is followed by a "|", including the
     * last.
     */
    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("Word: ").append(word).append("\n");
        sb.append("WordPrefix: ").append(wordPrefix).append("\n");
        sb.append("MatchType: ").append(matchType.toString()).append("\n");
        sb.append("Tags: ");
        for(Tag tag: tags){
            sb.append(tag.toString()).append("|");
        }
        sb.append("\n");
        sb.append("TagQueries: ");
        sb.append(tagQueries.encode());
        return sb.toString();
    }
}
