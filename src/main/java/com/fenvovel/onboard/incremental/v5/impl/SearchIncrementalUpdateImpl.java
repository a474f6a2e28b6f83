/*
 * Applies incremental change sets to Lucene search indexes for the POI, ADDRESS and
 * ENTITY_INSIGHTS layers inside a new time-stamped working directory. initialise stores roots,
 * context and transaction tag per layer in the shared DataContext singleton, and prepare depends
 * on it because it reads those paths back. prepare groups valid change sets by target directory
 * into MergedSpace objects and merges each group's deltas into a temporary index. It then copies
 * the current index in, deletes listed ids, adds the delta and returns a context of space records.
 * cleanup parses such a context and removes unused or empty directories.
 */
package com.fenvovel.onboard.incremental.v5.impl;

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
import org.apache.lucene.util.Version;

/**
 * Each instance is bound to the one layer handed to the superclass, and every DataContext read and
 * write below is keyed by that layer, so instances for different layers keep separate entries in
 * the shared singleton.
 */
public class SearchIncrementalUpdateImpl extends IncrementalUpdate {

    /**
     * Context string built by createContext at the end of a successful prepare; each successful
     * prepare overwrites it and returns it in the response, and a failed prepare leaves the
     * previous value in place.
     */
    private String currContext;

    /**
     * Disables Java assertions for the IndexWriter class through its own class loader; by the
     * ClassLoader rules this only takes effect if IndexWriter has not yet been initialised by that
     * loader.
     */
    void turnoffAssertion() {

        IndexWriter.class.getClassLoader().setClassAssertionStatus(IndexWriter.class.getName(),
                false);
    }

    /**
     * The layer is stored by the superclass and is read by every method here through the inherited
     * layer field.
     */
    public SearchIncrementalUpdateImpl(IncrementalService.LayerType layer) {
        super(layer);
    }

    @Override
    public IncrementalService.LayerType getLayer() {
        return layer;
    }

    @Override
    public Map<String, String> initialise(String rootBasePath, String context,
            String transactionTimestamp) {
        // Delegates with a null delta root, which the four-argument overload replaces with the
        // base root.
        return initialise(rootBasePath, null, context, transactionTimestamp);
    }

    @Override
    public Map<String, String> initialise(String rootBasePath, String rootDeltaPath, String context,
            String transactionTimestamp) {
        // Normalises separators on both roots, stores them with the context and transaction tag in
        // DataContext for this layer, and returns the per-layer context map. Any exception is
        // logged and null is returned, so callers have to check for null.
        try {
            rootBasePath = PathUtil.covertFileSeparator(rootBasePath);
            rootDeltaPath = PathUtil.covertFileSeparator(rootDeltaPath);
            DataContext.getInstance().setRootBasePath(layer, rootBasePath);

            // A null or non-directory delta root falls back to the base root; e.g. a base of
            // /data/base with no delta root stores /data/base as both roots, so prepare later
            // creates its working directory under the base root.
            if (rootDeltaPath == null || !new File(rootDeltaPath).isDirectory()) {
                rootDeltaPath = rootBasePath;
            }
            DataContext.getInstance().setRootDeltaPath(layer, rootDeltaPath);
            DataContext.getInstance().setContext(layer, context);
            DataContext.getInstance().setTransactionTag(layer, transactionTimestamp);

            // The map returned here is read back by prepare and cleanup; below, its keys are used
            // as space codes and region names whose values are index directories.
            return DataContext.getInstance().getContextMap(layer);
        } catch (Exception e) {
            SearchLogger.error(e, "initialise API failed!");
        }
        return null;
    }

    @Override
    public long getTotalSpaceSize(String[] spaceNames, long extraSize, String context) {
        // ENTITY_INSIGHTS skips measurement entirely and returns only the extra size, without
        // setting the context.
        if (layer == IncrementalService.LayerType.ENTITY_INSIGHTS)
            return extraSize;
        // The context is set first so that getContextMap below reflects the context passed in.
        DataContext.getInstance().setContext(layer, context);

        Map<String, String> currContextMap = DataContext.getInstance().getContextMap(layer);

        Map<String, SpaceInfo> spaceMap = new HashMap<String, SpaceInfo>();

        // Spaces are gathered in a map keyed by space code, so a code reported under several names
        // is only counted once.
        for (String spaceName : spaceNames) {
            SpaceInfo[] spaceInfo = getSpaceInfo(spaceName);
            for (SpaceInfo sub : spaceInfo) {
                spaceMap.put(sub.getSpaceCode(), sub);
            }
        }

        long totalSize = 0;

        Set<String> tmpPath = new HashSet<String>();
        for (SpaceInfo spaceInfo : spaceMap.values()) {
            // Only spaces that carry a version contribute to the size.
            if (spaceInfo.getVersion() != null) {
                String dataPath = currContextMap.get(spaceInfo.getSpaceCode());
                // all admin spaces share the admin index path
                if (spaceInfo.getSpaceCode().contains("admin".toUpperCase(Locale.ROOT)))
                    dataPath = currContextMap.get("admin".toUpperCase(Locale.ROOT));
                // The set of seen paths stops double counting when several spaces, such as all
                // admin spaces, resolve to the same directory.
                if (tmpPath.add(dataPath))
                    totalSize += getFolderSize(new File(dataPath));
            }
        }

        // Converts bytes to mebibytes and triples the result; e.g. 536870912 bytes gives 536870912
        // * 3 / 1024 / 1024 = 1536. The value is raised to 1 when below it, so the return is at
        // least 1 + extraSize.
        long value = (long) (totalSize * 1.0 * 3d / 1024 / 1024);
        if (value < 1)
            value = 1;
        value += extraSize;
        return value;
    }

    @Override
    public SpaceInfo[] getSpaceInfo(String dataPath) {
        // The argument is passed to DataContext unchanged; getTotalSpaceSize passes space names
        // through this parameter.
        return DataContext.getInstance().getSpaceInfo(layer, dataPath);
    }

    @Override
    public PrepareResponse prepare(ChangeSetInfo[] changeSetInfo, String context) {
        // Assertions are turned off before any IndexWriter is created during this call.
        turnoffAssertion();
        try {
            // detectZipFile is inherited; an IOException from it ends prepare with S_IO_ERROR
            // before the context is changed.
            detectZipFile(changeSetInfo);
        } catch (IOException e1) {
            PrepareResponse response = new PrepareResponse();
            response.setStatus(new Status(ErrorCode.S_IO_ERROR, e1.getMessage()));
            return response;
        }

        // The context is set before dispatch because each layer-specific prepare reads the context
        // map from DataContext.
        DataContext.getInstance().setContext(layer, context);

        // Dispatch by layer; any other layer returns a response carrying S_UNKNOWN_ERROR and a
        // text naming the layer.
        switch (layer) {
        case POI:
            return preparePoi(changeSetInfo);
        case ADDRESS:
            return prepareAddress(changeSetInfo);
        case ENTITY_INSIGHTS:
            return prepareKnowledge(changeSetInfo);
        default:
            return new PrepareResponse(new Status(ErrorCode.S_UNKNOWN_ERROR, null),
                    "Unknown Layer Name[" + layer + "]");
        }
    }

