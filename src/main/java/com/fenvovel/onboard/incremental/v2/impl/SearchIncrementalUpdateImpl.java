/*
 * Builds updated search indexes for one data layer (POI, ADDRESS or ENTITY_INSIGHTS) by copying
 * the live index folders into a fresh timestamped work folder and merging delta indexes into the
 * copies. initialise stores the root path, context and transaction tag in the DataContext
 * singleton under this layer. prepare sets the context and dispatches to a per-layer method that
 * stages the delta files, stamps each copy's commit data with its relative path, deletes replaced
 * documents and adds the delta, then serializes a new context listing every touched space. cleanup
 * later reads such a context JSON and removes folders that the current context no longer points
 * to, then any work folders left empty.
 */
package com.fenvovel.onboard.incremental.v2.impl;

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

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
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
 * Serves the single layer given at construction; every DataContext read and write is keyed by that
 * layer, and the only state held here is the context string built by the last successful prepare.
 */
public class SearchIncrementalUpdateImpl extends IncrementalUpdate {
    /**
     * Key used as space_name for the work folder entry in the built context; cleanup recognizes it
     * to find the work folder instead of treating it as an index space.
     */
    private static final String WORK_PATH = "WORK_PATH";
    // the delete list file name.
    private static final String DELETE_FILE = "IncrementalDeleteList";
    // the separator to split the delete file text line.
    private static final String PIPE = "\\|";
    // current context records all the spaces it has.
    private String currContext;
    /**
     * turn off the assertions of the IndexWriter class.
     */
    void turnoffAssertion() {
        // The assertion flag is set on the loader of IndexWriter; the JVM applies such a setting
        // only to classes initialized after the call, so it has effect only if IndexWriter is not
        // yet initialized.
        Class clazz = org.apache.lucene.index.IndexWriter.class;
        ClassLoader cl = clazz.getClassLoader();
        cl.setClassAssertionStatus(clazz.getName(), false);
    }

    /**
     * The layer is kept by the superclass and chooses both the DataContext entries and the prepare
     * and cleanup branches.
     */
    public SearchIncrementalUpdateImpl(IncrementalService.LayerType layer) {
        super(layer);
    }

