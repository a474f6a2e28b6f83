// Stand-in for the data publisher client (com.fenvovel.datapublisher), which no registry serves.
// The upload server behind it cannot be had: this stand-in takes the files into a local folder.
package com.fenvovel.datapublisher.datatype;

/** Layers that data is published for. */
public enum DataLayer {
    ADDRESS, POI
}
