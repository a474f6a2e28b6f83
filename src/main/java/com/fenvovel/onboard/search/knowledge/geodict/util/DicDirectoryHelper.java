/*
 * Builds and checks the on-disk layout of the geographic name dictionaries under one search data
 * directory, the home path. The static join overloads build every path. The two-argument form
 * returns "" when either part is empty, and the varargs form puts a separator after every part,
 * including the last. Instance getters derive paths from the home path (home/geodic,
 * home/geodic/diclog and folders under it), mkDirs rebuilds the tree from scratch, and the has*
 * methods report which dictionary folders exist. The constructor must succeed first, since every
 * instance path starts from the home path it validates.
 */
package com.fenvovel.onboard.search.knowledge.geodict.util;

import com.fenvovel.onboard.commons.tag.Tag;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class DicDirectoryHelper {
    /**
     * These folder and file names make up the tree: with home "/data" and "/" as separator, the
     * geodic folder is "/data/geodic" and the log folder is "/data/geodic/diclog".
     */
    public  static  final  String GEO_DIC_DIR = "geodic";
    public  static  final  String ADMIN_DIC_DIR = "admin";
    public  static  final  String STREET_DIC_DIR = "street";
    public  static  final  String POI_DIC_DIR = "poi";
    public  static  final  String PREFERRED_DIC_DIR = "preferred";
    public  static  final  String LOG_DIR =  "diclog";

    public  static  final  String METAINFO = "metainfo.properties";

    public  static  final  String RAW_DATA ="raw";
    public  static  final  String MERGED_DATA = "merged";
    public  static  final  String GLOBAL_DATA = "global";
    public  static  final  String TOP_DATA = "top";
    public  static  final  String LOCAL_DATA = "local";
    public  static  final String SALVAGE_DATA ="salvage";

    public  static  final String TERM_DATA ="term";
    public  static  final  String PREPROCESS_DATA ="preprocess";

    public static final String GLOBAL_NAME_FILE = "name";
    public static final String GLOBAL_NAME_BY_FREQ_FILE = "freq";
    public static final String TOP_DATA_BY_FREQ_SUFFIX = "_freq";


    /**
     * Search data directory validated by the constructor; every instance path starts here.
     */
    private String homePath;

    /**
     * Returns each readable, non-hidden child, directories included; a null, missing or
     * non-directory argument gives an empty list rather than null.
     */
    public static List<File> getEntityNameFiles(File dir) {
        List<File> results = new ArrayList<>();
        if(null == dir || !dir.exists() || !dir.isDirectory()) {
            return results;
        }
        for(File child:dir.listFiles()) {
            if(child.isHidden() || !child.canRead()) {
                continue;
            }
            results.add(child);
        }
        return results;
    }

    /**
     * A directory qualifies only when it exists, is not hidden and its own name parses to a known
     * Tag.
     */
    public static boolean isValidEntityNameDir(File dir) {
        if(null == dir || !dir.exists() || !dir.isDirectory() || dir.isHidden()) {
            return false;
        }
        return isValidEntityNameDir(dir.getName());
    }

    public static boolean isValidEntityNameDir(String fileName) {
        if(StringUtils.isEmpty(fileName)) {
            return false;
        }
        if(Tag.fromString(fileName).equals(Tag.UNKNOWN)) {
            return false;
        }
        return true;
    }

    /**
     * Creates the folder together with any missing parents; an existing path, even a plain file,
     * is left alone, and the creation result is ignored.
     */
    public static void ensureDirExist(String dirPath) {
        if(StringUtils.isEmpty(dirPath)) {
            return;
        }
        File dir = new File(dirPath);
        if(!dir.exists()) {
            DicDirectoryHelper.mkDicDirs(dirPath);
        }
    }

    /**
     * Lists the children whose names don't start with a dot; an empty path or a non-directory
     * gives an empty list.
     */
    public static List<File> listAllFiles(String dirPath) {
        List<File> lstFiles = new ArrayList<>();
        if(StringUtils.isEmpty(dirPath)) {
            return lstFiles;
        }
        File dir  = new File(dirPath);
        if(dir.isDirectory()) {
            File[] files = dir.listFiles();
            for(File file : files) {
                if(file.getName().startsWith(".")) {
                    continue;
                }
                lstFiles.add(file);
            }
        }
        return lstFiles;
    }

    /**
     * The compiler picks this overload whenever exactly two Strings are passed, so ("/data",
     * "geodic") gives "/data/geodic" with no trailing separator, while a null or empty part gives
     * "".
     */
    public static String join(String pathSection1, String pathSection2) {
        if(StringUtils.isEmpty(pathSection1) || StringUtils.isEmpty(pathSection2)) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        builder.append(pathSection1).append(File.separator).append(pathSection2);
        return builder.toString();
    }

    /**
     * Skips any argument that is not a String, null included, and appends a separator after each
     * kept part, so ("/data", "geodic", "admin") gives "/data/geodic/admin/".
     */
    public static String join(Object... paths) {
        StringBuilder builder = new StringBuilder();
        String section = null;
        for(int i=0; i< paths.length; i++) {
            if(!(paths[i] instanceof String)) {
                continue;
            }
            section =(String) paths[i];
            builder.append(section).append(File.separator);
        }
        return builder.toString();
    }

    /**
     * Adds a Tag for each subdirectory of the raw data folder whose name parses to a known Tag;
     * plain files and unknown names are skipped, and a missing folder gives an empty list.
     */
    public List<Tag> getSupportedTypes () {
        List<Tag> results =  new ArrayList<>();
        String raw_data_path = getRawDataPath();
        File dir = new File(raw_data_path);
        if(dir.exists() && dir.isDirectory()) {
            for(File child : dir.listFiles()) {
                if(!child.isDirectory()) {
                    continue;
                }
                Tag tag = Tag.fromString(child.getName());
                if(!tag.equals(Tag.UNKNOWN)) {
                    results.add(tag);
                }
            }
        }
        return results;
    }

    /**
     * Throws IllegalArgumentException for a null, empty or non-directory path, then makes sure
     * home/geodic exists.
     */
    public DicDirectoryHelper(String searchDataPath) {
        if(!checkHomePath(searchDataPath)) {
            throw new IllegalArgumentException("invalid search data path");
        }
        homePath = searchDataPath;
        ensureDirExist(getGeodicDirPath());
    }

    /**
     * Deletes the whole geodic tree, metadata file and logs included, before rebuilding it; the
     * preferred flag only adds a preferred folder beside each chosen dictionary type, so preferred
     * alone creates none.
     */
    public boolean mkDirs(boolean admin, boolean street, boolean poi, boolean preferred) {
        deleteDir(getGeodicDirPath());

        // Single-level mkdir returns false if the folder still exists, so a deletion that failed
        // above makes this method return false here.
        if(!makeDicDir(getGeodicDirPath())) {
            return false;
        }
        if(admin) {
            // mkdirs returns true only when it created the folder, which holds here because the
            // tree was just deleted.
            if(!mkDicDirs(getAdminDicDirPath())) {
                return false;
            }
            if(preferred && !mkDicDirs(getPreferredAdminDicDirPath())) {
                return false;
            }
        }
        if(poi) {
            if(!mkDicDirs(getPoiDicDirPath())) {
                return false;
            }
            if(preferred && !mkDicDirs(getPreferredPoiDicDirPath())) {
                return false;
            }
        }
        if(street) {
            if(!mkDicDirs(getStreetDicDirPath())) {
                return false;
            }
            if(preferred && !mkDicDirs(getPreferredStreetDicDirPath())) {
                return false;
            }
        }
        //Log directories
        mkDicDirs(getLogDir());
        // The results of these log folder creations are ignored, so once the dictionary folders
        // succeed the method returns true; mkdirs also creates diclog itself if the call above did
        // not.
        mkDicDirs(getRawDataPath());
        mkDicDirs(getMergedDataPath());
        mkDicDirs(getGlobalDataPath());
        mkDicDirs(getLocalDataPath());
        mkDicDirs(getTermDataPath());
        return true;
    }

    /**
     * Checks home/geodic/admin itself, one level above the home/geodic/admin/admin folder that
     * hasAdminDic checks; the three-part join leaves a trailing separator.
     */
    public static boolean hasAdminDictionary(String searchDataPath) {
        if (null == searchDataPath||searchDataPath.isEmpty()) {
            return false;
        }
        String  adminPath = DicDirectoryHelper.join(searchDataPath,GEO_DIC_DIR,ADMIN_DIC_DIR);
        File adminDir = new File(adminPath);
        return (adminDir.exists() && adminDir.isDirectory())?true:false;
    }

    /**
     * Like hasAdminDictionary, this checks home/geodic/poi rather than the nested poi/poi folder.
     */
    public static boolean hasPoiDictionary(String searchDataPath) {
        if(null == searchDataPath || searchDataPath.isEmpty()) {
            return false;
        }
        String poiPath = DicDirectoryHelper.join(searchDataPath,GEO_DIC_DIR,POI_DIC_DIR);
        File poiDir = new File(poiPath);
        return (poiDir.exists() && poiDir.isDirectory())?true:false;
    }

    /**
     * Checks home/geodic/street, not the nested street/street folder used by hasStreetDicDir.
     */
    public static boolean hasStreetDictionary(String searchDataPath) {
        if(null == searchDataPath || searchDataPath.isEmpty()) {
            return false;
        }
        String  streetPath = DicDirectoryHelper.join(searchDataPath,GEO_DIC_DIR,STREET_DIC_DIR);
        File streetDir = new File(streetPath);
        return (streetDir.exists()&&streetDir.isDirectory())?true:false;
    }

    /**
     * With home "/data" this gives "/data/geodic"; every other instance path is built on it.
     */
    public String getGeodicDirPath() {
        return join(homePath,GEO_DIC_DIR);
    }

    public String getLogDir() {
        return DicDirectoryHelper.join(getGeodicDirPath(),LOG_DIR);
    }
    public String getRawDataPath() {
        return DicDirectoryHelper.join(getLogDir(),RAW_DATA);
    }
    public String getMergedDataPath() {
        return DicDirectoryHelper.join(getLogDir(),MERGED_DATA);
    }
    public String getGlobalDataPath() {
        return DicDirectoryHelper.join(getLogDir(),GLOBAL_DATA);
    }
    public String getTopDataPath() {
        return DicDirectoryHelper.join(getLogDir(),TOP_DATA);
    }
    public String getSalvageDataPath() {
        return DicDirectoryHelper.join(getLogDir(),SALVAGE_DATA);
    }
    public String getLocalDataPath() {
        return DicDirectoryHelper.join(getLogDir(),LOCAL_DATA);
    }

    /**
     * Folder for one tag under local, named by getTagPath, for example ".../diclog/local/<tag>".
     */
    public String getLocalDataDirPath(Tag tag) {
        return DicDirectoryHelper.join(getLocalDataPath(), getTagPath(tag));
    }

    public String getTermDataPath() {
        return DicDirectoryHelper.join(getLogDir(),TERM_DATA);
    }

    public String getPreprocessedTermDataPath() {
        return  DicDirectoryHelper.join(getTermDataPath(),PREPROCESS_DATA);
    }

    /**
     * Goes through the varargs join, so the result ends with a separator; the last part is either
     * "preferred" or the tag name repeated, as in ".../term/preprocess/<tag>/<tag>/".
     */
    public String getPreprocessedLocalTermDataPath(Tag tag,boolean isPreferred) {
        if(isPreferred) {
            return DicDirectoryHelper.join(getPreprocessedTermDataPath(), getTagPath(tag), PREFERRED_DIC_DIR);
        }else {
            return DicDirectoryHelper.join(getPreprocessedTermDataPath(), getTagPath(tag), getTagPath(tag));
        }
    }

    public String getPreprocessedTopTermDataPath() {
        return DicDirectoryHelper.join(getPreprocessedTermDataPath(),TOP_DATA);
    }

    public String getPreprocessedTopTermDataPath(Tag tag) {
        return DicDirectoryHelper.join(getPreprocessedTermDataPath(),TOP_DATA,getTagPath(tag));
    }

    public String getPreprocessedGlobalTermDataPath() {
        return DicDirectoryHelper.join(getPreprocessedTermDataPath(),GLOBAL_DATA);
    }

    public String getPreprocessedGlobalTermDataPath(Tag tag) {
        return DicDirectoryHelper.join(getPreprocessedTermDataPath(),GLOBAL_DATA,getTagPath(tag));
    }
    /**
     * Puts the tag before local: ".../diclog/term/<tag>/local/preferred/" or
     * ".../diclog/term/<tag>/local/<tag>/".
     */
    public String getLocalTermDataDirPath(Tag tag, boolean isPreferred) {
        if(isPreferred) {
            return DicDirectoryHelper.join(getTermDataPath(), getTagPath(tag), LOCAL_DATA, PREFERRED_DIC_DIR);
        }else{
            return DicDirectoryHelper.join(getTermDataPath(), getTagPath(tag), LOCAL_DATA, getTagPath(tag));
        }
    }
    public String getTopTermDataDirPath(Tag tag) {
        return DicDirectoryHelper.join(getTermDataPath(),getTagPath(tag),TOP_DATA);
    }

    public String getGolbalTermDataDirPath(Tag tag) {
        return DicDirectoryHelper.join(getTermDataPath(), getTagPath(tag),GLOBAL_DATA);
    }

    public String getGlobalDataFilePath(Tag tag) {
        return DicDirectoryHelper.join(getGlobalDataPath(),getTagPath(tag));
    }
    public String getTopDataFilePath(Tag tag) {
        return DicDirectoryHelper.join(getTopDataPath(),getTagPath(tag));
    }

    /**
     * Appends "_freq" to the tag name, giving ".../diclog/top/<tag>_freq" beside the plain
     * ".../top/<tag>" path.
     */
    public String getTopByFreqDataFilePath(Tag tag) {
        return DicDirectoryHelper.join(getTopDataPath(), getTagPath(tag)+TOP_DATA_BY_FREQ_SUFFIX);
    }

    public String getSalvageDataFilePath(Tag tag) {
        return DicDirectoryHelper.join(getSalvageDataPath(), getTagPath(tag));
    }
    //Note :  metainfo.properties
    public String getMetainfoPath() {
        // The file sits directly in geodic, outside diclog, so processLogFiles keeps it while
        // mkDirs deletes it.
        return DicDirectoryHelper.join(getGeodicDirPath(),METAINFO);
    }

    /**
     * Dictionary folders repeat their type name, for example "/data/geodic/admin/admin", and the
     * preferred variant is "/data/geodic/admin/preferred".
     */
    public String getAdminDicDirPath() {
        return getDicDirPath(ADMIN_DIC_DIR,false);
    }

    public String getPreferredAdminDicDirPath() {
        return getDicDirPath(ADMIN_DIC_DIR,true);
    }

    public String getPoiDicDirPath() {
        return getDicDirPath(POI_DIC_DIR,false);
    }

    public String getPreferredPoiDicDirPath() {
        return getDicDirPath(POI_DIC_DIR,true);
    }

    public String getStreetDicDirPath() {
        return getDicDirPath(STREET_DIC_DIR,false);
    }

    public String getPreferredStreetDicDirPath() {
        return getDicDirPath(STREET_DIC_DIR,true);
    }

    /**
     * The instance checks require the nested type/type or type/preferred folder to exist as a
     * directory.
     */
    public boolean hasAdminDic() {
        return hasDic(getAdminDicDirPath());
    }

    public boolean hasPreferredAdminDic() {
        return hasDic(getPreferredAdminDicDirPath());
    }

    public boolean hasStreetDicDir() {
        return  hasDic(getStreetDicDirPath());
    }

    public boolean hasPreferredStreetDic() {
        return hasDic(getPreferredStreetDicDirPath());
    }

    public boolean hasPoiDic() {
        return hasDic(getPoiDicDirPath());
    }

    public boolean hasPreferredPoiDic() {
        return hasDic(getPreferredPoiDicDirPath());
    }

    public String getSystemTempDir() {
        // Reads the JVM's temporary directory system property.
        return System.getProperty("java.io.tmpdir");
    }

    /**
     * Recursively deletes the whole diclog tree, including raw, merged, term and the other derived
     * data; an IOException only has its message printed and is not thrown.
     */
    public void processLogFiles() {
        String logDir = getLogDir();
        File file = new File(logDir);
        try {
            FileUtils.deleteDirectory(file);
            System.out.println("geographical name dictionary log files have been deleted");
        }catch (IOException e) {
            System.out.println(e.getMessage());
        }
    }

    public static String getTagPath(Tag tag) {
        // Locale.ROOT keeps the lowercasing independent of the default locale, so the same tag
        // maps to the same folder name on every machine.
        return tag.encode().toLowerCase(Locale.ROOT);
    }

    /**
     * mkdir creates only the last level and returns false when the folder exists or its parent is
     * missing.
     */
    private static boolean makeDicDir(String dirPath) {
        File dir = new File(dirPath);
        return dir.mkdir();
    }

    /**
     * mkdirs also creates missing parents; it returns false when nothing was created, including
     * when the folder already exists.
     */
    public static boolean mkDicDirs(String dirPath) {
        File file = new File(dirPath);
        return file.mkdirs();
    }

    /**
     * Missing paths are skipped, and a failed deletion is only printed, so callers learn of it
     * only through later steps.
     */
    private void deleteDir(String dirPath) {
        File file = new File(dirPath);
        if(file.exists()) {
            try {
                FileUtils.deleteDirectory(file);

            }catch (IOException e) {
                System.out.println(e.getMessage());
            }
        }
    }

    /**
     * Builds geodic/name/name or geodic/name/preferred with no trailing separator; unlike join, it
     * never returns "".
     */
    private String getDicDirPath(String dicName,boolean isPreferred) {
        StringBuilder builder = new StringBuilder();
        builder.append(getGeodicDirPath()).append(File.separator);
        builder.append(dicName).append(File.separator);
        if(isPreferred) {
            builder.append(PREFERRED_DIC_DIR);
        }else {
            builder.append(dicName);
        }
        return builder.toString();
    }

    /**
     * The home path must be non-empty and an existing directory.
     */
    private boolean checkHomePath(String searchDataPath) {
        if(null == searchDataPath || searchDataPath.isEmpty()) {
            return false;
        }
        File dir = new File(searchDataPath);
        if(!dir.exists() || !dir.isDirectory()) {
            return false;
        }
        return true;
    }

    private boolean hasDic(String dirPath) {
        File file = new File(dirPath);
        return (file.exists() && file.isDirectory())? true:false;
    }


}
