/*
 * Runs incremental updates of on-disk Lucene search indexes for the POI, address and entity
 * insights layers. Each instance serves one layer and keeps its shared state in the DataContext
 * singleton under that layer: initialise stores the root path, context and tag that the other
 * calls read back. prepare switches to the given context and copies each affected base index into
 * a new timestamped work folder. It then stages the changeset files under their original names,
 * records the index's relative path in its commit data, applies deletions and merges the
 * incremental index in. prepare returns a new JSON context with root-relative paths, and cleanup
 * compares an older context against the current one to delete folders no longer used.
 */
package com.fenvovel.onboard.search.incrementalupdate.v2.impl;

import com.fenvovel.onboard.search.incrementalupdate.v2.ChangeSetInfo;
import com.fenvovel.onboard.search.incrementalupdate.v2.DataContext;
import com.fenvovel.onboard.incremental.ErrorCode;
import com.fenvovel.onboard.search.incrementalupdate.v2.IncrementalUpdateService;
import com.fenvovel.onboard.search.incrementalupdate.v2.PrepareResponse;
import com.fenvovel.onboard.search.incrementalupdate.v2.SearchIncrementalUpdate;
import com.fenvovel.onboard.search.incrementalupdate.v2.SpaceInfo;
import com.fenvovel.onboard.search.incrementalupdate.v2.Status;
import com.fenvovel.onboard.search.incrementalupdate.v2.util.PathUtil;
import com.fenvovel.onboard.search.incrementalupdate.v2.util.SpaceInfoUtil;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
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
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * @description The implementation that processes the incremental update job
 *              for the POI, address and entity insights layers.
 */
public class SearchIncrementalUpdateImpl implements SearchIncrementalUpdate
{

	static{
		// Turns off Java assertions for IndexWriter through its class loader, so its internal
		// assert checks are skipped; the setting only takes hold if it runs before IndexWriter is
		// initialized, which is why it sits in a static block.
		IndexWriter.class.getClassLoader().setClassAssertionStatus(IndexWriter.class.getName(), false);
	}
	
	/**
	 * Reserved space name for the context entry that points at the whole work folder; cleanup
	 * recognises it to find the folder to remove.
	 */
	private static final String WORK_PATH = "WORK_PATH";

	/**
	 * Name of the file inside each staged incremental folder that lists the entities to delete
	 * before merging.
	 */
	private static final String DELETE_FILE = "IncrementalDeleteList";
	
	private static final String ID = "ID";
	/**
	 * An escaped pipe, because String.split takes a regular expression and a bare "|" would split
	 * between every character.
	 */
	private static final String PIPE = "\\|";

	/**
	 * Static, so the timestamp switch applies to every instance at once.
	 */
	protected static boolean dumpTime = false;

	/**
	 * Selects the prepare branch, the folder layout in getOriginalPath, the ID field in
	 * getLuceneID and the cleanup branch.
	 */
	private IncrementalUpdateService.LayerType layer;

	/**
	 * Holds the JSON context produced by the last successful prepare.
	 */
	private String currContext;

	/**
	 * Log helper that prefixes every message with the layer's transaction tag, and with a
	 * timestamp when dumpTime is set.
	 */
	private void sysout(String message)
	{
		if (dumpTime) {
			final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			final Date date = new Date();
			System.out.println(dateFormat.format(date) + " " + DataContext.getInstance().getTransactionTag(layer) + " "
					+ message);
		} else {
			System.out.println(DataContext.getInstance().getTransactionTag(layer) + " " + message);
		}
	}

	public SearchIncrementalUpdateImpl(IncrementalUpdateService.LayerType layer) {
		this.layer = layer;
	}

	@Override
	public IncrementalUpdateService.LayerType getLayer()
	{
		return this.layer;
	}

