/*
 * Generates candidate tag sequences for Chinese street queries by trying every segmentation. tag
 * cleans the query, splits it into single characters and starts generateCandidates. At each
 * position that recursion tries tokens of four down to one character. It tags each token as a
 * street suffix (only after a street name), a direction or a street name. When a path covers the
 * whole query, adjacent same-type tags are merged and the result is added to candidateList if it
 * is not already there. The inherited ranking then keeps only the results whose signature appears
 * in the rank list set in the constructor.
 */
package com.fenvovel.query.knowledge.address.tagger.street;

import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.query.knowledge.address.tagger.KnowledgeTag;
import com.fenvovel.query.knowledge.address.tagger.KnowledgeTagResult;
import com.fenvovel.search.commons.parser.TokenType;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * This StreetTagger is to tag an user query to a possible street tagging result
 *
 *
 */
public class CNStreetCandidateGenerator extends AbstractStreetCandidateGenerator
{

    /**
     * An alternation of every numeric-word root and alias, built once in the constructor and used
     * by replaceNumbers.
     */
    public Pattern PATTERN_NUMERIC_WORD;

    public CNStreetCandidateGenerator(KnowledgeRepository repo)
    {
        super(repo);
        // A signature's position in this list is its rank for rankAndSelectAll, with index 0 the
        // best. A candidate whose signature equals none of these eleven strings is discarded.
        this.streetPatternRank =
            Arrays.asList("NDSS", "NSDS", "NSS", "NDNS", "NDS", "NSD", "DNS", "NS", "ND", "DN", "N");
        PATTERN_NUMERIC_WORD = Pattern.compile(createPatternFromAliasContainers(repo.getNumericWordList()));

    }

    /**
     * @param query
     */
    @Override
    protected void tag(String query)
    {

        // The steps run from the inside out. First whitespace, hyphens and commas are stripped,
        // then parenthesized text and punctuation are removed, then numeric words are replaced.
        // Last, a trailing digit run with an optional following character is cut and the result is
        // lower-cased.
        String cleanedQuery = replaceNumbers(StringHelper.removeConditionPunctuation(removeParentheses(query.replaceAll("([\\s-,]?)", "")))).
            replaceAll("(\\d+[弄|号]?)?$", "").toLowerCase(Locale.ROOT);

        // split("") yields one string per character, so each array element is one position where a
        // token can start or end.
        this.generateCandidates(cleanedQuery.split(""), 0, null);
    }


    private String removeParentheses(String toProcess)
    {
        // The greedy match runs from the first opening bracket to the last closing one, ASCII or
        // full-width, so "a(b)c(d)e" becomes "ae".
        return toProcess.replaceAll("[(（].*[)）]", "");
    }

    private String replaceNumbers(String toProcess)
    {
        // Inputs longer than 100 characters are returned unchanged, which bounds the work of the
        // large alternation regex.
        if (toProcess.length() > 100)
        {
            // skip the regex for long candidates
            return toProcess;
        }
        int index = 0;
        String newCandidate = "";
        Matcher match = PATTERN_NUMERIC_WORD.matcher(toProcess);
        // Copies the text between matches and replaces each matched word with its repository root,
        // keeping the word itself when no root exists.
        while (match.find())
        {
            int start = match.start(1);
            int end = match.end(1);
            String numberWord = match.group(1);
            RootAliasContainer representation = repo.getNumericWordRoot(numberWord);
            newCandidate += toProcess.substring(index, start);
            newCandidate += representation == null ? numberWord : representation.getRoot();
            index = end;
        }
        if (index < toProcess.length())
        {
        }
        // Appends the text after the last match; with no match at all, this copies the whole
        // input.
        newCandidate += toProcess.substring(index, toProcess.length());
        if (StringUtils.isNotEmpty(newCandidate))
        {
            return newCandidate;
        }
        return toProcess;
    }


    protected String createPatternFromAliasContainers(List<RootAliasContainer> list)
    {
        // The set removes duplicates among roots, aliases and their punctuation-stripped forms.
        Set<String> stringSet = new HashSet<>();
        for (RootAliasContainer rootAliasContainer : list)
        {
            // add original word
            stringSet.add(rootAliasContainer.getRoot());
            stringSet.add(StringHelper.removeConditionPunctuation(rootAliasContainer.getRoot()));
            for (Alias alias : rootAliasContainer.getAliasList())
            {
                stringSet.add(alias.getAliasName());
                stringSet.add(StringHelper.removeConditionPunctuation(alias.getAliasName()));
            }
        }

        return createPattern(new ArrayList<>(stringSet));
    }


