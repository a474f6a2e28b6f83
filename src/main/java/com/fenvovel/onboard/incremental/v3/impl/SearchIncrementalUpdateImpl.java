/*
 * Applies incremental change sets to on-disk search indexes for one layer, with paths and contexts
 * kept in the shared DataContext singleton. A caller first runs initialise to record the base
 * path, delta path, context and transaction tag. prepare then builds a timestamped work directory
 * under the delta root, rebuilds the affected indexes there, and returns a JSON data context that
 * lists the new paths and versions. cleanup later takes such a context and removes directories the
 * current context does not use. getTotalSpaceSize estimates the disk space an update will need.
 */
package com.fenvovel.onboard.incremental.v3.impl;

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
import java.util.List;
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
 * Each instance serves the single layer passed to its constructor, and every DataContext read and
 * write below is keyed by that layer, so instances for different layers keep separate paths and
 * contexts.
 */
public class SearchIncrementalUpdateImpl extends IncrementalUpdate{

	/**
	 * The layer goes to the superclass, which holds the layer field that every method here reads.
	 */
	public SearchIncrementalUpdateImpl(IncrementalService.LayerType layer) {
		super(layer);
	}
	
	/**
	 * Holds the data context string from the most recent successful prepare call; a later failed
	 * prepare leaves it unchanged.
	 */
	private String currContext;

	@Override
	public IncrementalService.LayerType getLayer() {
		return layer;
	}

	/**
	 * Passes a null delta path, so the delta root falls back to the base root.
	 */
	@Override
	public Map<String, String> initialise(String rootBasePath, String context, String transactionTag) {
		return initialise(rootBasePath, null, context, transactionTag);
	}

	/**
	 * Stores the base path, delta path, context and transaction tag for this layer, then returns
	 * the context's space-code-to-path map. The given delta path is used only when it names an
	 * existing directory; otherwise the base root is reused, so work directories are created
	 * beside the base indexes. Any exception is logged and null is returned instead of
	 * propagating.
	 */
	@Override
	public Map<String, String> initialise(String rootBasePath, String rootDeltaPath,
			String context, String transactionTag) {
		try {
			DataContext.getInstance().setRootBasePath(layer, rootBasePath);
			if (rootDeltaPath == null || !new File(rootDeltaPath).isDirectory()) {
				DataContext.getInstance().setRootDeltaPath(layer, rootBasePath);
			} else {
				DataContext.getInstance().setRootDeltaPath(layer, rootDeltaPath);
			}
			
			DataContext.getInstance().setContext(layer, context);
			DataContext.getInstance().setTransactionTag(layer, transactionTag);
			
			return DataContext.getInstance().getContextMap(layer);
		} catch(Exception e) {
			SearchLogger.error(e, "initialise API failed!");
		}
		
		return null;
	}
	
	/**
	 * Estimates the megabytes needed to update the named spaces. Space infos are collected by
	 * space code, so a code returned for several names is counted once, and each distinct folder
	 * of a versioned space is sized once.
	 */
	@Override
	public long getTotalSpaceSize(String[] spaceNames, long incrementalUpdateExtraSpace, String context) {
		// ENTITY_INSIGHTS measures nothing and returns only the extra allowance, without setting
		// the context.
		if (layer == IncrementalService.LayerType.ENTITY_INSIGHTS) return incrementalUpdateExtraSpace;
		
		DataContext.getInstance().setContext(layer, context);
		Map<String, String> currPathMap = DataContext.getInstance().getContextMap(layer);
		
		Map<String, SpaceInfo> spaceMap = new HashMap<String, SpaceInfo>();
		for (String spaceName : spaceNames) {
			for (SpaceInfo spaceInfo : getSpaceInfo(spaceName)) {
				spaceMap.put(spaceInfo.getSpaceCode(), spaceInfo);
			}
		}
		
		Set<String> checkingPath = new HashSet<String>();
		long totalSpaceSize = 0;
		for (SpaceInfo spaceInfo : spaceMap.values()) {
			// Spaces without a version are left out of the estimate.
			if (spaceInfo.getVersion() == null) continue;
			String path = currPathMap.get(spaceInfo.getSpaceCode());
			// Any space code containing ADMIN is measured at the single ADMIN entry of the
			// context, so all admin spaces share one folder.
			if (spaceInfo.getSpaceCode().contains("admin".toUpperCase(Locale.ROOT))) {
				path = currPathMap.get("admin".toUpperCase(Locale.ROOT));
			}
			
			// Set.add returns false for a folder already measured, so a folder shared by several
			// spaces adds its size only once.
			if(checkingPath.add(path)) {
				long folderSize = getFolderSize(new File(path));
				totalSpaceSize += folderSize;
			}
		}
		// The measured bytes are tripled and truncated to whole megabytes, with a floor of one.
		// For example, 5,242,880 bytes becomes 15,728,640 and then 15, while 100,000 bytes becomes
		// 0 after division and is raised to 1; the extra allowance is then added.
		long spaceSizeInMB = (totalSpaceSize * 3 / 1024 / 1024) < 1 ? 1 : (totalSpaceSize * 3 / 1024 / 1024);
		return spaceSizeInMB + incrementalUpdateExtraSpace;
	}

	@Override
	public SpaceInfo[] getSpaceInfo(String spaceName) {
		return DataContext.getInstance().getSpaceInfo(layer, spaceName);
	}

