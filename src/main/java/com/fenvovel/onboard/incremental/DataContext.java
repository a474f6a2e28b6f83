/*
 * Keeps one shared set of per-layer settings, each keyed by the LayerType name: root base paths,
 * root delta paths, context JSON strings and transaction tags. For a layer it builds a map from
 * space names to absolute index directories. It tries, in order, an index.tree file, the index
 * area JSON and a scan of the layer's folders, then lets the spaces listed in the context JSON
 * override the result. getSpaceInfo and getSingleSpaceInfo look up space versions in the context's
 * "space" array. The isNewStructure flag is set only as a side effect of building these maps, so
 * results that depend on it change once getContextMap or setContextJSONArray has run against
 * new-layout data.
 */
package com.fenvovel.onboard.incremental;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.fenvovel.commons.SearchLogger;
import com.fenvovel.onboard.commons.spaceinfo.IndexAttribute;
import com.fenvovel.onboard.commons.spaceinfo.IndexTreeUtil;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexCountry;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexLayer;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexState;
import com.fenvovel.onboard.incremental.IncrementalService.LayerType;
import com.fenvovel.onboard.incremental.util.MetaInfoUtil;
import com.fenvovel.onboard.incremental.util.PathUtil;
import com.fenvovel.onboard.incremental.util.SpaceInfoUtil;
import com.fenvovel.onboard.index.area.reader.IndexAreaJsonLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The incremental update data context container
 *
 */
public class DataContext {
    public static final String DEFAULT_REGION = "NA";
    public static final String JSON_SPACE = "space";
    public static final String JSON_PATH = "path";
    public static final String JSON_SPACE_NAME = "space_name";
    public static final String JSON_VERSION = "version";
    public static final String STATIC = "static";
    public static final String FOLDER_ADDITIONAL_COUNTRY = "additional_country";
    public static final String FOLDER_META = "meta";
    public static final String FOLDER_ADMIN = "admin";
    public static final String FOLDER_RICHZIP = "richzip";
    public static final String FOLDER_STREET = "street";
    public static final String FOLDER_DOOR = "door";
    public static final String FOLDER_LANDMARK = "landmark";

    public static final String FOLDER_STATIC = "static";
    public static final String FOLDER_VOLATILE = "volatile";

    public static final String FOLDER_CATEGORY = "category";
    public static final String FOLDER_CHAIN = "chain";
    public static final String FOLDER_COMMON = "common";
    public static final String FOLDER_SPELLCHECK = "spellcheck";
    public static final String FOLDER_CATEGORYDELTA = "category-delta";
    public static final String FOLDER_CHAINDELTA = "chain-delta";

    /**
     * These maps are static but are created in the private constructor, and only the holder calls
     * that constructor. All four are keyed by LayerType.name(), so a value set through one type is
     * never seen by another.
     */
    private static Map<String, String> rootBasePaths = null;
    private static Map<String, String> rootDeltaPaths = null;
    private static Map<String, String> contexts = null;
    private static Map<String, String> transactionTags = null;

    /**
     * Holds upper-case names whose context entries can also match a request code of the form
     * region + "_" + name. contains is case-sensitive, so only a space_name written in upper case,
     * such as "ADMIN", takes that path: with region "NA" it matches the request "na_admin".
     */
    private static Set<String> BLACK_SPACES = new HashSet<>(8);

    /**
     * Per-instance flag that the shown code only ever sets to true, from loadIndexTree,
     * loadIndexAreas, getPoiMap and getAddressMap. Once it is true, getSpaceInfo resolves codes
     * through getInstanceV2, address keys get a STREET./DOOR. prefix, and the additional-country
     * scans are skipped on every later call.
     */
    private boolean isNewStructure = false;

