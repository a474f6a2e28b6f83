/*
 * Finds a named resource and opens it as an InputStream, searching the classpath and a
 * search-resource directory in an order chosen per call, and separately opens files under a
 * knowledge-common directory. Both directories live in static fields that ensureInit fills on the
 * first load from the "search.resource" and "knowledge.commom.resource" system properties, unless
 * a path was set earlier; the knowledge directory defaults to "knowledge/common/" under the search
 * directory. Availability flags record whether each directory exists and gate the file lookups.
 * Lookups give null when nothing is found, and the caller must close any stream returned.
 */
package com.fenvovel.search.commons.util;

import com.fenvovel.onboard.commons.searchprocess.trace.STimer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.lang.StringUtils;

/**
 * <pre>
 * Usage:
 *  <code>
 *    InputStream in = SearchResourceLoader.getResourceAsStream("intent/some_entity.txt");
 *  </code>
 * </pre>
 */
public class SearchResourceLoader {
    public static final String PROPERTY_SEARCH_RESOURCE = "search.resource";
    public static final String PROPERTY_KNOWLEDGE_COMMON_RESOURCE = "knowledge.commom.resource";

    /**
     * BinaryFirst tries the classpath before the search directory; IndexFirst does the reverse.
     */
    public enum LoadStrategy {
        BinaryFirst,
        IndexFirst;
    }

    private static String searchResourcePath = null;
    private static boolean isSearchResourceAvailable = false;

    private static boolean isKnowledgeCommonResourceAvailable = false;
    private static String knowledgeCommonResourcePath = null;

    /**
     * Set only by ensureInit, so setSearchResourcePath alone does not mark the loader initialized.
     */
    private static boolean initialized = false;

    /**
     * The search path is normalized first so the default knowledge path gets its separator, e.g.
     * "/data/res" becomes "/data/res/knowledge/common/"; a path already set by a setter is kept
     * and its system property is not read.
     */
    private static void ensureInit() {
        if (!initialized) {
            if (searchResourcePath == null) {
            	searchResourcePath = System.getProperty(PROPERTY_SEARCH_RESOURCE);
            }
            initSearchResourcePath(searchResourcePath);                   
            
            if (knowledgeCommonResourcePath == null) {
            	knowledgeCommonResourcePath = System.getProperty(PROPERTY_KNOWLEDGE_COMMON_RESOURCE);
            	if(StringUtils.isEmpty(knowledgeCommonResourcePath)&&StringUtils.isNotEmpty(searchResourcePath)) {
            	    knowledgeCommonResourcePath = searchResourcePath+"knowledge"+File.separator+"common"+File.separator;
            	}
            }
            initKnowledgeCommonPath(knowledgeCommonResourcePath);
            initialized = true;
        }
    }

    /**
     * A null path clears the flag; otherwise the path is normalized and the flag is set when the
     * directory exists. Called before the first load, the path is also kept by ensureInit instead
     * of the property.
     */
    public static void initKnowledgeCommonPath(String knowledgeCommonPath) {
      if (knowledgeCommonPath != null) {
    	  knowledgeCommonResourcePath = normalizeDir(knowledgeCommonPath);
          if (isDirectoryExists(new File(knowledgeCommonResourcePath))) {
        	  isKnowledgeCommonResourceAvailable = true;
          }
      } else {
    	  // Reset the flag
    	  isKnowledgeCommonResourceAvailable = false;
      }

      System.out.println("knowledgeCommonResourcePath=[" + knowledgeCommonResourcePath
              + "], isKnowledgeCommonResourceAvailable=[" + isKnowledgeCommonResourceAvailable + "]");
    }
    
    private static void initSearchResourcePath(String path) {
        // Load search resource
        if (path != null) {
            searchResourcePath = normalizeDir(path);
            if (isDirectoryExists(new File(searchResourcePath))) {
                isSearchResourceAvailable = true;
            }
        } else {
            // Reset the flag
            isSearchResourceAvailable = false;
        }

        System.out.println("searchResourcePath=[" + searchResourcePath
                + "], isSearchResourceAvailable=[" + isSearchResourceAvailable + "]");
    }

    /**
     * Null-safe checks: the path must exist and be a directory, or a regular file, to count.
     */
    static boolean isDirectoryExists(File dir) {
        boolean ret = false;
        if (dir != null && dir.exists() && dir.isDirectory()) {
            ret = true;
        }
        return ret;
    }

    static boolean isFileExists(File file) {
        boolean ret = false;
        if (file != null && file.exists() && file.isFile()) {
            ret = true;
        }
        return ret;
    }

    /**
     * Uses BinaryFirst, so a classpath resource shadows a file of the same name in the search
     * directory.
     */
    public static InputStream getResourceAsStream(String resName) {
        return getResourceAsStream(resName, LoadStrategy.BinaryFirst);
    }