    /**
     * POI variant. Change sets are grouped by workingPath/poi/<region>, where region is the
     * lower-cased part before a dot, or empty so the group is workingPath/poi itself. Each group's
     * deltas are merged into workingPath/incremental/<group name>, the current index is copied
     * into the group directory, deletes are applied and the merged delta is added. Any Throwable
     * ends as S_UNKNOWN_ERROR with no context returned.
     */
    protected PrepareResponse preparePoi(ChangeSetInfo[] changeSetInfos) {
        PrepareResponse response = new PrepareResponse();
        String rootPath = DataContext.getInstance().getRootBasePath(layer);
        SearchLogger.debug("rootBasePath:" + rootPath);

        String rootDeltaPath = DataContext.getInstance().getRootDeltaPath(layer);
        SearchLogger.debug("rootDeltaPath:" + rootDeltaPath);

        Map<String, String> currPath = DataContext.getInstance().getContextMap(layer);
        SearchLogger.debug("currPath:" + currPath);

        try {
            SearchLogger.info("[PREPARE] - start prepare");
            // The millisecond timestamp in the name gives each prepare call a separate working
            // directory under the delta root.
            File workingPath = new File(rootDeltaPath,
                    "work_path_" + Calendar.getInstance().getTimeInMillis());
            Map<String, Object> contextObj = new HashMap<String, Object>();
            // The same map object is filled with space records below and finally serialised by
            // createContext.
            DataContext.getInstance().setContextJSONArray(layer, contextObj);
            // Keyed by absolute target directory, so all change sets for one region accumulate
            // into one MergedSpace.
            Map<String, MergedSpace> dataToIngest = new HashMap<String, MergedSpace>();

            for (ChangeSetInfo sub : changeSetInfos) {
                // Invalid change sets are only logged and skipped; they add nothing to the
                // context.
                if (sub.isValid()) {
                    String spaceName = sub.getSpaceName();

                    String region = "";
                    SpaceInfo spaceInfo = null;
                    String basePath = null;
                    // A dotted name REGION.CODE looks up CODE and reads the base path under
                    // REGION.<space region>, while an undotted name reads it under the space
                    // region alone. With more than one dot, only the first two parts are used.
                    if (spaceName.contains(".")) {

                        String[] items = spaceName.split("\\.");
                        region = items[0];

                        spaceInfo = SpaceInfoUtil.getInstance().getSpaceInfoWithSpaceCode(items[1]);
                        basePath = currPath.get(new StringBuilder().append(region).append(".")
                                .append(spaceInfo.getRegion().name()).toString());
                    } else {
                        spaceInfo = SpaceInfoUtil.getInstance().getSpaceInfoWithSpaceCode(spaceName);
                        basePath = currPath.get(spaceInfo.getRegion().name());
                    }

                    SearchLogger
                            .debug("  processing changset[" + sub.getSpaceName() + "," + basePath
                                    + "," + sub.getParentPath() + "]...");
                    File subPath = new File(workingPath, layer.name().toLowerCase(Locale.ROOT)
                            + File.separator + region.toLowerCase(Locale.ROOT));
                    MergedSpace mergedSpace = dataToIngest.get(subPath.getAbsolutePath());
                    // The base path is only taken from the first change set of a group; later ones
                    // for the same directory add only delta paths, files and spaces.
                    if (mergedSpace == null) {
                        mergedSpace = new MergedSpace();

                        mergedSpace.setCurrentIndexPath(basePath);
                    }
                    mergedSpace.addDeltaIndexPath(sub.getParentPath());
                    mergedSpace.addDeltaIndexFiles(sub.getDataFilePaths());
                    // Both name arguments are the full change-set space name, dot included, so the
                    // dotted form becomes the space code recorded in the context.
                    mergedSpace.addSpaces(new SpaceInfo(sub.getSpaceName(), sub.getSpaceName(),
                            sub.getVersion()));
                    dataToIngest.put(subPath.getAbsolutePath(), mergedSpace);
                } else {
                    SearchLogger.warn("  the change set info is not avalible for space ["
                            + sub.getSpaceName() + "].");
                }
            }
            // Merged delta indexes are built under workingPath/incremental, and each one is
            // removed after it has been added.
            File incrementalPath = new File(workingPath, "incremental");

            // For each group: merge the deltas, record the context entries, rebuild the group
            // directory from the current index, then apply deletes and add the delta. HashMap key
            // order means groups are handled in no fixed order.
            for (String path : dataToIngest.keySet()) {
                SearchLogger.debug("  BEGIN ingest incremental data at path[" + path + "]");
                MergedSpace mergedSpace = dataToIngest.get(path);
                File tmp = new File(incrementalPath, new File(path).getName());
                SearchLogger.debug("    merging delta index [" + mergedSpace + "]...");
                // Produces a single-segment index in tmp from every delta directory of the group.
                mergeDeltaIndex(tmp, mergedSpace);

                // Each space in the group gets a record under its own code, pointing at the group
                // path and carrying its version.
                for (SpaceInfo sub : mergedSpace) {
                    Map<String, String> spaceRecord0 = new LinkedHashMap<String, String>(3);
                    spaceRecord0.put("space_name", sub.getSpaceCode());
                    spaceRecord0.put("path", path);
                    spaceRecord0.put("version", sub.getVersion());
                    contextObj.put(sub.getSpaceCode(), spaceRecord0);

                    // getRegion is inherited. Its result gets a record with an empty version, and
                    // if that result is dotted, e.g. A.B, the part B also gets a record pointing
                    // at the parent of the group path.
                    String subSpace = getRegion(sub.getSpaceCode());
                    Map<String, String> spaceRecord = new LinkedHashMap<String, String>(3);
                    spaceRecord.put("space_name", subSpace);
                    spaceRecord.put("path", path);
                    spaceRecord.put("version", "");
                    contextObj.put(subSpace, spaceRecord);

                    if (subSpace.contains(".")) {

                        String parRegion = subSpace.split("\\.")[1];

                        Map<String, String> parSpaceRecord = new LinkedHashMap<String, String>(3);
                        parSpaceRecord.put("space_name", parRegion);
                        parSpaceRecord.put("path", new File(path).getParent());
                        parSpaceRecord.put("version", "");
                        contextObj.put(parRegion, parSpaceRecord);

                    }

                }

                // Old content of the group directory is removed so that the copy below starts from
                // nothing.
                FileUtils.deleteDirectory(new File(path));

                // With no base path for the group nothing is copied and the writer below starts a
                // fresh index; PathUtil.fileFilter decides which files are copied.
                if (mergedSpace.getCurrentIndexPath() != null) {
                    FileUtils.copyDirectory(new File(mergedSpace.getCurrentIndexPath()),
                            new File(path), PathUtil.fileFilter);
                }

                String baseIndexPath = null;
                // When no current index was copied the directory may not exist, so the relative
                // path and codec version are skipped and the default codec is used.
                FSDirectory workingDir = FSDirectory.open(new File(path));
                if (new File(path).exists()) {
                    // Stores the path relative to the working root; e.g. working root
                    // /d/work_path_1 and path /d/work_path_1/poi/static give poi/static, the + 1
                    // dropping the separator.
                    writeRelativeIndexPath(new File(path),
                            path.substring(workingPath.getAbsolutePath().length() + 1));

                    // Reads the codec version name of the copied index so that the writer keeps
                    // writing in that version.
                    baseIndexPath = CodecUtil.retrieveCodecVer(FenvovelSearchCodec.class,
                            workingDir, false);

                }
                SearchLogger.debug(
                        "    merging working index[" + path + "] with delta index[" + tmp + "]...");
                // The codec matches the copied index when its version is known; valueOf throws if
                // the stored name is not a CodecVer constant, which ends prepare with
                // S_UNKNOWN_ERROR.
                IndexWriterConfig iwConf = new IndexWriterConfig(Version.LUCENE_45,
                        new KeywordAnalyzer());
                if (baseIndexPath != null) {
                    iwConf.setCodec(
                            new FenvovelSearchCodec(FenvovelCodec.CodecVer.valueOf(baseIndexPath)));
                } else
                    iwConf.setCodec(new FenvovelSearchCodec());

                // If any step before close throws, the finally block rolls the writer back;
                // setting it to null after close is what skips the rollback on success.
                IndexWriter indexWriter = new IndexWriter(workingDir, iwConf);
                try {

                // Deletes documents whose ID field equals the first column of each line in the
                // group's delete files, and commits.
                deleteIndex(indexWriter, getLuceneID(mergedSpace),
                        mergedSpace.getMergedIncrementalDeleteFileList());
                FSDirectory incrementalDir = FSDirectory.open(tmp);
                // Commit data of the working index is merged with the delta's, delta values
                // winning on equal keys, so the stored RELATIVE_PATH remains unless the delta
                // carries its own.
                Map<String, String> userData = CodecUtil.getUserData(workingDir);
                userData.putAll(CodecUtil.getUserData(incrementalDir));
                indexWriter.setCommitData(userData);
                // addIndexes copies the delta's segments in; commit and close then persist them
                // with the merged commit data.
                indexWriter.addIndexes(incrementalDir);
                indexWriter.commit();
                indexWriter.close();
                indexWriter = null;
                incrementalDir.close();
                workingDir.close();
                } finally {
                    if (indexWriter != null) {
                        indexWriter.rollback();
                    }
                }
                // The temporary merged delta of this group is no longer needed once added.
                FileUtils.deleteDirectory(tmp);
                SearchLogger.debug("  END ingest incremental data at path[" + path + "]");
            }
            SearchLogger.info("[PREPARE] - end prepare");
            // Removes the whole incremental folder after all groups are done.
            FileUtils.deleteDirectory(incrementalPath);

            response.setStatus(new Status(ErrorCode.S_OK, "Prepare Success"));

            // The WORK_PATH record lets cleanup find this working directory later.
            Map<String, String> spaceRecord = new LinkedHashMap<String, String>(3);
            spaceRecord.put("space_name", "WORK_PATH");
            spaceRecord.put("path", workingPath.getAbsolutePath());
            spaceRecord.put("version", "");
            contextObj.put("WORK_PATH", spaceRecord);
            // createContext is inherited; cleanup parses the string it receives as a JSON object
            // whose space array holds space_name, path and version fields.
            currContext = createContext(contextObj);

            response.setDataContext(this.currContext);
        } catch (Throwable e) {
            SearchLogger.error(e, e.getMessage());
            response.setStatus(new Status(ErrorCode.S_UNKNOWN_ERROR, "Prepare Failed"));
        }
        return response;
    }

