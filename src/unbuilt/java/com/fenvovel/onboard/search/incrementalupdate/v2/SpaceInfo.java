package com.fenvovel.onboard.search.incrementalupdate.v2;

/**
 * Only forwards to the incremental SpaceInfo constructors; the space values pass through as
 * strings.
 */
@Deprecated
public class SpaceInfo extends com.fenvovel.onboard.incremental.SpaceInfo {

    /**
     * Instantiates a new space info.
     *
     * @param useSpace
     * @param totalSpace
     */
    @Deprecated
    public SpaceInfo(String useSpace, String totalSpace) {
        super(useSpace, totalSpace);
    }

    /**
     * Instantiates a new space info.
     *
     * @param useSpace
     * @param totalSpace
     * @param freeSpace
     * @param usablespace
     */
    @Deprecated
    public SpaceInfo(String useSpace, String totalSpace, String freeSpace, String usablespace) {
        super(useSpace, totalSpace, freeSpace, usablespace);
    }
}
