package com.fenvovel.onboard.search.wordsuggestion.datatype.internal;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.tag.TagQ;
import com.fenvovel.onboard.search.wordsuggestion.ranking.RankingType;
import com.fenvovel.onboard.search.wordsuggestion.util.SentenceUtils;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;
import com.fenvovel.onboard.search.wordsuggestion.util.WordUtils;
import com.fenvovel.onboard.search.wordsuggestion.wordsegmentation.SegmenterFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * A input query can be broken into a sentence with multiple {@link com.fenvovel.onboard.search.wordsuggestion.datatype.internal.SentenceComponent}
 *
 * This class will provide convenient methods to get untagged words etc.
 */
public class Sentence {
    private List<SentenceComponent> components;
    private List<NameCandidate> sourceNameList;
    private Map<Integer, NameCandidate> word2NameMap;
    private Map<NameCandidate, List<Integer>> name2WordsMap;

    private RankingType rankingType; // Ranking type
    private int rankingScore = 0;
    private boolean isPersonalized = false;
    private Object dataSource;

    /**
     * Create a sentence.
     */
    public Sentence() {
        this.components = new ArrayList<SentenceComponent>();
        this.sourceNameList = new ArrayList<NameCandidate>();
        this.word2NameMap = new HashMap<Integer, NameCandidate>();
        this.name2WordsMap = new HashMap<NameCandidate, List<Integer>>();
        this.setRankingType(RankingType.UNKNOWN);
    }

    /**
     * Create a sentence by clone another sentence.
     * @param another another sentence instance.
     */
    public Sentence(final Sentence another) {
        // The containers are new, but components, candidates and the index lists held in
        // name2WordsMap are shared with the source. Use the clone* methods for independent copies.
        this.components = new ArrayList<SentenceComponent>(another.components);
        this.sourceNameList = new ArrayList<NameCandidate>(another.sourceNameList);
        this.word2NameMap = new HashMap<Integer, NameCandidate>(another.word2NameMap);
        this.name2WordsMap = new HashMap<NameCandidate, List<Integer>>(another.name2WordsMap);
        this.rankingType = another.rankingType;
        this.rankingScore = another.rankingScore;
        this.isPersonalized = another.isPersonalized;
        this.dataSource = another.dataSource;
    }

    /**
     * Return the index of list for a index of word list.
     *
     * @param i Word index in the sentence.
     * @return Index in the list.
     */
    private int getComponentIndex(int i) {
        // k counts Words seen so far, so the loop stops at the component holding word i. Example:
        // [W, D, W] with i = 1 returns 2. If i is not below the word count, the list size is
        // returned.
        int ii = 0;
        int k = -1;
        for (; ii < this.components.size(); ++ii) {
            if (this.components.get(ii) instanceof Word) {
                k++;
            }

            if (i == k) {// Once equal to first index of k.then break.
                break;
            }
        }
        return ii;
    }

    /**
     * Return the components beginning from word 'i' as one phrase, stopping at the first word with a different tag.
     *
     * @param i Start position of the sentence.
     * @return Phrase.
     */
    public String getPhrase(int i) {
        // Delimiters never end the phrase; only a Word with a different tag does. Example:
        // "main"(STREET) " " "st"(STREET) " " "sf"(CITY) gives getPhrase(0) = "main st". The trim
        // removes the trailing delimiter.
        int index = this.getComponentIndex(i);

        StringBuilder phrase = new StringBuilder();

        Tag lastTag = null;

        for (; index < this.components.size(); index++) {
            SentenceComponent currentSentenceComponent = this.components.get(index);

            if (currentSentenceComponent instanceof Word) {
                Word word = (Word) currentSentenceComponent;
                if (null == lastTag) {
                    lastTag = word.getTag();
                } else if (lastTag != word.getTag()) {
                    break;
                } else {
                    lastTag = word.getTag();
                }
            }

            String text = this.components.get(index).getText();
            phrase.append(text);
        }

        String rst = phrase.toString();
        rst = rst.trim();
        return rst;
    }