    static {
        BLACK_SPACES.add(FOLDER_ADMIN.toUpperCase(Locale.ROOT));
        BLACK_SPACES.add(FOLDER_LANDMARK.toUpperCase(Locale.ROOT));
        BLACK_SPACES.add(FOLDER_CATEGORY.toUpperCase(Locale.ROOT));
        BLACK_SPACES.add(FOLDER_CHAIN.toUpperCase(Locale.ROOT));
        BLACK_SPACES.add(FOLDER_COMMON.toUpperCase(Locale.ROOT));
        BLACK_SPACES.add(FOLDER_SPELLCHECK.toUpperCase(Locale.ROOT));
        BLACK_SPACES.add(FOLDER_CATEGORYDELTA.toUpperCase(Locale.ROOT));
        BLACK_SPACES.add(FOLDER_CHAINDELTA.toUpperCase(Locale.ROOT));
    }

    /**
     * @return true once the new index structure has been detected, otherwise false
     */
    public boolean supportNewStructure() {
        return isNewStructure;
    }

    /**
     * @return the root path of BCE corresponding to one type of local search layer
     */
    @Deprecated
    public String getRootPath(LayerType type) {
        return getRootBasePath(type);
    }

    /**
     * @param root the root path of BCE corresponding to one type of local search layer
     */
    @Deprecated
    public void setRootPath(LayerType type, String root) {
        setRootBasePath(type, root);
    }

    /**
     * @return the root base path of BCE corresponding to one type of local search layer
     */
    public String getRootBasePath(LayerType type) {
        // Returns null for a layer whose base path was never set; getContextMap and
        // setContextJSONArray throw in that case.
        return rootBasePaths.get(type.name());
    }

    /**
     * @param root the root base path of BCE corresponding to one type of local search layer
     */
    public void setRootBasePath(LayerType type, String root) {
        try {
            // The path is stored in canonical form, with ".." and links resolved. If
            // canonicalisation throws, or root is null, the exception is swallowed and any earlier
            // value for the layer is left in place.
            rootBasePaths.put(type.name(), new File(root).getCanonicalPath());
        } catch (Exception ignore) {
        }
    }

    /**
     * @return the root delta path of BCE corresponding to one type of local search layer
     */
    public String getRootDeltaPath(LayerType type) {
        return rootDeltaPaths.get(type.name());
    }

    /**
     * @param root the root delta path of BCE corresponding to one type of local search layer
     */
    public void setRootDeltaPath(LayerType type, String root) {
        try {
            rootDeltaPaths.put(type.name(), new File(root).getCanonicalPath());
        } catch (Exception ignore) {
        }
    }

    /**
     * @return the context that contains the information to build or access a local
     * search layer
     */
    public String getContext(LayerType type) {
        return contexts.get(type.name());
    }

    /**
     * @param context the context that contains the information to build or access a local
     *                search layer
     */
    public void setContext(LayerType type, String context) {
        // The context is read as a JSON object whose "space" array holds objects with space_name,
        // path and version members, and these are read by getContextMap, setContextJSONArray and
        // the space-info lookups.
        contexts.put(type.name(), context);
    }

    /**
     * @return the transaction tag of one type of local search layer
     */
    public String getTransactionTag(LayerType type) {
        return transactionTags.get(type.name());
    }

    /**
     * @param tag the transaction tag of one type of local search layer
     */
    public void setTransactionTag(LayerType type, String tag) {
        transactionTags.put(type.name(), tag);
    }

    public JsonElement convert2JSON(LayerType type) {
        // Returns null, without logging, when there is no context or it is empty; a syntax error
        // is logged and also yields null.
        if (contexts == null || contexts.get(type.name()) == null || contexts.get(type.name()).length() == 0) {
            return null;
        }
        try {
            // Text that parses to something other than an object, such as an array, is returned
            // here, and callers then fail when they call getAsJsonObject.
            return new JsonParser().parse(contexts.get(type.name()));
        } catch (JsonSyntaxException e) {
            SearchLogger.error("the context [" + contexts.get(type.name()) + "] is not a valid JSON object");
        }
        return null;
    }

