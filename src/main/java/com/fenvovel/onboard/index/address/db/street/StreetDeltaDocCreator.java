/*
 * Turns incremental street records into index documents according to each record's update status.
 * It also logs changes to a delete list through the writer it is given. Added records become
 * documents. Modified records become documents and are logged as updates. Deleted records are only
 * logged, and any other or missing status yields no document.
 */
package com.fenvovel.onboard.index.address.db.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoObject;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoUpdateStatus;
import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

import java.io.PrintWriter;

public class StreetDeltaDocCreator extends StreetDocCreator
{
    /**
     * Supplied and closed by the caller; this class only prints lines to it.
     */
    private PrintWriter deleteFileWriter = null;

    public StreetDeltaDocCreator(ACCountry country, String currentVersion,
            PrintWriter deleteFileWriter)
    {
        super(country, currentVersion);
        this.deleteFileWriter = deleteFileWriter;
    }

    @Override
    protected UnifiedInputDocument getDoc(TnGeoObject object)
    {
        UnifiedInputDocument doc = new UnifiedInputDocument();
        TnGeoUpdateStatus status = object.getStatus();
        if (status != null)
        {

            String string = status.getValue();
            // Status text is compared case-insensitively, so "ADDED" and "added" both match.
            if (string.equalsIgnoreCase("Added"))
            {
                return super.getDoc(object);
            }
            else if (string.equalsIgnoreCase("Modified"))
            {
                doc = super.getDoc(object);
                // Each line is the id followed by a flag, so an object with id 42 writes "42|U".
                deleteFileWriter.println(object.getId() + "|U");
                return doc;
            }
            else if (string.equalsIgnoreCase("Deleted"))
            {

                deleteFileWriter.println(object.getId() + "|D");
                return null;
            }
            else
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }

}
