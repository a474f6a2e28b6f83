/*
 * Holds one interpretation of a user query as an ordered list of search terms, each turned into a
 * Tag carrying a fixed base weight per tag type. The constructors pick a score calculator
 * (country-specific when a context is given), build the tag list, then compute the pattern and
 * confidence scores from it. getScore blends those two with exact boosts added later through
 * addBoostScore, and PATTERN_COMPARATOR uses that blend to sort candidates highest first. The
 * remaining queries report which tag types are present and split admin tags from the rest.
 */
package com.fenvovel.query.knowledge.cqu;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.Tag.TagType;
import com.fenvovel.query.knowledge.address.multifield.TagConfidence;
import com.fenvovel.query.knowledge.api.autosuggest.score.calculator.AbstractUnifiedSearchTermCandidateScoreCalculator;
import com.fenvovel.query.knowledge.api.autosuggest.score.calculator.UnifiedSearchTermCandidateScoreCalculatorFactory;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;

public class UnifiedSearchTermCandidate {
    /**
     * Prints scores in toString with exactly three decimals, so 0.45 shows as "0.450".
     */
    private static final NumberFormat FORMATTER = new DecimalFormat("0.000");

    /**
     * Store the score
     */
    public static Map<TagType, Double> tagScore = new HashMap<>();

    static {
        tagScore.put(TagType.CITY, 0.4);
        tagScore.put(TagType.LOCALITY, 0.3);
        tagScore.put(TagType.STATE, 0.1);
        tagScore.put(TagType.POSTALCODE, 0.4);
        tagScore.put(TagType.COUNTY, 0.3);
        tagScore.put(TagType.BRAND, 0.2);
        tagScore.put(TagType.STREET, 0.2);
        tagScore.put(TagType.STREETTYPE, 0.2);
        tagScore.put(TagType.DOOR, 0.2);
        tagScore.put(TagType.UNKNOWN, 0.0);
    }

    public boolean hasAdmin() {
        // getAdminTagList returns null for a null or empty tag list, so this is true only when at
        // least one admin tag exists; the list is built twice per call.
        return null == getAdminTagList() ? false : getAdminTagList().size() > 0;
    }

    public boolean hasBrand() {
        // Like the other has* checks, false when the tag list is null or empty.
        return containExpectedTagType(tagList, TagType.BRAND);
    }

    public boolean hasStreet() {
        return containExpectedTagType(tagList, TagType.STREET);
    }

    public boolean hasDoor() {
        return containExpectedTagType(tagList, TagType.DOOR);
    }

    public boolean hasXStreet() {
        return containExpectedTagType(tagList, TagType.XSTREET);
    }

    public String getQueryRemovedAdmin() {
        // Joins the names of non-admin tags with single spaces in tag order; if only the second of
        // two tags named "main st" and "boston" is admin, the result is "main st". A null or empty
        // tag list gives "".
        String query = "";
        if (null != tagList && tagList.size() >= 1) {
            for (Tag t : tagList) {
                if (!t.getType().isAdmin()) {
                    query += " " + t.getName();
                }
            }
            return query.trim();
        }
        return query;
    }

    /**
     * Returns null rather than an empty list when the tag list is null or empty; otherwise a new
     * list of the admin tags in order, which may be empty, so callers must check for null as
     * hasAdmin does.
     */
    public List<Tag> getAdminTagList() {
        List<Tag> tagList = null;
        if (null != this.tagList && this.tagList.size() >= 1) {
            tagList = new ArrayList<Tag>();
            for (Tag t : this.tagList) {
                if (t.getType().isAdmin()) {
                    tagList.add(t);
                }
            }
            return tagList;
        }
        return tagList;
    }

    public boolean isSimpleCandidate() {
        // Zero or one tag makes a simple candidate, while a null tag list does not.
        return null != tagList ? tagList.size() < 2 : false;
    }

    /**
     * Order matters: the calculator and context must be set and tagList built before both score
     * calculations read them. A null searchTermList keeps the empty default, giving no tags.
     * userInput is set last and plays no part in scoring.
     */
    public UnifiedSearchTermCandidate(List<UnifiedSearchTerm> searchTermList, String input,
            QueryIdentifierContext context) {
        if (null != context)
            this.candidateScoreCalculator = UnifiedSearchTermCandidateScoreCalculatorFactory
                    .getInstance(context.getCurrentCountry());
        else {
            this.candidateScoreCalculator = UnifiedSearchTermCandidateScoreCalculatorFactory.getInstance();
        }

        if (searchTermList != null) {
            this.searchTermList = searchTermList;
        }
        this.context = context;
        this.tagList = genTagList(this.searchTermList);
        this.patternScore = calculatePatternScore();
        this.confidenceScore = calculateConfidenceScore();
        this.userInput = input;
    }

