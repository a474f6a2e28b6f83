/*
 * Seeds the shared database with one publish meta row and one db-config setting per region, runs
 * the generator main with the publish-meta connection and output folder as system properties, and
 * compares NA's file text exactly. A second test drives the centre reader directly on a connection
 * and checks the country of its first record.
 */
package com.fenvovel.onboard.index.address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.index.IndexRoot;
import com.fenvovel.onboard.index.address.reader.TopAdminTnGeoAdminCenterReader;
import com.fenvovel.search.geocoding.db.api.TnGeoProduct;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoObject;

/**
 * The top admin job: TopAdminGenerator's main looks up each region's address release in the
 * publish-meta stand-in (product denali, quarter 17q2 among those it tries), reads the county,
 * city and locality centres of the release schema (addr_compact in address.sql) and writes
 * <REGION>_TopAdmin.txt, the file TopAdminUtil reads.
 */
public class TopAdminGeneratorTest {

    @Test
    public void writesTheTopAdminsOfTheAdminCentres() throws Exception {
        // The same database serves as the publish meta store and as every region's address
        // database.
        String url = IndexRoot.postgres().jdbcUrl(IndexRoot.DATABASE);
        try (Connection conn = DriverManager.getConnection(url, "postgres", "")) {
            // One DENALI/ADDR/17Q2 row per region, all naming schema addr_compact.
            try (PreparedStatement insert = conn.prepareStatement("insert into publish.product_meta"
                    + "(product, region, layer, quarter, cur_schema) values ('DENALI', ?, 'ADDR', '17Q2', 'addr_compact')")) {
                for (Region region : Region.values()) {
                    insert.setString(1, region.name());
                    insert.execute();
                    // The file name uses the lowercased region name, e.g. NA gives
                    // db/db-config-na.properties.
                    IndexRoot.writeSetting("db/db-config-" + region.name().toLowerCase() + ".properties",
                            "jdbc.url=" + url + "\njdbc.username=postgres\njdbc.password=\njdbc.driver=org.postgresql.Driver\n");
                }
            }
        }
        File dir = Files.createTempDirectory("topadmin").toFile();
        // topadmin.dir is where the generator writes NA_TopAdmin.txt.
        IndexRoot.runMain(Arrays.asList("-Dpublishmeta.jdbc.url=" + url, "-Dpublishmeta.jdbc.user=postgres",
                "-Dtopadmin.dir=" + dir), "com.fenvovel.onboard.index.address.admin.utils.TopAdminGenerator");
        // Santa Clara County qualifies by its population; Mountain View (82000) does not.
        assertEquals("US|California;CA|Santa Clara|||37.3541,-121.9552||1|1900000\n",
                FileUtils.readFileToString(new File(dir, "NA_TopAdmin.txt"), StandardCharsets.UTF_8));
        // Reached only when the comparison passes.
        FileUtils.deleteQuietly(dir);
    }

    @Test
    public void theReaderKeepsTheCountryOfTheCentres() throws Exception {
        try (Connection conn = DriverManager.getConnection(IndexRoot.postgres().jdbcUrl(IndexRoot.DATABASE), "postgres", "")) {
            // COMPACT mode reads the compact tables of addr_compact; the null argument is passed
            // as is.
            TopAdminTnGeoAdminCenterReader reader = new TopAdminTnGeoAdminCenterReader("addr_compact", ACCountry.US,
                    conn, null, TnGeoAddressTableMode.COMPACT, TnGeoProduct.FORD);
            // prepareReader must run before next; the reader is closed before the asserts.
            reader.prepareReader();
            TnGeoObject record = reader.next();
            reader.close();
            assertNotNull(record);
            // ACCountry.US comes back as ISO3 code USA.
            assertEquals("USA", record.getCountry().getIso3Name());
        }
    }
}