	/**
	 * Sets the given context for this layer and dispatches to the layer's own preparation. A layer
	 * other than POI, ADDRESS or ENTITY_INSIGHTS gets an unknown-error response without touching
	 * the disk.
	 */
	@Override
	public PrepareResponse prepare(ChangeSetInfo[] changeSetInfos, String context) {
		//to always turn off assertion for ingestion
		turnoffAssertion();
		
		DataContext.getInstance().setContext(layer, context);
		switch (layer) {
		case POI:
			return preparePoi(changeSetInfos);
		case ADDRESS:
			return prepareAddress(changeSetInfos);
		case ENTITY_INSIGHTS:
			return prepareKnowledge(changeSetInfos);
		default:
			return new PrepareResponse(new Status(ErrorCode.S_UNKNOWN_ERROR, null), "Unknown Layer Name[" + layer + "]");
		}
	}
	
	/**
	 * Merges all POI change sets into one working index. Every change set maps to the same key:
	 * the absolute path of the layer-named folder inside a new work_path_<millis> directory. A
	 * single MergedSpace therefore collects every delta path, data file and space version, and its
	 * base index comes from the region path of the first change set. The working index is rebuilt
	 * from a copy of the base, listed ids are deleted, and the force-merged delta is added. Any
	 * Throwable yields an unknown-error status with no data context.
	 */
	protected PrepareResponse preparePoi(ChangeSetInfo[] changeSetInfos) {
		
		PrepareResponse response = new PrepareResponse();
		String rootBasePath = DataContext.getInstance().getRootBasePath(layer);
		SearchLogger.debug("rootBasePath:" + rootBasePath);
		
		String rootDeltaPath = DataContext.getInstance().getRootDeltaPath(layer);
		SearchLogger.debug("rootDeltaPath:" + rootDeltaPath);
		
		Map<String, String> currPathMap = DataContext.getInstance().getContextMap(layer);
		SearchLogger.debug("currPath:" + currPathMap);
		
		try {
			SearchLogger.info("[PREPARE] - start prepare");
			// The millisecond timestamp gives each prepare call its own work directory under the
			// delta root.
			String workDeltaPath = "work_path_" + Calendar.getInstance().getTimeInMillis();
			File workDeltaDir = new File(rootDeltaPath, workDeltaPath);
			
			Map<String, Object> dataContextMap = new HashMap<String, Object>();
			// The map is handed to DataContext before it is filled; entries for each merged space,
			// WORK_PATH and the region code are added to it further down.
			DataContext.getInstance().setContextJSONArray(layer, dataContextMap);

			// merge the changes grouped by path
			Map<String, MergedSpace> mergedChangeSetInfos = new HashMap<String, MergedSpace>();
			for (ChangeSetInfo changeSetInfo : changeSetInfos) {
				String spaceCode = getRegion(changeSetInfo.getSpaceName());
				// The region is upper-cased to match the context keys. A missing key leaves path
				// null, and the base copy below is then skipped.
				String path = currPathMap.get(spaceCode.toUpperCase(Locale.ROOT));
				SearchLogger.debug("  processing changset[" + changeSetInfo.getSpaceName() + "," + path + "]...");
				
				File originalDeltaPath = new File(workDeltaDir, layer.name().toLowerCase(Locale.ROOT));
				// Only the first change set for a key creates the MergedSpace, so later change
				// sets add their deltas and versions but keep the first base path.
				MergedSpace mergedSpace = mergedChangeSetInfos.get(originalDeltaPath.getAbsolutePath());
				if(mergedSpace == null) {
					mergedSpace = new MergedSpace();
					mergedSpace.setCurrentIndexPath(path);
				}
				mergedSpace.addDeltaIndexPath(changeSetInfo.getParentPath());
				mergedSpace.addDeltaIndexFiles(changeSetInfo.getDataFilePaths());
				mergedSpace.addSpaces(new SpaceInfo(changeSetInfo.getSpaceName(), changeSetInfo.getVersion()));
				
				mergedChangeSetInfos.put(originalDeltaPath.getAbsolutePath(), mergedSpace);
			}
			
			String latestPath = null;
			String code = null;
			// Force-merged deltas are built in an incremental folder of the work directory; each
			// is deleted once merged, and the folder itself is deleted after the loop.
			File addedPath = new File(workDeltaDir, "incremental");
			for (String path : mergedChangeSetInfos.keySet()) {
				SearchLogger.debug("  BEGIN ingest incremental data at path[" + path + "]");
				MergedSpace mergedSpace = mergedChangeSetInfos.get(path);
				
				File mergedDeltaPath = new File(addedPath, new File(path).getName());
				
				SearchLogger.debug("    merging delta index [" + mergedSpace + "]...");
				
				// mergeDelta folds every delta index of the group into one segment at
				// mergedDeltaPath, which addIndexes reads below.
				mergeDelta(mergedDeltaPath, mergedSpace);
				
				// Each merged space points at the working path with its own version. code and
				// latestPath end up holding the last space seen, and they feed the region entry
				// added after the loop.
				for (SpaceInfo spaceInfo : mergedSpace) {
					Map<String, String> tmpMap = new LinkedHashMap<String, String>(3);
					tmpMap.put("space_name", spaceInfo.getSpaceCode());
					tmpMap.put("path", path);
					tmpMap.put("version", spaceInfo.getVersion());
					dataContextMap.put(spaceInfo.getSpaceCode(), tmpMap);
					code = getRegion(spaceInfo.getSpaceCode());
					latestPath = path;
				}
				
				//clean working index path
				FileUtils.deleteDirectory(new File(path));
				//copy base index to working path
				if (mergedSpace.getCurrentIndexPath() != null) {
					// The working directory was just deleted, so the base copy, filtered by
					// PathUtil.fileFilter, starts in an empty folder. With no base path, the
					// writer below creates an empty index.
					FileUtils.copyDirectory(new File(mergedSpace.getCurrentIndexPath()), new File(path), PathUtil.fileFilter);
				}
				
				//merge incremental index into the working path
				String codecVer = null;
				Directory workingIndexHandler = FSDirectory.open(new File(path));
				IndexWriter workingIndexWrite = null;
				Directory deltaIndexHandler = null;
				try {
				// Only a copied base index gets RELATIVE_PATH written and its codec version read.
				// The relative path is the part after the work directory: for work directory
				// /d/work_path_1 and path /d/work_path_1/poi it is poi.
				if (new File(path).exists()) {
					writeRelativeIndexPath(new File(path), path.substring(workDeltaDir.getAbsolutePath().length() + 1));
					codecVer = CodecUtil.retrieveCodecVer(FenvovelSearchCodec.class, workingIndexHandler, false);
				}
				
				SearchLogger.debug("    merging working index[" + path + "] with delta index[" + mergedDeltaPath + "]...");
				IndexWriterConfig writerConfig = new IndexWriterConfig(Version.LUCENE_45, new KeywordAnalyzer());
				// Reusing the base index's stored codec version keeps new segments in the same
				// format as the copied ones; without a stored version the default codec is used.
				if (codecVer != null) {
					writerConfig.setCodec(new FenvovelSearchCodec(FenvovelCodec.CodecVer.valueOf(codecVer)));
				} else {
					writerConfig.setCodec(new FenvovelSearchCodec());
				}
				workingIndexWrite = new IndexWriter(workingIndexHandler, writerConfig);
				// deleteIndex commits the deletions before the delta is added, so listed ids
				// remove old documents but not documents with the same ids arriving in the delta.
				deleteIndex(workingIndexWrite, mergedSpace.getMergedIncrementalDeleteFileList());
				deltaIndexHandler = FSDirectory.open(mergedDeltaPath);
				Map<String, String> userData = CodecUtil.getUserData(workingIndexHandler);
				Map<String, String> deltaIndexData = CodecUtil.getUserData(deltaIndexHandler);
				// Delta user data overwrites base entries with the same key: base {a=1,b=2} and
				// delta {b=3} give commit data {a=1,b=3}.
				userData.putAll(deltaIndexData);
				workingIndexWrite.setCommitData(userData);
				workingIndexWrite.addIndexes(deltaIndexHandler);
				workingIndexWrite.commit();
				workingIndexWrite.close();
				// Nulling the writer after a clean close tells the finally block not to roll back.
				// After any earlier exception the writer is rolled back, and both directories are
				// still closed.
				workingIndexWrite = null;
				} finally {
				if (workingIndexWrite != null) workingIndexWrite.rollback();
				if (deltaIndexHandler != null) deltaIndexHandler.close();
				workingIndexHandler.close();
				}
				//clean incremental force merge path
				FileUtils.deleteDirectory(mergedDeltaPath);
				
				SearchLogger.debug("  END ingest incremental data at path[" + path + "]");
			}
			
			SearchLogger.info("[PREPARE] - end prepare");
			// Only the temporary delta folder is removed; the rebuilt working indexes stay in the
			// work directory named by the WORK_PATH entry.
			FileUtils.deleteDirectory(addedPath);
			
			response.setStatus(new Status(ErrorCode.S_OK, "Prepare Success"));
			
			Map<String, String> tmpMap = new LinkedHashMap<String, String>(3);
			tmpMap.put("space_name", "WORK_PATH");
			tmpMap.put("path", workDeltaDir.getAbsolutePath());
			tmpMap.put("version", "");
			dataContextMap.put("WORK_PATH", tmpMap);
			// When at least one space was merged, an extra entry keyed by the upper-cased region
			// points at the working path with an empty version.
			if (code != null) {
				tmpMap = new LinkedHashMap<String, String>(3);
				tmpMap.put("space_name", code.toUpperCase(Locale.ROOT));
				tmpMap.put("path", latestPath);
				tmpMap.put("version", "");
				dataContextMap.put(code.toUpperCase(Locale.ROOT), tmpMap);
			}
			
			// createContext turns the collected map into the string that is returned and kept in
			// currContext.
			currContext = createContext(dataContextMap);
			response.setDataContext(currContext);
		} catch (Throwable ex) {
			SearchLogger.error(ex, ex.getMessage());
			
			response.setStatus(new Status(ErrorCode.S_UNKNOWN_ERROR, "Prepare Failed"));
		}
		
		return response;
	}

