/*
 * Incremental update for the search layers (POI, ADDRESS, ENTITY_INSIGHTS), driven through the
 * per-layer DataContext singleton. initialise must run first: it stores the base root, the delta
 * root, the context and the transaction tag that prepare, cleanup and getTotalSpaceSize later read
 * for the same layer. prepare dispatches by layer into a fresh work_path_<millis> folder under the
 * delta root. There it copies each current index, applies delete lists and adds the change-set
 * Lucene indexes, then records every resulting folder in a map that createContext turns into the
 * new data context string. cleanup takes a JSON list of spaces, deletes folders the current
 * context no longer references and prunes empty working folders.
 */
package com.fenvovel.onboard.incremental.v4.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenvovel.commons.SearchLogger;
import com.fenvovel.onboard.incremental.ChangeSetInfo;
import com.fenvovel.onboard.incremental.DataContext;
import com.fenvovel.onboard.incremental.ErrorCode;
import com.fenvovel.onboard.incremental.IncrementalService;
import com.fenvovel.onboard.incremental.IncrementalUpdate;
import com.fenvovel.onboard.incremental.PrepareResponse;
import com.fenvovel.onboard.incremental.SpaceInfo;
import com.fenvovel.onboard.incremental.Status;
import com.fenvovel.onboard.incremental.util.PathUtil;
import com.fenvovel.onboard.incremental.util.SpaceInfoUtil;
import com.fenvovel.onboard.incremental.v3.MergedSpace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.codecs.unified.CodecUtil;
import org.apache.lucene.codecs.unified.CompressedStoredFieldCodec;
import org.apache.lucene.codecs.unified.FenvovelCodec;
import org.apache.lucene.codecs.unified.FenvovelSearchCodec;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.IOUtils;
import org.apache.lucene.util.Version;

/**
 * search incremental update implement
 * 
 */
public class SearchIncrementalUpdateImpl extends IncrementalUpdate {

    /**
     * The layer picks the prepare and cleanup branch and keys every DataContext value this
     * instance reads or writes.
     */
    public SearchIncrementalUpdateImpl(IncrementalService.LayerType layer) {
        super(layer);
    }

    /** {@inheritDoc} */

    @Override
    public Map<String, String> initialise(String rootPath, String context, String transactionTag) {
        // Passing a null delta root makes the four-argument overload fall back to using the base
        // root as the delta root.
        return initialise(rootPath, null, context, transactionTag);
    }

