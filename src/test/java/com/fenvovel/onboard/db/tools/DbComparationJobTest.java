package com.fenvovel.onboard.db.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvovel.onboard.index.IndexRoot;
import com.fenvovel.onboard.index.LocalPostgres;
import com.fenvovel.onboard.index.ToolProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DbComparationTools as a user runs it, on two quarters of the same streets in a throwaway
 * PostgreSQL (db/tools/compare.sql): the old compact table (schema addr_q1) against the new
 * address views (addr_q2). The settings folder first on the class path points both connection
 * files at that server.
 */
public class DbComparationJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reportsTheStreetWhoseDoorRangeChanged() throws Exception {
        LocalPostgres pg = LocalPostgres.start();
        try {
            pg.createDatabase("address", IndexRoot.resource("/db/tools/compare.sql"));
            String url = pg.jdbcUrl("address");
            File settings = tmp.newFolder("settings");
            FileUtils.writeStringToFile(new File(settings, "search/NA/address.db.properties"),
                    "url = " + url + "\ndriver = org.postgresql.Driver\nuser = postgres\npassword =\n",
                    StandardCharsets.UTF_8);
            FileUtils.writeStringToFile(new File(settings, "db/db-config-na.properties"), "jdbc.url=" + url
                    + "\njdbc.driver=org.postgresql.Driver\njdbc.username=postgres\njdbc.password=\n",
                    StandardCharsets.UTF_8);
            File out = new File(tmp.getRoot(), "report");

            ToolProcess.run(tmp.getRoot(), Collections.singletonList(settings), Arrays.asList("-Daddr.db.url=" + url),
                    "com.fenvovel.onboard.db.tools.DbComparationTools", "--region=NA", "--country=USA",
                    "--oldSchema=addr_q1", "--newSchema=addr_q2", "--out=" + out);

            String report = FileUtils.readFileToString(new File(out, "Comparation_Report.txt"), StandardCharsets.UTF_8);
            assertTrue(report, report.contains("Compared 2 records from DB"));
            assertTrue(report, report.contains("Totally, 1 records are inconsistency"));
            assertTrue(report, report.contains("Door range inconsistency : 1"));
            // street 101's address points match whatever order the doorless one comes in
            assertFalse(report, report.contains("Address point inconsistency"));
            // the record file of street 102, filed under its country and first state name
            String record = FileUtils.readFileToString(new File(out, "USA/CA/102"), StandardCharsets.UTF_8);
            assertTrue(record, record.contains("end='298'") && record.contains("end='296'"));
        } finally {
            pg.stop();
        }
    }
}