	/**
	 * Follows the POI flow, but groups ADDRESS change sets by each space's original path, so one
	 * working index is rebuilt per distinct folder under the layer folder of the work directory.
	 * Admin spaces and state-based countries look up their base path under the space name. Other
	 * countries use a country-level key, and that key is also registered in the data context.
	 */
	protected PrepareResponse prepareAddress(ChangeSetInfo[] changeSetInfos) {
		PrepareResponse response = new PrepareResponse();
		String rootBasePath = DataContext.getInstance().getRootBasePath(layer);
		SearchLogger.debug("rootBasePath:" + rootBasePath);
		
		String rootDeltaPath = DataContext.getInstance().getRootDeltaPath(layer);
		SearchLogger.debug("rootDeltaPath:" + rootDeltaPath);
		
		Map<String, String> currPathMap = DataContext.getInstance().getContextMap(layer);
		SearchLogger.debug("currPath:" + currPathMap);
		
		try {
			SearchLogger.info("[PREPARE] - start prepare");
			String workDeltaPath = "work_path_" + Calendar.getInstance().getTimeInMillis();
			File workDeltaDir = new File(rootDeltaPath, workDeltaPath);
			
			Map<String, Object> dataContextMap = new HashMap<String, Object>();
			DataContext.getInstance().setContextJSONArray(layer, dataContextMap);

			// merge the changes grouped by path
			Map<String, MergedSpace> mergedChangeSetInfos = new HashMap<String, MergedSpace>();
			for (ChangeSetInfo changeSetInfo : changeSetInfos) {
				String[] spaces = changeSetInfo.getSpaceName().split("_");
				String spaceName = changeSetInfo.getSpaceName();
				String path = null;
				// A name whose second underscore-separated part is admin, in any case, is reduced
				// to that part; for example, X_ADMIN becomes ADMIN.
				if (spaces.length > 1 && spaces[1].equalsIgnoreCase("admin")) {
					spaceName = spaces[1];
					path = currPathMap.get(spaceName);
				} else {
					String country = getCountry(spaceName);
					if (SpaceInfoUtil.getInstance().isBaseIndexStateBased(IncrementalService.LayerType.ADDRESS, country)) {
						path = currPathMap.get(spaceName);
					} else {
						// Countries whose base index is not state-based use the country repeated
						// twice in upper case as the key; a country value of fr gives FR_FR. That
						// entry points at the working folder with an empty version, and the base
						// index is looked up under the same key.
						String countrySpaceName = (country + "_" + country).toUpperCase(Locale.ROOT);

						Map<String, String> tmpMap = new LinkedHashMap<String, String>(3);
						tmpMap.put("space_name", countrySpaceName);
						tmpMap.put("path",
								new File(workDeltaDir, layer.name().toLowerCase(Locale.ROOT) + File.separator + getOriginalPath(spaceName)).getAbsolutePath());
						tmpMap.put("version", "");
						dataContextMap.put(countrySpaceName, tmpMap);

						path = currPathMap.get(countrySpaceName);
					}
				}
				
				SearchLogger.debug("  processing changset[" + spaceName + "," + path + "]...");
				
				// The grouping key is the absolute working folder for the space's original path.
				// Change sets sharing an original path therefore share one MergedSpace and the
				// base path of the first of them.
				File originalDeltaPath = new File(workDeltaDir, layer.name().toLowerCase(Locale.ROOT) + File.separator + getOriginalPath(spaceName));
				MergedSpace mergedSpace = mergedChangeSetInfos.get(originalDeltaPath.getAbsolutePath());
				if(mergedSpace == null) {
					mergedSpace = new MergedSpace();
					mergedSpace.setCurrentIndexPath(path);
				}
				mergedSpace.addDeltaIndexPath(changeSetInfo.getParentPath());
				mergedSpace.addDeltaIndexFiles(changeSetInfo.getDataFilePaths());
				mergedSpace.addSpaces(new SpaceInfo(spaceName, changeSetInfo.getVersion()));
				
				mergedChangeSetInfos.put(originalDeltaPath.getAbsolutePath(), mergedSpace);
			}
			
			File addedPath = new File(workDeltaDir, "incremental");
			for (String path : mergedChangeSetInfos.keySet()) {
				SearchLogger.debug("  BEGIN ingest incremental data at path[" + path + "]");
				MergedSpace mergedSpace = mergedChangeSetInfos.get(path);
				
				File mergedDeltaPath = new File(addedPath, new File(path).getName());
				
				SearchLogger.debug("    merging delta index [" + mergedSpace + "]...");
				
				mergeDelta(mergedDeltaPath, mergedSpace);
				
				// Only per-space entries are written here; unlike the POI flow, no region entry is
				// added after the loop.
				for (SpaceInfo spaceInfo : mergedSpace) {
					Map<String, String> tmpMap = new LinkedHashMap<String, String>(3);
					tmpMap.put("space_name", spaceInfo.getSpaceCode());
					tmpMap.put("path", path);
					tmpMap.put("version", spaceInfo.getVersion());
					dataContextMap.put(spaceInfo.getSpaceCode(), tmpMap);
				}
				
				//clean working index path
				FileUtils.deleteDirectory(new File(path));
				//copy base index to working path
				if (mergedSpace.getCurrentIndexPath() != null) {
					FileUtils.copyDirectory(new File(mergedSpace.getCurrentIndexPath()), new File(path), PathUtil.fileFilter);
				}
				
				//merge incremental index into the working path
				String codecVer = null;
				Directory workingIndexHandler = FSDirectory.open(new File(path));
				IndexWriter workingIndexWrite = null;
				Directory deltaIndexHandler = null;
				try {
				if (new File(path).exists()) {
					writeRelativeIndexPath(new File(path), path.substring(workDeltaDir.getAbsolutePath().length() + 1));
					codecVer = CodecUtil.retrieveCodecVer(FenvovelSearchCodec.class, workingIndexHandler, false);
				}
				
				SearchLogger.debug("    merging working index[" + path + "] with delta index[" + mergedDeltaPath + "]...");
				IndexWriterConfig writerConfig = new IndexWriterConfig(Version.LUCENE_45, new KeywordAnalyzer());
				if (codecVer != null) {
					writerConfig.setCodec(new FenvovelSearchCodec(FenvovelCodec.CodecVer.valueOf(codecVer)));
				} else {
					writerConfig.setCodec(new FenvovelSearchCodec());
				}
				workingIndexWrite = new IndexWriter(workingIndexHandler, writerConfig);
				deleteIndex(workingIndexWrite, mergedSpace.getMergedIncrementalDeleteFileList());
				deltaIndexHandler = FSDirectory.open(mergedDeltaPath);
				Map<String, String> userData = CodecUtil.getUserData(workingIndexHandler);
				Map<String, String> deltaIndexData = CodecUtil.getUserData(deltaIndexHandler);
				userData.putAll(deltaIndexData);
				workingIndexWrite.setCommitData(userData);
				workingIndexWrite.addIndexes(deltaIndexHandler);
				workingIndexWrite.commit();
				workingIndexWrite.close();
				workingIndexWrite = null;
				} finally {
				if (workingIndexWrite != null) workingIndexWrite.rollback();
				if (deltaIndexHandler != null) deltaIndexHandler.close();
				workingIndexHandler.close();
				}
				//clean incremental force merge path
				FileUtils.deleteDirectory(mergedDeltaPath);
				
				SearchLogger.debug("  END ingest incremental data at path[" + path + "]");
			}
			
			SearchLogger.info("[PREPARE] - end prepare");
			FileUtils.deleteDirectory(addedPath);
			
			response.setStatus(new Status(ErrorCode.S_OK, "Prepare Success"));
			
			// The work directory entry lets cleanup find the folders this call created.
			Map<String, String> tmpMap = new LinkedHashMap<String, String>(3);
			tmpMap.put("space_name", "WORK_PATH");
			tmpMap.put("path", workDeltaDir.getAbsolutePath());
			tmpMap.put("version", "");
			dataContextMap.put("WORK_PATH", tmpMap);
			
			currContext = createContext(dataContextMap);
			response.setDataContext(currContext);
		} catch (Throwable ex) {
			SearchLogger.error(ex, ex.getMessage());
			
			response.setStatus(new Status(ErrorCode.S_UNKNOWN_ERROR, "Prepare Failed"));
		}
		
		return response;
	}
	
