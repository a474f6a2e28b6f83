package com.fenvovel.onboard.search.wordsuggestion.term;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSMask;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSTerm;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSTermCandidate;
import com.fenvovel.onboard.search.wordsuggestion.util.ScoreUtil;
import com.fenvovel.onboard.search.wordsuggestion.util.WSStringUtil;
import com.fenvovel.onboard.search.wordsuggestion.util.WSUtil;

/**
 * WordSuggestionTermConverter convert a term sub document to a Term type which indicate it's a valid input
 *
 */
public class WSTermConverter {

    private String query;
    private Tag tag;
    private GeoPoint anchorPoint;

    /**
     * Initialize Term converter
     *
     * @param query         query
     * @param tag           tag
     * @param anchorPoint   anchorPoint
     */
    public WSTermConverter(String query, Tag tag, GeoPoint anchorPoint) {

        this.query = query;
        this.tag = tag;
        this.anchorPoint = anchorPoint;
    }

    /**
     *  Convert an term sub document into Term which indicate it's a valid term,with scores;
     *
     * @param term  {@link com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSTerm}
     *
     * @return Term
     */
    public WSTermCandidate convert(WSTerm term) {
        // Scores the term against this converter's query and anchor point; the tag comes from
        // getTag.
        String termName = term.getName();
        //get the matched word and tag
        com.fenvovel.onboard.search.wordsuggestion.util.WSStringUtil.WSMatchResult matchResult = WSStringUtil.getMatchedWord(query, termName);
        Tag termTag = getTag(term);

        //setup look-like score  and distance score
        double nameScore = ScoreUtil.getNameScore(termName, query);
        // Distance is measured from the term's geohash to the anchor point given to the
        // constructor.
        double distanceScore = ScoreUtil.getDistanceScore(WSUtil.getDistance(term.getGeoHash(), anchorPoint));

        // setup other fields
        WSTermCandidate converted = new WSTermCandidate(term, query, matchResult.getWord(), matchResult.getWordPrefix(), termTag, matchResult.getType());
        converted.setDistanceScore(distanceScore);
        converted.setNameScore(nameScore);
        // The frequency score depends on the resolved tag as well as the term frequency.
        converted.setFrequencyScore(ScoreUtil.getFrequencyScore(term.getFrequency(), termTag));
        return converted;
    }

    /**
     *  Convert an term from placeIndex,with scores;
     *
     * @param term
     *
     * @return Term
     */
    public WSTermCandidate convertTermFromPlaceIndex(WSTerm term) {
        String termName = term.getName();
        //get the matched word and tag
        com.fenvovel.onboard.search.wordsuggestion.util.WSStringUtil.WSMatchResult matchResult = WSStringUtil.getMatchedWord(query, termName);
        Tag tag = getTag(term);

        //setup look-like score  and distance score
        double nameScore = ScoreUtil.getNameScore(termName, query);

        // setup other fields
        WSTermCandidate converted = new WSTermCandidate(term, query, matchResult.getWord(), matchResult.getWordPrefix(), tag, matchResult.getType());
        // Place-index terms get fixed distance and frequency scores of 1, so only the name score
        // differs between them.
        converted.setDistanceScore(1);
        converted.setNameScore(nameScore);
        converted.setFrequencyScore(1);
        return converted;
    }

    /**
     * When the converter's tag is UNKNOWN, each term's tag comes from its own mask; otherwise
     * every term takes the converter's tag and its mask is ignored.
     */
    private Tag getTag(WSTerm term) {
        Tag termTag = null;
        if (tag == Tag.UNKNOWN) {
            termTag = WSMask.getTag(term.getMask());
        } else {
            termTag = tag;
        }
        return termTag;
    }
}
