/*
 * Builds the layer-to-area map for a work directory from index_tree.json, may point some areas at
 * incremental index paths, and then resolves every area against the work directory. load returns
 * null when the file is missing or unreadable, or yields an empty map. Otherwise it applies the
 * address context, then the POI context, then enrich. Each context goes through the DataContext
 * singleton, which is set for a layer type and converted to JSON before its spaces are matched to
 * areas by delta space name. Overrides run before enrich, so replaced paths are enriched too.
 */
package com.fenvovel.onboard.index.area.reader;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.fenvovel.entity.bindings.android.IncrementalConfig;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexLayer;
import com.fenvovel.onboard.incremental.DataContext;
import com.fenvovel.onboard.incremental.IncrementalService;
import com.fenvovel.onboard.incremental.util.SpaceInfoUtil;
import com.fenvovel.onboard.index.utils.json.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class IndexAreaJsonLoader {

    public static final String INDEX_AREA_JSON_CONFIG = "index_tree.json";

    public static Map<IndexLayer, List<IndexArea>> load(String workPath, IncrementalConfig config) {
        Map<IndexLayer, List<IndexArea>> areaMap = getIndexAreas(workPath);
        if (areaMap == null || areaMap.size() < 1) {
            return null;
        } else {
            // A null config keeps every base path. Address spaces are applied before POI spaces,
            // so if both match the same area, the POI path is the one kept.
            if (config != null) {
                applyIncrementContext(areaMap, config.getAddressContext(), IncrementalService.LayerType.ADDRESS, workPath);
                applyIncrementContext(areaMap, config.getPoiContext(), IncrementalService.LayerType.POI, workPath);
            }
            enrich(areaMap, workPath);
            return areaMap;
        }
    }


    /**
     * Prints the space code that the SpaceInfoUtil singleton reports for the POI layer type and
     * "CN".
     */
    public static void main(String[] args) {
        System.err.println("spaceCode=" + SpaceInfoUtil.getInstance().getSpaceCode(IncrementalService.LayerType.POI, "CN"));
    }

    /**
     * If context is not empty, go over context space and override many area's index path
     * format of datacontext json:
     * {"space":[{"space_name":"P004","path":"/delta_path/POI/P004"},{"space_name":"P001","path":"/delta_path/POI/P001"}]}
     * It will override these indexes by context space name:
     * static
     * static.W00001
     * static.W00002
     */
    private static void applyIncrementContext(Map<IndexLayer, List<IndexArea>> map, String context, IncrementalService.LayerType layerType, String workPath) {
        // Storing the context in the shared singleton also changes what DataContext holds for this
        // layer type elsewhere. A null conversion means there are no spaces to apply.
        DataContext.getInstance().setContext(layerType, context);
        JsonElement contextJson = DataContext.getInstance().convert2JSON(layerType);
        if (contextJson == null)
            return;
        JsonArray spaceArray = contextJson.getAsJsonObject().getAsJsonArray("space");
        // Take POI entry P004 with path /delta_path/POI/P004: its name has no dot and its path
        // contains none of static, volatile or landmark, so it falls to STATIC, and each STATIC
        // area whose delta space name is P004 gets that path.
        for (JsonElement jsonElement : spaceArray) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            String spaceName = jsonObject.get("space_name").getAsString();

            // An entry named WORK_PATH, in any letter case, is never treated as an index space.
            if ("WORK_PATH".equalsIgnoreCase(spaceName)) {
                continue;
            }
            //do not replace delta on the engine not match
            if (!SpaceInfoUtil.getInstance().isEngineUseSpaceName(spaceName, layerType)) {
                continue;
            }

            String indexPath = jsonObject.get("path").getAsString();
            // An empty path, or one that names no folder under the work path, is logged and
            // skipped, so the area keeps its base path.
            if (StringUtils.isEmpty(indexPath)) {
                System.err.println("[IndexAreaJsonLoader] [Error] Index path is empty in data context! SpaceName[" + spaceName + "]");
                continue;
            }
            if (!new File(workPath, indexPath).isDirectory()) {
                System.err.println("[IndexAreaJsonLoader] [Error] Index path [" + indexPath + "] of SpaceName [" + spaceName + "] does not exist!");
                continue;
            }
            //Determine the Layer type of current spaceName
            IndexLayer layer = null;
            // For a dotted name, the part before the first dot is parsed as a layer, as "static"
            // from "static.W00001". A parse failure is ignored and leaves layer null, so the rules
            // below decide.
            if (spaceName.contains(".")){
                String[] spaceNames = spaceName.split("\\.");
                try {
                    layer = IndexLayer.parse(spaceNames[0]);
                } catch (Throwable e) {
                    // Ignore
                }
            }
            if (layer == null) {
                // For address spaces, "admin" anywhere in the name (any case) wins; then the path
                // is checked, case-sensitively, for street, door and richzip in that order, and no
                // match leaves layer null. A POI space always gets a layer, STATIC when the path
                // names none of the three. Any other layer type leaves layer null.
                switch (layerType) {
                    case ADDRESS:
                        if (spaceName.toLowerCase().contains("admin")) {
                            layer = IndexLayer.ADMIN;
                        } else if (indexPath.contains("street")) {
                            layer = IndexLayer.STREET;
                        } else if (indexPath.contains("door")) {
                            layer = IndexLayer.DOOR;
                        } else if (indexPath.contains("richzip")) {
                            layer = IndexLayer.RICHZIP;
                        }
                        break;
                    case POI:
                        if (indexPath.contains("static")) {
                            layer = IndexLayer.STATIC;
                        } else if (indexPath.contains("volatile")) {
                            layer = IndexLayer.VOLATILE;
                        } else if (indexPath.contains("landmark")) {
                            layer = IndexLayer.LANDMARK;
                        } else{
                            layer = IndexLayer.STATIC;
                        }
                        break;
                }
            }

            if (layer == null) {
                System.err.println("[IndexAreaJsonLoader] [WARN] Can not determine the index layer for SpaceName [" + spaceName + "]!");
                continue;
            }
            // Only layers already in the base map are updated; a context never adds a layer or an
            // area.
            if (!map.containsKey(layer)) {
                System.err.println("[IndexAreaJsonLoader] [WARN] Layer [" + layer + "] does not exist in base index, skip it!");
                continue;
            }

            List<IndexArea> areaList = map.get(layer);
            // Every area in the layer whose true delta space name equals the space name, ignoring
            // case, is redirected; the others keep their path.
            for (IndexArea area : areaList) {
                String deltaSpace = area.getTrueDeltaSpaceName();
                if (spaceName.equalsIgnoreCase(deltaSpace)) {
                    System.out.println("[IndexAreaJsonLoader] [Info] replace index path from [" + area.getIndexPath() + "] to [" + indexPath + "] for SpaceName [" + spaceName + "]");
                    area.setIndexPath(indexPath);
                }
            }
        }

    }

    public static Map<IndexLayer, List<IndexArea>> getIndexAreas(String workPath) {
        if (!exists(workPath)) {
            return null;
        }
        String jsonContent = null;
        try {
            // Without a charset, readFileToString uses the platform default encoding.
            jsonContent = FileUtils.readFileToString(new File(workPath + File.separator + INDEX_AREA_JSON_CONFIG));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // The file is read and deserialized again on every call; nothing is cached.
        return JsonUtils.fromJson(jsonContent, new TypeToken<Map<IndexLayer, List<IndexArea>>>() {
        }.getType());
    }

    private static boolean exists(String workPath) {
        return new File(workPath + File.separator + INDEX_AREA_JSON_CONFIG).exists();
    }

    /**
     * Null or empty lists are skipped; every other area gets the work path through its own enrich.
     */
    private static void enrich(Map<IndexLayer, List<IndexArea>> areaMap, String workPath) {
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
