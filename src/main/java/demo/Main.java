/*
 * Trains a part-of-speech model with OpenNLP from a word_tag text file, writes it to out.bin,
 * reads it back from that same file and prints the tags it gives a three-word sentence. main calls
 * train, store, load and tag in that order, and MODEL_FILE is the only state store and load share,
 * so load reads what store has just written. When train returns null, main returns before writing
 * anything.
 */
package demo;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import opennlp.tools.postag.POSModel;
import opennlp.tools.postag.POSSample;
import opennlp.tools.postag.POSTaggerME;
import opennlp.tools.postag.WordTagSampleStream;
import opennlp.tools.util.ObjectStream;
import opennlp.tools.util.PlainTextByLineStream;
import opennlp.tools.util.TrainingParameters;

public class Main {
	private static final String MODEL_FILE = "out.bin";

	public static void main(String[] args) {
		POSModel model = Main.train();
		if (model == null) {
			return;
		}
		Main.store(model);
		POSModel modelIn = Main.load();
		Main.tag(modelIn);
	}

	private static void tag(POSModel model) {
		POSTaggerME tagger = new POSTaggerME(model);
		String[] sent = new String[] {"grant", "mountain", "view"};
		// The second argument passes one extra context row along with the tokens; the returned
		// array holds one tag per token in sent.
		String[] tags = tagger.tag(sent, new String[][]{new String[] {"GEOHASH", "9q9hycfhtupz"}});
		System.out.println(Arrays.asList(tags));
	}

	private static POSModel load() {
		InputStream modelIn = null;
		POSModel model = null;

		try {
			modelIn = new FileInputStream(Main.MODEL_FILE);
			// The POSModel constructor reads and parses the whole model from the stream before it
			// returns.
			model = new POSModel(modelIn);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The stream is closed in finally whether or not parsing worked; an error from close
			// is dropped here, while store and train print theirs.
			if (modelIn != null) {
				try {
					modelIn.close();
				} catch (IOException e) {
				}
			}
		}
		return model;
	}

	private static void store(POSModel model) {
		OutputStream modelOut = null;
		try {
			// Output is buffered, so the close in finally is what flushes the last bytes to
			// out.bin.
			modelOut = new BufferedOutputStream(new FileOutputStream(Main.MODEL_FILE));
			model.serialize(modelOut);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (modelOut != null) {
				try {
					modelOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static POSModel train() {
		InputStream dataIn = null;
		POSModel model = null;
		try {
			dataIn = new FileInputStream("/home/sampleuser/nlp/data/SouthBay_case.txt");
			ObjectStream<String> lineStream =
					new PlainTextByLineStream(dataIn, "UTF-8");
			ObjectStream<POSSample> sampleStream = new WordTagSampleStream(lineStream);
			 // Trains for language "en" with OpenNLP's default training parameters.
			 model = POSTaggerME.train("en", sampleStream,
					TrainingParameters.defaultParams(), null, null, false);
		}
		catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (dataIn != null) {
				try {
					dataIn.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// This is null when the data file could not be opened or read.
		return model;
	}
}
