/*
 * Builds incremental index documents for the address points and door ranges of one street. A
 * deleted street writes a delete line to the area's delete list file and produces no documents.
 * Any other street goes through the base builder's full build. The overridden hooks pass only
 * points and ranges whose status is added on to document conversion. They also collect the
 * deduplicated identifiers of points and ranges whose status is deleted.
 */
package com.fenvovel.onboard.index.address.v2.doc.delta;

import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.onboard.db.model.TgAddressPoint;
import com.fenvovel.onboard.db.model.TgDoorRange;
import com.fenvovel.onboard.db.model.TgStreet;
import com.fenvovel.onboard.db.model.UpdateStatus;
import com.fenvovel.onboard.index.address.utils.FileWriterUtils;
import com.fenvovel.onboard.index.address.v2.AddressPoint;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.onboard.index.address.v2.doc.AddressPointAndDoorRangeDocBuilder;
import com.fenvovel.onboard.index.address.v2.util.DoorRangePack;
import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.Logger;

public class AddressPointAndDoorRangeDeltaDocBuilder extends AddressPointAndDoorRangeDocBuilder {
    private final static Logger logger = Logger.getLogger(AddressPointAndDoorRangeDocBuilder.class);

    /**
     * File name under the area's index path; the admin center and street delta builders use the
     * same name.
     */
    private String deleteFileList = "IncrementalDeleteList";

    @Override
    public List<UnifiedInputDocument> build(TgStreet street, IndexingContext context) {
        if (street.getStatus() == UpdateStatus.deleted) {
            PrintWriter printWriter = FileWriterUtils.getPrintWriter(context.getArea().getIndexPath() + File.separator + deleteFileList);
            // Line format is the street id followed by "|D", for example "42|D".
            printWriter.println(street.getId() + "|D");
            // Flushing pushes the line out now, because this method never closes the writer.
            printWriter.flush();
            // A mutable empty list, not null, so callers can iterate the result without a check.
            return new ArrayList<>();
        }
        // Streets with added, modified, unchanged or null status all take the full build.
        return super.build(street, context);
    }

    @Override
    protected List<AddressPoint> getAddressPoints(TgStreet tgStreet, IndexingContext context) {
        List<TgAddressPoint> list = new ArrayList<>();
        // A null or empty point list yields an empty selection.
        if (CollectionUtils.isNotEmpty(tgStreet.getAddressPointList())) {
            for (TgAddressPoint addressPoint : tgStreet.getAddressPointList()) {
                // Points with any other status are left out of the documents built here.
                if (addressPoint.getStatus() == UpdateStatus.added) {
                    list.add(addressPoint);
                }
            }
        }
        return getAddressPoint(list);
    }

    @Override
    protected List<String> getAddressPointsDeletedIds(TgStreet tgStreet, IndexingContext context) {
        // The set collapses repeated identifiers, so the returned list has no fixed order.
        Set<String> set = new HashSet<>();
        if (CollectionUtils.isNotEmpty(tgStreet.getAddressPointList())) {
            for (TgAddressPoint addressPoint : tgStreet.getAddressPointList()) {
                if (addressPoint.getStatus() == UpdateStatus.deleted) {
                    // One deleted point can expand to several AddressPoint entries, and the
                    // identifier of each one is collected.
                    for (AddressPoint address : toAddressPoints(addressPoint)) {
                        set.add(address.getIdentifier());
                    }
                }
            }
        }
        return new ArrayList<>(set);
    }

    @Override
    protected List<DoorRangePack> getDoorRanges(TgStreet tgStreet, RegionStdCache cache) {
        List<TgDoorRange> list = new ArrayList<>();
        // A null or empty range list yields an empty selection.
        if (CollectionUtils.isNotEmpty(tgStreet.getDoorRangeList())) {
            for (TgDoorRange doorRange : tgStreet.getDoorRangeList()) {
                if (doorRange.getStatus() == UpdateStatus.added) {
                    list.add(doorRange);
                }
            }
        }
        return getDoorRanges(list, cache);
    }

    @Override
    protected List<String> getDoorRangesDeletedIds(TgStreet tgStreet, RegionStdCache cache) {
        Set<String> set = new HashSet<>();
        if (CollectionUtils.isNotEmpty(tgStreet.getDoorRangeList())) {
            for (TgDoorRange doorRange : tgStreet.getDoorRangeList()) {
                if (doorRange.getStatus() == UpdateStatus.deleted) {
                    // The conversion can return null; such a range contributes no identifier.
                    DoorRangePack pack = toDoorRangePack(doorRange, cache);
                    if (pack != null) {
                        set.add(pack.getIdentifier());
                    }
                }
            }
        }
        return new ArrayList<>(set);
    }
}
