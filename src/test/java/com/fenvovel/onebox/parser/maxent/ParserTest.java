package com.fenvovel.onebox.parser.maxent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.utils.ModelFeatureCreator;

import opennlp.model.AbstractModel;
import opennlp.model.Context;
import opennlp.model.IndexHashTable;
import opennlp.model.TrainUtil;
import opennlp.tools.postag.ConfigurablePOSContextGenerator;
import opennlp.tools.postag.POSModel;
import opennlp.tools.postag.POSSample;
import opennlp.tools.postag.POSSampleEventStream;
import opennlp.tools.postag.POSTaggerFactory;
import opennlp.tools.util.CollectionObjectStream;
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
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The query parser job, from the entry ModelParsing calls (ParserLoader.getParser(country), then
 * Parser.parse): the "usa" model (features from the test's misc/onebox/model_config.xml) is trained
 * on a few queries, saved as <models>/usa.bin with its parameters in the Lucene index <models>/usa,
 * and loaded by ParserLoader as at start-up. ParserService itself needs the knowledge factory and
 * services that ServiceFactory builds.
 */
public class ParserTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void region() {
        // ModelConfig keeps the models of the region current when it loads
        Region.updateRegion("NA");
    }

    @After
    public void release() {
        ParserLoader.release();
    }

    @Test
    public void parseTagsAnAddressQuery() throws Exception {
        // the model tags what is left of a query once the knowledge taggers took the admin part
        String[] lines = { "123_DOOR main_STREET st_STREET", "5_DOOR oak_STREET ave_STREET",
                "77_DOOR elm_STREET st_STREET", "9_DOOR main_STREET ave_STREET", "starbucks_BRAND",
                "pizza_BRAND hut_BRAND", "blue_BRAND cafe_BRAND" };
        List<POSSample> samples = new ArrayList<POSSample>();
        for (String line : lines) {
            samples.add(POSSample.parse(line));
        }
        TrainingParameters params = new TrainingParameters();
        params.put(TrainingParameters.ALGORITHM_PARAM, "MAXENT");
        params.put(TrainingParameters.ITERATIONS_PARAM, "100");
        params.put(TrainingParameters.CUTOFF_PARAM, "0");
        AbstractModel maxent = TrainUtil.train(new POSSampleEventStream(new CollectionObjectStream<POSSample>(samples),
                new ConfigurablePOSContextGenerator(0, "usa", ModelFeatureCreator.getInstance().getModelFeatures("usa"))),
                params.getSettings(), new HashMap<String, String>());

        File models = tmp.newFolder("models");
        OutputStream out = new FileOutputStream(new File(models, "usa.bin"));
        new POSModel("en", maxent, (Map<String, String>) null, new POSTaggerFactory()).serialize(out);
        out.close();
        writeParameterIndex(maxent, new File(models, "usa"));

        // the program's loader: models listed in misc/onebox/model_country.txt for the current region
        ParserLoader.initialize(models.getPath(), null, 3, Arrays.asList(ACCountry.US));
        Set<Parser> parsers = ParserLoader.getParser(ACCountry.US);
        assertEquals(1, parsers.size());
        Parser parser = parsers.iterator().next();

        List<ParsedPath> paths = parser.parse("123 Main St");
        assertFalse(paths.isEmpty());
        ParsedPath best = paths.get(0);
        assertEquals("[123/DOOR, Main St/STREET]", describe(best));
        assertEquals("usa", best.getModelName());
        // a door in a door format of the model's countries (test door-number-pattern.txt) is exact
        assertTrue(best.getParsedTokenList().get(0).isExactMatch());
        assertTrue(best.getScore() > 0);
        assertEquals("[Pizza Hut/BRAND]", describe(parser.parse("Pizza Hut").get(0)));
    }

    private static String describe(ParsedPath path) {
        List<String> res = new ArrayList<String>();
        for (ParsedToken t : path.getParsedTokenList()) {
            res.add(t.getToken() + "/" + t.getTag().name());
        }
        return res.toString();
    }

    /** One document per predicate: its name, and its outcome ids with their parameters. */
    private static void writeParameterIndex(AbstractModel maxent, File dir) throws Exception {
        Object[] data = maxent.getDataStructures();
        Context[] contexts = (Context[]) data[0];
        @SuppressWarnings("unchecked")
        IndexHashTable<String> pmap = (IndexHashTable<String>) data[1];
        IndexWriter writer = new IndexWriter(FSDirectory.open(dir),
                new IndexWriterConfig(Version.LUCENE_45, new KeywordAnalyzer()));
        for (String pred : pmap.toArray(new String[pmap.size()])) {
            Context c = contexts[pmap.get(pred)];
            Document doc = new Document();
            doc.add(new StringField("name", pred, Field.Store.NO));
            for (int k = 0; k < c.getOutcomes().length; k++) {
                doc.add(new StoredField("outcome", c.getOutcomes()[k]));
                doc.add(new StoredField("param", c.getParameters()[k]));
            }
            writer.addDocument(doc);
        }
        writer.close();
    }
}