    /**
     * ADDRESS variant of the same pipeline. Groups come from getRelativeAddressIndexPath, and
     * every underscored admin space is routed to the shared ADMIN index. For countries whose base
     * index is not state based, a record for the country-wide space code is added before merging.
     */
    protected PrepareResponse prepareAddress(ChangeSetInfo[] changeSetInfos) {
        PrepareResponse response = new PrepareResponse();
        String rootPath = DataContext.getInstance().getRootBasePath(layer);
        SearchLogger.debug("rootBasePath:" + rootPath);

        String rootDeltaPath = DataContext.getInstance().getRootDeltaPath(layer);
        SearchLogger.debug("rootDeltaPath:" + rootDeltaPath);

        Map<String, String> currPath = DataContext.getInstance().getContextMap(layer);
        SearchLogger.debug("currPath:" + currPath);

        try {
            SearchLogger.info("[PREPARE] - start prepare");
            File workingPath = new File(rootDeltaPath,
                    "work_path_" + Calendar.getInstance().getTimeInMillis());
            Map<String, Object> contextObj = new HashMap<String, Object>();
            DataContext.getInstance().setContextJSONArray(layer, contextObj);
            Map<String, MergedSpace> dataToIngest = new HashMap<String, MergedSpace>();
            for (ChangeSetInfo sub : changeSetInfos) {
                if (sub.isValid()) {

                    String[] tmpSpaces = sub.getSpaceName().split("_");
                    String spaceName = sub.getSpaceName();
                    SpaceInfo spaceInfo = null;
                    String basePath = null;

                    // An underscored name containing ADMIN, e.g. XX_ADMIN, is mapped to the single
                    // ADMIN space, and its base path is read under ADMIN.
                    if (tmpSpaces.length > 1 && spaceName.contains("admin".toUpperCase(Locale.ROOT))) {
                        spaceName = "admin".toUpperCase(Locale.ROOT);
                        basePath = currPath.get(spaceName);
                    } else {

                        // For a dotted name the first lookup uses the whole name and is then
                        // replaced by a lookup of the part after the dot, while region keeps the
                        // part before it.
                        spaceInfo = SpaceInfoUtil.getInstance().getSpaceInfoWithSpaceCode(spaceName);
                        String region = "";
                        if (spaceName.contains(".")) {
                            String[] items = spaceName.split("\\.");
                            region = items[0];
                            spaceInfo = SpaceInfoUtil.getInstance().getSpaceInfoWithSpaceCode(items[1]);
                        }
                        String countryCode = spaceInfo.getCountryCode();
                        // State-based countries keep a base index per space name. Otherwise the
                        // base comes from the country-wide code CC_CC, prefixed with REGION. when
                        // dotted; e.g. country de with region DOOR gives DOOR.DE_DE, since only
                        // the CC_CC part is upper-cased.
                        if (SpaceInfoUtil.getInstance().isBaseIndexStateBased(IncrementalService.LayerType.ADDRESS,
                                countryCode))
                            basePath = currPath.get(spaceName);
                        else {
                            String spaceCode = new StringBuilder().append(countryCode).append("_")
                                    .append(countryCode).toString().toUpperCase(Locale.ROOT);
                            if (region != null && region.length() != 0)
                                spaceCode = new StringBuilder().append(region).append(".")
                                        .append(spaceCode).toString();
                            // Recorded before merging, pointing at the group directory that this
                            // change set will be written to.
                            Map<String, String> spaceRecord = new LinkedHashMap<String, String>(3);
                            spaceRecord.put("space_name", spaceCode);
                            spaceRecord.put("path",
                                    new File(workingPath,
                                            layer.name().toLowerCase(Locale.ROOT) + File.separator
                                                    + getRelativeAddressIndexPath(spaceName))
                                                            .getAbsolutePath());
                            spaceRecord.put("version", "");
                            contextObj.put(spaceCode, spaceRecord);

                            basePath = currPath.get(spaceCode);
                        }
                    }

                    SearchLogger.debug("  processing changset for address [" + spaceName + ","
                            + basePath + "," + sub.getParentPath() + "]...");
                    // E.g. an undotted name of a state-based country us with state ca gives
                    // workingPath/address/us/street/ca, a country-based de gives .../de/street/de,
                    // and ADMIN gives workingPath/address/admin.
                    File subPath = new File(workingPath,
                            layer.name().toLowerCase(Locale.ROOT) + File.separator
                                    + getRelativeAddressIndexPath(spaceName));
                    MergedSpace mergedSpace = dataToIngest.get(subPath.getAbsolutePath());
                    if (mergedSpace == null) {
                        mergedSpace = new MergedSpace();

                        mergedSpace.setCurrentIndexPath(basePath);
                    }
                    mergedSpace.addDeltaIndexPath(sub.getParentPath());
                    mergedSpace.addDeltaIndexFiles(sub.getDataFilePaths());
                    // Keeps both the original change-set name and the resolved name, ADMIN for
                    // admin sets, in the SpaceInfo.
                    mergedSpace.addSpaces(
                            new SpaceInfo(sub.getSpaceName(), spaceName, sub.getVersion()));
                    dataToIngest.put(subPath.getAbsolutePath(), mergedSpace);
                } else {
                    SearchLogger.warn("  the change set info is not avalible for space ["
                            + sub.getSpaceName() + "].");
                }
            }
            File incrementalPath = new File(workingPath, "incremental");
            for (String path : dataToIngest.keySet()) {
                SearchLogger.debug("  BEGIN ingest incremental data at path[" + path + "]");
                MergedSpace mergedSpace = dataToIngest.get(path);
                File tmp = new File(incrementalPath, new File(path).getName());
                SearchLogger.debug("    merging delta index [" + mergedSpace + "]...");
                mergeDeltaIndex(tmp, mergedSpace);
                // Each space gets a record under its inner space code; a space whose name is ADMIN
                // also gets one under its space code, so both keys point at the shared group path.
                for (SpaceInfo sub : mergedSpace) {
                    Map<String, String> spaceRecord = new LinkedHashMap<String, String>(3);
                    spaceRecord.put("space_name", sub.getInnerSpaceCode());
                    spaceRecord.put("path", path);
                    spaceRecord.put("version", sub.getVersion());
                    contextObj.put(sub.getInnerSpaceCode(), spaceRecord);

                    if (sub.getSpaceName().equals("admin".toUpperCase(Locale.ROOT))) {
                        Map<String, String> spaceRecord0 = new LinkedHashMap<String, String>(3);
                        spaceRecord0.put("space_name", sub.getSpaceCode());
                        spaceRecord0.put("path", path);
                        spaceRecord0.put("version", sub.getVersion());
                        contextObj.put(sub.getSpaceCode(), spaceRecord0);
                    }

                }

                // Same rebuild as for POI: the old directory is cleared and the current index
                // copied in through the file filter.
                FileUtils.deleteDirectory(new File(path));

                if (mergedSpace.getCurrentIndexPath() != null) {
                    FileUtils.copyDirectory(new File(mergedSpace.getCurrentIndexPath()),
                            new File(path), PathUtil.fileFilter);
                }

                String baseIndexPath = null;
                // As for POI, a missing directory skips the relative path and the codec version
                // lookup.
                FSDirectory workingDir = FSDirectory.open(new File(path));
                if (new File(path).exists()) {
                    writeRelativeIndexPath(new File(path),
                            path.substring(workingPath.getAbsolutePath().length() + 1));

                    baseIndexPath = CodecUtil.retrieveCodecVer(FenvovelSearchCodec.class,
                            workingDir, false);

                }
                SearchLogger.debug(
                        "    merging working index[" + path + "] with delta index[" + tmp + "]...");
                IndexWriterConfig iwConf = new IndexWriterConfig(Version.LUCENE_45,
                        new KeywordAnalyzer());

                // The codec follows the copied index version when it was found.
                if (baseIndexPath != null) {
                    iwConf.setCodec(
                            new FenvovelSearchCodec(FenvovelCodec.CodecVer.valueOf(baseIndexPath)));
                } else
                    iwConf.setCodec(new FenvovelSearchCodec());

                // Rolled back in finally unless close was reached.
                IndexWriter indexWriter = new IndexWriter(workingDir, iwConf);
                try {
                // Deletes use the id field for this layer.
                deleteIndex(indexWriter, getLuceneID(mergedSpace),
                        mergedSpace.getMergedIncrementalDeleteFileList());
                FSDirectory incrementalDir = FSDirectory.open(tmp);
                Map<String, String> userData = CodecUtil.getUserData(workingDir);
                userData.putAll(CodecUtil.getUserData(incrementalDir));
                indexWriter.setCommitData(userData);
                indexWriter.addIndexes(incrementalDir);
                indexWriter.commit();
                indexWriter.close();
                indexWriter = null;
                incrementalDir.close();
                workingDir.close();
                } finally {
                    if (indexWriter != null) {
                        indexWriter.rollback();
                    }
                }
                FileUtils.deleteDirectory(tmp);
                SearchLogger.debug("  END ingest incremental data at path[" + path + "]");
            }
            SearchLogger.info("[PREPARE] - end prepare");
            FileUtils.deleteDirectory(incrementalPath);
            response.setStatus(new Status(ErrorCode.S_OK, "Prepare Success"));

            Map<String, String> spaceRecord = new LinkedHashMap<String, String>(3);
            spaceRecord.put("space_name", "WORK_PATH");
            spaceRecord.put("path", workingPath.getAbsolutePath());
            spaceRecord.put("version", "");
            contextObj.put("WORK_PATH", spaceRecord);
            this.currContext = createContext(contextObj);

            response.setDataContext(this.currContext);
        } catch (Throwable e) {
            SearchLogger.error(e, e.getMessage());
            response.setStatus(new Status(ErrorCode.S_UNKNOWN_ERROR, "Prepare Failed"));
        }
        return response;
    }

