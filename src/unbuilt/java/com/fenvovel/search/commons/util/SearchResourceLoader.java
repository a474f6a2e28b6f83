/*
 * Opens named resources, first from the class path and then from a file directory given by the
 * search.resource system property or by setSearchResourcePath. The directory is resolved lazily on
 * the first getResourceAsStream call and kept in static fields shared by every caller. It is
 * checked for existence each time it is set, and files are read from it only while that check has
 * passed. A resource found in neither place yields null.
 */
package com.fenvovel.search.commons.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * This class is resource loader
 * 
 */
public class SearchResourceLoader {
    public static final String PROPERTY_SEARCH_RESOURCE = "search.resource";

    /**
     * Set to true when a non-null path names an existing directory, and reset to false only when
     * the path is null.
     */
    private static boolean isSearchResourceAvailable = false;

    private static String searchResourcePath;

    /**
     * Stops ensureInit from reading the system property again; setSearchResourcePath does not set
     * this flag, so the first getResourceAsStream re-initialises with the path already set.
     */
    private static boolean initialized = false;

    private static void ensureInit() {
        if (!initialized) {
            if (searchResourcePath == null) {
                searchResourcePath = System.getProperty(PROPERTY_SEARCH_RESOURCE);
            }
            initSearchResourcePath(searchResourcePath);
            initialized = true;
        }
    }

    /**
     * @param resourcePath The search resource directory path.
     */
    static void initSearchResourcePath(String resourcePath) {
        searchResourcePath = resourcePath;
        if (searchResourcePath != null) {
            // A trailing separator is added so a file path can be built by plain concatenation;
            // for example, /data/res becomes /data/res/ where the separator is /.
            searchResourcePath = normalizeDir(searchResourcePath);
            File dir = new File(searchResourcePath);
            if (isDirectoryExists(dir)) {
                isSearchResourceAvailable = true;
            }
        } else {
            isSearchResourceAvailable = false;
        }
        System.out.println("searchResourcePath=[" + searchResourcePath + "], isSearchResourceAvailable=[" + isSearchResourceAvailable
                + "]");
    }

    static boolean isDirectoryExists(File dir) {
        if (dir != null && dir.exists() && dir.isDirectory()) {
            return true;
        }
        return false;
    }

    static boolean isFileExists(File file) {
        if (file != null && file.exists() && file.isFile()) {
            return true;
        }
        return false;
    }

    public static InputStream getResourceAsStream(String name) {
        ensureInit();
        InputStream in = null;
        // first try to load the resource with the class loader
        in = getResourceAsStream(name, SearchResourceLoader.class.getClassLoader());
        // The directory is consulted only when the class path has no such resource, and any
        // exception there is swallowed, leaving null.
        if (in == null) {
            try {
                in = getResourceAsStreamFromResourcePath(name, searchResourcePath);
            } catch (Exception e) {
            }
        }
        return in;
    }

    private static String normalizeDir(String path) {
        if (path != null && !path.endsWith("/") && !path.endsWith("\\")) {
            return path + File.separator;
        }
        return path;
    }

    private static InputStream getResourceAsStreamFromResourcePath(String name, String basePath) throws FileNotFoundException {

        InputStream in = null;

        if (isSearchResourceAvailable) {
            // load the resource from the search resource path
            String path = basePath + name;
            File file = new File(path);
            if (isFileExists(file)) {
                in = new FileInputStream(file);
            }
        }

        return in;
    }

    public static InputStream getResourceAsStream(String name, ClassLoader classLoader) {
        InputStream in = null;
        if (classLoader != null) {
            in = classLoader.getResourceAsStream(name);
        }
        return in;
    }

    public static String getSearchResourcePath() {
        return searchResourcePath;
    }

    public static void setSearchResourcePath(String searchResourcePath) {
        initSearchResourcePath(searchResourcePath);
    }
}
