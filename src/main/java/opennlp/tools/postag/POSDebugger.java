/*
 * Trains a tagging model from a word_tag data file and runs it on one fixed sample, with main
 * calling train and then tag. A null model from train stops main before tagging. The model file
 * named by MODEL_FILE is written by store and read back by load. Each helper closes its stream in
 * finally and prints IOException stack traces instead of throwing them.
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

/**
 * Manual check that trains a model from a fixed data file, tags one three-token sample and prints
 * the tags.
 */
public class POSDebugger {

    private static final String MODEL_FILE = "out.bin";

    public static void main(String[] args) {
        POSModel model = train();
        // Without this check, building the tagger on a null model would fail inside POSTaggerME.
        if (model == null) {
            return;
        }
        tag(model);
    }

    private static void tag(POSModel model) {
        POSTaggerME posTagger = new POSTaggerME(model);
        String input[] = new String[] { "contoso", "maple", "rd"};
        // The one-argument constructor uses beam size 3 and cache size 0. The result has fewer
        // tags than tokens if the beam search stops at a token for which no tag is valid.
        String []output = posTagger.tag(input);
        System.out.println(Arrays.asList(output));
    }

    private static POSModel load() {
        POSModel model = null;
        InputStream modelIn = null;

        try {
            modelIn = new FileInputStream(MODEL_FILE);
            // If reading fails, model stays null and that null is returned.
            model = new POSModel(modelIn);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (modelIn != null) {
                try {
                    // A failed close is ignored, and a model that was already read is still
                    // returned.
                    modelIn.close();
                }
                catch (IOException e) {
                }
            }
        }
        return model;
    }

    private static void store(POSModel model) {
        OutputStream modelOut = null;
        try {
            // The model path is relative to the working directory, and any existing file there is
            // overwritten.
            modelOut = new BufferedOutputStream(new FileOutputStream(MODEL_FILE));
            model.serialize(modelOut);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (modelOut != null) {
                try {
                    // Closing the buffered stream flushes any bytes serialize left in its buffer
                    // to the file.
                    modelOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static POSModel train() {
        POSModel model = null;

        InputStream inputStream = null;
        try {
            // Read relative to the working directory as UTF-8 lines of word_tag tokens.
            inputStream = new FileInputStream("data/VI_case_1.0.txt");

            PlainTextByLineStream lineStream = new PlainTextByLineStream(inputStream, "UTF-8");
            // Each line becomes one POSSample.
            ObjectStream<POSSample> sampleStream = new WordTagSampleStream(lineStream);

            // Trains with default parameters, no tag or ngram dictionary and progress messages
            // off; "en" is stored as the model's language code.
            model = POSTaggerME.train("en", sampleStream, TrainingParameters.defaultParams(),
                    null, null, false);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns null when reading the training data failed.
        return model;
    }

}
