/*
 * Mutable result of matching an input word: the word, its prefix, the matched Word, the match type
 * and the matched position. A new result starts as a mismatch with empty strings, Word.EMPTY_WORD
 * and index -1, so it can be read without null checks before any setter runs.
 */
package com.fenvovel.onboard.search.wordsuggestion.datatype.internal;

public class WordMatchResult {

    private String word;
    private String wordPrefix;
    private Word matchedWord;
    private MatchType type;
    /**
     * -1 means no matched position has been set.
     */
    private int matchedWordIndex = -1;

    public WordMatchResult() {
        this.word = "";
        this.wordPrefix = "";
        this.matchedWord = Word.EMPTY_WORD;
        this.type = MatchType.MISMATCH;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public MatchType getType() {
        return type;
    }

    public void setType(MatchType type) {
        this.type = type;
    }

    public String getWordPrefix() {
        return wordPrefix;
    }

    public void setWordPrefix(String wordPrefix) {
        this.wordPrefix = wordPrefix;
    }

    public Word getMatchedWord() {
        return matchedWord;
    }

    public void setMatchedWord(Word matchedWord) {
        this.matchedWord = matchedWord;
    }

    public int getMatchedWordIndex() {
        return matchedWordIndex;
    }

    public void setMatchedWordIndex(int matchedWordIndex) {
        this.matchedWordIndex = matchedWordIndex;
    }

    @Override
    public String toString() {
        // The matched index is not part of this text.
        return "WordMatchResult [word=" + word + ", wordPrefix=" + wordPrefix + ", matchedWord=" + matchedWord + ", type=" + type + "]";
    }

}
