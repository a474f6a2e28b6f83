/*
 * Scores how ambiguous the unrecognised part of a tagged address query is, and answers questions
 * about the tokens around it. The ambiguity path reads the candidate's tag list to get its unknown
 * term and country. It checks the whole term against the street-type, door-number and direction
 * identifiers. Failing that, it splits the term into tokens and tries to cover them from the right
 * with such phrases. The other helpers test token spans for prepositions, popular streets,
 * ambiguous admin tokens and nearby cities. All methods are static and share no state besides the
 * weight fields.
 */
package com.fenvovel.query.knowledge.address.multifield;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.TaggingAmbiguity;
import com.fenvovel.query.knowledge.TaggingCandidate;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberIdentifier;
import com.fenvovel.query.knowledge.address.preposition.PrepositionIdentifier;
import com.fenvovel.query.knowledge.address.preposition.WithinEntityPrepositionIdentifier;
import com.fenvovel.query.knowledge.address.street.PopularStreetIdentifier;
import com.fenvovel.query.knowledge.address.street.StreetTypeIdentifier;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Utility to 1. identify the contextual elements such as preposition, door,
 * direction, street-type by checking surrounding tokens
 * 
 *
 */
public class TaggingContextualHelper {
    /**
     * Weight used when the whole unknown term is a single street type, door number or direction;
     * the partial weights below are used when the term is only covered piece by piece.
     */
    private static double FULL_AMBIGUITY = 0.4;
    private static double PARTIAL_DOOR_NUM_AMBIGUITY = 0.1;
    private static double PARTIAL_DIRECTION_AMBIGUITY = 0.1;
    private static double PARTIAL_STREET_TYPE_AMBIGUITY = 0.1;
    private static double STREET_TYPE_LESSER_AMBIGUITY = 0.02;

    /**
     * the query term that can't map any fields, it might be noise, such as
     * cheap, high way, is US 101 or good or evening (en-GB), or it might be
     * very possible be a residential address street, like eston way or 10 florin
     * way
     * 
     * @param taggingCandidate
     */
    public static void calculateTaggingAmbiguity(TaggingCandidate taggingCandidate) {
        // Delegates entirely, so a candidate without an unknown tag is left untouched.
        calUnknownTermAmbiguity(taggingCandidate);
    }

    public static void calUnknownTermAmbiguity(TaggingCandidate taggingCandidate) {
        String unknownTerm = null;
        ACCountry code = null;
        int unkownIndex = -1;
        // If several tags are unknown, or several are country tags, the last of each in list order
        // wins, because each match overwrites the earlier one.
        for (int i = 0; i < taggingCandidate.getTagList().size(); i++) {
            Tag theTag = taggingCandidate.getTagList().get(i);
            if (theTag.isUnknown()) {
                unknownTerm = theTag.getName();
                unkownIndex = i;
            } else if (theTag.isCountryTag()) {
                code = ACCountry.parse(theTag.getName());
            }
        }
        // Returning here leaves any ambiguity already on the candidate unchanged; a country tag
        // alone does not trigger scoring.
        if (unkownIndex == -1) {
            return;
        }

        taggingCandidate.setTaggingAmbiguity(getUnknownAmbiguity(code, unknownTerm));

    }

