/*
 * Fields shared by door records; a null pattern is reported as UNKNOWN.
 */
package com.fenvovel.onboard.index.address.v2.collector;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberPattern;

public abstract class DoorStatistics {
    String id;
    DoorNumberPattern pattern;
    ACCountry country;
}
