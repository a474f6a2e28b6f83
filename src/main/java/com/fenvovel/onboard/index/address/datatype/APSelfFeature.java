/*
 * Parses a five-field variant of the self record: parse splits the text into exactly five
 * attributes, and parseDoorNumber later turns the door field into PTDoorNumber entries. Unlike the
 * base class, it does not attach road names from the roads field.
 */
package com.fenvovel.onboard.index.address.datatype;

import com.fenvovel.onboard.index.address.admin.ADRecord;
import com.fenvovel.onboard.index.address.splitter.Splitter;
import com.fenvovel.onboard.index.address.street.door.PTDoorNumber;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class APSelfFeature extends SelfFeature
{
    public static final int AP_SELF_RECORD_LENGTH = 5;

    public APSelfFeature(Map<String, ADRecord> adRecordMap)
    {
        super(adRecordMap);
    }

    @Override
    public boolean parse(String feature)
    {
        reset();
        if (StringUtils.isBlank(feature))
        {
            return false;
        }
        // A record that does not split into exactly five fields fails the check below, so parse
        // returns false.
        attrs = Splitter.getTXDSplitter().split(feature, AP_SELF_RECORD_LENGTH);
        if (attrs.length != AP_SELF_RECORD_LENGTH)
        {
            System.out.println("length of self record is incorrect...");
            return false;
        }
        return true;
    }

    protected void parseDoorNumber()
    {
        if (attrs == null) return;
        // Empty pieces are preserved, so "a||b" gives three door strings; each is kept only if
        // PTDoorNumber.parse accepts it.
        String[] doorSet = StringUtils.splitPreserveAllTokens(attrs[DOOR_NUMBER_ID], "|");
        for (String doorStr : doorSet)
        {
            PTDoorNumber door = new PTDoorNumber();
            if (door.parse(doorStr))
            {
                doors.add(door);
            }
        }
    }
}
