/*
 * Trains a maximum-entropy tagging model from word_TAG lines and saves it two ways: as a
 * serialized POS model, then as a Lucene index of its parameters. The order in main matters. The
 * model is trained first, written to the .bin file next, and then handed to write. write opens the
 * model's internal context array and predicate table, and turns each predicate into one document.
 */
package opennlp.maxent;

import com.fenvovel.onebox.utils.ModelFeatureCreator;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import opennlp.model.AbstractModel;
import opennlp.model.Context;
import opennlp.model.IndexHashTable;
import opennlp.model.TrainUtil;
import opennlp.tools.postag.ConfigurablePOSContextGenerator;
import opennlp.tools.postag.POSModel;
import opennlp.tools.postag.POSSampleEventStream;
import opennlp.tools.postag.POSTaggerFactory;
import opennlp.tools.postag.WordTagSampleStream;
import opennlp.tools.util.PlainTextByLineStream;
import opennlp.tools.util.TrainingParameters;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * Writes the index that MaxEntSearcher reads: one document per predicate of a trained model, with
 * its name as a term and its outcome ids and parameters as stored fields, in the same order.
 */
public class MaxEntIndexWriter {
	private static final String FIELD_PARAM = "param";
	private static final String FIELD_OUTCOME = "outcome";
	private static final String FIELD_NAME = "name";

	/**
	 * Trains a parser model on word_TAG lines with the features model_config.xml names for it and
	 * writes it as the parser loads it: models/name.bin and its parameter index models/name/.
	 * Usage: MaxEntIndexWriter lines-file model-name models-folder
	 */
	public static void main(String[] args) throws IOException {
		// args[1] names both output files and selects the feature set passed to the context
		// generator. Fewer than three arguments cause an index-out-of-bounds failure.
		String modelName = args[1];
		TrainingParameters params = new TrainingParameters();
		params.put(TrainingParameters.ALGORITHM_PARAM, "MAXENT");
		params.put(TrainingParameters.ITERATIONS_PARAM, "100");
		// A cutoff of 0 keeps features however rarely they occur.
		params.put(TrainingParameters.CUTOFF_PARAM, "0");
		InputStream in = new FileInputStream(args[0]);
		AbstractModel maxent;
		try {
			maxent = TrainUtil.train(new POSSampleEventStream(new WordTagSampleStream(new PlainTextByLineStream(in, "UTF-8")),
					new ConfigurablePOSContextGenerator(0, modelName, ModelFeatureCreator.getInstance().getModelFeatures(modelName))),
					params.getSettings(), new HashMap<String, String>());
		} finally {
			// Training reads the stream to its end, so the input can be closed here, even when
			// training throws.
			in.close();
		}
		File models = new File(args[2]);
		// The result of mkdirs is ignored, so a folder that already exists is fine. A real failure
		// surfaces when the FileOutputStream opens.
		models.mkdirs();
		OutputStream out = new BufferedOutputStream(new FileOutputStream(new File(models, modelName + ".bin")));
		try {
			// The cast selects the constructor overload that takes a map, here passed as null.
			new POSModel("en", maxent, (Map<String, String>) null, new POSTaggerFactory()).serialize(out);
		} finally {
			out.close();
		}
		write(maxent, new File(models, modelName));
	}

	public static void write(AbstractModel model, File indexDir) throws IOException {
		Object[] data = model.getDataStructures();
		// This relies on getDataStructures returning the contexts at slot 0 and the predicate
		// table at slot 1.
		Context[] contexts = (Context[]) data[0];
		@SuppressWarnings("unchecked")
		IndexHashTable<String> predicates = (IndexHashTable<String>) data[1];
		IndexWriter writer = new IndexWriter(FSDirectory.open(indexDir),
				new IndexWriterConfig(Version.LUCENE_45, new KeywordAnalyzer()).setOpenMode(IndexWriterConfig.OpenMode.CREATE));
		try {
			for (String name : predicates.toArray(new String[predicates.size()])) {
				// The table maps each predicate name to its position in contexts.
				Context context = contexts[predicates.get(name)];
				Document doc = new Document();
				// The name is indexed as one exact term but not stored.
				doc.add(new StringField(FIELD_NAME, name, Field.Store.NO));
				// Each outcome is added together with its parameter, so the two fields' stored
				// values line up by position. For example, outcomes {2,5} with parameters
				// {0.3,-1.1} store 2,5 and 0.3,-1.1 in that order.
				for (int i = 0; i < context.getOutcomes().length; i++) {
					doc.add(new StoredField(FIELD_OUTCOME, context.getOutcomes()[i]));
					doc.add(new StoredField(FIELD_PARAM, context.getParameters()[i]));
				}
				writer.addDocument(doc);
			}
		} finally {
			writer.close();
		}
	}
}
