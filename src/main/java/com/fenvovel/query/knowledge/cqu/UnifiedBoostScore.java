package com.fenvovel.query.knowledge.cqu;

/**
 * A boost a unified search term candidate gets from one entity: the entity's id and the boost.
 * Subclasses tell the kinds of boost apart.
 */
public abstract class UnifiedBoostScore {
    private final String entityId;
    private final double score;

    public UnifiedBoostScore(String entityId, double score) {
        this.entityId = entityId;
        this.score = score;
    }

    public String getEntityId() {
        return entityId;
    }

    public double getScore() {
        return score;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + entityId + ":" + score + "]";
    }
}
