/*
 * Measures per-token tagging accuracy: each reference sentence is tagged along with its extra
 * context, and each predicted tag is compared with the reference tag. A running mean records 1 for
 * a match and 0 otherwise.
 */
package opennlp.tools.postag;

import opennlp.tools.util.eval.Evaluator;
import opennlp.tools.util.eval.Mean;

public class POSEvaluator extends Evaluator<POSSample> {

  private POSTagger tagger;

  private Mean wordAccuracy = new Mean();

  public POSEvaluator(POSTagger tagger, POSTaggerEvaluationMonitor... listeners) {
    super(listeners);
    this.tagger = tagger;
  }

  @Override
  protected POSSample processSample(POSSample reference) {

    String preds[] = tagger.tag(reference.getSentence(), reference.getAddictionalContext());
    String refs[] = reference.getTags();

    // Loops over the reference length, so preds must be at least that long. The mean pools all
    // tokens of all samples, e.g. 3 of 4 right gives 0.75.
    for (int i = 0; i < refs.length; i++) {
      if (refs[i].equals(preds[i])) {
        wordAccuracy.add(1);
      }
      else {
        wordAccuracy.add(0);
      }
    }

    return new POSSample(reference.getSentence(), preds);
  }

  public double getWordAccuracy() {
    return wordAccuracy.mean();
  }

  public long getWordCount() {
    return wordAccuracy.count();
  }

  public String toString() {
    return "Accuracy:" + wordAccuracy.mean() + " Number of Samples: " + wordAccuracy.count();
  }
}