	/**
	 * Handles ENTITY_INSIGHTS change sets one at a time. The first change set for a destination
	 * copies the current index into it. Each change set's data files are then copied under their
	 * original names into a fresh timestamped folder, and that folder's index replaces the
	 * destination's documents. There is no delete-file handling and no force merge, and the
	 * temporary incremental folder is removed after all change sets.
	 */
	public PrepareResponse prepareKnowledge(ChangeSetInfo[] changeSetInfos) {
		PrepareResponse response = new PrepareResponse();
		String rootBasePath = DataContext.getInstance().getRootBasePath(layer);
		SearchLogger.debug("rootBasePath:" + rootBasePath);
		
		String rootDeltaPath = DataContext.getInstance().getRootDeltaPath(layer);
		SearchLogger.debug("rootDeltaPath:" + rootDeltaPath);
		
		Map<String, String> currPathMap = DataContext.getInstance().getContextMap(layer);
		SearchLogger.debug("currPath:" + currPathMap);
		
		try {
			SearchLogger.info("[PREPARE] - start prepare");
			String workDeltaPath = "work_path_" + Calendar.getInstance().getTimeInMillis();
			File workDeltaDir = new File(rootDeltaPath, workDeltaPath);
			
			Map<String, Object> dataContextMap = new HashMap<String, Object>();
			DataContext.getInstance().setContextJSONArray(layer, dataContextMap);
			
			// All per-change-set input folders live under this folder so a single delete after the
			// loop removes them.
			File tempDir = new File(workDeltaDir + File.separator + "incremental");
			Set<String> addedPathSet = new HashSet<String>();
			for (ChangeSetInfo changeSetInfo : changeSetInfos) {
				String[] spaces = changeSetInfo.getSpaceName().split("_");
				String spaceName = changeSetInfo.getSpaceName();// change space name
				// A name with exactly two underscore-separated parts is reduced to its second
				// part; any other name is used whole as the context key.
				if (spaces.length == 2)
					spaceName = spaces[1];
				SearchLogger.debug("  processing changset: " + changeSetInfo.getSpaceName() + " --> " + currPathMap.get(spaceName));
				
				// A space missing from the context gives a null path, so the File constructor
				// throws and the whole prepare reports failure.
				File originalPath = new File(currPathMap.get(spaceName));
				File destinationPath = new File(workDeltaDir, layer.name().toLowerCase(Locale.ROOT) + File.separator + getOriginalPath(spaceName));
				
				// The copy runs only for the first change set of a destination, so later change
				// sets of the same space do not wipe earlier results.
				if(addedPathSet.add(destinationPath.getAbsolutePath())) {
					FileUtils.deleteDirectory(destinationPath);
					FileUtils.copyDirectory(originalPath, destinationPath, PathUtil.fileFilter);
				}
				
				// Each change set gets its own folder, named by the current millisecond, under its
				// original path inside the temporary folder.
				File addedPath = new File(tempDir, getOriginalPath(spaceName) + File.separator + Calendar.getInstance().getTimeInMillis());
				Map<String, String> tmpMap = new LinkedHashMap<String, String>(3);
				tmpMap.put("space_name", spaceName);
				tmpMap.put("path", destinationPath.getAbsolutePath());
				tmpMap.put("version", changeSetInfo.getVersion());
				// A later change set for the same space replaces this entry, so the context keeps
				// the last version seen.
				dataContextMap.put(spaceName, tmpMap);
				//handle file name mapping
				Map<String, String> fileKeyMap = new HashMap<String, String>();
				File metaFile = new File(changeSetInfo.getMetaFilePath());
				SearchLogger.debug("  meta file path:" + changeSetInfo.getMetaFilePath());
				// The meta file must hold a JSON object with a file_name_mapping array of file_key
				// and original_file_name pairs. Its lines are joined without separators before
				// parsing. Without an existing meta file, no data files are copied.
				if (metaFile.exists() && metaFile.isFile()) {
					SearchLogger.debug("  getting meta file name mapping ...");
					List<String> lines = FileUtils.readLines(metaFile);
					StringBuilder sb = new StringBuilder();
					for (String line : lines) {
						sb.append(line);
					}
					SearchLogger.debug("  meta content:" + sb.toString());
					JsonParser parser = new JsonParser();
					JsonObject json = parser.parse(sb.toString()).getAsJsonObject();
					JsonArray files = json.getAsJsonArray("file_name_mapping");
					for (JsonElement jsonElement : files) {
						fileKeyMap.put(jsonElement.getAsJsonObject().get("file_key").getAsString(), jsonElement.getAsJsonObject().get("original_file_name").getAsString());
					}

					SearchLogger.debug("  copy and rename the incremental index files...");
					String[] dataFiles = changeSetInfo.getDataFilePaths();
					for (String dataFile : dataFiles) {
						File srcFile = new File(dataFile);
						SearchLogger.debug("    rename file[" + srcFile.getName() + "] to [" + fileKeyMap.get(srcFile.getName()) + "]");
						// Each data file is copied under the original name mapped from its own
						// file name. resolveInside throws for a name that resolves outside the
						// target folder, which fails the prepare.
						FileUtils.copyFile(srcFile, resolveInside(addedPath, fileKeyMap.get(srcFile.getName())));
					}
				}
				
				//end handle
				SearchLogger.debug("  BEGIN ingest incremental data at path[" + destinationPath + "]");
				// The timestamped folder is opened as an index, so the copied files must form a
				// complete index.
				Directory addDirHandler = FSDirectory.open(addedPath);
				Directory originalDirHandler = null;
				IndexWriter originalIndexWriter = null;
				try {
				IndexWriterConfig writerConfig = new IndexWriterConfig(Version.LUCENE_45, new KeywordAnalyzer());
				// The codec version is read from the incremental index, not from the destination.
				String codecVer = CodecUtil.retrieveCodecVer(FenvovelSearchCodec.class, addDirHandler, false);
				if(codecVer != null) {
					writerConfig.setCodec(new FenvovelSearchCodec(FenvovelCodec.CodecVer.valueOf(codecVer)));
				} else {
					writerConfig.setCodec(new FenvovelSearchCodec());
				}
				originalDirHandler = FSDirectory.open(destinationPath);
				originalIndexWriter = new IndexWriter(originalDirHandler, writerConfig);
				Map<String, String> userData = CodecUtil.getUserData(addDirHandler);
				originalIndexWriter.setCommitData(userData);
				// deleteAll drops every document of the copied index before addIndexes. After the
				// commit the destination holds only the incremental documents, with the
				// incremental index's user data as its commit data.
				originalIndexWriter.deleteAll();
				originalIndexWriter.addIndexes(addDirHandler);
				originalIndexWriter.commit();
				originalIndexWriter.close();
				originalIndexWriter = null;
				} finally {
				if (originalIndexWriter != null) originalIndexWriter.rollback();
				if (originalDirHandler != null) originalDirHandler.close();
				addDirHandler.close();
				}
				
				SearchLogger.debug("  END ingest incremental data at path[" + changeSetInfo.getParentPath() + "]");
			}
			SearchLogger.info("[PREPARE] - end prepare");
			// The timestamped input folders are removed only after every change set is ingested; a
			// failure earlier leaves them in place.
			FileUtils.deleteDirectory(tempDir);
			
			response.setStatus(new Status(ErrorCode.S_OK, "Prepare Success"));
			Map<String, String> tmpMap = new LinkedHashMap<String, String>(3);
			tmpMap.put("space_name", "WORK_PATH");
			tmpMap.put("path", workDeltaDir.getAbsolutePath());
			tmpMap.put("version", "");
			dataContextMap.put("WORK_PATH", tmpMap);
			
			currContext = createContext(dataContextMap);
			response.setDataContext(currContext);
		} catch (Throwable ex) {
			SearchLogger.error(ex, ex.getMessage());
			
			response.setStatus(new Status(ErrorCode.S_UNKNOWN_ERROR, "Prepare Failed"));
		}
		
		return response;
	}
	
