/*
 * Static helpers for word suggestion: they normalize names and queries, compare a typed query with
 * candidate names to choose the word to suggest, and pick or filter name candidates by diacritics,
 * country, geohash and distance. Text passes through one of the normalize4 chains, which compose
 * the single-step helpers such as accent folding, punctuation-to-space, apostrophe removal,
 * whitespace merging and trimming. Matching works at two levels: match classifies two strings by
 * their common prefix, and getMatchWord walks two segmented sentences word by word before matching
 * the last word by prefix. The only fields are constants, so calls need no particular order.
 */
package com.fenvovel.onboard.search.wordsuggestion.util;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.tag.TagQueries;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.onboard.search.wordsuggestion.analyzer.ICUAnalyzer;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordMatchType;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResult;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.MatchType;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Sentence;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Word;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WordMatchResult;
import com.fenvovel.onboard.search.wordsuggestion.wordsegmentation.SegmenterFactory;
import com.fenvovel.query.knowledge.diacritic.DiacriticsHelper;
import com.fenvovel.search.commons.types.Program;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

public class Util
{
    public static final String SPACE_STR = " ";
    public static final char SPACE_CHAR = ' ';

    private Util()
    {

    }

    /**
     * The prefix goes through query normalization, which keeps a trailing space, and the text
     * through index normalization, which trims it. The score is the share of the normalized text
     * covered by the prefix, and 0.0 when either input is empty or the text does not start with
     * the prefix. Example, if normalization leaves both unchanged: "new" against "newark" gives 3
     * / 6 = 0.5.
     */
    public static double calculatePrefixMatchScore(String prefix, String text)
    {
        double matchScore = 0.0;
        if (!StringUtils.isEmpty(prefix) && !StringUtils.isEmpty(text))
        {
            prefix = Util.normalize4Query(prefix);
            text = Util.normalize4IndexBuilding(text);
            if (!StringUtils.startsWith(text, prefix))
            {
                return matchScore;
            }
            return (double) prefix.length() / (double) text.length();
        }
        return matchScore;
    }

    /**
     * A candidate is dropped when its normalized name has diacritic characters and hasOriginalName
     * finds its reverse-mapped name in the list; all others are kept in input order. The first
     * pass collects candidates, and the second tests them with List.contains, which relies on
     * NameCandidate.equals. Null or empty input gives an empty list.
     */
    public static List<NameCandidate> filterNameByDiacriticChar(List<NameCandidate> candidates)
    {
        List<NameCandidate> candidatesWithoutDiacriticChars = new ArrayList<>();
        if (CollectionUtils.isEmpty(candidates))
        {
            return candidatesWithoutDiacriticChars;
        }

        List<NameCandidate> diacriticCandidate = new ArrayList<>();
        for (NameCandidate candidate : candidates)
        {
            if (DiacriticsHelper.getInstance().hasDiacriticsChars(candidate.getLang(), candidate.getNormalizedName()))
            {
                diacriticCandidate.add(candidate);
            }
        }

        for (NameCandidate candidate : candidates)
        {
            if (diacriticCandidate.contains(candidate) && hasOriginalName(candidate, candidates))
            {
                continue;
            }

            candidatesWithoutDiacriticChars.add(candidate);
        }

        return candidatesWithoutDiacriticChars;
    }

    /**
     * Uses the same test as filterNameByDiacriticChar but returns the normalized names that would
     * be dropped; being a set, it holds a name shared by several candidates once.
     */
    public static Set<String> getNamesContainDiacriticChars(List<NameCandidate> candidates)
    {
        Set<String> namesContainDiacriticChars = new HashSet<>();
        if (CollectionUtils.isEmpty(candidates))
        {
            return namesContainDiacriticChars;
        }

        Set<String> namesWithDiacriticChars = new HashSet<>();
        for (NameCandidate candidate : candidates)
        {
            if (DiacriticsHelper.getInstance().hasDiacriticsChars(candidate.getLang(), candidate.getNormalizedName()))
            {
                namesWithDiacriticChars.add(candidate.getNormalizedName());
            }
        }

        for (NameCandidate candidate : candidates)
        {
            if (namesWithDiacriticChars.contains(candidate.getNormalizedName()) && hasOriginalName(candidate, candidates))
            {
                namesContainDiacriticChars.add(candidate.getNormalizedName());
            }
        }

        return namesContainDiacriticChars;
    }

