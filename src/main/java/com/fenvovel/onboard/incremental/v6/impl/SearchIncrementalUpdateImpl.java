/*
 * Builds a fresh set of search index directories for one data layer by merging incoming change
 * sets into copies of the indexes the current data context points at, and it also estimates disk
 * needs and removes directories an old context no longer uses. Calls to initialise store the base
 * and delta roots, context and transaction tag in the DataContext singleton under this layer, and
 * the other methods read them back from there. prepare and cleanup hand their work to one
 * single-thread executor and block on it, so the two never overlap. Each merge step pushes its
 * open IndexWriter on a shared stack, so that setAbortFlag, running on another thread, can close
 * those writers mid-merge. prepare reports the new context string in its response, and cleanup
 * takes the context whose unused directories should be deleted.
 */
package com.fenvovel.onboard.incremental.v6.impl;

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
import com.fenvovel.onboard.incremental.policy.FenvovelMergePolicy;
import com.fenvovel.onboard.incremental.util.PathUtil;
import com.fenvovel.onboard.incremental.util.SpaceInfoUtil;
import com.fenvovel.onboard.incremental.v3.MergedSpace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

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
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * One instance serves a single layer, fixed at construction; the layer picks the prepare variant,
 * the id field used for deletes and the directory layout under the work path.
 */
public class SearchIncrementalUpdateImpl extends IncrementalUpdate {

    /**
     * Holds every IndexWriter currently open by the worker thread, pushed right after creation and
     * popped after its commit. setAbortFlag snapshots it to close writers from another thread, and
     * clearWriterStack empties it before and after each prepare run so writers left by a failed
     * run get closed.
     */
    private volatile Stack<IndexWriter> writers = new Stack<IndexWriter>();
    /**
     * A single worker thread, so prepare and cleanup tasks run strictly one at a time in
     * submission order. setAbortFlag shuts it down, and the shown code never creates a new one, so
     * later submissions are rejected and surface through the catch branches in prepare and
     * cleanup.
     */
    private volatile ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The last context string built by a prepare run, with ".tmp" already stripped from it; the
     * shown code only writes it.
     */
    private String currContext;
    
    /**
     * Asks IndexWriter's class loader to turn off assertions for IndexWriter; by the language
     * rules, this status only applies when that class is initialized after the call.
     */
    void turnoffAssertion() {
    	IndexWriter.class.getClassLoader().setClassAssertionStatus(IndexWriter.class.getName(), false);
    }
    
    public SearchIncrementalUpdateImpl(IncrementalService.LayerType layer)
    {
        super(layer);
    }

    @Override
    public IncrementalService.LayerType getLayer()
    {
        return layer;
    }

    /**
     * Passing a null delta root makes the four-argument overload fall back to using the base root
     * as the delta root.
     */
    @Override
    public Map<String, String> initialise(String rootBasePath, String dataContext, String transactionTag)
    {
        return initialise(rootBasePath, null, dataContext, transactionTag);
    }

    @Override
    public Map<String, String> initialise(String rootBasePath, String rootDeltaPath, String dataContext, String transactionTag)
    {
        try
        {
            // Separators are normalised before anything is stored, so every later File built from
            // these roots uses one separator form.
            rootBasePath = PathUtil.covertFileSeparator(rootBasePath);
            rootDeltaPath = PathUtil.covertFileSeparator(rootDeltaPath);
            DataContext.getInstance().setRootBasePath(layer, rootBasePath);
            // A delta root that is null or not an existing directory is replaced by the base root,
            // so prepare then creates its work directories next to the base indexes.
            if (rootDeltaPath != null && new File(rootDeltaPath).isDirectory())
            {
                DataContext.getInstance().setRootDeltaPath(layer, rootDeltaPath);
            } else
            {
                DataContext.getInstance().setRootDeltaPath(layer, rootBasePath);
            }
            // Setting the context last lets DataContext resolve the context's space paths against
            // the roots stored just above; the returned map is the layer's view after all four
            // values are set.
            DataContext.getInstance().setContext(layer, dataContext);
            DataContext.getInstance().setTransactionTag(layer, transactionTag);

            return DataContext.getInstance().getContextMap(layer);
        } catch (Exception e)
        {
            SearchLogger.error(e, "initialise API failed!");
            return null;
        }
    }

    @Override
    public long getTotalSpaceSize(String[] spaceNames, long version, String context)
    {
        // Side effect: this replaces the layer's current context in DataContext, so prepare and
        // cleanup calls that follow see the context given here.
        DataContext.getInstance().setContext(layer, context);
        Map<String, String> currPath = DataContext.getInstance().getContextMap(layer);
        Map<String, SpaceInfo> engineUseSpaces = new HashMap<>();
        // Keying by space code collapses duplicates, so a space reached through two requested
        // names is measured once.
        for (String spaceName : spaceNames)
        {
            SpaceInfo[] spaceInfos = getSpaceInfo(spaceName);
            for (SpaceInfo info : spaceInfos) {
                engineUseSpaces.put(info.getSpaceCode(), info);
            }
        }
        double size = 0;

        Set<String> pathSet = new HashSet<>();
        for (SpaceInfo spaceInfo : engineUseSpaces.values())
        {
            // Overwrite spaces are left out of the estimate entirely.
            if (SpaceInfoUtil.getInstance().isOverwriteSpace(spaceInfo.getSpaceCode()))
                continue;

            String path = null;
            // Only a context holding a WORK_PATH entry, as prepare writes one, gets any path
            // resolved; for any other context every path stays null and the result is just the
            // version.
            if (currPath.containsKey("WORK_PATH"))
            {
                if (IncrementalService.LayerType.POI.equals(layer)) {
                    path = currPath.get(SpaceInfoUtil.getInstance().getEngineUseSpaceName(spaceInfo.getSpaceName(), layer));
                } else {
                    // Any space code containing "ADMIN" is measured through the single shared
                    // ADMIN entry, whatever its own code is.
                    if (spaceInfo.getSpaceCode().contains("admin".toUpperCase(Locale.ROOT))) //admin_country, admin_continent
                    {
                        path = currPath.get("admin".toUpperCase(Locale.ROOT));
                    } else {
                        // When the raw space name is not a key in the context, the space is
                        // resolved through its engine-use name instead, and it only counts when
                        // that resolved entry carries a version.
                        if (!currPath.containsKey(spaceInfo.getSpaceName()))
                        {
                            SpaceInfo currInfo = DataContext.getInstance().getSingleSpaceInfo(layer, 
                                            SpaceInfoUtil.getInstance().getEngineUseSpaceName(spaceInfo.getSpaceName(), layer));
                            if (currInfo.getVersion() != null)
                            {
                                path = currPath.get(currInfo.getSpaceCode());
                            }
                        } else {
                            if (spaceInfo.getVersion() != null) {
                                path = currPath.get(spaceInfo.getSpaceCode());
                            }
                        }
                    }
                }
            }
            // pathSet.add returns false for a path already seen, so a directory shared by several
            // spaces is added to the total only once.
            if (path != null && pathSet.add(path))
            {
                File dir = new File(path);
                size += getFolderSize(dir);
            }
        }

        // The summed folder size is tripled and then divided by 1024 twice before rounding up. For
        // example, a sum of 1,572,864 gives 4.5, which rounds to 5, and with version 7 the method
        // returns 12.
        size = Math.ceil(size * 3 / 1024 / 1024);
        return (long)size + version;
    }

    @Override
    public SpaceInfo[] getSpaceInfo(String spaceName)
    {
        return DataContext.getInstance().getSpaceInfo(layer, spaceName);
    }

    @Override
    public PrepareResponse prepare(final ChangeSetInfo[] infos, final String baseContext)
    {
        PrepareResponse response;
		try {
			response = (PrepareResponse) executor.submit(new PrepareThreadWithCallback(infos, baseContext)).get();
		} catch (InterruptedException e) {
			response = new PrepareResponse(new Status(ErrorCode.S_ABORTED, e.getMessage()), "Prepare Aborted!");
		} catch (Exception e) {
			//Invoked exceptions are logged within to the nested method.
			if (this.isAborted) {
				response = new PrepareResponse(new Status(ErrorCode.S_ABORTED, e.getMessage()), "Prepare Aborted!");
			} else {
				response = new PrepareResponse(new Status(ErrorCode.S_UNKNOWN_ERROR, e.getMessage()), "Prepare Failed!");
			}
		}
        return response;
    }

