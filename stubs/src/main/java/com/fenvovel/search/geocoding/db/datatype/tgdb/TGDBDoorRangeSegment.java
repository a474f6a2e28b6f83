// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.datatype.tgdb;

/** One house number range on one side of a link. */
public class TGDBDoorRangeSegment {

    /** A: actual numbers, L: logical (interpolated) numbers, P: plain. */
    public enum Level { A, L, P }

    /** E: even, O: odd, M: mixed, U: unknown. */
    public enum Parity { E, O, M, U }

    private final String start;
    private final String end;
    private final String format;
    private final Level level;
    private final Parity parity;
    private final TGDBSide side;

    public TGDBDoorRangeSegment(String start, String end, String format, Level level, Parity parity, TGDBSide side) {
        this.start = start;
        this.end = end;
        this.format = format;
        this.level = level;
        this.parity = parity;
        this.side = side;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public String getFormat() {
        return format;
    }

    public Level getLevel() {
        return level;
    }

    public Parity getParity() {
        return parity;
    }

    public TGDBSide getSide() {
        return side;
    }
}
