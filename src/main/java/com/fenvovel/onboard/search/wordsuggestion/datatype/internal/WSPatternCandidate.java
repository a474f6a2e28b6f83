/*
 * Keeps an ordered chain of term candidates in which the last entry is the matched term, and
 * exposes that term's word, prefix, match type and tag directly. getTagList and getTagQuery read
 * the whole chain instead. The score is set from outside and is only stored here.
 */
package com.fenvovel.onboard.search.wordsuggestion.datatype.internal;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.tag.TagQ;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is to represent a pattern of query terms.
 * The last term candidate is the matched one.
 */
public class WSPatternCandidate {
    private List<WSTermCandidate> candidates;

    private double score;

    public WSPatternCandidate() {
        candidates = new ArrayList<>();
    }
    /**
     * Copies the list into a new ArrayList, so adding terms to the copy leaves the source's list
     * untouched. The term objects themselves are shared, and the copy's score starts at 0.0.
     */
    public WSPatternCandidate(WSPatternCandidate candidate) {
        candidates = new ArrayList<>(candidate.candidates);
    }
    public List<WSTermCandidate> getCandidates() { return candidates; }
    /**
     * Like the other last-term getters, it has a fallback for an empty chain: null here, "" for
     * word and prefix, MISMATCH for match type and UNKNOWN for tag.
     */
    public WSTermCandidate getMatchedTermCandidate() {
        if (candidates.isEmpty()) {
            return null;
        } else {
            return candidates.get(candidates.size()-1);
        }
    }

    public void addTermCandidate(WSTermCandidate candidate) {
        candidates.add(candidate);
    }
    public String getWord() {
        if (candidates.isEmpty()) {
            return "";
        } else {
            return candidates.get(candidates.size()-1).getWord();
        }
    }

    public String getWordPrefix() {
        if (candidates.isEmpty()) {
            return "";
        } else {
            return candidates.get(candidates.size()-1).getWordPrefix();
        }
    }

    public WSMatchType getMatchType() {
        if (candidates.isEmpty()) {
            return WSMatchType.MISMATCH;
        } else {
            return candidates.get(candidates.size()-1).getMatchType();
        }
    }

    public Tag getTag() {
        if (candidates.isEmpty()) {
            return Tag.UNKNOWN;
        } else {
            return candidates.get(candidates.size()-1).getTag();
        }
    }
    public List<Tag> getTagList() {
        List<Tag> tags = new ArrayList<>();
        for ( WSTermCandidate tc : candidates ) {
            tags.add(tc.getTag());
        }
        return tags;
    }
    /**
     * Adds each term's tag and name to a single TagQ, starting with the first term.
     */
    public TagQ getTagQuery() {
        TagQ tagQ = new TagQ();
        for ( WSTermCandidate tc : candidates ) {
            tagQ.addTagValue(tc.getTag(),tc.getName());
        }
        return tagQ;
    }

    public double getScore() {
        return score;
    }
    public void setScore(double score) { this.score = score; }
}
