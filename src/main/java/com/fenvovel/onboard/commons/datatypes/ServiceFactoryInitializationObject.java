/*
 * Carries settings as mutable fields with getters and setters: a root data directory, an initial
 * location, string maps, IndexArea lists and several flags. The index path getters add fixed
 * subpaths to rootDir, so setRootDir has to be called before them to get a usable path.
 * getWordSuggestionDir falls back to a geodic folder under rootDir when no directory was set.
 * getNearbyCountries does not read a field of this object but the shared NearbyCountrySingleton.
 */
package com.fenvovel.onboard.commons.datatypes;

import java.io.File;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.search.singleton.NearbyCountrySingleton;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ServiceFactoryInitializationObject {
    // The dictionaries that DictionaryBuilder writes (DicDirectoryHelper.GEO_DIC_DIR).
    private static final String WORD_SUGGESTION_DIR = "geodic";

    /**
     * Base directory for getPoiIndexPath, the knowledge index paths and the fallback in
     * getWordSuggestionDir; it stays null until setRootDir is called.
     */
    private String rootDir;

    /**
     * When this is null, getWordSuggestionDir derives a directory from rootDir on each call; once
     * set, it is returned as it is, with no existence check.
     */
    private String wordSuggestionDir;
    private GeoCode initLoc;

    private Map<String, String> addressMap;

    /**
     * Each IndexArea list starts as an immutable empty list, so its getter returns an empty list
     * rather than null until a setter replaces it; adding to this default list throws
     * UnsupportedOperationException.
     */
    private List<IndexArea> adminAreaList = Collections.emptyList();

    private List<IndexArea> streetAreaList = Collections.emptyList();

    private List<IndexArea> richZipAreaList = Collections.emptyList();

    private List<IndexArea> doorAreaList = Collections.emptyList();

    private List<IndexArea> staticAreaList = Collections.emptyList();

    private List<IndexArea> volatileAreaList = Collections.emptyList();

    private List<IndexArea> landmarkAreaList = Collections.emptyList();

    private Map<String, String> poiMap;

    private Map<String, String> knowledgeLayerMap;

    /**
     * Both setDoorMap and setAddressPointMap write this field, so whichever is called last decides
     * what getDoorMap returns.
     */
    private Map<String, String> doorMap;


    private String siriusDir;
    private String dbPath;

    /* enable embedded personalization */
    private boolean isEnableEmbeddedPersonalization = false;
    
    /* enable embedded recent suggestion */
    private boolean isEnableEmbeddedRecentSuggestion = false;

    /**
     * Defaults to false; like the thread priority and timetrace fields below, it is only stored
     * and read back, and nothing in this class acts on it.
     */
    private boolean asyncInitialization = false;

    /**
     * Defaults to Thread.NORM_PRIORITY, which is 5; Thread priorities range from
     * Thread.MIN_PRIORITY, 1, to Thread.MAX_PRIORITY, 10.
     */
    private int ansycInitThreadPriority = Thread.NORM_PRIORITY;
    private String ansycTimetrace = "";
    
    /**
     * Null until it is set, unlike the IndexArea lists, so callers have to handle a null array.
     */
    private String [] additionalPlaceIndexes = null;
    
    //Hot Update
    private List<String> hotUpdatePlaceExcludeList;
    
    

    public boolean isEnableEmbeddedPersonalization() {
        return isEnableEmbeddedPersonalization;
    }

    public void setEnableEmbeddedPersonalization(boolean isEnableEmbeddedPersonalization) {
        this.isEnableEmbeddedPersonalization = isEnableEmbeddedPersonalization;
    }

    public String getRootDir() {
        return rootDir;
    }

    public void setRootDir(String rootDir) {
        this.rootDir = rootDir;
    }

    public GeoCode getInitLoc() {
        return initLoc;
    }

    public void setInitLoc(GeoCode initLoc) {
        this.initLoc = initLoc;
    }

    public Map<String, String> getAddressMap() {
        return addressMap;
    }

    public void setAddressMap(Map<String, String> addressMap) {
        this.addressMap = addressMap;
    }

    public List<IndexArea> getAdminAreaList() {
        return adminAreaList;
    }

    public void setAdminAreaList(List<IndexArea> adminAreaList) {
        this.adminAreaList = adminAreaList;
    }

    public List<IndexArea> getStreetAreaList() {
        return streetAreaList;
    }

    public void setStreetAreaList(List<IndexArea> streetAreaList) {
        this.streetAreaList = streetAreaList;
    }

    public List<IndexArea> getDoorAreaList() {
        return doorAreaList;
    }

    public void setDoorAreaList(List<IndexArea> doorAreaList) {
        this.doorAreaList = doorAreaList;
    }

    public List<IndexArea> getStaticAreaList() {
        return staticAreaList;
    }

    public void setStaticAreaList(List<IndexArea> staticAreaList) {
        this.staticAreaList = staticAreaList;
    }

    public List<IndexArea> getVolatileAreaList() {
        return volatileAreaList;
    }

    public void setVolatileAreaList(List<IndexArea> volatileAreaList) {
        this.volatileAreaList = volatileAreaList;
    }

    public List<IndexArea> getLandmarkAreaList() {
        return landmarkAreaList;
    }

    public void setLandmarkAreaList(List<IndexArea> landmarkAreaList) {
        this.landmarkAreaList = landmarkAreaList;
    }

    public void setDoorMap(Map<String, String> doorMap) {
        this.doorMap = doorMap;
    }

    public Map<String, String> getPoiMap() {
        return poiMap;
    }

    public void setPoiMap(Map<String, String> poiMap) {
        this.poiMap = poiMap;
    }

    public String getSiriusDir() {
        return siriusDir;
    }

    public void setSiriusDir(String siriusDir) {
        this.siriusDir = siriusDir;
    }

    public String getDbPath() {
        return dbPath;
    }

    public void setDbPath(String dbPath) {
        this.dbPath = dbPath;
    }

    public boolean isAsyncInitialization() {
        return asyncInitialization;
    }

    public void setAsyncInitialization(boolean asyncInitialization) {
        this.asyncInitialization = asyncInitialization;
    }

    public int getAnsycInitThreadPriority() {
        return ansycInitThreadPriority;
    }

    public void setAnsycInitThreadPriority(int ansycInitThreadPriority) {
        this.ansycInitThreadPriority = ansycInitThreadPriority;
    }

    public Map<String, String> getKnowledgeLayerMap() {
        return knowledgeLayerMap;
    }

    public void setKnowledgeLayerMap(Map<String, String> knowledgeLayerMap) {
        this.knowledgeLayerMap = knowledgeLayerMap;
    }

    public String getAnsycTimetrace() {
        return ansycTimetrace;
    }

    public void setAnsycTimetrace(String ansycTimetrace) {
        this.ansycTimetrace = ansycTimetrace;
    }

    /**
     * Joins with a literal '/' on any platform: rootDir "data" gives "data/poi", and a null
     * rootDir gives "null/poi" because StringBuilder appends null as the text null.
     */
    public String getPoiIndexPath() {
        return new StringBuilder().append(rootDir).append('/').append("poi")
                .toString();
    }

    /**
     * Built the same way under the knowledge folder, so rootDir "data" gives
     * "data/knowledge/spellcheck"; the category and chain getters below differ only in the last
     * segment.
     */
    public String getSpellCheckIndexPath() {
        return new StringBuilder().append(rootDir).append('/')
                .append("knowledge").append('/')
                .append("spellcheck").toString();
    }

    public String getCategoryIndexPath() {
        return new StringBuilder().append(rootDir).append('/')
                .append("knowledge").append('/')
                .append("category").toString();
    }

    public String getChainIndexPath() {
        return new StringBuilder().append(rootDir).append('/')
                .append("knowledge").append('/')
                .append("chain").toString();
    }

    /**
     * Each call reads the shared NearbyCountrySingleton, and the raw List cast leaves the element
     * type unchecked at runtime.
     */
    public List<ACCountry> getNearbyCountries() {
        return (List) NearbyCountrySingleton.getInstance().getSingleton();
    }

    public boolean isEnableEmbeddedRecentSuggestion() {
        return isEnableEmbeddedRecentSuggestion;
    }

    public void setEnableEmbeddedRecentSuggestion(boolean isEnableEmbeddedRecentSuggestion) {
        this.isEnableEmbeddedRecentSuggestion = isEnableEmbeddedRecentSuggestion;
    }

    public Map<String, String> getDoorMap() {
        return doorMap;
    }

    public void setAddressPointMap(Map<String, String> doorMap) {
        this.doorMap = doorMap;
    }

    public String[] getAdditionalPlaceIndexes() {
        return additionalPlaceIndexes;
    }

    public void setAdditionalPlaceIndexes(String[] additionalPlaceIndexes) {
        this.additionalPlaceIndexes = additionalPlaceIndexes;
    }

    public List<String> getHotUpdatePlaceExcludeList() {
        return hotUpdatePlaceExcludeList;
    }

    public void setHotUpdatePlaceExcludeList(List<String> hotUpdatePlaceExcludeList) {
        this.hotUpdatePlaceExcludeList = hotUpdatePlaceExcludeList;
    }

    public List<IndexArea> getRichZipAreaList() {
        return richZipAreaList;
    }

    public void setRichZipAreaList(List<IndexArea> richZipAreaList) {
        this.richZipAreaList = richZipAreaList;
    }
    
    

    public void setWordSuggestionDir(String wordSuggestionDir) {
        this.wordSuggestionDir = wordSuggestionDir;
    }

    /**
     * A value that was set always wins; otherwise the result is worked out again on each call, and
     * it is null when rootDir is null or the derived folder is missing or is not a directory.
     */
    public String getWordSuggestionDir() {
        if (null == this.wordSuggestionDir) {
            if (null == this.rootDir) {
                return null;
            }

            // For example, rootDir "data" gives "data/geodic" on a system whose separator
            // is "/".
            String wsDir = this.rootDir + File.separator + WORD_SUGGESTION_DIR;
            File dir = new File(wsDir);

            // The absolute path is returned, so a relative rootDir is resolved against the process
            // working directory at the time of the call.
            if (dir.exists() && dir.isDirectory()) {
                return dir.getAbsolutePath();
            }

            return null;
        }
        return this.wordSuggestionDir;
    }
}