    /**
     * ENTITY_INSIGHTS variant. Each space name is reduced to a key that selects both the base path
     * and the group workingPath/entity_insights/<key lower-cased>. Groups containing common are
     * copied as plain files, the others merged as indexes. merge then either replaces the working
     * index or applies deletes and adds the delta.
     */
    public PrepareResponse prepareKnowledge(ChangeSetInfo[] changeSetInfos) {
        PrepareResponse response = new PrepareResponse();
        String rootPath = DataContext.getInstance().getRootBasePath(layer);
        SearchLogger.debug("rootBasePath:" + rootPath);

        String rootDeltaPath = DataContext.getInstance().getRootDeltaPath(layer);
        SearchLogger.debug("rootDeltaPath:" + rootDeltaPath);

        Map<String, String> currPath = DataContext.getInstance().getContextMap(layer);
        SearchLogger.debug("currPath:" + currPath);

        try {
            SearchLogger.info("[PREPARE] - start prepare");
            File workingPath = new File(rootDeltaPath,
                    "work_path_" + Calendar.getInstance().getTimeInMillis());
            Map<String, Object> contextObj = new HashMap<String, Object>();
            DataContext.getInstance().setContextJSONArray(layer, contextObj);
            Map<String, MergedSpace> dataToIngest = new HashMap<String, MergedSpace>();
            for (ChangeSetInfo sub : changeSetInfos) {
                if (sub.isValid()) {
                    String spaceName = sub.getSpaceName();
                    // E.g. X.CATEGORY becomes CATEGORY and X_CHAIN-2 becomes CHAIN, while an
                    // undotted name without exactly one underscore stays whole.
                    if (spaceName.contains(".")) {
                        spaceName = spaceName.split("\\.")[1];
                    } else {
                        String[] tmps = spaceName.split("_");
                        if (tmps.length == 2) {
                            spaceName = tmps[1].split("-")[0];
                        }
                    }
                    // The reduced key is also the lookup key into the current context map.
                    String basePath = currPath.get(spaceName);
                    SearchLogger.debug("  processing changset for address [" + spaceName + ","
                            + basePath + "," + sub.getParentPath() + "]...");
                    File subPath = new File(workingPath,
                            layer.name().toLowerCase(Locale.ROOT) + File.separator
                                    + getRelativeKnowledgeIndexPath(spaceName));
                    MergedSpace mergedSpace = dataToIngest.get(subPath.getAbsolutePath());
                    if (mergedSpace == null) {
                        mergedSpace = new MergedSpace();

                        mergedSpace.setCurrentIndexPath(basePath);
                    }
                    mergedSpace.addDeltaIndexPath(sub.getParentPath());
                    mergedSpace.addDeltaIndexFiles(sub.getDataFilePaths());
                    mergedSpace.addSpaces(
                            new SpaceInfo(sub.getSpaceName(), spaceName, sub.getVersion()));
                    dataToIngest.put(subPath.getAbsolutePath(), mergedSpace);
                } else {
                    SearchLogger.warn("  the change set info is not avalible for space ["
                            + sub.getSpaceName() + "].");
                }
            }
            File incrementalPath = new File(workingPath, "incremental");
            for (String path : dataToIngest.keySet()) {
                SearchLogger.debug("  BEGIN ingest incremental data at path[" + path + "]");
                MergedSpace mergedSpace = dataToIngest.get(path);
                File tmp = new File(incrementalPath, new File(path).getName());
                SearchLogger.debug("    merging delta index [" + mergedSpace + "]...");
                // Whether the group holds a common space decides between a file copy and an index
                // merge.
                if (mergedSpace.contains("common")) {
                    mergeDeltaFile(tmp, mergedSpace);
                } else
                    mergeDeltaIndex(tmp, mergedSpace);

                // Reassigned for every space in the loop, so only the last space iterated decides
                // whether the index is overwritten.
                boolean isOverwriteFile = false;
                for (SpaceInfo sub : mergedSpace) {
                    Map<String, String> spaceRecord = new LinkedHashMap<String, String>(3);
                    spaceRecord.put("space_name", sub.getInnerSpaceCode());
                    spaceRecord.put("path", path);
                    spaceRecord.put("version", sub.getVersion());
                    contextObj.put(sub.getInnerSpaceCode(), spaceRecord);

                    // Besides the inner code, every space also gets a record under its name, both
                    // pointing at the group path.
                    Map<String, String> spaceRecord0 = new LinkedHashMap<String, String>(3);
                    spaceRecord0.put("space_name", sub.getSpaceName());
                    spaceRecord0.put("path", path);
                    spaceRecord0.put("version", sub.getVersion());
                    contextObj.put(sub.getSpaceName(), spaceRecord0);

                    isOverwriteFile = SpaceInfoUtil.getInstance().isOverwriteSpace(sub.getInnerSpaceCode());
                }

                FileUtils.deleteDirectory(new File(path));

                if (mergedSpace.getCurrentIndexPath() != null) {
                    FileUtils.copyDirectory(new File(mergedSpace.getCurrentIndexPath()),
                            new File(path), PathUtil.fileFilter);
                }

                String baseIndexPath = null;
                // A missing directory skips the relative path and the codec version lookup, as in
                // the other variants.
                FSDirectory workingDir = FSDirectory.open(new File(path));
                if (new File(path).exists()) {
                    writeRelativeIndexPath(new File(path),
                            path.substring(workingPath.getAbsolutePath().length() + 1));

                    baseIndexPath = CodecUtil.retrieveCodecVer(FenvovelSearchCodec.class,
                            workingDir, false);

                }
                SearchLogger.debug(
                        "    merging working index[" + path + "] with delta index[" + tmp + "]...");
                IndexWriterConfig iwConf = new IndexWriterConfig(Version.LUCENE_45,
                        new KeywordAnalyzer());
                // Same codec choice as in the other variants.
                if (baseIndexPath != null) {
                    iwConf.setCodec(
                            new FenvovelSearchCodec(FenvovelCodec.CodecVer.valueOf(baseIndexPath)));
                } else
                    iwConf.setCodec(new FenvovelSearchCodec());

                IndexWriter indexWriter = new IndexWriter(workingDir, iwConf);
                try {
                // merge either replaces the working directory content with tmp or deletes, adds,
                // force-merges and commits.
                merge(isOverwriteFile, indexWriter, tmp, workingDir, mergedSpace);

                // Closing only after merge means the rollback in finally runs if merge throws.
                indexWriter.close();
                indexWriter = null;
                workingDir.close();
                } finally {
                    if (indexWriter != null) {
                        indexWriter.rollback();
                    }
                }
                FileUtils.deleteDirectory(tmp);
                SearchLogger.debug("  END ingest incremental data at path[" + path + "]");
            }
            SearchLogger.info("[PREPARE] - end prepare");
            FileUtils.deleteDirectory(incrementalPath);
            response.setStatus(new Status(ErrorCode.S_OK, "Prepare Success"));

            Map<String, String> spaceRecord = new LinkedHashMap<String, String>(3);
            spaceRecord.put("space_name", "WORK_PATH");
            spaceRecord.put("path", workingPath.getAbsolutePath());
            spaceRecord.put("version", "");
            contextObj.put("WORK_PATH", spaceRecord);
            this.currContext = createContext(contextObj);

            response.setDataContext(this.currContext);
        } catch (Throwable e) {
            SearchLogger.error(e, e.getMessage());
            response.setStatus(new Status(ErrorCode.S_UNKNOWN_ERROR, "Prepare Failed"));
        }
        return response;
    }

