package com.fenvovel.onboard.commons.utils.report;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.onboard.index.IndexRoot;
import com.fenvovel.onboard.index.ToolProcess;
import com.fenvovel.onboard.index.places.poi.PoiIndexBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The index reports as a user runs them: GeneratePoiIndexReport in compare mode on two quarters of
 * a POI index (one place, then two, written by PoiIndexBuilder), and GenerateIndexReport on the
 * address index of the shared index root.
 */
public class ReportsJobTest {
    private static final String CSV_HEAD = "poi_id,country,vendor_poi_id,dis_lat,dis_lon,nav_lat,nav_lon,address_gather,"
            + "brand_name_gather,category_id_gather,chain_gather,airport_code,vendor_code,is_national,"
            + "is_state_importance,is_city_importance\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reportsEachIndexAndComparesTwoQuartersOfIt() throws Exception {
        File q1 = quarter("26q1", "1001,USA,,37.3880,-122.0830,,,,Blue Bottle Coffee@-@ENG@-@@-@@-@@-@@-@28,600``601,,,NOCO,,,\n");
        File q2 = quarter("26q2", "1001,USA,,37.3880,-122.0830,,,,Blue Bottle Coffee@-@ENG@-@@-@@-@@-@@-@28,600,,,NOCO,,,\n"
                + "1002,USA,,37.3890,-122.0840,,,,Red Rock Cafe@-@ENG@-@@-@@-@@-@@-@28,600,,,NOCO,,,\n");
        File out = tmp.newFolder("out");
        List<File> none = Collections.emptyList();
        ToolProcess.run(tmp.getRoot(), none, Collections.<String>emptyList(),
                "com.fenvovel.onboard.commons.utils.report.GeneratePoiIndexReport", "--index=" + q1 + "," + q2,
                "--output=" + out, "--component=poi");

        // both quarters are named by their folder, "static": two reports, then the comparison
        File[] reports = new File(out, "static").listFiles((dir, name) -> name.startsWith("poiindex_report_"));
        File[] compared = new File(out, "static").listFiles((dir, name) -> name.startsWith("poi_compared_"));
        assertEquals(2, reports.length);
        assertEquals(1, compared.length);
        Arrays.sort(reports);
        // the ID field has a term per place (the build's deleted dummy document is merged away): 1
        // in 26q1, 2 in 26q2, compared 2 - 1
        assertArrayEquals(new int[] {1, 2, 1}, new int[] {termNum(reports[0], "static", "ID"),
                termNum(reports[1], "static", "ID"), termNum(compared[0], "static", "ID")});
        // the place of 26q1 has two categories, those of 26q2 one: CATEGORY_ID went down by one
        assertEquals(-1, termNum(compared[0], "static", "CATEGORY_ID"));

        // the address index of the root: admin/ and street/us/, as its index_tree.json names them
        File root = IndexRoot.get();
        ToolProcess.run(tmp.getRoot(), none, Collections.<String>emptyList(),
                "com.fenvovel.onboard.commons.utils.report.GenerateIndexReport", "--index=" + root,
                "--output=" + out, "--component=geocoder");
        File[] geocoder = new File(out, root.getName()).listFiles();
        assertEquals(1, geocoder.length);
        // the overview row of the country counts the street documents of its street index
        int streets;
        try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(new File(root, "street/us")))) {
            streets = reader.maxDoc();
        }
        assertEquals(streets, value(geocoder[0], "Index_OverView", "us", "street"));
    }

    /** A POI index written by PoiIndexBuilder from the CSV rows into <quarter>/poi/static. */
    private File quarter(String name, String rows) throws Exception {
        Region.updateRegion("NA");
        File root = tmp.newFolder(name);
        File chain = new File(root, "knowledge/chain");
        File category = new File(root, "knowledge/category");
        for (File dir : new File[] {chain, category}) {
            new IndexWriter(FSDirectory.open(dir), new IndexWriterConfig(Version.LUCENE_45, new KeywordAnalyzer()))
                    .close();
        }
        File csv = new File(root, "poi.csv");
        FileUtils.writeStringToFile(csv, CSV_HEAD + rows, StandardCharsets.UTF_8);
        PoiIndexBuilder builder = new PoiIndexBuilder(chain, category, GlobalNaming.ProductKey.DENALI,
                GlobalNaming.SpaceKey.NA);
        builder.initSearcher();
        File poi = new File(root, "poi/static");
        builder.buildPoiIndex(csv, poi, null, null, true);
        return poi;
    }

    private static int termNum(File report, String sheet, String field) throws Exception {
        return value(report, sheet, field, "term_num");
    }

    private static int value(File report, String sheet, String field, String column) throws Exception {
        Map<String, List<ExcelInfoItem>> sheets = FieldToExcel.importDataFormExcel(report.getPath());
        for (ExcelInfoItem item : sheets.get(sheet)) {
            if (item.getField().equals(field)) {
                return item.getInfoMap().get(column).getValueNum();
            }
        }
        throw new AssertionError(field + " not in " + sheet + " of " + report);
    }
}
