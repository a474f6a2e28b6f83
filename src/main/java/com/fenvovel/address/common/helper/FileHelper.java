package com.fenvovel.address.common.helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File system helpers for the data preparation tools.
 */
public final class FileHelper {

    private FileHelper() {
    }

    /**
     * The files under the folder whose names end with the suffix (case-insensitive), sorted by
     * path; with recursive, the sub folders are searched too. A missing folder gives an empty list.
     */
    public static List<File> listFiles(String folder, String suffix, boolean recursive) {
        List<File> result = new ArrayList<File>();
        collect(new File(folder), suffix == null ? "" : suffix.toLowerCase(), recursive, result);
        return result;
    }

    private static void collect(File folder, String suffix, boolean recursive, List<File> result) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                if (recursive) {
                    collect(file, suffix, true, result);
                }
            } else if (file.getName().toLowerCase().endsWith(suffix)) {
                result.add(file);
            }
        }
    }
}
