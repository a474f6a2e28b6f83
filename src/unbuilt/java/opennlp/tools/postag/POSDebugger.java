/*
 * Trains a tagging model from a fixed word/tag data file with default training parameters, then
 * tags one fixed three-token sentence and prints the resulting tags. main stops before tagging
 * when training yields no model. load and store read and write the model at a fixed relative path
 * using the same open/close-in-finally pattern as training.
 */
package opennlp.tools.postag;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import opennlp.tools.util.ObjectStream;
import opennlp.tools.util.PlainTextByLineStream;
import opennlp.tools.util.TrainingParameters;

public class POSDebugger {
  
  private static final String MODEL_FILE = "out.bin";

  public static void main(String[] args) {
    // train catches IOException, prints it and returns null, so a missing or unreadable data file
    // ends the run here.
    POSModel model = train();
    if (model == null) {
      return;
    }
    tag(model);
  }

  private static void tag(POSModel model) {
    POSTaggerME tagger = new POSTaggerME(model);
    String[] sent = new String[] { "fenvovel", "kifer", "rd" };
    // The tagger returns one tag per input token, printed here as a list.
    String[] tags = tagger.tag(sent);
    System.out.println(Arrays.asList(tags));
  }

  
  private static POSModel load() {
    POSModel model = null;
    InputStream modelIn = null;
    try {
      modelIn = new FileInputStream(MODEL_FILE);
      model = new POSModel(modelIn);
    } catch (IOException e) {
      e.printStackTrace();
    }
    finally
    {
      if (modelIn != null)
      {
        try
        {
          modelIn.close();
        }
        catch (IOException e)
        {
        }
      }
    }
    return model;
  }

  private static void store(POSModel model) {
    OutputStream modelOut = null;

    try {
      modelOut = new BufferedOutputStream(new FileOutputStream(MODEL_FILE));
      model.serialize(modelOut);
    } catch (IOException e) {
      e.printStackTrace();
    }
    finally
    {
      if (modelOut != null)
      {
        try
        {
          // Closing the buffered stream also flushes it, so a failure here can leave the model
          // file incomplete.
          modelOut.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
  }

  private static POSModel train() {
    POSModel model = null;
    InputStream dataIn = null;
    try {
      // The path is resolved against the working directory. Each UTF-8 line is parsed by
      // WordTagSampleStream into one training sample.
      dataIn = new FileInputStream("data/VI_case_1.0.txt");
      ObjectStream<String> lineStream = new PlainTextByLineStream(dataIn, "UTF-8");
      ObjectStream<POSSample> sampleStream = new WordTagSampleStream(lineStream);

      model = POSTaggerME.train("en", sampleStream, TrainingParameters.defaultParams(), null, null, false);
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // Closing in finally releases the file whether training succeeds or throws.
      if (dataIn != null) {
        try {
          dataIn.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return model;
  }

}
