/*
 * Six ranked levels carry fixed scores from 5 for Nearby down to 0 for NoResult; better and
 * betterOrEquals compare those scores and rank a null argument below every level.
 */
package com.fenvovel.onboard.search.onebox.aggregation;

public enum Distance {
    Nearby(5), MediumNear(4), Medium(3), FarAway(2), Farthest(1), NoResult(0);
    private int score;

    public int getScore() {
        return score;
    }

    Distance(int score) {
        this.score = score;
    }

    public boolean better(Distance distance) {
        if (distance == null) {
            return true;
        }

        return this.score > distance.score;
    }

    public boolean betterOrEquals(Distance distance) {
        if (distance == null) {
            return true;
        }

        return this.score >= distance.score;
    }
}
