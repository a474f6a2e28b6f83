/*
 * Reads the layer-to-area map from index.tree in a work directory and keeps it in a static field.
 * After the first successful call, later calls return that map whatever workPath they pass. On a
 * missing or unreadable file the field goes back to null, so the next call tries again.
 */
package com.fenvovel.onboard.index.area.reader;

import com.google.gson.reflect.TypeToken;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexLayer;
import com.fenvovel.onboard.index.utils.json.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;

public class IndexAreaJsonReader {

    public static final String INDEX_AREA_JSON_CONFIG = "index.tree";

    private static Map<IndexLayer, List<IndexArea>> areaMap;

    public static Map<IndexLayer, List<IndexArea>> getIndexAreas(String workPath) {
        if (areaMap != null) {
            return areaMap;
        }

        areaMap = new HashMap<>();
        if (!exists(workPath)) {
            areaMap = null;
            return null;
        }
        String jsonContent = null;
        try {
            jsonContent = FileUtils.readFileToString(new File(workPath + File.separator + INDEX_AREA_JSON_CONFIG));
        } catch (IOException e) {
            e.printStackTrace();
            areaMap = null;
            return null;
        }
        // enrich reads the static field, so it must run after this assignment; the areas are
        // enriched once, on the loading call.
        areaMap = JsonUtils.fromJson(jsonContent, new TypeToken<Map<IndexLayer, List<IndexArea>>>() {
        }.getType());

        enrich(workPath);

        return areaMap;
    }

    public static boolean exists(String workPath) {
        return new File(workPath + File.separator + INDEX_AREA_JSON_CONFIG).exists();
    }

    private static void enrich(String workPath) {
        //apply workPath to every area
        for (List<IndexArea> areaList : areaMap.values()) {
            if (CollectionUtils.isEmpty(areaList)) {
                continue;
            }
            for (IndexArea area : areaList) {
                area.enrich(workPath);
            }
        }
    }
}