    /**
     * Merges POI change sets into a new timestamped work directory and returns a response carrying
     * a status and, on success, the new context string. Any Throwable is caught and turned into an
     * aborted or failed status, so this method never throws.
     */
    protected PrepareResponse preparePoi(ChangeSetInfo[] infos)
    {
        PrepareResponse response = new PrepareResponse();
        String rootBasePath = DataContext.getInstance().getRootBasePath(layer);
        SearchLogger.debug("rootBasePath:" + rootBasePath);

        String rootDeltaPath = DataContext.getInstance().getRootDeltaPath(layer);
        SearchLogger.debug("rootDeltaPath:" + rootDeltaPath);

        Map<String, String> currPath = DataContext.getInstance().getContextMap(layer);
        SearchLogger.debug("currPath:" + currPath);
        SearchLogger.info("[PREPARE] - start prepare");

        // The work directory is named with the current time in milliseconds and a ".tmp" suffix,
        // which it keeps until every index under it is complete. For example, work_path_123.tmp is
        // later renamed to work_path_123.
        File workPath = new File(rootDeltaPath, "work_path_"+Calendar.getInstance().getTimeInMillis()+".tmp");
        try
        {
            // Context entries collect here keyed by space code, region or WORK_PATH; a later put
            // with the same key replaces the earlier entry, and the whole map becomes the new
            // context string at the end.
            Map<String, Object> jsonArray = new HashMap<String, Object>();
            DataContext.getInstance().setContextJSONArray(layer, jsonArray);

            // Keyed by absolute target directory, so change sets that resolve to the same
            // directory share one MergedSpace. Its current index path comes from the first change
            // set that created it.
            Map<String, MergedSpace> mergedIncrementals = new HashMap<String, MergedSpace>();

            for (ChangeSetInfo info : infos)
            {
                // Invalid change sets are only logged; they add nothing to the merge or the
                // context.
                if (info.isValid())
                {
                    String spaceName = SpaceInfoUtil.getInstance().getEngineUseSpaceName(info.getSpaceName(), layer);
                    String currIndexPath = currPath.get(spaceName);

                    // Only the part before the first dot picks the directory. For example, "S.C"
                    // goes to poi/s, and all undotted names share poi/ itself, or poi/static when
                    // the base is there (its commit's BASE_INDEX_PATH is resolved from that layout).
                    String stateOrCty = "";
                    if (spaceName.contains("."))
                    {
                        stateOrCty = spaceName.split("\\.")[0];
                    } else if (currIndexPath != null && DataContext.FOLDER_STATIC.equals(new File(currIndexPath).getName()))
                    {
                        stateOrCty = DataContext.FOLDER_STATIC;
                    }

                    SearchLogger.debug("  processing changset["+info.getSpaceName() + "," + currIndexPath+","+info.getParentPath() + "]...");

                    // Builds the target from the lowercased layer name and region, for example
                    // workPath/poi/s. An undotted name with no static base gives an empty last
                    // segment, so it resolves to workPath/poi itself.
                    File indexDirPath = new File(workPath, layer.name().toLowerCase(Locale.ROOT) + File.separator + stateOrCty.toLowerCase(Locale.ROOT));
                    MergedSpace mergedSpace = mergedIncrementals.get(indexDirPath.getAbsolutePath());
                    if (mergedSpace == null)
                    {
                        mergedSpace = new MergedSpace();
                        mergedSpace.setCurrentIndexPath(currIndexPath);
                    }
                    mergedSpace.addDeltaIndexPath(info.getParentPath());
                    mergedSpace.addDeltaIndexFiles(info.getDataFilePaths());
                    mergedSpace.addSpaces(new SpaceInfo(info.getSpaceName(), info.getSpaceName(), info.getVersion()));
                    mergedIncrementals.put(indexDirPath.getAbsolutePath(), mergedSpace);
                } else
                {
                    SearchLogger.warn("  the change set info is not avalible for space [" + info.getSpaceName() + "].");
                }
            }

            // Each group's combined delta is staged under workPath/incremental before being merged
            // into that group's target index.
            File tmpIncrementalDir = new File(workPath, "incremental");
            for (String indexDirPath : mergedIncrementals.keySet())
            {
                SearchLogger.debug("  BEGIN ingest incremental data at path["+indexDirPath+"]");

                MergedSpace mergedSpace = mergedIncrementals.get(indexDirPath);
                // The staging directory is named only after the target's last path segment.
                // Because it is deleted at the end of each iteration, a later group whose last
                // segment is the same starts from an empty directory.
                File deltaDiff = new File(tmpIncrementalDir, new File(indexDirPath).getName());
                SearchLogger.debug("    merging delta index ["+mergedSpace+"]...");
                // Combines every delta index in the group into the one staging index, so the
                // target receives a single addIndexes call.
                mergeDeltaIndex(deltaDiff, mergedSpace);


                // Each space gets an entry under its code and one under its region. A dotted
                // region also gets a country entry pointing at the parent directory, or at the
                // static index itself, which the region's name stands for when there is one (as in
                // DataContext.getPoiMap). Map keys are unique, so a later entry with the same key
                // replaces an earlier one.
                for (SpaceInfo spaceInfo : mergedSpace)
                {
                    Map<String, Object> addrNode = new LinkedHashMap<String, Object>(3);
                    addrNode.put("space_name", spaceInfo.getSpaceCode());
                    addrNode.put("path", indexDirPath);
                    addrNode.put("version", spaceInfo.getVersion());

                    jsonArray.put(spaceInfo.getSpaceCode(), addrNode);

                    String currSpaceCode = getRegion(spaceInfo.getSpaceCode());
                    Map<String, Object> currStateOrCtyNode = new LinkedHashMap<String, Object>(3);
                    currStateOrCtyNode.put("space_name", currSpaceCode);
                    currStateOrCtyNode.put("path", indexDirPath);
                    currStateOrCtyNode.put("version", "");
                    jsonArray.put(currSpaceCode, currStateOrCtyNode);
                    if (currSpaceCode.contains(".")) //if state
                    {
                        currSpaceCode = currSpaceCode.split("\\.")[1];
                        Map<String, Object> currCtyNode = new LinkedHashMap<String, Object>(3);
                        currCtyNode.put("space_name", currSpaceCode);
                        currCtyNode.put("path", DataContext.FOLDER_STATIC.equals(new File(indexDirPath).getName())
                                ? indexDirPath : new File(indexDirPath).getParent());
                        currCtyNode.put("version", "");
                        jsonArray.put(currSpaceCode, currCtyNode);
                    }
                }

                // Clearing the target first means the copy below starts from an empty directory.
                FileUtils.deleteDirectory(new File(indexDirPath));

                if (mergedSpace.getCurrentIndexPath() != null) {
                    // The target is a filtered copy of the live index, so every write in this loop
                    // lands on the copy and the directory the current context uses stays as it
                    // was. With no current index, the target starts empty and the writer creates a
                    // new index.
                    FileUtils.copyDirectory(new File(mergedSpace.getCurrentIndexPath()), new File(indexDirPath), PathUtil.fileFilter);
                }

                FSDirectory rootDir;
                IndexWriter indexWriter;

                String codecVersion = null;
                rootDir = FSDirectory.open(new File(indexDirPath));
                // The relative path and codec version are only read when the copy produced a
                // directory; otherwise the default codec is used below.
                if (new File(indexDirPath).exists())
                {
                    // Passes the target's path relative to the work directory, for example "poi/s"
                    // for workPath/poi/s; the +1 drops the leading separator.
                    writeRelativeIndexPath(new File(indexDirPath), indexDirPath.substring(workPath.getAbsolutePath().length()+1));
                    // Reading the codec version from the copied index lets the writer below keep
                    // writing in the same version the base index uses.
                    codecVersion = CodecUtil.retrieveCodecVer(FenvovelSearchCodec.class, rootDir, false/*forceStripVersion*/);
                }
                SearchLogger.debug("    merging working index["+indexDirPath+"] with delta index["+deltaDiff+"]...");
                final IndexWriterConfig conf = new IndexWriterConfig(Version.LUCENE_45, new KeywordAnalyzer());
                if (codecVersion != null) {
                    // valueOf throws on a version string that is not a CodecVer constant, and the
                    // outer catch reports that as a failed prepare.
                    FenvovelCodec.CodecVer codecVer = FenvovelCodec.CodecVer.valueOf(codecVersion);
                    conf.setCodec(new FenvovelSearchCodec(codecVer));
                } else {
                    conf.setCodec(new FenvovelSearchCodec());
                }

                indexWriter = new IndexWriter(rootDir, conf);
                // Pushed before any write so an abort can close this writer; if a step throws
                // before the pop, the writer stays on the stack for clearWriterStack to close.
                writers.push(indexWriter);
                // Deletions go against the copied base before the delta is added, so a record both
                // deleted and re-sent ends up present with its new content.
                deleteIndex(indexWriter, getLuceneID(mergedSpace), mergedSpace.getMergedIncrementalDeleteFileList());

                FSDirectory deltaRootDir;
                deltaRootDir = FSDirectory.open(deltaDiff);

                Map mergedUserInfo = CodecUtil.getUserData(rootDir);
                Map deltaUserInfo = CodecUtil.getUserData(deltaRootDir);
                // Commit data from the staged delta overrides entries with the same key from the
                // base copy.
                mergedUserInfo.putAll(deltaUserInfo);
                indexWriter.setCommitData(mergedUserInfo);
                indexWriter.addIndexes(deltaRootDir);
                // A single commit holds the deletes made after deleteIndex's own commit, the
                // merged commit data and the added delta segments.
                indexWriter.commit();
                // Popped right after the commit, so an abort from here on no longer tries to close
                // this writer.
                writers.pop();

                indexWriter.close();
                deltaRootDir.close();
                rootDir.close();

                // Runs only after the writer has closed and released the directory, since
                // optimizeSegments opens its own writer on it.
                optimizeSegments(new File(indexDirPath));
                FileUtils.deleteDirectory(deltaDiff);
                SearchLogger.debug("  END ingest incremental data at path["+indexDirPath+"]");
            }
            SearchLogger.info("[PREPARE] - end prepare");
            // Runs only after every group has been merged, since each group's staging directory
            // sits under this one.
            FileUtils.deleteDirectory(tmpIncrementalDir);
            response.setStatus(new Status(ErrorCode.S_OK, "Prepare Success"));

            // The WORK_PATH entry records where this run's directories live; cleanup later deletes
            // that directory through it when this context is retired.
            Map<String, Object> workPathNode = new LinkedHashMap<String, Object>(3);
            workPathNode.put("space_name", "WORK_PATH");
            workPathNode.put("path", workPath.getAbsolutePath());
            workPathNode.put("version", "");
            jsonArray.put("WORK_PATH", workPathNode);

            try {
                // The rename to the name without ".tmp" marks the directory as complete; until
                // then, the next prepare run's temporary-directory sweep can remove it.
                FileUtils.moveDirectory(workPath, new File(workPath.getParentFile(), workPath.getName().replace(".tmp", "")));
                currContext = this.createContext(jsonArray);
                // Paths in the map were captured before the rename and still contain ".tmp", so
                // the same suffix is stripped from the context string to match the renamed
                // directory.
                currContext = currContext.replace(".tmp", "");
                response.setDataContext(currContext);
			} catch (Exception e) {
				// A failed rename or context build leaves the earlier OK status overwritten and no
				// data context set on the response.
				SearchLogger.error(e, "Rename the temporary folder [" + workPath.getAbsolutePath() + "] failed.");
		        if (this.isAborted) {
		            response.setStatus(new Status(ErrorCode.S_ABORTED, "Prepare Aborted"));
		        } else {
		            response.setStatus(new Status(ErrorCode.S_UNKNOWN_ERROR, "Rename work_path folder failed."));
		        }
			}

        }
        catch (Throwable e)
        {
			// Catching Throwable means errors such as a failed valueOf or an out-of-memory error
			// still produce a response with a status.
			SearchLogger.error(e, e.getMessage());
	        if (this.isAborted) {
	            response.setStatus(new Status(ErrorCode.S_ABORTED, "Prepare Aborted"));
	        } else {
	            response.setStatus(new Status(ErrorCode.S_UNKNOWN_ERROR, "Prepare Failed"));
	        }
        }
        return response;
    }

