package com.fenvovel.query.knowledge.address.tagger.street;

import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.query.knowledge.address.tagger.KnowledgeTag;
import com.fenvovel.query.knowledge.address.tagger.KnowledgeTagResult;
import com.fenvovel.query.knowledge.parser.TokenType;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class CNStreetCandidateGenerator extends AbstractStreetCandidateGenerator {
    public Pattern PATTERN_NUMERIC_WORD;

    public CNStreetCandidateGenerator(KnowledgeRepository repo) {
        super(repo);
        // Every signature listed here except "N" has its own branch in
        // CNStreetTagger.standardizeLocalStreetName; any other signature takes the whole string as
        // the body there.
        streetPatternRank = Arrays.asList("NDSS", "NSDS", "NSS", "NDNS", "NDS", "NSD", "DNS", "NS", "ND", "DN", "N");
        // Built once from the repository's numeric words, so later changes to that list are not
        // picked up by this instance.
        PATTERN_NUMERIC_WORD = Pattern.compile(createPatternFromAliasContainers(repo.getNumericWordList()));
    }
    /**
     * {@inheritDoc}
     * 1. removes whitespace, dashes (-) and commas (,)
     * 2. removes strings within parentheses
     * 3. removes condition punctuation and replaces numeric words by their standard form
     * 4. removes terms that appears like house number in the end
     * 5. converts the result into lower case
     * 6. splits the result into single characters
     * 7. calls method generateCandidates
     */
    @Override
    protected void tag(String query) {
        // The trailing ? lets the pattern match empty strings too, which replace with nothing, so
        // only whitespace, dashes and commas are removed.
        query = query.replaceAll("([\\s-,]?)", "");
        query = removeParentheses(query);
        query = StringHelper.removeConditionPunctuation(query);
        query = replaceNumbers(query);
        // The whole group is optional, so a query with no trailing number is left as is. Trailing
        // digits with one optional character from the class are cut, e.g. "abc12" becomes "abc".
        query = query.replaceAll("(\\d+[\u5f04|\u53f7]?)?$", "");
        // The empty-string split yields one entry per UTF-16 char, so every n-gram below is
        // counted in chars, not words.
        String[] queryArr = query.toLowerCase().split("");
        generateCandidates(queryArr, 0, null);
    }

    private String removeParentheses(String lowerCase) {
        // The greedy .* spans from the first opening bracket to the last closing one, so
        // "a(b)c(d)e" becomes "ae" and the text between the two groups goes too.
        return lowerCase.replaceAll("[(|\uff08].*[)|\uff09]", "");
    }

    private String replaceNumbers(String lowerCase) {
        // Inputs over 100 chars skip numeric-word replacement and are returned unchanged.
        if (lowerCase.length() > 100) return lowerCase;
        Matcher m = PATTERN_NUMERIC_WORD.matcher(lowerCase);
        String result = "";
        int lastStart = 0;
        // The output is rebuilt piece by piece: text between matches is copied, and each match
        // becomes its root, or stays as matched when the repository has no root for it. If "x" has
        // root "y", "axb" becomes "ayb".
        while (m.find()) {
            int startIdx = m.start(1);
            String number = m.group(1);
            RootAliasContainer stdNumber = repo.getNumericWordRoot(number);
            result += lowerCase.substring(lastStart, startIdx);
            result += stdNumber == null ? number : stdNumber.getRoot();

            lastStart = m.end(1);
        }

        if(lastStart < lowerCase.length()){
        }
        result += lowerCase.substring(lastStart, lowerCase.length());
        // Only an empty input gives an empty result here; the input is then returned.
        if (StringUtils.isNotEmpty(result)) return result;
        else return lowerCase;
    }

    /**
     * create a pattern matching any root or alias of the given containers
     *
     * @param aliasContainers alias dictionary, e.g. numeric words
     * @return a regex pattern string
     */
    protected String createPatternFromAliasContainers(List<RootAliasContainer> aliasContainers) {
        // A set, so a root or alias that is equal to its own punctuation-stripped form is added
        // only once.
        Set<String> aliases = new HashSet<String>();
        for (RootAliasContainer container : aliasContainers) {
            aliases.add(container.getRoot());
            aliases.add(StringHelper.removeConditionPunctuation(container.getRoot()));
            for (Alias alias : container.getAliasList()) {
                aliases.add(alias.getAliasName());
                aliases.add(StringHelper.removeConditionPunctuation(alias.getAliasName()));

            }
        }
        return createPattern(new ArrayList<>(aliases));
    }

    /**
     * create a regex pattern string with list of strings.
     *
     * @param aliases list of strings
     * @return a regex pattern string
     */
    protected String createPattern(List<String> aliases) {
        //Sort such as STREET is higher than ST
        Collections.sort(aliases, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // Longer strings sort first so the regex alternation tries the longest alias
                // before any shorter alias that is its prefix. Equal lengths sort in reverse
                // lexical order, which keeps the pattern the same for the same input.
                if (o2.length() != o1.length())
                    return o2.length() - o1.length();
                return o2.compareTo(o1);
            }
        });
        String result = StringUtils.join(aliases, "|").toLowerCase();
        // Escaping runs after the join, and "|" is not in this list, so the separators stay as
        // alternation. Only the characters listed here are escaped.
        String[] specialChars = {".", "*", "[", "]", "(", ")", "?", "{", "}"};
        for (String cha : specialChars)
            result = result.replace(cha, "\\" + cha);
        return "(" + result + ")";
    }

    /**
     * this method is called on each character of the query recursively
     * this method checks if 1 to 4 characters starting at position i make any token or not
     * if string was tagged adds it to KnowledgeTagResult.result list
     * found candidates are appended to generator candidateList
     *
     * @param queryArr  query tokens
     * @param i         index of query token
     * @param candidate valid candidate, it's mutable
     *                  it changes during method running
     */
    private void generateCandidates(String[] queryArr, int i, KnowledgeTagResult candidate) {
        // A fresh result is created only at the start of the query, so every path of the search
        // grows from one empty tag list.
        if (i == 0) {
            List<KnowledgeTag> tagList = new ArrayList<KnowledgeTag>();
            candidate = new KnowledgeTagResult(tagList);
        }
        // A full path becomes a candidate only after adjacent tags are merged. The list test is
        // done on the merged form, so two paths that differ only in how a name was split are
        // stored once.
        if (i == queryArr.length) {
            KnowledgeTagResult mergedCandidate = mergeConsequent(candidate);
            if (!candidateList.contains(mergedCandidate))
                candidateList.add(mergedCandidate);
            return;
        }

        //A token can be 1, 2, 3 or 4 characters
        attemptTaggingNGram(candidate, queryArr, i, 3);
        attemptTaggingNGram(candidate, queryArr, i, 2);
        attemptTaggingNGram(candidate, queryArr, i, 1);
        attemptTaggingNGram(candidate, queryArr, i, 0);
    }

    /**
     * this method tests possible n-grams in the query and if possible add new candidate to candidateList
     *
     * @param candidate current valid candidate
     * @param queryArr  single characters of the query
     * @param i         position of i-gram
     * @param gramk     number of characters after position i to include
     */
    private void attemptTaggingNGram(KnowledgeTagResult candidate, String[] queryArr, int i, int gramk) {
        // The token spans gramk + 1 chars, from i to i + gramk, so gramk 3 is a 4-char token. It
        // is skipped when it would run past the end.
        if (i + gramk >= queryArr.length)
            return;
        StringBuilder builder = new StringBuilder();
        for (int j = i; j <= i + gramk; ++j)
            builder.append(queryArr[j]);

        String token = builder.toString();
        boolean hasStreetName = hasTag(candidate, TokenType.STREET_NAME);
        // A suffix is tried only once a street name is already in the path, so a path can never
        // start with a suffix.
        if (hasStreetName) {
            //check Suffix
            attemptTagging(token, this.streetSuffix, TokenType.STREET_SUFFIX, candidate, queryArr, i + gramk);

        }
        attemptTagging(token, this.direction, TokenType.DIRECTION, candidate, queryArr, i + gramk);
        // Tagging as a street name always succeeds, so every position has at least one branch and
        // every path reaches the end of the query.
        attemptTagging(token, null, TokenType.STREET_NAME, candidate, queryArr, i + gramk);
    }

    /**
     * attempts to produce new candidate
     * create new object for new candidate and call generateCandidates with same query array but i
     *
     * @param token     current token
     * @param racList   all possible tagging options for current TokenType tag
     * @param tag       current TokenType
     * @param candidate current valid KnowledgeTagResult
     * @param queryArr  query array
     * @param i         current position of query array
     * @return true if string is tagged
     */
    private boolean attemptTagging(String token, List<RootAliasContainer> racList, TokenType tag, KnowledgeTagResult candidate, String[] queryArr, int i) {
        KnowledgeTagResult newCandidate = new KnowledgeTagResult(candidate);
        // The street-name branch needs no dictionary; racList is ignored for it.
        if (TokenType.STREET_NAME.equals(tag)) {
            //any token can be tagged as street name
            newCandidate.getResult().add(new KnowledgeTag(token, tag));
            generateCandidates(queryArr, i + 1, newCandidate);
            return true;
        } else {
            if (racList == null)
                return false;
            String root = getRootName(token, racList);
            if (root != null) {
                newCandidate.getResult().add(new KnowledgeTag(token, tag));
                generateCandidates(queryArr, i + 1, newCandidate);
                return true;
            }
        }
        return false;
    }

    /**
     * finds a string among aliases of a RootAliasContainer items
     *
     * @param candidate current valid candidate
     * @param racList   all possible tagging options of a particular TokenType
     * @return the alias or null
     */
    private String getRootName(String candidate, List<RootAliasContainer> racList) {
        for (Iterator<RootAliasContainer> racItr = racList.iterator(); racItr.hasNext(); ) {
            RootAliasContainer rac = racItr.next();
            List<Alias> aliasList = rac.getAliasList();
            for (Iterator<Alias> aliasItr = aliasList.iterator(); aliasItr.hasNext(); ) {
                Alias alias = aliasItr.next();
                // Matching is case-insensitive and checks aliases only, not the container's root.
                // The token itself is returned.
                if (candidate.equalsIgnoreCase(alias.getAliasName()))
                    return candidate;
            }
        }
        return null;
    }

    /**
     * Merges runs of adjacent tags of the same type into one tag, except street suffixes, which
     * stay separate. For example, name "a", name "b", suffix "c", suffix "d" gives name "ab",
     * suffix "c", suffix "d".
     */
    private KnowledgeTagResult mergeConsequent(KnowledgeTagResult candidate) {
        if (candidate == null || candidate.getResult() == null)
            return candidate;
        LinkedList<KnowledgeTag> newList = new LinkedList<KnowledgeTag>();
        KnowledgeTag previousKnowledgeTag = null;
        for (Iterator<KnowledgeTag> itr = candidate.getResult().iterator(); itr.hasNext(); ) {
            KnowledgeTag knowledgeTag = itr.next();
            //if not first tag and previous tag has same signature
            if (previousKnowledgeTag != null && knowledgeTag.getTokenType() == previousKnowledgeTag.getTokenType()) {
                //street suffixes are kept separate, other equal types are merged
                if (knowledgeTag.getTokenType() != TokenType.STREET_SUFFIX) {
                    newList.remove(previousKnowledgeTag);
                    newList.add(new KnowledgeTag(previousKnowledgeTag.getToken() + knowledgeTag.getToken(), knowledgeTag.getTokenType()));
                } else {
                    newList.add(knowledgeTag);
                }
            } else {
                //if signatures are not similar
                newList.add(knowledgeTag);
            }
            // Tracking the last entry of the new list, not the input tag, lets runs longer than
            // two merge fully: names "a", "b", "c" become "abc".
            previousKnowledgeTag = newList.getLast();
        }
        return new KnowledgeTagResult(newList);
    }

    private boolean hasTag(KnowledgeTagResult candidate, TokenType tag) {
        if (candidate == null || candidate.getResult() == null)
            return false;
        for (Iterator<KnowledgeTag> itr = candidate.getResult().iterator(); itr.hasNext(); ) {
            if (itr.next().getTokenType() == tag)
                return true;
        }
        return false;
    }

    private KnowledgeTagResult keepOneStreet(KnowledgeTagResult candidate) {
        ListIterator<KnowledgeTag> itr = candidate.getResult().listIterator(candidate.getResult().size());
        boolean isStreetSuffixPresent = false;
        while (itr.hasPrevious()) {
            KnowledgeTag tag = itr.previous();
            if (isStreetSuffixPresent && tag.getTokenType() == TokenType.STREET_SUFFIX) {
                tag.setTokenType(TokenType.STREET_NAME);
                continue;
            }
            if (tag.getTokenType() == TokenType.STREET_SUFFIX)
                isStreetSuffixPresent = true;
        }
        return candidate;
    }
}