    /**
     * Maps the name through DiacriticsHelper.reverseMapping, normalizes the result for index
     * building, and compares it, ignoring case, with every candidate's normalized name, the
     * candidate itself included.
     */
    private static boolean hasOriginalName(NameCandidate candidate, List<NameCandidate> candidates)
    {
        String originalName = Util.normalize4IndexBuilding(DiacriticsHelper.getInstance().reverseMapping(candidate.getNormalizedName()));
        for (NameCandidate existingCandidate : candidates)
        {
            if (StringUtils.equalsIgnoreCase(originalName, existingCandidate.getNormalizedName()))
            {
                return true;
            }
        }

        return false;
    }

    public static Program getProgram()
    {
        // Program.valueOf throws IllegalArgumentException when the service returns a name that is
        // not a Program constant.
        return Program.valueOf(ServiceFactory.getIndexMetaInfoService().getProgram());
    }

    /**
     * A non-empty single geohash takes precedence and is the only value checked; otherwise any
     * entry of the candidate's geohash list found in the list counts. getGeohash must not return
     * null. Null or empty inputs give false.
     */
    public static boolean isNearByCityName(NameCandidate cityCandidate, List<String> geohashes)
    {
        if (null == cityCandidate || null == geohashes || geohashes.isEmpty())
        {
            return false;
        }

        //logic with geohashes
        if (!cityCandidate.getGeohash().isEmpty())
        {
            return geohashes.contains(cityCandidate.getGeohash());
        }

        for (String geohash: cityCandidate.getGeohashList())
        {
            if (geohashes.contains(geohash))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first candidate, in the set's iteration order, whose country string parses
     * through ACCountry.parseBasicCountry to a value equal to accountry; empty or unparsable
     * countries are skipped, and null is returned when nothing matches or an input is null or
     * empty.
     */
    public static NameCandidate getCandidateByCountry(Set<NameCandidate> nameCandidates, ACCountry accountry)
    {
        if (null == nameCandidates || nameCandidates.isEmpty() || null == accountry)
        {
            return null;
        }
        else
        {
            for (NameCandidate candidate : nameCandidates)
            {
                String enCountryName = candidate.getCountry();
                if (!StringUtils.isEmpty(enCountryName))
                {
                    ACCountry country = ACCountry.parseBasicCountry(enCountryName);
                    if (null != country && country.equals(accountry))
                    {
                        return candidate;
                    }
                }
            }
        }

        return null;
    }

    /**
     * First candidate in iteration order whose geohash equals the given one ignoring case, or
     * null; each candidate's getGeohash must be non-null.
     */
    public static NameCandidate getCandidateByGeohash(Set<NameCandidate> nameCandidates, String geohash)
    {
        NameCandidate cachedCandidate = null;
        if (null == nameCandidates || nameCandidates.isEmpty() || StringUtils.isEmpty(geohash))
        {
            return cachedCandidate;
        }
        else
        {
            for (NameCandidate candidate : nameCandidates)
            {
                if (candidate.getGeohash().equalsIgnoreCase(geohash))
                {
                    return candidate;
                }
            }
        }
        return cachedCandidate;
    }

    /**
     * Double.MIN_VALUE, the smallest positive double, marks "no distance": it is returned for null
     * or invalid input and when the geohash list is empty. A non-empty single geohash is used
     * alone; otherwise the smallest distance over the list is kept, the first entry always
     * replacing the marker. Example: distances 12.0 then 4.5 give 4.5.
     */
    public static double calculateNearestDistance(NameCandidate nameCandidate, GeoPoint geoPoint)
    {
        double distance = Double.MIN_VALUE;

        if (null == nameCandidate || null == geoPoint || !geoPoint.isValid())
        {
            return distance;
        }

        if (!nameCandidate.getGeohash().isEmpty())
        {
            return GeohashHelper.calculateDistance(nameCandidate.getGeohash(), geoPoint);
        }

        for (String geohash: nameCandidate.getGeohashList())
        {
            double temporalDistance = GeohashHelper.calculateDistance(geohash, geoPoint);
            if (distance == Double.MIN_VALUE || temporalDistance < distance)
            {
                distance = temporalDistance;
            }
        }
        return distance;
    }

    /**
     * Keeps the candidate with the smallest distance, skipping those that return the
     * Double.MIN_VALUE marker; with the strict comparison, the first of equal distances in
     * iteration order wins. Null when no candidate yields a distance or inputs are null, empty or
     * invalid.
     */
    public static NameCandidate getNearestCandidate(Set<NameCandidate> nameCandidates, GeoPoint originalGeoPoint)
    {
        if (null == nameCandidates || nameCandidates.isEmpty() || null == originalGeoPoint || !originalGeoPoint.isValid())
        {
            return null;
        }
        else
        {
            double min = Double.MAX_VALUE;
            NameCandidate cachedCandidate = null;
            for (NameCandidate candidate : nameCandidates)
            {
                double distance = calculateNearestDistance(candidate, originalGeoPoint);
                if (distance != Double.MIN_VALUE && distance < min)
                {
                    min = distance;
                    cachedCandidate = candidate;
                }
            }

            return cachedCandidate;
        }
    }

    /**
     * Accented means accent folding changes the string in more than letter case, since the
     * comparison ignores case; null or empty input is false.
     */
    public static boolean hasAccentedChars(String data)
    {
        if (StringUtils.isEmpty(data))
        {
            return false;
        }
        else
        {

            String remappedData = Util.processAccentCharacter(data);
            return !data.equalsIgnoreCase(remappedData);
        }
    }

    /**
     * Checks position by position over the prefix's length and is true once both characters at one
     * position are accented, whether or not they are the same; a prefix longer than the word, or
     * an empty input, gives false.
     */
    public static boolean hasMatchedAccentCharInWordPrefix(String wordPrefix, String word)
    {
        if (StringUtils.isEmpty(wordPrefix) || StringUtils.isEmpty(word))
        {
            return false;
        }
        else if (wordPrefix.length() > word.length())
        {
            return false;
        }
        else
        {
            for (int i = 0; i < wordPrefix.length(); ++i)
            {
                String wordPrefixCharacter = wordPrefix.substring(i, i + 1);
                String nameCharacter = word.substring(i, i + 1);
                if (Util.hasAccentedChars(wordPrefixCharacter) && Util.hasAccentedChars(nameCharacter))
                {
                    return true;
                }
            }

            return false;
        }
    }

    public static GeoCode convertGeoPoint(GeoPoint geoPoint)
    {
        return null == geoPoint ? null : new GeoCode(geoPoint.getLat(), geoPoint.getLon());
    }

    /**
     * Word, prefix and converted type come from getMatchWord, the tag from the matched candidate
     * word, and the tag query from the whole candidate sentence.
     */
    public static WordSuggestionResult buildWordSuggestionResult(Sentence querySentence, Sentence candidateSentence)
    {
        WordMatchResult result = Util.getMatchWord(querySentence, candidateSentence);

        WordSuggestionResult wsr = new WordSuggestionResult();
        wsr.setWord(result.getWord());
        wsr.setWordPrefix(result.getWordPrefix());
        wsr.setMatchType(convertType(result.getType()));
        wsr.addTag(result.getMatchedWord().getTag());

        TagQueries tq = new TagQueries();
        tq.addTagQ(candidateSentence.getTagQuery());
        wsr.setTagQueries(tq);

        return wsr;
    }


    /**
     * Wraps only the first candidate the iterator yields; with several candidates, which one
     * depends on the set's ordering, and an empty set gives null.
     */
    public static Sentence buildSentence(Set<NameCandidate> candidates)
    {
        Iterator<NameCandidate> it = candidates.iterator();
        if (it.hasNext())
        {
            NameCandidate nc = it.next();
            Sentence s = new Sentence();
            s.addNameCandidate(nc);
            return s;
        }
        else
        {
            return null;
        }
    }

    /**
     * Only NEXT_WORD keeps its kind; every other type maps to PREFIX.
     */
    public static WordMatchType convertType(MatchType type)
    {
        switch (type)
        {
            case PREFIX:
                return WordMatchType.PREFIX;
            case NEXT_WORD:
                return WordMatchType.NEXT_WORD;
            default:
                return WordMatchType.PREFIX;
        }
    }

    public static String joinSentenceForQuery(Sentence query)
    {
        if (null == query || query.isEmpty())
        {
            return "";
        }
        return SegmenterFactory.getDefaultSegmenter().join4Query(query);
    }

    public static String joinWordForQuery(List<Word> words)
    {
        return joinWordForQuery(words, 0, words.size());
    }

    public static String joinWordForQuery(List<Word> words, int startIndex, int endIndex)
    {
        return joinWordForQuery(words, SPACE_STR, startIndex, endIndex);
    }

    /**
     * Joins the normalized text of words from startIndex inclusive to endIndex exclusive, with sep
     * between neighbours or nothing when sep is null. Null words gives null and an empty or
     * reversed range an empty string; indices outside the list throw from List.get. Example:
     * "new", "york", "city" with range 1..3 give "york city".
     */
    public static String joinWordForQuery(List<Word> words, String sep, int startIndex, int endIndex)
    {
        if (words == null)
        {
            return null;
        }
        int dif = endIndex - startIndex;
        if (dif <= 0)
        {
            return "";
        }
        else
        {
            StringBuilder sb = new StringBuilder();
            for (int i = startIndex; i < endIndex; i++)
            {
                if (i > startIndex)
                {
                    if (null != sep)
                    {
                        sb.append(sep);
                    }
                }
                Word word = words.get(i);
                String value = word.getNormalizedText();
                sb.append(value);
            }
            return sb.toString();
        }
    }

    /**
     * Only the ASCII space counts; a trailing tab gives false.
     */
    public static boolean endsWithSpaceChar(String data)
    {
        if (StringUtils.isEmpty(data))
        {
            return false;
        }
        else
        {
            char lastChar = data.charAt(data.length() - 1);
            return lastChar == SPACE_CHAR;
        }
    }

    /**
     * Replaces each character PunctuationUtil.isDelimiter accepts with one space, so the length is
     * unchanged.
     */
    public static String processDelimiter(String data)
    {
        StringBuilder sb = new StringBuilder();

        if (StringUtils.isEmpty(data))
        {
            return sb.toString();
        }
        else
        {
            for (int i = 0; i < data.length(); i++)
            {
                char c = data.charAt(i);
                if (PunctuationUtil.isDelimiter(c))
                {
                    sb.append(SPACE_CHAR);
                }
                else
                {
                    sb.append(c);
                }
            }

            return sb.toString();
        }
    }

    /**
     * Leading punctuation and spaces each become one space and the rest is copied from the first
     * other character on, so the length is kept. Example: "--abc" becomes "  abc".
     */
    public static String replaceLeadingPunctuationCharWithSpace(String data)
    {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isEmpty(data))
        {
            return sb.toString();
        }
        else
        {

            int index = 0;
            for (index = 0; index < data.length(); ++index)
            {
                char c = data.charAt(index);
                if (PunctuationUtil.isPunctuationChar(c) || c == SPACE_CHAR)
                {
                    sb.append(SPACE_CHAR);
                }
                else
                {
                    break;
                }
            }

            while (index < data.length())
            {
                char c = data.charAt(index);
                sb.append(c);
                ++index;
            }

            return sb.toString();
        }
    }

    /**
     * Scans backwards, appending a space for each trailing punctuation character or space and then
     * the remaining characters in reverse; the final reverse restores order. Example: "abc!."
     * becomes "abc  ".
     */
    public static String replaceTrailingPunctuationCharWithSpace(String data)
    {

        StringBuilder sb = new StringBuilder();
        if (StringUtils.isEmpty(data))
        {
            return sb.toString();
        }
        else
        {

            int index = data.length() - 1;
            for (index = data.length() - 1; index >= 0; --index)
            {
                char c = data.charAt(index);
                if (PunctuationUtil.isPunctuationChar(c))
                {
                    sb.append(SPACE_CHAR);
                }
                else if (c == SPACE_CHAR)
                {
                    sb.append(SPACE_CHAR);
                }
                else
                {
                    break;
                }
            }

            while (index >= 0)
            {
                char c = data.charAt(index);
                sb.append(c);
                --index;
            }

            return sb.reverse().toString();
        }
    }

    /**
     * The input is always the first entry; only when it has an apostrophe is a second entry added
     * with all apostrophes removed. Example: "o'neil" gives ["o'neil", "oneil"].
     */
    public static List<String> processApostrophe(String data)
    {
        List<String> validations = new ArrayList<String>();

        if (StringUtils.isEmpty(data))
        {
            return validations;
        }
        else
        {

            validations.add(data);
            if (!hasApostrophe(data))
            {
                return validations;
            }
            else
            {

                String cleanData = StringUtils.remove(data, '\'');
                validations.add(cleanData);
                return validations;
            }
        }
    }

    public static String processAmpersand(String data)
    {

        StringBuilder sb = new StringBuilder();

        return sb.toString();
    }

    /**
     * Only the parity of the parenthesis count is checked: an even count removes every parenthesis
     * character, an odd count returns the string unchanged. Example: "(a)b" becomes "ab", while
     * "(a" stays. data must not be null.
     */
    public static String processParentheses(String data)
    {
        int parenthesisCount = 0;

        char[] charList = data.toCharArray();
        for (char ch : charList)
        {
            if (PunctuationUtil.isParentheses(ch))
            {
                parenthesisCount++;
            }
        }

        if (parenthesisCount % 2 != 0)
        {
            return data;
        }
        else
        {
            StringBuilder sb = new StringBuilder();
            for (char ch : data.toCharArray())
            {
                if (!PunctuationUtil.isParentheses(ch))
                {
                    sb.append(ch);
                }
            }
            return sb.toString();
        }

    }


    public static String removeApostrophe(String data)
    {
        if (StringUtils.isEmpty(data))
        {
            return "";
        }
        else
        {
            return StringUtils.remove(data, '\'');
        }
    }

    public static boolean hasApostrophe(String data)
    {
        return StringUtils.contains(data, '\'');
    }

    public static String mergeSpaceCharacters(String data)
    {
        if (StringUtils.isEmpty(data))
        {
            return "";
        }
        else
        {
            // Collapses each run of any whitespace, tabs and newlines included, into one space.
            return data.replaceAll("\\s+", SPACE_STR);
        }
    }

    /**
     * Strips only ASCII spaces; an all-space string gives an empty string.
     */
    public static String removeLeadingSpace(String data)
    {
        if (StringUtils.isEmpty(data))
        {
            return "";
        }
        else
        {
            int index = 0;
            for (index = 0; index < data.length() && data.charAt(index) == SPACE_CHAR; ++index)
            {
            }

            return data.substring(index);
        }

    }

    /**
     * When every character is a space, index ends at -1 and substring(0, 0) gives an empty string.
     */
    public static String removeTrailingSpace(String data)
    {
        if (StringUtils.isEmpty(data))
        {
            return "";
        }
        else
        {
            int index = 0;
            for (index = data.length() - 1; index >= 0 && data.charAt(index) == SPACE_CHAR; --index)
            {
            }
            return data.substring(0, index + 1);
        }
    }

    /**
     * Blanks leading punctuation, merges whitespace and trims both ends, but leaves accents,
     * delimiters, parentheses, apostrophes and trailing punctuation as they are.
     */
    public static String normalize4Store(String name)
    {
        if (StringUtils.isEmpty(name))
        {
            return "";
        }
        else
        {
            return Util.removeTrailingSpace(Util.removeLeadingSpace(Util.mergeSpaceCharacters(Util.replaceLeadingPunctuationCharWithSpace(name))));
        }
    }

    /**
     * Steps run innermost first: accent folding, parenthesis removal, delimiters to spaces,
     * leading then trailing punctuation to spaces, apostrophe removal, whitespace merging, then
     * trimming at both ends.
     */
    public static String normalize4IndexBuilding(String name)
    {
        if (StringUtils.isEmpty(name))
        {
            return "";
        }
        else
        {
            return Util.removeTrailingSpace(Util.removeLeadingSpace(Util.mergeSpaceCharacters(Util.removeApostrophe(Util.replaceTrailingPunctuationCharWithSpace(Util.replaceLeadingPunctuationCharWithSpace(Util.processDelimiter(Util.processParentheses(Util.processAccentCharacter(name)))))))));
        }
    }

    /**
     * Normalize a word by removing its punctuation chars (except ampersands) and diacritic chars
     */
    public static String normalizeWord(String word)
    {
        if (StringUtils.isEmpty(word))
        {
            return "";
        }

        word = processAccentCharacter(word);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < word.length(); i ++)
        {
            char ch = word.charAt(i);
            // Punctuation is dropped rather than replaced by a space, so the characters around it
            // join up; ampersands stay.
            if (PunctuationUtil.isPunctuationChar(ch) && !PunctuationUtil.isAmpersand(ch))
            {
                continue;
            }

            sb.append(ch);
        }

        return sb.toString();
    }

