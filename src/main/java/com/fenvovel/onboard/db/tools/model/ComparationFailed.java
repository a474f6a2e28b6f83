package com.fenvovel.onboard.db.tools.model;

/**
 * The kinds of difference found when a street is compared between two databases, each with the
 * text the report shows for it.
 */
public enum ComparationFailed
{
    STREET_NAME_FAILED("Street name inconsistency"),
    ADMIN_INFO_FAILED("Admin info inconsistency"),
    ADDRESS_POINT_FAILED("Address point inconsistency"),
    DOOR_RANGE_FAILED("Door range inconsistency"),
    XSTREET_FAILED("Cross street inconsistency");

    private final String desc;

    ComparationFailed(String desc)
    {
        this.desc = desc;
    }

    public String getDesc()
    {
        return desc;
    }
}
