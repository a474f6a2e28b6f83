// Stand-in for the data publisher client (com.fenvovel.datapublisher), which no registry serves.
// The upload server behind it cannot be had: this stand-in takes the files into a local folder.
package com.fenvovel.datapublisher.datatype;

import java.io.File;

/** A file to publish, with the type tag it is filed under. */
public class DataFile {
    private final File file;
    private final String type;

    public DataFile(File file, String type) {
        this.file = file;
        this.type = type;
    }

    public File getFile() {
        return file;
    }

    public String getType() {
        return type;
    }
}