    /**
     * Leaves context null, so the calculator's pattern scoring receives null.
     */
    public UnifiedSearchTermCandidate(List<UnifiedSearchTerm> searchTermList, String input) {
        this.candidateScoreCalculator = UnifiedSearchTermCandidateScoreCalculatorFactory.getInstance();

        if (searchTermList != null) {
            this.searchTermList = searchTermList;
        }

        this.tagList = genTagList(this.searchTermList);
        this.patternScore = calculatePatternScore();
        this.confidenceScore = calculateConfidenceScore();
        this.userInput = input;
    }

    public double getPatternScore() {
        return patternScore;
    }

    public void setPatternScore(double patternScore) {
        this.patternScore = patternScore;
    }

    public void addBoostScore(UnifiedBoostScore unifiedBoostScore) {
        boostScoreList.add(unifiedBoostScore);
    }

    public double getScore() {
        // Only ExactBoostScore entries count, each at a fifth of its score. With pattern 0.5,
        // confidence 0.6 and one exact boost of 1.0, the result is 0.5*0.3 + (0.6+0.2)*0.7 = 0.71.
        double boostScoreTotal = 0;
        for (UnifiedBoostScore boostScore : boostScoreList) {
            if (boostScore instanceof ExactBoostScore) {
                boostScoreTotal += boostScore.getScore() * 0.2;
            }
        }
        return patternScore * 0.3 + (confidenceScore + boostScoreTotal) * 0.7;
    }

    public List<UnifiedSearchTerm> getSearchTermList() {
        return searchTermList;
    }

    public List<Tag> getTagList() {
        return tagList;
    }

