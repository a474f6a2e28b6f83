/*
 * Shared base for layer-specific incremental updaters. It holds the layer chosen at construction
 * and a volatile abort flag, and offers helpers that subclasses combine. The space-code helpers
 * split codes on "_" and "." into country, state and region parts, and map them to index folder
 * paths or to paths relative to the layer's data root. createContext serialises space
 * configuration maps to JSON with root-relative paths. detectZipFile canonicalises every change
 * set's file paths before expanding zip archives, and cleanupDirectory prunes empty directory
 * trees from the bottom up.
 */
package com.fenvovel.onboard.incremental;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.commons.SearchLogger;
import com.fenvovel.onboard.incremental.util.PathUtil;
import com.fenvovel.onboard.incremental.util.SpaceInfoUtil;
import com.fenvovel.onboard.incremental.util.ZipFileUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * <pre>
 * Incremental Update Abstract Layer
 *
 */
public abstract class IncrementalUpdate implements SearchIncrementalUpdate {

    public static final String WORK_PATH = "WORK_PATH";

    protected static final String TEMP_FOLDER_INCREMENTAL = "incremental";

    protected static final String FOLDER_WORK_PATH = "work_path_";

    protected static final String ID = "ID";

    /**
     * The pipe is regex-escaped for use with String.split, where a bare "|" would be an empty
     * alternation and split between every character.
     */
    protected static final String PIPE = "\\|";

    protected IncrementalService.LayerType layer;

    /**
     * Volatile so that an abort set through setAbortFlag on another thread is seen by an update
     * already running, without locking.
     */
    protected volatile boolean isAborted = Boolean.FALSE;

    protected IncrementalUpdate(IncrementalService.LayerType layer) {
        this.layer = layer;
    }

    @Override
    public void setAbortFlag(boolean isAborted) {
        this.isAborted = isAborted;
    }

    @Override
    public IncrementalService.LayerType getLayer() {
        return layer;
    }

    /**
     * the space info => String
     */
    @SuppressWarnings("unchecked")
    protected String createContext(Map<String, ?> spaceConfig) {
        // Each config value is cast unchecked to Map<String, String>, so a value of another type
        // fails with ClassCastException. The "path" entry is rewritten in the caller's own map,
        // not in a copy.
        List<Map<String, String>> spaceInfoList = new ArrayList<Map<String, String>>();
        for (String spaceCode : spaceConfig.keySet()) {
            Map<String, String> spaceInfo = (Map<String, String>) spaceConfig.get(spaceCode);
            spaceInfo.put("path", convertPath(spaceInfo.get("path")));
            spaceInfoList.add(spaceInfo);
        }
        Map<String, List<Map<String, String>>> spaceContext = new LinkedHashMap<String, List<Map<String, String>>>();
        // The resulting JSON has the shape {"space":[{...},{...}]}, with one object per space in
        // the key iteration order of spaceConfig.
        spaceContext.put("space", spaceInfoList);
        // The TypeToken keeps the full generic type, which erasure would otherwise lose when
        // passed to Gson.
        Type type = new TypeToken<Map<String, List<Map<String, String>>>>() {
        }.getType();
        Gson gson = new Gson();
        return gson.toJson(spaceContext, type);
    }

    protected String convertPath(String path) {
        String dataRoot = DataContext.getInstance().getRootPath(layer);
        // A path equal to the root, compared case-insensitively, maps to "". Otherwise the root
        // length plus one separator character is cut off without checking the prefix: with root
        // "/data", "/data/us/ca" becomes "us/ca". A path shorter than root+1 throws
        // StringIndexOutOfBoundsException.
        if (path.equalsIgnoreCase(dataRoot)) {
            return "";
        } else {
            return path.substring(dataRoot.length() + 1);
        }
    }