    /**
     * Same chain as normalize4IndexBuilding without the trailing trim, so a query ending in a
     * space or trailing punctuation keeps one space, which match reads as WORD_PREFIX instead of
     * PREFIX.
     */
    public static String normalize4Query(String query)
    {
        if (StringUtils.isEmpty(query))
        {
            return "";
        }
        else
        {
            return Util.removeLeadingSpace(Util.mergeSpaceCharacters(Util.removeApostrophe(Util.replaceTrailingPunctuationCharWithSpace(Util.replaceLeadingPunctuationCharWithSpace(Util.processDelimiter(Util.processParentheses(processAccentCharacter(query))))))));
        }
    }

    /**
     * Runs the text through an ICUAnalyzer token stream and keeps the text of the last token
     * emitted, or null when none is. reset must precede incrementToken and end follow the last
     * token, as Lucene's TokenStream contract requires; try-with-resources closes both stream and
     * analyzer.
     */
    public static String processAccentCharacter(String data)
    {
        if (StringUtils.isEmpty(data))
        {
            return "";
        }
        else
        {
            StringReader reader = new StringReader(data);

            String ascii = null;

            try (ICUAnalyzer analyzer = new ICUAnalyzer();
                 TokenStream stream = analyzer.tokenStream("", reader))
            {
                // get the CharTermAttribute from the
                // TokenStream
                CharTermAttribute cta =
                        stream.addAttribute(CharTermAttribute.class);
                stream.reset();

                while (stream.incrementToken())
                {
                    ascii = cta.toString();
                }

                stream.end();
            }

            catch (IOException e)
            {
            }
            return ascii;
        }
    }