    /**
     * A null URL gives null, and an IOException while opening is printed and gives null.
     */
    static InputStream getResourceAsStream(URL url) {
        InputStream inputStream = null;
        if (url != null) {
            try {
                inputStream = url.openConnection().getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return inputStream;
    }
    
    /**
     * ensureInit runs first so the search path and its flag are set before any file lookup; when
     * both sources fail, the class loader is asked once more before null is returned.
     */
    public static InputStream getResourceAsStream(String resName, LoadStrategy strategy) {

        ensureInit();

        InputStream inputStream = null;

        if (strategy == LoadStrategy.IndexFirst) {
            inputStream = getResourceAsStreamFromResourcePath(resName, searchResourcePath);
            if (inputStream == null) {
                // Load it from binary
                inputStream = getResourceAsStreamFromBinary(resName);
            }
        } else {
            // Load it from binary
            inputStream = getResourceAsStreamFromBinary(resName);
            if (inputStream == null) {
                // Load it from search resource path
                inputStream = getResourceAsStreamFromResourcePath(resName, searchResourcePath);
            }
        }

        if (inputStream == null) {
            inputStream = getResourceAsStream(resName, SearchResourceLoader.class.getClassLoader());
        }

        return inputStream;
    }
    
    
    /**
     * Reads only from the knowledge-common directory, never the classpath; any exception gives
     * null, and the load is bracketed by STimer push and pop with a label naming the resource.
     */
    public static InputStream getKnowledgeCommonResourceAsStream(String resName) {

        ensureInit();

        InputStream inputStream = null;

        try {
            STimer.push("LoadFromKnowledgeCommon [" + resName + "]");
            inputStream = getResourceAsStreamFromResourcePath(resName, knowledgeCommonResourcePath, isKnowledgeCommonResourceAvailable);
            STimer.pop();
        } catch (Exception e) {

        }

        return inputStream;
    }


    /**
     * Load the resource from the binary(jar file).
     *
     * @return the input stream for the specific resource.
     */
    private static InputStream getResourceAsStreamFromBinary(String resName) {
        // Any Throwable from the class loader becomes null so the caller can fall through to the
        // next source.
        InputStream inputStream = null;
        try {
            inputStream = getResourceAsStream(resName, SearchResourceLoader.class.getClassLoader());
        } catch (Throwable t) {
            inputStream = null;
        }

        return inputStream;
    }

    /**
     * Normalize the file directory path ended with a standard separator.
     */
    private static String normalizeDir(String dir) {

        // Example: "/data/res" becomes "/data/res/" on Unix; a path already ending in "/" or "\"
        // is returned as is, and null stays null.
        if (dir != null && !dir.endsWith("/") && !dir.endsWith("\\")) {
            return dir + File.separator;
        }

        return dir;
    }

    /**
     * Gated on the search directory flag whatever resourcePath is passed; the file is opened only
     * if it exists as a regular file, and any failure gives null.
     */
    private static InputStream getResourceAsStreamFromResourcePath(String resName, String resourcePath) {
        InputStream inputStream = null;
        if (isSearchResourceAvailable) {
            try {
                String filePath = resourcePath + resName;
                File file = new File(filePath);
                if (isFileExists(file)) {
                    inputStream = new FileInputStream(file);
                }
            } catch (Throwable t) {
                inputStream = null;
            }
        }

        return inputStream;
    }

    /**
     * Opens an existing regular file through its file URL; failures are printed and give null.
     */
    private static InputStream getResourceAsStreamFromResourcePath(String resName, String resourcePath, boolean isCurrentEnvAvailable) throws FileNotFoundException {
        InputStream inputStream = null;
        if (isCurrentEnvAvailable) {
            String filePath = resourcePath + resName;
            File file = new File(filePath);
            if(isFileExists(file)) {
	            try {
	            	inputStream = getResourceAsStream(file.toURI().toURL());
	            } catch (Throwable t) {
	            	t.printStackTrace();
	            }
            }
        }

        return inputStream;
    }
    

    /**
     * Load the resource from class loader
     */
    public static InputStream getResourceAsStream(String resName, ClassLoader classLoader) {

        // A null class loader gives null without a lookup.
        InputStream inputStream = null;
        if (classLoader != null) {
            inputStream = classLoader.getResourceAsStream(resName);
        }
        return inputStream;
    }

    /**
     * @return the searchResourcePath
     */
    public static String getSearchResourcePath() {
        return searchResourcePath;
    }
    
    /**
	 * @param searchResourcePath
	 *            the searchResourcePath to set
	 */
    public static void setSearchResourcePath(String searchResourcePath) {
        // Applies the path at once; set before the first load, it also becomes the path ensureInit
        // uses and the base for the default knowledge path, while a later call does not recompute
        // the knowledge path.
        initSearchResourcePath(searchResourcePath);
    }
}