    protected String createPattern(List<String> list)
    {
        // Longest strings come first because regex alternation tries alternatives left to right,
        // so the longest word at a position wins. Strings of equal length are ordered in reverse
        // lexicographic order.
        Collections.sort(list, new Comparator<String>()
        {
            @Override
            public int compare(String o1, String o2)
            {
                if (o2.length() != o1.length())
                {
                    return o2.length() - o1.length();
                }
                else
                {
                    return o2.compareTo(o1);
                }
            }
        });

        // The outer parentheses added below form group 1, which replaceNumbers reads. Each of the
        // nine listed metacharacters is escaped with a backslash.
        String pattern = StringUtils.join(list, "|").toLowerCase(Locale.ROOT);
        String[] specialCharacters = new String[]{".", "*", "[", "]", "(", ")", "?", "{", "}"};
        for (String sc : specialCharacters)
        {
            pattern = pattern.replace(sc, "\\" + sc);
        }
        pattern = "(" + pattern + ")";

        return pattern;
    }

    /**
     * Generate candidate tagging result via recursive algorithm
     *
     * @param query     : user input query split into characters
     * @param queryIdx  : current position on the query which different from the idx of inner function attemptTaggingNGram
     * @param tmpResult : tmp tagging result
     */
    private void generateCandidates(String[] query, int queryIdx, KnowledgeTagResult tmpResult)
    {

        // Start with a fresh result at the beginning of the query
        if (queryIdx == 0)
        {
            // A fresh empty result is created at position 0, so the first caller can pass null.
            tmpResult = new KnowledgeTagResult(new ArrayList<>());
        }

        // termination condition
        if (queryIdx == query.length)
        {
            // Merging happens before the duplicate check, so different segmentations that merge
            // into the same tags are added once, as judged by KnowledgeTagResult's equals.
            tmpResult = mergeConsequent(tmpResult);
            if (!candidateList.contains(tmpResult))
            {
                candidateList.add(tmpResult);
            }
            return;
        }

        // Every token length is tried, and each successful tagging recurses, so the number of
        // explored paths grows quickly with query length.
        attemptTaggingNGram(tmpResult, query, queryIdx, 3);
        attemptTaggingNGram(tmpResult, query, queryIdx, 2);
        attemptTaggingNGram(tmpResult, query, queryIdx, 1);
        attemptTaggingNGram(tmpResult, query, queryIdx, 0);

    }


    /**
     * Try to find properly tag for N gram token, main idx is queryIdx -> queryIdx + nGram;
     * Using the order: streetSuffix -> direction -> street
     *
     * @param query         : user input query split into characters
     * @param queryIdx      : current index on the query
     * @param tmpResult     : tmp tagging result
     * @param nGram         : number of extra characters after queryIdx (0 to 3)
     */
    private void attemptTaggingNGram(KnowledgeTagResult tmpResult, String[] query, int queryIdx, int nGram)
    {
        // not enough characters left for this n-gram
        if (queryIdx + nGram >= query.length)
        {
            // A token spans nGram + 1 characters. For example, at queryIdx 5 with nGram 3 in an
            // 8-character query, 5 + 3 = 8 is out of range, so the four-character token is
            // skipped.
            return;
        }

        // constructor nGram value
        StringBuilder sb = new StringBuilder();
        for (int i = queryIdx; i <= queryIdx + nGram; i++)
        {
            sb.append(query[i]);
        }
        String fullToken = sb.toString();

        // A suffix requires an earlier street name on this path, so a result never starts with a
        // suffix.
        if (hasTag(tmpResult, TokenType.STREET_NAME))
        {
            // A suffix is only tried after a street name has been tagged
            attemptTagging(fullToken, streetSuffix, TokenType.STREET_SUFFIX, tmpResult, query, queryIdx + nGram);
        }

        attemptTagging(fullToken, direction, TokenType.DIRECTION, tmpResult, query, queryIdx + nGram);

        // Tagging as a street name always succeeds, so every token also gets a street-name branch
        // besides any suffix or direction branch.
        attemptTagging(fullToken, null, TokenType.STREET_NAME, tmpResult, query, queryIdx + nGram);
    }

