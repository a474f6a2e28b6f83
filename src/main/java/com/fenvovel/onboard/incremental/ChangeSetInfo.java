/*
 * Describes one change set: its space name, data file paths, meta file path, version and a
 * validity flag that starts true. Equality and hashing use only version, spaceName and
 * metaFilePath, so instances that differ in data files or validity still count as equal. The
 * fields are package-private, so code in the same package can change them without the setters.
 */
package com.fenvovel.onboard.incremental;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ChangeSetInfo {
    String spaceName;
    String[] dataFilePaths;
    String metaFilePath;
    String version;
    boolean isValid = true;

    public String getSpaceName() {
        return spaceName;
    }

    public void setSpaceName(String spaceName) {
        this.spaceName = spaceName;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up in this object.
     */
    public String[] getDataFilePaths() {
        return dataFilePaths;
    }

    public void setDataFilePaths(String[] dataFilePaths) {
        this.dataFilePaths = dataFilePaths;
    }

    public String getMetaFilePath() {
        return metaFilePath;
    }

    public void setMetaFilePath(String metaFilePath) {
        this.metaFilePath = metaFilePath;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Derives the directory of the first data file. For data/a.bin run from /work, it resolves to
     * the canonical /work/data, following symbolic links. If canonicalization throws, it falls
     * back to the textual directory part, data; with no data files it returns null.
     */
    public String getParentPath() {
        String parentPath = null;
        if (dataFilePaths != null && dataFilePaths.length > 0) {
            try {
                parentPath = new File(dataFilePaths[0]).getAbsoluteFile().getParentFile().getCanonicalPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (parentPath == null) {
                parentPath = FilenameUtils.getFullPathNoEndSeparator(dataFilePaths[0]);
            }
        }
        return parentPath;
    }

    public boolean isValid() {
        return isValid;
    }

    public void setValid(boolean isValid) {
        this.isValid = isValid;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ChangeSetInfo [version=").append(version).append(", spaceName=").append(spaceName)
                .append(", dataFilePath=").append(Arrays.toString(dataFilePaths)).append(", metaFilePath=")
                .append(metaFilePath).append("]");
        return sb.toString();

    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(version).append(spaceName).append(metaFilePath).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (obj instanceof ChangeSetInfo) {
            ChangeSetInfo csi = (ChangeSetInfo) obj;
            ret = new EqualsBuilder().append(version, csi.version).append(spaceName, csi.spaceName)
                    .append(metaFilePath, csi.metaFilePath).isEquals();
        }
        return ret;
    }

}
