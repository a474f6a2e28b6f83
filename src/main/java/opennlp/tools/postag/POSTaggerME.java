package opennlp.tools.postag;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onebox.utils.ContextualModelFeatureManager;
import com.fenvovel.onebox.utils.ModelFeatureCreator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import opennlp.maxent.GIS;
import opennlp.maxent.MaxEntSearcher;
import opennlp.model.AbstractModel;
import opennlp.model.EventStream;
import opennlp.model.IndexHashTable;
import opennlp.model.TrainUtil;
import opennlp.tools.dictionary.Dictionary;
import opennlp.tools.util.ObjectStream;
import opennlp.tools.util.Sequence;
import opennlp.tools.util.SequenceValidator;
import opennlp.tools.util.TrainingParameters;

/**
 * Fork of the OpenNLP 1.5.3 maximum entropy POS tagger, which tags the tokens of a query with
 * address parts (street, door, brand, ...).
 * <p>
 * The tags come from a beam search over the tokens. With a model name (or a language), the
 * context of a token is built by the feature generators configured for that model and tag
 * sequences are checked by BrandDoorStreetSequenceValidator. When the model has its predicate
 * parameters in a Lucene index, they are read from there. Every sequence also tells, per token,
 * whether the model knew the token by its exact name: a context feature "e=..." (see
 * ExactNameFeature) that the model has parameters for.
 * </p>
 */
public class POSTaggerME implements POSTagger {

  /**
   * The prefix of the exact name features.
   */
  private static final String EXACT_NAME_PREFIX = "e=";

  public static final int DEFAULT_BEAM_SIZE = 3;

  protected AbstractModel posModel;

  protected POSContextGenerator contextGen;

  protected TagDictionary tagDictionary;

  protected Dictionary ngramDictionary;

  protected boolean useClosedClassTagsFilter = false;

  /**
   * The beam size.
   */
  protected int size;

  private final SequenceValidator<String> sequenceValidator;

  private final MaxEntSearcher maxEntSearcher;

  private Sequence bestSequence;

  public POSTaggerME(POSModel model, int beamSize, int cacheSize, SequenceValidator<String> sequenceValidator) {
    this(model, beamSize, model.getFactory().getPOSContextGenerator(cacheSize), sequenceValidator);
  }

  public POSTaggerME(POSModel model, int beamSize, int cacheSize) {
    this(model, beamSize, cacheSize, model.getFactory().getSequenceValidator());
  }

  public POSTaggerME(POSModel model) {
    this(model, DEFAULT_BEAM_SIZE, 0);
  }

  /**
   * A tagger for the model of the given name: its features come from ModelFeatureCreator.
   */
  public POSTaggerME(POSModel model, int beamSize, int cacheSize, String modelName) {
    this(model, beamSize,
        new ConfigurablePOSContextGenerator(cacheSize, modelName, ModelFeatureCreator.getInstance().getModelFeatures(modelName)),
        new BrandDoorStreetSequenceValidator(modelName, false));
  }

  /**
   * A tagger for the contextual model of the language: its features come from
   * ContextualModelFeatureManager and the countries of its validator from the language.
   */
  public POSTaggerME(POSModel model, int beamSize, int cacheSize, String modelName, ACLanguage lang) {
    this(model, beamSize,
        new ConfigurablePOSContextGenerator(cacheSize, modelName, ContextualModelFeatureManager.getInstance().getModelFeatures(lang)),
        new BrandDoorStreetSequenceValidator(lang.getLanguage(), true));
  }

  private POSTaggerME(POSModel model, int beamSize, POSContextGenerator contextGen,
      SequenceValidator<String> sequenceValidator) {
    this.posModel = model.getPosModel();
    this.contextGen = contextGen;
    this.tagDictionary = model.getTagDictionary();
    this.ngramDictionary = model.getNgramDictionary();
    this.size = beamSize;
    this.sequenceValidator = sequenceValidator;
    this.maxEntSearcher = model.getMaxEntSearcher();
  }

  public POSTaggerME(AbstractModel model, POSContextGenerator cg) {
    this(model, cg, null);
  }

  public POSTaggerME(AbstractModel model, POSContextGenerator cg, TagDictionary tagdict) {
    this(DEFAULT_BEAM_SIZE, model, cg, tagdict);
  }

  public POSTaggerME(int beamSize, AbstractModel model, POSContextGenerator cg, TagDictionary tagdict) {
    this.posModel = model;
    this.contextGen = cg;
    this.tagDictionary = tagdict;
    this.size = beamSize;
    this.sequenceValidator = new DefaultPOSSequenceValidator(tagdict);
    this.maxEntSearcher = null;
  }

  public List<String> tag(List<String> sentence) {
    return Arrays.asList(tag(sentence.toArray(new String[sentence.size()])));
  }

  public String[] tag(String[] sentence) {
    return tag(sentence, null);
  }

  public String[] tag(String[] sentence, Object[] additionalContext) {
    bestSequence = topKSequences(sentence, additionalContext)[0];
    List<String> t = bestSequence.getOutcomes();
    return t.toArray(new String[t.size()]);
  }