    private boolean attemptTagging(String token, List<RootAliasContainer> containerList, TokenType tokenType, KnowledgeTagResult tmpResult, String[]
            query, int targetIdx)
    {
        KnowledgeTagResult newtmpRes = new KnowledgeTagResult(tmpResult);
        if (TokenType.STREET_NAME.equals(tokenType))
        {
            newtmpRes.getResult().add(new KnowledgeTag(token, tokenType));
            // Recursion continues from the character after the token's last index.
            generateCandidates(query, targetIdx + 1, newtmpRes);
            return true;
        }

        // Types other than street name need a list to match against; without one, the token is not
        // tagged.
        if (containerList == null)
        {
            return false;
        }

        // getRootName
        String rootName = getRootName(token, containerList);
        if (rootName != null)
        {
            newtmpRes.getResult().add(new KnowledgeTag(token, tokenType));
            generateCandidates(query, targetIdx + 1, newtmpRes);
            return true;
        }
        return false;
    }


    private String getRootName(String token, List<RootAliasContainer> containerList)
    {
        // Compares only against aliases, ignoring case, and returns the token itself. The caller
        // uses the result only as a found or not-found signal.
        for (RootAliasContainer aliasContainer : containerList)
        {
            for (Alias alias : aliasContainer.getAliasList())
            {
                if (token.equalsIgnoreCase(alias.getAliasName()))
                {
                    return token;
                }
            }
        }
        return null;
    }


    /**
     * Merge the consequent tag types in streetTaggingResult if necessary
     *
     * @param streetTaggingResult tagging result wait for merge
     * @return tagging result after merged
     */
    private KnowledgeTagResult mergeConsequent(KnowledgeTagResult streetTaggingResult)
    {
        if (streetTaggingResult == null || streetTaggingResult.getResult() == null)
        {
            return streetTaggingResult;
        }

        // Adjacent tags of the same type are joined into one token, except street suffixes. For
        // example, name "a", name "b", suffix, suffix becomes name "ab", suffix, suffix.
        LinkedList<KnowledgeTag> mergedResult = new LinkedList<>();
        KnowledgeTag last = null;
        for (KnowledgeTag tagPair : streetTaggingResult.getResult())
        {
            if (last != null && tagPair.getTokenType() == last.getTokenType() && tagPair.getTokenType() != TokenType.STREET_SUFFIX)
            {
                mergedResult.remove(last);
                mergedResult.add(new KnowledgeTag(last.getToken() + tagPair.getToken(), tagPair.getTokenType()));
            }
            else
            {
                mergedResult.add(tagPair);
            }
            // last always points at the newest merged tag, so a run of three or more same-type
            // tags collapses into one token.
            last = mergedResult.getLast();
        }

        return new KnowledgeTagResult(mergedResult);
    }


    private boolean hasTag(KnowledgeTagResult tmpResult, TokenType tokenType)
    {
        // A null result or tag list counts as having no tag of the type.
        if (tmpResult == null || tmpResult.getResult() == null)
        {
            return false;
        }

        boolean tagged = false;
        for (KnowledgeTag tagPair : tmpResult.getResult())
        {
            if (tagPair.getTokenType() == tokenType)
            {
                tagged = true;
                break;
            }
        }

        return tagged;
    }


    /**
     * Scans from the end and turns every suffix before the last one into a street name, changing
     * the given result in place. For example, name, suffix, suffix becomes name, name, suffix.
     */
    private KnowledgeTagResult keepOneStreet(KnowledgeTagResult streetTaggingResult)
    {
        ListIterator<KnowledgeTag> li = streetTaggingResult.getResult().listIterator(streetTaggingResult.getResult().size());
        boolean hasSuffix = false;
        while (li.hasPrevious())
        {
            KnowledgeTag tagPair = li.previous();
            if (hasSuffix && tagPair.getTokenType() == TokenType.STREET_SUFFIX)
            {
                tagPair.setTokenType(TokenType.STREET_NAME);
            }
            else if (tagPair.getTokenType() == TokenType.STREET_SUFFIX)
            {
                hasSuffix = true;
            }
        }

        return streetTaggingResult;
    }
}
