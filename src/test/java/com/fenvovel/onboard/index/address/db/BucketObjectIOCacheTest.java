package com.fenvovel.onboard.index.address.db;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

/**
 * A cache built while another one on the same thread still holds buckets spilled to its files.
 */
public class BucketObjectIOCacheTest {

    @Test
    public void aSecondCacheOnTheSameThreadKeepsTheFirstOnesFiles() {
        BucketObjectIOCache first = new BucketObjectIOCache();
        ArrayList<Object> added = new ArrayList<Object>();
        // more than the 200 kept in memory, so the bucket goes to its file
        for (int i = 0; i < 250; i++) {
            added.add("door" + i);
            first.addItem(7, "door" + i);
        }
        BucketObjectIOCache second = new BucketObjectIOCache();
        try {
            assertEquals(added, first.getObjectList(7));
        } finally {
            second.close();
            first.close();
        }
    }
}
