/*
 * Finds cross-street phrases such as "Main St & 5th Ave" and rewrites a parsed path so the
 * matching token becomes a street, a cross mark and a cross street. The constructor fills a
 * middle-mark set and a leading-mark set from a fixed common list plus each country's knowledge
 * repository. Split2XStreet drops one leading mark, then cuts on the first middle mark it finds;
 * createXStreetPathByLang puts the three parts into a copy of the path.
 */
package com.fenvovel.onebox.parser.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class XStreetParserHelper {

    /**
     * Lowercased middle marks; word marks carry a space on each side so they match whole words,
     * while punctuation marks are stored bare.
     */
    private TreeSet<String> middlexMarkSet = new TreeSet<String>();
    /**
     * Leading marks get one trailing space so they match only when a word follows.
     */
    private TreeSet<String> leadingxMarkSet = new TreeSet<String>();

    public final static String[] commonXMarks = new String[]{"@", "&", "/", "and", "at"};

    /**
     * Marks flagged prefix go to the leading set, and also to the middle set when flagged suffix
     * too; marks not flagged prefix go to the middle set. Countries without a repository or mark
     * list are skipped.
     */
    public XStreetParserHelper(List<ACCountry> countryList) {
        for (String xmark : commonXMarks) {
            middlexMarkSet.add(getMiddleXMark(xmark));
        }

        for (ACCountry country : countryList) {
            KnowledgeRepository kr = KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name());
            if (kr == null) continue;
            List<RootAliasContainer> list = kr.getXmarksList();
            if (list == null) continue;
            for (RootAliasContainer rac : list) {
                if (rac.isPrefix()) {
                    addLeadingxMark(rac);
                    if (rac.isSuffix()) {
                        addMiddlexMark(rac);
                    }
                } else {
                    addMiddlexMark(rac);
                }
            }
        }
    }

    private void addLeadingxMark(RootAliasContainer rac) {
        if (StringUtils.isNotEmpty(rac.getRoot())) {
            leadingxMarkSet.add(getLeadingXMark(rac.getRoot().toLowerCase()));
        }

        for (Alias alias : rac.getAliasList()) {
            if (StringUtils.isNotEmpty(alias.getAliasName())) {
                leadingxMarkSet.add(getLeadingXMark(alias.getAliasName().toLowerCase()));

            }
        }
    }

    private void addMiddlexMark(RootAliasContainer rac) {
        if (StringUtils.isNotEmpty(rac.getRoot()))
            middlexMarkSet.add(getMiddleXMark(rac.getRoot().toLowerCase()));

        for (Alias alias : rac.getAliasList()) {
            if (StringUtils.isNotEmpty(alias.getAliasName())) {
                middlexMarkSet.add(getMiddleXMark(alias.getAliasName().toLowerCase()));
            }
        }

    }

    /**
     * Returns the live set, so changes made through it affect later splits.
     */
    public Set<String> getXMarkSet() {
        return this.middlexMarkSet;
    }


    /**
     * Descending order puts "@", "/" and "&" before any space-led word mark, and a longer mark
     * before a shorter one that is its prefix.
     */
    public String[] Split2XStreet(String input) {
        input = removeLeadingPreposition(input);
        if (StringUtils.isEmpty(input)) return null;

        Iterator<String> it = this.middlexMarkSet.descendingIterator();
        while (it.hasNext()) {
            String token = it.next();
            int pos = input.toLowerCase().indexOf(token);
            // A mark needs text on both sides; otherwise the next mark is tried. Example with the
            // common marks: "Main St & 5th Ave" finds "&" at 8, giving "Main St", "&", "5th Ave",
            // with case kept since only the search copy is lowercased.
            if (pos > 0 && pos + token.length() < input.length()) {
                String[] parts = new String[3];
                parts[0] = input.substring(0, pos).trim();
                parts[1] = token.trim();
                parts[2] = input.substring(pos + token.length()).trim();

                // for EU, a purely numeric 'xxx/xx' is not a cross street
                if (Region.getCurrentRegion().equals(Region.EU) && parts[1].equals("/")) {
                    // In the EU, input like "12/4" returns null at once rather than trying the
                    // other marks.
                    if (StringUtils.isNumeric(parts[0]) == true && StringUtils.isNumeric(parts[2]) == true) {
                        return null;
                    }
                }

                return parts;
            }
        }

        return null;
    }

    /**
     * Only the first leading mark found, in descending order, is removed; as each is stored with a
     * trailing space, an input of just "at" is not stripped.
     */
    private String removeLeadingPreposition(String input) {
        Iterator<String> it = this.leadingxMarkSet.descendingIterator();
        while (it.hasNext()) {
            String token = it.next();
            if (input.toLowerCase().startsWith(token)) {
                input = input.substring(token.length()).trim();
                return input;
            }
        }

        return input;
    }


    /*
     * pathIndex is the index in the path where the crossmark pattern is found.
     * parts is the string after split into 3 parts,
     * and pathIndex marks where in the path the 3 parts should be placed.
     * */
    public ParsedPath createXStreetPathByLang(ParsedPath path, int pathIndex, String[] parts) {
        // The token at pathIndex becomes three new tokens tagged STREET, XMARK and XSTREET; other
        // tokens are the same objects. An out-of-range pathIndex gives a plain copy with no
        // cross-street tokens.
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
        // Fresh lists keep later changes to either path's parsers or partitions from reaching the
        // other; null stays null.
        ret.setParsers(path.getParsers() == null ? null : new ArrayList<>(path.getParsers()));
        ret.setPartitions(path.getPartitions() == null ? null : new ArrayList<>(path.getPartitions()));
        return ret;

    }

    @Deprecated
    public ParsedPath createXStreetPath(ParsedPath path, int pathIndex, String[] parts) {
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

        //fixed placeholder score
        ret.setScore(0.05f);
        return ret;
    }

    /*
     * //////////////////////////////////////////////
     * Private Methods
     * ////////////////////////////////////////////
     *
     */


    private String getMiddleXMark(String xmark) {
        return isPunctuationXMark(xmark) ? xmark : " " + xmark + " ";
    }

    private String getLeadingXMark(String xmark) {
        return xmark + " ";
    }

    /**
     * True only if every character is Unicode punctuation, so "@", "&" and "/" stay unpadded while
     * "and" becomes " and ".
     */
    private boolean isPunctuationXMark(String xmark) {
        return Pattern.matches("\\p{P}+", xmark);
    }
}
