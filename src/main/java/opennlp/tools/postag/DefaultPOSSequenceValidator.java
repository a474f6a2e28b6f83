package opennlp.tools.postag;

import java.util.Arrays;

import opennlp.tools.util.SequenceValidator;

/**
 * Default implementation of the {@link SequenceValidator}. Valid outcome
 * sequences are based on the tagdictionary.
 */
public class DefaultPOSSequenceValidator implements SequenceValidator<String> {

  private TagDictionary tagDictionary;

  public DefaultPOSSequenceValidator(TagDictionary tagDictionary) {
    this.tagDictionary = tagDictionary;
  }

  /* (non-Javadoc)
   * @see opennlp.tools.util.SequenceValidator#validSequence(int, java.lang.String[], java.lang.String[], java.lang.String)
   */
  public boolean validSequence(int i, String[] inputSequence,
      String[] outcomesSequence, String outcome) {

    // With no tag dictionary, or no entry for this word, every tag is accepted; otherwise the
    // outcome must be one of the listed tags.
    if (tagDictionary == null)
      return true;

    String[] tags = tagDictionary.getTags(inputSequence[i].toString());
    
    if (tags == null)
      return true;
    
    return Arrays.asList(tags).contains(outcome);
  }

}
