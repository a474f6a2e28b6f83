/*
 * Builds admin center documents for an incremental index according to each center's update status.
 * Added centers get the normal base build. Modified centers write the id with "|U" to the area's
 * delete list file and are then rebuilt normally. Deleted centers write the id with "|D" and
 * return a single document that holds only the TNGEO_STATUS_DELETE marker field.
 */
package com.fenvovel.onboard.index.address.v2.doc.delta;

import com.fenvovel.onboard.db.model.TgAdminCenter;
import com.fenvovel.onboard.db.model.UpdateStatus;
import com.fenvovel.onboard.index.address.utils.FileWriterUtils;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.onboard.index.address.v2.doc.AdminCenterDocBuilder;
import com.fenvovel.onboard.index.address.v2.doc.admin.center.CityDocBuilder;
import com.fenvovel.onboard.index.address.v2.doc.admin.center.CountyDocBuilder;
import com.fenvovel.onboard.index.address.v2.doc.admin.center.LocalityDocBuilder;
import com.fenvovel.onboard.index.address.v2.doc.admin.center.PostalCodeDocBuilder;
import com.fenvovel.onboard.index.address.v2.doc.admin.center.StateDocBuilder;
import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class AdminCenterDeltaDocBuilder extends AdminCenterDocBuilder {
    private final static Logger logger = Logger.getLogger(AdminCenterDeltaDocBuilder.class);

    private String deleteFileList = "IncrementalDeleteList";

    /**
     * Every instance gets fresh state, county, city, locality and postal code sub-builders in the
     * fields it inherits.
     */
    public AdminCenterDeltaDocBuilder() {
        stateDocBuilder = new StateDocBuilder();
        countyDocBuilder = new CountyDocBuilder();
        cityDocBuilder = new CityDocBuilder();
        localityDocBuilder = new LocalityDocBuilder();
        postalCodeDocBuilder = new PostalCodeDocBuilder();
    }

    @Override
    public List<UnifiedInputDocument> build(TgAdminCenter tgAdminCenter, IndexingContext context) {
        // The writer is fetched before the status is checked, so it is fetched even for added
        // centers that write nothing.
        PrintWriter printWriter = FileWriterUtils.getPrintWriter(context.getArea().getIndexPath() + File.separator + deleteFileList);
        UpdateStatus status = tgAdminCenter.getStatus();
        if (status != null) {
            switch (status) {
                case added:
                    return super.build(tgAdminCenter, context);
                case modified:
                    printWriter.println(tgAdminCenter.getId() + "|U");
                    printWriter.flush();
                    return super.build(tgAdminCenter, context);
                case deleted:
                    printWriter.println(tgAdminCenter.getId() + "|D");
                    printWriter.flush();
                    // The marker document has no other fields, so it carries only the delete flag
                    // and no address data.
                    UnifiedInputDocument document = new UnifiedInputDocument();
                    document.addField("TNGEO_STATUS_DELETE", "Delete");
                    return Collections.singletonList(document);
                default:
                    break;
            }
        }
        // A null status or any status outside these three returns null rather than an empty list.
        return null;
    }
}
