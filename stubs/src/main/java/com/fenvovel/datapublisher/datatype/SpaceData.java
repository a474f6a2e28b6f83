// Stand-in for the data publisher client (com.fenvovel.datapublisher), which no registry serves.
// The upload server behind it cannot be had: this stand-in takes the files into a local folder.
package com.fenvovel.datapublisher.datatype;

/** The files of one space of a layer, with the time span they are valid in and a tag. */
public class SpaceData {
    private final DataLayer layer;
    private final String spaceId;
    private final long effectiveTime;
    private final long expireTime;
    private final DataFile[] files;
    private final long version;
    private final String tag;

    public SpaceData(DataLayer layer, String spaceId, long effectiveTime, long expireTime, DataFile[] files, long version,
            String tag) {
        this.layer = layer;
        this.spaceId = spaceId;
        this.effectiveTime = effectiveTime;
        this.expireTime = expireTime;
        this.files = files;
        this.version = version;
        this.tag = tag;
    }

    public DataLayer getLayer() {
        return layer;
    }

    public String getSpaceId() {
        return spaceId;
    }

    public long getEffectiveTime() {
        return effectiveTime;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public DataFile[] getFiles() {
        return files;
    }

    public long getVersion() {
        return version;
    }

    public String getTag() {
        return tag;
    }
}
