package opennlp.tools.postag;

import static org.junit.Assert.assertTrue;

import com.fenvovel.onboard.index.ToolProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * POSDebugger as a user runs it: from a folder holding data/VI_case_1.0.txt (word_TAG lines), it
 * trains a tagger with the dictionaries shipped on the class path and tags "contoso maple rd".
 */
public class TaggerTrainingJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void trainsOnTheWordTagLinesAndTagsTheSample() throws Exception {
        File work = tmp.getRoot();
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            lines.append("contoso_BRAND maple_STREET rd_STREET\n12_DOOR grant_STREET rd_STREET\n")
                    .append("mountain_CITY view_CITY\ngrant_STREET rd_STREET mountain_CITY view_CITY\n");
        }
        FileUtils.writeStringToFile(new File(work, "data/VI_case_1.0.txt"), lines.toString(), StandardCharsets.UTF_8);

        String output = ToolProcess.run(work, Collections.<File>emptyList(), Collections.<String>emptyList(),
                "opennlp.tools.postag.POSDebugger");
        assertTrue(output, output.trim().endsWith("[BRAND, STREET, STREET]"));
    }
}