    /**
     * Builds the space-name-to-directory map for one layer from the first source that exists, then
     * overlays the context spaces. It throws RuntimeException when no root base path is set for
     * the layer.
     */
    public Map<String, String> getContextMap(LayerType type) {
        Map<String, String> contextMap = new HashMap<>();
        if (rootBasePaths == null || rootBasePaths.get(type.name()) == null) {
            throw new RuntimeException("Can not find the root path, initialise failed!");
        }
        File root = new File(rootBasePaths.get(type.name()));
        switch (type) {
            case POI:
                // For POI, the index.tree keys taken are two-level keys under STATIC, VOLATILE or
                // POI, and single-level LANDMARK keys or keys ending in "_LANDMARK".
                contextMap = loadIndexTree(
                        new String[]{IndexAttribute.IndexLayer.STATIC.name(), IndexAttribute.IndexLayer.VOLATILE.name(), type.name()},
                        new String[]{IndexAttribute.IndexLayer.LANDMARK.name()}, root, "index.tree"
                );
                if (contextMap == null) {
                    // A null result means there was no index.tree, so the poi folder under root is
                    // scanned instead.
                    contextMap = getPoiMap(new File(root, type.name().toLowerCase(Locale.ROOT)).getAbsoluteFile());
                }
                break;
            case ADDRESS:
                // For ADDRESS, three sources are tried: index.tree keys under STREET, DOOR or
                // ADDRESS plus the ADMIN and RICHZIP single keys, then the index area JSON, then a
                // scan of the address folder.
                contextMap = loadIndexTree(
                        new String[]{IndexAttribute.IndexLayer.STREET.name(), IndexAttribute.IndexLayer.DOOR.name(), type.name()},
                        new String[]{IndexAttribute.IndexLayer.ADMIN.name(), IndexAttribute.IndexLayer.RICHZIP.name()}, root,
                        "index.tree"
                );
                if (contextMap == null) {
                    contextMap = loadIndexAreas(root);
                }
                if (contextMap == null) {
                    contextMap = getAddressMap(new File(root, type.name().toLowerCase(Locale.ROOT)).getAbsoluteFile());
                }
                break;
            case ENTITY_INSIGHTS:
                // ENTITY_INSIGHTS is always read from the knowledge subfolders. Any other type
                // keeps the empty map, so it ends up with only the context spaces.
                contextMap = getKnowledgeMap(new File(root, "knowledge").getAbsoluteFile());
                break;
            default:
                break;
        }

        // Context entries win over scanned ones with the same name, and their path is resolved
        // against the base root. For example, {"space_name":"X","path":"poi/x"} puts X to
        // <root>/poi/x.
        JsonElement jsonElement = convert2JSON(type);
        if (jsonElement != null) {
            for (Iterator iterator = jsonElement.getAsJsonObject().getAsJsonArray(JSON_SPACE).iterator(); iterator.hasNext(); ) {
                JsonElement next = (JsonElement) iterator.next();
                JsonObject locationJson = next.getAsJsonObject();
                contextMap.put(locationJson.get(JSON_SPACE_NAME).getAsString(), new File(root, locationJson.get(JSON_PATH).getAsString()).getAbsolutePath());
            }
        }
        return contextMap;
    }

    /**
     * Reads the index tree file under root into a space map; returns null when the file does not exist.
     */
    protected Map<String, String> loadIndexTree(String[] distributeRequired, String[] pathRequired, File root, String indexTreeName) {
        File indexTree = new File(root, indexTreeName);
        Map<String, String> result = new HashMap<>();
        if (indexTree.exists()) {
            // The flag is set as soon as the file exists, even if no key passes the filters below.
            isNewStructure = true;
            for (String key : IndexTreeUtil.getInstance(indexTree).getIndexTreeKeys()) {
                // Keys are split on dots, and keys with three or more parts match neither branch
                // and are dropped.
                String[] levelArray = key.split("\\.");
                if (levelArray.length == 1) {
                    String[] indexUnitArray = levelArray[0].split("_");
                    // A single-level key is kept when it equals a pathRequired name or, when it
                    // has underscores, its last underscore part does. For example, with
                    // pathRequired ADMIN both "ADMIN" and "R1_ADMIN" are kept under their own
                    // names.
                    if (ArrayUtils.contains(pathRequired, levelArray[0])
                            || (indexUnitArray.length > 1 && ArrayUtils.contains(pathRequired, indexUnitArray[indexUnitArray.length - 1]))) {
                        // Tree values are paths relative to root and are stored as absolute paths.
                        result.put(key, new File(root, IndexTreeUtil.getInstance(indexTree).getIndexTreeValue(key)).getAbsolutePath());
                    }
                }
                // A two-level key needs its first part in distributeRequired. If IndexLayer.parse
                // does not recognise that first part, only the second part is used as the map key;
                // otherwise the whole dotted key is kept.
                if (levelArray.length == 2 && ArrayUtils.contains(distributeRequired, levelArray[0])) {
                    if (IndexAttribute.IndexLayer.parse(levelArray[0]) == null) {
                        result.put(levelArray[1], new File(root, IndexTreeUtil.getInstance(indexTree).getIndexTreeValue(key)).getAbsolutePath());
                    } else {
                        result.put(key, new File(root, IndexTreeUtil.getInstance(indexTree).getIndexTreeValue(key)).getAbsolutePath());
                    }
                }

            }
            return result;
        }
        return null;
    }

