/*
 * Holds one candidate door found for a query door, together with a distance and a similarity score
 * that the constructor computes at once through calculateScore. compareTo uses the score, distance
 * and source to sort candidates so the best match comes first. A point-address candidate that is
 * not an exact hit is ranked lower. Latitude and longitude offsets are not computed here; callers
 * attach them afterwards through setLatLon.
 */
package com.fenvovel.address.common.door;

import com.fenvovel.address.common.datatype.address.Door;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.spell.LevensteinDistance;

public class DoorMatchResult implements Comparable<DoorMatchResult> {

    private Door foundDoor;
    private Door queryDoor;
    private String latOffset;
    private String lonOffset;
    private IndexDoorUnit.Source source = IndexDoorUnit.Source.DOOR_RANGE;
    private int distance;
    private float score = -1.0f;
    /**
     * Shared by all instances; Lucene's LevensteinDistance.getDistance returns a similarity in
     * which identical strings give 1 and more edits give values closer to 0.
     */
    private static LevensteinDistance sd = new LevensteinDistance();

    public DoorMatchResult(Door query, Door found, IndexDoorUnit.Source src) {
        this.foundDoor = found;
        this.queryDoor = query;
        this.source = src;
        // This step sets distance and score; source keeps the value passed in.
        calculateScore(query, found);
    }

    /**
     * Orders by score first (a higher score comes first); a POINT_ADDRESS match with a
     * non-zero distance has its score lowered to 80% for this comparison.
     * With equal scores a smaller integer distance comes later, and with equal distances
     * the source ordinal decides.
     */
    @Override
    public int compareTo(DoorMatchResult that) {
        float thisFactor = this.score;
        float thatFactor = that.score;
        if (this.source == IndexDoorUnit.Source.POINT_ADDRESS && this.distance > 0) {
            // Example: a score of 0.9 with distance 2 is compared as 0.72, so an exact point hit
            // with a score of 0.8 ranks above it.
            thisFactor = (float) (thisFactor * 0.80);
        }

        if (that.source == IndexDoorUnit.Source.POINT_ADDRESS && that.distance > 0) {
            thatFactor = (float) (thatFactor * 0.80);
        }

        if (Float.compare(thisFactor, thatFactor) == 0) {
            if (this.distance == that.distance) {
                if (this.distance == 0) {
                    // With a zero distance the higher ordinal wins, so POINT_ADDRESS (ordinal 2)
                    // sorts before DOOR_RANGE (ordinal 1); with a non-zero distance the order is
                    // reversed.
                    return that.source.ordinal() - this.source.ordinal();
                } else {
                    return this.source.ordinal() - that.source
                            .ordinal(); // precise vs range interpolate
                }
            } else {
                // Example: this.distance 3 and that.distance 1 give -2, so this sorts first.
                return that.distance - this.distance;
            }
        } else if (thisFactor < thatFactor) {
            return 1;
        } else if (thisFactor > thatFactor) {
            return -1;
        } else {
            return 0;
        }
    }

    public void setLatLon(String latOffset, String lonOffset) {
        this.latOffset = latOffset;
        this.lonOffset = lonOffset;
    }

    public Door getFoundDoor() {
        return foundDoor;
    }

    public int getDistance() {
        return distance;
    }

    public Door getQueryDoor() {
        return queryDoor;
    }

    public String getLonOffset() {
        return lonOffset;
    }

    public String getLatOffset() {
        return latOffset;
    }

    public IndexDoorUnit.Source getSource() {
        return source;
    }

    public float getScore() {
        return score;
    }

    public float calculateScore(Door query, Door found) {
        // A case-insensitive match on the whole original name short-circuits every other rule.
        if (query.getOriginalName().equalsIgnoreCase(found.getOriginalName())) {
            distance = 0;
            score = 1; // setting to 1 means that they are exactly equal
        } else if (StringUtils.isEmpty(query.getBody()) ||
                StringUtils.isEmpty(found.getBody())) {
            // Either body empty: nothing can be compared numerically, so the match gets score 0
            // and the largest distance.
            distance = Integer.MAX_VALUE;
            score = 0;
        } else if (StringUtils.isNotEmpty(query.getBody()) && StringUtils
                .isNumeric(query.getBody()) &&
                StringUtils.isNotEmpty(found.getBody()) && StringUtils
                .isNumeric(found.getBody())) {
            // Both bodies numeric: the score drops by 0.001 per unit of difference. Example: query
            // 100 and found 104 give distance 4 and interDistance 0.996. A difference above 1000
            // makes interDistance negative.
            distance = Math.abs(Integer.valueOf(found.getBody()) - Integer.valueOf(query.getBody()));
            float interDistance = 1 - 0.001f * distance;
            if (found.equals(query)) {
                score = interDistance;
            } else {
                // Formats are lowercased before comparison, so "#b" and "#B" count as identical
                // and the factor is 1.
                String foundFormat = IndexDoorUnit.generateDoorFormat(found).toLowerCase();
                String queryFormat = IndexDoorUnit.generateDoorFormat(query).toLowerCase();
                score = interDistance * sd.getDistance(foundFormat, queryFormat);
            }
        } else {
            String foundFormat = IndexDoorUnit.generateDoorFormat(found);
            String queryFormat = IndexDoorUnit.generateDoorFormat(query);

            // Non-numeric bodies are only scored by format similarity when the bodies are equal;
            // otherwise the score is fixed at 0.1. In this branch the formats keep their case.
            if (query.getBody().equals(found.getBody())) {
                distance = 0;
                score = sd.getDistance(foundFormat, queryFormat);
            } else {
                distance = 1073741823;
                score = 0.1F * 1;
            }
        }
        return score;
    }
}