    /**
     * Is the name source contain in the source list.
     *
     * @param source Name source.
     * @return Is exist.
     */
    public boolean isFrom(final NameSource source) {
        for (NameCandidate nc : this.sourceNameList) {
            if (nc.getNameSource().equals(source)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set the ranking score of sentence.
     *
     * @param score Ranking score.
     */
    public void setRankingScore(int score) {
        this.rankingScore = score;
    }

    /**
     * Get the ranking score of sentence.
     *
     * @return Ranking score of sentence.
     */
    public int getRankingScore() {
        return this.rankingScore;
    }

    /**
     * Get normalized string of sentence.
     *
     * @return normalized string.
     */
    public String getNormalizedString() {
        StringBuilder sb = new StringBuilder();
        for (SentenceComponent sc : components) {
            String s = sc.getNormalizedText();
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Get original string of sentence.
     *
     * @return Original input of sentence.
     */
    public String getOriginalString() {
        StringBuilder sb = new StringBuilder();
        for (SentenceComponent sc : components) {
            String s = sc.getText();
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Add a new component for sentence
     *
     * @param sc Component for new sentence
     */
    public void addComponent(final SentenceComponent sc) {
        if (null == sc) {
            return;
        }
        this.components.add(sc);
    }

    /**
     * Add a new one word2PhraseMap
     *
     * @param word2PhraseMap new word2PhraseMap
     */
    public void setWord2NameMap(Map<Integer, NameCandidate> word2PhraseMap) {
        this.word2NameMap = word2PhraseMap;
    }

    /**
     * Returning the value which is word2PhraseMap
     *
     * @return word2PhraseMap
     */
    public Map<Integer, NameCandidate> getWord2NameMap() {
        return this.word2NameMap;
    }

    /**
     * Add a new one name2WordsMap
     *
     * @param name2WordsMap new name2WordsMap
     */
    public void setName2WordsMap(Map<NameCandidate, List<Integer>> name2WordsMap) {
        this.name2WordsMap = name2WordsMap;
    }

    /**
     * Returning the value which is name2WordsMap
     *
     * @return name2WordsMap
     */
    public Map<NameCandidate, List<Integer>> getName2WordsMap() {
        return this.name2WordsMap;
    }

    /**
     * Returning the value which is sentenceComponents
     *
     * @return components
     */
    public List<SentenceComponent> getComponents() {
        // The live list is returned. Changes made through it do not update word2NameMap or
        // name2WordsMap.
        return this.components;
    }

    /**
     * Return the {@link PredictionPattern} for the sentence.
     *
     * @return {@link PredictionPattern} instance of sentence.
     */
    public PredictionPattern getPattern() {
        PredictionPattern pattern = new PredictionPattern();
        // One tag per candidate, in the order candidates were added.
        for (NameCandidate nc : this.sourceNameList) {
            pattern.addTag(nc.getNameType());
        }
        return pattern;
    }

    /**
     * Get ranking type of the sentence
     *
     * @return Ranking type of the sentence
     */
    public RankingType getRankingType() {
        return this.rankingType;
    }

    /**
     * Set a new ranking type for the sentence.
     *
     * @param type New ranking type.
     */
    public void setRankingType(RankingType type) {
        this.rankingType = type;
    }

    /**
     * Check if there is no component in sentence.
     *
     * @return true if there is no component in sentence.
     */
    public boolean isEmpty() {
        return this.components.isEmpty();
    }

    /**
     * Get the sentence component for given index
     *
     * @param index index for given sentence component
     * @return the found sentence component.
     */
    public SentenceComponent get(int index) {
        this.rangeCheck(index);
        return this.components.get(index);
    }

    /**
     * Replace the sentence component with a new component indicated by given index.
     *
     * @param index index indicate the component will replace.
     * @param sc    new sentence component.
     */
    public void update(int index, SentenceComponent sc) {
        if (null == sc) {
            return;
        }

        this.rangeCheck(index);
        this.components.set(index, sc);
    }

    /**
     * Check if last component is Delimiter
     *
     * @return true if last component is Delimiter
     */
    public boolean isLastComponentDelimiter() {
        if (this.components.isEmpty()) {
            return false;
        }

        return this.components.get(this.components.size() - 1).getTag().equals(Tag.DELIMITER);
    }

    /**
     * Check if last component is Word
     *
     * @return true if last component is Word
     */
    public boolean isLastComponentWord() {
        // Also true for an empty sentence, and for any last component whose tag is not DELIMITER.
        return !this.isLastComponentDelimiter();
    }

    /**
     * Check if sentence has valid Tag
     *
     * @return true if sentence has valid Tag
     */
    public boolean hasValidTag() {
        boolean hasValidTag = false;
        // Does not stop early. The result is true if any component has a tag other than UNKNOWN or
        // DELIMITER, and false for an empty sentence.
        for (SentenceComponent sc : this.components) {
            Tag tag = sc.getTag();
            if (tag.equals(Tag.UNKNOWN)) {
                continue;
            }
            if (tag.equals(Tag.DELIMITER)) {
                continue;
            }
            hasValidTag = true;
        }
        return hasValidTag;
    }

    /**
     * Check if sentence has no valid Tag
     *
     * @return true if sentence has no valid Tag
     */
    public boolean noValidTag() {
        return !this.hasValidTag();
    }

    /**
     * Get total component size
     *
     * @return size of components.
     */
    public int size() {
        return this.components.size();
    }

    /**
     * Get last word of the sentence.
     *
     * @return word instance
     */
    public Word getLastWord() {
        if (this.components.isEmpty()) {
            return null;
        }

        int wordCount = this.getWordCount();
        if (wordCount == 0) {
            return null;
        }

        return this.getWord(wordCount - 1);
    }

    /**
     * Get indicated Word by given index within sentence
     *
     * @param i Index the word
     * @return Expected the word
     */
    public Word getWord(int i) {
        int count = 0;
        int result = 0;
        for (int j = 0; j < this.components.size(); j++) {
            if (this.components.get(j) instanceof Word) {
                if (count == i) {
                    result = j;
                }
                count++;
            }
        }

        return (Word) this.components.get(result);
    }

    /**
     * Returning the value which is word count
     *
     * @return word count
     */
    public int getWordCount() {
        int count = 0;
        for (SentenceComponent sc : this.components) {
            if (sc instanceof Word) {
                count++;
            }
        }
        return count;
    }

    /**
     * Get word which has valid Tag, such as UNKNOWN & DELIMITER should not be counted
     *
     * @return count of tagged words
     */
    public int getTaggedWordCount() {
        int count = 0;
        for (SentenceComponent sc : this.components) {
            if (sc instanceof Word) {
                Word w = (Word) sc;
                if (!w.getTag().equals(Tag.UNKNOWN)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Get untagged word count which has no been tagged.
     *
     * @return count of untagged words
     */
    public int getUnTaggedWordCount() {
        int count = 0;
        for (SentenceComponent sc : this.components) {
            if (sc instanceof Word) {
                Word w = (Word) sc;
                if (w.getTag().equals(Tag.UNKNOWN)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Check if all words have been tagged, except Delimiter which is naturally has no-tag
     *
     * @return true if all words have been tagged
     */
    public boolean allWordsTagged() {
        int count = getUnTaggedWordCount();
        return count == 0;
    }

    /**
     * Get count of components which is Delimiter in current sentence.
     *
     * @return count of components which is Delimiter
     */
    public int getDelimiterCount() {
        int count = 0;
        for (SentenceComponent sc : this.components) {
            if (sc instanceof Delimiter) {
                count++;
            }
        }
        return count;
    }

    /**
     * Get all the words present in the list of SentenceComponent
     *
     * @return list of all the words.
     */
    public List<Word> getWords() {
        List<Word> words = new ArrayList<Word>();
        for (SentenceComponent sc : this.components) {
            if (sc instanceof Word) {
                Word w = (Word) sc;
                words.add(w);
            }
        }
        return words;
    }

    /**
     * Catting words from head to tail as string.
     *
     * @return List of string catted by every word.
     */
    public List<String> catWordsForward() {
        List<String> all = new ArrayList<String>();
        List<Word> words = this.getWords();
        // Produces every prefix of the words, lengths 1 to n. Example: three words give spans
        // [0,1), [0,2), [0,3). No words give an empty list.
        Span span = new Span(0, 1);  // 0-based, End point open interval
        while (span.getEnd() <= words.size()) {
            String word = Util.joinWordForQuery(words, span.getStart(), span.getEnd());
            all.add(word);
            span.incrementEnd();
        }
        return all;
    }

    /**
     * Catting words from tail to head as string.
     *
     * @return List of string catted by every word.
     */
    public List<String> catWordsBackward() {
        List<String> all = new ArrayList<String>();
        List<Word> words = this.getWords();
        // Same prefixes as catWordsForward, longest first.
        for (int i = words.size(); i > 0; --i) {
            String word = Util.joinWordForQuery(words, 0, i);
            all.add(word);
        }
        return all;
    }

    /**
     * Get the tagged words present in the list of SentenceComponent
     *
     * @return list of all the tagged words.
     */
    public List<Word> getTaggedWords() {
        List<Word> words = new ArrayList<Word>();
        for (SentenceComponent sc : this.components) {
            if (sc instanceof Word) {
                Word w = (Word) sc;
                if (!w.getTag().equals(Tag.UNKNOWN)) {
                    words.add(w);
                }
            }
        }
        return words;
    }

    /**
     * Get the untagged words that not been tagged, which has tag as UNKNOWN
     *
     * @return the untagged words joined by spaces.
     */
    public String getUntaggedQuery() {
        StringBuilder query = new StringBuilder();
        for (SentenceComponent sc : this.components) {
            if (sc instanceof Word) {
                Word w = (Word) sc;
                if (w.getTag().equals(Tag.UNKNOWN)) {
                    if (query.length() != 0) {
                        query.append(" ");
                    }
                    query.append(WordUtils.getNormalizedString(w));
                }
            }
        }
        // The trailing space is kept only when at least one untagged word was written and the
        // sentence ends in a delimiter, mirroring the input.
        if (query.length() != 0 && this.isLastComponentDelimiter()) {
            query.append(" ");
        }
        return query.toString();
    }

    /**
     * Get the words that already tagged, which has tag except UNKNOWN
     *
     * @return the tagged words joined by spaces.
     */
    public String getTaggedQuery() {
        StringBuilder query = new StringBuilder();
        for (SentenceComponent sc : this.components) {
            if (sc instanceof Word) {
                Word w = (Word) sc;
                if (!w.getTag().equals(Tag.UNKNOWN)) {
                    if (query.length() != 0) {
                        query.append(" ");
                    }
                    query.append(WordUtils.getNormalizedString(w));
                }
            }
        }
        return query.toString();
    }

    /**
     * Get the untagged words that not been tagged, which has tag as UNKNOWN
     *
     * @return list of all the untagged words.
     */
    public List<Word> getUnTaggedWords() {
        List<Word> words = new ArrayList<Word>();
        for (SentenceComponent sc : this.components) {
            if (sc instanceof Word) {
                Word w = (Word) sc;
                if (w.getTag().equals(Tag.UNKNOWN)) {
                    words.add(w);
                }
            }
        }
        return words;
    }

    /**
     * Clone the word to name Map
     * @return The new clone word Map
     */
    public Map<Integer, NameCandidate> cloneWord2NameMap() {
        Map<Integer, NameCandidate> word2PhraseMap = new HashMap<Integer, NameCandidate>();

        for (Integer i : this.word2NameMap.keySet()) {
            NameCandidate nc = this.word2NameMap.get(i);
            word2PhraseMap.put(i, nc);
        }
        return word2PhraseMap;
    }

    /**
     * Clone the name to word Map
     * @return The new clone name Map
     */
    public Map<NameCandidate, List<Integer>> cloneName2WordsMap() {
        Map<NameCandidate, List<Integer>> name2WordsMap = new HashMap<NameCandidate, List<Integer>>();

        for (NameCandidate nc : this.name2WordsMap.keySet()) {
            List<Integer> wordIndexList = this.name2WordsMap.get(nc);
            name2WordsMap.put(nc, new ArrayList<Integer>(wordIndexList));
        }

        return name2WordsMap;
    }

    /**
     * Clone the all SentenceComponent in the sentence
     * @return The new clone SentenceComponentClone
     */
    public List<SentenceComponent> cloneComponents() {
        List<SentenceComponent> sentenceComponents = new ArrayList<SentenceComponent>();

        for (int i = 0; i < this.components.size(); i++) {
            SentenceComponent originalSc = this.components.get(i);
            // Words and Delimiters get new copies; any other component implementation is shared.
            if (originalSc instanceof Word) {
                Word w = (Word) originalSc;
                Word cloneWord = new Word(w);
                sentenceComponents.add(cloneWord);
            } else if (originalSc instanceof Delimiter) {
                Delimiter d = (Delimiter) originalSc;
                Delimiter cloneD = new Delimiter(d);
                sentenceComponents.add(cloneD);
            } else {
                sentenceComponents.add(originalSc);
            }
        }
        return sentenceComponents;
    }

    /**
     * Clone the all NameCandidate in the sentence
     * @return The new clone NameCandidate list.
     */
    public List<NameCandidate> cloneNameCandidateList() {
        return new ArrayList<NameCandidate>(this.sourceNameList);
    }

    /**
     * Clone word those has been tagged tag value not UNKNOWN
     *
     * @return Sentence holding the leading components up to the number of tagged words.
     */
    public Sentence cloneKnownWords() {
        Sentence cloneSentence = new Sentence();

        int knownWordSize = 0;
        for (int i = 0; i < this.components.size(); i++) {
            SentenceComponent originalSc = this.components.get(i);
            Tag originalTag = originalSc.getTag();
            if (originalTag.equals(Tag.UNKNOWN)) {
                continue;
            }
            if (originalTag.equals(Tag.DELIMITER)) {
                continue;
            }
            knownWordSize++;
        }

        if (knownWordSize == 0) {
            return cloneSentence;
        }

        // Copies a leading prefix of components until the clone holds knownWordSize words, so the
        // prefix can include untagged words. Example: tags STREET, delimiter, UNKNOWN, delimiter,
        // CITY give knownWordSize 2, and the clone holds word 0, the delimiter and the UNKNOWN
        // word.
        for (int i = 0; i < this.components.size(); i++) {
            SentenceComponent originalSc = this.components.get(i);
            cloneSentence.addComponent(SentenceUtils.cloneSentenceComponent(originalSc));
            int cloneSentenceWordCount = cloneSentence.getWordCount();
            if (cloneSentenceWordCount >= knownWordSize) {
                break;
            }
        }

        // The candidate list and both maps are copied in full, even where they point at components
        // beyond the copied prefix.
        List<NameCandidate> clonedNameCandidateList = this.cloneNameCandidateList();
        cloneSentence.setSourceNameList(clonedNameCandidateList);

        Map<Integer, NameCandidate> clonedWord2NameMap = this.cloneWord2NameMap();
        cloneSentence.setWord2NameMap(clonedWord2NameMap);

        Map<NameCandidate, List<Integer>> clonedName2WordsMap = this.cloneName2WordsMap();
        cloneSentence.setName2WordsMap(clonedName2WordsMap);

        return cloneSentence;
    }

    /**
     * Clean all the existing data in current sentence
     */
    public void clear() {
        this.components.clear();
        this.sourceNameList.clear();
        this.word2NameMap.clear();
        this.name2WordsMap.clear();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (SentenceComponent sc : this.components) {
            if (sc instanceof Word) {
                Word w = (Word) sc;
                sb.append("(" + w.getNormalizedText() + ")");
                sb.append("{" + w.getTag().encode().toLowerCase(Locale.ROOT) + "}");
            } else if (sc instanceof Delimiter) {
                sb.append("[" + " " + "]");
            } else {
                sb.append("NULL");
            }
        }

        this.replaceLastSpace(sb);

        sb.append("\n");
        for (SentenceComponent sc : this.components) {
            if (sc instanceof Word) {
                Word w = (Word) sc;
                sb.append("(" + w.getText() + ")");
                sb.append("{" + w.getTag().encode().toLowerCase(Locale.ROOT) + "}");
            } else if (sc instanceof Delimiter) {
                Delimiter d = (Delimiter) sc;
                sb.append("[" + d.getText() + "]");
            } else {
                sb.append("NULL");
            }
        }

        sb.append("\n");
        sb.append("Tagged-->");
        // The tagged line stops at the first UNKNOWN word. The untagged line continues from that
        // same component, so together they cover every component once.
        int i = 0;
        for (; i < this.components.size(); ++i) {
            SentenceComponent sc = this.components.get(i);
            if (sc instanceof Word) {
                Word w = (Word) sc;
                if (w.getTag().equals(Tag.UNKNOWN)) {
                    break;
                }
                sb.append(w.getText()).append("(" + w.getTag().encode().toLowerCase(Locale.ROOT) + ")");
            } else {
                Delimiter d = (Delimiter) sc;
                sb.append(d.getText());
            }
        }

        this.replaceLastSpace(sb);

        sb.append("\n");
        sb.append("UnTagged-->");
        for (; i < this.components.size(); ++i) {
            SentenceComponent sc = this.components.get(i);
            if (sc instanceof Word) {
                Word w = (Word) sc;
                sb.append(w.getNormalizedText());
            } else {
                sb.append(" ");
            }
        }

        this.replaceLastSpace(sb);

        sb.append("\n");
        sb.append("Ranking type: ").append(this.rankingType).append(
                " Score: ").append(this.rankingScore);
        return sb.toString();
    }

    /**
     * Replace last space
     */
    private void replaceLastSpace(StringBuilder sb) {
        if (null == sb || sb.length() == 0) {
            return;
        }

        int index = sb.length() - 1;
        // A trailing space is rendered as {SPACE} so it stays visible in the output.
        if (sb.charAt(index) == ' ') {
            sb.deleteCharAt(index);
            sb.append("{" + "SPACE" + "}");
        }
    }

    /**
     * Set name source
     */
    public void setSourceNameList(List<NameCandidate> sourceNameList) {
        // Null is ignored. Any other list is stored by reference, not copied.
        if (null == sourceNameList) {
            return;
        }

        this.sourceNameList = sourceNameList;
    }

    /**
     * Returning the value which is sourceNameList
     *
     * @return sourceNameList
     */
    public List<NameCandidate> getSourceNameList() {
        return this.sourceNameList;
    }

    /**
     * Return the last name candidate from sentence.
     *
     * @return Last name candidate of sentence.
     */
    public NameCandidate getLastNameCandidate() {
        if (this.sourceNameList.isEmpty()) {
            return null;
        }

        return this.sourceNameList.get(this.sourceNameList.size() - 1);
    }

    /**
     * Check if last name candidate is exact matched.
     *
     * @return Whether it is exact match or not.
     */
    public boolean isExactMatch() {
        if (this.sourceNameList.isEmpty()) {
            return false;
        }

        // Only the most recently added candidate decides the match type.
        NameCandidate nc = this.sourceNameList.get(this.sourceNameList.size() - 1);
        return nc.getMatchType().equals(MatchType.EXACT);
    }

    /**
     * Check if a sentence has source name
     *
     * @return true if sentence has source name
     */
    public boolean hasSourceName() {
        return !this.sourceNameList.isEmpty();
    }

    /**
     * Update the every of a NameCandidate's  word's tag
     *
     * @param wordIndexList Index of the Word which have a NameCandidate
     * @param nc            NameCandidate of the Word
     */
    public void updateNameCandidate(List<Integer> wordIndexList, NameCandidate nc) {
        for (Integer i : wordIndexList) {
            // Entries are component indexes. Delimiters at those indexes are mapped too, but only
            // Words get the tag. An index outside the list throws from List.get.
            int index = i.intValue();
            SentenceComponent sc = this.components.get(index);
            if (sc instanceof Word) {
                Word w = (Word) sc;
                w.setTag(nc.getNameType());
            }

            this.word2NameMap.put(index, nc);
        }

        this.sourceNameList.add(nc);

        // Stores a copy so later changes to the caller's list do not alter this map.
        List<Integer> clonedWordIndexList = new ArrayList<Integer>(wordIndexList);
        this.name2WordsMap.put(nc, clonedWordIndexList);
    }

    /**
     * Add the NameCandidate and update word&Tag map
     *
     * @param nc Name candidate will be added.
     */
    public void addNameCandidate(NameCandidate nc) {
        if (!this.isValidNameCandidate(nc)) {
            return;
        }

        String name = this.getName(nc);
        Sentence sentence = SegmenterFactory.getDefaultSegmenter().segment(name);

        // set the tag
        SentenceUtils.setType(sentence, nc.getNameType());

        // Indexes stored in the maps below are component positions, delimiters included, not word
        // positions. Example: components ["main"] plus a candidate segmented to the single word
        // "sf" become "main", " ", "sf". The result is word2NameMap {2: nc} and name2WordsMap {nc:
        // [2]}.
        int i = this.getComponentIndexForAddingName();
        for (SentenceComponent sc : sentence.getComponents()) {
            this.add(i, sc, nc);
            i++;
        }

        this.sourceNameList.add(nc);
    }

    /**
     * Update NameCandidate and update word&Tag map
     *
     * @param nc the NameCandidate will be updated.
     */
    public void updateNameCandidate(NameCandidate nc) {
        if (!this.isValidNameCandidate(nc)) {
            return;
        }

        // Only a candidate already registered is updated. Its segmented word count must also equal
        // the number of stored indexes, otherwise nothing changes.
        if (!this.name2WordsMap.containsKey(nc)) {
            return;
        }

        List<Integer> wordIndexList = this.name2WordsMap.get(nc);

        String name = this.getName(nc);
        Sentence sentence = SegmenterFactory.getDefaultSegmenter().segment(name);

        // set the tag
        SentenceUtils.setType(sentence, nc.getNameType());

        List<Word> words = sentence.getWords();
        if (wordIndexList.size() != words.size()) {
            return;
        }

        for (int i = 0; i < words.size(); i++) {
            components.set(wordIndexList.get(i).intValue(), words.get(i));
        }
    }

    /**
     * Add the sentence component
     */
    private void add(int i, SentenceComponent sc, NameCandidate nc) {
        // The insert must happen before tagWord, because tagWord looks the word up by its position
        // in components.
        this.components.add(i, sc);
        if (sc instanceof Word) {
            this.tagWord((Word) sc, nc);
        }
    }

    /**
     * Get the last index
     *
     * @return Index that can insert new component.
     */
    private int getComponentIndexForAddingName() {
        if (this.components.isEmpty()) {
            return 0;
        }

        // Side effect: when the sentence ends in a Word, a single-space Delimiter is appended
        // first so the new name does not run into it. That delimiter is not mapped to any
        // candidate.
        int i = this.components.size();
        if (this.components.get(i - 1) instanceof Word) {
            this.components.add(new Delimiter(" "));
            i++;
        }

        return i;
    }

    /**
     * Check if nc is valid.
     *
     * @param nc Name candidate will be checking.
     * @return Is valid or not.
     */
    private boolean isValidNameCandidate(NameCandidate nc) {
        if (null == nc) {
            return false;
        }

        String name = getName(nc);
        if (name.isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * Get the name of current NameCandidate.
     *
     * @param nc Name candidate.
     * @return Name of nc.
     */
    private String getName(NameCandidate nc) {
        String name = "";
        name = nc.getName();

        // The normalized name is used only when the display name is empty. A candidate empty in
        // both is rejected by isValidNameCandidate.
        if (name.isEmpty()) {
            name = nc.getNormalizedName();
        }
        return name;
    }

    /**
     * Tag the word by the name candidate.
     *
     * @param word The word will be tagged .
     * @param nc   The name candidate for tagging word.
     */
    public void tagWord(Word word, NameCandidate nc) {
        int i = this.getWordIndex(word);
        this.add(i, nc);
    }

    /**
     * Add the word index and name candidate into the map
     *
     * @param i  List index of word
     * @param nc Name of candidate
     */
    public void add(int i, NameCandidate nc) {
        this.word2NameMap.put(i, nc);

        // Repeated calls for the same candidate append to its list, so the same index can appear
        // more than once. word2NameMap keeps only the last candidate per index.
        List<Integer> wordIndexList = this.name2WordsMap.get(nc);
        if (null == wordIndexList) {
            wordIndexList = new ArrayList<Integer>();
            this.name2WordsMap.put(nc, wordIndexList);
        }
        wordIndexList.add(i);
    }

    /**
     * Get the word index
     *
     * @param word The word expect to get index
     * @return Index of the word
     */
    public int getWordIndex(Word word) {
        for (int i = 0; i < this.components.size(); i++) {
            SentenceComponent sc = this.components.get(i);
            if (sc instanceof Word) {
                // Matches by identity, not equals, so an equal but distinct Word is not found and
                // -1 comes back.
                if ((Word) sc == word) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Get tag query from this sentence.
     *
     * @return {@link TagQ} holding the text of each run of equally tagged components.
     */
    public TagQ getTagQuery() {
        TagQ result = new TagQ();
        StringBuilder output = new StringBuilder();
        Tag tag = Tag.UNKNOWN;
        Tag thisTag = Tag.UNKNOWN;
        for (int i = 0; i < components.size(); i++) {
            SentenceComponent sc = components.get(i);
            thisTag = sc.getTag();
            if (i == 0) {
                tag = sc.getTag();
            }

            // Delimiters never start a new group. Each one contributes one space, whatever its
            // text. Example: "main"(STREET) " " "st"(STREET) " " "sf"(CITY) yields STREET "main
            // st" and CITY "sf".
            if (thisTag != Tag.DELIMITER && thisTag != tag) {
                result.addTagValue(tag, StringUtils.trim(output.toString()));
                output.setLength(0);
                tag = thisTag;
            }

            if (thisTag.equals(Tag.DELIMITER)) {
                output.append(' ');
                continue;
            }
            output.append(sc.getText());
        }

        // The final group is added trimmed, under the tag of its own words.
        result.addTagValue(tag, StringUtils.trim(output.toString()));
        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only components and sourceNameList take part in equality. Ranking, personalization, data
        // source and both maps are ignored, matching equals.
        result = prime * result + ((this.components == null) ? 0 : this.components.hashCode());
        result = prime * result + ((this.sourceNameList == null) ? 0 : this.sourceNameList.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Sentence other = (Sentence) obj;
        if (this.components == null) {
            if (other.components != null) {
                return false;
            }
        } else if (!this.components.equals(other.components)) {
            return false;
        }
        if (this.sourceNameList == null) {
            if (other.sourceNameList != null) {
                return false;
            }
        } else if (!this.sourceNameList.equals(other.sourceNameList)) {
            return false;
        }
        return true;
    }

    /**
     * Check if index valid
     */
    private void rangeCheck(int index) {
        if (index < 0 || index >= this.components.size()) {
            throw new IndexOutOfBoundsException(
                    "Index: " + index + ", Size: " + this.components.size());
        }
    }

    /**
     * Method for get recommendation if the sentence using a personal term to
     * get recommendation
     */
    public boolean isPersonalized() {
        return this.isPersonalized;
    }

    /**
     * Method for set recommendation if the sentence using a personal term to
     * get recommendation
     */
    public void setPersonalized(boolean isPersonalized) {
        this.isPersonalized = isPersonalized;
    }

    /**
     * Get source of sentence
     */
    public String getSentencesSource() {
        // Only the first candidate's source is reported. An empty list gives NameSource.UNKNOWN.
        for (NameCandidate i : this.sourceNameList) {
            return i.getNameSource().toString();
        }
        return NameSource.UNKNOWN.toString();
    }

    public Object getDataSource() {
        return dataSource;
    }

    public void setDataSource(Object dataSource) {
        this.dataSource = dataSource;
    }
}