    /**
     * Reads the address areas of index_tree.json (IndexPathUtil) under root into a space map:
     * ADMIN and richzip to their index, STREET.<space code> and DOOR.<space code> to the index of
     * each state of an area, or of its country when it names no state (the ISO2 code in the state's
     * place: street/us gives STREET.US_US); returns null when the file does not exist.
     */
    public Map<String, String> loadIndexAreas(File root) {
        // A null map from the loader means there is no area file, and it leaves the flag untouched
        // so the caller can fall back to the folder scan.
        Map<IndexLayer, List<IndexArea>> areaMap = IndexAreaJsonLoader.getIndexAreas(root.getPath());
        if (areaMap == null) {
            return null;
        }
        // The flag is set even when the file yields no areas.
        isNewStructure = true;
        Map<String, String> spaceMap = new HashMap<>();
        for (Map.Entry<IndexLayer, List<IndexArea>> entry : areaMap.entrySet()) {
            // A layer mapped to a null area list is treated as having no areas.
            for (IndexArea area : entry.getValue() == null ? new ArrayList<IndexArea>() : entry.getValue()) {
                String path = new File(root, area.getIndexPath()).getAbsolutePath();
                if (entry.getKey() == IndexLayer.ADMIN || entry.getKey() == IndexLayer.RICHZIP) {
                    // ADMIN goes under the upper-case key and richzip under the lower-case folder
                    // name, the same keys getAddressMap uses. If several areas belong to one of
                    // these layers, the last one wins.
                    spaceMap.put(entry.getKey() == IndexLayer.ADMIN ? FOLDER_ADMIN.toUpperCase(Locale.ROOT) : FOLDER_RICHZIP, path);
                } else if (entry.getKey() == IndexLayer.STREET || entry.getKey() == IndexLayer.DOOR) {
                    for (IndexCountry country : area.getIndexCountryList()) {
                        List<String> states = new ArrayList<>();
                        for (IndexState state : country.getIndexStateList()) {
                            states.add(state.getStateCode());
                        }
                        // A country with no states gets a single entry, with its own code passed
                        // in place of a state.
                        for (String state : states.isEmpty() ? Arrays.asList(country.getCountryCode()) : states) {
                            spaceMap.put(entry.getKey().name() + "." + SpaceInfoUtil.getInstance().getSpaceCode(country.getCountryCode(), state), path);
                        }
                    }
                }
            }
        }
        return spaceMap;
    }

