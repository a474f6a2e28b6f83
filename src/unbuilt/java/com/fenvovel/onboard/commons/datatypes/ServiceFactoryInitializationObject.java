package com.fenvovel.onboard.commons.datatypes;

import com.fenvovel.address.common.datatype.GeoCode;

import java.io.File;
import java.util.Map;

/**
 * This is an initialization bean class used to initialize sirius services
 * <p/>
 */
public class ServiceFactoryInitializationObject {

    /**
     * Subdirectory of rootDir used as the default word suggestion directory when none is set
     * explicitly.
     */
    private static final String WORD_SUGGESTION_DIR = "wordsuggestion";

    private String rootDir;
    private GeoCode initLoc;
    /**
     * The three maps are stored and returned by reference, so changes the caller makes later show
     * through here.
     */
    private Map<String, String> addressMap;
    private Map<String, String> poiMap;
    private Map<String, String> knowledgeLayerMap;

    private String wordSuggestionDir;
    private String siriusDir;
    private String dbPath;

    private boolean isEnableEmbeddedPersonalization;
    /**
     * Initialization is synchronous unless this is set to true.
     */
    private boolean asyncInitialization = false;
    /**
     * 5 equals Thread.NORM_PRIORITY. Values outside Thread's 1 to 10 range are stored as given.
     */
    private int ansycInitThreadPriority = 5;

    public boolean isEnableEmbeddedPersonalization() {
        return isEnableEmbeddedPersonalization;
    }

    public void setEnableEmbeddedPersonalization(boolean isEnableEmbeddedPersonalization) {
        this.isEnableEmbeddedPersonalization = isEnableEmbeddedPersonalization;
    }

    /**
     * Get root directory.
     *
     * @return the RootDir
     */
    public String getRootDir()
    {
        return rootDir;
    }

    /**
     * Set root directory.
     *
     * @param rootDir The RootDir to set.
     */
    public void setRootDir(String rootDir)
    {
        this.rootDir = rootDir;
    }

    /**
     * Get init location.
     *
     * @return the InitLoc
     */
    public GeoCode getInitLoc()
    {
        return initLoc;
    }

    /**
     * Set init location.
     *
     * @param initLoc The InitLoc to set.
     */
    public void setInitLoc(GeoCode initLoc)
    {
        this.initLoc = initLoc;
    }

    /**
     * Get address map.
     *
     * @return the AddressMap
     */
    public Map<String, String> getAddressMap()
    {
        return addressMap;
    }

    /**
     * Set address map.
     *
     * @param addressMap The AddressMap to set.
     */
    public void setAddressMap(Map<String, String> addressMap)
    {
        this.addressMap = addressMap;
    }

    /**
     * Get POI map.
     *
     * @return the POIMap
     */
    public Map<String, String> getPoiMap()
    {
        return poiMap;
    }

    /**
     * Set POI map.
     *
     * @param poiMap The POIMap to set.
     */
    public void setPoiMap(Map<String, String> poiMap)
    {
        this.poiMap = poiMap;
    }

    /**
     * Get Sirius root directory.
     *
     * @return the SiriusDir
     */
    public String getSiriusDir()
    {
        return siriusDir;
    }

    /**
     * Set sirius root directory.
     *
     * @param siriusDir The SiriusDir to set.
     */
    public void setSiriusDir(String siriusDir)
    {
        this.siriusDir = siriusDir;
    }

    /**
     * Gets db path.
     */
    public String getDbPath() {
        return dbPath;
    }

    /**
     * Sets db path.
     */
    public void setDbPath(String dbPath) {
        this.dbPath = dbPath;
    }

    /**
     * Get is asynchronous initialization.
     *
     * @return the AsyncInitialization
     */
    public boolean isAsyncInitialization()
    {
        return asyncInitialization;
    }

    /**
     * Set is asynchronous initialization.
     *
     * @param asyncInitialization The AsyncInitialization to set.
     */
    public void setAsyncInitialization(boolean asyncInitialization)
    {
        this.asyncInitialization = asyncInitialization;
    }

    /**
     * Gets thread priority which will run initialization for the factory.
     *
     * @see java.lang.Thread#setPriority
     */
    public int getAnsycInitThreadPriority()
    {
        return ansycInitThreadPriority;
    }

    public void setAnsycInitThreadPriority(int asyncInitThreadPriority) {
        this.ansycInitThreadPriority = asyncInitThreadPriority;
    }

    /**
     * Get knowledge layer map.
     *
     * @return the KnowledgeLayerMap
     */
    public Map<String, String> getKnowledgeLayerMap()
    {
        return knowledgeLayerMap;
    }

    /**
     * Set knowledge layer map.
     *
     * @param knowledgeLayerMap The KnowledgeLayerMap to set.
     */
    public void setKnowledgeLayerMap(Map<String, String> knowledgeLayerMap)
    {
        this.knowledgeLayerMap = knowledgeLayerMap;
    }

    public void setWordSuggestionDir(String wordSuggestionDir) {
        this.wordSuggestionDir = wordSuggestionDir;
    }

    /**
     * An explicitly set directory always wins. Otherwise the default under rootDir is probed on
     * every call, since nothing is cached.
     */
    public String getWordSuggestionDir() {
        if (null == this.wordSuggestionDir) {
            // Without a root directory there is no default to derive.
            if (null == this.rootDir) {
                return null;
            }

            // For example, rootDir "data" gives "data/wordsuggestion" on a system whose separator
            // is "/".
            String wsDir = this.rootDir + File.separator + WORD_SUGGESTION_DIR;
            File dir = new File(wsDir);

            // A missing path, or a plain file with that name, yields null rather than a path that
            // cannot be used. An existing directory is returned as an absolute path.
            if (dir.exists() && dir.isDirectory()) {
                return dir.getAbsolutePath();
            }

            return null;
        }
        return this.wordSuggestionDir;
    }

}