    /**
     * Normalises the separators of both roots, stores the roots, the context and the transaction
     * tag in DataContext for this layer, and returns the context map DataContext derives. The
     * delta root is used only when it names an existing directory; otherwise the base root also
     * serves as the delta root, so prepare creates its work_path folders beside the base data. Any
     * exception is logged and becomes a null return instead of propagating.
     */
    @Override
    public Map<String, String> initialise(String baseRootPath, String deltaRootPath, String context,
            String transactionTag) {
        try {
            baseRootPath = PathUtil.covertFileSeparator(baseRootPath);
            deltaRootPath = PathUtil.covertFileSeparator(deltaRootPath);
            DataContext.getInstance().setRootBasePath(layer, baseRootPath);
            if (deltaRootPath != null && new File(deltaRootPath).isDirectory()) {
                DataContext.getInstance().setRootDeltaPath(layer, deltaRootPath);
            } else {
                DataContext.getInstance().setRootDeltaPath(layer, baseRootPath);
            }
            DataContext.getInstance().setContext(layer, context);
            DataContext.getInstance().setTransactionTag(layer, transactionTag);
            return DataContext.getInstance().getContextMap(layer);
        } catch (Exception e) {
            SearchLogger.error(e, "initialise API failed!");
            return null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public SpaceInfo[] getSpaceInfo(String version) {
        // Space info is looked up per layer and version in DataContext, so initialise or prepare
        // must have populated it first.
        return DataContext.getInstance().getSpaceInfo(layer, version);
    }

    /**
     * Estimates the disk space an update needs: three times the summed size of the folders behind
     * every versioned space, divided by 1024 twice, truncated, raised to at least 1, plus the
     * caller's overhead.
     */
    @Override
    public long getTotalSpaceSize(String[] versions, long overhead, String context) {
        // ENTITY_INSIGHTS skips the folder scan entirely and needs only the caller's overhead.
        if (layer == IncrementalService.LayerType.ENTITY_INSIGHTS) {
            return overhead;
        }
        // The context is stored before the map is read, so the paths below come from the caller's
        // context rather than an earlier one.
        DataContext.getInstance().setContext(layer, context);
        Map<String, String> contextMap = DataContext.getInstance().getContextMap(layer);
        Map<String, SpaceInfo> spaces = new HashMap<>();
        // Spaces are keyed by space code, so a code that appears under several versions keeps the
        // info from the last version in the array and is counted once.
        for (String version : versions) {
            for (SpaceInfo spaceInfo : getSpaceInfo(version)) {
                spaces.put(spaceInfo.getSpaceCode(), spaceInfo);
            }
        }
        long totalSize = 0;
        Set<String> pathes = new HashSet<>();
        for (SpaceInfo spaceInfo : spaces.values()) {
            // Spaces without a version have no data folder to measure and add nothing.
            if (spaceInfo.getVersion() != null) {
                String path = contextMap.get(spaceInfo.getSpaceCode());
                // Every space code containing ADMIN is measured at the single ADMIN context path,
                // so all admin spaces share one folder.
                if (spaceInfo.getSpaceCode().contains("admin".toUpperCase(Locale.ROOT))) {
                    path = contextMap.get("admin".toUpperCase(Locale.ROOT));
                }
                // The set deduplicates paths, so a folder shared by several spaces, such as the
                // admin folder, is summed only once.
                if (pathes.add(path)) {
                    File folder = new File(path);
                    long size = getFolderSize(folder);
                    totalSize += size;
                }
            }
        }
        // Worked example: folders summing to 10,485,760 give 10,485,760 × 3 / 1024 / 1024 = 30,
        // and the cast truncates any fraction.
        long diffSize = (long) (totalSize * 3.0 / 1024.0 / 1024.0);
        // The floor of 1 keeps the estimate positive even when the folders are empty or smaller
        // than the divisor.
        diffSize = diffSize < 1 ? 1 : diffSize;
        // The overhead is added after the floor, so a result of 1 plus an overhead of 5 returns 6.
        diffSize = diffSize + overhead;
        return diffSize;
    }

    /**
     * Turns off IndexWriter assertions, checks the change sets with detectZipFile, stores the
     * context, then dispatches to the prepare method for this layer.
     */
    @Override
    public PrepareResponse prepare(ChangeSetInfo[] changeSets, String context) {
        turnoffAssertion();
        try {
            // An IOException from detectZipFile ends prepare with S_IO_ERROR and the exception
            // message, before the context is changed.
            detectZipFile(changeSets);
        } catch (IOException e) {
            PrepareResponse response = new PrepareResponse();
            response.setStatus(new com.fenvovel.onboard.incremental.Status(ErrorCode.S_IO_ERROR, e.getMessage()));
            return response;
        }
        // The context must be set before dispatch because each layer's prepare reads its current
        // index paths through getContextMap(layer).
        DataContext.getInstance().setContext(layer, context);
        switch (layer) {
        case POI:
            return preparePoi(changeSets);
        case ADDRESS:
            return prepareAddress(changeSets);
        case ENTITY_INSIGHTS:
            return prepareKnowledge(changeSets);

        // Any other layer value returns S_UNKNOWN_ERROR, carrying the layer name in the message.
        default:
            String errorMsg = "Unknown Layer Name[" + layer + "]";
            return new PrepareResponse(new Status(ErrorCode.S_UNKNOWN_ERROR, null), errorMsg);
        }
    }

    /**
     * Written by each successful layer prepare with the string from createContext, the same value
     * that goes into the response's data context.
     */
    private String currContext;

    /**
     * Asks the loader of IndexWriter to run that class with assertions disabled; the call applies
     * to the IndexWriter class name only.
     */
    void turnoffAssertion() {
        IndexWriter.class.getClassLoader().setClassAssertionStatus(IndexWriter.class.getName(), false);
    }

    /**
     * Expects params shaped as {"space":[{"space_name","path","version"}, ...]}, with each path
     * relative to the delta root. The entry named WORK_PATH selects the working folder to prune;
     * every other entry's folder is deleted unless the current context still references it. Any
     * Throwable, including malformed JSON or a missing key, is logged and reported as
     * S_UNKNOWN_ERROR.
     */
    @Override
    public Status cleanup(String params) {
        Status status = null;
        try {
            // get the current context.
            Map<String, String> unusedItems = new HashMap<String, String>();
            Map<String, String> currContextMap = DataContext.getInstance().getContextMap(layer);
            // Without a current context, no space can be proven in use, so nothing is deleted and
            // S_INVALID_DATA_CONTEXT is returned.
            if (currContextMap == null || currContextMap.size() == 0) {
                return new Status(ErrorCode.S_INVALID_DATA_CONTEXT, "the current context is not available!");
            }
            // list all items in the param and check if they are in the current context.
            // if it's not, remove it
            String baseRootPath = DataContext.getInstance().getRootDeltaPath(layer);
            // Every path in params must resolve strictly inside this folder, the delta root,
            // before it can be deleted.
            File baseFolder = new File(baseRootPath + File.separator);
            JsonParser parser = new JsonParser();
            // A parse failure or a missing "space" array throws here and is turned into the
            // Cleanup Failed status by the catch below.
            JsonObject paramsObj = parser.parse(params).getAsJsonObject();
            JsonArray paramsArray = paramsObj.getAsJsonObject().getAsJsonArray("space");
            File rootFolder = null;
            for (Iterator<JsonElement> iterator = paramsArray.iterator(); iterator.hasNext();) {
                JsonElement json = iterator.next();
                JsonObject jsonObject = json.getAsJsonObject();
                String space_name = jsonObject.get("space_name").getAsString();
                // Paths are joined textually, so "work_path_1/poi/static" becomes
                // <deltaRoot>/work_path_1/poi/static, the same absolute form prepare puts into the
                // context.
                String path = baseRootPath + File.separator + jsonObject.get("path").getAsString();
                // Entries that escape the delta root, or name the root itself, are logged and
                // skipped, so they are neither deleted nor used as the working folder.
                if (!isWithinFolder(baseFolder, new File(path))) {
                    SearchLogger.warn("space_name:" + space_name + ", path:" + path + " is outside the root path, skipped.");
                    continue;
                }
                // WORK_PATH only records the folder for the layer-specific pruning below; if
                // several WORK_PATH entries appear, the last one wins.
                if (space_name.equals("WORK_PATH")) {
                    rootFolder = new File(path);
                } else {
                    // The version key is read only for non-WORK_PATH entries; a missing key throws
                    // and fails the whole cleanup.
                    String version = jsonObject.get("version").getAsString();
                    // An entry is kept when the context knows the space name and either its
                    // version is empty, as with the alias entries prepare writes, or the context
                    // maps the name to exactly this resolved path.
                    if (currContextMap.containsKey(space_name) && (version == null || version.length() == 0
                            || currContextMap.get(space_name).equals(path))) {
                        continue;
                    }
                    SearchLogger.debug("space_name:" + space_name + ", path:" + path + " is unused, can be cleaned.");
                    // Unused folders are collected first and deleted after the loop; a space name
                    // listed twice keeps only its last path.
                    unusedItems.put(space_name, path);
                }
            }
            // Deletion happens only after the whole params array has parsed without error, so a
            // malformed later entry leaves every folder in place.
            for (String item : unusedItems.keySet()) {
                String name = unusedItems.get(item);
                FileUtils.deleteDirectory(new File(name));
            }

            // Pruning of empty folders inside the WORK_PATH folder differs per layer, following
            // the folder layout each prepare method creates.
            switch (layer) {
            case POI:
                // clean the rootFolder group items.
                if (rootFolder != null) {
                    // Trace: if poi/volatile and poi/static both exist and are empty, both are
                    // deleted, poi is then empty, and the whole working folder is removed.
                    File dynamicFolder = new File(rootFolder, "poi" + File.separator + "volatile");
                    if (dynamicFolder.exists() && dynamicFolder.listFiles().length == 0) {
                        SearchLogger.debug(
                                "the incremental working path:" + dynamicFolder.getAbsolutePath() + " is empty, can be cleaned.");
                        FileUtils.deleteDirectory(dynamicFolder);
                    }
                    File staticFolder = new File(rootFolder, "poi" + File.separator + "static");
                    if (staticFolder.exists() && staticFolder.listFiles().length == 0) {
                        SearchLogger.debug(
                                "the incremental working path:" + staticFolder.getAbsolutePath() + " is empty, can be cleaned.");
                        FileUtils.deleteDirectory(staticFolder);
                    }
                    File poiFolder = new File(rootFolder, "poi");
                    // A missing poi folder also counts as empty, so a working folder without POI
                    // data is removed as well.
                    if (!poiFolder.exists() || poiFolder.listFiles().length == 0) {
                        SearchLogger.debug(
                                "the incremental working path:" + rootFolder.getAbsolutePath() + " is empty, can be cleaned.");
                        FileUtils.deleteDirectory(rootFolder);
                    }

                }
                break;
            case ADDRESS:
                // A country folder under address is removed when its street folder, or its door
                // folder, exists and is empty.
                if (rootFolder != null) {
                    File addressFolder = new File(rootFolder, "address");
                    for (File countryFile : addressFolder.listFiles()) {
                        File streetFolder = new File(countryFile, "street");
                        if (streetFolder.exists() && streetFolder.listFiles().length == 0) {
                            SearchLogger.debug(
                                    "the incremental working path:" + countryFile.getAbsolutePath() + " is empty, can be cleaned.");
                            FileUtils.deleteDirectory(countryFile);
                        }
                        // If the street check has already deleted the country folder, the door
                        // folder no longer exists and this check does nothing.
                        File doorFolder = new File(countryFile, "door");
                        if (doorFolder.exists() && doorFolder.listFiles().length == 0) {
                            SearchLogger.debug(
                                    "the incremental working path:" + countryFile.getAbsolutePath() + " is empty, can be cleaned.");
                            FileUtils.deleteDirectory(countryFile);
                        }
                    }
                    // Once no country folders remain under address, the whole working folder is
                    // removed.
                    if (addressFolder.listFiles().length == 0) {
                        SearchLogger.debug(
                                "the incremental working path:" + rootFolder.getAbsolutePath() + " is empty, can be cleaned.");
                        FileUtils.deleteDirectory(rootFolder);
                    }
                }
                break;
            case ENTITY_INSIGHTS:
                if (rootFolder != null) {
                    // ENTITY_INSIGHTS has one level of folders: each empty child of the working
                    // folder is deleted, then the working folder itself if nothing remains.
                    for (File countryFile : rootFolder.listFiles()) {
                        if (countryFile.listFiles().length == 0) {
                            SearchLogger.debug(
                                    "the incremental working path:" + countryFile.getAbsolutePath() + " is empty, can be cleaned.");
                            FileUtils.deleteDirectory(countryFile);
                        }
                    }
                    if (rootFolder.listFiles().length == 0) {
                        SearchLogger.debug(
                                "the incremental working path:" + rootFolder.getAbsolutePath() + " is empty, can be cleaned.");
                        FileUtils.deleteDirectory(rootFolder);
                    }
                }
                break;
            default:
                break;
            }

            status = new Status(ErrorCode.S_OK, "Cleanup Success!");
        } catch (Throwable e) {
            SearchLogger.error(e, e.getMessage());
            status = new Status(ErrorCode.S_UNKNOWN_ERROR, "Cleanup Failed!");
        }
        return status;
    }

    /**
     * Canonicalising resolves "..", "." and symbolic links first. With base /data, /data/x/..
     * resolves to /data and is rejected as the base itself, /data/../etc resolves to /etc and is
     * rejected, and /data/x is accepted.
     */
    private static boolean isWithinFolder(File baseFolder, File file) throws IOException {
        Path basePath = baseFolder.getCanonicalFile().toPath();
        Path filePath = file.getCanonicalFile().toPath();
        return !filePath.equals(basePath) && filePath.startsWith(basePath);
    }

    /**
     * prepare for poi
     * 
     * @param changeSets the change sets obtained from the repository
     * @return preparation response.
     */
    @SuppressWarnings("unused")
    protected PrepareResponse preparePoi(ChangeSetInfo[] changeSets) {

        // Groups valid change sets by target folder work_path/poi/<featureType>. For each group it
        // merges the deltas into a temporary index, replaces the target with a copy of the current
        // index, applies the delete lists, adds the merged delta and records response entries. A
        // WORK_PATH entry is added at the end and the map becomes the new context string.
        PrepareResponse response = new PrepareResponse();
        String baseRootPath = DataContext.getInstance().getRootBasePath(layer);
        SearchLogger.debug("rootBasePath:" + baseRootPath);
        String deltaRootPath = DataContext.getInstance().getRootDeltaPath(layer);
        SearchLogger.debug("rootDeltaPath:" + deltaRootPath);
        Map<String, String> currPath = DataContext.getInstance().getContextMap(layer);
        SearchLogger.debug("currPath:" + currPath);
        try {
            SearchLogger.info("[PREPARE] - start prepare");
            // The millisecond timestamp gives each prepare call its own working tree, so the
            // current indexes are copied rather than changed in place.
            File workPathFile = new File(deltaRootPath, "work_path_" + Calendar.getInstance().getTimeInMillis());
            Map reponseMap = new HashMap();
            // The same map object is handed to DataContext before it is filled; the entries are
            // added to it in place afterwards.
            DataContext.getInstance().setContextJSONArray(layer, reponseMap);
            // key is path, value is MergedSpace
            Map<String, MergedSpace> mergedDeltaMap = new HashMap<String, MergedSpace>();

            // merge the same index path with the same type, e.g. poi-na
            // and poi-na-static/offline.
            for (ChangeSetInfo changeSetInfo : changeSets) {
                // Invalid change sets are only logged and contribute nothing to the merge or the
                // response.
                if (changeSetInfo.isValid()) {
                    String spaceName = changeSetInfo.getSpaceName();
                    String featureType = "";
                    SpaceInfo spaceInfo = null;
                    String deltaPath = null;
                    // A dotted name such as "static.XY" gives feature type "static", looks up
                    // space code XY, and finds its current index under the context key
                    // "static.<region of XY>". Only the first two dot-separated parts are used.
                    if (spaceName.contains(".")) {
                        String[] tStr = spaceName.split("\\.");
                        featureType = tStr[0];
                        spaceInfo = SpaceInfoUtil.getInstance().getSpaceInfoWithSpaceCode(tStr[1]);
                        String contextKey = featureType + "." + spaceInfo.getRegion().name();
                        deltaPath = currPath.get(contextKey);
                    } else {
                        // An undotted name keeps the empty feature type and finds its current
                        // index under the bare region name.
                        spaceInfo = SpaceInfoUtil.getInstance().getSpaceInfoWithSpaceCode(spaceName);
                        deltaPath = currPath.get(spaceInfo.getRegion().name());
                    }
                    SearchLogger.debug("  processing changset[" + changeSetInfo.getSpaceName() + "," + deltaPath + "]...");
                    // parent folder of delta index
                    File mapKey = new File(workPathFile,
                            layer.name().toLowerCase(Locale.ROOT) + File.separator + featureType.toLowerCase(Locale.ROOT));
                    // With an empty feature type the key collapses to work_path/poi itself, so all
                    // undotted spaces share one group. The current index path comes from the first
                    // change set seen for each key.
                    MergedSpace current = mergedDeltaMap.get(mapKey.getAbsolutePath());
                    if (current == null) {
                        current = new MergedSpace();
                        // Later change sets in the same group add their deltas, data files and
                        // spaces but do not change the current index path.
                        current.setCurrentIndexPath(deltaPath);
                    }
                    // add delta path.
                    current.addDeltaIndexPath(changeSetInfo.getParentPath());
                    // add index file set.
                    current.addDeltaIndexFiles(changeSetInfo.getDataFilePaths());
                    // add space info.
                    current.addSpaces(new SpaceInfo(changeSetInfo.getSpaceName(), changeSetInfo.getVersion()));
                    mergedDeltaMap.put(mapKey.getAbsolutePath(), current);
                } else {
                    SearchLogger.warn(
                            "  the change set info is not avalible for space [" + changeSetInfo.getSpaceName() + "].");
                }
            }

            // the folder that all changeset names
            File incrementalFolder = new File(workPathFile, "incremental");

            // begin to process the merged space
            for (String mapKey : mergedDeltaMap.keySet()) {
                SearchLogger.debug("  BEGIN ingest incremental data at path[" + mapKey + "]");
                MergedSpace current = mergedDeltaMap.get(mapKey);
                // The temporary delta index is named after the key's last segment, e.g.
                // incremental/static, or incremental/poi for the undotted group.
                File incrementalFolderfile = new File(incrementalFolder, new File(mapKey).getName());

                SearchLogger.debug("    merging delta index [" + current + "]...");

                // call AddIndexes for local update for the delta indexes into the delta folder.
                mergeDelta(incrementalFolderfile, current);

                // Each space in the group gets three kinds of entries: its own code with version,
                // its region alias from getRegion with an empty version, and, for a dotted region
                // a.b, an alias b pointing at the parent folder.
                for (SpaceInfo element : current) {
                    // the change set info.
                    Map<String, Object> spaceTemp = new LinkedHashMap<String, Object>(3);
                    spaceTemp.put("space_name", element.getSpaceCode());
                    spaceTemp.put("path", mapKey);
                    spaceTemp.put("version", element.getVersion());
                    reponseMap.put(element.getSpaceCode(), spaceTemp);

                    // add alias for country.
                    String region = getRegion(element.getSpaceCode());
                    // Alias entries carry an empty version, which cleanup treats as always in use
                    // when the context knows the name.
                    Map<String, Object> spaceTemp1 = new LinkedHashMap<String, Object>(3);
                    spaceTemp1.put("space_name", region);
                    spaceTemp1.put("path", mapKey);
                    spaceTemp1.put("version", "");
                    reponseMap.put(region, spaceTemp1);

                    // additional alias for the region name after the '.'
                    if (region.contains(".")) {
                        // With region "static.XY" this adds alias "XY" at the parent folder
                        // work_path/poi, not at work_path/poi/static.
                        String regionName = region.split("\\.")[1];
                        Map<String, Object> spaceTemp2 = new LinkedHashMap<String, Object>(3);
                        spaceTemp2.put("space_name", regionName);
                        spaceTemp2.put("path", new File(mapKey).getParent());
                        spaceTemp2.put("version", "");
                        reponseMap.put(regionName, spaceTemp2);
                    }
                }

                // The target folder is emptied first so the copy below starts from nothing; with
                // no current index path, the writer later creates a fresh empty index there.
                FileUtils.deleteDirectory(new File(mapKey));

                if (current.getCurrentIndexPath() != null) {
                    FileUtils.copyDirectory(new File(current.getCurrentIndexPath()), new File(mapKey), PathUtil.fileFilter);
                }
                String codecVer = null;
                Directory indexDirectory = FSDirectory.open(new File(mapKey));
                // The folder exists only if the copy above created it, so the relative path and
                // the stored codec version exist only for indexes carried over from the current
                // context.
                if (new File(mapKey).exists()) {
                    // The relative path strips the work folder and its separator, e.g.
                    // <work>/poi/static gives "poi/static".
                    writeRelativeIndexPath(new File(mapKey), mapKey.substring(workPathFile.getAbsolutePath().length() + 1));
                    codecVer = CodecUtil.retrieveCodecVer(FenvovelSearchCodec.class, indexDirectory, false);
                }

                SearchLogger.debug(
                        "    merging working index[" + mapKey + "] with delta index[" + incrementalFolderfile + "]...");

                // delete the doc delete file.
                IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_45, new KeywordAnalyzer());
                // Reusing the codec version stored in the copied index keeps the writer format
                // compatible with it; a fresh index uses the default codec.
                if (codecVer != null) {
                    FenvovelSearchCodec codec = new FenvovelSearchCodec(FenvovelCodec.CodecVer.valueOf(codecVer));
                    config.setCodec(codec);
                } else {
                    FenvovelSearchCodec codec = new FenvovelSearchCodec();
                    config.setCodec(codec);
                }
                // If opening the writer fails, the finally block below is not reached, and
                // indexDirectory stays open until the outer catch reports the failure.
                IndexWriter writer = new IndexWriter(indexDirectory, config);
                Directory deltaDirectory = null;
                try {
                // Deletes are applied and committed before addIndexes, so they remove only
                // documents of the copied index and never the incoming delta documents.
                deleteIndex(writer, current.getMergedIncrementalDeleteFileList());

                // merge the delta to local index.
                deltaDirectory = FSDirectory.open(incrementalFolderfile);
                // merge the user data of both indexes.
                Map<String, String> userData = CodecUtil.getUserData(indexDirectory);
                // User data of the delta is applied second, so it overrides the copied index's
                // values for any shared key.
                userData.putAll(CodecUtil.getUserData(deltaDirectory));
                writer.setCommitData(userData);
                writer.addIndexes(deltaDirectory);
                writer.commit();
                writer.close();
                // Clearing the writer after a clean close means the finally block rolls back only
                // when a step above threw.
                writer = null;
                } finally {
                    if (writer != null) {
                        writer.rollback();
                    }
                    IOUtils.closeWhileHandlingException(deltaDirectory, indexDirectory);
                }
                // Each group's temporary delta is deleted once merged; the parent incremental
                // folder is deleted after all groups.
                FileUtils.deleteDirectory(incrementalFolderfile);
                SearchLogger.debug("  END ingest incremental data at path[" + mapKey + "]");
            }
            SearchLogger.info("[PREPARE] - end prepare");
            FileUtils.deleteDirectory(incrementalFolder);
            response.setStatus(new Status(ErrorCode.S_OK, "Prepare Success"));
            Map<String, Object> spaceTemp = new LinkedHashMap<String, Object>(3);
            // The WORK_PATH entry records the new working tree, which cleanup later receives as
            // the folder to prune.
            spaceTemp.put("space_name", "WORK_PATH");
            spaceTemp.put("path", workPathFile.getAbsolutePath());
            spaceTemp.put("version", "");
            reponseMap.put("WORK_PATH", spaceTemp);
            currContext = createContext(reponseMap);
            response.setDataContext(currContext);
        } catch (Throwable e) {
            SearchLogger.error(e, e.getMessage());
            response.setStatus(new Status(ErrorCode.S_UNKNOWN_ERROR, "Prepare Failed"));
        }

        return response;
    }

    /**
     * write the index base folder to the index user data.
     * 
     * @param rootDeltaFile the index folder
     * @param relativePath the index path relative to the work path
     */
    private void writeRelativeIndexPath(File rootDeltaFile, String relativePath) {
        // Records RELATIVE_PATH in the index's latest commit user data when it is absent. The
        // commit goes through a codec configured with the index path and the base-root folder
        // matching the relative path's parent, e.g. "poi/static" under base /base gives /base/poi.
        // An IOException is logged and rethrown as IllegalStateException, which makes prepare
        // fail.
        Directory indexDirectory = null;
        IndexWriter indexWriter = null;
        String indexPath = null;
        try {
            indexDirectory = FSDirectory.open(rootDeltaFile);
            SegmentInfos segments = new SegmentInfos();
            segments.read(indexDirectory);

            Map<String, String> userData = segments.getUserData();
            // An index that already carries RELATIVE_PATH is left untouched, so repeated prepares
            // do not rewrite it.
            if (userData != null && userData.get("RELATIVE_PATH") == null) {
                userData.put("RELATIVE_PATH", relativePath);
                indexPath = ((FSDirectory) indexDirectory).getDirectory().getAbsolutePath();
                // The commit happens only when the absolute index path really ends with the
                // relative path; otherwise the added key is discarded.
                if (indexPath.endsWith(relativePath)) {
                    IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_45, new KeywordAnalyzer());
                    String relativeBasePath = new File(relativePath).getParent();
                    // A single-segment relative path such as "poi" has no parent, so the codec is
                    // pointed at the base root itself.
                    if (relativeBasePath == null) {
                        relativeBasePath = "";
                    }
                    String delegateFolder = DataContext.getInstance().getRootBasePath(layer);
                    FenvovelSearchCodec codec = new FenvovelSearchCodec();
                    codec.config(indexPath, new File(delegateFolder, relativeBasePath).getAbsolutePath());

                    config.setCodec(codec);
                    indexWriter = new IndexWriter(indexDirectory, config);
                    indexWriter.setCommitData(userData);

                    indexWriter.commit();
                }
            }
        } catch (IOException e) {
            // The error is logged and rethrown, so prepare fails.
            SearchLogger.error(e, "write the index base path failed." + e.getMessage());
            throw new IllegalStateException("write the index base path failed.", e);
        } finally {
            // deconfig runs only if the path was computed, which covers every case where
            // codec.config may have been called.
            if (indexPath != null) {
                FenvovelSearchCodec.deconfig(indexPath);
            }
            // Close failures are swallowed so they cannot mask the result of the write above.
            try {
                if (indexWriter != null) {
                    indexWriter.close();
                }
                if (indexDirectory != null) {
                    indexDirectory.close();
                }
            } catch (IOException e) {
            }
        }

    }

