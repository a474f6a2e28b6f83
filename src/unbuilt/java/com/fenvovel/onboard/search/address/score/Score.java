/*
 * Holds a score that is either a fixed value or a weighted average of child scores keyed by
 * address attribute, computed lazily and cached in totalScore. Callers add child scores with
 * addItemScore and optional multipliers through addReduceFactor and addIncreaseFactor, then read
 * the result with getFloatScore or calculateScore. A negative total marks a score not yet
 * computed, and each child is computed on demand while the parent averages them. Factor multiplies
 * its entries into one value, and the two factors scale the average before it is rounded and
 * capped at 1.
 */
package com.fenvovel.onboard.search.address.score;

import com.fenvovel.address.common.datatype.AddressAttribute;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;

public class Score {
    /**
     * Sentinel total meaning not yet calculated; calculateScore only does work when the total is
     * not above it, and getFloatScore triggers a calculation for any negative total.
     */
    private static float noScore = -1.0f;

    /**
     * Shared instance with the sentinel total and no children, so calculateScore leaves it
     * unchanged and getFloatScore keeps returning -1.
     */
    public static Score invalidScore = new Score(noScore);

    private float totalScore = noScore;

    /**
     * Null until the first non-neutral reduce factor is added; a null factor counts as 1 in every
     * calculation.
     */
    private Factor reduceFactor = null;

    private Factor increaseFactor = null;

    /**
     * Child scores per attribute; null until addItemScore is first called, so a Score without
     * children acts as a fixed value.
     */
    private Map<AddressAttribute, Score> scoreMap;

    public Score(float score) {
        this.totalScore = score;
    }

    public Score() {
    }

    /**
     * A Score built with a non-negative value returns it directly; a childless score with no value
     * stays at -1, since calculateScore cannot fill it.
     */
    public float getFloatScore() {
        // not yet calculated
        if (totalScore < 0)
            calculateScore();
        return totalScore;
    }

    /**
     * Only this level is reset: children keep their cached totals, so a changed child must be
     * recalculated first.
     */
    public void reCalculateScore() {
        this.totalScore = noScore;
        calculateScore();
    }

    /**
     * Returns early when a total is already set. Otherwise each weighted child adds score times
     * weight, and the sum is divided by the summed weights. The result is multiplied by both
     * factor values, rounded to four decimals and capped at 1. Example: children 0.8 with weight 2
     * and 0.5 with weight 1 give 2.1 / 3 = 0.7; a reduce factor of 0.9 then gives 0.63.
     */
    public Score calculateScore() {
        if (totalScore > noScore)
            return this;

        if (scoreMap == null)
            // will return this object instead of null
            return this;

        double value = 0;
        float weightSum = 0;
        final Map<AddressAttribute, Float> weightItemMap = Weight.getWeightMap(scoreMap.keySet());
        for (final Map.Entry<AddressAttribute, Score> entrySet : this.scoreMap.entrySet()) {
            final Float weight = weightItemMap.get(entrySet.getKey());
            // Children whose attribute has no weight add neither value nor weight, so they do not
            // pull the average down.
            if (weight == null)
                continue;

            // Reading the child's score computes and caches it first when needed.
            value += (double) entrySet.getValue().getFloatScore() * weight;
            weightSum += weight;

        }

        // Zero when no child had a weight, which gives a total of 0 instead of dividing by zero.
        if (weightSum == 0)
            totalScore = 0;
        else {
            float reduceFactorValue = 1.0f;
            float increaseFactorValue = 1.0f;
            if (reduceFactor != null)
                reduceFactorValue = reduceFactor.getValue();

            if (increaseFactor != null)
                increaseFactorValue = increaseFactor.getValue();

            // weighted average with factors, rounded to four decimals
            totalScore =
                Math.round(value / weightSum * reduceFactorValue * increaseFactorValue * 10000) / 10000.0f;

            // Increase factors can lift the product above 1, so the total is clamped; nothing
            // clamps it from below.
            if (totalScore > 1)
                totalScore = 1;
        }

        return this;
    }

    public Collection<Score> getAllScoreItem() {
        return this.scoreMap.values();
    }