    /**
     * Counts leading words equal under SentenceUtils.equalWord; null, empty, or a query with more
     * components or words than the candidate gives an empty result. When every query word matches,
     * the candidate word aligned with the last query word is a PREFIX, unless the candidate is
     * longer and the query ends in a delimiter, when the next candidate word is a NEXT_WORD. When
     * only the last query word differs, it is prefix-matched against the candidate word at that
     * position.
     */
    public static WordMatchResult getMatchWord(Sentence query, Sentence candidate)
    {
        WordMatchResult empty = new WordMatchResult();
        if (null == query || null == candidate || query.isEmpty() || candidate.isEmpty())
        {
            return empty;
        }

        if (query.size() > candidate.size() || query.getWordCount() > candidate.getWordCount())
        {
            return empty;
        }

        List<Word> queries = query.getWords();
        List<Word> candidates = candidate.getWords();
        int i = 0;
        final int qSize = queries.size();
        final int cSize = candidates.size();
        while (i < queries.size() && i < candidates.size() && SentenceUtils.equalWord(queries.get(i), candidates.get(i)))
        {
            ++i;
        }

        WordMatchResult res;
        //all query words match
        if (i == qSize)
        {
            //entire sentence
            if (i == cSize)
            {
                Word word = candidates.get(i - 1);
                res = new WordMatchResult();
                res.setMatchedWord(word);
                res.setType(MatchType.PREFIX);
                res.setWordPrefix(queries.get(i - 1).getText());
                res.setWord(word.getText());
                res.setMatchedWordIndex(i - 1);
                return res;
            }
            else if (query.isLastComponentDelimiter())
            {
                //next word
                Word word = candidates.get(i);
                // Example: query new, york plus a delimiter against new, york, city stops at i = 2
                // and suggests city.
                res = new WordMatchResult();
                res.setMatchedWord(word);
                res.setType(MatchType.NEXT_WORD);
                res.setWord(word.getText());
                res.setMatchedWordIndex(i);
                return res;
            }
            else
            {
                Word word = candidates.get(i - 1);
                res = new WordMatchResult();
                res.setMatchedWord(word);
                res.setType(MatchType.PREFIX);
                res.setWordPrefix(queries.get(i - 1).getText());
                res.setWord(word.getText());
                res.setMatchedWordIndex(i - 1);
                return res;
            }
        }
        // Example: query new, yo against new, york gives i = 1 and, with no trailing delimiter, a
        // PREFIX match of yo on york.
        if (i == query.getWordCount() - 1)
        {
            //last word prefix
            if (query.isLastComponentDelimiter())
            {
                empty.setMatchedWordIndex(i);
                return empty;
            }
            else
            {
                res = getMatchedWord(queries.get(i), candidates.get(i));
                res.setMatchedWordIndex(i);
                return res;
            }
        }
        return res = new WordMatchResult();
    }

