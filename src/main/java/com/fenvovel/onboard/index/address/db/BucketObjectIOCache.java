/*
 * Keeps objects in separate buckets keyed by long, each bucket an ObjectFileIOCache. Each bucket
 * holds up to ItemDefaultSize objects in memory and appends older batches to a file under this
 * cache's temp folder. The constructor clears and creates the folder. addItem creates buckets on
 * first use, getObjectList returns a bucket's objects in insertion order, and close deletes all
 * bucket files and the folder.
 */
package com.fenvovel.onboard.index.address.db;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Groups objects by a long key. Each key gets its own ObjectFileIOCache, which spills to its own
 * file inside a temp folder of this cache.
 */
public class BucketObjectIOCache {

    /**
     * Key: cache map key, value: cache list
     */
    protected HashMap<Long, ObjectFileIOCache> cache = new HashMap<Long, ObjectFileIOCache>();

    /**
     * A relative path, so it is resolved against the process working directory.
     */
    protected String TmpFolderName = null;

    /**
     * In-memory buffer size given to every bucket.
     */
    protected final int ItemDefaultSize = 200;

    /**
     * Shared by all instances; it supplies the per-cache number in the folder name.
     */
    private static final AtomicInteger CacheCount = new AtomicInteger();

    public BucketObjectIOCache() {
        // The folder is named after the current thread and numbered per cache, so two caches built
        // on the same thread, or on threads of the same name, never share it.
        TmpFolderName = "tmp/" + Thread.currentThread().getName() + "_" + CacheCount.getAndIncrement();
        // Removes leftovers from an earlier run that used the same folder name before the folder
        // is recreated.
        deleteDir(TmpFolderName);

        File folder = new File(TmpFolderName);
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    public void addItem(long nMapKey, Object obj) {
        ObjectFileIOCache c = cache.get(nMapKey);
        if (c == null) {
            // Example: key 999 in a cache whose folder is "tmp/main_0" spills to
            // "tmp/main_0/_999.tmp".
            c = new ObjectFileIOCache(getCacheTmpFileName(nMapKey), ItemDefaultSize);
            cache.put(nMapKey, c);
        }

        c.addItem(obj);
    }

    /**
     * Returns null for a key that never received an item, not an empty list; otherwise the
     * bucket's full contents, including any part read back from disk.
     */
    public ArrayList<Object> getObjectList(long nKey) {
        ObjectFileIOCache c = cache.get(nKey);
        if (c == null) {
            return null;
        }

        return c.getAllObjects();
    }

    /**
     * Closes every bucket before the folder is removed; afterwards no bucket remains, so
     * getObjectList returns null for every key.
     */
    public void close() {
        Set<Map.Entry<Long, ObjectFileIOCache>> s = cache.entrySet();
        for (Map.Entry<Long, ObjectFileIOCache> mp : s) {
            mp.getValue().close();
        }
        cache.clear();

        deleteDir(TmpFolderName);
    }

    protected String getCacheTmpFileName(long nMapKey) {
        return TmpFolderName + "/_" + nMapKey + ".tmp";
    }

    /**
     * Treats a missing folder as already deleted.
     */
    protected boolean deleteDir(String folderName) {
        File folder = new File(folderName);
        if (folder.exists()) {
            return deleteDir(folder);
        }
        return true;
    }

    /**
     * Deletes depth-first and stops at the first child that cannot be deleted, returning false and
     * leaving that directory in place.
     */
    protected boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    boolean success = deleteDir(new File(dir, children[i]));
                    if (!success) {
                        return false;
                    }
                }
            }
        }

        return dir.delete();
    }

    /**
     * Self-check: each bucket gets far more than 200 items, so all three spill to disk before
     * being read back and compared.
     */
    public static void main(String[] args) {
        BucketObjectIOCache cache = new BucketObjectIOCache();

        ArrayList<String> stu = new ArrayList<String>();
        int StuSize = 51904;
        long StuBucket = 999;
        for (int i = 0; i < StuSize; ++i) {
            String s = "Student" + i;
            stu.add(s);
            cache.addItem(StuBucket, s);
        }

        ArrayList<String> teach = new ArrayList<String>();
        int teachSize = 59103;
        long teachBucket = 9499;
        for (int i = 0; i < teachSize; ++i) {
            String s = "Teacher" + i;
            teach.add(s);
            cache.addItem(teachBucket, s);
        }

        ArrayList<String> waiter = new ArrayList<String>();
        int waierSize = 59105;
        long waierBucket = 1999;
        for (int i = 0; i < waierSize; ++i) {
            String s = "Waitor" + i;
            waiter.add(s);
            cache.addItem(waierBucket, s);
        }

        ArrayList<Object> myStu = cache.getObjectList(StuBucket);
        if (myStu.equals(stu)) {
            System.out.println("Case1 passed.");
        } else {
            System.out.println("Case1 failed.");
        }

        ArrayList<Object> myTeach = cache.getObjectList(teachBucket);
        if (myTeach.equals(teach)) {
            System.out.println("Case2 passed.");
        } else {
            System.out.println("Case2 failed.");
        }

        ArrayList<Object> myWaiters = cache.getObjectList(waierBucket);
        if (myWaiters.equals(waiter)) {
            System.out.println("Case3 passed.");
        } else {
            System.out.println("Case3 failed.");
        }
        cache.close();
    }
}
