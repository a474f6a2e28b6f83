/*
 * Holds a match score for an address or one of its parts. The score is either set directly or
 * worked out on demand from child scores keyed by AddressAttribute. A negative total means not yet
 * computed, so getFloatScore runs calculateScore, which asks each child for its own score and so
 * evaluates a tree of Score objects from the leaves up. The weighted mean of the children is
 * multiplied by the reduce and increase factor products, rounded to five decimals and capped at 1.
 * The result stays cached until reCalculateScore or setFloatScore replaces it.
 */
package com.fenvovel.onboard.search.address.score;

import com.fenvovel.address.common.datatype.AddressAttribute;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;

public class Score {

    public enum FactorAttribute {
        L5_MATCH, L6_MATCH, UNKNOWN, NEARBY_CITY, FUZZY_ADMIN, FUZZY_DOOR, FUZZY_UNIT_NAME, CONTINUOUS_STREET, NULL_MATCH
    }

    /**
     * Sentinel for "not computed": getFloatScore recomputes whenever the total is below zero, and
     * calculateScore treats any total above this value as already final.
     */
    private static float noScore = -1;
    /**
     * Shared instance with total -1 and no children; calculating it leaves the total at -1 because
     * its child map is empty.
     */
    public static Score invalidScore = new Score(noScore);

    private float totalScore = noScore;
    private Factor reduceFactor = null;
    private Factor increaseFactor = null;
    /**
     * Child scores, one per attribute; a second addItemScore for the same attribute replaces the
     * first.
     */
    private Map<AddressAttribute, Score> scoreMap = new HashMap<>();

    /**
     * Multiplier built from named parts, each FactorAttribute holding at most one value.
     */
    public static class Factor {
        private Map<FactorAttribute, Float> map = new HashMap<FactorAttribute, Float>();

        /**
         * A later call with the same attribute overwrites the earlier value instead of multiplying
         * into it.
         */
        public void addFactor(FactorAttribute attr, final float factorV) {
            map.put(attr, factorV);
        }

        public Map<FactorAttribute, Float> getFactorMap() {
            return map;
        }

        @Override
        public String toString() {
            return map.entrySet().toString();
        }

        /**
         * Multiplies all stored values, starting from 1, so an empty factor is neutral; for
         * example parts 0.9 and 0.8 give 0.72.
         */
        public float getValue() {
            float ret = 1.0f;
            for (Float f : map.values()) {
                ret = ret * f;
            }
            return ret;
        }
    }

    public Score(float totalScore) {
        this.totalScore = totalScore;
    }

    public Score() { }

    /**
     * Computes lazily only when the total is negative, so a score set through the constructor or
     * setFloatScore is returned unchanged.
     */
    public float getFloatScore() {
        if (this.totalScore < 0) {
            this.calculateScore();
        }
        return this.totalScore;
    }

    /**
     * Only this node is reset; children keep their cached totals, because calculateScore reads
     * them through getFloatScore.
     */
    public void reCalculateScore() {
        this.totalScore = noScore;
        this.calculateScore();
    }

    public void setFloatScore(float score) {
        this.totalScore = score;
    }

    /**
     * Returns this so calls can be chained; the computed value is stored in totalScore rather than
     * returned.
     */
    public Score calculateScore() {
        if (totalScore > noScore) {
            return this;
        }

        // With no children the total stays as it was, so a default-constructed score remains at
        // -1.
        if (MapUtils.isEmpty(scoreMap)) {
            return this;
        }

        double sum = 0.0;
        float weightSum = 0f;
        Map<AddressAttribute, Float> weightMap = Weight.getWeightMap(scoreMap.keySet());

        for (Map.Entry<AddressAttribute, Score> entry : scoreMap.entrySet()) {
            Float weight = weightMap.get(entry.getKey());
            // Attributes without a weight count toward neither the sum nor the weight total.
            if (weight == null) {
                continue;
            }
            sum += (double) entry.getValue().getFloatScore() * weight;
            weightSum += weight;
        }

        // When no child has a weight, the result is 0 rather than the -1 sentinel.
        if (weightSum == 0) {
            this.totalScore = 0.0f;
        } else {
            float reduceFactor = 1.0f;
            float increaseFactor = 1.0f;
            if (this.reduceFactor != null) {
                reduceFactor = this.reduceFactor.getValue();
            }
            if (this.increaseFactor != null) {
                increaseFactor = this.increaseFactor.getValue();
            }
            // Example: children 0.8 with weight 2 and 0.5 with weight 1 give a mean of 2.1 / 3 =
            // 0.7; a reduce factor of 0.9 makes 0.63, and an increase factor of 1.2 makes 0.756,
            // rounded to five decimals.
            this.totalScore = Math.round((sum / weightSum) * reduceFactor * increaseFactor * 100000.0) / 100000.0f;
            // Increase factors can push the product past 1, so the result is clamped.
            if (this.totalScore > 1.0f) {
                this.totalScore = 1.0f;
            }
        }

        return this;
    }