    /**
     * Only a PREFIX match of the normalized texts fills the result, using the unnormalized texts
     * for word and prefix; any other type returns it with its defaults.
     */
    public static WordMatchResult getMatchedWord(Word query, Word candidate)
    {
        WordMatchResult empty = new WordMatchResult();
        if (null == query || null == candidate || query.isEmpty() || candidate.isEmpty())
        {
            return empty;
        }

        MatchType type = match(query.getNormalizedText(), candidate.getNormalizedText());
        if (type.equals(MatchType.PREFIX))
        {
            empty.setWord(candidate.getText());
            empty.setWordPrefix(query.getText());
            empty.setMatchedWord(candidate);
            empty.setType(MatchType.PREFIX);
        }
        return empty;
    }

    /**
     * PREFIX suggests the candidate word being typed, with the query's last word as prefix;
     * EMPTY_INPUT suggests the candidate's first word; WORD_PREFIX suggests the following word,
     * reported as NEXT_WORD; EXACT uses the candidate's last word as both word and prefix; CONTAIN
     * and MISMATCH only set MISMATCH.
     */
    public static WordMatchResult getMatchedWord(String query, String candidate)
    {
        WordMatchResult matchedResult = new WordMatchResult();

        MatchType type = match(query, candidate);
        String word;
        switch (type)
        {
            case PREFIX:
                word = getCurrentWord(query, candidate);
                matchedResult.setWord(word);
                matchedResult.setWordPrefix(getLastWord(query));
                matchedResult.setType(MatchType.PREFIX);
                break;
            case EMPTY_INPUT:
                word = getFirstWord(candidate);
                matchedResult.setWord(word);
                matchedResult.setWordPrefix("");
                matchedResult.setType(MatchType.EMPTY_INPUT);
                break;
            case WORD_PREFIX:
                word = getNextWord(query, candidate);
                matchedResult.setWord(word);
                matchedResult.setWordPrefix("");
                matchedResult.setType(MatchType.NEXT_WORD);
                break;
            case EXACT:
                matchedResult.setWord(getLastWord(candidate));
                matchedResult.setWordPrefix(getLastWord(candidate));
                matchedResult.setType(MatchType.EXACT);
                break;
            case MISMATCH:
            case CONTAIN:
                matchedResult.setType(MatchType.MISMATCH);
        }

        return matchedResult;
    }