    @Override
    public Status cleanup(String dataContext) {
        try {
            Map<String, String> deleteSpace = new HashMap<String, String>();
            Map<String, String> currContextMap = DataContext.getInstance().getContextMap(layer);
            if (currContextMap == null || currContextMap.size() == 0)
                return new Status(ErrorCode.S_INVALID_DATA_CONTEXT,
                        "the current context is not available!");

            String rootDeltaPath = DataContext.getInstance().getRootDeltaPath(layer);
            JsonParser parser = new JsonParser();
            JsonObject element = parser.parse(dataContext).getAsJsonObject();

            JsonArray spaces = element.getAsJsonObject().getAsJsonArray("space");
            File workPath = null;

            for (JsonElement sub : spaces) {
                JsonObject subObj = sub.getAsJsonObject();
                String spaceName = subObj.get("space_name").getAsString();
                // Each path is resolved by joining the delta root and the recorded path as
                // strings.
                String path = rootDeltaPath + File.separator + subObj.get("path").getAsString();
                if (spaceName.equals("WORK_PATH")) {
                    workPath = new File(path);
                    continue;
                }
                String version = subObj.get("version").getAsString();
                // A record is deleted if its space is unknown to the current context, or if it has
                // a version and the current context maps the space elsewhere. E.g. A with version
                // 3 and path p is kept when the current A is rootDelta/p, and otherwise
                // rootDelta/p is deleted; unversioned records with known names are kept.
                if (!currContextMap.containsKey(spaceName)
                        || (version != null && version.length() != 0
                                && !currContextMap.get(spaceName).equals(path))) {
                    SearchLogger.debug(
                            "space_name:" + spaceName + ", path:" + path + " is unused, can be cleaned.");
                    deleteSpace.put(spaceName, path);
                }
            }

            // Deletion only starts after scanning; for duplicate space names only the last path is
            // kept in the map.
            for (String sub : deleteSpace.keySet()) {
                FileUtils.deleteDirectory(new File(deleteSpace.get(sub)));
            }

            switch (layer) {
            case POI:
                // The static and volatile folders are removed when empty, then the whole working
                // directory goes if poi is left empty.
                if (workPath != null) {

                    File staticPath = new File(workPath,
                            "poi" + File.separator + "static");
                    if (staticPath.exists()) {
                        File[] files = staticPath.listFiles();
                        if (files == null || files.length == 0) {
                            SearchLogger.debug("the incremental working path:"
                                    + staticPath.getAbsolutePath() + " is empty, can be cleaned.");
                            FileUtils.deleteDirectory(staticPath);
                        }
                    }

                    File volatilePath = new File(workPath,
                            "poi" + File.separator + "volatile");
                    if (volatilePath.exists()) {
                        File[] files = volatilePath.listFiles();
                        if (files == null || files.length == 0) {
                            SearchLogger.debug("the incremental working path:"
                                    + volatilePath.getAbsolutePath() + " is empty, can be cleaned.");
                            FileUtils.deleteDirectory(volatilePath);
                        }
                    }

                    // Checked after the two removals above, so deleting them can be what empties
                    // poi.
                    File poiPath = new File(workPath, "poi");
                    if (poiPath.exists()) {
                        File[] files = poiPath.listFiles();
                        if (files == null || files.length == 0) {
                            SearchLogger.debug("the incremental working path:"
                                    + workPath.getAbsolutePath() + " is empty, can be cleaned.");
                            FileUtils.deleteDirectory(workPath);
                        }
                    }

                }
                break;
            case ADDRESS:
                if (workPath != null) {
                    File[] addressPath = new File(workPath,
                            "address").listFiles();

                    // For each country folder, an empty street or door folder deletes the whole
                    // country folder; once deleted, the later door check finds nothing.
                    for (File sub : addressPath) {
                        File streetPath = new File(sub, "street");
                        if (streetPath.exists()) {
                            File[] files = streetPath.listFiles();
                            if (files == null || files.length == 0) {
                                SearchLogger.debug("the incremental working path:"
                                        + sub.getAbsolutePath() + " is empty, can be cleaned.");
                                FileUtils.deleteDirectory(sub);
                            }
                        }

                        File doorPath = new File(sub, "door");
                        if (doorPath.exists()) {
                            File[] files = doorPath.listFiles();
                            if (files == null || files.length == 0) {
                                SearchLogger.debug("the incremental working path:"
                                        + sub.getAbsolutePath() + " is empty, can be cleaned.");
                                FileUtils.deleteDirectory(sub);
                            }
                        }

                    }
                    // When no country folders remain under address, the working directory itself
                    // is removed.
                    File addressPathFile = new File(workPath,
                            "address");
                    if (addressPathFile.exists()) {
                        File[] addressPathTmp = addressPathFile.listFiles();
                        if (addressPathTmp == null || addressPathTmp.length == 0) {
                            SearchLogger.debug("the incremental working path:"
                                    + workPath.getAbsolutePath() + " is empty, can be cleaned.");
                            FileUtils.deleteDirectory(workPath);
                        }
                    }

                }
                break;
            case ENTITY_INSIGHTS:
                if (workPath != null) {
                    // An empty working directory is removed; otherwise each empty type folder
                    // inside it is removed, and the working directory stays even if that leaves it
                    // empty.
                    File[] typePath = workPath.listFiles();
                    if (typePath == null || typePath.length == 0) {
                        SearchLogger.debug("the incremental working path:"
                                + workPath.getAbsolutePath() + " is empty, can be cleaned.");
                        FileUtils.deleteDirectory(workPath);
                    }
                    if (typePath != null) {
                        for (File sub : typePath) {
                            File[] subTmp = sub.listFiles();

                            if (subTmp == null || subTmp.length == 0) {
                                SearchLogger.debug("the incremental working path:"
                                        + sub.getAbsolutePath() + " is empty, can be cleaned.");
                                FileUtils.deleteDirectory(sub);
                            }
                        }
                    }
                }

                break;
            default:
                break;
            }

            return new Status(ErrorCode.S_OK, "Cleanup Success!");
        } catch (Throwable e) {
            SearchLogger.error(e, e.getMessage());
            return new Status(ErrorCode.S_UNKNOWN_ERROR, "Cleanup Failed!");
        }
    }

