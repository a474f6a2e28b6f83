package com.fenvovel.onboard.index.address.db;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Groups items by key, with one temporary file per key in a folder named after the current thread
 * and numbered per cache.
 */
public class BucketObjectIOCache
{
	protected HashMap<Long, ObjectFileIOCache> cache = new HashMap<Long, ObjectFileIOCache>();
	protected String TmpFolderName = null;
	protected final int ItemDefaultSize = 200;
	private static final AtomicInteger CacheCount = new AtomicInteger();
	
	public BucketObjectIOCache() 
	{
		// The number keeps two caches of one thread, or of threads with the same name, in separate
		// folders. Leftovers of an earlier run with the same name are deleted first.
		TmpFolderName = "tmp/" + Thread.currentThread().getName() + "_" + CacheCount.getAndIncrement();
		deleteDir(TmpFolderName);
		File f = new File(TmpFolderName);
		if(!f.exists())
			f.mkdirs(); 
	}
	
	public void addItem(long key, Object item) {
		ObjectFileIOCache itemCache = cache.get(key);
		
		if(itemCache == null) {
			// The file for a key is created on its first item.
			itemCache = new ObjectFileIOCache(getCacheTmpFileName(key), ItemDefaultSize);
			cache.put(key, itemCache);
		}

		itemCache.addItem(item);
	}
	public ArrayList<Object> getObjectList(long key) {
		ObjectFileIOCache itemCache = cache.get(key);
		// An unknown key gives null; AbstractIndexCreator asks only for keys it has added.
		if(itemCache == null)
			return null;
		return itemCache.getAllObjects();
	}
	/**
	 * Deletes the whole folder, so lists must be fetched before calling this.
	 */
	void close() {
		for(Map.Entry<Long, ObjectFileIOCache> itemEntry: cache.entrySet()) {
			itemEntry.getValue().close();
		}
		cache.clear();
		deleteDir(TmpFolderName);
	}

	protected String getCacheTmpFileName(long key) {
		return TmpFolderName + "/" + "_" + key + ".tmp";
	}
	
    // Deletes all files and subdirectories under path.
    // Returns true if all deletions were successful.
    // If a deletion fails, the method stops attempting to delete and returns false.
    protected boolean deleteDir(String path) {
        File file = new File(path);
        if(file.exists())
        	return deleteDir(file);
        return true;
    }
    
    // Deletes all files and subdirectories under dir.
    // Returns true if all deletions were successful.
    // If a deletion fails, the method stops attempting to delete and returns false.
    protected boolean deleteDir(File dir) {
    	if (dir.isDirectory()) {
    		String[] children = dir.list();
    		for (int i = 0; i < children.length; i++) {
    			boolean success = deleteDir(new File(dir, children[i]));
    			if (!success) {
    				return false;
    			}
    		}
    	}

    	// The directory is now empty so delete it
    	return dir.delete();
    }
	

	/**
	 * Self-check that each key returns its items in insertion order, using counts far above
	 * ItemDefaultSize.
	 */
	public static void main(String[] args) {
		BucketObjectIOCache itemCache = new BucketObjectIOCache();
		ArrayList<Object> list1 = new ArrayList<Object>();
		int count1 =51904 ;
		long key1 = 999;
		for(int i =0; i < count1; ++i) {
			String ss = "Student" + i;
			list1.add(ss);
			itemCache.addItem(key1, ss);
		}
		ArrayList<Object> list2 = new ArrayList<Object>();
		int count2 = 59103;
		long key2 = 9499;
		for(int i =0; i < count2; ++i) {
			String ss = "Teacher" + i;
			list2.add(ss);
			itemCache.addItem(key2, ss);
		}
		
		ArrayList<Object> list3 = new ArrayList<Object>();
		int count3 = 59105;
		long key3 = 1999;
		for(int i =0; i < count3; ++i) {
			String ss = "Waitor" + i;
			list3.add(ss);
			itemCache.addItem(key3, ss);
		}

		if( itemCache.getObjectList(key1).equals(list1))
			System.out.println("Case1 passed.");
		else
			System.out.println("Case1 failed.");
		
		if( itemCache.getObjectList(key2).equals(list2))
			System.out.println("Case2 passed.");
		else
			System.out.println("Case2 failed.");
		
		if( itemCache.getObjectList(key3).equals(list3))
			System.out.println("Case3 passed.");
		else
			System.out.println("Case3 failed.");

		itemCache.close();
	}
}