    /**
     * Classifies by the length i of the common prefix under CharUtil.equalChars. A null or blank
     * candidate is MISMATCH before the query is looked at; a blank query is EMPTY_INPUT. Then no
     * shared character is MISMATCH, equal lengths are EXACT only when fully shared, a fully shared
     * shorter query is WORD_PREFIX if it ends in a space and PREFIX otherwise, and a query
     * extending a whole candidate is CONTAIN. Examples against "new york": "new y" is PREFIX, "new
     * " WORD_PREFIX, "new yorker" CONTAIN.
     */
    public static MatchType match(String query, String candidate)
    {
        if (null == query || null == candidate || Util.isEmpty(candidate))
        {
            return MatchType.MISMATCH;
        }

        if (Util.isEmpty(query))
        {
            return MatchType.EMPTY_INPUT;
        }

        int i = 0;
        final int qSize = query.length();
        final int cSize = candidate.length();
        while (i < query.length() && i < candidate.length() && CharUtil.equalChars(query.charAt(i), candidate.charAt(i)))
        {
            ++i;
        }

        //zero common
        if (i == 0)
        {
            return MatchType.MISMATCH;
        }

        //same length
        if (qSize == cSize)
        {
            if (i < qSize)
            {
                return MatchType.MISMATCH;
            }
            else
            {
                return MatchType.EXACT;
            }
        }

        if (qSize < cSize)
        {
            if (i < qSize)
            {
                return MatchType.MISMATCH;
            }
            else
            {
                if (query.charAt(i - 1) == SPACE_CHAR)
                {
                    return MatchType.WORD_PREFIX;
                }
                else
                {
                    return MatchType.PREFIX;
                }
            }
        }
        else
        {
            if (i == cSize)
            {
                return MatchType.CONTAIN;
            }
            else
            {
                return MatchType.MISMATCH;
            }
        }
    }

