/*
 * A door-range segment record with start and end door text plus parity; toString supplies the text
 * shown in example lists and console output.
 */
package com.fenvovel.onboard.index.address.v2.collector;

import com.fenvovel.address.common.datatype.address.Parity;

public class DoorRangeStatistics extends DoorStatistics {
    String start;
    String end;
    Parity parity;

    @Override
    public String toString() {
        return "DoorRangeStatistics{" +
                "start='" + start + '\'' +
                ", end='" + end + '\'' +
                ", parity=" + parity +
                ", id='" + id + '\'' +
                ", pattern=" + pattern +
                '}';
    }
}