    public static List<Tag> genTagList(List<UnifiedSearchTerm> udleList) {
        List<Tag> tagList = new ArrayList<Tag>();
        // udleList must be non-null and every term must have an assigned tag, or this throws
        // NullPointerException. The constructors pass their defaulted field here.
        for (UnifiedSearchTerm udle : udleList) {
            TagType type = udle.getAssignedTag().getTagType();
            Tag tag = null;

            TagConfidence assignedTag = udle.getAssignedTag();
            // Country terms get weight 0.1 and their name replaced by the ISO3 name parsed from
            // the term text, instead of the tagScore weight.
            if (assignedTag.getTagType() == TagType.COUNTRY) {
                ACCountry ac = KnowledgeUtil.getInstance().parseACCountry(udle.getTerm());
                tag = new Tag(TagType.COUNTRY, udle, 0.1);
                tag.setName(ac.getIso3Name());
            } else {
                Double score = tagScore.get(type);
                // Covers types absent from tagScore so the Double is never unboxed as null.
                if (score == null) {
                    score = 0.0;
                }
                tag = new Tag(type, udle, score);
            }

            tagList.add(tag);
        }
        return tagList;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        // obj must be a UnifiedSearchTermCandidate or the cast throws ClassCastException. Equality
        // depends only on the search terms compared in order; scores, tags, input and context are
        // ignored, and two null term lists are unequal unless the objects are the same.
        UnifiedSearchTermCandidate mpc = (UnifiedSearchTermCandidate) obj;
        if (searchTermList != null && mpc.searchTermList != null && searchTermList.size() == mpc.searchTermList.size()) {
            for (int i = 0; i < searchTermList.size(); i++) {
                if (!searchTermList.get(i).equals(mpc.searchTermList.get(i))) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses only the search terms, in order, matching equals; a null list hashes to 0. Each
        // step computes result*32 + term hash, so term hashes 1 and 2 give 1, then 34; overflow
        // wraps silently.
        int result = 0;
        if (searchTermList != null) {
            for (int i = 0; i < searchTermList.size(); i++) {
                result += 31 * result + searchTermList.get(i).hashCode();
            }
        }

        return result;
    }

    @Override
    public String toString() {
        // The boost list is printed with its own toString, and the total is recomputed through
        // getScore.
        StringBuffer sb = new StringBuffer();
        if (searchTermList != null) {
            for (int i = 0; i < searchTermList.size(); i++) {
                if (i != 0) {
                    sb.append(", ");
                }
                sb.append(searchTermList.get(i));
            }
        }
        sb.append(", pattern score=").append(FORMATTER.format(patternScore));
        sb.append(", confidence score=").append(FORMATTER.format(confidenceScore));
        sb.append(", boost score=").append(boostScoreList);
        sb.append(", score=").append(FORMATTER.format(getScore()));
        return sb.toString();
    }

    public List<ACCountry> getVerifiedCountryList() {
        return verifiedCountryList;
    }

    public void setVerifiedCountryList(List<ACCountry> verifiedCountryList) {
        this.verifiedCountryList = verifiedCountryList;
    }

    public double getConfidence() {
        return confidence;
    }

    public void setConfidence(double confidence) {
        this.confidence = confidence;
    }

    public String getUserInput() {
        return userInput;
    }

    public QueryIdentifierContext getQueryIdentifierContext() {
        return context;
    }

    private double calculatePatternScore() {
        // Uses the calculator chosen in the constructor; context may be null.
        return this.candidateScoreCalculator.calculatePatternScore(tagList, context);
    }

    public double calculateConfidenceScore() {
        // Returns a freshly computed value without storing it; setConfidenceScore must be called
        // to change what getScore uses.
        return this.candidateScoreCalculator.calculateConfidenceScore(searchTermList, tagList);
    }

    public UnifiedSearchTerm getEndTerm() {
        // Last term, or null when the term list is null or empty.
        if (CollectionUtils.isNotEmpty(this.searchTermList)) {
            return this.searchTermList.get(searchTermList.size() - 1);
        }
        return null;
    }

    /** private method */
    private boolean containExpectedTagType(List<Tag> tagList, TagType tagTypeToCheck) {
        // A null or empty list or a null type is false; otherwise the first matching tag ends the
        // scan.
        if (null != tagList && tagList.size() >= 1 && null != tagTypeToCheck) {
            for (Tag tag : tagList) {
                if (tag.getType().equals(tagTypeToCheck)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public double getConfidenceScore() {
        return confidenceScore;
    }

    public void setConfidenceScore(double confidenceScore) {
        this.confidenceScore = confidenceScore;
    }

    public static boolean isGoodStreetCandidate(UnifiedSearchTermCandidate c) {
        String pt = getEncodedPattern(c);
        // A good street candidate is one whose encoded pattern is exactly "10" or "01"; every
        // other pattern, including "", is rejected.
        return pt.equals("10") || pt.equals("01");

    }

    public static String getEncodedPattern(UnifiedSearchTermCandidate candidate) {

        return candidate.encodePattern(TagHelper.mergeSameRole(candidate.getTagList()));
    }

    // Encodes this candidate's own tag list; the argument is not used.
    public String encodePattern(List<Tag> tagList1) {

        return candidateScoreCalculator.getEncodedPattern(tagList);

    }

    public LocalType getLocalType() {
        return localType;
    }

    public void setLocalType(LocalType localType) {
        this.localType = localType;
    }

    public List<Document> getPredictedDocumentList() {
        return predictedDocumentList;
    }

    public void setPredictedDocumentList(List<Document> predictedDocumentList) {
        this.predictedDocumentList = predictedDocumentList;
    }

    /**
     * Defaults to an immutable empty list so genTagList, equals and hashCode still work when a
     * constructor receives null.
     */
    private List<UnifiedSearchTerm> searchTermList = Collections.emptyList();

    private List<Tag> tagList;

    private List<ACCountry> verifiedCountryList;

    private double confidence = 0.0;

    private double patternScore = 0.0;

    private double confidenceScore = 0.0;

    /**
     * Filled by addBoostScore; all entries show in toString, but only ExactBoostScore ones affect
     * getScore.
     */
    private List<UnifiedBoostScore> boostScoreList = new ArrayList<UnifiedBoostScore>();

    private String userInput = null;

    private QueryIdentifierContext context = null;

    private LocalType localType = LocalType.UNKNOWN;

    private List<Document> predictedDocumentList = Collections.emptyList();

    /**
     * Always set by a constructor through the factory before any score is computed.
     */
    private AbstractUnifiedSearchTermCandidateScoreCalculator candidateScoreCalculator = null;

    public static Set<TagType> STREET_TAGTYPE_LIST = new HashSet<TagType>(
            Arrays.asList(TagType.STREET, TagType.STREETTYPE));

    public static Set<TagType> NUMBERIC_PENALIZE_TAGTYPE_LIST = new HashSet<TagType>(Arrays.asList(TagType.CITY,
            TagType.STATE, TagType.COUNTY, TagType.LOCALITY));

    /**
     * Sorts by getScore descending, recomputing the score on every comparison. Scores 0.5 for o1
     * and 0.71 for o2 give diff > 0, so it returns 1 and 0.71 comes first.
     */
    public static Comparator<UnifiedSearchTermCandidate> PATTERN_COMPARATOR = new Comparator<UnifiedSearchTermCandidate>() {
        @Override
        public int compare(UnifiedSearchTermCandidate o1, UnifiedSearchTermCandidate o2) {
            // Comparing the sign of the double difference keeps small gaps; casting 0.21 to int
            // would give 0 and wrongly call the scores equal.
            double diff = o2.getScore() - o1.getScore();
            if (diff > 0) {
                return 1;
            } else if (diff < 0) {
                return -1;
            } else {
                return 0;
            }
        }
    };

}