    /**
     * Fills the caller's map with an entry for each space, keyed by space name and holding
     * space_name, path and version. Unlike getContextMap it always scans the folders and never
     * reads index.tree or the area JSON. Scanned spaces get an empty version, and context entries
     * with the same name replace them.
     */
    public void setContextJSONArray(LayerType type, Map<String, ? super Map<String, String>> contextMap) {
        if (rootBasePaths == null || rootBasePaths.get(type.name()) == null) {
            throw new RuntimeException("Can not find the root path, initialise failed!");
        }
        File root = new File(rootBasePaths.get(type.name()));
        Map<String, String> spaceMap = new HashMap<>();

        switch (type) {
            case POI:
                spaceMap = getPoiMap(new File(root, type.name().toLowerCase(Locale.ROOT)).getAbsoluteFile());
                break;
            case ADDRESS:
                spaceMap = getAddressMap(new File(root, type.name().toLowerCase(Locale.ROOT)).getAbsoluteFile());
                break;
            case ENTITY_INSIGHTS:
                spaceMap = getKnowledgeMap(new File(root, "knowledge").getAbsoluteFile());
                break;
            default:
                break;
        }
        for (String key : spaceMap.keySet()) {
            // The LinkedHashMap keeps the members in the order space_name, path, version.
            Map<String, String> temp = new LinkedHashMap<>(3);
            temp.put(JSON_SPACE_NAME, key);
            temp.put(JSON_PATH, spaceMap.get(key));
            temp.put(JSON_VERSION, "");
            contextMap.put(key, temp);
        }
        JsonElement jsonElement = convert2JSON(type);
        if (jsonElement != null) {
            for (Iterator iterator = jsonElement.getAsJsonObject().getAsJsonArray(JSON_SPACE).iterator(); iterator.hasNext(); ) {
                JsonElement item = (JsonElement) iterator.next();
                Map<String, String> temp = new LinkedHashMap<>(3);
                temp.put(JSON_SPACE_NAME, item.getAsJsonObject().get(JSON_SPACE_NAME).getAsString());
                // The context path is resolved against the base root, the same way getContextMap
                // does it.
                temp.put(JSON_PATH, new File(root, item.getAsJsonObject().get(JSON_PATH).getAsString()).getAbsolutePath());
                temp.put(JSON_VERSION, item.getAsJsonObject().get(JSON_VERSION).getAsString());
                contextMap.put(item.getAsJsonObject().get(JSON_SPACE_NAME).getAsString(), temp);
            }
        }
    }

    /**
     * Resolves the requested space code into its spaces and looks up their versions in the context.
     */
    public SpaceInfo[] getSpaceInfo(LayerType type, String requestSpaceCode) {
        SpaceInfo[] spaceInfos = null;
        String[] requestSpaceCodeArray = null;
        if (isNewStructure) {
            // The resolver returns one ';'-separated string, and StringUtils.split drops empty
            // pieces. For example, "A;;B" becomes two codes and so two SpaceInfo results in that
            // order.
            requestSpaceCodeArray = StringUtils.split(SpaceInfoUtil.getInstanceV2().getSpaceCode(type, requestSpaceCode), ';');
        } else {
            requestSpaceCodeArray = StringUtils.split(SpaceInfoUtil.getInstance().getSpaceCode(type, requestSpaceCode), ';');
        }
        JsonElement jsonElement = convert2JSON(type);
        // There is one result slot for each resolved code, filled in the same order.
        spaceInfos = new SpaceInfo[requestSpaceCodeArray.length];
        for (int i = 0, length = requestSpaceCodeArray.length; i < length; ++i) {
            if (jsonElement != null) {
                for (Iterator iterator = jsonElement.getAsJsonObject().getAsJsonArray(JSON_SPACE).iterator(); iterator.hasNext(); ) {
                    JsonElement next = (JsonElement) iterator.next();
                    // Each context entry is checked first by the region-prefixed rule for names in
                    // BLACK_SPACES, then by a case-insensitive name match, and the first entry
                    // that matches ends the scan. For example, with region "NA", the entry "ADMIN"
                    // answers the code "na_admin" and its version is returned under "NA_ADMIN".
                    if (BLACK_SPACES.contains(next.getAsJsonObject().get("space_name").getAsString())
                            && (getRegion(type) + "_" + next.getAsJsonObject().get("space_name").getAsString()).equals(requestSpaceCodeArray[i].toUpperCase(Locale.ROOT))) {
                        spaceInfos[i] = new SpaceInfo(requestSpaceCodeArray[i].toUpperCase(Locale.ROOT), next.getAsJsonObject().get(JSON_VERSION).getAsString());
                        break;
                    }
                    if (next.getAsJsonObject().get("space_name").getAsString().equalsIgnoreCase(requestSpaceCodeArray[i])) {
                        spaceInfos[i] = new SpaceInfo(requestSpaceCodeArray[i].toUpperCase(Locale.ROOT), next.getAsJsonObject().get(JSON_VERSION).getAsString());
                        break;
                    }

                }
            }
            // When nothing matches, or there is no context, the code keeps its resolved case and
            // has a null version, whereas a matched code is upper-cased.
            if (spaceInfos[i] == null) {
                spaceInfos[i] = new SpaceInfo(requestSpaceCodeArray[i], null);
            }
        }
        return spaceInfos;
    }