    /**
     * Returns the first ASCII space strictly after index, or -1 when there is none or index is out
     * of range. Example: "new york city" from 4 gives 8.
     */
    public static int getNextSpaceIndex(String value, int index)
    {
        if (null == value || value.isEmpty() || index < 0 ||
                index >= value.length())
        {
            return -1;
        }
        else
        {
            while (true)
            {
                ++index;
                if (index >= value.length())
                {
                    return -1;
                }

                if (value.charAt(index) == SPACE_CHAR)
                {
                    return index;
                }
            }
        }
    }

    /**
     * Returns the nearest ASCII space strictly before index, examining positions down to 1 only; 0
     * is returned when index is 0 or no space is found, and -1 for an out-of-range index. Example:
     * "new york" from 6 gives 3.
     */
    public static int getPreSpace(String value, int index)
    {
        if (null == value || value.isEmpty() || index < 0 ||
                index >= value.length())
        {
            return -1;
        }

        if (index == 0)
        {
            return index;
        }
        while (true)
        {
            --index;
            if (index > 0)
            {
                if (value.charAt(index) == SPACE_CHAR)
                {
                    return index;
                }
                continue;
            }
            return 0;
        }
    }

    /**
     * Null unless match gives PREFIX. The first loop records the last shared space, the second
     * runs to the next candidate space or the end, and the start then moves past the recorded
     * space. Example: "new y" against "new york city" records 3, stops at 8 and returns
     * substring(4, 8) = "york"; "ne" gives "new".
     */
    public static String getCurrentWord(String query, String candidate)
    {
        if (MatchType.PREFIX != match(query, candidate))
        {
            return null;
        }
        int i = 0;
        int preSpace = 0;
        final int qSize = query.length();
        final int cSize = candidate.length();
        while (i < qSize && i < cSize && CharUtil.equalChars(query.charAt(i), candidate.charAt(i)))
        {
            if (query.charAt(i) == SPACE_CHAR)
            {
                preSpace = i;
            }
            ++i;
        }

        while (i < cSize && candidate.charAt(i) != SPACE_CHAR)
        {
            ++i;
        }
        int nexSpace = i;

        if (preSpace != 0)
        {
            ++preSpace;
        }

        return candidate.substring(preSpace, nexSpace);
    }