    public static TaggingAmbiguity getUnknownAmbiguity(ACCountry code, String unknownTerm) {
        TaggingAmbiguity ambi = new TaggingAmbiguity();
        // The whole-term checks run in priority order, so a term that is both a street type and a
        // direction is scored only as a street type. Door numbers are never scored for China here,
        // and such terms fall through to the direction check.
        if (StreetTypeIdentifier.isStreetType(code, unknownTerm)) {
            ambi.setUnknownStreetTypeAmbiguity(FULL_AMBIGUITY);
        } else if (DoorNumberIdentifier.isDoorNumber(unknownTerm, code) && code != ACCountry.CHINA) {
            ambi.setUnknownDoorAmbiguity(FULL_AMBIGUITY);
        } else if (StreetTypeIdentifier.isDirection(code, unknownTerm)) {
            ambi.setUnknownDirectionAmbiguity(FULL_AMBIGUITY);
        } else if (code != null) {
            unknownTerm = AdminCandidateGenerateHelper.handlePunc(unknownTerm);
            try {
                List<Token> tokens = AdminCandidateGenerateHelper.getTokens("fake", unknownTerm,
                        AdminCandidateGenerateHelper.simpleTokenizer);
                StringBuffer sb = new StringBuffer();
                LinkedList<SearchTerm> adminListInReverse = new LinkedList<SearchTerm>();
                SearchTerm aUnknownSearchTerm = null;
                // Walks the tokens right to left. Each pass either consumes a matched phrase
                // ending at j or stops at the first span that matches nothing.
                for (int j = tokens.size() - 1; j >= 0; j--) {
                    sb.setLength(0);
                    // longest door/street-type/direction phrase ending at token j
                    SearchTerm theMatchedTerm = null;
                    int theMatchedOffset = -1;
                    SearchTerm localTerm = null;
                    // Grows the phrase leftward down to token 0. The last match seen has the
                    // leftmost start, so it is the longest matching phrase. The if/else chain
                    // below gives each phrase at most one flag, with door number checked first.
                    for (int k = j; k >= 0; k--) {
                        sb.insert(0, " ");
                        sb.insert(0, tokens.get(k).term);
                        // The stored text keeps a trailing space from the insert order, while the
                        // identifiers receive the trimmed form. k and j are token indices, and the
                        // last two arguments are the phrase's character offsets.
                        SearchTerm addr = new SearchTerm(sb.toString(), k, j, tokens.get(k).start, tokens.get(j).end);
                        if (DoorNumberIdentifier.isDoorNumber(sb.toString().trim(), code)) {
                            addr.isDoor = true;
                        } else if (StreetTypeIdentifier.isStreetType(code, sb.toString().trim())) {
                            addr.isStreetType = true;
                        } else if (StreetTypeIdentifier.isDirection(code, sb.toString().trim())) {
                            addr.isDirection = true;
                        }

                        if (addr.isDoor || addr.isStreetType || addr.isDirection) {
                            theMatchedTerm = addr;
                            theMatchedOffset = k;
                        }
                        // When nothing matches, this ends as the whole span from token 0 to j.
                        localTerm = addr;
                    }
                    if (theMatchedTerm != null) {
                        adminListInReverse.addFirst(theMatchedTerm);
                        // Jumping j to the phrase start lets the outer j-- move to the token just
                        // before it, so matched phrases never overlap. Example: take tokens 10,
                        // florin, way where only "way" is a street type. At j=2 the match starts
                        // at offset 2; at j=1 nothing matches, so "10 florin" becomes the unknown
                        // span and the loop stops.
                        j = theMatchedOffset;
                    } else if (localTerm != null) {
                        aUnknownSearchTerm = localTerm;
                        adminListInReverse.addFirst(localTerm);
                        break;
                    }
                }

                // Partial weights are set only when matched phrases covered every token; a single
                // unmatched span cancels them all. Repeated kinds just set the same value again.
                if (aUnknownSearchTerm == null) {
                    for (SearchTerm term : adminListInReverse) {
                        // A door phrase in China sets nothing, because its flags exclude direction
                        // and street type.
                        if (term.isDoor && code != ACCountry.CHINA)
                            ambi.setUnknownDoorAmbiguity(PARTIAL_DOOR_NUM_AMBIGUITY);
                        else if (term.isDirection) {
                            ambi.setUnknownDirectionAmbiguity(PARTIAL_DIRECTION_AMBIGUITY);
                        } else if (term.isStreetType) {
                            ambi.setUnknownStreetTypeAmbiguity(PARTIAL_STREET_TYPE_AMBIGUITY);
                        }
                    }
                }
            } catch (IOException e) {
            }

        }
        // If the tokenizer throws an IOException, the weights are skipped and the caller gets an
        // empty ambiguity.
        return ambi;
    }