    public Map<AddressAttribute, Score> getScoreMap() {
        return scoreMap;
    }

    /**
     * Replaces any earlier child for the same key; an already cached total is not reset, so call
     * reCalculateScore after adding to a computed score.
     */
    public void addItemScore(final AddressAttribute key, final Score itemScore) {
        if (this.scoreMap == null)
            this.scoreMap = new HashMap<AddressAttribute, Score>();

        this.scoreMap.put(key, itemScore);
    }

    /**
     * Null both when there are no children and when the key is absent.
     */
    public Score getItemScore(final AddressAttribute key) {
        if (this.scoreMap == null)
            return null;

        return this.scoreMap.get(key);
    }

    public float getIncreaseFactorValue() {
        if (increaseFactor == null) {
            return 1.0f;
        } else {
            return increaseFactor.getValue();
        }
    }

    public void addIncreaseFactor(final FactorAttribute key, final float value) {
        if (increaseFactor == null)
            increaseFactor = new Factor();

        increaseFactor.addFactor(key, value);
    }

    public float getReduceFactorValue() {
        if (reduceFactor == null) {
            return 1.0f;
        } else {
            return reduceFactor.getValue();
        }
    }

    /**
     * A value of exactly 1.0 would not change the product, so it is skipped without creating a
     * Factor.
     */
    public void addReduceFactor(final FactorAttribute key, final float value) {
        if (Float.compare(value, 1.0f) == 0)
            return;

        if (reduceFactor == null)
            reduceFactor = new Factor();

        reduceFactor.addFactor(key, value);
    }

    public Factor getReduceFactor() {
        return reduceFactor;
    }

    public Factor getIncreaseFactor() {
        return increaseFactor;
    }

    /**
     * Scores from 0.99 upward count as exact.
     */
    public static boolean isExactScore(final float floatScore) {
        return floatScore >= 0.99;
    }

    public enum FactorAttribute {
        L5_MATCH,
        L6_MATCH,

        UNKNOWN,
        NEARBY_CITY,
        FUZZY_ADMIN,
        FUZZY_DOOR,
        FUZZY_UNIT_NAME,
        CONTINUOUS_STREET,
        NULL_MATCH
    }

    /**
     * Collects multipliers per factor attribute; adding the same attribute again replaces its
     * value rather than multiplying twice.
     */
    public static class Factor {
        private Map<FactorAttribute, Float> map = new HashMap<FactorAttribute, Float>();

        public void addFactor(final FactorAttribute key, final float value) {
            this.map.put(key, value);
        }

        public Map<FactorAttribute, Float> getFactorMap() {
            return map;
        }

        @Override
        public String toString() {
            return map.entrySet().toString();
        }

        /**
         * Product of all values, 1.0 when empty; for example 0.9 and 0.8 give 0.72.
         */
        public float getValue() {
            float value = 1.0f;
            for (final Float factorItem : map.values()) {
                value *= factorItem;
            }
            return value;
        }
    }

    @Override
    public String toString() {
        return String.valueOf(totalScore);
    }

    /**
     * Equal when totals match by Float.compare, both or neither have children, and each child
     * attribute of this score exists in the other with the same float score; reading those scores
     * may calculate them.
     */
    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof Score))
            return false;

        final Score s = (Score) obj;
        if (Float.compare(this.totalScore, s.totalScore) != 0)
            return false;

        if (MapUtils.isNotEmpty(this.scoreMap) != MapUtils.isNotEmpty(s.scoreMap))
            return false;

        if (MapUtils.isNotEmpty(this.scoreMap) == true) {
            for (final Map.Entry<AddressAttribute, Score> itemScore : this.scoreMap.entrySet()) {
                if (s.getItemScore(itemScore.getKey()) == null)
                    return false;

                if (Float.compare(itemScore.getValue().getFloatScore(),
                    s.getItemScore(itemScore.getKey()).getFloatScore()) != 0)
                    return false;
            }
        }

        return true;
    }

    /**
     * Combines the child map and the raw bits of the total, including the -1 sentinel.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((scoreMap == null) ? 0 : scoreMap.hashCode());
        result = prime * result + (Float.floatToIntBits(totalScore));
        return result;
    }
}
