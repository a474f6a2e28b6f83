/*
 * Scores how ambiguous the unknown part of a tagging candidate is, and answers several yes/no
 * context questions used while tagging address queries. Text is normalized with
 * AdminCandidateGenerateHelper.handlePunc and split with its simple tokenizer. Token spans are
 * then tested against street type, door number, direction, preposition, collision and city-suffix
 * knowledge for the candidate's country. calculateTaggingAmbiguity leads into
 * calUnknownTermAmbiguity, which stores the TaggingAmbiguity built by getUnknownAmbiguity on the
 * candidate. The remaining static methods are independent checks keyed on country, tokens and
 * KnowledgeConfig switches.
 */
package com.fenvovel.query.knowledge.address.multifield;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.query.knowledge.KnowledgeConfig;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.TaggingAmbiguity;
import com.fenvovel.query.knowledge.TaggingCandidate;
import com.fenvovel.query.knowledge.address.city.CityIdentifier;
import com.fenvovel.query.knowledge.address.preposition.PrepositionIdentifier;
import com.fenvovel.query.knowledge.address.preposition.WithinEntityPrepositionIdentifier;
import com.fenvovel.query.knowledge.address.street.CollisionIdentifer;
import com.fenvovel.query.knowledge.address.street.PopularStreetIdentifier;
import com.fenvovel.query.knowledge.address.street.StreetTypeIdentifier;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class TaggingContextualHelper {

    /**
     * Ambiguity given when the whole unknown string is by itself a street type, door number or
     * direction.
     */
    private static double FULL_AMBIGUITY = 0.4;

    /**
     * Ambiguity given when the unknown string splits entirely into recognized spans and one of
     * them is a door number, outside China and with the door check enabled.
     */
    private static double PARTIAL_DOOR_NUM_AMBIGUITY = 0.1;

    /**
     * Ambiguity given when the unknown string splits entirely into recognized spans and one of
     * them is a direction.
     */
    private static double PARTIAL_DIRECTION_AMBIGUITY = 0.1;

    /**
     * Ambiguity given when the unknown string splits entirely into recognized spans and one of
     * them is a street type.
     */
    private static double PARTIAL_STREET_TYPE_AMBIGUITY = 0.1;

    private static double STREET_TYPE_LESSER_AMBIGUITY = 0.02;

    /**
     * The main entry point for the calculation of tagging ambiguity
     * 
     * @param tc candidate tagging
     */
    public static void calculateTaggingAmbiguity(TaggingCandidate tc) {
        // For now the unknown term is the only source of tagging ambiguity.
        calUnknownTermAmbiguity(tc);
    }

    /**
     * This method calculate the unknown term ambiguity
     * 
     * @param tc
     */
    public static void calUnknownTermAmbiguity(TaggingCandidate tc) {
        int unknownIndex = -1;
        ACCountry ac = null;
        String unknownStr = null;

        // When several tags are unknown, or several are country tags, the last one of each kind
        // wins. The country stays null when there is no country tag.
        for (int i = 0; i < tc.getTagList().size(); i++) {
            Tag tag = tc.getTagList().get(i);
            if (tag.isUnknown()) {
                unknownStr = tag.getName();
                unknownIndex = i;
            } else if (tag.isCountryTag()) {
                ac = KnowledgeUtil.getInstance().parseACCountry(tag.getName());
            }
        }
        // With no unknown tag, the candidate's existing ambiguity is left untouched.
        if (unknownIndex == -1)
            return;
        tc.setTaggingAmbiguity(getUnknownAmbiguity(ac, unknownStr));
    }

    /***
     * TODO: need to change this.
     * 
     * @param ac
     * @param us
     * @return
     */
    public static TaggingAmbiguity getUnknownAmbiguity(ACCountry ac, String us) {
        TaggingAmbiguity ta = new TaggingAmbiguity();
        // Whole-string checks run in the order street type, door number, direction. A string that
        // matches more than one is scored only under the first, with 0.4 in that single category.
        if (StreetTypeIdentifier.isStreetType(ac, us)) {
            ta.setUnknownStreetTypeAmbiguity(FULL_AMBIGUITY);
            return ta;
        } else if (StreetTypeIdentifier.isDoorNumber(ac, us) && KnowledgeConfig.checkTaggingAmbiguityDoor()) {
            ta.setUnknownDoorAmbiguity(FULL_AMBIGUITY);
            return ta;
        } else if (StreetTypeIdentifier.isDirection(ac, us)) {
            ta.setUnknownDirectionAmbiguity(FULL_AMBIGUITY);
            return ta;
        }
        // Without a country no span analysis is done, so an unrecognized string gets a
        // TaggingAmbiguity holding only its defaults.
        if (ac == null) {
            return ta;
        }
        us = AdminCandidateGenerateHelper.handlePunc(us);
        List<Token> tokens = null;
        try {
            tokens = AdminCandidateGenerateHelper.getTokens("fake", us,
                    AdminCandidateGenerateHelper.simpleTokenizer);
        } catch (IOException e) {
            // A tokenizer failure also returns that default result.
            return ta;
        }

        StringBuffer sb = new StringBuffer();
        SearchTerm s = null;
        LinkedList<SearchTerm> terms = new LinkedList<SearchTerm>();
        SearchTerm ss = null;
        SearchTerm tempS = null;
        // Covers the tokens right to left with recognized spans. For each end token i, spans j..i
        // grow leftward, and the leftmost span that is a door number, street type or direction
        // (checked in that order) is kept. If no span ending at i is recognized, the last span
        // built (tokens 0..i) goes into tempS and the walk stops.
        for (int i = tokens.size() - 1; i >= 0; i--) {
            sb.setLength(0);
            int start = -1;
            s = null;
            for (int j = i; j >= 0; j--) {
                sb.insert(0, " ");
                sb.insert(0, tokens.get(j).term);
                // The insert pattern leaves a trailing space in the span text, which is why each
                // check trims it.
                ss = new SearchTerm(sb.toString(), j, i, tokens.get(j).start, tokens.get(i).end);
                if (StreetTypeIdentifier.isDoorNumber(ac, sb.toString().trim())) {
                    ss.isDoor = true;
                } else if (StreetTypeIdentifier.isStreetType(ac, sb.toString().trim())) {
                    ss.isStreetType = true;

                } else if (StreetTypeIdentifier.isDirection(ac, sb.toString().trim())) {
                    ss.isDirection = true;
                }
                if (ss.isDoor || ss.isStreetType || ss.isDirection) {
                    s = ss;
                    start = j;
                }
            }
            if (s != null) {
                terms.addFirst(s);
                // Jumping i to the span start makes the loop's decrement resume at the token just
                // before the span.
                i = start;
            } else if (ss != null) {
                tempS = ss;
                terms.addFirst(ss);
                break;
            }
        }
        // check whether spanning the whole term.
        if (tempS == null) {
            for (SearchTerm st : terms) {
                // Each span carries a single flag. Repeated spans of one kind just set the same
                // value again, and a door span in China or with the door check off adds nothing.
                if (st.isDoor && ac != ACCountry.CHINA && KnowledgeConfig.checkTaggingAmbiguityDoor())
                    ta.setUnknownDoorAmbiguity(PARTIAL_DOOR_NUM_AMBIGUITY);
                else if (st.isDirection)
                    ta.setUnknownDirectionAmbiguity(PARTIAL_DIRECTION_AMBIGUITY);
                else if (st.isStreetType)
                    ta.setUnknownStreetTypeAmbiguity(PARTIAL_STREET_TYPE_AMBIGUITY);
            }
        }
        return ta;
    }

    /**
     * check all Unknown whether contain X AT S, etc mark or not
     */
    public static boolean isUnknownTermContainsXmark(TaggingCandidate tc) {
        // Tag selection matches calUnknownTermAmbiguity: the last unknown and last country tag
        // win. The text defaults to empty and the country may be null when passed to isXmarks.
        String us = "";
        ACCountry ac = null;

        for (int i = 0; i < tc.getTagList().size(); i++) {
            Tag tag = tc.getTagList().get(i);
            if (tag.isUnknown()) {
                us = tag.getName();
            } else if (tag.isCountryTag()) {
                ac = KnowledgeUtil.getInstance().parseACCountry(tag.getName());
            }
        }
        us = AdminCandidateGenerateHelper.handlePunc(us);
        List<Token> tokens = null;
        try {
            tokens = AdminCandidateGenerateHelper.getTokens("fake", us,
                    AdminCandidateGenerateHelper.simpleTokenizer);
        } catch (IOException e) {
            return false;
        }

        StringBuffer sb = new StringBuffer();
        // Tries every contiguous token span, ending at the last token first and shortest first for
        // each end, joined by single spaces. The first span isXmarks accepts returns true, and a
        // tokenizer IOException returns false.
        for (int i = tokens.size() - 1; i >= 0; i--) {
            sb.setLength(0);
            for (int j = i; j >= 0; j--) {
                if (j == i)
                    sb.append(tokens.get(j));
                else {
                    sb.insert(0, " ");
                    sb.insert(0, tokens.get(j));
                }
                if (PrepositionIdentifier.isXmarks(ac, sb.toString())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether the SearchTerm ends with a within-preposition like with|in|near.
     * 
     * @param keyword
     * @param term
     * @param ac
     * @return
     * @throws IOException
     */
    public static boolean endsWithWithinPreposition(String keyword, SearchTerm term, ACCountry ac)
            throws IOException {
        if (ac == null)
            return false; // no country => no within
        // Negative or reversed offsets mean the term has no position in the keyword, so there is
        // nothing to inspect.
        if (term.getStart() == -1 || term.getEnd() == -1 || term.getEnd() < term.getStart())
            return false;

        // The offsets index the raw keyword; that slice is normalized and re-tokenized before any
        // check.
        String match = keyword.substring(term.getStart(), term.getEnd());
        match = AdminCandidateGenerateHelper.handlePunc(match);
        List<Token> tokens = AdminCandidateGenerateHelper.getTokens("fake", match,
                AdminCandidateGenerateHelper.simpleTokenizer);
        StringBuffer sb = new StringBuffer();
        // a preposition within the last four tokens rules out a trailing within-preposition
        int i = tokens.size() - 1;
        int step = 0;
        // The condition i > 0 keeps token 0 out of both scans, so a one-token slice always yields
        // false. Any preposition hit here returns false before the within check below can run.
        while (i > 0 && step < 4) {
            sb.insert(0, " ");
            sb.insert(0, tokens.get(i).term);
            String line = sb.toString();

            if (PrepositionIdentifier.isPreposition(ac, line.trim())) {
                return false;
            }
            i--;
            step++;
        }
        // like " in|within|near "
        sb.setLength(0);
        int i2 = tokens.size() - 1;
        int step2 = 0;
        // Tests trailing spans of one and then two tokens; for tokens [a, b, c] it checks "c",
        // then "b c".
        while (i2 > 0 && step2 < 2) {
            sb.insert(0, " ");
            sb.insert(0, tokens.get(i2).term);
            String line = sb.toString();

            if (WithinEntityPrepositionIdentifier.isWithinPreposition(line.trim(), ac)) {
                return true;
            }
            i2--;
            step2++;
        }
        return false;
    }

    /** Check whether the SearchTerm starts with a within-preposition. */
    public static boolean startsWithWithinPreposition(String fingerprint, SearchTerm s, ACCountry ac)
            throws IOException {
        // Same offset rule as endsWithWithinPreposition, but with no null-country guard: ac goes
        // straight to isWithinPreposition.
        if (s.getStart() == -1 || s.getEnd() == -1 || s.getEnd() < s.getStart())
            return false;

        String match = fingerprint.substring(s.getStart(), s.getEnd());
        match = AdminCandidateGenerateHelper.handlePunc(match);
        List<Token> tokens = AdminCandidateGenerateHelper.getTokens("fake", match,
                AdminCandidateGenerateHelper.simpleTokenizer);
        StringBuffer sb = new StringBuffer();
        // like " in|within|near "
        int step = 0;
        // Tests the first token, then the first two joined by a space. The size bound keeps a
        // short slice from overrunning, and an empty slice returns false.
        while (step < 2 && step < tokens.size()) {
            String token = tokens.get(step).term;
            sb.append(token).append(" ");

            if (WithinEntityPrepositionIdentifier.isWithinPreposition(sb.toString().trim(), ac)) {
                return true;
            }
            step++;
        }

        return false;
    }

    /**
     * True only when PopularStreetIdentifier recognizes the term; an IOException counts as not
     * good.
     */
    public static boolean isGoodUnknown(String unknownTerm) {

        try {
            if (PopularStreetIdentifier.getInstance().identifyPopularStreet(unknownTerm) == false)
                return false;
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Decides whether token i, read as an admin name for match m, could instead belong to a
     * street; i must be a valid index into tokens. Checks run in a fixed order and the first
     * decisive one sets the result.
     */
    public static boolean isAmbiguousAdminToken(SearchTerm m, List<Token> tokens, int i, ACCountry ac) {
        // A zip-pattern match whose term containCharactor accepts is rejected before any token is
        // examined.
        if (m.isZipPatternMatch() && StringHelper.containCharactor(m.term))
            return false; // this is not zip pattern for sure

        // check direction
        if (StreetTypeIdentifier.isDirection(ac, tokens.get(i).term))
            return true;
        else if (StreetTypeIdentifier.isStreetType(ac, tokens.get(i).term))
            return true;
        // check street num
        else if (StreetTypeIdentifier.isDoorNumber(ac, tokens.get(i).term))
            return true;

        // Centro
        else if (ac == ACCountry.MEXICO && tokens.get(i).term.equalsIgnoreCase("centro"))
            return true;

        // Greek Street our Greetings Street
        // Mexico City Roma Norte
        // Tetuán de las Victorias
        // Santa Pola
        // Santa Brígida
        // Hong Kong and Jordan Road
        // 4651 Edwards Road

        if (i + 1 <= tokens.size() - 1 && ac != null) {

            // Runs only with a known country and a next token. A following door number means
            // ambiguous. If CollisionIdentifer says the token cannot overlap a street, false is
            // returned at once, skipping the city-suffix check below. Otherwise a prefix or suffix
            // street type next counts, each gated by its config switch.
            if (StreetTypeIdentifier.isDoorNumber(ac, tokens.get(i + 1).term))
                return true;

            // check whether the admin token may overlap with a street
            if (!CollisionIdentifer.canAdminOverlapWithStreet(ac, tokens.get(i).term))
                return false;

            // not appear in index, sparse-term(name + streetType)
            // "pyungtaek m 1",
            // "pyungtaek city m 1",
            else if (StreetTypeIdentifier.isPrefixStreetType(ac, tokens.get(i + 1).term)
                    && KnowledgeConfig.enableTaggingAmbiguityPrefixStreetTypeCheck())
                return true;

            // not appear in index, sparse-term(name + streetType)
            // "29 Watford Way",
            // "29 Watford Place",
            // "Ronda de Aragón",
            // "Greek Street",
            else if (StreetTypeIdentifier.isSuffixStreetType(ac, tokens.get(i + 1).term)
                    && KnowledgeConfig.enableTaggingambiguitySuffixStreettypeCheck())
                return true;
        }

        // both the current and the previous token are city suffixes
        if (i > 0) {
            // For example, two consecutive tokens that CityIdentifier both accepts as city
            // suffixes make the current one ambiguous.
            boolean isCurrent = CityIdentifier.isCitySuffix(ac, tokens.get(i).term);
            boolean isPrev = CityIdentifier.isCitySuffix(ac, tokens.get(i - 1).term);
            if (isCurrent && isPrev) {
                return true;
            }
        }

        return false;
    }

    public static boolean isSniffedAdminCandidateConfident(ExtendAdminCandidateGenerator.IdentifyContext identifyContext,
            ACCountry ac) {
        // A null context, null country or empty status list gives false. Otherwise true when some
        // status's implicit country parses to ac and its nearUser lies in (0, 1]; statuses with no
        // implicit country are skipped.
        if (identifyContext != null && ac != null) {
            List<AdminCandidateGenerateHelper.CityStatus> list = identifyContext.queryTaggingContext.getAdminCandidateStatus();
            if (!CollectionUtils.isNotEmpty(list))
                return false;
            for (AdminCandidateGenerateHelper.CityStatus cs : list) {
                if (StringUtils.isNotEmpty(cs.getImplicitCountry())) {
                    ACCountry accountry = KnowledgeUtil.getInstance().parseACCountry(cs.getImplicitCountry());
                    if (ac.equals(accountry) && (cs.nearUser <= 1 && cs.nearUser > 0)) {
                        return true; // sniffed candidate is with 1 near user
                    }
                }
            }
        }
        return false;
    }
}
