package com.fenvovel.onebox.parser.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Xstreet parse helper for xstreet, xmark.xml xstreetparser xstreetpositionparser
 */
public class XStreetParserHelper {
    /**
     * Base score of an xstreet path before the admin score of the first path is added; see
     * createXStreetPath.
     */
    private static final double XSTREET_SCORE = 0.22;

    /**
     * Order matters: when a text holds two or more of these, the split uses the one listed first
     * here, not the one leftmost in the text.
     */
    protected static final String[] commonXMarks = new String[] {"@", "&", "and", "/", "at"};

    /**
     * Word marks are stored padded with spaces, so they start with a space and sort below every
     * punctuation mark in this set.
     */
    private TreeSet<String> middlexMarkSet = new TreeSet<String>();
    // need to differentiate xmarks that are treated as prefix and also suffix of Street (e.g. near).
    private TreeSet<String> leadingxMarkSet = new TreeSet<String>();

    public XStreetParserHelper(Collection<ACCountry> targetCountries, ACLanguage dominantLanguage) {
        // load middle(suffix) commonxmarks
        for (String common : commonXMarks) {
            // Word marks become " and " and " at " so they match only between words; punctuation
            // marks stay bare.
            middlexMarkSet.add(getMiddleXMark(common));
        }

        // add punctuation marks for nospace language
        if (dominantLanguage != null && dominantLanguage.isNoSpaceLanguage()) {
            // Only the common marks are dropped here; xmarks.xml marks loaded below are still
            // added afterward.
            leadingxMarkSet.clear();
            middlexMarkSet.clear();
            middlexMarkSet.add("@");
            middlexMarkSet.add("&");
            middlexMarkSet.add("/");
            middlexMarkSet.add("-");
            // A bare space, so in these languages any space between two names acts as a separator.
            middlexMarkSet.add(" ");
        }

        // load xmarks.xml for countries
        for (ACCountry country : targetCountries) {
            KnowledgeRepository kRepo = KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name());
            loadXmark(kRepo);
        }

