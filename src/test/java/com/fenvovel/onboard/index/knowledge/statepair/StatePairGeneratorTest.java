/*
 * Seeds the shared PostgreSQL database with two address releases of one state, runs the
 * generator's main through IndexRoot.runMain, and parses the StatePair.json it writes with Gson.
 * For each quarter the test creates a schema with an admin view table, registers that schema in
 * publish.product_meta for layer ADDR, and inserts one state row whose name list differs between
 * the quarters. Settings files and JVM properties point the generator at the same database, so it
 * reads exactly what the test inserted.
 */
package com.fenvovel.onboard.index.knowledge.statepair;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvovel.onboard.index.IndexRoot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * The state-pair job: StatePairGenerator's main looks up the address release of each quarter in
 * the publish meta, reads the configured state (search/knowledge/state-config.csv) from that
 * release's admin view, and writes StatePair.json with the earlier names and the current ones.
 */
public class StatePairGeneratorTest {

    /**
     * Created once for the class and deleted after it; the generator's output folder lives here.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pairsTheNamesOfAStateOverTwoQuarters() throws Exception {
        // The same URL feeds the direct inserts, db-config-na.properties and the publishmeta JVM
        // properties.
        String url = IndexRoot.postgres().jdbcUrl(IndexRoot.DATABASE);
        try (Connection conn = DriverManager.getConnection(url, "postgres", "");
             Statement st = conn.createStatement()) {
            for (String quarter : new String[] {"25q4", "26q1"}) {
                String schema = "state_" + quarter;
                // Plain "create schema" throws if the schema already exists, so the test needs a
                // database without these schemas.
                st.execute("create schema " + schema);
                st.execute("create table " + schema + ".usa_base_admin_view (admin_id bigint, vendorkey text,"
                        + " tngeolevel text, tngeosublevel text, boundary text, name_gather text)");
                try (PreparedStatement meta = conn.prepareStatement("insert into publish.product_meta"
                        + " (product, region, layer, quarter, cur_schema) values (?, ?, ?, ?, ?)");
                     PreparedStatement admin = conn.prepareStatement("insert into " + schema
                        + ".usa_base_admin_view values (?, ?, ?, ?, null, ?)")) {
                    meta.setString(1, "denali");
                    meta.setString(2, "NA");
                    meta.setString(3, "ADDR");
                    meta.setString(4, quarter);
                    meta.setString(5, schema);
                    meta.execute();
                    // Admin id 2 is the value that the state-config line below pairs with USA.
                    admin.setLong(1, 2);
                    admin.setString(2, "V2");
                    admin.setString(3, "state");
                    admin.setString(4, "L2");
                    String name = "25q4".equals(quarter) ? "Alta California" : "California";
                    // name_gather is a JSON array: the earlier quarter holds one FULL name, the
                    // later one adds an ABBR entry "CA", so only the current state can yield an
                    // abbreviation.
                    admin.setString(5, "[{\"short_nameid\":21,\"name\":\"" + name + "\",\"lang\":\"ENG\",\"body\":\""
                            + name + "\",\"name_type\":\"ON\",\"form\":\"FULL\"}" + ("25q4".equals(quarter) ? ""
                            : ",{\"short_nameid\":22,\"name\":\"CA\",\"lang\":\"ENG\",\"body\":\"CA\","
                            + "\"name_type\":\"ON\",\"form\":\"ABBR\"}") + "]");
                    admin.execute();
                }
            }
        }
        IndexRoot.writeSetting("db/db-config-na.properties", "jdbc.url=" + url
                + "\njdbc.username=postgres\njdbc.password=\njdbc.driver=org.postgresql.Driver\n");
        IndexRoot.writeSetting("search/knowledge/state-config.csv", "USA,2\n");
        File out = tmp.newFolder("out");
        // The publish meta connection takes its URL and user as system properties, not as main
        // arguments.
        List<String> jvm = Arrays.asList("-Dpublishmeta.jdbc.url=" + url, "-Dpublishmeta.jdbc.user=postgres");
        // Arguments: product, region, start quarter, end quarter, output folder.
        IndexRoot.runMain(jvm, StatePairGenerator.class.getName(), "denali", "NA", "25q4", "26q1", out.getPath());

        // The anonymous TypeToken subclass keeps the generic type, so Gson builds a list of maps.
        List<Map<String, Object>> pairs = new Gson().fromJson(
                FileUtils.readFileToString(new File(out, "StatePair.json"), StandardCharsets.UTF_8),
                new TypeToken<List<Map<String, Object>>>() {
                }.getType());
        // One pair, since state-config.csv names a single state.
        assertEquals(1, pairs.size());
        assertEquals("USA", pairs.get(0).get("country"));
        // previousStates is a list; its first entry carries the earlier quarter's full name.
        assertEquals("Alta California",
                firstName(((List<?>) pairs.get(0).get("previousStates")).get(0), "officialNames"));
        assertEquals("California", firstName(pairs.get(0).get("currentState"), "officialNames"));
        assertEquals("CA", firstName(pairs.get(0).get("currentState"), "abbr"));

        // Equal start and end quarters need no pairs, so the file written above stays as it is.
        String written = FileUtils.readFileToString(new File(out, "StatePair.json"), StandardCharsets.UTF_8);
        // Same arguments except the start quarter now equals the end quarter.
        IndexRoot.runMain(jvm, StatePairGenerator.class.getName(), "denali", "NA", "26q1", "26q1", out.getPath());
        assertEquals(written, FileUtils.readFileToString(new File(out, "StatePair.json"), StandardCharsets.UTF_8));
    }

    /**
     * Walks state map, then the named list, then its first map, then "name"; any other shape
     * throws a cast or index exception and fails the test.
     */
    private static Object firstName(Object state, String names) {
        return ((Map<?, ?>) ((List<?>) ((Map<?, ?>) state).get(names)).get(0)).get("name");
    }
}
