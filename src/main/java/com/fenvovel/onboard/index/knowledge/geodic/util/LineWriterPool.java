/*
 * Keeps one LineWriter open per geohash, each over a file named by that geohash inside one
 * directory, so that no more than a fixed number are open at once. getWriter opens writers on
 * demand through ensureWriterIsOpen. When the pool is full, ensureWriterIsOpen closes the geohash
 * chosen by getRemoveGeohash, and a later request for it reopens its file in append mode so
 * earlier lines are kept. geohashSet and writerMap track the same open writers; release closes
 * every writer held in writerMap.
 */
package com.fenvovel.onboard.index.knowledge.geodic.util;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class LineWriterPool {

    /**
     * This is both the default and the lower bound for the open-writer limit: the constructors
     * taking maxSize raise any smaller value to 50.
     */
    private static final int MAX_SIZE = 50;

    private Set<String> geohashSet;

    private Map<String, LineWriter> writerMap;

    private File dirFile;

    private int maxWriterCount;

    public LineWriterPool(String dirname) {
        this(dirname, MAX_SIZE);
    }

    public LineWriterPool(String dirname, int maxSize) {
        // Example: a maxSize of 20 gives 50, and a maxSize of 80 gives 80.
        this.maxWriterCount = (maxSize > MAX_SIZE) ? maxSize : MAX_SIZE;
        this.geohashSet = new HashSet<String>(maxWriterCount);
        this.writerMap = new HashMap<String, LineWriter>();
        this.dirFile = new File(dirname);
        if (!this.dirFile.exists()) {
            this.dirFile.mkdirs();
        }
    }

    public LineWriterPool(File dirFile) {
        this(dirFile, MAX_SIZE);
    }

    /**
     * Unlike the String constructor, this one does not create the directory.
     */
    public LineWriterPool(File dirFile, int maxSize) {
        this.maxWriterCount = (maxSize > MAX_SIZE) ? maxSize : MAX_SIZE;
        this.geohashSet = new HashSet<String>(maxWriterCount);
        this.writerMap = new HashMap<String, LineWriter>();
        this.dirFile = dirFile;
    }

    public LineWriter getWriter(String geohash) {
        ensureWriterIsOpen(geohash);
        return this.writerMap.get(geohash);
    }

    public void release() {
        Set<String> keySet = writerMap.keySet();
        for (String key : keySet) {
            LineWriter writer = writerMap.get(key);
            writer.close();
        }
        writerMap.clear();
    }

    // picks the open geohash that is lexically farthest from the given one
    private String getRemoveGeohash(String geohash) {
        int poi = 0;
        String removeGeohash = "";

        Iterator<String> iter = geohashSet.iterator();
        while (iter.hasNext()) {
            String curGeohash = iter.next();
            int curPoi = curGeohash.compareTo(geohash);
            if (Math.abs(curPoi) > poi) {
                poi = Math.abs(curPoi);
                removeGeohash = curGeohash;
            }
        }

        return removeGeohash;
    }

    private void addWriter(String geohash) {
        String filename = dirFile + File.separator + geohash;
        File file = new File(filename);
        Object writer = null;
        // An existing file is appended to, so a writer that was evicted and reopened continues
        // after its earlier lines; a file left from an earlier run is appended to as well.
        if (file.exists()) {
            writer = new LineWriter(filename, true);
        } else {
            writer = new LineWriter(filename);
        }
        this.geohashSet.add(geohash);
        writerMap.put(geohash, (LineWriter) writer);
    }

    private void ensureWriterIsOpen(String geohash) {
        if (geohashSet.contains(geohash)) {
            return;
        }

        // Eviction happens only when the geohash is new and the pool is full, so the open count
        // never exceeds maxWriterCount.
        if (geohashSet.size() >= maxWriterCount) {
            String removeGeohash = getRemoveGeohash(geohash);
            LineWriter writer = writerMap.get(removeGeohash);
            writer.close();
            writerMap.remove(removeGeohash);
            geohashSet.remove(removeGeohash);
        }

        addWriter(geohash);
    }

}