    @Override
    public Map<String, String> initialise(String rootPath, String context, String transactionTag) {
        // All three values go into the DataContext entry of this layer, and the map returned is
        // whatever DataContext then builds for it; any exception is printed and turned into a null
        // return.
        try {
            DataContext.getInstance().setRootPath(layer, rootPath);
            DataContext.getInstance().setContext(layer, context);
            DataContext.getInstance().setTransactionTag(layer, transactionTag);
            return DataContext.getInstance().getContextMap(layer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getTotalSpaceSize(String[] geogCoverages, long incrementalSize, String context) {
        // ENTITY_INSIGHTS returns the incremental size unchanged, without setting the context or
        // measuring any folder.
        if (layer == IncrementalService.LayerType.ENTITY_INSIGHTS) {
            return incrementalSize;
        }
        DataContext.getInstance().setContext(layer, context);
        Map<String, String> currPath = DataContext.getInstance().getContextMap(layer);
        Map<String, SpaceInfo> spaceInfos = new HashMap<String, SpaceInfo>();
        // Space infos from all coverages are keyed by space code, so a space listed under two
        // coverages is kept once, the later coverage's entry winning.
        for (String geogCoverage : geogCoverages) {
            for (SpaceInfo info : getSpaceInfo(geogCoverage)) {
                spaceInfos.put(info.getSpaceCode(), info);
            }
        }
        long baseSize = 0L;
        Set<String> countedPaths = new HashSet<String>();
        for (SpaceInfo info : spaceInfos.values()) {
            // Only spaces with a non-null version count toward the base size.
            if (info.getVersion() != null) {
                String path = currPath.get(info.getSpaceCode());
                // all admin spaces share the same index.
                if (info.getSpaceCode().contains("admin".toUpperCase(Locale.ROOT))) {
                    path = currPath.get("admin".toUpperCase(Locale.ROOT));
                }
                // countedPaths.add is false for a path already measured, so a folder shared by
                // several spaces, such as the single admin index, is counted once.
                if (countedPaths.add(path)) {
                    baseSize += getFolderSize(new File(path));
                }
            }
        }
        // estimate three times the base index size in MB, at least 1 MB.
        long baseSizeMb = baseSize * 3L / 1024L / 1024L;
        // Multiplying before dividing keeps precision: 524288000 bytes gives 1572864000, then 1500
        // after both divisions, so 20 passed in returns 1520; 100000 bytes gives 300000, then 292,
        // then 0, which the floor raises to 1, returning 21.
        return (baseSizeMb < 1L ? 1L : baseSizeMb) + incrementalSize;
    }

    @Override
    public Map<String, String> initialise(String geogCoverage, String rootPath, String context, String transactionTag) {
        // This overload stores nothing in DataContext and always returns null.
        return null; 
    }

    @Override
    public SpaceInfo[] getSpaceInfo(String geogCoverage) {
        // Reads the space list for this layer and coverage straight from DataContext.
        return DataContext.getInstance().getSpaceInfo(layer, geogCoverage);
    }

    @Override
    public PrepareResponse prepare(ChangeSetInfo[] inputs, String context) {
        // Assertions are turned off before any IndexWriter is built in this call, and the context
        // is stored next because each per-layer method reads its source paths from getContextMap.
        turnoffAssertion();
        //set the current context.
        DataContext.getInstance().setContext(layer, context);
        // the following steps will copy the base index data into a new working path, and then ingest the incremental data
        // into these data.
       switch(layer){        
        case POI:
        return preparePoi(inputs);
        case ADDRESS:
        return prepareAddress(inputs);
        case ENTITY_INSIGHTS:
        return prepareKnowledge(inputs);
		// A layer with no branch gets an error response carrying the layer name and no data
		// context.
		default:
	    return new PrepareResponse(new Status(ErrorCode.S_UNKNOWN_ERROR, null), "Unknown Layer Name["+layer+"]");
       }
    }
    /**
     * Every POI change set ingests into the same target folder, work_path_<millis>/poi, so the
     * base index is copied only once, from the source of the first change set, and each later
     * change set adds to the result of the ones before it.
     */
    protected PrepareResponse preparePoi(ChangeSetInfo[] inputs) {
        PrepareResponse resp = new PrepareResponse();
        String rootPath = DataContext.getInstance().getRootPath(layer);
        SearchLogger.debug("rootPath:" + rootPath);
        Map<String, String> currPath = DataContext.getInstance().getContextMap(layer);
        SearchLogger.debug("currPath:" + currPath);
        try {
            SearchLogger.info("BEGIN[PREPARE] - start prepare");
            //the new work path for incremental update.
            File workingPath = new File(rootPath, "work_path_" + Calendar.getInstance().getTimeInMillis());
            Map<String, Object> newContextJson = new HashMap<String, Object>();
            //set the current context in DataContext.
            DataContext.getInstance().setContextJSONArray(layer, newContextJson);
            File incrementalPath = new File(workingPath, "incremental");
            //tmp variables
            String tmpSpace = null, tmpPath = null;
            Set<String> existSpace = new HashSet<String>();
            for (ChangeSetInfo inputInfo : inputs) {
                //the source index data folder that will be copied for incremental update.
                String spaceName = inputInfo.getSpaceName();
                SearchLogger.debug("processing changset: " + inputInfo.getSpaceName() + "," + currPath.get(getRegion(spaceName).toUpperCase(Locale.ROOT)) +
                    "");
                // The source folder is looked up in the current context by the upper-cased result
                // of getRegion for the space name.
                File sourcePath = new File(currPath.get(getRegion(spaceName).toUpperCase(Locale.ROOT)));
                //the target index data folder that will copy all the base index.
                File targetPath = new File(workingPath, layer.name().toLowerCase(Locale.ROOT));
                // The set only accepts a target path once; for a repeated path the delete and copy
                // are skipped, since recopying the base would wipe out deltas already ingested
                // into that folder.
                if (existSpace.add(targetPath.getAbsolutePath())) {
                    FileUtils.deleteDirectory(targetPath);
                    SearchLogger.debug("start copying " + sourcePath + " to " + targetPath);
                    FileUtils.copyDirectory(sourcePath, targetPath, PathUtil.fileFilter);
                    SearchLogger.debug("finished copying " + sourcePath + " to " + targetPath);
                }
                // the path where the incremental data resides.
                File incrementalDataPath = new File(incrementalPath, getOriginalPath(spaceName) + File.separator
                    + Calendar.getInstance()
                    .getTimeInMillis());
                // A LinkedHashMap keeps the keys in the order space_name, path, version; a later
                // change set with the same space name replaces the earlier entry.
                Map<String, Object> contextJson = new LinkedHashMap<String, Object>(3);
                contextJson.put("space_name", spaceName);
                contextJson.put("path", targetPath.getAbsolutePath());
                contextJson.put("version", inputInfo.getVersion());
                //append a new context element to the context map.
                newContextJson.put(spaceName, contextJson);
                //maps the incremental file keys to the original index file names.
                Map<String, String> fileNameMap = new HashMap<String, String>();
                // The meta file is optional; without it no delta files are staged and ingest still
                // runs against the unstaged folder, where only the delete step can change the
                // index.
                File metaFile = new File(inputInfo.getMetaFilePath());
                SearchLogger.debug("meta file path:" + inputInfo.getMetaFilePath());
                if (metaFile.exists() && metaFile.isFile()) {
                    SearchLogger.debug("getting meta file name mapping ...");
                    StringBuilder metaBuf = new StringBuilder();
                    // Lines are joined without separators, which is harmless for JSON, since line
                    // breaks there are only whitespace.
                    for (String line : FileUtils.readLines(metaFile)) {
                        metaBuf.append(line);
                    }
                    SearchLogger.debug("meta content:" + metaBuf.toString());
                    JsonParser parser = new JsonParser();
                    JsonObject topLevel = parser.parse(metaBuf.toString()).getAsJsonObject();
                    // The meta file must be an object whose file_name_mapping array holds objects
                    // with file_key and original_file_name; a repeated file_key keeps the last
                    // name.
                    JsonArray jArray = topLevel.get("file_name_mapping").getAsJsonArray();
                    for (JsonElement jElement : jArray) {
                        JsonObject fileMapping = jElement.getAsJsonObject();
                        fileNameMap.put(fileMapping.get("file_key").getAsString(), fileMapping.get("original_file_name").getAsString());
                    }
                    SearchLogger.debug("copy and rename the incremental index files...");
                    for (String delta : inputInfo.getDataFilePaths()) {
                        File tmp_file = new File(delta);
                        // Each delta file is copied under the index file name mapped from its own
                        // file name, for example a file named key1 mapped to _0.si lands as
                        // incrementalDataPath/_0.si; a name resolving outside that folder throws
                        // and fails the whole prepare.
                        FileUtils.copyFile(tmp_file, fileInside(incrementalDataPath, fileNameMap.get(tmp_file.getName())));
                        SearchLogger.debug("rename file[" + tmp_file.getName() + "] to [" + (fileNameMap.get(tmp_file.getName())) + "]");
                    }
                }
                SearchLogger.debug("BEGIN ingest incremental data at path[" + targetPath + "]");
                // The relative path is written before ingesting so the commit data of the copy
                // records where it sits inside the work folder; for POI this is just the layer
                // folder name.
                writeRelativeIndexPath(targetPath, layer.name().toLowerCase(Locale.ROOT));
                ingest(targetPath, incrementalDataPath);
                SearchLogger.debug("END ingest incremental data at path[" + inputInfo.getParentPath() + "]");
                // Overwritten on every pass, so only the last change set's region survives the
                // loop.
                tmpSpace = getRegion(inputInfo.getSpaceName());
                tmpPath = targetPath.getAbsolutePath();
            }
            SearchLogger.info("END[PREPARE] - end prepare");
            // delete incremental folder.
            FileUtils.deleteDirectory(incrementalPath);
            // The staged delta folder has been removed by now, but the work folder with the
            // updated index copies stays and is what the new context points to.
            resp.setStatus(new Status(ErrorCode.S_OK, "Prepare Success"));
            // The work folder entry has an empty version; cleanup uses this entry to find the
            // folder rather than to judge it as a space.
            Map<String, Object> contextJson = new LinkedHashMap<String, Object>(3);
            contextJson.put("space_name", WORK_PATH);
            contextJson.put("path", workingPath.getAbsolutePath());
            contextJson.put("version", "");
            newContextJson.put(WORK_PATH, contextJson);
            // With at least one change set, the upper-cased region of the last one is also mapped
            // to the shared poi folder, again with an empty version, so cleanup deletes that path
            // only when the region is missing from the current context.
            if (tmpSpace != null) {
                contextJson = new LinkedHashMap<String, Object>(3);
                contextJson.put("space_name", tmpSpace.toUpperCase(Locale.ROOT));
                contextJson.put("path", tmpPath);
                contextJson.put("version", "");
                newContextJson.put(tmpSpace.toUpperCase(Locale.ROOT), contextJson);
            }
            // The serialized context is both kept in the field and returned in the response.
            currContext = createContext(newContextJson);
            SearchLogger.debug("new context:" + currContext);
            resp.setDataContext(currContext);
        } catch (Throwable e) {
            SearchLogger.error(e, e.getMessage());
            resp.setStatus(new Status(ErrorCode.S_UNKNOWN_ERROR, "Prepare Failed"));
        }
        return resp;
    }
  
    /**
     * Unlike POI, each address space gets its own target folder,
     * work_path_<millis>/address/<getOriginalPath(spaceName)>, so copies are shared only between
     * change sets whose resolved target path matches.
     */
    protected PrepareResponse prepareAddress(ChangeSetInfo[] inputs) {
        PrepareResponse resp = new PrepareResponse();
        String rootPath = DataContext.getInstance().getRootPath(layer);
        SearchLogger.debug("rootPath:" + rootPath);
        Map<String, String> currPath = DataContext.getInstance().getContextMap(layer);
        SearchLogger.debug("currPath:" + currPath);
        try {
            SearchLogger.info("BEGIN[PREPARE] - start prepare");
            //the new work path for incremental update
            File workingPath = new File(rootPath, "work_path_" + Calendar.getInstance().getTimeInMillis());
            Map<String, Object> newContextJson = new HashMap<String, Object>();
            //set the current context in DataContext.
            DataContext.getInstance().setContextJSONArray(layer, newContextJson);
            File incrementalPath = new File(workingPath, "incremental");
            Set<String> existSpace = new HashSet<String>();
            for (ChangeSetInfo inputInfo : inputs) {
                // Splitting on underscore finds admin spaces: US_ADMIN gives [US, ADMIN], and
                // since the second part equals admin ignoring case, the space name becomes ADMIN
                // with its original case.
                String[] spaceSplit = inputInfo.getSpaceName().split("_");
                String spaceName = inputInfo.getSpaceName();
                File sourcePath = null;
                File targetPath;
                // Admin spaces are all read from the source stored under that second part, so
                // every admin change set starts from the one admin index.
                if (spaceSplit.length > 1 && spaceSplit[1].equalsIgnoreCase("admin")) {
                    spaceName = spaceSplit[1];
                    sourcePath = new File(currPath.get(spaceName));
                } else {
                    // For other spaces the country decides whether the base streets index is
                    // stored per state, read under the full space name, or per country.
                    String country = getCountry(spaceName);
                    if (SpaceInfoUtil.getInstance().isBaseIndexStateBased(IncrementalService.LayerType.ADDRESS, country)) {
                        //use the state-based streets index.
                        sourcePath = new File(currPath.get(spaceName));
                    } else {
                        // For a country fr this gives fr_fr, upper-cased to FR_FR, the key under
                        // which the country-wide source is looked up whatever the region part of
                        // the space name is.
                        String genericSpaceName = country + "_" + country; // for country-based streets, regardless to the region name.
                        //work on the country-based
                        genericSpaceName = genericSpaceName.toUpperCase(Locale.ROOT);
                        sourcePath = new File(currPath.get(genericSpaceName));
                        // The country-wide key also gets its own context entry with an empty
                        // version, pointing at the same target folder as the space itself.
                        Map<String, Object> contextJson = new LinkedHashMap<String, Object>(3);
                        contextJson.put("space_name", genericSpaceName);

                        File genericPath = new File(workingPath, layer.name().toLowerCase(Locale.ROOT) + File.separator +
                                getOriginalPath(spaceName));
                        contextJson.put("path", genericPath.getAbsolutePath());
                        contextJson.put("version", "");
                        newContextJson.put(genericSpaceName, contextJson);
                    }
                }
                SearchLogger.debug("processing changset: " + inputInfo.getSpaceName() + " --> " + sourcePath.getAbsolutePath());
                // The target folder name comes from getOriginalPath of the possibly rewritten
                // space name, so for admin spaces it is based on the second part alone.
                targetPath = new File(workingPath, layer.name().toLowerCase(Locale.ROOT) + File.separator + getOriginalPath(spaceName));

                // As for POI, a target path seen before is neither cleared nor recopied, so deltas
                // for the same folder accumulate in one copy.
                if (existSpace.add(targetPath.getAbsolutePath())) {
                    FileUtils.deleteDirectory(targetPath);
                    SearchLogger.debug("start copying " + sourcePath + " to " + targetPath);
                    FileUtils.copyDirectory(sourcePath, targetPath, PathUtil.fileFilter);
                    SearchLogger.debug("finished copying " + sourcePath + " to " + targetPath);
                }
                // the path where the incremental data resides.
                File incrementalDataPath = new File(incrementalPath, getOriginalPath(spaceName) + File.separator
                        + Calendar.getInstance()
                        .getTimeInMillis());
                // The entry key is the rewritten space name, so several admin change sets collapse
                // into a single entry, the last one's version winning.
                Map<String, Object> contextJson = new LinkedHashMap<String, Object>(3);
                contextJson.put("space_name", spaceName);
                contextJson.put("path", targetPath.getAbsolutePath());
                contextJson.put("version", inputInfo.getVersion());
                //append a new context element to the context map.
                newContextJson.put(spaceName, contextJson);
                //maps the incremental file keys to the original index file names.
                Map<String, String> fileNameMap = new HashMap<String, String>();
                File metaFile = new File(inputInfo.getMetaFilePath());
                SearchLogger.debug("meta file path:" + inputInfo.getMetaFilePath());
                // The meta and staging steps match the POI flow: an optional meta file maps delta
                // file names to index file names inside the timestamped staging folder.
                if (metaFile.exists() && metaFile.isFile()) {
                    SearchLogger.debug("getting meta file name mapping ...");
                    StringBuilder metaBuf = new StringBuilder();
                    for (String line : FileUtils.readLines(metaFile)) {
                        metaBuf.append(line);
                    }
                    SearchLogger.debug("meta content:" + metaBuf.toString());
                    JsonParser parser = new JsonParser();
                    JsonObject topLevel = parser.parse(metaBuf.toString()).getAsJsonObject();
                    JsonArray jArray = topLevel.get("file_name_mapping").getAsJsonArray();
                    for (JsonElement jElement : jArray) {
                        JsonObject fileMapping = jElement.getAsJsonObject();
                        fileNameMap.put(fileMapping.get("file_key").getAsString(), fileMapping.get("original_file_name").getAsString());
                    }
                    SearchLogger.debug("copy and rename the incremental index files...");
                    for (String delta : inputInfo.getDataFilePaths()) {
                        File tmp_file = new File(delta);
                        FileUtils.copyFile(tmp_file, fileInside(incrementalDataPath, fileNameMap.get(tmp_file.getName())));
                        SearchLogger.debug("rename file[" + tmp_file.getName() + "] to [" + (fileNameMap.get(tmp_file.getName())) + "]");
                    }
                }
                SearchLogger.debug("BEGIN ingest incremental data at path[" + targetPath + "]");
                // The recorded relative path is address/<original path>, the same suffix used to
                // build the target path, which writeRelativeIndexPath needs in order to strip it
                // back off.
                writeRelativeIndexPath(targetPath, layer.name().toLowerCase(Locale.ROOT) + File.separator + getOriginalPath(spaceName));
                ingest(targetPath, incrementalDataPath);
                SearchLogger.debug("END ingest incremental data at path[" + inputInfo.getParentPath() + "]");
            }
            SearchLogger.info("END[PREPARE] - end prepare");
            // delete incremental folder.
            FileUtils.deleteDirectory(incrementalPath);
            // No region entry is added here; the built context holds the per-space entries, any
            // country-wide entries and the work folder entry.
            resp.setStatus(new Status(ErrorCode.S_OK, "Prepare Success"));
            Map<String, Object> contextJson = new LinkedHashMap<String, Object>(3);
            contextJson.put("space_name", WORK_PATH);
            contextJson.put("path", workingPath.getAbsolutePath());
            contextJson.put("version", "");
            newContextJson.put(WORK_PATH, contextJson);

            currContext = createContext(newContextJson);
            SearchLogger.debug("new context:" + currContext);
            resp.setDataContext(currContext);
        } catch (Throwable e) {
            SearchLogger.error(e, e.getMessage());
            resp.setStatus(new Status(ErrorCode.S_UNKNOWN_ERROR, "Prepare Failed"));
        }
        return resp;
    }

    /**
     * Prepare the knowledge layer
     */
    public PrepareResponse prepareKnowledge(ChangeSetInfo[] inputs) {
        PrepareResponse resp = new PrepareResponse();
        String rootPath = DataContext.getInstance().getRootPath(layer);
        SearchLogger.debug("rootPath:" + rootPath);
        Map<String, String> currPath = DataContext.getInstance().getContextMap(layer);
        SearchLogger.debug("currPath:" + currPath);
        try {
            SearchLogger.info("BEGIN[PREPARE] - start prepare");
            //the new work path for incremental update
            File workingPath = new File(rootPath, "work_path_" + Calendar.getInstance().getTimeInMillis());
            Map<String, Object> newContextJson = new HashMap<String, Object>();
            //set the current context in DataContext.
            DataContext.getInstance().setContextJSONArray(layer, newContextJson);
            // Joining with the separator by hand yields the same path as the two-argument File
            // constructor used by the other layers.
            File incrementalPath = new File(workingPath + File.separator + "incremental");
            Set<String> existSpace = new HashSet<String>();
            for (ChangeSetInfo inputInfo : inputs) {
                String[] spaceSplit = inputInfo.getSpaceName().split("_");
                String spaceName = inputInfo.getSpaceName();
                // Only names with exactly two underscore parts are rewritten, A_B becoming B;
                // A_B_C keeps its full name for lookup and for the folder name.
                if (spaceSplit.length == 2) {
                    spaceName = spaceSplit[1];
                }
                //the source index data folder that will be copied for incremental update.
                SearchLogger.debug("processing changset: " + inputInfo.getSpaceName() + " --> " + currPath.get(spaceName));
                // The source is looked up under the possibly shortened name, which is also the
                // context entry key.
                File sourcePath = new File(currPath.get(spaceName));
                //the target index data folder that will copy all the base index.
                File targetPath = new File(workingPath, layer.name().toLowerCase(Locale.ROOT) + File.separator + getOriginalPath(spaceName));

                // Copy-once rule as in the other layers: a repeated target is not reset, so later
                // deltas act on the already updated copy.
                if (existSpace.add(targetPath.getAbsolutePath())) {
                    FileUtils.deleteDirectory(targetPath);
                    SearchLogger.debug("start copying " + sourcePath + " to " + targetPath);
                    FileUtils.copyDirectory(sourcePath, targetPath, PathUtil.fileFilter);
                    SearchLogger.debug("finished copying " + sourcePath + " to " + targetPath);
                }
                // the path where the incremental data resides.
                File incrementalDataPath = new File(incrementalPath, getOriginalPath(spaceName) + File.separator
                        + Calendar.getInstance()
                        .getTimeInMillis());
                Map<String, Object> contextJson = new LinkedHashMap<String, Object>(3);
                contextJson.put("space_name", spaceName);
                contextJson.put("path", targetPath.getAbsolutePath());
                contextJson.put("version", inputInfo.getVersion());
                //append a new context element to the context map.
                newContextJson.put(spaceName, contextJson);
                //maps the incremental file keys to the original index file names.
                Map<String, String> fileNameMap = new HashMap<String, String>();
                File metaFile = new File(inputInfo.getMetaFilePath());
                SearchLogger.debug("meta file path:" + inputInfo.getMetaFilePath());
                if (metaFile.exists() && metaFile.isFile()) {
                    SearchLogger.debug("getting meta file name mapping ...");
                    StringBuilder metaBuf = new StringBuilder();
                    for (String line : FileUtils.readLines(metaFile)) {
                        metaBuf.append(line);
                    }
                    SearchLogger.debug("meta content:" + metaBuf.toString());
                    JsonParser parser = new JsonParser();
                    JsonObject topLevel = parser.parse(metaBuf.toString()).getAsJsonObject();
                    JsonArray jArray = topLevel.get("file_name_mapping").getAsJsonArray();
                    for (JsonElement jElement : jArray) {
                        JsonObject fileMapping = jElement.getAsJsonObject();
                        fileNameMap.put(fileMapping.get("file_key").getAsString(), fileMapping.get("original_file_name").getAsString());
                    }
                    SearchLogger.debug("copy and rename the incremental index files...");
                    for (String delta : inputInfo.getDataFilePaths()) {
                        File tmp_file = new File(delta);
                        FileUtils.copyFile(tmp_file, fileInside(incrementalDataPath, fileNameMap.get(tmp_file.getName())));
                        SearchLogger.debug("rename file[" + tmp_file.getName() + "] to [" + (fileNameMap.get(tmp_file.getName())) + "]");
                    }
                }
                SearchLogger.debug("BEGIN ingest incremental data at path[" + targetPath + "]");
                // The relative path entity_insights/<original path> matches the end of the target
                // path, letting the codec be configured with the work folder root.
                writeRelativeIndexPath(targetPath, layer.name().toLowerCase(Locale.ROOT) + File.separator + getOriginalPath(spaceName));
                ingest(targetPath, incrementalDataPath);
                SearchLogger.debug("END ingest incremental data at path[" + inputInfo.getParentPath() + "]");
            }
            SearchLogger.info("END[PREPARE] - end prepare");
            // delete incremental folder.
            FileUtils.deleteDirectory(incrementalPath);
            // After the staging folder is deleted, the context gets the work folder entry
            // alongside the per-space entries.
            resp.setStatus(new Status(ErrorCode.S_OK, "Prepare Success"));
            Map<String, Object> contextJson = new LinkedHashMap<String, Object>(3);
            contextJson.put("space_name", WORK_PATH);
            contextJson.put("path", workingPath.getAbsolutePath());
            contextJson.put("version", "");
            newContextJson.put(WORK_PATH, contextJson);

            currContext = createContext(newContextJson);
            SearchLogger.debug("new context:" + currContext);
            resp.setDataContext(currContext);
        } catch (Throwable e) {
            SearchLogger.error(e, e.getMessage());
            resp.setStatus(new Status(ErrorCode.S_UNKNOWN_ERROR, "Prepare Failed"));
        }
        return resp;
    }

    @Override
    public Status cleanup(final String context) {
        // cleaning section
        try {
            // Collects space name to absolute path for every folder to delete; keying by name
            // means two entries with the same name keep only the last path.
            Map<String, String> unCLeanableSpace = new HashMap<String, String>();
            // This local shadows the field of the same name: it is the DataContext path map for
            // the layer, not the serialized context.
            Map<String, String> currContext = DataContext.getInstance().getContextMap(layer);
            // Without a current context nothing can be compared, so nothing is deleted and an
            // invalid-context status is returned.
            if(currContext == null || currContext.size() == 0)
                return new Status(ErrorCode.S_INVALID_DATA_CONTEXT, "the current context is not available!");
            String rootPath = DataContext.getInstance().getRootPath(layer);
            // The given context must be an object whose space array holds space_name, path and
            // version; paths are read as relative and joined onto the root path.
            JsonArray jSpaceArray = new JsonParser().parse(context).getAsJsonObject().get("space").getAsJsonArray();
            //the path of the incremental working path that can be cleaned.
            File incrementalWorkPath = null;
            for(JsonElement ele : jSpaceArray) {
                JsonObject spaceJson = ele.getAsJsonObject();
                String region_code = spaceJson.get("space_name").getAsString();
                String path = rootPath + File.separator + spaceJson.get("path").getAsString();
                // The work folder entry only records which folder to inspect later; it is never
                // judged by version.
                if(region_code.equals(WORK_PATH)) {
                    incrementalWorkPath = new File(path);
                } else {           
                    String version = spaceJson.get("version").getAsString();
                    // A space no longer present in the current context is deleted whatever its
                    // version.
                    if(!currContext.containsKey(region_code))
                    {
                    SearchLogger.debug("space_name:" + region_code + ", path:" + path + " is unused, can be cleaned.");
                    unCLeanableSpace.put(region_code, path);
                    }
                    else if (version != null && version.length() > 0 && !currContext.get(region_code).equals(path)) {
                       SearchLogger.debug("space_name:" + region_code + ", path:" + path + " is unused, can be cleaned.");
                       unCLeanableSpace.put(region_code, path);
                    }
                }
            }
            // delete all the unused index data.
            for(String region : unCLeanableSpace.keySet()) {
                // Each collected folder is deleted with all its contents before the work folders
                // are checked.
                FileUtils.deleteDirectory(new File(unCLeanableSpace.get(region)));
            }
      
            // Each layer checks emptiness at the depth its prepare wrote folders, so a work folder
            // is removed only once no index data remains in it.
            switch(layer){
            case POI:
            //delete the incremental work path if it contains no space data.
            if(incrementalWorkPath != null && incrementalWorkPath.isDirectory() && incrementalWorkPath.listFiles().length == 0) {
                SearchLogger.debug("the incremental working path:" + incrementalWorkPath.getAbsolutePath() + " is empty, can be cleaned.");
                FileUtils.deleteDirectory(incrementalWorkPath);
            } 
            break;
            case ADDRESS:
            if(incrementalWorkPath != null && incrementalWorkPath.isDirectory()) {
                // For ADDRESS each folder under work/address whose street subfolder is empty is
                // removed, then the whole work folder goes once the address folder has no entries
                // left.
                for(File state : new File(incrementalWorkPath, layer.name().toLowerCase(Locale.ROOT)).listFiles()) {
                    if(new File(state, "street").listFiles().length == 0) {
                        SearchLogger.debug("the incremental working path:" + state.getAbsolutePath() + " is empty, can be cleaned.");
                        FileUtils.deleteDirectory(state);
                    }
                }
                if(new File(incrementalWorkPath, layer.name().toLowerCase(Locale.ROOT)).listFiles().length == 0) {
                    SearchLogger.debug("the incremental working path:" + incrementalWorkPath.getAbsolutePath() + " is empty, can be cleaned.");
                    FileUtils.deleteDirectory(incrementalWorkPath);
                }
            }
            break;
            case ENTITY_INSIGHTS:
            if(incrementalWorkPath != null && incrementalWorkPath.isDirectory()) {
                // For ENTITY_INSIGHTS each empty direct child of the work folder is removed, then
                // the work folder itself if nothing remains.
                for(File state : incrementalWorkPath.listFiles()) {
                    if(state.listFiles().length == 0) {
                        SearchLogger.debug("the incremental working path:" + state.getAbsolutePath() + " is empty, can be cleaned.");
                        FileUtils.deleteDirectory(state);
                    }
                }
                if(incrementalWorkPath.listFiles().length == 0) {
                    SearchLogger.debug("the incremental working path:" + incrementalWorkPath.getAbsolutePath() + " is empty, can be cleaned.");
                    FileUtils.deleteDirectory(incrementalWorkPath);
                }
            }
            break;
            }        
        } catch (Throwable e) {
            // Any exception while parsing or deleting stops the remaining steps and returns
            // Cleanup Failed; deletions already done are not undone.
            SearchLogger.error(e, e.getMessage());
            return new Status(ErrorCode.S_UNKNOWN_ERROR, "Cleanup Failed!");
        }
        // end cleaning section
        return new Status(ErrorCode.S_OK, "Cleanup Success!");
       
    }

    // write the index base path.
    private void writeRelativeIndexPath(File dir, String relativePath) {
        Directory luceneDir = null;
        IndexWriter writer = null;
        String tmpPath = null;
        try {
            luceneDir = FSDirectory.open(dir);
            SearchLogger.debug("dir:" + dir.getAbsolutePath() + ", relative path:" + relativePath);
            SegmentInfos segmentInfos = new SegmentInfos();
            segmentInfos.read(luceneDir);
            Map<String, String> userData = segmentInfos.getUserData();
            if(userData != null) {
                SearchLogger.debug("the current user data is:" + userData);
                if(userData.get("RELATIVE_PATH") == null) {
                    SearchLogger.debug("writing the relative path [" + relativePath + "] into user data...");
                    userData.put("RELATIVE_PATH", relativePath);

                    // the index directory path ends with the relative path; strip it to get the work path
                    // and configure the codec with it.
                    tmpPath = ((FSDirectory)luceneDir).getDirectory().getAbsolutePath();
                    // When the folder path does not end with the relative path, nothing is
                    // written, though tmpPath is already set, so the codec is still deconfigured
                    // in the finally block.
                    if(tmpPath.endsWith(relativePath)) {
                        IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_45, new KeywordAnalyzer());
                        // remove the relative path.
                        tmpPath = tmpPath.substring(0, tmpPath.length() - relativePath.length());
                        String newRelativePath = new File(relativePath).getParent();
                        if(newRelativePath == null) //it's a top level directory, no parent.
                            newRelativePath = "";
                        File fWorkPath = new File(tmpPath);
                        new FenvovelSearchCodec().config(tmpPath, new File(fWorkPath.getParent(), newRelativePath).getAbsolutePath());
                        iwc.setCodec(new FenvovelSearchCodec());
                        //now write the user data and change the relative path.
                        writer = new IndexWriter(luceneDir, iwc);
                        // The commit data map now carries RELATIVE_PATH, and the commit writes it
                        // into the index.
                        writer.setCommitData(userData);
                        writer.commit();
                    }
                }   
            }
        } catch (IOException e) {
            // Read or write failures are rethrown unchecked, which the calling prepare catches as
            // Throwable and reports as Prepare Failed.
            SearchLogger.error("write the index base path failed." + e.getMessage());
            throw new IllegalStateException("write the index base path failed.", e);
        } finally {
            // The codec is deconfigured for the same prefix whenever one was computed, whether or
            // not the write succeeded.
            if(tmpPath != null) {
                FenvovelSearchCodec.deconfig(tmpPath);
            }
            try {
                // Close errors are swallowed so they never hide the result of the write itself.
                if(writer != null) {
                    writer.close();
                }
                if(luceneDir != null) {
                    luceneDir.close();
                }
            } catch (IOException e) {
                //ignore
            }
        }
    }

    // resolve a file name inside the given directory, rejecting names that lead outside of it.
    private static File fileInside(File dir, String name) throws IOException {
        // Canonical paths resolve .. segments and symbolic links before the prefix check.
        File target = new File(dir, name);
        // The trailing separator stops a sibling such as root/dataX from passing as inside
        // root/data, and makes the folder itself fail, since its canonical path lacks that
        // separator.
        String base = dir.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(base)) {
            throw new IOException("file name [" + name + "] resolves outside of " + dir.getAbsolutePath());
        }
        return target;
    }

    /**
     * Replaces the documents of the incremental index with it in the index at targetPath, in one
     * commit. On failure the writer is rolled back, so nothing of it is committed.
     */
    private void ingest(File targetPath, File incrementalDataPath) throws IOException {
        // The target directory is opened before the try block; IOUtils.close in the finally closes
        // it along with the delta directory, skipping whichever is null.
        Directory targetDir = FSDirectory.open(targetPath);
        IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_45, new KeywordAnalyzer());
        FenvovelSearchCodec codec = new FenvovelSearchCodec();
        iwc.setCodec(codec);
        IndexWriter targetWriter = null;
        Directory incrementalDir = null;
        try {
            targetWriter = new IndexWriter(targetDir, iwc);
            //try to delete the places first.
            deleteIndex(targetWriter, incrementalDataPath);
            // start ingest.
            incrementalDir = FSDirectory.open(incrementalDataPath);
            // addIndexes copies the delta's segments into the target as they are, so the delta
            // must already be a complete Lucene index built with a matching codec.
            targetWriter.addIndexes(incrementalDir);
            targetWriter.commit();
            // Clearing the reference after a successful close keeps the finally block from rolling
            // back a writer that has already committed.
            targetWriter.close();
            targetWriter = null;
        } finally {
            if (targetWriter != null) {
                // Rollback discards any change not yet committed and closes the writer.
                targetWriter.rollback();
            }
            IOUtils.close(incrementalDir, targetDir);
        }
    }

