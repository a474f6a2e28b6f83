/*
 * Finds a unit alias plus its unit number in an address query and splits the query into UNKNOWN,
 * SUB_BUILDING and UNKNOWN tags. The public tagSubbuilding lowercases the query. The private
 * overload then tokenizes it with getTokenList and picks the longest alias among single tokens and
 * adjacent pairs. It keeps that alias only when isValidSubbuildingNumber accepts a neighbouring
 * token. Offsets found in the lowercased text then cut the original query, so tags keep the
 * caller's casing.
 */
package com.fenvovel.query.knowledge.address.tagger;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.search.commons.parser.TokenType;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class SubbuildingTaggerEfficient {
    Set<String> prefixAliasSet = new HashSet<String>();
    Set<String> suffixAliasSet = new HashSet<String>();

    private ACCountry country;
    private KnowledgeRepository repo;

    /**
     * The country is kept because getTokenList picks its separators from it; the repository,
     * fetched by ISO3 name, also serves numeric-word lookups.
     */
    public SubbuildingTaggerEfficient(ACCountry country) {
        this.country = country;
        this.repo = KnowledgeRepositoryFactory.
                getKnowledgeRepository(country.getIso3Name());
        prefixAliasSet = initializeAliases(repo.getUnitPrefixList());
    }

    /**
     * Flattens every root and alias into one set, so a hit doesn't tell which root matched; a null
     * list gives an empty set and then nothing is ever tagged.
     */
    private Set<String> initializeAliases(List<RootAliasContainer> racList) {
        Set<String> aliasSet = new HashSet<String>();
        if(racList != null) {
            for (RootAliasContainer rac : racList) {
                aliasSet.add(normalize(rac.getRoot()));
                List<Alias> aliasList = rac.getAliasList();
                for (Alias alias: aliasList) {
                    aliasSet.add(normalize(alias.getAliasName()));
                }
            }
        }
        return aliasSet;
    }


    /**
     * Example, with "apt" as a unit alias: "10 Main Apt 5 rear" yields UNKNOWN "10 Main",
     * SUB_BUILDING "Apt 5" and UNKNOWN "rear". With no accepted match the whole query becomes one
     * UNKNOWN tag.
     */
    public KnowledgeTagResult tagSubbuilding(String query) {

        String normalizedQuery = normalize(query);
        Token pefixMatch = tagSubbuilding(prefixAliasSet, normalizedQuery);
        // Fixed at the zero-length token, so the comparison below takes the prefix match whenever
        // it spans anything.
        Token suffixMatch = NO_MATCHING_TOKEN;
        Token token = pefixMatch.getLength() > suffixMatch.getLength() ? pefixMatch : suffixMatch;

        List<KnowledgeTag> tagList = new LinkedList<KnowledgeTag>();
        KnowledgeTagResult knowledgeTagResult = new KnowledgeTagResult(tagList);

        if(StringUtils.isEmpty(token.tokenString)) {
            tagList.add(new KnowledgeTag(query, TokenType.UNKNOWN));
            return knowledgeTagResult;
        }
        // start-1 drops the single character before the match, taken to be the separator that
        // ended the previous token.
        if(token.start > 0) {
            tagList.add(new KnowledgeTag(query.substring(0, token.start-1), TokenType.UNKNOWN));
        }
        tagList.add(new KnowledgeTag(query.substring(token.start, token.end), TokenType.SUB_BUILDING));
        if(token.end < query.length()) {
            // end+1 skips one separator after the match; a letter or digit right after the match is
            // kept. A match ending one char before a final separator yields an empty trailing tag.
            int trailingStart = Character.isLetterOrDigit(query.charAt(token.end)) ? token.end : token.end+1;
            tagList.add(new KnowledgeTag(query.substring(trailingStart, query.length()), TokenType.UNKNOWN));
        }
        return knowledgeTagResult;
    }

    private static final Token NO_MATCHING_TOKEN = new Token(0, 0, "");

    /**
     * A candidate replaces the match only if its cleaned text is strictly longer than the current
     * match's span, so ties keep the earlier one. A pair match stores its cleaned, space-joined
     * text: "unit" and "no." become "unit no".
     */
    private Token tagSubbuilding(Set<String> aliasSet, String query) {
        List<Token> tokenList = getTokenList(query);

        Token matchingToken = NO_MATCHING_TOKEN;
        int prevIndex = 0;
        int nextIndex = 0;
        for(int i = 0; i < tokenList.size(); i++) {
            String token = clean(tokenList.get(i).tokenString);
            if(token.length() > matchingToken.getLength() && aliasSet.contains(token)) {
                matchingToken = tokenList.get(i);
                prevIndex = i-1;
                nextIndex = i+1;
            }
            if(i+1 < tokenList.size()) {
                token = clean(tokenList.get(i).tokenString + " " + tokenList.get(i+1).tokenString);
                if(token.length() > matchingToken.getLength() && aliasSet.contains(token)) {
                    matchingToken = new Token(tokenList.get(i).start, tokenList.get(i+1).end, token);
                    prevIndex = i-1;
                    nextIndex = i+2;
                }
            }
        }

        if(matchingToken.getLength() == 0) {
            return matchingToken;
        }
        if(specialIndicators.contains(matchingToken.tokenString.toLowerCase())) {
            return matchingToken;
        }

        // The alias alone is never enough: with no number beside it the result is
        // NO_MATCHING_TOKEN, so "apt" by itself tags nothing.
        boolean hasSubbuildingNo = false;
        // A match on the last token has no next token, so it is rejected even when a number comes
        // before it.
        if(nextIndex < tokenList.size()) {
            Token nextToken = tokenList.get(nextIndex);
            if(isValidSubbuildingNumber(nextToken.tokenString)) {
                matchingToken = new Token(matchingToken.start,
                        tokenList.get(nextIndex).end,
                        matchingToken.tokenString + " " + nextToken.tokenString);
                hasSubbuildingNo = true;
            }

            // Only checked when a token follows the match. The span grows left over the number
            // before it when the token at prevIndex is "st", "nd" or "rd" split off that number
            // (not a separate word, as in "k st apt 5").
            if(prevIndex >= 1 && prevIndex < tokenList.size() &&
                    Arrays.asList(specialSuffixes).contains(tokenList.get(prevIndex).tokenString)) {
                // Example with "fl" as an alias: "3rd fl 2" tokenizes to "3", "rd", "fl", "2". The
                // "2" has already stretched the match to "fl 2", and here "3" pulls its start back
                // to 0. That gives tokenString "3 fl 2" over the span of "3rd fl 2".
                Token prevToken = tokenList.get(prevIndex-1);
                if(isValidSubbuildingNumber(prevToken.tokenString) && prevToken.end == tokenList.get(prevIndex).start) {
                    matchingToken = new Token(tokenList.get(prevIndex-1).start,
                            matchingToken.end,
                            prevToken.tokenString + " " + matchingToken.tokenString);
                    hasSubbuildingNo = true;
                }
            }
        }
        if(hasSubbuildingNo) {
            return matchingToken;
        } else {
            return NO_MATCHING_TOKEN;
        }
    }

    /**
     * Accepts, in this order: up to three digits ("12" but not "1000"), and digits/digits up to
     * five chars ("12/34"). It also accepts up to three chars holding a digit ("4b"), a single
     * letter ("a"), or a word the repository resolves as a numeric word. Blank text is rejected
     * first.
     */
    private boolean isValidSubbuildingNumber(String subbuildingNo) {
        if(StringUtils.isBlank(subbuildingNo)) {
            return false;
        }

        if(subbuildingNo.length() < 4 && StringUtils.isNumeric(subbuildingNo)) {
            return true;
        }

        if(subbuildingNo.length() < 6 && subbuildingNo.matches("\\d+/\\d+")) {
            return true;
        }

        if(subbuildingNo.length() < 4 && subbuildingNo.matches(".*\\d+.*")) {
            return true;
        }

        if(subbuildingNo.length() < 2 && StringUtils.isAlpha(subbuildingNo)) {
            return true;
        }

        if(repo.getNumericWordRoot(subbuildingNo) != null) {
            return true;
        }

        return false;
    }

    private String normalize(String string) {
        return string.toLowerCase();
    }

    /**
     * Removes every '.' and ',' anywhere in the text, so "a.p.t" matches "apt"; the tokenString
     * stored for a single-token match keeps them.
     */
    private String clean(String string) {
        return string.replaceAll("[\\.\\,]", "");
    }

    /**
     * Half-open span [start, end) of the query plus text, changed in place by getTokenList. For
     * merged matches tokenString is the cleaned, space-joined text and can differ from the spanned
     * characters.
     */
    public static class Token {

        public int start;
        public int end;

        public String getTokenString() {
            return tokenString;
        }

        public String tokenString;

        public Token(int start, int end, String tokenString) {
            this.start = start;
            this.end = end;
            this.tokenString = tokenString;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public int getLength() {
            return end-start;
        }

        @Override
        public String toString() {
            return tokenString + ";";
        }
    }

    private static String[] specialSuffixes = {"st", "nd", "rd"};
    private static List<String> specialIndicators = Arrays.asList(new String[0]);

    /**
     * Splits on separators into spans and trims skip characters off each token's ends, moving
     * start and end to match. It then splits ordinal endings off numbers and drops empty tokens.
     * Example: "apt. 5," gives "apt" (0,3) and "5" (5,6).
     */
    public List<Token> getTokenList(String query) {
        List<Token> tokenList = new ArrayList<Token>();

        char[] separator;
        // Italy also splits on '/', so "3/2" there becomes the tokens "3" and "2".
        if (ACCountry.ITALY.equals(country)) {
            separator = new char[]{' ', '\\', '-', '/'};
        } else {
            separator = new char[]{' ', '\\', '-'};
        }
        char skip[] = {' ', 0, ',', '.'};

        int start = 0;
        int end = 0;
        // end is incremented after the separator check, so at each separator end equals i and the
        // token covers [start, i); two separators in a row make an empty token.
        for (int i = 0; i < query.length(); i++) {

            for (int j = 0; j < separator.length; ++j) {
                if (query.charAt(i) == separator[j]) {
                    tokenList.add(new Token(start, end, query.substring(start, end)));
                    start = end+1;
                    break;
                }
            }

            end++;
        }

        if (start != end) {
            tokenList.add(new Token(start, end, query.substring(start, end)));
        }
        //token removed prefix symbols
        Iterator<Token> itr = tokenList.iterator();
        while (itr.hasNext()) {
            Token token = itr.next();
            StringBuilder tokenString = new StringBuilder(token.getTokenString());
            for (int i = 0; i < tokenString.length(); i++) {
                boolean contains = false;
                for (int j = 0; j < skip.length; ++j) {
                    if (tokenString.charAt(i) == skip[j]) {
                        // Deleting shifts the next character into position i, so i-- re-examines
                        // it; start advances once per deleted character to keep the span aligned.
                        tokenString.deleteCharAt(i);
                        token.start++;
                        i--;
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    break;
                }
            }

            token.tokenString = tokenString.toString();
        }
        //token removed suffix symbols
        itr = tokenList.iterator();
        while (itr.hasNext()) {
            Token token = itr.next();
            StringBuilder tokenString = new StringBuilder(token.getTokenString());
            for (int i = tokenString.length() - 1; i >= 0; i--) {
                boolean contains = false;
                for (int j = 0; j < skip.length; ++j) {
                    if (tokenString.charAt(i) == skip[j]) {
                        tokenString.deleteCharAt(i);
                        token.end--;
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    break;
                }
            }

            token.tokenString = tokenString.toString();
        }
        //Special Suffix [st, nd, rd]
        specialSuffixTokenization(tokenList);

        // Empty tokens come from adjacent separators, fully trimmed tokens and the split of a bare
        // suffix, so this sweep has to run last.
        itr = tokenList.iterator();
        while (itr.hasNext()) {
            if (itr.next().tokenString.isEmpty()) {
                itr.remove();
            }
        }
        return tokenList;
    }

    /**
     * Splits a token ending in "st", "nd" or "rd" whose rest is numeric, so "21st" at (5,9)
     * becomes "21" (5,7) and "st" (7,9). The ending isn't checked against the digits, so "21rd"
     * splits too. Because commons-lang's isNumeric counts "" as numeric, a bare "st" becomes an
     * empty token plus "st". j++ steps over the inserted token.
     */
    private static void specialSuffixTokenization(List<Token> tokenList) {
        for (int j=0; j<tokenList.size(); j++) {
            Token token = tokenList.get(j);
            String tokenString = token.tokenString;
            for (int i=0; i < specialSuffixes.length; i++) {
                if (tokenString.endsWith(specialSuffixes[i])) {
                    if (StringUtils.isNumeric(tokenString.substring(0, tokenString.length() - 2))) {
                        tokenList.add(j+1, new Token(token.end-2, token.end, specialSuffixes[i]));
                        token.end = token.end - 2;
                        token.tokenString = tokenString.substring(0, tokenString.length() - 2);
                        j++;
                        break;
                    }
                }
            }

        }
    }


}
