// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.datatype.tgdb;

import com.fenvovel.address.common.datatype.ACLanguage;

import java.util.ArrayList;
import java.util.List;

/** The house number ranges of one link in one language, split by level. */
public class TGDBDoorRangeUnit {
    private final ACLanguage language;
    private final List<TGDBDoorRangeSegment> segments = new ArrayList<>();
    private final List<TGDBDoorRangeSegment> logicSegments = new ArrayList<>();
    private final List<TGDBDoorRangeSegment> actualSegments = new ArrayList<>();

    public TGDBDoorRangeUnit(ACLanguage language) {
        this.language = language;
    }

    /** Files the segment under its level: A actual, L logic, others plain. */
    public void add(TGDBDoorRangeSegment segment) {
        if (segment.getLevel() == TGDBDoorRangeSegment.Level.A) {
            actualSegments.add(segment);
        } else if (segment.getLevel() == TGDBDoorRangeSegment.Level.L) {
            logicSegments.add(segment);
        } else {
            segments.add(segment);
        }
    }

    public ACLanguage getLanguage() {
        return language;
    }

    public List<TGDBDoorRangeSegment> getSegments() {
        return segments;
    }

    public List<TGDBDoorRangeSegment> getLogicSegments() {
        return logicSegments;
    }

    public List<TGDBDoorRangeSegment> getActualSegments() {
        return actualSegments;
    }
}