    /**
     * write the index base folder to the index user data.
     * 
     * @param rootDeltaFile the index folder
     * @param baseIndexFile the base index folder
     */
    private void writeBaseIndexPath(File rootDeltaFile, File baseIndexFile) {
        // Same flow as writeRelativeIndexPath, but it stores the absolute base index path as
        // RELATIVE_PATH and configures the codec with that base folder directly. A missing base
        // folder writes nothing, and an IOException is only logged, so callers carry on.
        Directory indexDirectory = null;
        IndexWriter indexWriter = null;
        try {
            indexDirectory = FSDirectory.open(rootDeltaFile);
            SegmentInfos segments = new SegmentInfos();
            segments.read(indexDirectory);

            Map<String, String> userData = segments.getUserData();
            if (userData != null && userData.get("RELATIVE_PATH") == null) {
                if (baseIndexFile.exists()) {
                    userData.put("RELATIVE_PATH", baseIndexFile.getAbsolutePath());
                    IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_45, new KeywordAnalyzer());

                    FenvovelSearchCodec codec = new FenvovelSearchCodec();
                    codec.config(rootDeltaFile.getAbsolutePath(), baseIndexFile.getAbsolutePath());

                    config.setCodec(codec);
                    indexWriter = new IndexWriter(indexDirectory, config);
                    indexWriter.setCommitData(userData);

                    indexWriter.commit();
                }
            }
        } catch (IOException e) {
            SearchLogger.error(e, "write the index base path failed." + e.getMessage());
        } finally {
            // deconfig is called for the index path whenever a folder was given, even if the codec
            // was never configured.
            if (rootDeltaFile != null) {
                FenvovelSearchCodec.deconfig(rootDeltaFile.getAbsolutePath());
            }
            try {
                if (indexWriter != null) {
                    indexWriter.close();
                }
                if (indexDirectory != null) {
                    indexDirectory.close();
                }
            } catch (IOException e) {
            }
        }

    }

    /**
     * remove the index based on the index deleted file list.
     * 
     * @param writer the index writer
     * @param indexFileList the index file entry
     * @throws IOException the exception for index deleting.
     */
    private void deleteIndex(IndexWriter writer, Set<File> indexFileList) throws IOException {
        // delete the doc delete file.
        SearchLogger.debug("deleting entity ...");
        // Each existing file is read line by line; missing files are skipped and a read error is
        // logged before continuing with the next file.
        for (File deleteFile : indexFileList) {
            if (deleteFile.exists()) {
                BufferedReader deleteReader = null;
                try {
                    deleteReader = new BufferedReader(new FileReader(deleteFile));
                    while (deleteReader.ready()) {
                        String deleteLuceneIDs = deleteReader.readLine();
                        if (StringUtils.isNotEmpty(deleteLuceneIDs)) {
                            // Only the first pipe-separated field is used: a line "123|a|b"
                            // deletes every document whose getLuceneID() field equals "123", and a
                            // line starting with "|" is skipped.
                            String[] lucenIDs = deleteLuceneIDs.split("\\|");
                            String deletedlucenID = lucenIDs[0];
                            if (StringUtils.isEmpty(deletedlucenID)) {
                                continue;
                            }
                            // delete lucence id
                            writer.deleteDocuments(new Term(getLuceneID(), deletedlucenID));
                        }
                    }
                } catch (IOException e) {
                    SearchLogger.error(e, "Error, delete index failed with file [" + deleteFile.getAbsolutePath() + "]!");
                } finally {
                    try {
                        if (deleteReader != null) {
                            deleteReader.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }
        }
        // The commit makes the deletes durable before the caller adds new segments.
        writer.commit();

    }

    /**
     * prepare for the address incremental update.
     * 
     * @return
     */
    @SuppressWarnings("unused")
    protected PrepareResponse prepareAddress(ChangeSetInfo[] changeSets) {

        // Same pipeline as the POI prepare, but the target folder comes from
        // getRelativeAddressIndexPath, and only one response entry per space is written. When the
        // country's base index is not state-based, an extra entry names the country-level index.
        PrepareResponse response = new PrepareResponse();
        String baseRootPath = DataContext.getInstance().getRootBasePath(layer);
        SearchLogger.debug("rootBasePath:" + baseRootPath);
        String deltaRootPath = DataContext.getInstance().getRootDeltaPath(layer);
        SearchLogger.debug("rootDeltaPath:" + deltaRootPath);
        Map<String, String> currPath = DataContext.getInstance().getContextMap(layer);
        SearchLogger.debug("currPath:" + currPath);
        try {
            SearchLogger.info("[PREPARE] - start prepare");

            File workPathFile = new File(deltaRootPath, "work_path_" + Calendar.getInstance().getTimeInMillis());

            Map reponseMap = new HashMap();
            DataContext.getInstance().setContextJSONArray(layer, reponseMap);

            // key is path, value is MergedSpace
            Map<String, MergedSpace> mergedDeltaMap = new HashMap<String, MergedSpace>();

            // merge the same index path with the same type, e.g. poi-na and
            // poi-na-static/offline.
            for (ChangeSetInfo changeSetInfo : changeSets) {
                if (changeSetInfo.isValid()) {
                    // A name like "XY_admin" splits into two parts; any case of "admin" in the
                    // second part routes it to the shared "admin" context key and folder.
                    String[] spaceNames = changeSetInfo.getSpaceName().split("_");
                    // e.g. US_admin --> admin
                    String spaceName = changeSetInfo.getSpaceName();
                    String deltaPath = null;
                    SpaceInfo spaceInfo;
                    if (spaceNames.length > 1 && spaceNames[1].equalsIgnoreCase("admin")) {
                        spaceName = spaceNames[1];
                        deltaPath = currPath.get(spaceName);
                    } else {
                        // For dotted names this first lookup is replaced below by the lookup of
                        // the part after the dot.
                        spaceInfo = SpaceInfoUtil.getInstance().getSpaceInfoWithSpaceCode(spaceName);
                        String featureName = "";
                        if (spaceName.contains(".")) {
                            featureName = spaceName.split("\\.")[0];
                            spaceInfo = SpaceInfoUtil.getInstance().getSpaceInfoWithSpaceCode(spaceName.split("\\.")[1]);
                        }
                        String country = spaceInfo.getCountryCode();
                        // State-based countries keep one index per state, found under the space
                        // name itself; other countries share one country-level index.
                        if (SpaceInfoUtil.getInstance().isBaseIndexStateBased(IncrementalService.LayerType.ADDRESS,
                                country)) {
                            deltaPath = currPath.get(spaceName);
                        } else {
                            // For country XY the country-level key is "XY_XY", or "door.XY_XY"
                            // when the name had feature prefix "door".
                            String baseName = (country + "_" + country).toUpperCase(Locale.ROOT);
                            if (featureName != null && featureName.length() != 0) {
                                baseName = featureName + "." + baseName;
                            }
                            // The country-level entry points at the same folder as the change set,
                            // with an empty version, so cleanup keeps it while the context knows
                            // it.
                            Map<String, Object> spaceTemp = new LinkedHashMap<String, Object>(3);
                            spaceTemp.put("space_name", baseName);
                            // generate the parent folder of the index.
                            File outPath = new File(workPathFile, layer.name().toLowerCase(Locale.ROOT) + File.separator
                                    + getRelativeAddressIndexPath(spaceName));
                            spaceTemp.put("path", outPath.getAbsolutePath());
                            spaceTemp.put("version", "");
                            reponseMap.put(baseName, spaceTemp);
                            deltaPath = currPath.get(baseName);
                        }
                    }
                    SearchLogger.debug("  processing changset for street [" + spaceName + "," + deltaPath + "]...");
                    // parent folder of delta index
                    File mapKey = new File(workPathFile, layer.name().toLowerCase(Locale.ROOT) + File.separator
                            + getRelativeAddressIndexPath(spaceName));
                    // Change sets of several states of a non-state-based country map to one folder
                    // and are merged together; the first one fixes the current index path.
                    MergedSpace current = mergedDeltaMap.get(mapKey.getAbsolutePath());
                    if (current == null) {
                        current = new MergedSpace();
                        current.setCurrentIndexPath(deltaPath);
                    }
                    // add delta path.
                    current.addDeltaIndexPath(changeSetInfo.getParentPath());
                    // add index file set.
                    current.addDeltaIndexFiles(changeSetInfo.getDataFilePaths());
                    // add space info.
                    current.addSpaces(new SpaceInfo(spaceName, changeSetInfo.getVersion()));
                    mergedDeltaMap.put(mapKey.getAbsolutePath(), current);
                } else {
                    SearchLogger.warn(
                            "  the change set info is not avalible for space [" + changeSetInfo.getSpaceName() + "].");
                }
            }

            // the folder that all changeset names
            File incrementalFolder = new File(workPathFile, "incremental");

            // begin to process the merged space
            for (String mapKey : mergedDeltaMap.keySet()) {
                SearchLogger.debug("  BEGIN ingest incremental data at path[" + mapKey + "]");
                MergedSpace current = mergedDeltaMap.get(mapKey);
                File incrementalFolderfile = new File(incrementalFolder, new File(mapKey).getName());
                SearchLogger.debug("    merging delta index [" + current + "]...");
                // call AddIndexes for local update for the delta indexes into the delta folder.
                mergeDelta(incrementalFolderfile, current);

                // Each space code in the group is recorded with the group folder and its
                // change-set version.
                for (SpaceInfo element : current) {
                    // the change set info.
                    Map<String, Object> spaceTemp = new LinkedHashMap<String, Object>(3);
                    spaceTemp.put("space_name", element.getSpaceCode());
                    spaceTemp.put("path", mapKey);
                    spaceTemp.put("version", element.getVersion());
                    reponseMap.put(element.getSpaceCode(), spaceTemp);
                }

                FileUtils.deleteDirectory(new File(mapKey));

                if (current.getCurrentIndexPath() != null) {
                    FileUtils.copyDirectory(new File(current.getCurrentIndexPath()), new File(mapKey), PathUtil.fileFilter);
                }
                String codecVer = null;
                Directory indexDirectory = FSDirectory.open(new File(mapKey));
                // The copied folder exists only when a current index was found in the context.
                if (new File(mapKey).exists()) {
                    writeRelativeIndexPath(new File(mapKey), mapKey.substring(workPathFile.getAbsolutePath().length() + 1));
                    codecVer = CodecUtil.retrieveCodecVer(FenvovelSearchCodec.class, indexDirectory, false);
                }

                SearchLogger.debug(
                        "    merging working index[" + mapKey + "] with delta index[" + incrementalFolderfile + "]...");

                // delete the doc delete file.
                IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_45, new KeywordAnalyzer());
                if (codecVer != null) {
                    FenvovelSearchCodec codec = new FenvovelSearchCodec(FenvovelCodec.CodecVer.valueOf(codecVer));
                    config.setCodec(codec);
                } else {
                    FenvovelSearchCodec codec = new FenvovelSearchCodec();
                    config.setCodec(codec);
                }
                IndexWriter writer = new IndexWriter(indexDirectory, config);
                Directory deltaDirectory = null;
                try {
                // Deletes are committed before the delta is added, so they remove only documents
                // from the copied current index.
                deleteIndex(writer, current.getMergedIncrementalDeleteFileList());

                // merge the delta to local index.
                deltaDirectory = FSDirectory.open(incrementalFolderfile);
                // merge the user data of both indexes.
                Map<String, String> userData = CodecUtil.getUserData(indexDirectory);
                userData.putAll(CodecUtil.getUserData(deltaDirectory));
                writer.setCommitData(userData);

                writer.addIndexes(deltaDirectory);
                writer.commit();
                writer.close();
                writer = null;
                } finally {
                    if (writer != null) {
                        writer.rollback();
                    }
                    IOUtils.closeWhileHandlingException(deltaDirectory, indexDirectory);
                }
                FileUtils.deleteDirectory(incrementalFolderfile);
                SearchLogger.debug("  END ingest incremental data at path[" + mapKey + "]");
            }
            SearchLogger.info("[PREPARE] - end prepare");
            FileUtils.deleteDirectory(incrementalFolder);
            response.setStatus(new Status(ErrorCode.S_OK, "Prepare Success"));
            Map<String, Object> spaceTemp = new LinkedHashMap<String, Object>(3);
            spaceTemp.put("space_name", "WORK_PATH");
            spaceTemp.put("path", workPathFile.getAbsolutePath());
            spaceTemp.put("version", "");
            reponseMap.put("WORK_PATH", spaceTemp);
            currContext = createContext(reponseMap);
            response.setDataContext(currContext);

        } catch (Throwable e) {
            SearchLogger.error(e, e.getMessage());
            response.setStatus(new Status(ErrorCode.S_UNKNOWN_ERROR, "Prepare Failed"));
        }

        return response;
    }

    /**
     * supports the knowledge inc
     * 
     * @param changeSets the changeSets
     * @return the PrepareResponse
     */
    public PrepareResponse prepareKnowledge(ChangeSetInfo[] changeSets) {
        // For each valid change set it copies the current index from the context into the work
        // tree once, copies the change set's data files into a temporary folder, and replaces the
        // copy's contents with that delta index. It records the space with its version and, at the
        // end, the WORK_PATH entry.
        PrepareResponse response = new PrepareResponse();

        String baseRootPath = DataContext.getInstance().getRootBasePath(layer);
        SearchLogger.debug("rootBasePath:" + baseRootPath);
        String deltaRootPath = DataContext.getInstance().getRootDeltaPath(layer);
        SearchLogger.debug("rootDeltaPath:" + deltaRootPath);
        Map<String, String> currPath = DataContext.getInstance().getContextMap(layer);
        SearchLogger.debug("currPath:" + currPath);
        try {
            SearchLogger.info("[PREPARE] - start prepare");

            File workPathFile = new File(deltaRootPath, "work_path_" + Calendar.getInstance().getTimeInMillis());

            Map reponseMap = new HashMap();
            DataContext.getInstance().setContextJSONArray(layer, reponseMap);

            // the folder that all changeset names
            File incrementalFolder = new File(workPathFile + File.separator + "incremental");

            // Tracks target folders already copied, so a second change set for the same space does
            // not wipe the result of the first.
            Set<String> processedFiles = new HashSet<String>();
            for (ChangeSetInfo changeSetInfo : changeSets) {
                if (changeSetInfo.isValid()) {
                    String[] spaceNames = changeSetInfo.getSpaceName().split("_");
                    String spaceName = changeSetInfo.getSpaceName();
                    // Exactly two underscore parts, as in "XY_abc", reduce the name to "abc"; any
                    // other count keeps the full name.
                    if (spaceNames.length == 2) {
                        spaceName = spaceNames[1];
                    }
                    SearchLogger.debug("  processing changset: " + changeSetInfo.getSpaceName() + " --> " + currPath.get(spaceName));
                    // A space absent from the context makes new File(null) throw, failing the
                    // whole prepare.
                    File changeSetFolder = new File(currPath.get(spaceName));
                    File baseFolder = new File(workPathFile, layer.name().toLowerCase(Locale.ROOT) + File.separator
                            + getRelativeKnowledgeIndexPath(spaceName));

                    if (processedFiles.add(baseFolder.getAbsolutePath())) {
                        FileUtils.deleteDirectory(baseFolder);
                        FileUtils.copyDirectory(changeSetFolder, baseFolder, PathUtil.fileFilter);
                    }
                    // Each change set gets its own millisecond-stamped delta folder beneath the
                    // space's incremental folder.
                    File incrementalSubFolder = new File(incrementalFolder,
                            getRelativeKnowledgeIndexPath(spaceName) + File.separator + Calendar.getInstance().getTimeInMillis());
                    Map<String, Object> spaceTemp = new LinkedHashMap<String, Object>(3);
                    spaceTemp.put("space_name", spaceName);
                    spaceTemp.put("path", baseFolder.getAbsolutePath());
                    spaceTemp.put("version", changeSetInfo.getVersion());
                    reponseMap.put(spaceName, spaceTemp);
                    SearchLogger.debug("  copy and rename the incremental index files...");
                    // copy the data files into the temporary incremental folders
                    for (String deltaPath : changeSetInfo.getDataFilePaths()) {
                        File tempFile = new File(deltaPath);
                        FileUtils.copyFile(tempFile, new File(incrementalSubFolder, tempFile.getName()));
                    }

                    SearchLogger.debug("  BEGIN ingest incremental data at path[" + baseFolder + "]");
                    Directory deltaDirectory = FSDirectory.open(incrementalSubFolder);
                    Directory indexDirectory = null;
                    IndexWriter writer = null;
                    try {
                    IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_45, new KeywordAnalyzer());
                    // The codec version is read from the delta, not from the copied index, because
                    // the result holds only delta documents.
                    String codecVer = CodecUtil.retrieveCodecVer(FenvovelSearchCodec.class, deltaDirectory, false);
                    if (codecVer != null) {
                        FenvovelSearchCodec codec = new FenvovelSearchCodec(FenvovelCodec.CodecVer.valueOf(codecVer));
                        config.setCodec(codec);
                    } else {
                        FenvovelSearchCodec codec = new FenvovelSearchCodec();
                        config.setCodec(codec);
                    }
                    // merge the delta to local index.
                    indexDirectory = FSDirectory.open(baseFolder);
                    writer = new IndexWriter(indexDirectory, config);

                    // Only the delta's user data is committed; the copied index's user data is not
                    // carried over.
                    writer.setCommitData(CodecUtil.getUserData(deltaDirectory));
                    // deleteAll followed by addIndexes makes the committed index contain exactly
                    // the delta documents.
                    writer.deleteAll();
                    writer.addIndexes(deltaDirectory);
                    writer.commit();
                    writer.close();
                    // Nulling the writer after close limits the rollback in finally to failures.
                    writer = null;
                    } finally {
                        if (writer != null) {
                            writer.rollback();
                        }
                        IOUtils.closeWhileHandlingException(indexDirectory, deltaDirectory);
                    }

                    SearchLogger.debug("  END ingest incremental data at path[" + changeSetInfo.getParentPath() + "]");
                } else {
                    SearchLogger.warn(
                            "  the change set info is not avalible for space [" + changeSetInfo.getSpaceName() + "].");
                }
            }

            SearchLogger.info("[PREPARE] - end prepare");
            // The incremental folder is built by string concatenation but names the same place as
            // work_path/incremental.
            FileUtils.deleteDirectory(incrementalFolder);
            response.setStatus(new Status(ErrorCode.S_OK, "Prepare Success"));
            Map<String, Object> spaceTemp = new LinkedHashMap<String, Object>(3);
            spaceTemp.put("space_name", "WORK_PATH");
            spaceTemp.put("path", workPathFile.getAbsolutePath());
            spaceTemp.put("version", "");
            reponseMap.put("WORK_PATH", spaceTemp);
            currContext = createContext(reponseMap);
            response.setDataContext(currContext);
        } catch (Throwable e) {
            SearchLogger.error(e, e.getMessage());
            response.setStatus(new Status(ErrorCode.S_UNKNOWN_ERROR, "Prepare Failed"));
        }

        return response;
    }

    /**
     * Builds one temporary index at targetFolder from every delta index path of the group. It
     * opens each path, collects its commit user data, adds its segments, then force-merges to a
     * single segment and commits with the collected user data. Any IOException is rethrown
     * wrapped.
     */
    protected void mergeDelta(File targetFolder, MergedSpace current) throws IOException {
        Directory targetDirectory = null;
        Directory indexDirectory = null;
        IndexWriter targetWriter = null;
        try {
            targetDirectory = FSDirectory.open(targetFolder);
            IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_45, new KeywordAnalyzer());
            // Compound files are turned off, so the merged delta keeps its segment files separate
            // before being added to the working index.
            config.setUseCompoundFile(false);
            CompressedStoredFieldCodec codec = new CompressedStoredFieldCodec();
            config.setCodec(codec);
            targetWriter = new IndexWriter(targetDirectory, config);
            Map<String, String> deltaUserdata = new HashMap<String, String>();
            for (String deltaFolder : current.getDeltaIndexPaths()) {
                indexDirectory = FSDirectory.open(new File(deltaFolder));
                // User data from later delta paths overrides earlier ones on key clashes.
                deltaUserdata.putAll(CodecUtil.getUserData(indexDirectory));
                targetWriter.addIndexes(indexDirectory);
                indexDirectory.close();
            }
            // Merging to one segment means the working index later receives the whole delta as a
            // single added segment.
            targetWriter.forceMerge(1);
            targetWriter.setCommitData(deltaUserdata);
            targetWriter.commit();
        } catch (IOException e) {
            throw new IOException(e);
        } finally {
            // Close errors are swallowed so they cannot replace an exception thrown above.
            try {
                if (targetWriter != null) {
                    targetWriter.close();
                }
                if (indexDirectory != null) {
                    indexDirectory.close();
                }
                if (targetDirectory != null) {
                    targetDirectory.close();
                }
            } catch (IOException ex) {

            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public IncrementalService.LayerType getLayer() {
        return this.layer;
    }

    /**
     * get the relative index path for address using the country or state base. e.g. us/street/tx,
     * cn/street/cn
     * 
     * @param spaceName the space name such as US_TX
     * @return the index path
     * @throws Exception
     */
    private String getRelativeAddressIndexPath(String spaceName) throws Exception {
        // Any name ending in "admin", in any case, maps to its lowercased self; prepareAddress
        // passes just "admin", giving the folder address/admin.
        if (spaceName.toLowerCase(Locale.ROOT).endsWith("admin")) {
            return spaceName.toLowerCase(Locale.ROOT);
        }
        // Undotted names default to the street index; a dotted name such as "door.XY" selects
        // "door" and looks up XY.
        String streetOrDoor = "street";
        if (spaceName.contains(".")) {
            String[] temp = spaceName.split("\\.");
            streetOrDoor = temp[0].toLowerCase(Locale.ROOT);
            spaceName = temp[1];
        }
        SpaceInfo currentSpace = SpaceInfoUtil.getInstance().getSpaceInfoWithSpaceCode(spaceName);
        boolean isBase = SpaceInfoUtil.getInstance().isBaseIndexStateBased(IncrementalService.LayerType.ADDRESS,
                currentSpace.getCountryCode());

        // For country XY and state ST this returns xy/street/st when the country's base index is
        // state-based, and xy/street/xy otherwise, so every state of such a country shares one
        // folder.
        return isBase ? currentSpace.getCountryCode().toLowerCase(Locale.ROOT) + File.separator + streetOrDoor + File.separator
                + currentSpace.getStateCode().toLowerCase(Locale.ROOT)
                : currentSpace.getCountryCode().toLowerCase(Locale.ROOT) + File.separator + streetOrDoor + File.separator
                        + currentSpace.getCountryCode().toLowerCase(Locale.ROOT);
    }

    /**
     * get the relative index path for knowledge, the lower-cased space name.
     * 
     * @param spaceName the space name such as US_TX
     * @return the index path
     * @throws Exception
     */
    private String getRelativeKnowledgeIndexPath(String spaceName) throws Exception {
        // Example: "ABC" maps to "abc", used under both the work tree and the incremental folder.
        return spaceName.toLowerCase(Locale.ROOT);
    }
}
