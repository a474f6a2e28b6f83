/*
 * Splits the geohash blocks covering a circle around a center point into rings, ordered from the
 * center outward. The constructor validates its inputs and builds all tiers at once through
 * GeohashHelper; geohashList then holds every block in tier order. Each instance also keeps a tier
 * cursor, used as follows: call resetTier, then loop while hasUnsearchedTier, reading
 * getCurrentGeohashTier and calling advanceTier. This cursor is per-instance state, shared by
 * every caller of that instance.
 */
package com.fenvovel.onboard.search.wordsuggestion.util;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.utils.GeohashHelper;

import java.util.ArrayList;
import java.util.List;

public class TieredGeohash {

    public enum GeohashTier {
        TIER0, TIER1, TIER2, TIER3, UNKNOWN
    }

    /**
     * Holds the five tier labels in enum order. getTierGeohgshList returns this same list
     * instance, not a copy.
     */
    private static final List<GeohashTier> tierList = new ArrayList<>();

    static {
        tierList.add(GeohashTier.TIER0);
        tierList.add(GeohashTier.TIER1);
        tierList.add(GeohashTier.TIER2);
        tierList.add(GeohashTier.TIER3);
        tierList.add(GeohashTier.UNKNOWN);
    }

    public static List<GeohashTier> getTierGeohgshList() {
        return TieredGeohash.tierList;
    }

    private GeoPoint centerPoint;

    private double radius;
    private int geohashLength;

    /**
     * All tiers concatenated in order, with the center block first.
     */
    private List<String> geohashList = new ArrayList<>();

    /**
     * Holds three or four lists. Tiers 0 to 2 are always added, even when tier 2 is empty; tier 3
     * is added only when blocks remain.
     */
    private List<List<String>> tieredGeohashList = new ArrayList<>();
    /**
     * Index of the next tier to visit. It changes only through advanceTier and resetTier, and is
     * independent of the local index in getTier.
     */
    private int tierIndex = 0;
    public boolean hasUnsearchedTier() {
        return tierIndex < tieredGeohashList.size();
    }
    public void resetTier() {
        tierIndex = 0;
    }
    public void advanceTier() {
        tierIndex++;
    }
    public List<String> getCurrentGeohashTier() {
        // Returns null once the cursor has passed the last tier, which matches hasUnsearchedTier
        // returning false.
        return tierIndex < tieredGeohashList.size()
                ? tieredGeohashList.get(tierIndex)
                : null;
    }
    
    /**
     * Divides Geohashes into up to 4 tiers. Tier 0 contains only the Geohash of the center point.
     * Tier 1 contains all of the immediate neighbors to Tier 0. Tier 2 contains immediate neighbors to Tier 1,
     * also bound within the search radius. Tier 3 contains all remaining Geohash blocks within the search radius.
     */

    public TieredGeohash(GeoPoint centerPoint, double radius, int geohashLength) {

        // A null center, an invalid center, or a non-positive radius or length all fail here,
        // before any geohash is computed.
        if (null == centerPoint || !centerPoint.isValid() || radius <= 0 || geohashLength <= 0) {
            throw new IllegalArgumentException("Invalid arguments");
        }

        this.centerPoint = centerPoint;
        this.radius = radius;
        this.geohashLength = geohashLength;

        generateGeohashes();
    }

    public GeoPoint getCenter() {
        return this.centerPoint;
    }

    public double getRadius() {
        return this.radius;
    }

    public int getTierCount() {
        return this.tieredGeohashList.size();
    }

    public List<String> getGeohashTier(int index) {
        // Throws IndexOutOfBoundsException for an index outside the range 0 to getTierCount() - 1.
        return this.tieredGeohashList.get(index);
    }

    public List<String> getGeohashList() {
        return this.geohashList;
    }

    public GeohashTier getTier(String geohash) {
        int tierIndex = 0;

        // Scans tiers from the center outward and takes the first one that contains the geohash; a
        // block found in no tier maps to UNKNOWN.
        while (tierIndex < tieredGeohashList.size() && !tieredGeohashList.get(tierIndex).contains(geohash)) {
            tierIndex++;
        }
        if (tierIndex == tieredGeohashList.size()) {
            return GeohashTier.UNKNOWN;
        }

        switch (tierIndex) {
            case 0:
                return GeohashTier.TIER0;
            case 1:
                return GeohashTier.TIER1;
            case 2:
                return GeohashTier.TIER2;
            case 3:
                return GeohashTier.TIER3;
            default:
                return GeohashTier.UNKNOWN;
        }
    }

    @Override
    public String toString() {
        StringBuilder sbRet = new StringBuilder();
        // Writes one line per tier in the form count=[blocks], for example "1=[abc]" for tier 0.
        for (int index = 0; index < tieredGeohashList.size(); index++) {
            if (index != 0) {
                sbRet.append("\n");
            }
            sbRet.append(tieredGeohashList.get(index).size());
            sbRet.append("=");
            sbRet.append(tieredGeohashList.get(index));
        }

        return sbRet.toString();
    }

    private void generateGeohashes() {
        List<String> allGeohashes4Radius =
                GeohashHelper.getGeohashBlocksByRadius(centerPoint.getLat(), centerPoint.getLon(), radius,
                                                       geohashLength);
        String centerGeohash =
                GeohashHelper.getGeohash(centerPoint.getLat(), centerPoint.getLon(), geohashLength);

        List<String> tempTier = new ArrayList<>();
        // Tier 0 is the single block that contains the center point.
        tempTier.add(centerGeohash);
        this.tieredGeohashList.add(tempTier);
        this.geohashList.addAll(tempTier);
        // the center geohash is already in tier 0, so remove it from the remaining blocks
        allGeohashes4Radius.remove(centerGeohash);

        // Tier 1 takes every adjacent block of the center as returned, without checking the
        // radius. Those blocks are then removed from the remaining set.
        List<String> centerNeighbors =
                GeohashHelper.getAdjacentGeohashesOnly(centerPoint.getLat(), centerPoint.getLon(), geohashLength);
        tempTier = new ArrayList<>(centerNeighbors); // copy 'centerNeighbors' to 'tempTier'
        this.tieredGeohashList.add(tempTier);
        this.geohashList.addAll(tempTier);
        for (String geohashBlock : centerNeighbors) {
            allGeohashes4Radius.remove(geohashBlock);
        }

        List<String> tempNeighbors = new ArrayList<>();
        // Tier 2 keeps only neighbours of tier-1 blocks that are still in the remaining set, which
        // limits it to the radius. Removing each block as it is taken stops a block shared by two
        // tier-1 neighbours from being added twice.
        for (String neighbor : centerNeighbors) {
            List<String> aNeighbors = GeohashHelper.getAdjacentGeohashesOnly(neighbor, geohashLength);
            for (String geohashBlock : aNeighbors) {
                if (allGeohashes4Radius.contains(geohashBlock)) {
                    tempNeighbors.add(geohashBlock);
                    allGeohashes4Radius.remove(geohashBlock);
                }
            }
        }

        this.tieredGeohashList.add(tempNeighbors);
        this.geohashList.addAll(tempNeighbors);

        // Whatever is left inside the radius forms tier 3. When nothing is left, no fourth list is
        // added and getTierCount returns 3.
        if (!allGeohashes4Radius.isEmpty()) {
            tempTier = new ArrayList<>(allGeohashes4Radius); // copy 'allGeohashes4Radius' to 'tempTier'
            this.tieredGeohashList.add(tempTier);
            this.geohashList.addAll(tempTier);
        }
    }
}
