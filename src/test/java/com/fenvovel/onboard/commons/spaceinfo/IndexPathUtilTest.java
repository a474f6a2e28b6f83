package com.fenvovel.onboard.commons.spaceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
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
 * The index tree job: IndexPathUtil's main writes index_tree.json, whose area paths are the
 * folders the builders wrote under the root (IndexRoot.buildIndexTree runs it with the default
 * model year); a model year and an edition given on the command line are both read.
 */
public class IndexPathUtilTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theIndexTreeNamesTheFoldersTheBuildersWrote() throws Exception {
        File root = IndexRoot.get();
        Map<String, List<Map<String, Object>>> tree = read(root);
        assertEquals("poi/static", tree.get("STATIC").get(0).get("indexPath"));
        for (List<Map<String, Object>> areas : tree.values()) {
            for (Map<String, Object> area : areas) {
                assertTrue(area.toString(), new File(root, (String) area.get("indexPath")).isDirectory());
            }
        }

        File out = tmp.newFolder("tree");
        IndexRoot.runMain(new java.util.ArrayList<String>(), IndexPathUtil.class.getName(), out.getPath(), "NA", "DENALI",
                "MY20", "STANDARD");
        assertEquals(tree, read(out));
    }

    private static Map<String, List<Map<String, Object>>> read(File dir) throws Exception {
        return new Gson().fromJson(FileUtils.readFileToString(new File(dir, "index_tree.json"), StandardCharsets.UTF_8),
                new TypeToken<Map<String, List<Map<String, Object>>>>() {
                }.getType());
    }
}
