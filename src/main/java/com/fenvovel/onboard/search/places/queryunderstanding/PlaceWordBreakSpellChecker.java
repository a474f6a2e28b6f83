/*
 * Breaks long run-together place queries into space-separated alternatives using Lucene's
 * WordBreakSpellChecker over every POI index reader. wordBreakRewrite analyses the query into
 * NAME_WORDGRAM_EXACT terms and collects break suggestions for the first two terms, keeping later
 * terms as they are. permutation then emits every combination as one string. CN, TW and KR, and
 * queries shorter than seven characters, get an empty list.
 */
package com.fenvovel.onboard.search.places.queryunderstanding;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.spell.SuggestMode;
import org.apache.lucene.search.spell.SuggestWord;
import org.apache.lucene.search.spell.WordBreakSpellChecker;

public class PlaceWordBreakSpellChecker {

    private static Collection<Region> NOT_SPACE_WORD_BREAK_REGION = Arrays.asList(Region.CN, Region.TW, Region.KR);
    private static int MIN_BREAK_QUERY_LENGTH = 7;
    /**
     * Only terms at index 0 and 1 receive break suggestions.
     */
    private static int BREAK_QUERY_MAX_INDEX = 2;
    private static int MAX_SUGGESTION_NUM = 2;
    private static int MIN_BREAK_WORD_LENGTH = 2;
    private static PlaceWordBreakSpellChecker instance = new PlaceWordBreakSpellChecker();

    public static PlaceWordBreakSpellChecker getInstance() {
        return instance;
    }

    private PlaceWordBreakSpellChecker() {
    }

    /**
     * A new checker per call, so settings do not carry over between calls. The minimum break word
     * length is at least 2, evaluations stop at 20, and per-break suggestions are capped at 2.
     * Each inner array is one way to split the term into words, and arrays from all readers are
     * appended in reader order, sorted within a reader by fewest changes, then highest frequency.
     */
    public SuggestWord[][] spellCheck(Term placeNameTerm, int maxSugggestionsPerBreak, int maxChanges, int minBreakWordLen) throws IOException {
        WordBreakSpellChecker spellChecker = new WordBreakSpellChecker();
        spellChecker.setMinBreakWordLength(Math.max(MIN_BREAK_WORD_LENGTH, minBreakWordLen));
        spellChecker.setMaxEvaluations(20);
        spellChecker.setMaxChanges(maxChanges);
        if (maxSugggestionsPerBreak > MAX_SUGGESTION_NUM) {
            maxSugggestionsPerBreak = MAX_SUGGESTION_NUM;
        }

        List<SuggestWord[]> suggestions = new ArrayList<>();
        for(IndexReader indexReader : SearcherFactory.getPoiSearcher().getIndexReaders()) {
            SuggestWord[][] wordSuggestions = spellChecker.suggestWordBreaks(placeNameTerm, maxSugggestionsPerBreak, indexReader, SuggestMode.SUGGEST_MORE_POPULAR, WordBreakSpellChecker.BreakSuggestionSortMethod.NUM_CHANGES_THEN_MAX_FREQUENCY);
            suggestions.addAll(Arrays.asList(wordSuggestions));
        }
        return suggestions.toArray(new SuggestWord[suggestions.size()][]);
    }

    public static List<String> wordBreakRewrite(String query) {
        // Length is measured on the raw, untrimmed query: "pizzahut" (8 characters) proceeds,
        // while "subway" (6) returns empty.
        if (notSpaceWordBreak() || query.length() < MIN_BREAK_QUERY_LENGTH) {
            return Collections.emptyList();
        }

        List<String> output = new ArrayList<>();
        try {
            // Lowercased with Locale.ROOT and trimmed before analysis.
            List<Term> charGramTerms = SchemaPlaceQueryBuilder.getInstance().getTermList("NAME_WORDGRAM_EXACT", query.toLowerCase(Locale.ROOT).trim());
            List<List<String>> wordBreakAlternatives = new ArrayList<>();
            int i = 0;

            for(; i < Math.min(charGramTerms.size(), BREAK_QUERY_MAX_INDEX); ++i) {
                Term term = charGramTerms.get(i);
                List<String> wordBreakPositionAlternatives = new ArrayList<>();
                // The unbroken term is always the first option for its position.
                wordBreakPositionAlternatives.add(term.text());
                // One suggestion per break and one change; the minimum word length of 2 matches
                // the class floor.
                SuggestWord[][] suggestWords = getInstance().spellCheck(term, 1, 1, 2);
                SuggestWord[][] breakSuggestions = suggestWords;
                int suggestionCount = suggestWords.length;

                for(int j = 0; j < suggestionCount; ++j) {
                    SuggestWord[] suggestWord = breakSuggestions[j];
                    StringBuffer buffer = new StringBuffer();
                    SuggestWord[] words = suggestWord;
                    int wordCount = suggestWord.length;

                    for(int k = 0; k < wordCount; ++k) {
                        SuggestWord word = words[k];
                        buffer.append(word.string).append(" ");
                    }

                    // Each break becomes one space-joined string, e.g. words [pizza, hut] give
                    // "pizza hut".
                    wordBreakPositionAlternatives.add(buffer.toString().trim());
                }

                wordBreakAlternatives.add(wordBreakPositionAlternatives);
            }

            // Remaining terms each form a position with a single option, their own text.
            while(i < charGramTerms.size()) {
                wordBreakAlternatives.add(Arrays.asList(charGramTerms.get(i).text()));
                ++i;
            }

            // Output size is the product of options per position: 2 options for term 0 and 3 for
            // term 1 give 6 strings, the first being the unbroken terms joined.
            permutation(wordBreakAlternatives, new LinkedList<>(), output);
        } catch (IOException e) {
            // permutation runs last, so an IOException from analysis or spell checking leaves the
            // output empty.
            ;
        }

        return output;
    }

    /**
     * Depth-first: selected holds one choice per position so far. When it covers every position,
     * the choices are space-joined into output; otherwise each option of the next position is
     * pushed, recursed on, then popped, so selected is restored. Earlier positions vary slowest,
     * and with no positions a single empty string is added.
     */
    public static void permutation(List<List<String>> wordBreakAlternatives, LinkedList<String> selected, List<String> output) {
        if (selected.size() == wordBreakAlternatives.size()) {
            StringBuffer buffer = new StringBuffer();
            Iterator selectedIt = selected.iterator();

            while(selectedIt.hasNext()) {
                String sl = (String)selectedIt.next();
                buffer.append(sl).append(" ");
            }

            output.add(buffer.toString().trim());
        } else {
            Iterator piecesIt = ((List)wordBreakAlternatives.get(selected.size())).iterator();

            while(piecesIt.hasNext()) {
                String pieces = (String)piecesIt.next();
                selected.add(pieces);
                permutation(wordBreakAlternatives, selected, output);
                selected.removeLast();
            }
        }

    }

    /**
     * Checks the current region against CN, TW and KR.
     */
    public static boolean notSpaceWordBreak() {
        return NOT_SPACE_WORD_BREAK_REGION.contains(Region.getCurrentRegion());
    }

}