    public Collection<Score> getAllScoreItem() {
        return scoreMap.values();
    }

    /**
     * Returns the live map. Edits made through it, like addItemScore, do not reset a total already
     * computed; call reCalculateScore afterwards.
     */
    public Map<AddressAttribute, Score> getScoreMap() {
        return scoreMap;
    }

    public void addItemScore(AddressAttribute addressAttr, Score score) {
        if (scoreMap == null) {
            scoreMap = new HashMap<>();
        }
        scoreMap.put(addressAttr, score);
    }

    public Score getItemScore(AddressAttribute addressAttr) {
        if (scoreMap == null) {
            return null;
        }
        return scoreMap.get(addressAttr);
    }

    public float getIncreaseFactorValue() {
        if (increaseFactor == null) {
            return 1.0f;
        }
        return increaseFactor.getValue();

    }

    public void addIncreaseFactor(FactorAttribute attr, float factor) {
        if (this.increaseFactor == null) {
            this.increaseFactor = new Factor();
        }
        this.increaseFactor.addFactor(attr, factor);
    }

    public float getReduceFactorValue() {
        if (reduceFactor == null) {
            return 1.0f;
        }
        return reduceFactor.getValue();

    }

    /**
     * A factor of exactly 1 is neutral, so instead of being stored it removes any earlier entry
     * for that attribute.
     */
    public void addReduceFactor(FactorAttribute attr, float factor) {
        if (Float.compare(factor, 1) == 0) {
            if (this.reduceFactor != null) {
                this.reduceFactor.getFactorMap().remove(attr);
            }
            return;
        }
        if (this.reduceFactor == null) {
            this.reduceFactor = new Factor();
        }
        this.reduceFactor.addFactor(attr, factor);
    }

    public Factor getReduceFactor() {
        return (reduceFactor);
    }

    public Factor getIncreaseFactor() {
        return (increaseFactor);
    }

    /**
     * Looser than equality: any score of 0.99 or more counts as exact here.
     */
    public static boolean isExactScore(float score) {
        return (score >= 0.99);
    }

    @Override
    public String toString() {
        return String.valueOf(this.totalScore);
    }

    @Override
    public boolean equals(Object obj) {
        // Two scores are equal when their totals, their factor products and the per-attribute
        // child scores all match. Calling getFloatScore on the children may compute them as a side
        // effect.
        if (!(obj instanceof Score)) {
            return false;
        }
        Score theScore = (Score) obj;

        if (Float.compare(this.totalScore, theScore.totalScore) != 0) {
            return false;
        }
        if (MapUtils.isNotEmpty(scoreMap) != MapUtils.isNotEmpty(theScore.scoreMap)) {
            return false;
        }

        // Only the products are compared, so different factor entries with the same product count
        // as equal.
        if (Float.compare(getReduceFactorValue(), theScore.getReduceFactorValue()) != 0
                || Float.compare(getIncreaseFactorValue(), theScore.getIncreaseFactorValue()) != 0) {
            return false;
        }

        if (MapUtils.isNotEmpty(scoreMap)) {
            if (scoreMap.size() != theScore.scoreMap.size()) {
                return false;
            }

            for (Map.Entry<AddressAttribute, Score> entry : scoreMap.entrySet()) {
                Score score = theScore.getItemScore(entry.getKey());
                if (score == null) {
                    return false;
                }
                if (Float.compare(entry.getValue().getFloatScore(), score.getFloatScore()) != 0) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Summing the per-entry hashes makes the result independent of map order. Factors are left
     * out, which still keeps equal scores hashing alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        int mapHash = 0;
        if (MapUtils.isNotEmpty(scoreMap)) {
            for (Map.Entry<AddressAttribute, Score> entry : scoreMap.entrySet()) {
                int keyHash = (entry.getKey() == null) ? 0 : entry.getKey().hashCode();
                mapHash += keyHash ^ Float.floatToIntBits(entry.getValue().getFloatScore());
            }
        }
        result = prime * result + mapHash;
        result = prime * result + Float.floatToIntBits(totalScore);
        return result;
    }

}
