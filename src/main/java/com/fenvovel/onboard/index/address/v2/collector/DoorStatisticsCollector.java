/*
 * Walks a street's address points and door ranges, turning each door and each complete range
 * segment into a statistics record and handing it to one of two collectors. Streets without names
 * are skipped entirely. Each record carries the street id and country, plus a pattern from an
 * exact match of the door text, or of the segment's start, against the country's door patterns.
 * printStatistics writes both collectors' reports into the same directory.
 */
package com.fenvovel.onboard.index.address.v2.collector;

import com.fenvovel.onboard.db.model.TgAddressPoint;
import com.fenvovel.onboard.db.model.TgDoor;
import com.fenvovel.onboard.db.model.TgDoorRange;
import com.fenvovel.onboard.db.model.TgRange;
import com.fenvovel.onboard.db.model.TgStreet;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberPattern;
import com.fenvovel.query.knowledge.address.doornumber.MatchedDoorNumber;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class DoorStatisticsCollector implements StatisticsCollector<TgStreet> {

    private DoorRangeStatisticsCollector doorRangeStatisticsCollector = new DoorRangeStatisticsCollector();
    private AddressPointStatisticsCollector addressPointStatisticsCollector = new AddressPointStatisticsCollector();

    @Override
    public void collect(TgStreet street) {
        // A street with no names yields no statistics at all, even if it has doors.
        if (CollectionUtils.isEmpty(street.getNameList())) {
            return;
        }

        addressPointCollect(street);

        doorRangeCollect(street);
    }

    private void addressPointCollect(TgStreet street) {
        if (CollectionUtils.isEmpty(street.getAddressPointList())) {
            return;
        }

        for (TgAddressPoint addressPoint: street.getAddressPointList()) {
            if (CollectionUtils.isEmpty(addressPoint.getDoorList())) {
                continue;
            }

            for (TgDoor door: addressPoint.getDoorList()) {
                AddressPointStatistics stat = new AddressPointStatistics();
                stat.door = door.getDoor();
                // No exact match leaves the pattern null, which the collectors count under UNKNOWN
                // and then by masked digits.
                MatchedDoorNumber matchedDoorNumber = DoorNumberPattern.getExactMatchedDoorPattern(door.getDoor(), street.getAcCountry());
                stat.pattern = matchedDoorNumber == null ? null : matchedDoorNumber.getPattern();
                stat.id = String.valueOf(street.getId());
                stat.country = street.getAcCountry();

                addressPointStatisticsCollector.collect(stat);
            }
        }
    }

    private void doorRangeCollect(TgStreet street) {
        if (CollectionUtils.isEmpty(street.getDoorRangeList())) {
            return;
        }

        for (TgDoorRange doorRange: street.getDoorRangeList()) {
            if (CollectionUtils.isEmpty(doorRange.getRangeList())) {
                continue;
            }

            for (TgRange range: doorRange.getRangeList()) {
                if (CollectionUtils.isEmpty(range.getSegList())) {
                    continue;
                }

                for (TgRange.Segment segment: range.getSegList()) {
                    // Segments missing either end are skipped, since the collector standardizes
                    // and compares both ends.
                    if ( StringUtils.isNotEmpty(segment.getStart()) && StringUtils.isNotEmpty(segment.getEnd()) ) {
                        DoorRangeStatistics stat = new DoorRangeStatistics();
                        stat.start = segment.getStart();
                        stat.end = segment.getEnd();
                        // Only the start is matched; the end is used only in the start/end check
                        // and in the record's text.
                        MatchedDoorNumber matchedDoorNumber = DoorNumberPattern.getExactMatchedDoorPattern(segment.getStart(), street.getAcCountry());
                        stat.pattern = matchedDoorNumber == null ? null : matchedDoorNumber.getPattern();
                        stat.parity = segment.getParity();
                        // The street id rather than a segment id, so all segments of one street
                        // share it.
                        stat.id = String.valueOf(street.getId());
                        stat.country = street.getAcCountry();

                        doorRangeStatisticsCollector.collect(stat);
                    }
                }
            }
        }
    }

    /**
     * Door ranges are reported before address points; each collector writes its own file name.
     */
    @Override
    public void printStatistics(String path) {
        doorRangeStatisticsCollector.printStatistics(path);
        addressPointStatisticsCollector.printStatistics(path);
    }
}