    /**
     * Same flow as preparePoi for the address layer, but the target directory comes from
     * getRelativeAddressIndexPath and context entries are keyed by engine-use name.
     */
    protected PrepareResponse prepareAddress(ChangeSetInfo[] infos)
    {
        PrepareResponse response = new PrepareResponse();
        String rootBasePath = DataContext.getInstance().getRootBasePath(layer);
        SearchLogger.debug("rootBasePath:" + rootBasePath);

        String rootDeltaPath = DataContext.getInstance().getRootDeltaPath(layer);
        SearchLogger.debug("rootDeltaPath:" + rootDeltaPath);

        Map<String, String> currPath = DataContext.getInstance().getContextMap(layer);
        SearchLogger.debug("currPath:" + currPath);
        SearchLogger.info("[PREPARE] - start prepare");

        File workPath = new File(rootDeltaPath, "work_path_"+Calendar.getInstance().getTimeInMillis()+".tmp");

        try
        {
            Map<String, Object> jsonArray = new HashMap<String, Object>();
            DataContext.getInstance().setContextJSONArray(layer, jsonArray);

            Map<String, MergedSpace> mergedIncrementals = new HashMap<String, MergedSpace>();

            for (ChangeSetInfo info : infos)
            {
                if (info.isValid())
                {
                    String spaceName = SpaceInfoUtil.getInstance().getEngineUseSpaceName(info.getSpaceName(), layer);
                    String currIndexPath = currPath.get(spaceName);

                    SearchLogger.debug("  processing changset for address [" + spaceName + "," + currIndexPath+","+info.getParentPath() + "]...");

                    // The directory below the lowercased layer name comes from the raw space name,
                    // for example "admin" for admin spaces or a country, type and state or country
                    // path for the others.
                    File indexDirPath = new File(workPath, layer.name().toLowerCase(Locale.ROOT) + File.separator + getRelativeAddressIndexPath(info.getSpaceName()));

                    MergedSpace mergedSpace = mergedIncrementals.get(indexDirPath.getAbsolutePath());
                    if (mergedSpace == null)
                    {
                        mergedSpace = new MergedSpace();
                        mergedSpace.setCurrentIndexPath(currIndexPath);
                    }
                    mergedSpace.addDeltaIndexPath(info.getParentPath());
                    mergedSpace.addDeltaIndexFiles(info.getDataFilePaths());
                    // Keeps both the raw name and the engine-use name on the SpaceInfo, so both
                    // keys can be written to the context below.
                    mergedSpace.addSpaces(new SpaceInfo(info.getSpaceName(), spaceName, info.getVersion()));
                    mergedIncrementals.put(indexDirPath.getAbsolutePath(), mergedSpace);
                } else
                {
                    SearchLogger.warn("  the change set info is not avalible for space [" + info.getSpaceName() + "].");
                }
            }

            File tmpIncrementalDir = new File(workPath, "incremental");
            for (String indexDirPath : mergedIncrementals.keySet())
            {
                SearchLogger.debug("  BEGIN ingest incremental data at path["+indexDirPath+"]");
                MergedSpace mergedSpace = mergedIncrementals.get(indexDirPath);

                File deltaDiff = new File(tmpIncrementalDir, new File(indexDirPath).getName());
                SearchLogger.debug("    merging delta index ["+mergedSpace+"]...");
                mergeDeltaIndex(deltaDiff, mergedSpace);

                for (SpaceInfo spaceInfo : mergedSpace)
                {
                    Map<String, Object> addrNode = new LinkedHashMap<String, Object>(3);
                    addrNode.put("space_name", spaceInfo.getInnerSpaceCode());
                    addrNode.put("path", indexDirPath);
                    addrNode.put("version", spaceInfo.getVersion());

                    // The main entry is keyed by the inner code, the value set from the engine-use
                    // name.
                    jsonArray.put(spaceInfo.getInnerSpaceCode(), addrNode);

                    // A second entry under the raw code is written only when it differs from the
                    // inner code, so both names resolve to the same merged directory.
                    if (!spaceInfo.getSpaceCode().equals(spaceInfo.getInnerSpaceCode()))
                    {
                        Map<String, Object> countyOrStateNode = new LinkedHashMap<String, Object>(3);
                        countyOrStateNode.put("space_name", spaceInfo.getSpaceCode());
                        countyOrStateNode.put("path", indexDirPath);
                        countyOrStateNode.put("version", spaceInfo.getVersion());
                        jsonArray.put(spaceInfo.getSpaceCode(), countyOrStateNode);
                    }
                }

                // As in preparePoi, the target is emptied and refilled from the live index so that
                // writes below never touch the directory the current context uses.
                FileUtils.deleteDirectory(new File(indexDirPath));

                if (mergedSpace.getCurrentIndexPath() != null) {
                    FileUtils.copyDirectory(new File(mergedSpace.getCurrentIndexPath()), new File(indexDirPath), PathUtil.fileFilter);
                }

                FSDirectory rootDir;
                IndexWriter indexWriter;

                String codecVersion = null;
                rootDir = FSDirectory.open(new File(indexDirPath));
                if (new File(indexDirPath).exists())
                {
                    // Records the target's path relative to the work directory in the copied
                    // index's commit data before it is merged.
                    writeRelativeIndexPath(new File(indexDirPath), indexDirPath.substring(workPath.getAbsolutePath().length()+1));
                    codecVersion = CodecUtil.retrieveCodecVer(FenvovelSearchCodec.class, rootDir, false/*forceStripVersion*/);
                }

                SearchLogger.debug("    merging working index["+indexDirPath+"] with delta index["+deltaDiff+"]...");
                final IndexWriterConfig conf = new IndexWriterConfig(Version.LUCENE_45, new KeywordAnalyzer());
                if (codecVersion != null) {
                    FenvovelCodec.CodecVer codecVer = FenvovelCodec.CodecVer.valueOf(codecVersion);
                    conf.setCodec(new FenvovelSearchCodec(codecVer));
                } else {
                    conf.setCodec(new FenvovelSearchCodec());
                }

                indexWriter = new IndexWriter(rootDir, conf);
                writers.push(indexWriter);
                // The id field for this layer is "id", so each line of a delete file removes
                // documents whose "id" term equals its first field.
                deleteIndex(indexWriter, getLuceneID(mergedSpace), mergedSpace.getMergedIncrementalDeleteFileList());

                FSDirectory deltaRootDir;
                deltaRootDir = FSDirectory.open(deltaDiff);

                // Delta commit data overrides base commit data for shared keys, as in preparePoi.
                Map mergedUserInfo = CodecUtil.getUserData(rootDir);
                Map deltaUserInfo = CodecUtil.getUserData(deltaRootDir);
                mergedUserInfo.putAll(deltaUserInfo);
                indexWriter.setCommitData(mergedUserInfo);
                indexWriter.addIndexes(deltaRootDir);
                indexWriter.commit();
                // Popped after the commit, so only writers that have not committed yet stay on the
                // stack for setAbortFlag or clearWriterStack.
                writers.pop();

                indexWriter.close();
                deltaRootDir.close();
                rootDir.close();

                // Segment compaction needs the writer and both directories closed first, which the
                // lines above do.
                optimizeSegments(new File(indexDirPath));
                FileUtils.deleteDirectory(deltaDiff);
                SearchLogger.debug("  END ingest incremental data at path["+indexDirPath+"]");
            }
            SearchLogger.info("[PREPARE] - end prepare");
            FileUtils.deleteDirectory(tmpIncrementalDir);
            response.setStatus(new Status(ErrorCode.S_OK, "Prepare Success"));

            Map<String, Object> workPathNode = new LinkedHashMap<String, Object>(3);
            workPathNode.put("space_name", "WORK_PATH");
            workPathNode.put("path", workPath.getAbsolutePath());
            workPathNode.put("version", "");
            jsonArray.put("WORK_PATH", workPathNode);

            try {
                // The ".tmp" suffix is removed only after every index is complete, so a sweep by a
                // later run cannot remove this finished directory.
                FileUtils.moveDirectory(workPath, new File(workPath.getParentFile(), workPath.getName().replace(".tmp", "")));
                currContext = this.createContext(jsonArray);
                currContext = currContext.replace(".tmp", "");
                response.setDataContext(currContext);
			} catch (Exception e) {
				SearchLogger.error(e, "Rename the temporary folder [" + workPath.getAbsolutePath() + "] failed.");
		        if (this.isAborted) {
		            response.setStatus(new Status(ErrorCode.S_ABORTED, "Prepare Aborted"));
		        } else {
		            response.setStatus(new Status(ErrorCode.S_UNKNOWN_ERROR, "Rename work_path folder failed."));
		        }
			}

        }
        catch (Throwable e)
        {
			SearchLogger.error(e, e.getMessage());
	        if (this.isAborted) {
	            response.setStatus(new Status(ErrorCode.S_ABORTED, "Prepare Aborted"));
	        } else {
	            response.setStatus(new Status(ErrorCode.S_UNKNOWN_ERROR, "Prepare Failed"));
	        }
        }
        return response;
    }

