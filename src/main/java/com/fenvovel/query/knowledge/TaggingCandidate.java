/*
 * Holds one possible reading of a query as an ordered list of tags, together with its score,
 * pattern cost, country, verified and good-enough flags, and the search terms behind it. It also
 * carries per-candidate status and ambiguity records. Equality and hashing look only at the tag
 * list and skip positions where both tags are UNKNOWN. Readings that differ only in the text of
 * unknown spans therefore collapse into one in hash-based collections.
 */
package com.fenvovel.query.knowledge;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.query.knowledge.address.multifield.SearchTerm;

import java.util.List;

public class TaggingCandidate {

    private List<Tag> tagList;

    private double score;

    private boolean isGoodEnough;
    private double patternCost;
    private ACCountry country;
    /**
     * Both start as new objects and their setters ignore null. The four-argument constructor
     * assigns the status directly, though, so a null status can be stored there.
     */
    private TaggingStatus taggingStatus = new TaggingStatus();
    private TaggingAmbiguity taggingAmbiguity = new TaggingAmbiguity();

    private List<SearchTerm> searchTermList;

    private boolean isVerified;

    public TaggingCandidate(List<Tag> tagList) {
        this.tagList = tagList;
    }

    /**
     * The other constructors leave score at 0.0.
     */
    public TaggingCandidate(List<Tag> tagList, double score) {
        this.tagList = tagList;
        this.score = score;
    }

    public TaggingCandidate(List<Tag> tagList, List<SearchTerm> searchTermList) {
        this(tagList);
        this.searchTermList = searchTermList;
    }

    public TaggingCandidate(List<Tag> tagList, List<SearchTerm> searchTermList, TaggingStatus taggingStatus) {
        this(tagList, searchTermList);
        this.taggingStatus = taggingStatus;
    }

    public List<Tag> getTagList() {
        return tagList;
    }

    public void setTagList(List<Tag> tagList) {
        this.tagList = tagList;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public boolean isGoodEnough() {
        return isGoodEnough;
    }

    public void setGoodEnough(boolean isGoodEnough) {
        this.isGoodEnough = isGoodEnough;
    }

    public double getPatternCost() {
        return patternCost;
    }

    public void setPatternCost(double patternCost) {
        this.patternCost = patternCost;
    }

    public ACCountry getCountry() {
        return country;
    }

    public void setCountry(ACCountry country) {
        this.country = country;
    }

    public TaggingAmbiguity getTaggingAmbiguity() {
        return taggingAmbiguity;
    }

    public void setTaggingAmbiguity(TaggingAmbiguity taggingAmbiguity) {
        if (taggingAmbiguity != null)
            this.taggingAmbiguity = taggingAmbiguity;
    }

    public TaggingStatus getTaggingStatus() {
        return taggingStatus;
    }

    public void setTaggingStatus(TaggingStatus taggingStatus) {
        if (taggingStatus != null)
            this.taggingStatus = taggingStatus;
    }

    public List<SearchTerm> getSearchTermList() {
        return searchTermList;
    }

    public void setSearchTermList(List<SearchTerm> searchTermList) {
        this.searchTermList = searchTermList;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public void setVerified(boolean isVerified) {
        this.isVerified = isVerified;
    }

    /**
     * Each tag's text ends in a newline, so the output shows one tag per line, the next line
     * starting with a comma, and the score last. tagList must be non-null here.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (Tag tag : tagList) {
            sb.append(tag).append(",");
        }
        sb.append(score);
        return sb.toString();
    }

    /**
     * A null or empty tag list counts as unknown; a single tag of any other type makes the result
     * false.
     */
    public boolean isUnknown() {
        if (tagList == null) {
            return true;
        }
        for (Tag tag : tagList) {
            if (!tag.getType().equals(Tag.TagType.UNKNOWN)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Depends only on the tag list, through each tag's name and type; UNKNOWN tags count by
     * position only.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        if (tagList != null) {
            for (Tag tag : tagList) {
                result = prime * result + ((tag == null) ? 0 : (tag.isUnknown() ? 1 : tag.hashCode()));
            }
        }
        return result;
    }

    /**
     * Reads both tag lists directly, so they must be non-null. Example: [UNKNOWN pizza, CITY
     * Paris] equals [UNKNOWN tacos, TOPCITY paris] when prefix flags agree, because the first
     * position is skipped and Tag.equals accepts the second. If only one side is UNKNOWN, the tags
     * are compared and the types differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TaggingCandidate tagc = (TaggingCandidate) obj;
        if (tagc.getTagList().size() != this.getTagList().size()) {
            return false;
        }
        for (int i = 0; i < tagc.getTagList().size(); i++) {
            if (this.getTagList().get(i).isUnknown() && tagc.getTagList().get(i).isUnknown()) {
                continue;
            }
            if (!this.getTagList().get(i).equals(tagc.getTagList().get(i))) {
                return false;
            }
        }
        return true;
    }

}
