/*
 * Builds street documents for an incremental index according to the street's update status. It
 * follows the admin center delta builder: added streets are built normally, and modified streets
 * write "id|U" to the delete list file and are then rebuilt. Deleted streets write "id|D" and
 * return one marker-only document.
 */
package com.fenvovel.onboard.index.address.v2.doc.delta;

import com.fenvovel.onboard.db.model.TgStreet;
import com.fenvovel.onboard.db.model.UpdateStatus;
import com.fenvovel.onboard.index.address.utils.FileWriterUtils;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.onboard.index.address.v2.doc.StreetDocBuilder;
import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class StreetDeltaDocBuilder extends StreetDocBuilder {
    private final static Logger logger = Logger.getLogger(StreetDeltaDocBuilder.class);

    private String deleteFileList = "IncrementalDeleteList";

    @Override
    public List<UnifiedInputDocument> build(TgStreet street, IndexingContext context) {
        PrintWriter printWriter = FileWriterUtils.getPrintWriter(context.getArea().getIndexPath() + File.separator + deleteFileList);
        UpdateStatus status = street.getStatus();
        if (status != null) {
            switch (status) {
                case added:
                    // No delete-list line is written for added streets.
                    return super.build(street, context);
                case modified:
                    printWriter.println(street.getId() + "|U");
                    printWriter.flush();
                    return super.build(street, context);
                case deleted:
                    printWriter.println(street.getId() + "|D");
                    printWriter.flush();
                    UnifiedInputDocument document = new UnifiedInputDocument();
                    // The document carries only this marker field.
                    document.addField("TNGEO_STATUS_DELETE", "Delete");
                    return Collections.singletonList(document);
                default:
                    break;
            }
        }
        // Null or unmatched statuses return null.
        return null;
    }
}
