/*
 * Describes one suggested word: the word, its word prefix, its public match type, the tags
 * involved and the tag queries built from them.
 */
package com.fenvovel.onboard.search.wordsuggestion.datatype;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.tag.TagQ;
import com.fenvovel.onboard.commons.tag.TagQueries;

import java.util.ArrayList;
import java.util.List;

/**
 * Word suggestion service query result
 */
public class WordSuggestionResult {

    private String word;

    private String wordPrefix;

    /**
     * Has package access rather than private, so classes in this package can read and set it
     * without the accessors.
     */
    WordMatchType matchType;

    private List<Tag> tags;

    private TagQueries tagQueries;

    public WordSuggestionResult(
            String word,
            String wordPrefix,
            WordMatchType wordMatchType,
            List<Tag> tags,
            TagQueries tagQueries) {
        this.word = word;
        this.wordPrefix = wordPrefix;
        this.matchType = wordMatchType;
        this.tags = tags;
        this.tagQueries = tagQueries;
    }
    /**
     * Both short constructors default to an empty prefix, the PREFIX match type, an empty
     * ArrayList of tags and new TagQueries, so addTag and addTagQ work right away.
     */
    public WordSuggestionResult(String word) {
        this(word, "", WordMatchType.PREFIX,new ArrayList<Tag>(),new TagQueries());
    }

    public WordSuggestionResult() {
        this("", "",WordMatchType.PREFIX,new ArrayList<Tag>(),new TagQueries());
    }

    public String getWord() { return word; }
    public void setWord(String word) { this.word = word; }

    public String getWordPrefix() { return wordPrefix; }
    public void setWordPrefix(String prefix) { this.wordPrefix = prefix; }

    public List<Tag> getTags() { return tags; }
    public void setTags(List<Tag> tags) { this.tags = tags; }
    public void addTag(Tag tag) { tags.add(tag); }

    public TagQueries getTagQueries() { return tagQueries; }
    public void setTagQueries(TagQueries tagQueries) { this.tagQueries = tagQueries; }
    public void addTagQ(TagQ tagQ) { tagQueries.addTagQ(tagQ); }

    public WordMatchType getMatchType() {
        return matchType;
    }

    public void setMatchType(WordMatchType matchType) {
        this.matchType = matchType;
    }

    /**
     * Prints four labelled lines. Each tag is followed by a bar, so tags A and B give "Tags:
     * A|B|". The tag-query line uses encode() and has no trailing newline.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Word: ").append(word).append("\n");
        sb.append("WordPrefix: ").append(wordPrefix).append("\n");
        sb.append("MatchType: ").append(matchType.toString()).append("\n");
        sb.append("Tags: ");
        for (Tag tag : tags) {
            sb.append(tag.toString()).append("|");
        }
        sb.append("\n");

        sb.append("TagQueries: ");
        sb.append(tagQueries.encode());

        return sb.toString();
    }
}
