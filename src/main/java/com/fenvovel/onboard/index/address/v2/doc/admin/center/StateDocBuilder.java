/*
 * Builds one search-index document for a state-level admin center from the center's own names. It
 * also adds the id, country, optional capital mask code, geohash prefixes, point, type, a VDE flag
 * and the admin boundary. In the CN region it stores a mask value that marks states with exactly
 * one city. Any SQLException discards the document and yields an empty list.
 */
package com.fenvovel.onboard.index.address.v2.doc.admin.center;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.db.model.TgAdminCenter;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.index.address.db.admin.InformationCacher;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.onboard.index.address.v2.doc.HierarchicalDocBuilder;
import com.fenvovel.onboard.search.address.datatype.AdminLevel;
import com.fenvovel.onboard.search.address.datatype.MaskValue;
import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class StateDocBuilder extends HierarchicalDocBuilder<TgAdminCenter> {

    private static final Logger logger = Logger.getLogger(StateDocBuilder.class);

    protected AddressSchema type = AddressSchema.STR_TYPE_STATE;

    public StateDocBuilder() {}

    public List<UnifiedInputDocument> build(TgAdminCenter tgAdminCenter, IndexingContext context) {

        ACCountry country = tgAdminCenter.getAcCountry();

        UnifiedInputDocument doc = new UnifiedInputDocument();
        try {
            addId(doc, tgAdminCenter.getId());
            addCountry(doc, country);
            addState(doc, tgAdminCenter);

            if (AdminConfigurationHelper.getInstance(context.getProduct()).isEnable(country,
                    AddressSchema.STR_STORED_CAPITAL_MASK_VALUE.getField())) {
                addMaskCode(doc, tgAdminCenter);
            }

            addGeoHash(doc, tgAdminCenter.getGeohashSet(), country);
            addPoint(doc, tgAdminCenter, context.getArea());

            addType(doc, tgAdminCenter.getType());
            // For CN, a state whose city list from InformationCacher has exactly one entry is
            // stored as MUNICIPALITY. A null list or any other size gives NORMAL.
            if (Region.is(Region.CN)) {
                List<String> municipalityCity = InformationCacher.getCitiesInState(getOfficalName(
                        Collections.singletonList(tgAdminCenter.getState())));
                if (null != municipalityCity && 1 == municipalityCity.size()) {
                    addMaskValue(doc, MaskValue.MUNICIPALITY.ordinal());
                } else {
                    addMaskValue(doc, MaskValue.NORMAL.ordinal());
                }
            }
            addVdeFlag(tgAdminCenter.getNameList(), doc, country);
            super.addAdminBoundary(doc, tgAdminCenter);
        } catch (SQLException e) {
            // Logged; the partially filled document is not returned.
            logger.error(e.getMessage(), e);
            return Collections.emptyList();
        }
        return Collections.singletonList(doc);
    }

    @Override
    protected void addState(UnifiedInputDocument doc, TgAdminCenter info) {
        // Uses the center's own name list, whereas PostalCodeDocBuilder uses the names of the
        // center's state.
        addState(doc, info.getNameList(), info.getAcCountry());
    }

    @Override
    protected void addGeoHash(UnifiedInputDocument doc, Set<String> codes, ACCountry country) {
        // Only 5-character geohashes contribute, each adding its 5-, 4- and 3-character prefixes
        // to a set, so shared prefixes appear once. For example, wx4g0 and wx4g1 give wx4g0,
        // wx4g1, wx4g and wx4. Null or empty input adds no field. Non-empty input with no
        // 5-character codes adds an empty string.
        Set<String> geoHashCode = new HashSet<>();
        if (CollectionUtils.isEmpty(codes)) {
            return;
        }
        for (String geoHash : codes) {
            if (geoHash.length() == 5) {
                geoHashCode.add(geoHash.substring(0, 5));
                geoHashCode.add(geoHash.substring(0, 4));
                geoHashCode.add(geoHash.substring(0, 3));
            }
        }

        // The set is joined with spaces into a single field value, in unspecified order.
        String geohashStr = StringUtils.join(geoHashCode, " ");
        doc.addField(AddressSchema.STR_INDEXED_ADMIN_GEOHASH.getField(), geohashStr);
    }

    private void addMaskValue(UnifiedInputDocument doc, int maskValue) {
        // The stored value is the enum ordinal, so reordering the MaskValue constants changes what
        // already-indexed values mean.
        String fieldName = AddressSchema.STR_STORED_MASK_VALUE.getField();
        doc.addField(fieldName, maskValue);
    }

    @Override
    protected AdminLevel getAdminLevel() {
        return AdminLevel.STATE;
    }
}
