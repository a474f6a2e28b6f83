/*
 * Loads the geodic metadata properties file into a process-wide singleton: term patterns keyed by
 * scope and type, plus version 1 flags telling whether geohash, country and state are stored.
 * initialize picks the parse function from the file's version property and holds the state of one
 * file at a time. Calling it again with the same canonical path does nothing, and a different path
 * replaces the state or, if that file fails, reloads the previous one. Before a successful
 * initialize the getters return false and an empty map.
 */
package com.fenvovel.onboard.search.knowledge.geodict.util;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.knowledge.geodict.term.TermPattern;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class MetaInfoParser {

    /**
     * Property keys read only by the version 1 parser; a value counts as true when it equals
     * "true" ignoring case, so "TRUE" sets a flag and "yes" does not.
     */
    private static  final String TRUE = "true";
    private static final String GEOHASH_STORED = "geohash_stored";
    private static  final String  COUNTRY_STORED = "country_stored";
    private static  final String  STATE_STORED = "state_stored";
    private String metainfoFilePath;
    private boolean isInitialized = false;
    private boolean isGeohashStored = false;
    private boolean isStateStroed = false;
    private boolean isCountryStored = false;
    /**
     * Never reassigned, so a map obtained from getTermPatternMap is the same one that reset later
     * clears and loading refills.
     */
    private Map<String,TermPattern> termPatternMap = new HashMap<>();

    private MetaInfoParser() {

    }

    /**
     * Clears every field; the pattern map is emptied in place rather than replaced.
     */
    private void reset() {
        metainfoFilePath = null;
        isInitialized = false;
        isGeohashStored = false;
        isStateStroed = false;
        isCountryStored = false;
        termPatternMap.clear();
    }

    public boolean isStateStored() {
        return isStateStroed;
    }

    public boolean isCountryStored() {
        return isCountryStored;
    }

    public boolean isGeohashStored() {
        return isGeohashStored;
    }

    public Map<String,TermPattern> getTermPatternMap() {
        return termPatternMap;
    }

    /**
     * Holder idiom: the instance is created on first call, and JVM class initialization ensures
     * that happens once.
     */
    public static MetaInfoParser getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * On the first call a failed load leaves the parser uninitialized, so a later call tries
     * again.
     */
    public void initialize(String metainfoFilePath) {
        if(!isInitialized) {
            if(loadMetaInfo(metainfoFilePath)) {
                isInitialized = true;
                this.metainfoFilePath = metainfoFilePath;
            }else {
                reset();
            }
        }else {
            // Paths are compared canonically, so the same file is not read again even if its
            // contents have changed.
            if(isSameMetainfoFile(metainfoFilePath)) {
                //do nothing;
            }else {
                String previousFilePath = this.metainfoFilePath;
                reset();
                if(loadMetaInfo(metainfoFilePath)) {
                    this.metainfoFilePath = metainfoFilePath;
                    isInitialized = true;
                }else {
                    // reload the previously loaded file after clearing the state
                    reset();
                    this.metainfoFilePath = previousFilePath;
                    // After the new file fails, the previous file is read again and the parser is
                    // marked initialized whatever that reread returns.
                    loadMetaInfo();
                    isInitialized = true;
                }
            }
        }
    }

    /**
     * Returns false when the file cannot be read or no valid term pattern is found. A missing
     * version, NO_VERSION or any version other than VERSION_1 goes to the default parser, which
     * ignores the stored flags, so they stay false.
     */
    private boolean loadMetaInfo(String metainfoFilePath) {
        Properties properties = new Properties();
        try (FileReader reader = new FileReader(new File(metainfoFilePath))) {
            properties.load(reader);
        }catch (IOException e) {
            return false;
        }
        String versionString = properties.getProperty("version");
        //If version is null, use default parse function
        if(versionString == null) {
            return defaultParseFunc(properties);
        }
        DicDataVersion version = DicDataVersion.parse(versionString);
        if(version.equals(DicDataVersion.NO_VERSION)) {
            return defaultParseFunc(properties);
        }else if(version.equals(DicDataVersion.VERSION_1)){
            return parseFuncV1(properties);
        }
        return defaultParseFunc(properties);

    }

    private boolean loadMetaInfo() {
        return loadMetaInfo(this.metainfoFilePath);
    }

    /**
     * Compares canonical paths, so ".../geodic/./metainfo.properties" matches
     * ".../geodic/metainfo.properties".
     */
    private boolean isSameMetainfoFile(String otherMetainfoFile) {
        File currentMetainfoFile = new File(metainfoFilePath);
        File otherFile = new File(otherMetainfoFile);
        String currentFilePath = null;
        String otherFilePath = null;
        try {
            currentFilePath = currentMetainfoFile.getCanonicalPath();
            otherFilePath = otherFile.getCanonicalPath();

        }catch (IOException e) {
            //ignore
            e.printStackTrace();
        }
        return currentFilePath.equals(otherFilePath);
    }

    /**
     * Keeps each valid key whose value TermPattern.generatePattern turns into a pattern; invalid
     * keys and values that give null are skipped silently.
     */
    private boolean defaultParseFunc(Properties properties) {
        Set<String> keys = properties.stringPropertyNames();
        for(String key :keys) {

            if(!isValidPatternKey(key)) {
                continue;
            }
            String value = properties.getProperty(key);
            TermPattern termPattern = TermPattern.generatePattern(value);
            if(null == termPattern) {
                continue;
            }
            termPatternMap.put(key,termPattern);
        }

        return (!termPatternMap.isEmpty())?true:false;
    }

    /**
     * An empty file gives false at once. The flags are set before the patterns, but if no pattern
     * survives the method still returns false and initialize resets the flags.
     */
    private boolean parseFuncV1(Properties properties) {
        Set<String> keys = properties.stringPropertyNames();
        if(keys.isEmpty()) {
            return false;
        }
        //parse geohash_stored
        if(keys.contains(GEOHASH_STORED)) {

            String geohash_stored = properties.getProperty(GEOHASH_STORED);
            if(TRUE.equalsIgnoreCase(geohash_stored)) {
                isGeohashStored = true;
            }
        }
        //parse country_stored;
        if(keys.contains(COUNTRY_STORED)) {
            String country_stored = properties.getProperty(COUNTRY_STORED);
            if(TRUE.equalsIgnoreCase(country_stored)) {
                isCountryStored = true;
            }
        }
        //parse state_store;
        if(keys.contains(STATE_STORED)) {
            String state_stored = properties.getProperty(STATE_STORED);
            if(TRUE.equalsIgnoreCase(state_stored)) {
                isStateStroed = true;
            }
        }

        //parse term pattern
        for(String key : keys) {
            if(!isValidPatternKey(key)) {
                continue;
            }
            String value = properties.getProperty(key);
            TermPattern termPattern = TermPattern.generatePattern(value);
            if(null == termPattern) {
                continue;
            }
            termPatternMap.put(key,termPattern);
        }

        return (!termPatternMap.isEmpty())?true:false;
    }

    /**
     * Splits on underscores with StringUtils.split, which drops empty tokens, and requires exactly
     * two parts: a scope of global, top or local and a type that Tag.fromString knows.
     * "geohash_stored" has two parts but fails the scope check, and "global_a_b" has three parts
     * and fails.
     */
    private boolean isValidPatternKey(String key) {
        if(StringUtils.isEmpty(key)) {
            return false;
        }
        String[] strs = StringUtils.split(key,"_");
        if(strs.length != 2) {
            return false;
        }
        String scope = strs[0];
        String type = strs[1];
        boolean isScopeValid = true;
        if(!StringUtils.equals(scope,"global")
                &&!StringUtils.equals(scope, "top")
                &&!StringUtils.equals(scope,"local") ) {
            isScopeValid = false;
        }
        Tag tag = Tag.fromString(type);
        if(!isScopeValid || tag.equals(Tag.UNKNOWN)) {
            return false;
        }else {
            return true;
        }
    }

    /**
     * Loads two files in turn; the second call replaces the first file's patterns only if the
     * second file parses.
     */
    public static void main(String[] args) {
        String metainfoFilePath1 = "/Users/sample-user/search/index/rhine/eu/15q4bf7/geodic/metainfo.properties";
        String metainfoFilePath2 = "/Users/sample-user/search/index/denali/eu/16q2dev/geodic/metainfo.properties";
        MetaInfoParser.getInstance().initialize(metainfoFilePath1);
        Map<String,TermPattern> termPattern = MetaInfoParser.getInstance().getTermPatternMap();
        System.out.println(termPattern);

        MetaInfoParser.getInstance().initialize(metainfoFilePath2);
        termPattern = MetaInfoParser.getInstance().getTermPatternMap();
        System.out.println(termPattern);
    }

    private static class Holder {
        public static final MetaInfoParser INSTANCE = new MetaInfoParser();
    }
}