    /**
     * Null unless match gives WORD_PREFIX. Example: "new " against "new york city" has qSize 4 and
     * next space 8, giving "york"; against "new york" no later space exists, so getLastWord
     * returns "york".
     */
    public static String getNextWord(String query, String candidate)
    {
        if (MatchType.WORD_PREFIX != match(query, candidate))
        {
            return null;
        }

        final int qSize = query.length();
        final int nextSpace = getNextSpaceIndex(candidate, qSize);
        if (-1 == nextSpace)
        {
            return getLastWord(candidate);
        }
        else
        {
            return candidate.substring(qSize, nextSpace);
        }
    }

    /**
     * The text before the first space, the whole value if there is none, and an empty string when
     * it starts with a space.
     */
    public static String getFirstWord(String value)
    {
        if (null == value || value.isEmpty())
        {
            return null;
        }
        final int index = value.indexOf(SPACE_CHAR);
        if (-1 == index)
        {
            return value;
        }
        else
        {
            return value.substring(0, index);
        }
    }

    /**
     * The text after the last space, so a trailing space yields an empty string.
     */
    public static String getLastWord(String value)
    {
        if (null == value || value.isEmpty())
        {
            return null;
        }
        final int index = value.lastIndexOf(SPACE_CHAR);
        if (-1 == index)
        {
            return value;
        }
        else
        {
            return value.substring(index + 1);
        }
    }

    /**
     * Whitespace-only strings count as empty, since trim strips every character up to U+0020.
     */
    public static boolean isEmpty(String data)
    {
        if (null == data || data.isEmpty())
        {
            return true;
        }
        else
        {
            String temp = new String(data);
            temp = temp.trim();
            return temp.isEmpty();
        }
    }
}
