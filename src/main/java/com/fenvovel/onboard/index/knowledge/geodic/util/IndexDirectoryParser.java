/*
 * Locates, under one root directory, the directories holding the poi, address, admin, street and
 * knowledge indexes, and hands their paths out through getters. Each getter runs parseDirectory on
 * its first call. parseDirectory lists the root's children through parseDirectories, which fills
 * the path fields and collects street directories through getStreetDirPath, and then falls back to
 * a root-level admin directory. The flags are shared state: hasCheckedDataPath stops a second
 * scan, validDataPath decides whether getters return or throw, and missingStreetDirectory records
 * a street directory that could not be listed.
 */
package com.fenvovel.onboard.index.knowledge.geodic.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the poi, address, admin, street and knowledge index directories under one root directory
 * (address/admin and address/<country>/street/<state>, or admin and street/<area> as the index
 * tree names them). It scans lazily and scans only once after the root has been found.
 */
public class IndexDirectoryParser {

    private static final String POI_DIRECTORY = "poi";

    private static final String ADDRESS_DIRECTORY = "address";

    private static final String ADDRESS_SUB_DIRECTORY = "street";

    private static final String ADMIN_DIRECTORY = "admin";

    private static final String KNOWLEDGE_DIRECTORY = "knowledge";

    /**
     * Root directory as given to the constructor; getSearchDataIndexDir returns it unchanged,
     * without scanning.
     */
    private String dataPath;
    private String poiDataPath;
    private String addressDataPath;
    private String adminDataPath;
    private String knowledgeDataPath;

    /**
     * Stays null until some subdirectory of address is seen or the root-level admin layout is
     * used; a null list makes the parse invalid even when every other path is set.
     */
    private List<String> streetDataPaths;

    private boolean hasCheckedDataPath = false;
    private boolean validDataPath = false;
    /**
     * Set when a street directory cannot be listed, which marks the whole parse invalid.
     */
    private boolean missingStreetDirectory = false;

    public IndexDirectoryParser(String dataPath) {
        this.dataPath = dataPath;
    }

    public String getSearchDataIndexDir() {
        return this.dataPath;
    }

    /**
     * Like every path getter here, it parses on first use and throws IllegalArgumentException with
     * no message when the layout was not valid, so a valid result always carries a non-null poi
     * path.
     */
    public String getPoiDataPath() {
        if (!hasCheckedDataPath) {
            parseDirectory();
        }
        if (validDataPath)
            return poiDataPath;
        throw new IllegalArgumentException();
    }

    /**
     * Validity does not require a knowledge directory, so this can return null without throwing.
     */
    public String getKnowledgeDataPath() {
        if (!hasCheckedDataPath) {
            parseDirectory();
        }
        if (validDataPath)
            return knowledgeDataPath;
        throw new IllegalArgumentException();
    }

    public String getAddressDataPath() {
        if (!hasCheckedDataPath) {
            parseDirectory();
        }
        if (validDataPath)
            return addressDataPath;
        throw new IllegalArgumentException();
    }

    public String getAdminDataPath() {
        if (!hasCheckedDataPath) {
            parseDirectory();
        }
        if (validDataPath)
            return adminDataPath;
        throw new IllegalArgumentException();
    }

    public List<String> getStreetDataPaths() {
        if (!hasCheckedDataPath) {
            parseDirectory();
        }
        if (validDataPath)
            return streetDataPaths;
        throw new IllegalArgumentException();
    }

    /**
     * Returns the absolute paths of the directories directly inside parentPath/street, skipping
     * plain files. A null or empty parent yields an empty list and leaves the flag alone, while an
     * unlistable street directory sets missingStreetDirectory. Example: a parent holding street/ca
     * and street/ny gives those two paths.
     */
    private List<String> getStreetDirPath(String parentPath) {
        List<String> dirPaths = new ArrayList<>();

        if(null == parentPath || parentPath.isEmpty()){
            return dirPaths;
        }

        String streetPath = parentPath + File.separator + ADDRESS_SUB_DIRECTORY;
        File[] streetFiles = new File(streetPath).listFiles();
        if (null == streetFiles) {
            missingStreetDirectory = true;
            return dirPaths;
        }
        for (File streetFile : streetFiles) {
            if (streetFile.isDirectory()) {
                dirPaths.add(streetFile.getAbsolutePath());
            }
        }

        return dirPaths;
    }

    private void parseDirectories(File[] listFiles) {
        for (File file : listFiles) {
            String fileName = file.getName();
            // Names match case-insensitively, so "POI" or "Poi" are accepted; if several children
            // match one name, only the last one listed is kept.
            if (fileName.equalsIgnoreCase(POI_DIRECTORY)) {
                this.poiDataPath = file.getAbsolutePath();
            } else if (fileName.equalsIgnoreCase(ADDRESS_DIRECTORY)) {
                this.addressDataPath = file.getAbsolutePath();
                File[] curListFiles = file.listFiles();
                for (File addressSubFile : curListFiles) {
                    if (addressSubFile.isDirectory()) {
                        // The list is created on the first subdirectory of address even when it
                        // holds no streets, so an address directory containing only admin still
                        // yields a non-null, empty list.
                        if(null == streetDataPaths){
                            streetDataPaths = new ArrayList<>();
                        }
                        // the admin sub directory holds the admin place index; every other sub directory holds street indexes
                        if (ADMIN_DIRECTORY.equalsIgnoreCase(addressSubFile.getName())) {
                            this.adminDataPath = addressSubFile.getAbsolutePath();
                        } else {
                            List<String> streetDirPath = getStreetDirPath(addressSubFile.getAbsolutePath());
                            streetDataPaths.addAll(streetDirPath);
                        }
                    }
                }
            }else if (fileName.equalsIgnoreCase(KNOWLEDGE_DIRECTORY)) {
                knowledgeDataPath = file.getAbsolutePath();
            }
        }
    }

    private void parseDirectory() {

        if (hasCheckedDataPath)
            return;

        File rootDirectory = new File(dataPath);
        // A missing root returns before hasCheckedDataPath is set, so validDataPath stays false,
        // the getter throws, and the next getter call scans again.
        if (!rootDirectory.exists() || !rootDirectory.isDirectory()) {
            return;
        }

        File[] listFiles = rootDirectory.listFiles();
        parseDirectories(listFiles);
        // The layout of the index tree (index_area_v2), which the address build writes: the admin
        // index in <root>/admin and the street indexes in <root>/street/<area>.
        File rootAdmin = new File(rootDirectory, ADMIN_DIRECTORY);
        // Used only when no admin directory was found under address. It replaces the address path
        // with the root and replaces any street paths gathered so far with those under
        // root/street. missingStreetDirectory is reset first so that only this listing decides it.
        if (null == adminDataPath && rootAdmin.isDirectory()) {
            this.adminDataPath = rootAdmin.getAbsolutePath();
            this.addressDataPath = rootDirectory.getAbsolutePath();
            this.missingStreetDirectory = false;
            this.streetDataPaths = getStreetDirPath(this.addressDataPath);
        }

        // Reached only after the root was listed, so later getter calls reuse these results.
        hasCheckedDataPath = true;

        // Validity needs a poi path, an admin path, a street list (which may be empty) and no
        // unlistable street directory; the knowledge path is not checked.
        if (null == poiDataPath
                || null == streetDataPaths
                || null == adminDataPath
                || missingStreetDirectory) {
            return;
        }
        validDataPath = true;
    }

}