	/**
	 * Removes directories named in a data context that the current context no longer uses, then
	 * removes empty work folders. Each entry's path is read as relative to the delta root. A space
	 * known to the current context is kept when its version is empty or its path equals the
	 * current one, and spaces unknown to the current context are deleted. Without a current
	 * context it returns an invalid-context status; any other failure gives an unknown-error
	 * status.
	 */
	@Override
	public Status cleanup(String dataContext) {
		try {
			Map<String, String> spaceMap = new HashMap<String, String>();
			Map<String, String> currPathMap = DataContext.getInstance().getContextMap(layer);
			if (currPathMap == null || currPathMap.size() == 0) {
				return new Status(ErrorCode.S_INVALID_DATA_CONTEXT, "the current context is not available!");
			}
			
			String rootDeltaPath = DataContext.getInstance().getRootDeltaPath(layer);
			JsonObject json = new JsonParser().parse(dataContext).getAsJsonObject();
			JsonArray metas = json.getAsJsonArray("space");
			File workPath = null;
			for (JsonElement jsonElement : metas) {
				JsonObject meta = jsonElement.getAsJsonObject();
				String spaceName = meta.get("space_name").getAsString();
				String path = meta.get("path").getAsString();
				String realPath = rootDeltaPath + File.separator + path;
				// The WORK_PATH entry is not deleted here directly; it only marks the work
				// directory for the empty-folder checks below.
				if (spaceName.equals("WORK_PATH")) {
					workPath = new File(realPath);
					continue;
				}
				String version = meta.get("version").getAsString();
				
				if (currPathMap.containsKey(spaceName)) {
					if (version == null || version.length() == 0) {
						continue;
					}
					
					String currPath = currPathMap.get(spaceName);
					if (currPath.equals(realPath)) {
						continue;
					}
					SearchLogger.debug("space_name:" + spaceName + ", path:" + realPath + " is unused, can be cleaned.");
					spaceMap.put(spaceName, realPath);
				} else {
					SearchLogger.debug("space_name:" + spaceName + ", path:" + realPath + " is unused, can be cleaned.");
					spaceMap.put(spaceName, realPath);
				}
			}

			// Deletion happens only after all entries are parsed, so a malformed entry stops
			// cleanup before anything is removed.
			for (String key : spaceMap.keySet()) {
				FileUtils.deleteDirectory(new File(spaceMap.get(key)));
			}
			
			// Work folders are removed only when empty, and the layout checked depends on the
			// layer: POI checks the work directory itself, ADDRESS checks each country's street
			// folder and then the address folder, and ENTITY_INSIGHTS checks each direct child and
			// then the work directory.
			switch(layer) {
			case POI:
				if (workPath != null) {
					if (workPath.listFiles().length == 0) {
						SearchLogger.debug("the incremental working path:" + workPath.getAbsolutePath() + " is empty, can be cleaned.");
						FileUtils.deleteDirectory(workPath);
					}
				}
				break;
			case ADDRESS:
				if (workPath != null) {
					// A country folder is dropped only when its street subfolder is empty; the
					// work directory goes once no country folder remains.
					for (File country : new File(workPath, "address").listFiles()) {
						if (new File(country, "street").listFiles().length == 0) {
							SearchLogger.debug("the incremental working path:" + country.getAbsolutePath() + " is empty, can be cleaned.");
							FileUtils.deleteDirectory(country);
						}
					}
					if (new File(workPath, "address").listFiles().length == 0) {
						SearchLogger.debug("the incremental working path:" + workPath.getAbsolutePath() + " is empty, can be cleaned.");
						FileUtils.deleteDirectory(workPath);
					}
				}
				break;
			case ENTITY_INSIGHTS:
				if (workPath != null) {
					for (File tempFile : workPath.listFiles()) {
						if (tempFile.listFiles().length == 0) {
							SearchLogger.debug("the incremental working path:" + tempFile.getAbsolutePath() + " is empty, can be cleaned.");
							FileUtils.deleteDirectory(tempFile);
						}	
					}
					if (workPath.listFiles().length == 0) {
						SearchLogger.debug("the incremental working path:" + workPath.getAbsolutePath() + " is empty, can be cleaned.");
						FileUtils.deleteDirectory(workPath);
					}
				}
				break;
			default:
				break;
			}

			return new Status(ErrorCode.S_OK, "Cleanup Success!");
		} catch(Throwable ex) {
			SearchLogger.error(ex, ex.getMessage());
		}
		
		return new Status(ErrorCode.S_UNKNOWN_ERROR, "Cleanup Failed!");
	}

