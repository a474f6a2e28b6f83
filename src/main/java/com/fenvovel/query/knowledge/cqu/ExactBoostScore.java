/*
 * UnifiedBoostScore subtype that only passes entity id and score to its parent.
 */
package com.fenvovel.query.knowledge.cqu;

public class ExactBoostScore extends UnifiedBoostScore {

    public ExactBoostScore(String entityId, double score) {
        super(entityId, score);
    }
}
