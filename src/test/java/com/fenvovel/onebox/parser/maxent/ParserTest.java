package com.fenvovel.onebox.parser.maxent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.utils.XStreetParserHelper;
import com.fenvovel.onebox.parser.utils.XStreetSplit;

import opennlp.maxent.MaxEntIndexWriter;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The query parser job, from the entry ModelParsing calls (ParserLoader.getParser(country), then
 * Parser.parse): the "usa" model (features from misc/onebox/model_config.xml) is trained on a few
 * queries by MaxEntIndexWriter, as a user trains it, into <models>/usa.bin with its parameters in the
 * Lucene index <models>/usa, and loaded by ParserLoader as at start-up. ParserService itself needs the
 * knowledge factory and services that ServiceFactory builds.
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
        File data = tmp.newFile("usa.txt");
        FileUtils.writeLines(data, "UTF-8", Arrays.asList(lines));
        File models = tmp.newFolder("models");
        MaxEntIndexWriter.main(new String[] {data.getPath(), "usa", models.getPath()});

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

    @Test
    public void crossStreetSplitsAtTheMarkNotInsideAName() {
        // "and" inside "Standard" is no mark: the two streets are split at the "/"
        XStreetParserHelper helper = new XStreetParserHelper(Arrays.asList(ACCountry.US), ACLanguage.ENGLISH);
        List<String> res = new ArrayList<String>();
        for (XStreetSplit s : helper.Split2XStreet("Standard Ave / Main St")) {
            res.add(s.getStreet() + "|" + s.getxMark() + "|" + s.getxStreet());
        }
        assertEquals("[Standard Ave|/|Main St]", res.toString());
    }

    private static String describe(ParsedPath path) {
        List<String> res = new ArrayList<String>();
        for (ParsedToken t : path.getParsedTokenList()) {
            res.add(t.getToken() + "/" + t.getTag().name());
        }
        return res.toString();
    }
}
