/*
 * Six ranked levels carry fixed scores from 5 for MostImportant down to 0 for NoResult; better and
 * betterOrEquals compare those scores, and a null argument loses to every level, NoResult
 * included.
 */
package com.fenvovel.onboard.search.onebox.aggregation;

public enum Importance {
    MostImportant(5), Important(4), MediumImportant(3), LessImportant(2), NotImportant(1), NoResult(0);
    private int score;

    public int getScore() {
        return score;
    }

    Importance(int score) {
        this.score = score;
    }

    public boolean better(Importance importance) {
        if (importance == null) {
            return true;
        }

        return this.score > importance.score;
    }

    public boolean betterOrEquals(Importance importance) {
        if (importance == null) {
            return true;
        }

        return this.score >= importance.score;
    }
}
