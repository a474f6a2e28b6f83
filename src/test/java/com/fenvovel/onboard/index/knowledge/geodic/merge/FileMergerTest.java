package com.fenvovel.onboard.index.knowledge.geodic.merge;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvovel.onboard.index.knowledge.geodic.util.LogUtils;

/**
 * The merge stage of the dictionary job: the raw name lines of one cell collapse into one line per
 * name, in the six columns that the data processing stage reads.
 */
public class FileMergerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aMergedLineHoldsTheKeyColumnsThenTheSummedFrequency() throws Exception {
        LogUtils.instance().init(tmp.newFolder("log").getPath());
        // name, feature type, prestige, state, latitude, longitude, frequency: one name at two
        // points of the cell 9q9h
        File raw = tmp.newFile("9q");
        FileUtils.writeLines(raw, "UTF-8", Arrays.asList("Starbucks\tfood\\coffee\t0\tCA\t37.3861\t-122.0839\t2",
                "Starbucks\tfood\\coffee\t0\tCA\t37.3862\t-122.0838\t3"));
        File merged = new File(tmp.getRoot(), "merged");
        new FileMerger(raw, merged).merge();
        LogUtils.instance().closeLog();
        assertEquals(Arrays.asList("9q9h\tStarbucks\tfood\\coffee\t0\tCA\t5"),
                FileUtils.readLines(merged, StandardCharsets.UTF_8));
    }
}
