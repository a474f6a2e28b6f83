/*
 * Turns each geo object into one "county" search document, using the field helpers inherited from
 * AbstractDocCreator. A SQLException from any step prints its trace and makes getDoc return null,
 * so callers must skip null results.
 */
package com.fenvovel.onboard.index.address.db.admin;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.index.address.db.AbstractDocCreator;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCenterRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoObject;
import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

import java.io.File;
import java.sql.SQLException;

/**
 * Builds one search document of type "county" per admin-center record. The stateFile argument is
 * accepted but not kept.
 */
public class CountyDocCreator extends AbstractDocCreator {

    public CountyDocCreator(ACCountry country, File stateFile) {
        super(country);
    }

    @Override
    protected UnifiedInputDocument getDoc(TnGeoObject object) {
        UnifiedInputDocument doc = new UnifiedInputDocument();
        try {
            // Objects that are not admin-center records throw ClassCastException here, which the
            // catch below does not handle.
            TnGeoAdminCenterRecord county = (TnGeoAdminCenterRecord) object;
            addId(county, doc);
            addState(county, doc);
            addCounty(county, doc);
            addPoint(county, doc);
            // The type value tells county documents apart from the locality, state and postalcode
            // documents.
            addType(doc, "county");
            addCountry(doc);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        return doc;
    }
}
