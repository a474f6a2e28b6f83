/*
 * Records and reads index versions as .txt files in an index root, each named by its creation time
 * to the second. createVersionFile opens a new file through getVersionFile, writes the optional
 * timestamp and closes it. readVersion takes versions from the file names alone and never reads
 * their contents.
 */
package com.fenvovel.onboard.index.utils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public class Versions {
    private static final String EXTENSION = "txt";
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    public static void createVersionFile(File indexRoot) throws IOException {
        createVersionFile(indexRoot, null);
    }

    public static void createVersionFile(File indexRoot, String timestamp) throws IOException {
        PrintWriter out = getVersionFile(indexRoot);

        if(null != out) {
            //Write version
            if(StringUtils.isNotEmpty(timestamp)) {
                out.println(timestamp);
            }
            out.close();
        }
    }

    public static PrintWriter getVersionFile(File indexRoot) throws IOException {
        if (indexRoot != null) {
            // An existing root is reused; a missing one is created with its parents, and failing
            // to create it throws.
            if (!indexRoot.exists() && !indexRoot.mkdirs()) {
                throw new IOException("Failed to create new file : " + indexRoot.getPath());
            }

            String dateForIndex = dateFormat.format(new Date());
            // Two calls within the same second get the same name, and the later one overwrites the
            // earlier file.
            File versionFile = new File(indexRoot, dateForIndex + '.' + EXTENSION);
            return new PrintWriter(versionFile);
        }

        return null;
    }

    public static String readVersion(File indexRoot) {
        if(null == indexRoot) {
            return "";
        }

        Collection<File> listFiles = FileUtils.listFiles(indexRoot, new String[]{EXTENSION}, false);
        StringBuffer r = new StringBuffer();
        // The names of every .txt file directly in the root are joined with no separator, so two
        // marker files give both names run together.
        for (File f : listFiles) {
            r.append(FilenameUtils.removeExtension(f.getName()));
        }
        return r.toString();
    }

}