    /**
     * Looks up the version of a single space in the context.
     */
    public SpaceInfo getSingleSpaceInfo(LayerType type, String requestSpaceCode) {
        // Upper-casing the code first means both matched and unmatched results carry the
        // upper-case code.
        requestSpaceCode = requestSpaceCode.toUpperCase(Locale.ROOT);
        JsonElement jsonElement = convert2JSON(type);
        if (jsonElement != null) {
            for (Iterator iterator = jsonElement.getAsJsonObject().getAsJsonArray(JSON_SPACE).iterator(); iterator.hasNext(); ) {
                JsonElement next = (JsonElement) iterator.next();
                if (BLACK_SPACES.contains(next.getAsJsonObject().get(JSON_SPACE_NAME).getAsString())
                        && (getRegion(type) + "_" + next.getAsJsonObject().get(JSON_SPACE_NAME).getAsString()).equals(requestSpaceCode)) {
                    return new SpaceInfo(requestSpaceCode, next.getAsJsonObject().get(JSON_VERSION).getAsString());
                }
                if (next.getAsJsonObject().get(JSON_SPACE_NAME).getAsString().equalsIgnoreCase(requestSpaceCode)) {
                    return new SpaceInfo(requestSpaceCode, next.getAsJsonObject().get(JSON_VERSION).getAsString());
                }

            }
        }
        return new SpaceInfo(requestSpaceCode, null);
    }

    /**
     * Supports both the old and the new folder structure.
     */
    protected Map<String, String> getPoiMap(File root) {
        Map<String, String> spaceMap = new HashMap<>();
        // "STATIC" maps to the parent of the poi folder, which is the layer's base folder.
        spaceMap.put(STATIC.toUpperCase(Locale.ROOT), root.getParent());
        // A static or volatile subfolder marks the new layout and adds the "static.<REGION>" or
        // "volatile.<REGION>" key, the engine-use name of a change set "static.<SPACE>".
        if (new File(root, FOLDER_STATIC).exists()) {
            isNewStructure = true;
            spaceMap.put(FOLDER_STATIC + "." + getRegion(LayerType.POI), new File(root, FOLDER_STATIC).getAbsolutePath());
        }
        if (new File(root, FOLDER_VOLATILE).exists()) {
            isNewStructure = true;
            spaceMap.put(FOLDER_VOLATILE + "." + getRegion(LayerType.POI), new File(root, FOLDER_VOLATILE).getAbsolutePath());
        }
        // The region key points at the static subfolder when that is a directory, otherwise at the
        // poi folder itself. For example, with region "R" and <root>/poi/static present, R maps to
        // <root>/poi/static.
        spaceMap.put(getRegion(LayerType.POI), new File(root, FOLDER_STATIC).isDirectory() ? new File(root, FOLDER_STATIC).getAbsolutePath() : root.getAbsolutePath());

        // Additional countries are scanned only when IBC is enabled and no new layout has been
        // seen. Because the flag is per instance, a new layout detected earlier for any layer also
        // turns this scan off.
        if (SpaceInfoUtil.getInstance().isIBCEnable() && !isNewStructure) {
            scanPOIAdditionalCountries(spaceMap, new File(root.getParent(), FOLDER_ADDITIONAL_COUNTRY).getAbsoluteFile());
        }
        return spaceMap;
    }