    // delete the index based on the delete list file.
    @SuppressWarnings("deprecation")
    private void deleteIndex(IndexWriter writer, File incrementalPath) throws IOException {
        try {
            // Only POI and ADDRESS use the delete list file, read from the incremental folder; any
            // other layer but ENTITY_INSIGHTS leaves the index unchanged here.
            if(  layer.equals(IncrementalService.LayerType.POI) || layer.equals(IncrementalService.LayerType.ADDRESS)) {
            File deleteFile = new File(incrementalPath + File.separator + DELETE_FILE);
            if(deleteFile.exists() && deleteFile.isFile()) {
                SearchLogger.debug("deleting entity ...");
                for(String line : FileUtils.readLines(deleteFile)) {
                    String id = line.split(PIPE)[0];
                    if(StringUtils.isEmpty(id))
                        continue;    
                    // A Term matches the field named by getLuceneID exactly, so the id must equal
                    // the stored value with the same case and no trimming.
                    Term term = new Term(getLuceneID(), id);

                    writer.deleteDocuments(term);
                }
                // The deletions are committed here, before the delta is added, and stay committed
                // even if the later addIndexes fails and the writer is rolled back.
                writer.commit();
            }
             } else if ( layer.equals(IncrementalService.LayerType.ENTITY_INSIGHTS) ) {
            //delete all the documents.
            writer.deleteAll();
        }
        } catch (IOException e) {
            throw e;
        }
    }
}