    public static boolean isUnknownTermContainsXmark(TaggingCandidate taggingCandidate) {
        // This stays empty when the candidate has no unknown tag. As in calUnknownTermAmbiguity,
        // the last unknown tag and the last country tag win.
        String unknownTerm = "";
        ACCountry code = null;
        for (int i = 0; i < taggingCandidate.getTagList().size(); i++) {
            Tag theTag = taggingCandidate.getTagList().get(i);
            if (theTag.isUnknown()) {
                unknownTerm = theTag.getName();
            } else if (theTag.isCountryTag()) {
                code = ACCountry.parse(theTag.getName());
            }
        }

        unknownTerm = AdminCandidateGenerateHelper.handlePunc(unknownTerm);
        try {
            List<Token> tokens = AdminCandidateGenerateHelper.getTokens("fake", unknownTerm,
                    AdminCandidateGenerateHelper.simpleTokenizer);
            StringBuffer sb = new StringBuffer();
            // Tests every contiguous token span, covering every end position from the right and
            // every start before it. It stops at the first span the xmark check accepts; an
            // IOException counts as no match.
            for (int j = tokens.size() - 1; j >= 0; j--) {
                sb.setLength(0);
                for (int k = j; k >= 0; k--) {
                    if (k == j)
                        sb.append(tokens.get(k));
                    else {
                        sb.insert(0, " ");
                        sb.insert(0, tokens.get(k));
                    }

                    if (PrepositionIdentifier.isXmarks(code, sb.toString())) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {

        }
        return false;
    }

    // true if the term's last tokens form a within-preposition and no other preposition
    public static boolean endsWithWithinPreposition(String theString, SearchTerm unknownST, ACCountry code)
            throws IOException {
        if (code == null)
            return false;
        // A missing or reversed span returns false before substring is called.
        if (unknownST.getStart() == -1 || unknownST.getEnd() == -1 || unknownST.getEnd() < unknownST.getStart())
            return false;
        String theSubString = theString.substring(unknownST.getStart(), unknownST.getEnd());
        theSubString = AdminCandidateGenerateHelper.handlePunc(theSubString);
        List<Token> tokens = AdminCandidateGenerateHelper.getTokens("fake", theSubString,
                AdminCandidateGenerateHelper.simpleTokenizer);
        StringBuffer sb = new StringBuffer();
        int end = 0;
        // Checks suffixes of at most four tokens. The i > 0 bound never reaches token 0, so a
        // one-token span skips both loops and returns false. Example: tokens a, b, c test "c" and
        // then "b c". Any preposition among these suffixes rules out true before the within check
        // runs.
        for (int i = tokens.size() - 1; i > 0 && end < 4; i--, end++) {
            sb.insert(0, " ");
            sb.insert(0, tokens.get(i).term);
            if (PrepositionIdentifier.isPreposition(code, sb.toString().trim())) {
                return false;
            }
        }
        end = 0;
        sb.setLength(0);
        // Only suffixes of one or two tokens, again excluding token 0, are tested as
        // within-prepositions.
        for (int j = tokens.size() - 1; j > 0 && end < 2; j--, end++) {
            sb.insert(0, " ");
            sb.insert(0, tokens.get(j).term);
            if (WithinEntityPrepositionIdentifier.isWithinPreposition(sb.toString().trim(), code)) {
                return true;
            }
        }
        return false;
    }

    public static boolean startsWithWithinPreposition(String theString, SearchTerm unknownST, ACCountry code)
            throws IOException {
        // Unlike endsWithWithinPreposition, there is no null-country check and no
        // general-preposition veto; prefixes of one or two tokens starting at token 0 are tested.
        if (unknownST.getStart() == -1 || unknownST.getEnd() == -1 || unknownST.getEnd() < unknownST.getStart())
            return false;
        String theSubString = theString.substring(unknownST.getStart(), unknownST.getEnd());
        theSubString = AdminCandidateGenerateHelper.handlePunc(theSubString);
        List<Token> tokens = AdminCandidateGenerateHelper.getTokens("fake", theSubString,
                AdminCandidateGenerateHelper.simpleTokenizer);
        StringBuffer sb = new StringBuffer();
        for (int j = 0; j < 2 && j < tokens.size(); j++) {
            sb.append(tokens.get(j).term).append(" ");
            if (WithinEntityPrepositionIdentifier.isWithinPreposition(sb.toString().trim(), code)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isGoodUnknown(String unknown) {
        try {
            // Any IOException from the popular-street lookup is treated as not good.
            if (!PopularStreetIdentifier.getInstance().identifyPopularStreet(unknown)) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    public static boolean isAmbiguousAdminToken(SearchTerm aSearchTerm, List<Token> tokens, int currentTokenIndex,
            ACCountry code) {
        // A term that matched a zip pattern and contains a character, as
        // StringHelper.containCharactor judges it, is never ambiguous, whatever its tokens.
        if (aSearchTerm.isZipPatternMatch() && StringHelper.containCharactor(aSearchTerm.term))
            return false;
        // The current token is checked first; the following token is consulted only when the
        // current one matches nothing.
        if (StreetTypeIdentifier.isDirection(code, tokens.get(currentTokenIndex).term)) {
            return true;
        } else if (StreetTypeIdentifier.isStreetType(code, tokens.get(currentTokenIndex).term)) {
            return true;
        } else if (StreetTypeIdentifier.isDoorNumber(code, tokens.get(currentTokenIndex).term)) {
            return true;
        } else if (code == ACCountry.MEXICO && tokens.get(currentTokenIndex).term.equalsIgnoreCase("centro")) {
            return true;
        } else if (currentTokenIndex + 1 <= tokens.size() - 1 && code != null) {
            if (StreetTypeIdentifier.isDoorNumber(code, tokens.get(currentTokenIndex + 1).term)) {
                return true;
            } else if (StreetTypeIdentifier.isPrefixStreetType(code, tokens.get(currentTokenIndex + 1).term)) {
                return true;
            }
        }
        return false;
    }

    /**
     * if inside city, sniffed pass, blocked the non-ambiguous unknown
     */
    public static boolean isSniffedAdminCandidateConfident(ExtendAdminCandidateGenerator.IdentifyContext ic) {
        if (ic == null) {
            return false;
        }
        List<AdminCandidateGenerateHelper.CityStatus> cityStatusList = ic.queryTaggingContext.getAdminCandidateStatus();
        if (CollectionUtils.isNotEmpty(cityStatusList)) {
            for (AdminCandidateGenerateHelper.CityStatus theStatus : cityStatusList) {
                // Only a positive nearUser up to 1.0 counts. Zero, negative values and values
                // above 1.0 are skipped, and a null or empty status list gives false.
                if (theStatus.nearUser > 0 && theStatus.nearUser <= 1.0) {
                    return true;
                }
            }
        }
        return false;
    }
}
