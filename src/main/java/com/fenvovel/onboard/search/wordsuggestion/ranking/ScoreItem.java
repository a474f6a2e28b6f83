/*
 * Mutable holder tying a word to its name candidate, ranking type, sentence and a double score.
 * The three-argument constructor sets only word, candidate and type; sentence stays null and score
 * 0.0 until their setters run. The no-argument constructor leaves every reference null. No method
 * here computes the score; the class only carries what callers set.
 */
package com.fenvovel.onboard.search.wordsuggestion.ranking;

import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Sentence;

public class ScoreItem {

    private String word;
    private NameCandidate candidate;
    private RankingType type;
    private Sentence sentence;
    private double score;

    public ScoreItem(String word, NameCandidate candidate, RankingType type) {
        this.word = word;
        this.candidate = candidate;
        this.type = type;
    }

    public ScoreItem() {
    }

    public String getWord() {
        return word;
    }

    @Override
    public String toString() {
        // The sentence is not part of this text.
        return "ScoreItem [word=" + word + ", score=" + score + ", type=" + type + ", candidate=" + candidate + "]";
    }

    public void setWord(String word) {
        this.word = word;
    }

    public NameCandidate getCandidate() {
        return candidate;
    }

    public void setCandidate(NameCandidate candidate) {
        this.candidate = candidate;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public RankingType getType() {
        return type;
    }

    public void setType(RankingType type) {
        this.type = type;
    }

    public Sentence getSentence() {
        return sentence;
    }

    public void setSentence(Sentence sentence) {
        this.sentence = sentence;
    }

}