  public String tag(String sentence) {
    List<String> toks = new ArrayList<String>();
    for (String tok : sentence.split("\\s+")) {
      if (!tok.isEmpty()) {
        toks.add(tok);
      }
    }
    List<String> tags = tag(toks);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < tags.size(); i++) {
      sb.append(toks.get(i)).append('/').append(tags.get(i)).append(' ');
    }
    return sb.toString().trim();
  }

  public Sequence[] topKSequences(List<String> sentence) {
    return topKSequences(sentence.toArray(new String[sentence.size()]));
  }

  public Sequence[] topKSequences(String[] sentence) {
    return topKSequences(sentence, null);
  }

  /**
   * The best tag sequences for the tokens, best first, at most the beam size many.
   */
  public Sequence[] topKSequences(String[] sentence, Object[] additionalContext) {
    List<Sequence> prev = new ArrayList<Sequence>(size);
    prev.add(new Sequence());

    for (int i = 0; i < sentence.length; i++) {
      List<Sequence> next = new ArrayList<Sequence>();
      for (Sequence top : prev) {
        List<String> tmpOutcomes = top.getOutcomes();
        String[] outcomes = tmpOutcomes.toArray(new String[tmpOutcomes.size()]);
        String[] contexts = contextGen.getContext(i, sentence, outcomes, additionalContext);
        boolean[] exact = new boolean[1];
        double[] scores = eval(contexts, exact);

        Integer[] order = byDescendingScore(scores);
        int added = 0;
        for (Integer oi : order) {
          if (added >= size) {
            break;
          }
          String outcome = posModel.getOutcome(oi);
          if (sequenceValidator == null || sequenceValidator.validSequence(i, sentence, outcomes, outcome)) {
            next.add(new Sequence(top, outcome, scores[oi], exact[0]));
            added++;
          }
        }
      }
      if (next.isEmpty()) {
        // no tag is valid for this token in any kept sequence
        break;
      }
      Collections.sort(next);
      prev = next.size() > size ? new ArrayList<Sequence>(next.subList(0, size)) : next;
    }
    return prev.toArray(new Sequence[prev.size()]);
  }

  /**
   * Stores the probabilities of the last best sequence into probs.
   */
  public void probs(double[] probs) {
    bestSequence.getProbs(probs);
  }

  public double[] probs() {
    return bestSequence.getProbs();
  }

  private static Integer[] byDescendingScore(final double[] scores) {
    Integer[] order = new Integer[scores.length];
    for (int i = 0; i < order.length; i++) {
      order[i] = i;
    }
    Arrays.sort(order, (a, b) -> Double.compare(scores[b], scores[a]));
    return order;
  }

  /**
   * The probability of each outcome for the context (GIS evaluation). exact[0] is set when the
   * model has parameters for an exact name feature of the context.
   */
  private double[] eval(String[] context, boolean[] exact) {
    if (maxEntSearcher == null) {
      @SuppressWarnings("unchecked")
      IndexHashTable<String> pmap = (IndexHashTable<String>) posModel.getDataStructures()[1];
      for (String pred : context) {
        if (pred.startsWith(EXACT_NAME_PREFIX) && pmap.get(pred) >= 0) {
          exact[0] = true;
        }
      }
      return posModel.eval(context);
    }

    Object[] data = posModel.getDataStructures();
    int correctionConstant = ((Integer) data[3]).intValue();
    double correctionParam = ((Double) data[4]).doubleValue();
    double constantInverse = 1.0 / correctionConstant;
    int numOutcomes = posModel.getNumOutcomes();

    double[] prior = new double[numOutcomes];
    int[] numfeats = new int[numOutcomes];
    for (String pred : context) {
      int docId = maxEntSearcher.searchName(pred);
      if (docId < 0) {
        continue;
      }
      if (pred.startsWith(EXACT_NAME_PREFIX)) {
        exact[0] = true;
      }
      MaxEntSearcher.Contxt contxt = maxEntSearcher.getContxtById(docId);
      int[] outcomes = contxt.getOutcomes();
      double[] params = contxt.getParams();
      for (int k = 0; k < outcomes.length && k < params.length; k++) {
        numfeats[outcomes[k]]++;
        prior[outcomes[k]] += params[k];
      }
    }

    double normal = 0.0;
    for (int oid = 0; oid < numOutcomes; oid++) {
      if (correctionParam != 0) {
        prior[oid] = Math.exp(prior[oid] * constantInverse
            + ((1.0 - ((double) numfeats[oid] / correctionConstant)) * correctionParam));
      } else {
        prior[oid] = Math.exp(prior[oid] * constantInverse);
      }
      normal += prior[oid];
    }
    for (int oid = 0; oid < numOutcomes; oid++) {
      prior[oid] /= normal;
    }
    return prior;
  }

  /**
   * Trains a model with the default context generator.
   *
   * @param printMessages whether the trainer prints its progress
   */
  public static POSModel train(String languageCode, ObjectStream<POSSample> samples,
      TrainingParameters trainParams, POSDictionary tagDictionary, Dictionary ngramDictionary,
      boolean printMessages) throws IOException {

    POSContextGenerator contextGenerator = new DefaultPOSContextGenerator(ngramDictionary);
    Map<String, String> manifestInfoEntries = new HashMap<String, String>();

    boolean previous = GIS.PRINT_MESSAGES;
    GIS.PRINT_MESSAGES = printMessages;
    try {
      AbstractModel posModel;
      if (!TrainUtil.isSequenceTraining(trainParams.getSettings())) {
        EventStream es = new POSSampleEventStream(samples, contextGenerator);
        posModel = TrainUtil.train(es, trainParams.getSettings(), manifestInfoEntries);
      } else {
        POSSampleSequenceStream ss = new POSSampleSequenceStream(samples, contextGenerator);
        posModel = TrainUtil.train(ss, trainParams.getSettings(), manifestInfoEntries);
      }
      return new POSModel(languageCode, posModel, tagDictionary, ngramDictionary, manifestInfoEntries);
    } finally {
      GIS.PRINT_MESSAGES = previous;
    }
  }

  public static POSModel train(String languageCode, ObjectStream<POSSample> samples,
      TrainingParameters trainParams, POSDictionary tagDictionary, Dictionary ngramDictionary) throws IOException {
    return train(languageCode, samples, trainParams, tagDictionary, ngramDictionary, GIS.PRINT_MESSAGES);
  }
}