    /**
     * Get the size of specified folder including all sub folders and files.
     */
    protected long getFolderSize(File folder) {
        long length = 0;
        // A missing folder counts as 0. Only entries accepted by PathUtil.indexFileFilter are
        // summed, and accepted subdirectories are recursed into.
        if (folder.exists()) {
            File[] files = folder.listFiles(PathUtil.indexFileFilter);
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    length += files[i].length();
                } else {
                    length += getFolderSize(files[i]);
                }
            }
        }
        return length;
    }

    protected String getOriginalPath(String spaceCode) throws Exception {
        if (spaceCode != null) {
            // POI maps to "<country>/<state>". ADDRESS codes ending in "admin" are returned
            // lower-cased as they are; other ADDRESS codes map to "<country>/street/<state>" for
            // state-based countries, or "<country>/street/<country>" otherwise. ENTITY_INSIGHTS
            // maps to the lower-cased code. Other layers and a null code give null.
            switch (layer) {
                case POI:
                    return getCountry(spaceCode) + File.separator + getState(spaceCode);
                case ADDRESS:
                    if (spaceCode.toLowerCase(Locale.ROOT).endsWith("admin"))
                        return spaceCode.toLowerCase(Locale.ROOT);
                    String country = getCountry(spaceCode);
                    if (SpaceInfoUtil.getInstance().isBaseIndexStateBased(IncrementalService.LayerType.ADDRESS, country))
                        return country + File.separator + "street" + File.separator + getState(spaceCode);
                    else
                        return country + File.separator + "street" + File.separator + country;
                case ENTITY_INSIGHTS:
                    return spaceCode.toLowerCase(Locale.ROOT);
            }
        }
        return null;
    }
    
    /**
     * A dotted code such as "p.abc_def" keeps "p." as a prefix and looks up the region of
     * "abc_def". Only the first two dot-separated parts are used.
     */
    protected String getRegion(String spaceCode) throws Exception {
        String preFix = "";
        String regionCode = spaceCode;
        if (spaceCode.contains(".")) {
            String[] spaceCodeArray = spaceCode.split("\\.");
            preFix = spaceCodeArray[0]+".";
            regionCode = spaceCodeArray[1];
        }
        SpaceInfo si = SpaceInfoUtil.getInstance().getSpaceInfoWithSpaceCode(regionCode);
        return preFix + si.getRegion().name();
    }

    protected String getCountry(String spaceCode) throws Exception {
        // Only the text before the first "_" is parsed as a country. The result is its ISO2 name
        // lower-cased, or null when parsing finds no country.
        ACCountry country = ACCountry.parseBasicCountry(spaceCode.split("_")[0].toLowerCase(Locale.ROOT));
        if (country != null)
            return country.getIso2Name().toLowerCase(Locale.ROOT);
        else
            return null;
    }

    protected String getState(String spaceCode) throws Exception {
        // Takes the second "_"-separated token, lower-cased. A code without "_" throws
        // ArrayIndexOutOfBoundsException.
        return spaceCode.split("_")[1].toLowerCase(Locale.ROOT);
    }

    protected String getLuceneID() {
        // The ID field name depends on the layer: "ID" for POI, "id" for ADDRESS, and null for
        // every other layer.
        switch (layer) {
            case POI:
                return ID;
            case ADDRESS:
                return ID.toLowerCase(Locale.ROOT);
            default:
                return null;
        }
    }

    /**
     * detect whether the change set file is a zip file or not, if it is, get all of the unzipped files
     *
     * @param changeSetInfos
     * @throws IOException
     */
    protected void detectZipFile(final ChangeSetInfo[] changeSetInfos) throws IOException {
        //Unzip and re-direct the delta files
        for (ChangeSetInfo infoEachSpace : changeSetInfos) {
            // First pass: all paths of all change sets are made canonical before any unzipping. If
            // one path fails, the error is logged and rethrown, and that change set keeps its
            // unconverted paths.
            String[] realPaths = new String[infoEachSpace.getDataFilePaths().length];
            int index = 0;
            for (String file : infoEachSpace.getDataFilePaths()) {
                try {
                    realPaths[index] = new File(PathUtil.covertFileSeparator(file)).getCanonicalPath();
                } catch (IOException ioe) {
                    realPaths[index] = PathUtil.covertFileSeparator(file);
                    SearchLogger.error(ioe, "convert the path to canonical path failed [" + realPaths[index] + "].");
                    throw ioe;
                }
                index++;
            }
            infoEachSpace.setDataFilePaths(realPaths);
        }

        // Second pass: a path ending in ".zip" (case-sensitive) is extracted. The change set's
        // whole path list is then replaced by the extracted files accepted by PathUtil.fileFilter.
        // The loop keeps walking the array it started with.
        for (ChangeSetInfo infoEachSpace : changeSetInfos) {
            for (String fileEach : infoEachSpace.getDataFilePaths()) {
                if (fileEach.endsWith(".zip")) {
                    try {
                        SearchLogger.debug("  detect the zip file's path:" + fileEach);
                        //Get all of the data files in unzipped directory
                        final File unzipDir = ZipFileUtil.unzipDir(new File(fileEach));
                        File[] xmlFiles = unzipDir.listFiles(PathUtil.fileFilter);
                        String[] realPaths = new String[xmlFiles.length];
                        int index = 0;
                        for (File xmlFile : xmlFiles) {
                            realPaths[index] = xmlFile.getAbsolutePath();
                            SearchLogger.debug("  unzip and get a new file[" + realPaths[index] + "]");
                            index++;
                        }
                        infoEachSpace.setDataFilePaths(realPaths);
                    } catch (IOException ioe) {
                        // The change set is flagged invalid before rethrowing, so a caller that
                        // catches the exception can tell which space failed.
                        infoEachSpace.setValid(false);//mark that this change set item is in-valid
                        SearchLogger.error(ioe, "the delta file is not available for space [" + infoEachSpace.getSpaceName() + "].");
                        throw ioe;
                    }
                }
            }
        }
    }

    /**
     * Walks depth-first so that children are pruned before their parent is checked. A path that is
     * missing or not a directory returns at once, so files themselves are never removed
     * individually.
     */
    protected void cleanupDirectory(final File path) throws IOException {
        if (!path.exists() || !path.isDirectory()) {
            return;
        }

        File[] files = path.listFiles();
        if (files != null) {
            for (final File f : files) {
                cleanupDirectory(f);
            }
        }
        if (path.exists() && path.isDirectory()) {
            File[] array = path.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return !pathname.isHidden();
                }
            });
            // A directory is removed only when it has no visible entries.
            // FileUtils.deleteDirectory then also deletes any hidden files it still contains.
            if (array != null && array.length == 0)
                FileUtils.deleteDirectory(path);
        }
    }
}
