/*
 * Finds a named resource, first through this class's class loader and then, as a fallback, as a
 * file in a directory on disk. The directory comes from setSearchResourcePath or from the
 * "search.resource" system property, which ensureInit reads lazily on the first
 * getResourceAsStream call. Static state is shared by all callers: the normalized directory path,
 * a flag saying whether it was found to be a directory, and an init flag.
 */
package org.apache.lucene.analysis.cn.smart.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * This class search resoure
 * 
 */
public class SearchResourceLoader {

	public static final String PROPERTY_SEARCH_RESOURCE = "search.resource";

	/**
	 * Set to true only when initSearchResourcePath finds the configured path to be an existing
	 * directory; while false, the file fallback returns null without touching the disk.
	 */
	private static boolean isSearchResourceAvailable = false;
	private static String searchResourcePath;

	/**
	 * Lets ensureInit do its work at most once; setSearchResourcePath does not set this flag.
	 */
	private static boolean initialized = false;

	private static void ensureInit() {
		if (initialized == false) {
			// A path already given through setSearchResourcePath takes precedence over the system
			// property.
			if (searchResourcePath == null) {
				searchResourcePath = System.getProperty(PROPERTY_SEARCH_RESOURCE);
			}
			initSearchResourcePath(searchResourcePath);
			initialized = true;
		}
	}

	static void initSearchResourcePath(String resourcePath) {
		searchResourcePath = resourcePath;
		if (searchResourcePath != null) {
			// if user specify paht;
			searchResourcePath = normalizeDir(searchResourcePath);

			// normalizeDir has added a trailing separator, e.g. "/data/dict" becomes
			// "/data/dict/", so that appending a resource name later forms a child path.
			File dir = new File(searchResourcePath);

			if (isDirectoryExists(dir)) {
				isSearchResourceAvailable = true;
			}
		} else {
			isSearchResourceAvailable = false;
		}

		System.out.println("searchResourcePath=[" + searchResourcePath
				+ "], isSearchResourceAvailable=["
				+ isSearchResourceAvailable + "]");
	}

	static boolean isDirectoryExists(File dir) {
		return dir != null && dir.exists() && dir.isDirectory();
	}

	static boolean isFileExists(File file) {
		return file != null && file.exists() && file.isFile();
	}

	public static InputStream getResourceAsStream(String name) {
		ensureInit();

		InputStream in = null;
		in = getResourceAsStream(name, SearchResourceLoader.class
				.getClassLoader());

		// The directory is consulted only when the class loader returned null, and any exception
		// from opening the file is swallowed, so callers see null for every kind of miss.
		if (in == null) {
			try {
				in = getResourceAsStreamFromResourcePath(name,
						searchResourcePath);
			} catch (Exception e) {
				// Ignore
			}
		}

		return in;
	}

	private static String normalizeDir(String path) {
		// A path ending in either slash is left as is, and null passes through unchanged.
		if (path != null && !path.endsWith("/") && !path.endsWith("\\")) {
			return path + File.separator;
		}
		return path;
	}

	private static InputStream getResourceAsStreamFromResourcePath(
			String name, String basePath) throws FileNotFoundException {
		InputStream in = null;

		if (isSearchResourceAvailable) {

			// basePath already ends with a separator, e.g. "/data/dict/" plus "a.dct" gives
			// "/data/dict/a.dct".
			String path = basePath + name;
			File file = new File(path);
			if (isFileExists(file)) {
				in = new FileInputStream(file);
			}

		}

		return in;
	}

	public static InputStream getResourceAsStream(String name,
			ClassLoader classLoader) {
		InputStream in = null;
		// A null class loader yields null instead of throwing, which sends the caller on to the
		// file fallback.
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
