package opennlp.tools.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fork of the OpenNLP 1.5.3 sequence (same members), which also records for each outcome
 * whether its word was known to the model by its exact name (see POSTaggerME).
 *
 * A sequence holds the outcomes of a beam search, their probabilities and a score (the sum of
 * the log probabilities). Sequences order by descending score.
 */
public class Sequence implements Comparable<Sequence> {
  private double score;
  private List<String> outcomes;
  private List<Double> probs;
  private List<Boolean> isWordExactMatchList;

  public Sequence() {
    outcomes = new ArrayList<String>(1);
    probs = new ArrayList<Double>(1);
    isWordExactMatchList = new ArrayList<Boolean>(1);
    score = 0d;
  }

  public Sequence(Sequence s) {
    outcomes = new ArrayList<String>(s.outcomes.size() + 1);
    outcomes.addAll(s.outcomes);
    probs = new ArrayList<Double>(s.probs.size() + 1);
    probs.addAll(s.probs);
    isWordExactMatchList = new ArrayList<Boolean>(s.isWordExactMatchList.size() + 1);
    isWordExactMatchList.addAll(s.isWordExactMatchList);
    score = s.score;
  }

  public Sequence(Sequence s, String outcome, double p) {
    this(s, outcome, p, false);
  }

  /**
   * The sequence s extended by one outcome with its probability and whether its word matched
   * exactly.
   */
  public Sequence(Sequence s, String outcome, double p, boolean isWordExactMatch) {
    this(s);
    add(outcome, p, isWordExactMatch);
  }

  public Sequence(List<String> outcomes) {
    this.outcomes = outcomes;
    this.probs = new ArrayList<Double>(Collections.nCopies(outcomes.size(), 1d));
    this.isWordExactMatchList = new ArrayList<Boolean>(Collections.nCopies(outcomes.size(), Boolean.FALSE));
  }

  public int compareTo(Sequence s) {
    return Double.compare(s.score, score);
  }

  public void add(String outcome, double p) {
    add(outcome, p, false);
  }

  public void add(String outcome, double p, boolean isWordExactMatch) {
    outcomes.add(outcome);
    probs.add(p);
    isWordExactMatchList.add(isWordExactMatch);
    score += Math.log(p);
  }

  public List<String> getOutcomes() {
    return outcomes;
  }

  public double[] getProbs() {
    double[] ps = new double[probs.size()];
    getProbs(ps);
    return ps;
  }

  public double getScore() {
    return score;
  }

  public void getProbs(double[] ps) {
    for (int pi = 0, pl = probs.size(); pi < pl; pi++) {
      ps[pi] = probs.get(pi);
    }
  }

  /**
   * For each outcome, whether its word was known to the model by its exact name.
   */
  public List<Boolean> getIsWordExactMatchList() {
    return isWordExactMatchList;
  }

  @Override
  public String toString() {
    return score + " " + outcomes;
  }
}