    /**
     * Same flow as the other prepare variants for the knowledge layer. The target is the
     * lowercased engine-use name, a group reported to contain "common" is staged by plain file
     * copy, and an overwrite space replaces the target wholesale.
     */
    protected PrepareResponse prepareKnowledge(ChangeSetInfo[] infos)
    {
        PrepareResponse response = new PrepareResponse();
        String rootBasePath = DataContext.getInstance().getRootBasePath(layer);
        SearchLogger.debug("rootBasePath:" + rootBasePath);

        String rootDeltaPath = DataContext.getInstance().getRootDeltaPath(layer);
        SearchLogger.debug("rootDeltaPath:" + rootDeltaPath);

        Map<String, String> currPath = DataContext.getInstance().getContextMap(layer);
        SearchLogger.debug("currPath:" + currPath);
        SearchLogger.info("[PREPARE] - start prepare");

        File workPath = new File(rootDeltaPath, "work_path_"+Calendar.getInstance().getTimeInMillis()+".tmp");

        try
        {
            Map<String, Object> jsonArray = new HashMap<String, Object>();
            DataContext.getInstance().setContextJSONArray(layer, jsonArray);

            Map<String, MergedSpace> mergedIncrementals = new HashMap<String, MergedSpace>();

            for (ChangeSetInfo info : infos)
            {
                if (info.isValid())
                {
                    String spaceName = SpaceInfoUtil.getInstance().getEngineUseSpaceName(info.getSpaceName(), layer);
                    String currIndexPath = currPath.get(spaceName);

                    SearchLogger.debug("  processing changset for address [" + spaceName + "," + currIndexPath+","+info.getParentPath() + "]...");

                    // A name such as "X" maps to workPath/<layer>/x, so each engine-use space gets
                    // its own directory.
                    File indexDirPath = new File(workPath, layer.name().toLowerCase(Locale.ROOT) + File.separator + getRelativeKnowledgeIndexPath(spaceName));
                    MergedSpace mergedSpace = mergedIncrementals.get(indexDirPath.getAbsolutePath());

                    if (mergedSpace == null)
                    {
                        mergedSpace = new MergedSpace();
                        mergedSpace.setCurrentIndexPath(currIndexPath);
                    }
                    mergedSpace.addDeltaIndexPath(info.getParentPath());
                    mergedSpace.addDeltaIndexFiles(info.getDataFilePaths());
                    mergedSpace.addSpaces(new SpaceInfo(info.getSpaceName(), spaceName, info.getVersion()));
                    mergedIncrementals.put(indexDirPath.getAbsolutePath(), mergedSpace);
                } else
                {
                    SearchLogger.warn("  the change set info is not avalible for space [" + info.getSpaceName() + "].");
                }
            }

            File tmpIncrementalDir = new File(workPath, "incremental");
            for (String indexDirPath : mergedIncrementals.keySet())
            {
                SearchLogger.debug("  BEGIN ingest incremental data at path["+indexDirPath+"]" );
                MergedSpace mergedSpace = mergedIncrementals.get(indexDirPath);

                File deltaDiff = new File(tmpIncrementalDir, new File(indexDirPath).getName());
                SearchLogger.debug("    merging delta index ["+mergedSpace+"]...");
                
                // the common space is copied as plain files, other spaces are merged as indexes
                if (mergedSpace.contains("common"))
                {
                	// The delta directories of such a group are copied file by file into the
                	// staging directory and not merged through an IndexWriter.
                	mergeDeltaFile(deltaDiff, mergedSpace);
                }
                else
                {
                    mergeDeltaIndex(deltaDiff, mergedSpace);
                }

                // Ends up holding the overwrite check of the last space the loop visits in the
                // group.
                boolean consolidationEnable = false;
                for (SpaceInfo spaceInfo : mergedSpace)
                {
                    Map<String, Object> addrNode = new LinkedHashMap<String, Object>(3);
                    addrNode.put("space_name", spaceInfo.getInnerSpaceCode());
                    addrNode.put("path", indexDirPath);
                    addrNode.put("version", spaceInfo.getVersion());

                    jsonArray.put(spaceInfo.getInnerSpaceCode(), addrNode);

                    Map<String, Object> countryOrStateNode = new LinkedHashMap<String, Object>(3);
                    countryOrStateNode.put("space_name", spaceInfo.getSpaceName());
                    countryOrStateNode.put("path", indexDirPath);
                    countryOrStateNode.put("version", spaceInfo.getVersion());
                    // A second entry is keyed by the value getSpaceName returns and points at the
                    // same directory and version; when that key equals the inner code, it replaces
                    // the entry above.
                    jsonArray.put(spaceInfo.getSpaceName(), countryOrStateNode);

                    consolidationEnable = SpaceInfoUtil.getInstance().isOverwriteSpace(spaceInfo.getInnerSpaceCode());
                }

                // The target is emptied and refilled from the live index, so writes go to a copy.
                FileUtils.deleteDirectory(new File(indexDirPath));

                if (mergedSpace.getCurrentIndexPath() != null) {
                    FileUtils.copyDirectory(new File(mergedSpace.getCurrentIndexPath()), new File(indexDirPath), PathUtil.fileFilter);
                }

                FSDirectory rootDir;
                IndexWriter indexWriter;

                String codecVersion = null;
                rootDir = FSDirectory.open(new File(indexDirPath));
                if (new File(indexDirPath).exists())
                {
                    writeRelativeIndexPath(new File(indexDirPath), indexDirPath.substring(workPath.getAbsolutePath().length()+1));
                    codecVersion = CodecUtil.retrieveCodecVer(FenvovelSearchCodec.class, rootDir, false/*forceStripVersion*/);
                }

                SearchLogger.debug("    merging working index["+indexDirPath+"] with delta index["+deltaDiff+"]...");
                final IndexWriterConfig conf = new IndexWriterConfig(Version.LUCENE_45, new KeywordAnalyzer());
                if (codecVersion != null) {
                    FenvovelCodec.CodecVer codecVer = FenvovelCodec.CodecVer.valueOf(codecVersion);
                    conf.setCodec(new FenvovelSearchCodec(codecVer));
                } else {
                    conf.setCodec(new FenvovelSearchCodec());
                }

                indexWriter = new IndexWriter(rootDir, conf);
                writers.push(indexWriter);

                // With the flag set, merge replaces the target's files with the staged delta.
                // Otherwise it applies deletes, merges commit data, adds the delta and commits, as
                // the other prepare variants do inline.
                merge(consolidationEnable, indexWriter, deltaDiff, rootDir, mergedSpace);
                // The pop also runs after the wholesale-replace path, in which this writer made no
                // commit.
                writers.pop();
                
                indexWriter.close();
                // The staging directory is opened and closed inside merge, so only the writer and
                // the target directory are closed here.
                rootDir.close();

                optimizeSegments(new File(indexDirPath));
                FileUtils.deleteDirectory(deltaDiff);
                SearchLogger.debug("  END ingest incremental data at path["+indexDirPath+"]");
            }
            SearchLogger.info("[PREPARE] - end prepare");
            // Removes the staging root after every group has consumed its staged delta.
            FileUtils.deleteDirectory(tmpIncrementalDir);

            response.setStatus(new Status(ErrorCode.S_OK, "Prepare Success!"));
            Map<String, Object> workPathNode = new LinkedHashMap<String, Object>(3);
            workPathNode.put("space_name", "WORK_PATH");
            workPathNode.put("path", workPath.getAbsolutePath());
            workPathNode.put("version", "");
            jsonArray.put("WORK_PATH", workPathNode);

            try {
                // Renaming drops the ".tmp" suffix once all groups are done, marking the directory
                // as finished.
                FileUtils.moveDirectory(workPath, new File(workPath.getParentFile(), workPath.getName().replace(".tmp", "")));
                currContext = this.createContext(jsonArray);
                currContext = currContext.replace(".tmp", "");
                response.setDataContext(currContext);
			} catch (Exception e) {
				SearchLogger.error(e, "Rename the temporary folder [" + workPath.getAbsolutePath() + "] failed.");
		        if (this.isAborted) {
		            response.setStatus(new Status(ErrorCode.S_ABORTED, "Prepare Aborted"));
		        } else {
		            response.setStatus(new Status(ErrorCode.S_UNKNOWN_ERROR, "Rename work_path folder failed."));
		        }
			}

        }
        catch (Throwable e)
        {
            SearchLogger.error(e, e.getMessage());
	        if (this.isAborted) {
	            response.setStatus(new Status(ErrorCode.S_ABORTED, "Prepare Aborted!"));
	        } else {
	            response.setStatus(new Status(ErrorCode.S_UNKNOWN_ERROR, "Prepare Failed!"));
	        }
        }
        return response;
    }