    /**
     * With override the working directory is emptied and tmp's filtered files are copied in around
     * the writer, which the caller then closes. Otherwise deletes are applied, commit data merged
     * with delta values winning, tmp added, the index forced to one segment and committed.
     */
    private void merge(boolean override, IndexWriter targetIndexWriter, File currentPath,
            FSDirectory subWorkingDir, MergedSpace mergedSpace) throws IOException {
        if (override) {
            FileUtils.cleanDirectory(subWorkingDir.getDirectory());
            FileUtils.copyDirectory(currentPath, subWorkingDir.getDirectory(), PathUtil.fileFilter);
        } else {
            FSDirectory incrementalDir = FSDirectory.open(currentPath);
            deleteIndex(targetIndexWriter, getLuceneID(mergedSpace),
                    mergedSpace.getMergedIncrementalDeleteFileList());
            Map<String, String> userData = CodecUtil.getUserData(subWorkingDir);
            userData.putAll(CodecUtil.getUserData(incrementalDir));
            targetIndexWriter.setCommitData(userData);
            targetIndexWriter.addIndexes(incrementalDir);
            targetIndexWriter.forceMerge(1);
            targetIndexWriter.commit();
            incrementalDir.close();
        }
    }

    /**
     * Writes relativePath as RELATIVE_PATH commit data into an index that has none, committing
     * through a temporary writer. Its FenvovelSearchCodec is configured with the index path and
     * the matching directory under the base root, and the configuration is removed in finally.
     */
    private void writeRelativeIndexPath(File indexPath, String relativePath) {
        Directory indexDir = null;
        IndexWriter fixedIndexWriterTmp = null;
        String path = null;
        try {
            indexDir = FSDirectory.open(indexPath);
            SegmentInfos sis = new SegmentInfos();
            // Reading segment infos throws when the directory holds no index, and that IOException
            // becomes the IllegalStateException below.
            sis.read(indexDir);
            Map<String, String> commitData = sis.getUserData();
            if (commitData != null && commitData.get("RELATIVE_PATH") == null) {
                commitData.put("RELATIVE_PATH", relativePath);
                path = ((FSDirectory) indexDir).getDirectory().getAbsolutePath();
                // Only written when the absolute path ends with relativePath; e.g.
                // /d/work_path_1/poi/static ends with poi/static, so the codec gets <base
                // root>/poi.
                if (path.endsWith(relativePath)) {
                    IndexWriterConfig tmpConf = new IndexWriterConfig(Version.LUCENE_45,
                            new KeywordAnalyzer());
                    // A single-element relative path such as poi has no parent and maps to the
                    // base root itself.
                    String relativeTmpPath = new File(relativePath).getParent();
                    if (relativeTmpPath == null)
                        relativeTmpPath = "";
                    String basePath = DataContext.getInstance().getRootBasePath(layer);
                    FenvovelSearchCodec tmpCodec = new FenvovelSearchCodec();
                    tmpCodec.config(path, new File(basePath, relativeTmpPath).getAbsolutePath());
                    tmpConf.setCodec(tmpCodec);

                    fixedIndexWriterTmp = new IndexWriter(indexDir, tmpConf);
                    // setCommitData followed by commit persists the updated map through the
                    // configured codec.
                    fixedIndexWriterTmp.setCommitData(commitData);

                    fixedIndexWriterTmp.commit();
                }

            }
        } catch (IOException e) {
            // Only an IOException is caught. It is logged and rethrown, so prepare fails.
            SearchLogger.error(e, "write the index base path failed." + e.getMessage());
            throw new IllegalStateException("write the index base path failed.", e);
        } finally {
            // deconfig runs only when path was set, which happens just before the codec is
            // configured.
            if (path != null)
                FenvovelSearchCodec.deconfig(path);
            // Errors while closing the writer or directory are ignored.
            try {

                if (fixedIndexWriterTmp != null) {

                    fixedIndexWriterTmp.close();
                }

                if (indexDir != null) {
                    indexDir.close();
                }
            } catch (IOException e) {
            }

        }
    }

