/*
 * Builds an in-memory H2 table holding one Michelin attribute row, runs the builder's private
 * static generateAttribute on it by reflection, and reads back the attribute file written under
 * the temporary folder. The row's JSON description has a key that joins three locales with '|',
 * which is also the file's field separator. The test checks that the second line of the file still
 * splits into five fields. It also checks that its description field lists the text once per
 * locale as "text:locale" entries joined by ';'.
 */
package com.fenvovel.onboard.index.knowledge.vendor;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The attribute file that MichelinAttributeIndexBuilder writes is read back by MichelinConfigFactory,
 * which splits each line on '|' and keeps only lines of five fields.
 */
public class MichelinAttributeIndexBuilderTest {

    /**
     * The temporary root is the output directory that generateAttribute writes its
     * knowledge/vendor/michelin tree into.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aDescriptionKeyOfSeveralLocalesKeepsTheLineAtFiveFields() throws Exception {
        // An H2 in-memory database lives only while a connection to it is open, so the table is
        // created and read through this one connection.
        try (Connection con = DriverManager.getConnection("jdbc:h2:mem:michelin");
             Statement st = con.createStatement()) {
            st.execute("CREATE SCHEMA m");
            st.execute("CREATE TABLE m.michelin_attribute (id INT, parent_type VARCHAR, type VARCHAR, "
                    + "sub_type VARCHAR, description VARCHAR, bmp_id VARCHAR)");
            // The key "en|en-GB|en-US" carries the separator; it must come out as three separate
            // locale entries, not as raw text.
            st.execute("INSERT INTO m.michelin_attribute VALUES (1, 'P', 'T', 'S', "
                    + "'{\"en|en-GB|en-US\": \"Rooms\", \"cs\": \"Pokoje\"}', 'B1')");
            // The method is looked up by its exact parameter types and invoked with a null target,
            // so it must stay static with the signature (Statement, schema, output root).
            Method generate = MichelinAttributeIndexBuilder.class.getDeclaredMethod("generateAttribute",
                    Statement.class, String.class, String.class);
            generate.setAccessible(true);
            generate.invoke(null, st, "m", tmp.getRoot().getPath());
        }
        List<String> lines = Files.readAllLines(new File(tmp.getRoot(), "knowledge/vendor/michelin/attribute.txt")
                .toPath(), StandardCharsets.UTF_8);
        // splitPreserveAllTokens keeps empty fields between adjacent separators, so a stray '|' in
        // the description would raise the count above five.
        String[] fields = StringUtils.splitPreserveAllTokens(lines.get(1), "|");
        assertEquals(lines.get(1), 5, fields.length);
        // Worked example: the key yields Rooms:en, Rooms:en-GB and Rooms:en-US in key order,
        // followed by the cs entry Pokoje:cs.
        assertEquals("Rooms:en;Rooms:en-GB;Rooms:en-US;Pokoje:cs", fields[3]);
    }
}