    /**
     * Supports both the old and the new folder structure.
     */
    protected Map<String, String> getAddressMap(File root) {
        System.err.println("");
        Map<String, String> spaceMap = new HashMap<>();
        // ADMIN is always added, pointing at root/admin, whether or not that folder exists.
        spaceMap.put(FOLDER_ADMIN.toUpperCase(Locale.ROOT), new File(root, FOLDER_ADMIN).getAbsolutePath());
        if (new File(root, FOLDER_RICHZIP).exists()) {
            spaceMap.put(FOLDER_RICHZIP.toLowerCase(Locale.ROOT), new File(root, FOLDER_RICHZIP).getAbsolutePath());
        }

        // root must be an existing directory: listFiles returns null otherwise, and the loop would
        // throw.
        File[] countries = root.listFiles(PathUtil.countryFilter);
        for (File file : countries) {
            String country = file.getName();
            // A state-based country gets one entry for each state subfolder, named by
            // SpaceInfoUtil's space code. Any other country uses only the first subfolder name
            // returned by list, and File.list does not fix that order.
            boolean isStateBasedIndex = SpaceInfoUtil.getInstance().isBaseIndexStateBased(LayerType.ADDRESS, country);
            File doorDirectory = new File(file.getAbsolutePath() + File.separator + FOLDER_DOOR);
            if (doorDirectory.exists()) {
                // A door folder marks the new layout. From here on, street keys for this country
                // and every later one carry the STREET. prefix, but street entries of countries
                // scanned before this point keep the bare form.
                isNewStructure = true;
                if (isStateBasedIndex) {
                    for (String state : doorDirectory.list(DirectoryFileFilter.INSTANCE)) {
                        SearchLogger.debug("door index, country:" + country + ", state:" + state + ", spaceCode:" + SpaceInfoUtil.getInstance().getSpaceCode(country, state));
                        spaceMap.put(FOLDER_DOOR.toUpperCase(Locale.ROOT) + "." + SpaceInfoUtil.getInstance().getSpaceCode(country, state), FilenameUtils.concat(doorDirectory.getAbsolutePath(), state));
                    }
                } else {
                    String cityDirectory = doorDirectory.list(DirectoryFileFilter.INSTANCE)[0];
                    // For example, country "xx" with city folder "c1" gives the key DOOR.XX_C1.
                    spaceMap.put((FOLDER_DOOR.toUpperCase(Locale.ROOT) + "." + country + "_" + cityDirectory).toUpperCase(Locale.ROOT), FilenameUtils.concat(doorDirectory.getAbsolutePath(), cityDirectory));
                }
            }
            File streetDirectory = new File(file.getAbsolutePath() + File.separator + FOLDER_STREET);
            if (streetDirectory.exists()) {
                if (isStateBasedIndex) {
                    for (String state : streetDirectory.list(DirectoryFileFilter.INSTANCE)) {
                        SearchLogger.debug("street index, country:" + country + ", state:" + state + ", spaceCode:" + SpaceInfoUtil.getInstance().getSpaceCode(country, state));
                        if (isNewStructure) {
                            spaceMap.put(FOLDER_STREET.toUpperCase(Locale.ROOT) + "." + SpaceInfoUtil.getInstance().getSpaceCode(country, state), FilenameUtils.concat(streetDirectory.getAbsolutePath(), state));
                        } else {
                            spaceMap.put(SpaceInfoUtil.getInstance().getSpaceCode(country, state), FilenameUtils.concat(streetDirectory.getAbsolutePath(), state));
                        }
                    }
                } else {
                    String cityDirectory = streetDirectory.list(DirectoryFileFilter.INSTANCE)[0];
                    if (isNewStructure) {
                        spaceMap.put((FOLDER_STREET.toUpperCase(Locale.ROOT) + "." + country + "_" + cityDirectory).toUpperCase(Locale.ROOT), FilenameUtils.concat(streetDirectory.getAbsolutePath(), cityDirectory));
                    } else {
                        // In the old layout the same folders give the bare key XX_C1.
                        spaceMap.put((country + "_" + cityDirectory).toUpperCase(Locale.ROOT), FilenameUtils.concat(streetDirectory.getAbsolutePath(), cityDirectory));
                    }
                }
            }
        }

        if (SpaceInfoUtil.getInstance().isIBCEnable() && !isNewStructure) {
            scanAddressAdditionalCountries(spaceMap, new File(root.getParent(), FOLDER_ADDITIONAL_COUNTRY).getAbsoluteFile());
        }
        return spaceMap;
    }