        if (dominantLanguage != null) {
            // load xmarks.xml for language
            KnowledgeRepository kRepo =
                    KnowledgeRepositoryFactory.getKnowledgeRepositoryByLanguage(dominantLanguage.getLanguage());
            loadXmark(kRepo);
        }
    }

    /**
     * A missing repository or xmarks list adds nothing. Prefix marks go to the leading set, and
     * also to the middle set when they are suffixes too; all others go to the middle set only.
     */
    private void loadXmark(KnowledgeRepository kRepo) {
        if (kRepo == null) {
            return;
        }
        List<RootAliasContainer> xmarksContainerList = kRepo.getXmarksList();
        if (xmarksContainerList == null) {
            return;
        }

        for (RootAliasContainer rootAlias : xmarksContainerList) {
            if (rootAlias.isPrefix()) {
                addLeadingxMark(rootAlias);
                if (rootAlias.isSuffix()) {
                    addMiddlexMark(rootAlias);
                }
            } else {
                addMiddlexMark(rootAlias);
            }
        }
    }

    /**
     * Returns the internal set itself, so changes made by a caller affect later splits.
     */
    public SortedSet<String> getMiddlexMarkSet() {
        return middlexMarkSet;
    }

    private void addLeadingxMark(RootAliasContainer rootAlias) {
        if (StringUtils.isNotEmpty(rootAlias.getRoot())) {
            // Lowercased with Locale.ROOT to match the lowercased input in
            // removeLeadingPreposition; the trailing space keeps "near " from matching the start
            // of a longer word.
            leadingxMarkSet.add(getLeadingXMark(rootAlias.getRoot().toLowerCase(Locale.ROOT)));
        }

        for (Alias alias : rootAlias.getAliasList()) {
            if (StringUtils.isNotEmpty(alias.getAliasName())) {
                leadingxMarkSet.add(getLeadingXMark(alias.getAliasName().toLowerCase(Locale.ROOT)));
            }
        }
    }

    private void addMiddlexMark(RootAliasContainer rootAlias) {
        if (StringUtils.isNotEmpty(rootAlias.getRoot())) {
            middlexMarkSet.add(getMiddleXMark(rootAlias.getRoot().toLowerCase(Locale.ROOT)));
        }

        for (Alias alias : rootAlias.getAliasList()) {
            if (StringUtils.isNotEmpty(alias.getAliasName())) {
                middlexMarkSet.add(getMiddleXMark(alias.getAliasName().toLowerCase(Locale.ROOT)));
            }
        }
    }

    public Set<String> getXMarkSet() {
        return middlexMarkSet;
    }

    // split street text at each xmark (@, &, /...)
    public List<XStreetSplit> Split2XStreet(String streetTxt) {
        // Returns an empty list when nothing is left after the leading preposition. With two or
        // more common marks in the text, at most one split is returned; otherwise there is one
        // split per middle mark found.
        List<XStreetSplit> xstreetSplitList = new ArrayList<>();

        streetTxt = removeLeadingPreposition(streetTxt);
        if (StringUtils.isEmpty(streetTxt)) {
            return xstreetSplitList;
        }

        // to handle the case like Van Nuys Blvd and Victory Pl @ Woodley Ave @ Oxnard Out
        String firstXMark = selectFirstXStreetMarkIfContainsMultipleCommonXmarks(streetTxt);
        if (firstXMark != null) {
            XStreetSplit split = splitStreetByXmark(streetTxt, firstXMark);
            if (isValidXStreet(split)) {
                xstreetSplitList.add(split);
                return xstreetSplitList;
            }
        }

        // TreeSet order is acsending
        // e.g.
        // AAA Ave and BBB Rd and CCC Pl
        // split at A and A, then
        // A and BBB Rd and CCC Pl
        // AAA and BBB Rd and CCC Pl
        // select lowest level, descendingset could detect as many pair of xstreets as possible

        Iterator<String> iter = middlexMarkSet.descendingIterator();
        while (iter.hasNext()) {
            String xMark = iter.next();
            XStreetSplit split = splitStreetByXmark(streetTxt, xMark); // already trimmed
            if (isValidXStreet(split)) {
                xstreetSplitList.add(split);
            }
        }
        return xstreetSplitList;
    }

    /**
     * if Xstreet contains multiple xmarks, select the first xmark <br>
     * check if xstreet contains multiple common xmarks. Xmarks.xml is not a must for xstreet query.
     * 
     * @param xstreetLike
     * 
     * @return firstXmark
     */
    private String selectFirstXStreetMarkIfContainsMultipleCommonXmarks(String xstreetLike) {
        List<String> xmarks = new ArrayList<>();

        for (String mark : commonXMarks) {
            // Case-sensitive substrings, padded as in middlexMarkSet; a
            // mark at position 0 does not count since no street could precede it.
            String middleMark = getMiddleXMark(mark);
            int loc = xstreetLike.indexOf(middleMark);
            if (loc > 0) {
                xmarks.add(middleMark);
            }
        }

        if (xmarks.size() >= 2) {
            return xmarks.get(0);
        } else {
            return null;
        }
    }

    /**
     * Null is invalid. In the EU region a "/" split with digits on both sides, such as 70/2321, is
     * rejected.
     */
    private boolean isValidXStreet(XStreetSplit xsplit) {
        if (xsplit == null)
            return false;
        // for EU checks if the xstreet is numbers, e.g. this is
        // a survey marker
        // with the form such as: 70/2321
        // later should deal with this type of request in uniform parsing
        if (Region.getCurrentRegion().equals(Region.EU) && xsplit.getxMark().equals("/")
                && StringUtils.isNumeric(xsplit.getStreet()) && StringUtils.isNumeric(xsplit.getxStreet())) {
            // discard
            return false;
        } else {
            return true;
        }
    }

    private XStreetSplit splitStreetByXmark(String streetTxt, String mark) {
        // Marks are already lowercase, so only the text is lowercased; the parts are cut from the
        // original text and keep their case.
        int loc = streetTxt.toLowerCase(Locale.ROOT).indexOf(mark);
        // The mark needs text on both sides, and only its first occurrence is used. "Main St & 1st
        // Ave" gives "Main St", "&", "1st Ave"; a side can still be empty after trimming.
        if (loc > 0 && loc + mark.length() < streetTxt.length()) {
            String[] substrs = new String[] {streetTxt.substring(0, loc).trim(), mark.trim(),
                    streetTxt.substring(loc + mark.length()).trim()};

            return new XStreetSplit(substrs[0], substrs[1], substrs[2]);
        }

        return null;
    }

    private String removeLeadingPreposition(String streetTxt) {
        // Descending order tries "near by " before "near ", so a longer mark is stripped rather
        // than its prefix. At most one mark is removed; with no match the text comes back
        // untrimmed.
        Iterator<String> iter = leadingxMarkSet.descendingIterator();
        while (iter.hasNext()) {
            String preposition = iter.next();
            if (streetTxt.toLowerCase(Locale.ROOT).startsWith(preposition)) {
                // remove preposition in front of street
                return streetTxt.substring(preposition.length()).trim();
            }
        }
        return streetTxt;
    }

    public ParsedPath createXStreetPathByLang(ParsedPath path, int pathIndex, String[] parts) {
        if (parts == null || parts.length != 3) return null;

        List<ParsedToken> list = new ArrayList<ParsedToken>();
        List<ParsedToken> tokenList = path.getParsedTokenList();
        for (int index = 0; index < tokenList.size(); index++) {
            if (index != pathIndex) {
                list.add(tokenList.get(index));
            } else {
                ParsedToken crossStreetToken = new ParsedToken(Tag.STREET, parts[0]);
                list.add(crossStreetToken);

                ParsedToken xmarkToken = new ParsedToken(Tag.XMARK, parts[1]);
                list.add(xmarkToken);

                ParsedToken streetToken = new ParsedToken(Tag.XSTREET, parts[2]);
                list.add(streetToken);
            }
        }

        //create a new ParsedPath
        ParsedPath ret = new ParsedPath("xstreet");
        ret.setParsedTokenList(list);
        ret.setCountryFromKnowledge(path.getCountryFromKnowledge());
        ret.setModelName(path.getModelName());
        ret.setAdminScore(path.getAdminScore());
        ret.setParsers(path.getParsers() == null ? null : new ArrayList<>(path.getParsers()));
        ret.setPartitions(path.getPartitions() == null ? null : new ArrayList<>(path.getPartitions()));
        return ret;

    }

    /**
     * Given a street token: R17= "Paris Ave" "&" "Santa Monica Blvd". M32 = [Street, XStreet, XMark] <br>
     * Need to modify R17 to: R17= Street::Paris Ave, XStreet::Santa Monica Blvd <br>
     * M22= [Street, XStreet] M32 = [Street, XMark, XStreet] <br>
     * 
     * @param xstreetSplit: Paris Ave, &, Santa Monica Blvd
     * @param needXmarkToken : M22 or M32
     */
    public ParsedPath createXStreetPath(ParsedPath firstPath, int xstreetTokenLoc, XStreetSplit xstreetSplit,
            boolean needXmarkToken) {
        // The token at xstreetTokenLoc is replaced by STREET, an optional XMARK, and XSTREET; all
        // other tokens keep their order.
        if (xstreetSplit == null)
            return null;

        List<ParsedToken> newList = new ArrayList<>();
        List<ParsedToken> oldList = firstPath.getParsedTokenList();
        for (int i = 0; i < oldList.size(); i++) {
            if (i != xstreetTokenLoc) {
                newList.add(oldList.get(i));
            } else {
                newList.add(new ParsedToken(Tag.STREET, xstreetSplit.getStreet()));
                if (needXmarkToken) {
                    newList.add(new ParsedToken(Tag.XMARK, xstreetSplit.getxMark()));
                }
                newList.add(new ParsedToken(Tag.XSTREET, xstreetSplit.getxStreet()));
            }
        }
        ParsedPath xstreetPath = new ParsedPath(firstPath.getModule());
        xstreetPath.addModule("xstreet"); // also add xstreet into module list
        xstreetPath.setKnowledgeContext(firstPath.getKnowledgeContext());
        xstreetPath.setParsedTokenList(newList);

        // copy misc from firstPath
        xstreetPath.setCountryFromKnowledge(firstPath.getCountryFromKnowledge());
        xstreetPath.setModelName(firstPath.getModelName());
        xstreetPath.setAdminScore(firstPath.getAdminScore());
        double score = XSTREET_SCORE;
        // A three-token path scores slightly lower: with admin score 0.5 it gets 0.22 * 0.99 + 0.5
        // = 0.7178 instead of 0.72.
        if (xstreetPath.getParsedTokenList().size() == 3) {
            score = score * 0.99 + firstPath.getAdminScore();
        } else {
            score = score + firstPath.getAdminScore();
        }
        xstreetPath.setScore(score);
        xstreetPath.getScoreLog().assign(this.getClass().getSimpleName(), score);
        return xstreetPath;
    }

    /**
     * Punctuation xmarks are used as they are; word xmarks are wrapped in spaces, e.g. Street AND Xstreet.
     * 
     * @param mark
     * 
     * @return the xmark to search for between street and xstreet
     */

    private String getMiddleXMark(String mark) {
        // For example, "&" stays "&" and "and" becomes " and ".
        if (isPunctuationXMark(mark)) {
            return mark;
        } else {
            return " " + mark + " ";
        }
    }

    private String getLeadingXMark(String mark) {
        return mark + " ";
    }

    private boolean isPunctuationXMark(String mark) {
        // Matches only strings made wholly of punctuation, so "&" and "/" qualify while "and" and
        // " " do not.
        return Pattern.matches("\\p{P}+", mark);
    }

}
