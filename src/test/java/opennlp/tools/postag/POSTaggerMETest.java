/*
 * Trains one small maxent model once and shares it across the class. The first test tags with that
 * model directly. The second serializes it, writes its predicate parameters with
 * MaxEntIndexWriter, reloads both as a new POSModel, and expects the same lookups, tags and
 * scores.
 */
package opennlp.tools.postag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import opennlp.maxent.MaxEntIndexWriter;
import opennlp.maxent.MaxEntSearcher;
import opennlp.model.Context;
import opennlp.model.IndexHashTable;
import opennlp.tools.util.CollectionObjectStream;
import opennlp.tools.util.TrainingParameters;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tagger fork: trained on a few address queries it tags new ones, and gives the same tags when
 * the predicate parameters are read from a Lucene index (MaxEntSearcher) instead of the model.
 * The context generator's word lists (stopWords.csv, brandtags.txt, cities.txt) are the ones
 * shipped in src/main/resources.
 */
public class POSTaggerMETest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static POSModel model;

	@BeforeClass
	public static void train() throws Exception {
		// Each line is one sentence of word_TAG pairs for POSSample.parse.
		String[] lines = { "12_DOOR main_STREET street_STREET", "5_DOOR oak_STREET ave_STREET",
				"starbucks_BRAND near_O 7_DOOR main_STREET st_STREET", "blue_BRAND cafe_BRAND",
				"34_DOOR elm_STREET street_STREET", "red_BRAND shop_BRAND 9_DOOR oak_STREET street_STREET" };
		List<POSSample> samples = new ArrayList<POSSample>();
		for (String line : lines) {
			samples.add(POSSample.parse(line));
		}
		TrainingParameters params = new TrainingParameters();
		params.put(TrainingParameters.ALGORITHM_PARAM, "MAXENT");
		params.put(TrainingParameters.ITERATIONS_PARAM, "100");
		// A cutoff of 0 keeps every feature, even one seen a single time, which matters with only
		// six training sentences.
		params.put(TrainingParameters.CUTOFF_PARAM, "0");
		model = POSTaggerME.train("en", new CollectionObjectStream<POSSample>(samples), params, null, null, false);
	}

	@Test
	public void trainedModelTagsNewQueries() {
		POSTaggerME tagger = new POSTaggerME(model);
		// 21 is not in the training lines, so this checks how an unseen number in front of main
		// street is tagged.
		assertArrayEquals(new String[] { "DOOR", "STREET", "STREET" }, tagger.tag(new String[] { "21", "main", "street" }));
		assertArrayEquals(new String[] { "BRAND", "BRAND" }, tagger.tag(new String[] { "blue", "cafe" }));
		// The String overload returns word/TAG pairs joined by spaces.
		assertEquals("7/DOOR oak/STREET ave/STREET", tagger.tag("7 oak ave"));
	}

	@Test
	public void parametersReadFromALuceneIndexTagTheSame() throws Exception {
		File modelFile = tmp.newFile("pos.bin");
		OutputStream out = new FileOutputStream(modelFile);
		model.serialize(out);
		// The stream is closed before the POSModel constructor below reads the file again.
		out.close();

		// one document per predicate: its name, and the outcome ids with their parameters
		Object[] data = model.getPosModel().getDataStructures();
		Context[] contexts = (Context[]) data[0];
		@SuppressWarnings("unchecked")
		IndexHashTable<String> pmap = (IndexHashTable<String>) data[1];
		File indexDir = tmp.newFolder("params");
		MaxEntIndexWriter.write(model.getPosModel(), indexDir);

		POSModel indexed = new POSModel(modelFile, indexDir);
		MaxEntSearcher searcher = indexed.getMaxEntSearcher();
		int doc = searcher.searchName("w=main");
		assertTrue(doc >= 0);
		assertEquals(contexts[pmap.get("w=main")].getOutcomes().length, searcher.getContxtById(doc).getOutcomes().length);
		// A name that is not in the index is expected to give a context with no outcomes rather
		// than an error.
		assertEquals(0, searcher.getContxtById(searcher.searchName("w=nowhere")).getOutcomes().length);

		POSTaggerME plain = new POSTaggerME(model);
		POSTaggerME fromIndex = new POSTaggerME(indexed);
		for (String[] query : new String[][] { { "21", "main", "street" }, { "red", "shop", "5", "elm", "st" } }) {
			assertArrayEquals(plain.tag(query), fromIndex.tag(query));
			// The best sequence's score must also match within 1e-6, so the indexed parameters
			// give the same scores, not just the same tags.
			assertEquals(plain.topKSequences(query)[0].getScore(), fromIndex.topKSequences(query)[0].getScore(), 1e-6);
		}
	}
}