    /**
     * Like writeRelativeIndexPath, but stores the absolute base path as RELATIVE_PATH and
     * configures the codec with it, only when basePath exists; IOExceptions are logged and not
     * rethrown.
     */
    private void writeBaseIndexPath(File indexPath, File basePath) {
        Directory indexDir = null;
        IndexWriter fixedIndexWriterTmp = null;
        try {
            indexDir = FSDirectory.open(indexPath);
            SegmentInfos sis = new SegmentInfos();
            sis.read(indexDir);
            Map<String, String> commitData = sis.getUserData();
            if (commitData != null && commitData.get("RELATIVE_PATH") == null && basePath.exists()) {
                commitData.put("RELATIVE_PATH", basePath.getAbsolutePath());
                IndexWriterConfig tmpConf = new IndexWriterConfig(Version.LUCENE_45,
                        new KeywordAnalyzer());
                FenvovelSearchCodec tmpCodec = new FenvovelSearchCodec();
                tmpCodec.config(indexPath.getAbsolutePath(), basePath.getAbsolutePath());
                tmpConf.setCodec(tmpCodec);

                fixedIndexWriterTmp = new IndexWriter(indexDir, tmpConf);
                fixedIndexWriterTmp.setCommitData(commitData);

                fixedIndexWriterTmp.commit();
            }
        } catch (IOException e) {
            SearchLogger.error(e, "write the index base path failed." + e.getMessage());
        } finally {
            if (indexPath != null)
                FenvovelSearchCodec.deconfig(indexPath.getAbsolutePath());
            try {

                if (fixedIndexWriterTmp != null) {

                    fixedIndexWriterTmp.close();
                }

                if (indexDir != null) {
                    indexDir.close();
                }
            } catch (IOException e) {
            }

        }
    }