    /**
     * When additional_country/poi exists, it redirects the region entry to the meta subfolder of
     * the directory it already maps to. That entry is set by getPoiMap before this call.
     */
    protected void scanPOIAdditionalCountries(Map<String, String> spaceMap, File root) {
        File additionalCountriesFile = new File(root, LayerType.POI.name().toLowerCase(Locale.ROOT)).getAbsoluteFile();
        if (additionalCountriesFile.exists()) {
            String country = getRegion(LayerType.POI);
            spaceMap.put(country, new File(spaceMap.get(country), FOLDER_META).getAbsolutePath());
        }
    }

    /**
     * When additional_country/address exists, it adds each listed country's street spaces with
     * unprefixed keys, as in the old layout. It then redirects ADMIN to the meta subfolder of the
     * admin path that getAddressMap added.
     */
    protected void scanAddressAdditionalCountries(Map<String, String> spaceMap, File root) {
        File additionalCountriesFile = new File(root, LayerType.ADDRESS.name().toLowerCase(Locale.ROOT)).getAbsoluteFile();
        if (additionalCountriesFile.exists()) {
            File[] countries = additionalCountriesFile.listFiles(PathUtil.countryFilter);
            for (File file : countries) {
                String country = file.getName();

                File streetDirectory = new File(file.getAbsolutePath() + File.separator + FOLDER_STREET);
                if (SpaceInfoUtil.getInstance().isBaseIndexStateBased(LayerType.ADDRESS, country)) {
                    // Each country must have a street subfolder, because list returns null for a
                    // missing directory and the loop would throw.
                    for (String state : streetDirectory.list(DirectoryFileFilter.INSTANCE)) {
                        SearchLogger.debug("country:" + country + ", state:" + state + ", spaceCode:" + SpaceInfoUtil.getInstance().getSpaceCode(country, state));
                        spaceMap.put(SpaceInfoUtil.getInstance().getSpaceCode(country, state), FilenameUtils.concat(streetDirectory.getAbsolutePath(), state));
                    }
                } else {
                    String cityDirectory = streetDirectory.list(DirectoryFileFilter.INSTANCE)[0];
                    spaceMap.put((country + "_" + cityDirectory).toUpperCase(Locale.ROOT), FilenameUtils.concat(streetDirectory.getAbsolutePath(), cityDirectory));
                }
            }
            spaceMap.put(FOLDER_ADMIN.toUpperCase(Locale.ROOT), new File(spaceMap.get(FOLDER_ADMIN.toUpperCase(Locale.ROOT)), FOLDER_META).getAbsolutePath());
        }
    }

    protected Map<String, String> getKnowledgeMap(File root) {
        Map<String, String> spaceMap = new HashMap<>();
        // root must exist, or listFiles returns null and the loop throws. Only subfolders become
        // spaces, keyed by their upper-cased name, so plain files are skipped.
        File[] files = root.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                spaceMap.put(file.getName().toUpperCase(Locale.ROOT), file.getAbsolutePath());
            }
        }
        return spaceMap;
    }

    /**
     * Any exception from the global region lookup falls back to the meta info under the layer's
     * root base path. Either way the value is upper-cased so it matches the upper-case keys and
     * codes built from it.
     */
    private String getRegion(LayerType type) {
        try {
            return SpaceInfoUtil.getRegion().toUpperCase(Locale.ROOT);
        } catch (Exception ex) {
            return MetaInfoUtil.getInstance(getRootBasePath(type)).getRegion().toUpperCase(Locale.ROOT);
        }

    }

    static class DataContextHolder {
        /**
         * The instance is created when the holder class is first initialised, which happens on the
         * first getInstance call.
         */
        static DataContext instance = new DataContext();
    }

    public static DataContext getInstance() {
        synchronized (DataContextHolder.class) {
            // This branch runs only if the instance field has been set back to null. Otherwise the
            // eagerly created instance is returned.
            if (DataContextHolder.instance == null) {
                DataContextHolder.instance = new DataContext();
            }
        }
        return DataContextHolder.instance;
    }

    private DataContext() {
        // These assignments replace the static maps, and since only the holder calls this
        // constructor, they are set up once.
        rootBasePaths = new HashMap<>(3);
        rootDeltaPaths = new HashMap<>(3);
        contexts = new HashMap<>(3);
        transactionTags = new HashMap<>(3);
    }
}
