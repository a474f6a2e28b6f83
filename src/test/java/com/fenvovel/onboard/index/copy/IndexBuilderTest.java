package com.fenvovel.onboard.index.copy;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.FSDirectory;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvovel.onboard.index.IndexRoot;

/**
 * The one-shot POI build: copy.IndexBuilder exports, sorts and indexes the places of schema mv_poi
 * in one run, next to the knowledge indexes KnowledgeIndexBuilder wrote; a second run replaces
 * the output of the first.
 */
public class IndexBuilderTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void buildsTheStaticPoiIndexAndRunsAgainOnItsOwnOutput() throws Exception {
        File indexDir = tmp.newFolder("index");
        File csvDir = tmp.newFolder("csv");
        FileUtils.copyDirectory(new File(IndexRoot.get(), "knowledge"), new File(indexDir, "knowledge"));
        List<String> db = Arrays.asList("-Dpoi.db.url=" + IndexRoot.postgres().jdbcUrl(IndexRoot.DATABASE));
        for (int run = 0; run < 2; run++) {
            IndexRoot.runMain(db, "com.fenvovel.onboard.index.copy.IndexBuilder", "--schema=mv_poi", "--dir=" + csvDir,
                    "--filename=places.csv", "--country=USA", "--state=USA", "--indexDir=" + indexDir, "--region=NA",
                    "--target=onboard");
        }
        // one header and the three places
        assertEquals(4, FileUtils.readLines(new File(csvDir, "USA/places.csv"), StandardCharsets.UTF_8).size());
        try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(new File(indexDir, "poi/static")))) {
            assertEquals(3, reader.numDocs());
        }
    }
}
