package opennlp.tools.postag;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import opennlp.maxent.MaxEntSearcher;
import opennlp.model.AbstractModel;
import opennlp.tools.dictionary.Dictionary;
import opennlp.tools.util.BaseToolFactory;
import opennlp.tools.util.InvalidFormatException;
import opennlp.tools.util.model.BaseModel;

/**
 * Fork of the OpenNLP 1.5.3 POS model (same members): the model package holds the maximum
 * entropy model ("pos.model"), the tag dictionary and the ngram dictionary. A model can also be
 * opened with an index folder: the parameters of its predicates are then read from that Lucene
 * index (see MaxEntSearcher) instead of from the model package.
 */
public final class POSModel extends BaseModel {

  private static final String COMPONENT_NAME = "POSTaggerME";

  public static final String POS_MODEL_ENTRY_NAME = "pos.model";

  private MaxEntSearcher maxEntSearcher;

  public POSModel(String languageCode, AbstractModel posModel,
      POSDictionary posDictionary, Dictionary ngramDict, Map<String, String> manifestInfoEntries) {
    this(languageCode, posModel, manifestInfoEntries, new POSTaggerFactory(ngramDict, posDictionary));
  }

  public POSModel(String languageCode, AbstractModel posModel,
      POSDictionary posDictionary, Dictionary ngramDict) {
    this(languageCode, posModel, posDictionary, ngramDict, null);
  }

  public POSModel(String languageCode, AbstractModel posModel,
      Map<String, String> manifestInfoEntries, POSTaggerFactory posFactory) {
    super(COMPONENT_NAME, languageCode, manifestInfoEntries, posFactory);
    if (posModel == null) {
      throw new IllegalArgumentException("The maxentPosModel param must not be null!");
    }
    artifactMap.put(POS_MODEL_ENTRY_NAME, posModel);
    checkArtifactMap();
  }

  public POSModel(InputStream in) throws IOException, InvalidFormatException {
    super(COMPONENT_NAME, in);
  }

  public POSModel(File modelFile) throws IOException, InvalidFormatException {
    super(COMPONENT_NAME, modelFile);
  }

  public POSModel(URL modelURL) throws IOException, InvalidFormatException {
    super(COMPONENT_NAME, modelURL);
  }

  /**
   * The model in modelFile, with the predicate parameters in the Lucene index in indexDir.
   */
  public POSModel(File modelFile, File indexDir) throws IOException, InvalidFormatException {
    this(modelFile);
    this.maxEntSearcher = new MaxEntSearcher(indexDir);
  }

  @Override
  protected Class<? extends BaseToolFactory> getDefaultFactory() {
    return POSTaggerFactory.class;
  }

  @Override
  protected void validateArtifactMap() throws InvalidFormatException {
    super.validateArtifactMap();
    if (!(artifactMap.get(POS_MODEL_ENTRY_NAME) instanceof AbstractModel)) {
      throw new InvalidFormatException("POS model is incomplete!");
    }
  }

  public AbstractModel getPosModel() {
    return (AbstractModel) artifactMap.get(POS_MODEL_ENTRY_NAME);
  }

  /**
   * @return the tag dictionary, or null if the model has none
   */
  public POSDictionary getTagDictionary() {
    if (getFactory() != null) {
      TagDictionary dict = getFactory().getTagDictionary();
      if (dict instanceof POSDictionary) {
        return (POSDictionary) dict;
      }
    }
    return null;
  }

  public POSTaggerFactory getFactory() {
    return (POSTaggerFactory) this.toolFactory;
  }

  /**
   * @return the ngram dictionary, or null if the model has none
   */
  public Dictionary getNgramDictionary() {
    if (getFactory() != null) {
      return getFactory().getDictionary();
    }
    return null;
  }

  /**
   * @return the index of the predicate parameters, or null when they are in the model package
   */
  public MaxEntSearcher getMaxEntSearcher() {
    return maxEntSearcher;
  }
}