    /**
     * Runs the cleanup on the same single worker thread as prepare, so it never overlaps a prepare
     * run, and blocks for its status.
     */
    @Override
    public Status cleanup(String retainContext)
    {
        Status status;
		try {
			status = (Status) executor.submit(new CleanupThreadWithCallback(retainContext)).get();
		} catch (InterruptedException e) {
			// Interruption while waiting reports an abort; rejection after shutdown or any other
			// failure falls to the next branch.
			status = new Status(ErrorCode.S_ABORTED, "Cleanup Aborted!");
		} catch (Exception e) {
			if (this.isAborted) {
		        status = new Status(ErrorCode.S_ABORTED, "Cleanup Aborted!");
		    } else {
		        status = new Status(ErrorCode.S_UNKNOWN_ERROR, "Cleanup Failed!");
		    }
		}
        return status;
    }

    @Override
    public void setAbortFlag(boolean status)
    {
        // The parent call sets isAborted first, so the checks below and any worker-side isAborted
        // checks see the new value.
        super.setAbortFlag(status);
        try {
            if (this.isAborted && writers != null) {
                // toArray takes a snapshot, so closing writers here does not iterate the stack
                // while the worker thread pushes or pops.
                for (IndexWriter writer : writers.toArray(new IndexWriter[0])) {
                    if (writer != null) {
                        try {
                            // close(false) does not wait for running merges, which makes a stuck
                            // merge on the worker thread fail fast instead of finishing.
                            writer.close(Boolean.FALSE);
                        } catch (AlreadyClosedException e) {
                            SearchLogger.info("index writer already closed:" + writer.getDirectory());
                        } catch (Exception e) {
                            SearchLogger.error(e, e.getMessage());
                        }
                    }
                }
            }
		} catch (Throwable e) {
			SearchLogger.error(e, "unknown error:" + e.getMessage());
		} finally {
			// The executor is shut down here whatever value the flag was set to, interrupting the
			// running task and dropping queued ones.
			executor.shutdownNow();
			try {
				// Waits at most five seconds for the worker to stop; after that the method returns
				// even if the task is still running.
				executor.awaitTermination(5l, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				SearchLogger.error(e, "executor termination is interrupted");
			}
			SearchLogger.info("executor is terminated");
		}
    }

	/**
	 * Returns true if one of directories listed in {@code paths} is located in the target {@code path}.
	 * @param paths A collection of directories, typically currently used search paths.
	 * @param path The searching path.
	 * @return True if (sub)directories of the searching path is in the search path list. False otherwise.
	 */
    private boolean isPathInUse(Collection<String> paths, String path) {
    	// An exact string match counts as in use without any path resolution.
    	if (paths.contains(path))
    		return true;
    	
    	final File searchingPath = new File(path);
    	
		for (String eachPath : paths)
		{
			final String eachRealPath = new File(eachPath).getAbsolutePath();
			// Appending a separator keeps sibling names apart. For example, with "/d/w1/poi/s" in
			// paths, "/d/w1" is in use while "/d/w10" is not.
			if (eachRealPath.startsWith(searchingPath.getAbsolutePath() + File.separator))
			{
				return true;
			}
		}
		return false;
    }

    /**
     * Runs on a writer already open on the target. With mergeEntityData set, the writer is not
     * used and the target's files are swapped for the staged delta's files; the caller still
     * closes the writer afterwards.
     */
    private void merge(boolean mergeEntityData, IndexWriter indexWriter, File deltaDiff,
    				   FSDirectory rootDir, MergedSpace mergedSpace) throws IOException {
    	if (mergeEntityData) {
	        // Removes the copied base index so only the staged delta's files remain in the target.
	        FileUtils.cleanDirectory(rootDir.getDirectory());
	        FileUtils.copyDirectory(deltaDiff, rootDir.getDirectory(), PathUtil.fileFilter);
    	} else {
	        FSDirectory deltaRootDir;
	        deltaRootDir = FSDirectory.open(deltaDiff);

            // Deletes go before addIndexes, so a record both deleted and re-sent in the same batch
            // survives with its new content.
            deleteIndex(indexWriter, getLuceneID(mergedSpace), mergedSpace.getMergedIncrementalDeleteFileList());

	        Map mergedUserInfo = CodecUtil.getUserData(rootDir);
	        Map deltaUserInfo = CodecUtil.getUserData(deltaRootDir);
	        // Delta commit data wins for keys both indexes carry.
	        mergedUserInfo.putAll(deltaUserInfo);
	        indexWriter.setCommitData(mergedUserInfo);
            indexWriter.addIndexes(deltaRootDir);
            
            indexWriter.commit();
            deltaRootDir.close();
    	}
    }

    /**
     * Stores indexPath as RELATIVE_PATH in the index's commit data, but only when no RELATIVE_PATH
     * is there yet and the directory's absolute path ends with indexPath. For the commit, the
     * codec is configured with the index directory and the matching directory under the base root.
     */
    private void writeRelativeIndexPath(File rootPath, String indexPath) throws IOException {
        FSDirectory rootDir = null;
        IndexWriter indexWriter = null;
        String codecPath = null;

        try {
            rootDir = FSDirectory.open(rootPath);

            SegmentInfos segmentInfos = new SegmentInfos();
            segmentInfos.read(rootDir);
            Map<String, String> mergedUserInfo = segmentInfos.getUserData();
            //write the path to codec instance
            if (mergedUserInfo != null && mergedUserInfo.get("RELATIVE_PATH") == null) {
                mergedUserInfo.put("RELATIVE_PATH", indexPath);
                codecPath = rootDir.getDirectory().getAbsolutePath();
                // Confirms indexPath really is the tail of the directory's path; otherwise nothing
                // is written and the codec is never configured.
                if (codecPath.endsWith(indexPath)) {
                    final IndexWriterConfig conf = new IndexWriterConfig(Version.LUCENE_45, new KeywordAnalyzer());
                    // The base counterpart is the parent of the relative path under the base root.
                    // For example, "poi/s" gives baseRoot/poi, and a single segment such as "poi"
                    // has no parent, so "" gives baseRoot itself.
                    String basePath = new File(indexPath).getParent();
                    if (basePath == null) {
                    	basePath = "";
                    }
                    String rootBasePath = DataContext.getInstance().getRootBasePath(layer);
                    FenvovelSearchCodec codec = new FenvovelSearchCodec();
                    codec.config(codecPath, new File(rootBasePath, basePath).getAbsolutePath());
                    conf.setCodec(codec);
                    indexWriter = new IndexWriter(rootDir, conf);
                    writers.push(indexWriter);

                    // A commit with only new commit data adds no documents; it just makes
                    // RELATIVE_PATH part of the index's stored user data.
                    indexWriter.setCommitData(mergedUserInfo);
                    indexWriter.commit();
                    writers.pop();
                }
            }
        } catch (IOException e) {
            SearchLogger.error(e, "write the index base path failed." + e.getMessage());
            // Failures are logged and rethrown wrapped, so the calling prepare method reports a
            // failed prepare.
            throw new IOException(e);
        } finally {
            // codecPath is set only once the codec may have been configured, so deconfig runs just
            // for a path config could have been called with.
            if (codecPath != null) {
                FenvovelSearchCodec.deconfig(codecPath);
            }

            if (indexWriter != null) {
	            try {
					indexWriter.close();
				} catch (IOException e) {}
            }
            
            if (rootDir != null) {
	            try {
					rootDir.close();
				} catch (Exception e) {}
            }

        }
    }
	
    /**
     * Works like writeRelativeIndexPath, but stores indexPath's absolute path and requires that
     * path to exist. It also configures the codec with both absolute paths and always deconfigs
     * rootPath afterwards.
     */
    private void writeBaseIndexPath(File rootPath, File indexPath) throws IOException {
        FSDirectory rootDir = null;
        IndexWriter indexWriter = null;

        try {
            rootDir = FSDirectory.open(rootPath);

            SegmentInfos segmentInfos = new SegmentInfos();
            segmentInfos.read(rootDir);
            Map<String, String> mergedUserInfo = segmentInfos.getUserData();
            //write the path to codec instance
            if (mergedUserInfo != null && mergedUserInfo.get("RELATIVE_PATH") == null && indexPath.exists()) {
                mergedUserInfo.put("RELATIVE_PATH", indexPath.getAbsolutePath());
                final IndexWriterConfig conf = new IndexWriterConfig(Version.LUCENE_45, new KeywordAnalyzer());
                FenvovelSearchCodec codec = new FenvovelSearchCodec();
                codec.config(rootPath.getAbsolutePath(), indexPath.getAbsolutePath());
                conf.setCodec(codec);
                indexWriter = new IndexWriter(rootDir, conf);

                writers.push(indexWriter);
                indexWriter.setCommitData(mergedUserInfo);
                indexWriter.commit();
                writers.pop();
            }
        } catch (IOException e) {
            SearchLogger.error(e, "write the index base path failed." + e.getMessage());
            throw new IOException(e);
        } finally {
            if (rootPath != null) {
                FenvovelSearchCodec.deconfig(rootPath.getAbsolutePath());
            }

            if (indexWriter != null) {
	            try {
					indexWriter.close();
				} catch (IOException e) {}
            }
            
            if (rootDir != null) {
	            try {
					rootDir.close();
				} catch (Exception e) {}
            }
        }
    }

    /**
     * Reads each existing delete file line by line and deletes every document whose idFieldName
     * term equals a line's first '|' field. Missing files are skipped, and one commit at the end
     * covers all files, even when none exist.
     */
    private void deleteIndex(IndexWriter writer, String idFieldName, Set<File> deleteFiles) throws IOException
    {
        SearchLogger.debug("deleting entity ...");
        for (File deleteFile : deleteFiles)
        {
            if (deleteFile.exists())
            {
                BufferedReader reader = null;
                try
                {
                    reader = new BufferedReader(new FileReader(deleteFile));
                    // ready() ends the loop once the reader has nothing buffered and the
                    // underlying reader reports no more input available.
                    while (reader.ready())
                    {
                        String line;
                        String entityID;
                        line = reader.readLine();

                        if (StringUtils.isNotEmpty(line))
                        {
                            entityID = line.split("\\|")[0]; // the first '|'-separated field is the entity id
                            // A line starting with '|' has an empty first field and deletes
                            // nothing; for example, "|x" is skipped while "123|x" deletes term
                            // 123.
                            if (StringUtils.isEmpty(entityID))
                                continue;
                            writer.deleteDocuments(new Term(idFieldName, entityID));
                        }
                    }
                } catch (IOException e) {
                    SearchLogger.error(e, "Error, delete index failed with file [" + deleteFile.getAbsolutePath() + "]!");
                    // A read error stops processing at the failing file and is rethrown wrapped;
                    // deletes already issued stay uncommitted in the writer.
                    throw new IOException(e);
                } finally {
                    if (reader != null) {
                    	try {
                    	reader.close();
                    } catch (IOException e) {
                    }
                }
            }
            }
        }
        // The commit makes the deletes durable before the caller adds the delta segments.
        writer.commit();
    }

    /**
     * Does nothing while the segment count is at most the configured minimum, or when no base
     * segment is found. The remaining segments are force-merged into one under FenvovelMergePolicy.
     */
    private void optimizeSegments(File indexDirPath) throws IOException {
        FSDirectory rootDir = null;
        IndexWriter indexWriter = null;

        try {
            rootDir = FSDirectory.open(indexDirPath);

            SegmentInfos segmentInfos = new SegmentInfos();
            segmentInfos.read(rootDir);

            int minSegmentNum = SpaceInfoUtil.getInstance().getMinSegmentNum();
            // Nothing is merged at or below the configured minimum; for example, with a minimum of
            // 3, an index of 3 segments is left as it is.
            if (segmentInfos.size() <= minSegmentNum) {
                return;
            }

            String baseSegmentName = CodecUtil.getBaseSegmentInfoName(segmentInfos);
            // Without a base segment name, the index is left untouched, and only the directory is
            // closed in finally.
            if (baseSegmentName != null) {
                SearchLogger.debug("optimizing delta segments ...");
                File baseIndexPath = null;
                Map<String, String> userInfo = segmentInfos.getUserData();
                if (userInfo != null && !userInfo.isEmpty()) {
                    String currRelativePath = userInfo.get("RELATIVE_PATH");
                    String indexPath = userInfo.get("BASE_INDEX_PATH");
                    // The base location is resolved from the commit data. For example, base root
                    // /b, RELATIVE_PATH "poi/s" and BASE_INDEX_PATH "static" give /b/poi/static.
                    baseIndexPath = new File(new File(DataContext.getInstance().getRootBasePath(this.getLayer()), currRelativePath).getParent(), indexPath);
                    // A recorded base location that does not exist aborts the optimisation with an
                    // IOException.
                    if (!baseIndexPath.exists()) {
                        throw new IOException("the base index path is not exist [" + baseIndexPath.getAbsolutePath() + "]");
                    }
                }

                final IndexWriterConfig conf = new IndexWriterConfig(Version.LUCENE_45, new KeywordAnalyzer());
                conf.setUseCompoundFile(false);
                conf.setCodec(new CompressedStoredFieldCodec());
                // The custom policy wraps the config's default policy and receives the base
                // segment name and path, which may be null when the commit data is empty;
                // forceMerge(1) goes through this policy.
                conf.setMergePolicy(new FenvovelMergePolicy(conf.getMergePolicy(), baseSegmentName, baseIndexPath));

                indexWriter = new IndexWriter(rootDir, conf);
                writers.push(indexWriter);
                // forceMerge asks for one segment and waits for the merges the policy selects to
                // finish before the commit.
                indexWriter.forceMerge(1);
                indexWriter.commit();
                writers.pop();
            }
        } catch (IOException e) {
            SearchLogger.error(e, "Error, optimize the segment failed!");
            throw new IOException(e);
        } finally {
            if (indexWriter != null) {
                try {
                    indexWriter.close();
                } catch (IOException e) {
                }
            }

            if (rootDir != null) {
                try {
                    rootDir.close();
                } catch (Exception e) {
                }
            }

        }
    }

    /**
     * Copies each delta directory into the destination in turn, so a file present in several
     * deltas ends up as the copy from the last one listed.
     */
    private void mergeDeltaFile(File destDeltaDiff, MergedSpace mergedSpace) throws IOException
    {
        for (String indexPath : mergedSpace.getDeltaIndexPaths())
        {
            FileUtils.copyDirectory(new File(indexPath), destDeltaDiff, PathUtil.fileFilter);
        }
    }
    
    /**
     * Builds one staging index from all of a MergedSpace's delta indexes, with compound files off
     * and the same stored-field codec as optimizeSegments. Commit data from every delta is
     * combined, with later deltas overriding earlier ones.
     */
    private void mergeDeltaIndex(File destDeltaDiff, MergedSpace mergedSpace) throws IOException
    {
        FSDirectory rootDir = null;
        FSDirectory deltaDir = null;
        IndexWriter writer = null;

        try
        {
            rootDir = FSDirectory.open(destDeltaDiff);

            final IndexWriterConfig conf = new IndexWriterConfig(Version.LUCENE_45, new KeywordAnalyzer());
            conf.setUseCompoundFile(false);
            conf.setCodec(new CompressedStoredFieldCodec());
            // The default open mode appends to an existing index; callers delete the staging
            // directory after each use, so each call normally starts from an empty index.
            writer = new IndexWriter(rootDir, conf);
            writers.push(writer);

            Map<String, String> mergedUserInfo = new HashMap<String, String>();
            for (String path : mergedSpace.getDeltaIndexPaths())
            {
                // Only the most recently opened delta directory is still referenced when an
                // exception is thrown, which is why the finally block closes just that one.
                deltaDir = FSDirectory.open(new File(path));
                Map userInfo = CodecUtil.getUserData(deltaDir);
                mergedUserInfo.putAll(userInfo);

                writer.addIndexes(deltaDir);
                deltaDir.close();
            }
            // The merged commit data is set once, after all deltas are added, so one commit
            // records the whole set.
            writer.setCommitData(mergedUserInfo);
            writer.commit();
            writers.pop();
        } catch (IOException e)
        {
            throw new IOException(e);
        }
        finally
        {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
            if (deltaDir != null) {
                try {
                    deltaDir.close();
                } catch (Exception e) {
                }
            }
            if (rootDir != null) {
                try {
                    rootDir.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Maps an address space name to a directory under the layer. Names with an underscore that
     * mention "admin" in any case go to "admin"; any other name yields country/type/state or
     * country/type/country, depending on whether the country's base index is split by state.
     */
    private String getRelativeAddressIndexPath(String spaceName) throws Exception
    {
        if (spaceName.split("_").length > 1 && spaceName.toLowerCase(Locale.ROOT).contains("admin"))
        {
            return "admin".toLowerCase(Locale.ROOT);
        }

        String type = "street"; //address
        // A dotted name "A.B" uses the lowercased A as the type and looks up B as the space code;
        // an undotted name keeps the type "street" and is looked up whole.
        if (spaceName.contains("."))
        {
            String[] parts = spaceName.split("\\.");
            type = parts[0].toLowerCase(Locale.ROOT);
            spaceName = parts[1];
        }

        SpaceInfo spaceInfo = SpaceInfoUtil.getInstance().getSpaceInfoWithSpaceCode(spaceName);
        if (SpaceInfoUtil.getInstance().isBaseIndexStateBased(IncrementalService.LayerType.ADDRESS, spaceInfo.getCountryCode()))
        {
            // For example, a code whose country is "C1" and state is "S1", with type "a", gives
            // c1/a/s1 when state-based and c1/a/c1 otherwise.
            return spaceInfo.getCountryCode().toLowerCase(Locale.ROOT) + File.separator + type + File.separator + spaceInfo.getStateCode().toLowerCase(Locale.ROOT);
        } else
        {
            return spaceInfo.getCountryCode().toLowerCase(Locale.ROOT) + File.separator + type + File.separator + spaceInfo.getCountryCode().toLowerCase(Locale.ROOT);
        }
    }

    private String getRelativeKnowledgeIndexPath(String spaceCode) throws Exception
    {
        return spaceCode.toLowerCase(Locale.ROOT);
    }


    /**
     * Names the index field that deleteIndex matches delete-file ids against. The POI and address
     * fields differ only in case, and the entity-insights field depends on whether the group
     * contains the "CATEGORY" or the "CHAIN" space, in that order.
     */
    private String getLuceneID(MergedSpace mergedSpace) {
        switch (layer) {
            case POI:
                return "ID";
            case ADDRESS:
                return "id";
            case ENTITY_INSIGHTS:
            	if (mergedSpace.contains("category".toUpperCase(Locale.ROOT))) {
                	return "CATEGORY_ID";
            	} else if (mergedSpace.contains("chain".toUpperCase(Locale.ROOT))) {
            		return "CHAIN_ID";
            	}
            	//No default case.
        }

        // Any other layer, or an entity-insights group containing neither space, gets null.
        return null;
    }

    /**
     * Pops and closes every writer still on the stack without waiting for merges, ignoring close
     * failures, so the stack is empty when it returns.
     */
    private void clearWriterStack() {

        if (writers != null
            ) {
            while (!writers.empty()) {
                IndexWriter iw = writers.pop();
                try {
                    if (iw != null) {
                        SearchLogger.debug("IndexWriter Object [" + iw.getDirectory().toString() + "] is closed!");
                        iw.close(Boolean.FALSE);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The task that prepare submits to the worker thread. It resets state left by earlier runs,
     * sweeps temporary directories, handles zip inputs, sets the base context and then runs the
     * layer's prepare variant.
     */
    class PrepareThreadWithCallback implements Callable {
    	
        private ChangeSetInfo[] infos;
        private String context;
        
        private PrepareThreadWithCallback(final ChangeSetInfo[] infos, final String context) {
            this.infos = infos;
            this.context = context;
        }
        
        @Override
		public PrepareResponse call() throws Exception {
            //close all writers left in the stack
            clearWriterStack();
            // Called on the worker thread before any IndexWriter work in this run.
            turnoffAssertion();

            //remove temporary directories before prepare
            String rootDeltaPath = DataContext.getInstance().getRootDeltaPath(layer);
            File rootDeltaDir = new File(rootDeltaPath);
            // Removes directories that PathUtil.tmpDirFilter accepts under the delta root before
            // the new work directory is created.
            File[] tmpDirs = rootDeltaDir.listFiles(PathUtil.tmpDirFilter);
            for (File tmpDir : tmpDirs) {
                FileUtils.deleteDirectory(tmpDir);
            }

            //decompress zip file
            try {
                // An IOException here ends the run with an IO error status before the context
                // changes or any index is touched.
                detectZipFile(infos);
            } catch (IOException e) {
                PrepareResponse response = new PrepareResponse();
                response.setStatus(new Status(ErrorCode.S_IO_ERROR, e.getMessage()));
                return response;
            }
            // The base context is set only now, so the prepare variant's getContextMap call reads
            // the context this prepare was asked to build on.
            DataContext.getInstance().setContext(layer, context);

            PrepareResponse response;
            try {
                switch (layer)
                {
                    case POI:
                        response = preparePoi(infos);
                        break;
                    case ADDRESS:
                        response = prepareAddress(infos);
                        break;
                    case ENTITY_INSIGHTS:
                        response = prepareKnowledge(infos);
                        break;
                    default:
                        response = new PrepareResponse(new Status(ErrorCode.S_UNKNOWN_ERROR, null), "Unknown Layer Name[" + layer + "]");
                        break;
                }
            }
            finally
            {
                //close all writers left in the stack
                clearWriterStack();
            }
            return response;
		} 
    }

    /**
     * The task that cleanup submits. It deletes directories listed in the old context that the
     * current context no longer uses, and then hands the old WORK_PATH directory to
     * cleanupDirectory.
     */
    class CleanupThreadWithCallback implements Callable {
    	
    	private String oldContext;
    	
		private CleanupThreadWithCallback(final String oldContext) {
			this.oldContext = oldContext;
    		
    	}
    	
		@Override
		public Status call() throws Exception {
			try
			{
				String rootDeltaPath = DataContext.getInstance().getRootDeltaPath(layer);

				Map<String, String> unusedPathMap = new HashMap<String, String>();

				Map<String, String> currMap = DataContext.getInstance().getContextMap(layer);
				// With no current context, nothing can be proven unused, so the task stops with an
				// invalid-context status.
				if (currMap == null || currMap.size() == 0) {
					return new Status(ErrorCode.S_INVALID_DATA_CONTEXT, "the current context is not available!");
				}

				// An empty or null old context means there is nothing to retire, which counts as
				// success.
				if (oldContext == null || oldContext.length() == 0) {
					return new Status(ErrorCode.S_OK, "Cleanup Success!");
				}
				Set<String> refSpaces = new HashSet<String>();
				// Only the paths of entries whose keys are engine-use space names protect
				// directories from deletion.
				for (String spaceName : currMap.keySet()) {
					if (SpaceInfoUtil.getInstance().isEngineUseSpaceName(spaceName, layer)) {
						refSpaces.add(currMap.get(spaceName));
					}
				}

				JsonParser parser = new JsonParser();
				JsonElement jsonElement = parser.parse(oldContext);
				JsonObject contextJson = jsonElement.getAsJsonObject();
				JsonObject spaceObject = contextJson.getAsJsonObject();
				JsonArray spaceArray = spaceObject.getAsJsonArray("space");
				File workPathDir = null;
				for (Iterator it = spaceArray.iterator(); it.hasNext(); ) {
					JsonElement elem = (JsonElement) it.next();
					JsonObject currSpaceObject = elem.getAsJsonObject();
					String currSpaceName = currSpaceObject.get("space_name").getAsString();
					String currPath = currSpaceObject.get("path").getAsString();
					// Each stored path is taken as relative to the delta root and prefixed with it
					// before the in-use check.
					currPath = rootDeltaPath + File.separator + currPath;
					// the WORK_PATH entry is cleaned up separately
					if (currSpaceName.equals("WORK_PATH")) {
						workPathDir = new File(currPath);
						continue;
					}
					// A directory is kept when any protected path equals it or lies beneath it.
					if (!isPathInUse(refSpaces, currPath)) {
						// entries without a version are kept
						String version = currSpaceObject.get("version").getAsString();
						// Entries with an empty version, such as region and country entries, are
						// never queued for deletion.
						if (StringUtils.isEmpty(version)) {
							continue;
						}
						SearchLogger.debug("space_name:" + currSpaceName + ", path:" + currPath + " is unused, can be cleaned.");
						// Keyed by space name, so two entries with the same name keep only the
						// later path.
						unusedPathMap.put(currSpaceName, currPath);
					}
				}
				for (String path : unusedPathMap.keySet()) {
					// The abort flag is checked before each deletion, so an abort stops the task
					// between directories.
					if (isAborted) {
						return new Status(ErrorCode.S_ABORTED, "Cleanup Aborted!");
					} else {
						FileUtils.deleteDirectory(new File(unusedPathMap.get(path)));
					}
				}
				if (workPathDir != null) {
					// The old work directory is handled last, after the unused space directories
					// have been deleted.
					cleanupDirectory(workPathDir);
				}
				return new Status(ErrorCode.S_OK, "Cleanup Success!");
			} catch (Throwable e) {
				SearchLogger.error(e, e.getMessage());
				if (isAborted) {
					return new Status(ErrorCode.S_ABORTED, "Cleanup Aborted!");
				} else {
					return new Status(ErrorCode.S_UNKNOWN_ERROR, "Cleanup Failed!");
				}
			}
		}
    }
    
}
