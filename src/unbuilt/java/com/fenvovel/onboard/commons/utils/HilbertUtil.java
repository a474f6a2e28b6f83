/*
 * Computes a Hilbert curve key for a location by finding its quad-tree cell at a depth matched to
 * a geohash length, then folding the cell's quadrant letters into a long, two bits per level,
 * steered by rotation tables. The quad tree has 20 levels, so the key uses at most 40 bits.
 */
package com.fenvovel.onboard.commons.utils;

import com.spatial4j.core.shape.impl.PointImpl;

import org.apache.lucene.spatial.prefix.tree.QuadPrefixTree;

public class HilbertUtil {
    public static final QuadPrefixTree quadGrid = new QuadPrefixTree(GeohashHelper.spatialContext, 20);
    static final int hilbertIndexTable[][] = { { 0, 3, 1, 2 }, { 2, 1, 3, 0 }, { 0, 1, 3, 2 }, { 2, 3, 1, 0 } };
    static final int hilbertRotationTable[][] = { { 2, 0, 0, 3 }, { 3, 1, 1, 2 }, { 0, 2, 2, 1 }, { 1, 3, 3, 0 } };

    public static long getHilbertKey(double lat, double lon, int geohashLen) {
        return getHilbertKey(quadGrid.getCell(new PointImpl(lon, lat, GeohashHelper.spatialContext), calcQuadLength(geohashLen))
                .getTokenString());
    }

    private static long getHilbertKey(String quad) {
        int level = quad.length();
        long hilbertKey = 0;
        quad = quad.toUpperCase();
        int rotation = 0;

        // Each letter from A to D is mapped through the current rotation to a two-bit position,
        // and the rotation for the next level follows from it.
        for (int i = 0; i < level - 1; i++) {
            int value = quad.charAt(i) - 'A';
            hilbertKey = (hilbertKey << 2) + hilbertIndexTable[rotation][value];
            rotation = hilbertRotationTable[rotation][hilbertIndexTable[rotation][value]];
        }
        int value = quad.charAt(quad.length() - 1) - 'A';
        return (hilbertKey << 2) + hilbertIndexTable[rotation][value];
    }

    /**
     * Two geohash characters hold ten bits, five per axis, which match five quad levels, so odd
     * lengths round up: 5 or 6 gives 15, and 7 or 8 gives 20, the grid's depth.
     */
    private static int calcQuadLength(int geohashLen) {
        int quadLen = 0;
        if (0 == geohashLen % 2) {
            quadLen = geohashLen / 2 * 5;
        } else {
            quadLen = (geohashLen + 1) / 2 * 5;
        }
        return quadLen;
    }
}
