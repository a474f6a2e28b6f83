/*
 * Helpers around Sentence objects: checks for repeated names or words, equality by original or
 * normalized string, cloning of sentences and components, tagging of words, refreshing names
 * through NameSearcher, and building candidate sentences. The main path is buildSentences. It
 * takes the tags of a PredictionPattern in order and forms every combination of the names the
 * TaggedNameMap holds for each tag, wrapping each name as an autosuggestion NameCandidate.
 */
package com.fenvovel.onboard.search.wordsuggestion.util;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Delimiter;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameSource;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.PredictionPattern;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Sentence;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.SentenceComponent;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.TaggedNameMap;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Word;
import com.fenvovel.onboard.search.wordsuggestion.ranking.RankingType;
import com.fenvovel.onboard.search.wordsuggestion.search.NameSearcher;
import com.fenvovel.onboard.search.wordsuggestion.wordsegmentation.SegmenterFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class SentenceUtils {
    private SentenceUtils() {}

    /**
     * Only neighbours are compared: normalized names "a", "a", "b" return true, while "a", "b",
     * "a" return false.
     */
    public static boolean hasAdjacentDuplicateEntityNames(Sentence sentence) {
        String preNormalizedName = "";
        for (NameCandidate name : sentence.getSourceNameList()) {
            if (preNormalizedName.equals(name.getNormalizedName())) {
                return true;
            }

            preNormalizedName = name.getNormalizedName();
        }

        return false;
    }

    public static boolean hasAdjacentDuplicateWords(Sentence sentence) {
        // The normalized string is split with the default segmenter, so repeats are judged on
        // segmented words rather than on source names.
        List<Word> words = SegmenterFactory.getDefaultSegmenter().segment(sentence.getNormalizedString()).getWords();
        String preNormalizedText = "";
        for (Word word : words) {
            if (preNormalizedText.equals(word.getNormalizedText())) {
                return true;
            }

            preNormalizedText = word.getNormalizedText();
        }

        return false;
    }

    public static boolean containsEntity(Sentence sentence, Tag entityType) {
        for (NameCandidate name : sentence.getSourceNameList()) {
            // Matches on each candidate's name type using equals, and stops at the first hit.
            if (name.getNameType().equals(entityType)) {
                return true;
            }
        }

        return false;
    }

    public static boolean originalStringequals(Sentence sentence1, Sentence sentence2) {
        // Either argument being null gives false, even when both are null. The same instance gives
        // true without reading any strings.
        if (null == sentence1 || null == sentence2) {
            return false;
        }

        if (sentence1 == sentence2) {
            return true;
        }
        // StringUtils.equals is null-safe and treats two null original strings as equal.
        return StringUtils.equals(sentence1.getOriginalString(), sentence2.getOriginalString());
    }

    public static boolean normalizedStringEquals(Sentence sentence1, Sentence sentence2) {
        if (null == sentence1 || null == sentence2) {
            return false;
        }

        if (sentence1 == sentence2) {
            return true;
        }
        return StringUtils.equals(sentence1.getNormalizedString(), sentence2.getNormalizedString());
    }

    public static Sentence cloneSentence(Sentence original, int numOfComponents) {
        // A null sentence, or a count of zero or less, returns null rather than an empty sentence.
        if (null == original || numOfComponents <= 0) {
            return null;
        }

        Sentence cloneSentence = new Sentence();
        List<SentenceComponent> cloneComponentList = original.cloneComponents();
        // Counts above the component total are capped: with 5 components, asking for 3 copies the
        // first 3, and asking for 10 copies all 5.
        if (numOfComponents > cloneComponentList.size()) {
            numOfComponents = cloneComponentList.size();
        }

        for (int i = 0; i < numOfComponents; i++) {
            cloneSentence.addComponent(cloneComponentList.get(i));
        }

        return cloneSentence;
    }

    public static List<Sentence> buildSentences(TaggedNameMap taggedNameMap, PredictionPattern subPattern,
                                                Object dataSource) {
        List<Sentence> sentences = new ArrayList<>();
        // The recursion fills the list in place. The data source is set afterwards, so every built
        // sentence carries the same value.
        buildSentences(subPattern.getTags(), 0, taggedNameMap, sentences);

        for (Sentence sentence : sentences) {
            sentence.setDataSource(dataSource);
        }

        return sentences;
    }

    /**
     * Build sentences from tagged name map and prediction patterns
     */

    public static List<Sentence> buildSentences(TaggedNameMap taggedNameMap, PredictionPattern subPattern) {
        // Delegates with a null data source.
        return SentenceUtils.buildSentences(taggedNameMap, subPattern, null);
    }

    public static Sentence buildSentence(NameCandidate name, RankingType rankingType) {
        Sentence sentence = new Sentence();
        sentence.addNameCandidate(name);
        sentence.setRankingType(rankingType);
        return sentence;
    }

    /**
     * Each call extends the partial sentences by one tag, forming a cross product. With tags
     * [CITY, STREET], city names {A, B} and street names {x}, level 0 gives A and B, and level 1
     * gives A x and B x. An empty name set at any level empties the list, and later levels then
     * have nothing to extend, so the whole result is empty.
     */
    private static void buildSentences(List<Tag> tagList, int tagIndex, TaggedNameMap taggedNameMap,
                                       List<Sentence> sentences) {
        if (tagIndex >= tagList.size()) {
            return;
        }

        Tag tag = tagList.get(tagIndex);
        Set<String> nameSet = taggedNameMap.getName(tag);

        // The previous level is copied before clearing because the output list is rebuilt in
        // place, and each new name must extend all of the earlier sentences.
        List<Sentence> originalSentences = new ArrayList<>();
        originalSentences.addAll(sentences);
        sentences.clear();
        for (String name : nameSet) {
            NameCandidate nameCandidate = buildNameCandidate(name, tag);
            // The first tag starts fresh one-name sentences, since there is nothing earlier to
            // extend.
            if (tagIndex == 0) {
                Sentence sentence = new Sentence();
                sentence.addNameCandidate(nameCandidate);
                sentences.add(sentence);
                continue;
            }

            for (Sentence originalSentence : originalSentences) {
                // Each combination is built as a new Sentence from the earlier one rather than
                // appending to it, so the earlier sentence stays available for the next name in
                // the set.
                Sentence newSentence = new Sentence(originalSentence);
                newSentence.addNameCandidate(nameCandidate);
                sentences.add(newSentence);
            }
        }

        buildSentences(tagList, tagIndex + 1, taggedNameMap, sentences);
    }

    /**
     * Name type and entity type are both set to the pattern tag. The update flag is set to false,
     * so updateSentence skips these candidates.
     */
    private static NameCandidate buildNameCandidate(String name, Tag tag) {
        NameCandidate nameCandidate = new NameCandidate();

        nameCandidate.setName(name);
        nameCandidate.setNormalizedName(Util.normalize4IndexBuilding(name));
        nameCandidate.setNameType(tag);
        nameCandidate.setEntityType(tag);
        nameCandidate.setNeedUpdateName(false);
        nameCandidate.setNameSource(NameSource.AUTOSUGGESTION);

        return nameCandidate;
    }

    public static void setType(Sentence sentence, Tag tag) {
        // Only Word components receive the tag; delimiters and other component types are left
        // unchanged.
        for (SentenceComponent component : sentence.getComponents()) {
            if (component instanceof Word) {
                Word word = (Word) component;
                word.setTag(tag);
            }
        }
    }

    public static SentenceComponent cloneSentenceComponent(SentenceComponent sourceComponent) {
        if (null == sourceComponent) {
            return null;
        }

        // Only Delimiter and Word are copied, through their copy constructors; null or any other
        // component type gives null.
        if (sourceComponent instanceof Delimiter) {
            Delimiter sourceDelimiter = (Delimiter) sourceComponent;
            return new Delimiter(sourceDelimiter);
        } else if (sourceComponent instanceof Word) {
            Word sourceWord = (Word) sourceComponent;
            return new Word(sourceWord);
        }

        return null;
    }

    public static void updateSentence(Sentence sentence) {
        if (null == sentence) {
            return;
        }

        for (NameCandidate name : sentence.getSourceNameList()) {
            // Only candidates flagged for update are resolved. The searcher is chosen by entity
            // type and name source, retrieveName fills the candidate, and the sentence is then
            // updated with it.
            if (!name.needUpdateName()) {
                continue;
            }

            NameSearcher.getSearcher(name.getEntityType(), name.getNameSource()).retrieveName(name);
            sentence.updateNameCandidate(name);
        }
    }

    public static boolean equalWord(SentenceComponent component1, SentenceComponent component2) {
        // Two delimiters, a null, or a word paired with a delimiter always compare false. Between
        // two words, only the normalized text is compared.
        if (SentenceUtils.isWord(component1) && SentenceUtils.isWord(component2)) {
            Word word1 = (Word) component1;
            Word word2 = (Word) component2;
            return StringUtils.equals(word1.getNormalizedText(), word2.getNormalizedText());
        }

        return false;
    }

    public static boolean isDelimiter(SentenceComponent sentenceComponent) {
        if (null == sentenceComponent) {
            return false;
        }

        return sentenceComponent instanceof Delimiter;
    }

    public static boolean isWord(SentenceComponent sentenceComponent) {
        if (null == sentenceComponent) {
            return false;
        }

        return sentenceComponent instanceof Word;
    }
}
