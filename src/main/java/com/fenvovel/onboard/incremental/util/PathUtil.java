/*
 * Supplies file filters used when listing index and data directories, plus a helper that makes
 * path separators uniform. Most filters require a file's absolute path to equal its canonical
 * path, which turns away symbolic links and any path that resolves elsewhere. An IOException while
 * resolving makes a filter reject the file instead of failing the listing.
 */
package com.fenvovel.onboard.incremental.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class PathUtil {

    public static final String TMP_EXT = ".tmp";

    /**
     * Accepts non-directories whose absolute and canonical paths match.
     */
    public static FileFilter fileFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            try {
                return !pathname.isDirectory() && pathname.getAbsolutePath()
                        .equals(pathname.getCanonicalPath());
            } catch (IOException e) {
                return false;
            }
        }
    };

    public static FileFilter dirFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            try {
                return pathname.isDirectory() && pathname.getAbsolutePath()
                        .equals(pathname.getCanonicalPath());
            } catch (IOException e) {
                return false;
            }
        }
    };

    /**
     * The ".tmp" text can be anywhere in the name, so "v2.tmp.old" passes as well as "v2.tmp".
     */
    public static FileFilter tmpDirFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {

            try {
                return pathname.isDirectory() && pathname.getAbsolutePath()
                        .equals(pathname.getCanonicalPath()) && pathname.getName()
                        .contains(TMP_EXT);
            } catch (IOException e) {
                return false;
            }
        }
    };

    /**
     * Real directories other than one named "meta" in any case.
     */
    public static FileFilter indexVersionFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            try {
                return pathname.isDirectory() && !StringUtils.equalsIgnoreCase(pathname.getName(), "meta")
                        && pathname.getAbsolutePath()
                        .equals(pathname.getCanonicalPath());
            } catch (IOException e) {
                return false;
            }
        }
    };

    public static FileFilter countryFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            try {
                // No canonical check here, so directories reached through symbolic links are
                // accepted; only "admin" in any case is skipped.
                return pathname.isDirectory() && !StringUtils.equalsIgnoreCase(pathname.getName(), "admin");
            } catch (Exception e) {
                return false;
            }
        }
    };

    public static FileFilter indexFileFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            // && binds tighter than ||, so every directory passes, while files pass only if their
            // name starts with "_".
            return pathname.isFile() && pathname.getName().startsWith("_") || pathname.isDirectory();
        }
    };

    // Accepts real directories under "street" whose name is not the space's primary full name
    public static FileFilter symlinkFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            try {
                if(pathname.isDirectory() && pathname.getAbsolutePath().equals(pathname.getCanonicalPath())
                        && "street".equals(pathname.getParentFile().getName()))
                {
                    // For a path like X/street/Y, X is taken as the space code and Y as the street
                    // name for the lookup.
                    String spaceCode = pathname.getParentFile().getParentFile().getName();
                    String streetName = pathname.getName();
                    // Compares only the first full name of the space found, ignoring case.
                    if(streetName.equalsIgnoreCase(SpaceInfoUtil.getInstance()
                            .getSpaceInfoWithSpaceCode(spaceCode, streetName).getFullNames().get(0)))
                    {
                        return false;
                    }
                    return true;
                }
                else
                {
                    return false;
                }
            } catch (IOException e) {
                return false;
            }
        }
    };

    public static String covertFileSeparator(String path){
        if(path != null){
            // Both slash kinds become the platform separator, so "a/b\c" turns into "a/b/c" on
            // Unix; null is returned unchanged.
            path = path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
        }
        return path;
    }
}