	/**
	 * Builds base/name and throws IOException unless its canonical path lies strictly inside the
	 * canonical base, so a name such as ../x is rejected. Appending the separator also stops a
	 * sibling such as base2 from matching base.
	 */
	private static File resolveInside(File base, String name) throws IOException {
		File target = new File(base, name);
		String basePath = base.getCanonicalPath();
		if (!target.getCanonicalPath().startsWith(basePath + File.separator)) {
			throw new IOException("File name [" + name + "] resolves outside [" + basePath + "]");
		}
		return target;
	}

	/**
	 * Stores relativePath as RELATIVE_PATH in the index's commit user data when that key is
	 * absent. The commit happens only when the index directory's absolute path ends with
	 * relativePath, using a codec configured with that directory and the base root joined with the
	 * relative parent. For relative path poi the parent is null, so the base root itself is used.
	 * I/O failures are logged and rethrown as IllegalStateException.
	 */
	private void writeRelativeIndexPath(File indexPath, String relativePath) {
		IndexWriter writer = null;
		Directory dir = null;
		String fullPath = null;
		try {
			dir = FSDirectory.open(indexPath);
			SegmentInfos segments = new SegmentInfos();
			segments.read(dir);
			Map<String, String> userData = segments.getUserData();
			if (userData != null) {
				if (userData.get("RELATIVE_PATH") == null) {
					userData.put("RELATIVE_PATH", relativePath);
					fullPath = ((FSDirectory) dir).getDirectory().getAbsolutePath();
					if (fullPath.endsWith(relativePath)) {
						IndexWriterConfig writerConfig = new IndexWriterConfig(Version.LUCENE_45, new KeywordAnalyzer());
						String relativeParent = new File(relativePath).getParent();
						if (relativeParent == null) {
							relativeParent = "";
						}
						String rootBasePath = DataContext.getInstance().getRootBasePath(layer);
						FenvovelSearchCodec codec = new FenvovelSearchCodec();
						codec.config(fullPath, new File(rootBasePath, relativeParent).getAbsolutePath());
						writerConfig.setCodec(codec);
						writer = new IndexWriter(dir, writerConfig);
						writer.setCommitData(userData);
						writer.commit();
					}
				}
			}
		} catch (IOException ex) {
			SearchLogger.error(ex, "write the index base path failed." + ex.getMessage());
			throw new IllegalStateException("write the index base path failed.", ex);
		} finally {
			// Once the directory path was read, the codec configuration for it is removed even
			// after a failure; errors while closing are ignored.
			if (fullPath != null) {
				FenvovelSearchCodec.deconfig(fullPath);
			}
			
			try {
				if (writer != null) {
					writer.close();
					writer = null;
				}
				if (dir != null) {
					dir.close();
					dir = null;
				}
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Records the absolute base directory as RELATIVE_PATH in the commit data when that key is
	 * absent and the base exists. The commit goes through a codec configured with the index and
	 * base paths. Unlike writeRelativeIndexPath, failures are only logged, and deconfig always
	 * runs for the index path.
	 */
	private void writeBaseIndexPath(File indexPath, File base) {
		IndexWriter writer = null;
		Directory dir = null;
		try {
			dir = FSDirectory.open(indexPath);
			SegmentInfos segments = new SegmentInfos();
			segments.read(dir);
			Map<String, String> userData = segments.getUserData();
			if (userData != null) {
				if (userData.get("RELATIVE_PATH") == null) {
					if (base.exists()) {
						userData.put("RELATIVE_PATH", base.getAbsolutePath());
						IndexWriterConfig writerConfig = new IndexWriterConfig(Version.LUCENE_45, new KeywordAnalyzer());
						FenvovelSearchCodec codec = new FenvovelSearchCodec();
						codec.config(indexPath.getAbsolutePath(), base.getAbsolutePath());
						writerConfig.setCodec(codec);
						writer = new IndexWriter(dir, writerConfig);
						writer.setCommitData(userData);
						writer.commit();
					}
				}
			}
		} catch (IOException ex) {
			SearchLogger.error(ex, "write the index base path failed." + ex.getMessage());
		} finally {
			if (indexPath != null) {
				FenvovelSearchCodec.deconfig(indexPath.getAbsolutePath());
			}	
			
			try {
				if (writer != null) {
					writer.close();
					writer = null;
				}
				if (dir != null) {
					dir.close();
					dir = null;
				}
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Reads each existing delete file line by line and deletes documents whose getLuceneID() field
	 * equals the first pipe-separated field. A line a|b|c deletes id a, while empty lines and
	 * empty ids are skipped. Missing files are ignored, and a read failure is logged and rethrown.
	 * The final commit persists all deletions and runs even when no file existed.
	 */
	private void deleteIndex(IndexWriter indexWriter, Set<File> deleteFiles) throws IOException {
		SearchLogger.debug("deleting entity ...");
		for (File deleteFile : deleteFiles) {
			if (deleteFile.exists()) {
				BufferedReader in = null;
				try {
					in = new BufferedReader(new FileReader(deleteFile));
					while (in.ready()) {
						String entityLine = in.readLine();
						if (StringUtils.isNotEmpty(entityLine)) {
							String[] entityFields = entityLine.split("\\|");
							String id = entityFields[0];
							if (StringUtils.isEmpty(id)) {
								continue;
							}
							indexWriter.deleteDocuments(new Term(getLuceneID(), id));
						}
					}
				} catch (IOException e) {
					SearchLogger.error(e, "Error, delete index failed with file [" + deleteFile.getAbsolutePath() + "]!");
					throw e;
				} finally {
					try {
						if (in != null)
							in.close();
					} catch (IOException e) {
					}
				}
			}
		}
		indexWriter.commit();
	}
	
	/**
	 * Turns off Java assertions for the IndexWriter class through its own class loader.
	 */
	void turnoffAssertion() {
		IndexWriter.class.getClassLoader().setClassAssertionStatus(IndexWriter.class.getName(), false);
	}

	// merge all the indices of the list
	protected void mergeDelta(File deltaOutputFile, MergedSpace dirs) throws IOException{

		
		// Writes one non-compound index at deltaOutputFile with CompressedStoredFieldCodec, adding
		// each delta index in order. User data from all deltas is collected, and a later delta
		// overwrites earlier keys.
		Directory indexHandle = null;
		IndexWriter indexWriter = null;
		Directory newindexHandle = null;
		try {
			indexHandle = FSDirectory.open(deltaOutputFile);
						
			IndexWriterConfig indexWriterConfig = new IndexWriterConfig(Version.LUCENE_45, new KeywordAnalyzer());
			indexWriterConfig.setUseCompoundFile(false);
			indexWriterConfig.setCodec(new CompressedStoredFieldCodec());
			indexWriter = new IndexWriter(indexHandle,
					indexWriterConfig);
			Map<String, String> indexVersionMap = new HashMap<String, String>();

			for (String dir : dirs.getDeltaIndexPaths()) {
				newindexHandle = FSDirectory.open(new File(dir));
				Map<String, String> deltaIndexVersion = CodecUtil.getUserData(newindexHandle);
				indexVersionMap.putAll(deltaIndexVersion);
				indexWriter.addIndexes(newindexHandle);
				newindexHandle.close();
			}
			// forceMerge(1) leaves a single segment, and the collected user data is committed with
			// it so prepare can carry it into the working index's commit data.
			indexWriter.forceMerge(1);
			indexWriter.setCommitData(indexVersionMap);
			indexWriter.commit();
		} catch (IOException e) {
			// Any IOException is wrapped in a new IOException for the caller, while errors during
			// closing in the finally block are ignored.
			throw new IOException(e);
		} finally {
			try {
				if (indexWriter != null)
					indexWriter.close();
				if (newindexHandle != null)
					newindexHandle.close();
				if (indexHandle != null)
					indexHandle.close();
			} catch (IOException e) {
			}
		}
	}}