	@Override
	public Map<String, String> initialise(String rootPath, String dataContext, String transactionTag)
	{
		// Any failure while storing the context is printed and turned into a null return, so
		// callers must check for null.
		try {
			DataContext.getInstance().setRootPath(layer, rootPath);
			DataContext.getInstance().setContext(layer, dataContext);
			DataContext.getInstance().setTransactionTag(layer, transactionTag);
			return DataContext.getInstance().getContextMap(layer);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public long getTotalSpaceSize(String spaceCode, long newEstimateSize, String dataContext)
	{
		// Switches the shared context first so the lookups below read the caller's context, not a
		// stale one.
		DataContext.getInstance().setContext(layer, dataContext);
		Map<String, String> currPaths = DataContext.getInstance().getContextMap(layer);
		SpaceInfo[] spaces = this.getSpaceInfo(spaceCode);
		long oldEstimateSize = 0;
		for (SpaceInfo space : spaces) {
			// Every space code returned must be present in the context map; a missing one gives a
			// null child and File throws NullPointerException.
			String path = currPaths.get(space.getSpaceCode());
			oldEstimateSize += this.getFolderSize(new File(DataContext.getInstance().getRootPath(layer), path));
		}
		// Triples the measured bytes and converts them to whole megabytes by integer division.
		// Example: 500,000 bytes become 1,500,000, then 1464, then 1.
		oldEstimateSize = oldEstimateSize * 3 / 1024 / 1024;
		// A space smaller than one megabyte, including an empty or missing folder (0 bytes), still
		// counts as 1.
		oldEstimateSize = oldEstimateSize < 1 ? 1 : oldEstimateSize;
		// newEstimateSize is added unchanged, so the sum only has one unit if it is also in
		// megabytes.
		return oldEstimateSize + newEstimateSize;
	}

	@Override
	public SpaceInfo[] getSpaceInfo(String space)
	{
		return DataContext.getInstance().getSpaceInfo(layer, space);
	}

	@Override
	public PrepareResponse prepare(ChangeSetInfo[] changeSetInfos, String dataContext)
	{
		DataContext.getInstance().setContext(layer, dataContext);
		switch (layer) {
		case POI:
			return preparePoi(changeSetInfos);
		case ADDRESS:
			return prepareAddress(changeSetInfos);
		case ENTITY_INSIGHTS:
			return prepareKnowledge(changeSetInfos);
		default:
			// Reached only for a layer with no branch above; the response carries an error status
			// and the layer name.
			return new PrepareResponse(new Status(ErrorCode.S_UNKNOWN_ERROR, null), "Unknown Layer Name[" + layer + "]");
		}
	}

	/**
	 * prepare the POI layer
	 * 
	 * @param changeSetInfos
	 *            the changeset info
	 * 
	 * @return the prepare response
	 */
	@SuppressWarnings("unchecked")
	protected PrepareResponse preparePoi(ChangeSetInfo[] changeSetInfos)
	{
		PrepareResponse prepResp = new PrepareResponse();
		String rootPath = DataContext.getInstance().getRootPath(layer);
		System.out.println("rootPath:" + rootPath);
		Map<String, String> currPaths = DataContext.getInstance().getContextMap(layer);
		System.out.println("currPath:" + currPaths);
		try {

			sysout("BEGIN[PREPARE] - start prepare");
			// Each prepare gets its own folder under the root, named with the current
			// milliseconds, so a new run does not overwrite an earlier work copy.
			final File workPath = new File(rootPath, "work_path_" + Calendar.getInstance().getTimeInMillis());
			Map<String, Map<String, String>> spaces = new HashMap<>();
			DataContext.getInstance().setContextJSONArray(layer, spaces);

			// Staging area for renamed incremental files; it is deleted once all changesets are
			// ingested.
			File incrementRoot = new File(workPath + File.separator + "incremental");

			String strRegion = null;
			String strRegionPath = null;
			Set<String> workPaths = new HashSet<String>();
			for (ChangeSetInfo cs : changeSetInfos) {
				String[] items = cs.getSpaceName().split("_");
				String spaceName = cs.getSpaceName();
				System.err.println("processing changset: " + cs.getSpaceName() + ","
						+ currPaths.get(this.getRegion(spaceName).toUpperCase()));

				// POI bases are looked up by region, not by space: the country prefix is mapped to
				// a region and upper-cased, so every space of one region resolves to the same base
				// folder.
				File currPath = new File(currPaths.get(this.getRegion(spaceName).toUpperCase()));
				// The work copy keeps the layout of the base (poi or poi/static), so the base folder
				// its commit names (BASE_INDEX_PATH) is found from the same relative path.
				final String relativePath = layer.name().toLowerCase()
						+ (DataContext.STATIC.equals(currPath.getName()) ? File.separator + DataContext.STATIC : "");
				final File destPath = new File(workPath, relativePath);
				// Only the first changeset for a destination wipes and copies the base; later
				// changesets of the same region reuse that copy, so their ingests accumulate in
				// one index.
				if (workPaths.add(destPath.getAbsolutePath())) {
					FileUtils.deleteDirectory(destPath);
					sysout("start copying " + currPath + " to " + destPath);
					FileUtils.copyDirectory(currPath, destPath, PathUtil.fileFilter);
					sysout("finished copying " + currPath + " to " + destPath);

				}
				// Each changeset is staged under its own country/state folder with a fresh
				// millisecond suffix, e.g. US_CA goes under the lower-cased ISO2 code of us, then
				// ca, then the timestamp.
				File incrementPath = new File(incrementRoot, getOriginalPath(spaceName) + File.separator +
						Calendar.getInstance().getTimeInMillis());

				// Path is absolute here; createContext later rewrites it relative to the root.
				Map<String, String> space = new LinkedHashMap<>(3);
				space.put("space_name", spaceName);
				space.put("path", destPath.getAbsolutePath());
				space.put("version", cs.getVersion());
				spaces.put(spaceName, space);

				Map<String, String> nameMap = new HashMap<String, String>();
				// When the meta file is missing, no data files are staged for this changeset, so
				// the ingest below reads an empty staging folder.
				File metaFile = new File(cs.getMetaFilePath());
				System.err.println("meta file path:" + cs.getMetaFilePath());
				if (metaFile.exists() && metaFile.isFile()) {
					System.out.println("getting meta file name mapping ...");
					StringBuilder sb = new StringBuilder();
					// Lines are joined with no separator, so the JSON is parsed as one string.
					for (String meta : FileUtils.readLines(metaFile)) {
						sb.append(meta);
					}
					System.err.println("meta content:" + sb.toString());
					JSONObject obj = (JSONObject) JSONValue.parse(sb.toString());
					JSONArray names = (JSONArray) obj.get("file_name_mapping");
					for (Object name : names) {
						// Maps each uploaded file key to the file name the index expects; each
						// data file's name must appear as a file_key, otherwise the target name is
						// null and File throws NullPointerException.
						nameMap.put((String) ((JSONObject) name).get("file_key"),
								(String) ((JSONObject) name).get("original_file_name"));
					}
					System.err.println("name mapping:" + nameMap);
					System.err.println("copy and rename the incremental index files...");
					for (String filePath : cs.getDataFilePaths()) {
						File oldFile = new File(filePath);
						FileUtils.copyFile(oldFile, new File(incrementPath, nameMap.get(oldFile.getName())));
						System.err.println("rename file[" + oldFile.getName() + "] to ["
								+ nameMap.get(oldFile.getName()) + "]");
					}
				}

				sysout("BEGIN ingest incremental data at path[" + destPath + "]");
				// Must run before ingest, which opens the index with the same codec that reads the
				// recorded base path.
				writeRelativeIndexPath(destPath, relativePath);
				ingest(destPath, incrementPath);
				sysout("END ingest incremental data at path[" + cs.getParentPath() + "]");
				// Only the last changeset's region and work copy survive the loop; they feed the
				// region entry added after it.
				strRegion = getRegion(cs.getSpaceName());
				strRegionPath = destPath.getAbsolutePath();

			}
			sysout("END[PREPARE] - end prepare");
			// The staging files are no longer needed once every merge has been committed.
			FileUtils.deleteDirectory(incrementRoot);

			prepResp.setStatus(new Status(ErrorCode.S_OK, "Prepare Success"));

			// Records the whole work folder under WORK_PATH so a later cleanup can find and remove
			// it.
			Map<String, String> workpath = new LinkedHashMap<>(3);
			workpath.put("space_name", WORK_PATH);
			workpath.put("path", workPath.getAbsolutePath());
			workpath.put("version", "");
			spaces.put(WORK_PATH, workpath);

			// the region space points at the region of the last processed changeset
			Map<String, String> region = new LinkedHashMap<>(3);
			// With no changesets strRegion is still null here, toUpperCase throws, and the catch
			// reports Prepare Failed.
			region.put("space_name", strRegion.toUpperCase());
			region.put("path", strRegionPath);
			region.put("version", "");
			spaces.put(strRegion.toUpperCase(), region);

			// Builds the returned context from every entry in spaces, with their paths made
			// root-relative.
			currContext = this.createContext(spaces);
			sysout("new context:" + currContext);
			prepResp.setDataContext(currContext);
		} catch (Exception e) {
			// Any failure in copying, parsing or ingesting ends here; the work folder built so far
			// stays on disk and no context is set on the response.
			e.printStackTrace();
			prepResp.setStatus(new Status(ErrorCode.S_UNKNOWN_ERROR, "Prepare Failed"));
			sysout(e.getMessage());
		}

		return prepResp;
	}

	/**
	 * prepare the address layer
	 * 
	 * @param changeSetInfos
	 *            the change set info.
	 * 
	 * @return the prepare response
	 */
	@SuppressWarnings("unchecked")
	protected PrepareResponse prepareAddress(ChangeSetInfo[] changeSetInfos)
	{
		PrepareResponse prepResp = new PrepareResponse();
		String rootPath = DataContext.getInstance().getRootPath(layer);
		System.out.println("rootPath:" + rootPath);
		Map<String, String> currPaths = DataContext.getInstance().getContextMap(layer);
		System.out.println("currPath:" + currPaths);

		try {
			sysout("BEGIN[PREPARE] - start prepare");
			final File workPath = new File(rootPath, "work_path_" + Calendar.getInstance().getTimeInMillis());
			Map<String, Map<String, String>> spaces = new HashMap<>();
			DataContext.getInstance().setContextJSONArray(layer, spaces);

			File incrementRoot = new File(workPath + File.separator + "incremental");

			Set<String> workPaths = new HashSet<String>();
			for (ChangeSetInfo cs : changeSetInfos) {
				String[] items = cs.getSpaceName().split("_");
				String spaceName = cs.getSpaceName();
				File currPath = null;
				// A name such as us_admin has an admin second part; the context map is then read
				// under that second part alone.
				if (items.length > 1 && items[1].equalsIgnoreCase("admin")) {//XXX hard code, for admin space update
					spaceName = items[1]; //XXX hard code, change to 'admin' from 'us_admin'.
					currPath = new File(currPaths.get(spaceName));
				} else {
					String country = getCountry(spaceName);
					String organizeBy = SpaceInfoUtil.getInstance().getLayerOrganizeBy(
							IncrementalUpdateService.LayerType.ADDRESS, country);
					// True when the organize-by value equals the end of STATE, e.g. STATE itself;
					// such countries keep one base space per state, named like the changeset.
					if ("STATE".endsWith(organizeBy)) {
						currPath = new File(currPaths.get(spaceName));
					} else { // data organized by country lives in a single "<country>_<country>" space
						// Example: a changeset MX_JAL in a country-organized country reads its
						// base from space MX_MX, and an extra context entry for MX_MX points at
						// the shared work copy.
						String s = country + "_" + country;
						s = s.toUpperCase();
						currPath = new File(currPaths.get(s));
						Map<String, String> countrySpace = new LinkedHashMap<>(3);
						countrySpace.put("space_name", s);
						countrySpace.put("path", new File(workPath, layer.name().toLowerCase() + File.separator + 
								getOriginalPath(spaceName)).getAbsolutePath());
						countrySpace.put("version", "");
						spaces.put(s, countrySpace);
					}
				}
				System.err.println("processing changset: " + cs.getSpaceName() + " --> " + currPath.getAbsolutePath());
				// The work copy mirrors getOriginalPath under the layer folder, e.g.
				// address/us/street/ca for a state space or address/admin for an admin space.
				final File destPath = new File(workPath, layer.name().toLowerCase() + File.separator +
						getOriginalPath(spaceName));
				// Country-organized changesets of one country map to the same destination, so only
				// the first of them copies the base.
				if (workPaths.add(destPath.getAbsolutePath())) {
					FileUtils.deleteDirectory(destPath);
					sysout("start copying " + currPath + " to " + destPath);
					FileUtils.copyDirectory(currPath, destPath, PathUtil.fileFilter);
					sysout("finished copying " + currPath + " to " + destPath);

				}
				File incrementPath = new File(incrementRoot, getOriginalPath(spaceName) + File.separator +
						Calendar.getInstance().getTimeInMillis());

				Map<String, String> space = new LinkedHashMap<>(3);
				space.put("space_name", spaceName);
				space.put("path", destPath.getAbsolutePath());
				space.put("version", cs.getVersion());
				spaces.put(spaceName, space);

				Map<String, String> nameMap = new HashMap<String, String>();
				File metaFile = new File(cs.getMetaFilePath());
				System.err.println("meta file path:" + cs.getMetaFilePath());
				if (metaFile.exists() && metaFile.isFile()) {
					System.out.println("getting meta file name mapping ...");
					StringBuilder sb = new StringBuilder();
					for (String meta : FileUtils.readLines(metaFile)) {
						sb.append(meta);
					}
					System.err.println("meta content:" + sb.toString());
					JSONObject obj = (JSONObject) JSONValue.parse(sb.toString());
					JSONArray names = (JSONArray) obj.get("file_name_mapping");
					for (Object name : names) {
						nameMap.put((String) ((JSONObject) name).get("file_key"),
								(String) ((JSONObject) name).get("original_file_name"));
					}
					System.err.println("name mapping:" + nameMap);
					System.err.println("copy and rename the incremental index files...");
					for (String filePath : cs.getDataFilePaths()) {
						File oldFile = new File(filePath);
						FileUtils.copyFile(oldFile, new File(incrementPath, nameMap.get(oldFile.getName())));
						System.err.println("rename file[" + oldFile.getName() + "] to ["
								+ nameMap.get(oldFile.getName()) + "]");
					}
				}

				sysout("BEGIN ingest incremental data at path[" + destPath + "]");
				// Records the same relative path used to build destPath, so the commit data
				// matches the work copy's layout.
				writeRelativeIndexPath(destPath, layer.name().toLowerCase() + File.separator + 
						getOriginalPath(spaceName));
				ingest(destPath, incrementPath);
				sysout("END ingest incremental data at path[" + cs.getParentPath() + "]");

			}
			sysout("END[PREPARE] - end prepare");
			// Unlike POI, no region entry is added; the context holds one entry per changeset plus
			// any country entries and WORK_PATH.
			FileUtils.deleteDirectory(incrementRoot);

			prepResp.setStatus(new Status(ErrorCode.S_OK, "Prepare Success"));

			Map<String, String> workpath = new LinkedHashMap<>(3);
			workpath.put("space_name", WORK_PATH);
			workpath.put("path", workPath.getAbsolutePath());
			workpath.put("version", "");
			spaces.put(WORK_PATH, workpath);

			currContext = this.createContext(spaces);

			sysout("new context:" + currContext);
			prepResp.setDataContext(currContext);
		} catch (Exception e) {
			e.printStackTrace();
			prepResp.setStatus(new Status(ErrorCode.S_UNKNOWN_ERROR, "Prepare Failed"));
			sysout(e.getMessage());
		}

		return prepResp;
	}

	/**
	 * prepare the Knowledge data
	 * 
	 * @param changeSetInfos
	 *            the change set info.
	 * 
	 * @return the prepare response
	 */
	@SuppressWarnings("unchecked")
	public PrepareResponse prepareKnowledge(ChangeSetInfo[] changeSetInfos)
	{
		PrepareResponse prepResp = new PrepareResponse();
		String rootPath = DataContext.getInstance().getRootPath(layer);
		System.out.println("rootPath:" + rootPath);
		Map<String, String> currPaths = DataContext.getInstance().getContextMap(layer);
		System.out.println("currPath:" + currPaths);
		try {

			sysout("BEGIN[PREPARE] - start prepare");
			final File workPath = new File(rootPath, "work_path_" + Calendar.getInstance().getTimeInMillis());
			Map<String, Map<String, String>> spaces = new HashMap<String, Map<String, String>>();
			DataContext.getInstance().setContextJSONArray(layer, spaces);
			File incrementRoot = new File(workPath + File.separator + "incremental");

			Set<String> workPaths = new HashSet<String>();
			for (ChangeSetInfo cs : changeSetInfos) {
				String[] items = cs.getSpaceName().split("_");
				String spaceName = cs.getSpaceName();
				// a two-part space name is reduced to its second part
				if (items.length == 2) {
					// Example: US_PLACES becomes PLACES; names with one part or more than two
					// parts are used whole.
					spaceName = items[1];
				}
				System.err.println("processing changset: " + cs.getSpaceName() + " --> " + currPaths.get(spaceName));
				// The reduced name must exist in the context map; a missing key gives new
				// File(null), which throws NullPointerException.
				File currPath = new File(currPaths.get(spaceName));
				// The work copy lives under entity_insights and the lower-cased space name.
				final File destPath = new File(workPath, layer.name().toLowerCase() + File.separator +
						getOriginalPath(spaceName));
				if (workPaths.add(destPath.getAbsolutePath())) {
					FileUtils.deleteDirectory(destPath);
					sysout("start copying " + currPath + " to " + destPath);
					FileUtils.copyDirectory(currPath, destPath, PathUtil.fileFilter);
					sysout("finished copying " + currPath + " to " + destPath);

				}
				File incrementPath = new File(incrementRoot, getOriginalPath(spaceName) + File.separator +
						Calendar.getInstance().getTimeInMillis());

				Map<String, String> space = new LinkedHashMap<String, String>(3);
				space.put("space_name", spaceName);
				space.put("path", destPath.getAbsolutePath());
				space.put("version", cs.getVersion());
				spaces.put(spaceName, space);

				Map<String, String> nameMap = new HashMap<String, String>();
				File metaFile = new File(cs.getMetaFilePath());
				System.err.println("meta file path:" + cs.getMetaFilePath());
				if (metaFile.exists() && metaFile.isFile()) {
					System.out.println("getting meta file name mapping ...");
					StringBuilder sb = new StringBuilder();
					for (String meta : FileUtils.readLines(metaFile)) {
						sb.append(meta);
					}
					System.err.println("meta content:" + sb.toString());
					JSONObject obj = (JSONObject) JSONValue.parse(sb.toString());
					JSONArray names = (JSONArray) obj.get("file_name_mapping");
					for (Object name : names) {
						nameMap.put((String) ((JSONObject) name).get("file_key"),
								(String) ((JSONObject) name).get("original_file_name"));
					}
					System.err.println("name mapping:" + nameMap);
					System.err.println("copy and rename the incremental index files...");
					for (String filePath : cs.getDataFilePaths()) {
						File oldFile = new File(filePath);
						FileUtils.copyFile(oldFile, new File(incrementPath, nameMap.get(oldFile.getName())));
						System.err.println("rename file[" + oldFile.getName() + "] to ["
								+ nameMap.get(oldFile.getName()) + "]");
					}
				}

				sysout("BEGIN ingest incremental data at path[" + destPath + "]");
				writeRelativeIndexPath(destPath, layer.name().toLowerCase() + File.separator + 
						getOriginalPath(spaceName));
				ingest(destPath, incrementPath);
				sysout("END ingest incremental data at path[" + cs.getParentPath() + "]");
			}
			sysout("END[PREPARE] - end prepare");

			FileUtils.deleteDirectory(incrementRoot);

			prepResp.setStatus(new Status(ErrorCode.S_OK, "Prepare Success"));

			Map<String, String> workpath = new LinkedHashMap<String, String>(3);
			workpath.put("space_name", WORK_PATH);
			workpath.put("path", workPath.getAbsolutePath());
			workpath.put("version", "");
			spaces.put(WORK_PATH, workpath);

			currContext = this.createContext(spaces);

			sysout("new context:" + currContext);
			prepResp.setDataContext(currContext);
		} catch (Exception e) {
			e.printStackTrace();
			prepResp.setStatus(new Status(ErrorCode.S_UNKNOWN_ERROR, "Prepare Failed"));
			sysout(e.getMessage());
		}

		return prepResp;
	}

	@Override
	public Status cleanup(String oldContext)
	{
		Status result = null;
		try {
			Map<String, String> deletePaths = new HashMap<String, String>();
			Map<String, String> curPaths = DataContext.getInstance().getContextMap(layer);
			// Without a current context nothing could be compared, so the call stops before
			// touching the disk.
			if(curPaths == null || curPaths.size() == 0){
				return new Status(ErrorCode.S_INVALID_DATA_CONTEXT, "the current context is not available!");
			}
			String root = DataContext.getInstance().getRootPath(layer);
			File rootDir = new File(root + File.separator);
			JSONObject oldJSONObj = (JSONObject) JSONValue.parse(oldContext);
			// The old context has the form built by createContext: a space array of objects with
			// space_name, path and version.
			JSONArray spaces = (JSONArray) oldJSONObj.get("space");
			File incrementalWorkPath = null;
			for (Object obj : spaces.toArray()) {
				@SuppressWarnings("unchecked")
				Map<String, String> space = (Map<String, String>) obj;
				String space_name = space.get("space_name");
				// Stored paths are root-relative, so the root and a separator are put back in
				// front.
				String path = root + File.separator + space.get("path");
				// Entries that resolve outside the root, for example through .. segments, are
				// never deleted.
				if (!isWithin(rootDir, new File(path))) {
					sysout("space_name:" + space_name + ", path:" + path + " is outside the root path, skipped.");
					continue;
				}
				if (space_name.equals(WORK_PATH)) {
					incrementalWorkPath = new File(path);
				} else {
					String version = space.get("version");
					// A space is unused when the current context lacks its name, or when it had a
					// non-empty version and the current path for that name differs. Entries with
					// an empty version, such as region or country entries, are only removed when
					// their name has gone.
					if (!curPaths.containsKey(space_name) ||
							((version != null && version.length() != 0) &&
							!curPaths.get(space_name).equals(path))) {
						sysout("space_name:" + space_name + ", path:" + path + " is unused, can be cleaned.");
						deletePaths.put(space_name, path);
					}
				}
			}
			// Deletions run after the whole scan, so one bad entry found while scanning stops all
			// of them.
			for (String key : deletePaths.keySet()) {
				FileUtils.deleteDirectory(new File(deletePaths.get(key)));
			}
			switch (layer) {
			case POI:
				// The work folder must exist, because listFiles returns null for a missing folder
				// and the NullPointerException ends in Cleanup Failed.
				if (incrementalWorkPath != null && incrementalWorkPath.listFiles().length == 0) {
					sysout("the incremental working path:" + incrementalWorkPath.getAbsolutePath() +
							" is empty, can be cleaned.");
					FileUtils.deleteDirectory(incrementalWorkPath);
				}
				break;
			case ADDRESS:
				if (incrementalWorkPath != null) {
					// Each country folder is removed once its street folder is empty; a country
					// with no street folder makes listFiles return null and the cleanup fails.
					File[] countries = new File(incrementalWorkPath, "address").listFiles();
					for (File country : countries) {
						File[] states = new File(country, "street").listFiles();
						if (states.length == 0) {
							sysout("the incremental working path:" + country.getAbsolutePath()
									+ " is empty, can be cleaned.");
							FileUtils.deleteDirectory(country);
						}
					}
					if (new File(incrementalWorkPath, "address").listFiles().length == 0) {
						sysout("the incremental working path:"
								+ incrementalWorkPath.getAbsolutePath() + " is empty, can be cleaned.");
						FileUtils.deleteDirectory(incrementalWorkPath);
					}
				}
				break;
			case ENTITY_INSIGHTS:
				if (incrementalWorkPath != null) {
					// Each direct child of the work folder, e.g. entity_insights, is removed when
					// it has no entries left.
					File[] knowledges = incrementalWorkPath.listFiles();
					for (File knowledge : knowledges) {
						File[] files = knowledge.listFiles();
						if (files.length == 0) {
							sysout("the incremental working path:" + knowledge.getAbsolutePath()
									+ " is empty, can be cleaned.");
							FileUtils.deleteDirectory(knowledge);
						}
					}
					if (incrementalWorkPath.listFiles().length == 0) {
						sysout("the incremental working path:"
								+ incrementalWorkPath.getAbsolutePath() + " is empty, can be cleaned.");
						FileUtils.deleteDirectory(incrementalWorkPath);
					}
				}
				break;
			default:
				break;

			}

			result = new Status(ErrorCode.S_OK, "Cleanup Success!");

		} catch (Exception e) {
			e.printStackTrace();
			result = new Status(ErrorCode.S_UNKNOWN_ERROR, "Cleanup Failed!");
		}

		return result;
	}

	/**
	 * Compares canonical paths, which resolve .. and symbolic links, and requires a trailing
	 * separator in the prefix. Example: /data/root2/x is not within /data/root, while /data/root/x
	 * is.
	 */
	private static boolean isWithin(File base, File file) throws IOException
	{
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

	@SuppressWarnings("deprecation")
	private void writeRelativeIndexPath(File indexPath, String value) {
		Directory dir = null;
		IndexWriter writer = null;
		try {
			dir = FSDirectory.open(indexPath);
			sysout("dir:" + indexPath.getAbsolutePath() + ", relative path:" + value);
			SegmentInfos si = new SegmentInfos();
			// Reads the latest commit of the copied index to get its current user data.
			si.read(dir);
			Map<String, String> data = si.getUserData();
			if (data != null) {
				sysout("the current user data is:" + data);
				if (data.get("RELATIVE_PATH") == null) {
					sysout("writing the relative path [" + value + "] into user data...");
					data.put("RELATIVE_PATH", value);
					String root = ((FSDirectory) dir).getDirectory().getAbsolutePath();
					// Only when the index folder's absolute path ends with value can the root part
					// be cut off; otherwise nothing is committed.
					if(root.endsWith(value)){
						IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_45, new KeywordAnalyzer());
						// Example: /r/work_path_1/poi/static with value poi/static leaves
						// /r/work_path_1/, and folder becomes poi.
						root = root.substring(0, root.length() - value.length());
						String folder = new File(value).getParent();
						if(folder == null){
							folder = "";
						}
						// Lucene reads the base segments with the codec registered under this name
						FenvovelSearchCodec codec = new FenvovelSearchCodec();
						// The second argument resolves to the parent of the work folder plus
						// folder, e.g. /r/poi for the example above, which is where the base index
						// sits under the root.
						codec.config(indexPath.getAbsolutePath(), new File(new File(root).getParent(), folder).getAbsolutePath());
						config.setCodec(codec);
						writer = new IndexWriter(dir, config);
						// Committing through a writer is what stores the changed user data; the
						// segments themselves are not changed.
						writer.setCommitData(data);
						writer.commit();
					}
				}
			}
		} catch (IOException e) {
			System.err.println("write the index base path failed." + e.getMessage());
		} finally {
			// Runs on every exit so the codec setting registered for this index path does not
			// outlive the call.
			FenvovelSearchCodec.deconfig(indexPath.getAbsolutePath());
			try {
				if (writer != null) {
					writer.close();
				}
				if (dir != null) {
					dir.close();
				}
			} catch (IOException e) {
			}
		}
	}

	// POI and address remove the entities in the deletion list; entity insights clear the whole index
	/**
	 * Replaces the documents of the incremental index with it in the index at destPath, in one
	 * commit. On failure the writer is rolled back, so nothing of it is committed.
	 */
	private void ingest(File destPath, File incrementPath) throws IOException {
		// The main writer uses the same codec class; its per-path setting is removed again at the
		// end of writeRelativeIndexPath.
		Directory fsDir = FSDirectory.open(destPath);
		Directory incDir = null;
		IndexWriterConfig mainConfig = new IndexWriterConfig(Version.LUCENE_45, new KeywordAnalyzer());
		mainConfig.setCodec(new FenvovelSearchCodec());
		IndexWriter mainWriter = null;
		try {
			mainWriter = new IndexWriter(fsDir, mainConfig);

			// clear the existing index before adding the incremental data.
			deleteIndex(mainWriter, incrementPath);

			// The staging folder holds the renamed changeset files, which form the index to merge.
			incDir = FSDirectory.open(incrementPath);
			mainWriter.addIndexes(incDir);
			mainWriter.commit();
			mainWriter.close();
			// Nulling the writer after a clean close marks success, so the finally block only
			// rolls back after an exception.
			mainWriter = null;
		} finally {
			if (mainWriter != null) {
				// Rollback drops changes not yet committed and closes the writer; the exception
				// still reaches the caller.
				mainWriter.rollback();
			}
			IOUtils.close(incDir, fsDir);
		}
	}

	/**
	 * POI and ADDRESS deletions are committed here, before the merge; the ENTITY_INSIGHTS
	 * deleteAll is left uncommitted and lands in ingest's commit.
	 */
	private void deleteIndex(IndexWriter writer, File incrementPath) throws IOException
	{

		try {
			if (this.layer.equals(IncrementalUpdateService.LayerType.POI)
					|| this.layer.equals(IncrementalUpdateService.LayerType.ADDRESS)) {
				File deleteFile = new File(incrementPath + File.separator + DELETE_FILE);
				if (deleteFile.exists() && deleteFile.isFile()) {
					System.out.println("deleting entity ...");
					List<String> deletes = FileUtils.readLines(deleteFile);
					for (String delItem : deletes) {
						// Only the part before the first pipe is the ID; an empty line or a line
						// starting with a pipe yields an empty ID and is skipped.
						String id = delItem.split(PIPE)[0];
						if (StringUtils.isEmpty(id)) {
							continue;
						}
						// The field name comes from getLuceneID: ID for POI, id for ADDRESS.
						writer.deleteDocuments(new Term(getLuceneID(), id));
					}
					writer.commit();
				}
			} else if (this.layer.equals(IncrementalUpdateService.LayerType.ENTITY_INSIGHTS)) {
				writer.deleteAll();
			}
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Returns the folder of a space relative to the layer folder, or null for a null space code or
	 * any other layer.
	 */
	private String getOriginalPath(String spaceCode) throws Exception
	{
		String path = null;
		if (spaceCode != null) {
			switch (layer) {
			case POI:
				// Example: US_CA gives the lower-cased ISO2 code of us, a separator, then ca.
				path = this.getCountry(spaceCode) + File.separator + this.getState(spaceCode);
				break;
			case ADDRESS:
				// Checked on the lower-cased name, so both us_admin and admin land here and map to
				// themselves in lower case.
				if(spaceCode.toLowerCase().endsWith("admin")){ // admin spaces use their own name as the path
					path = spaceCode.toLowerCase();
				}else{
					String organizeBy = SpaceInfoUtil.getInstance().getLayerOrganizeBy(
							IncrementalUpdateService.LayerType.ADDRESS, this.getCountry(spaceCode));
					String country = this.getCountry(spaceCode);
					// State-organized countries get one street folder per state, others one folder
					// named after the country, e.g. mx/street/mx.
					if ("STATE".endsWith(organizeBy)) {
						path = country + File.separator + "street" + File.separator + this.getState(spaceCode);
					} else {
						path = country + File.separator + "street" + File.separator + country;
					}
				}
				break;
			case ENTITY_INSIGHTS:
				path = spaceCode.toLowerCase();
				break;
			default:
				break;
			}
		}

		return path;
	}

	private String getRegion(String spaceName) throws Exception
	{
		// Only the part before the first underscore is used, lower-cased, then mapped to its
		// region.
		String country = spaceName.split("_")[0].toLowerCase();
		return SpaceInfoUtil.Country.getRegion(country).toLowerCase();
	}

	private String getCountry(String spaceName) throws Exception
	{
		String country = spaceName.split("_")[0].toLowerCase();
		// Returns null when the prefix is not a known country; getOriginalPath then builds its
		// path from the text null.
		SpaceInfoUtil.Country c = SpaceInfoUtil.Country.parse(country);
		if (c != null) {
			return c.getIso2Name().toLowerCase();
		}
		return null;
	}

	private String getState(String spaceName) throws Exception
	{
		// Needs at least two underscore-separated parts; a single-part name throws
		// ArrayIndexOutOfBoundsException.
		return spaceName.split("_")[1].toLowerCase();
	}

	private String getLuceneID()
	{
		// Stays null for ENTITY_INSIGHTS, which deleteIndex never asks for because that layer
		// clears the whole index.
		String id = null;
		switch(layer){
		case POI:
			id = ID;
			break;
		case ADDRESS:
			id = ID.toLowerCase();
			break;
		default:
			break;
		}
		return id;
	}

	@SuppressWarnings("unchecked")
	private String createContext(Map<String, Map<String, String>> spaces)
	{

		JSONArray jsonArray = new JSONArray();
		// Iterates a HashMap, so the order of entries in the JSON array is not fixed.
		for (String key : spaces.keySet()) {
			Map<String, String> space = spaces.get(key);
			// Rewrites each space map in place, so the maps in spaces hold relative paths after
			// this call.
			space.put("path", this.convertPath(space.get("path")));
			jsonArray.add(space);
		}
		Map<String, Object> obj = new LinkedHashMap<>();
		obj.put("space", jsonArray);
		return JSONValue.toJSONString(obj);
	}

	/**
	 * Turns an absolute path under the root into a root-relative one; cleanup rebuilds the
	 * absolute path by putting the root and a separator back.
	 */
	private String convertPath(String path)
	{
		String root = DataContext.getInstance().getRootPath(layer);
		if(path.equalsIgnoreCase(root)){ // the root itself maps to an empty relative path
			return "";
		}else{
			// Drops the root and the one separator after it, e.g. root /data/r and path
			// /data/r/work_path_1/poi give work_path_1/poi.
			return path.substring(root.length()+1);
		}
	}

	/**
	 * Adds up file sizes recursively, counting only entries the index file filter accepts; a
	 * missing path counts as 0 bytes.
	 */
	private long getFolderSize(File path)
	{
		long length = 0;
		if (path.exists()) {
			for (File file : path.listFiles(PathUtil.indexFileFilter)) {
				if (file.isFile()) {
					length += file.length();
				} else {
					length += getFolderSize(file);
				}
			}
		}

		return length;
	}

}