    /**
     * Reads each existing delete file line by line and takes the text before the first | as the
     * key, deleting documents whose luceneID field equals it. E.g. 12345|x deletes the term
     * luceneID:12345. Missing files are skipped, read errors are logged per file, and one commit
     * follows all files.
     */
    private void deleteIndex(IndexWriter indexWriter, String luceneID, Set<File> deleteFileList)
            throws IOException {
        SearchLogger.debug("deleting entity ...");
        for (File file : deleteFileList) {
            if (file.exists()) {
                BufferedReader br = null;
                String line;
                try {
                    br = new BufferedReader(new FileReader(file));
                    while (br.ready()) {
                        line = br.readLine();

                        if (StringUtils.isNotEmpty(line)) {
                            // The | is escaped because split takes a regex; a line starting with |
                            // yields an empty key and is skipped.
                            String key = line.split("\\|")[0];
                            if (StringUtils.isEmpty(key))
                                continue;
                            indexWriter.deleteDocuments(new Term(luceneID, key));
                        }
                    }
                } catch (IOException e) {
                    SearchLogger.error(e,
                            "Error, delete index failed with file [" + file.getAbsolutePath() + "]!");

                } finally {
                    try {
                        if (br != null)
                            br.close();
                    } catch (IOException e) {

                    }
                }

            }
        }
        // The commit makes the deletes durable before the caller adds the new documents.
        indexWriter.commit();

    }

    /**
     * Copies the filtered files of every delta directory into targetIndex; FileUtils.copyDirectory
     * overwrites, so later deltas replace same-named files of earlier ones.
     */
    protected void mergeDeltaFile(File targetIndex, MergedSpace mergedSpace)
            throws IOException {
        for (String path : mergedSpace.getDeltaIndexPaths()) {
            FileUtils.copyDirectory(new File(path), targetIndex,
                    PathUtil.fileFilter);
        }
    }

    /**
     * Builds targetIndex from all delta index directories with non-compound files and
     * CompressedStoredFieldCodec, storing the union of their commit data, later deltas winning on
     * equal keys. An IOException is wrapped in a new IOException and the writer and directories
     * are closed in finally.
     */
    protected void mergeDeltaIndex(File targetIndex, MergedSpace mergedSpace)
            throws IOException {
        Directory targetDir = null, deltaDir = null;
        IndexWriter indexWriter = null;
        try {
            targetDir = FSDirectory.open(targetIndex);
            IndexWriterConfig iwConf = new IndexWriterConfig(Version.LUCENE_45,
                    new KeywordAnalyzer());
            iwConf.setUseCompoundFile(false);
            iwConf.setCodec(new CompressedStoredFieldCodec());
            indexWriter = new IndexWriter(targetDir, iwConf);

            Map<String, String> userData = new HashMap<String, String>();
            for (String path : mergedSpace.getDeltaIndexPaths()) {
                deltaDir = FSDirectory.open(new File(path));
                userData.putAll(CodecUtil.getUserData(deltaDir));
                indexWriter.addIndexes(deltaDir);
                deltaDir.close();
            }
            // Leaves the temporary index as a single segment before it is added to the working
            // index.
            indexWriter.forceMerge(1);
            // Commit data is set after the force merge so that the commit below carries it.
            indexWriter.setCommitData(userData);
            indexWriter.commit();
        } catch (IOException e) {
            throw new IOException(e);
        } finally {
            try {
                if (indexWriter != null) {
                    indexWriter.close();
                }
                if (deltaDir != null) {
                    deltaDir.close();
                }

                if (targetDir != null) {
                    targetDir.close();
                }

            } catch (IOException e) {

            }
        }
    }

    /**
     * Returns a path relative to workingPath/address. Names ending in admin, in any case, map to
     * themselves lower-cased. Otherwise the result is country/sub/state for state-based countries,
     * or country/sub/country, with sub street unless a dotted prefix supplies it. E.g. DOOR.X with
     * country US and state CA gives us/door/ca.
     */
    private String getRelativeAddressIndexPath(String spaceName) throws Exception {
        if (spaceName.toLowerCase(Locale.ROOT).endsWith("admin")) {
            return spaceName.toLowerCase(Locale.ROOT);
        }

        String subSpace = "street";
        if (spaceName.contains(".")) {
            String[] tmps = spaceName.split("\\.");
            subSpace = tmps[0].toLowerCase(Locale.ROOT);
            spaceName = tmps[1];
        }
        SpaceInfo spaceInfo = SpaceInfoUtil.getInstance().getSpaceInfoWithSpaceCode(spaceName);

        if (SpaceInfoUtil.getInstance().isBaseIndexStateBased(IncrementalService.LayerType.ADDRESS,
                spaceInfo.getCountryCode()))
            return new StringBuilder().append(spaceInfo.getCountryCode().toLowerCase(Locale.ROOT))
                    .append(File.separator).append(subSpace).append(File.separator)
                    .append(spaceInfo.getStateCode().toLowerCase(Locale.ROOT)).toString();
        return new StringBuilder().append(spaceInfo.getCountryCode().toLowerCase(Locale.ROOT))
                .append(File.separator).append(subSpace).append(File.separator)
                .append(spaceInfo.getCountryCode().toLowerCase(Locale.ROOT)).toString();
    }

    /**
     * The knowledge key lower-cased, e.g. CATEGORY gives category.
     */
    private String getRelativeKnowledgeIndexPath(String spaceName) throws Exception {
        return spaceName.toLowerCase(Locale.ROOT);
    }

    /**
     * Field used for delete terms: ID for POI, id for ADDRESS, and for ENTITY_INSIGHTS CATEGORY_ID
     * or CHAIN_ID depending on which code the group holds, category being checked first; null in
     * every other case.
     */
    private String getLuceneID(MergedSpace mergedSpace) {
        switch (layer) {
        case POI:
            return "ID";
        case ADDRESS:
            return "id";
        case ENTITY_INSIGHTS:
            if (mergedSpace.contains("category".toUpperCase(Locale.ROOT)))
                return "CATEGORY_ID";
            else if (mergedSpace.contains("chain".toUpperCase(Locale.ROOT)))
                return "CHAIN_ID";
            break;
        default:
            break;
        }
        return null;
    }

}
