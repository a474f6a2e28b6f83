/*
 * Six ranked levels carry scores from 5 for Exact down to 0 for NoResult; better is strict,
 * betterOrEquals also accepts ties, and both return true for null.
 */
package com.fenvovel.onboard.search.onebox.aggregation;

public enum Precision {
    Exact(5), MediumExact(4), Medium(3), MediumFuzzy(2), Fuzzy(1), NoResult(0);
    private int score;

    public int getScore() {
        return score;
    }

    Precision(int score) {
        this.score = score;
    }

    public boolean better(Precision precision) {
        if (precision == null) {
            return true;
        }

        return this.score > precision.score;
    }

    public boolean betterOrEquals(Precision precision) {
        if (precision == null) {
            return true;
        }

        return this.score >= precision.score;
    }
}
