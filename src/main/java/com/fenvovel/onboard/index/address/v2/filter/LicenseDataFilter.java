/*
 * Removes data from a model when the country's unlicensed sources include the source that data
 * comes from. The unlicensed-source map in the context is keyed by country.
 */
package com.fenvovel.onboard.index.address.v2.filter;

import com.fenvovel.onboard.db.model.TgHierarchialModel;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.search.policy.datatypes.AddressDataSource;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class LicenseDataFilter<T extends TgHierarchialModel> implements DataFilter<T> {

    @Override
    public void updateInputValue(T model, IndexingContext context) {
        // An empty map means no country has unlicensed sources.
        if (context.getUnLicensedSource().isEmpty()) {
            return;
        }
        List<AddressDataSource> sources = context.getUnLicensedSource().get(model.getAcCountry());
        // A country with no entry or an empty list keeps all its data.
        if (CollectionUtils.isEmpty(sources)) {
            return;
        }
        // Each source is checked on its own, so one country can lose any mix of the three lists.
        if (sources.contains(AddressDataSource.HERE_RICH_ZIPCODE)) {
            model.setRichPostalCodeList(null);
        }
        if (sources.contains(AddressDataSource.HERE_RICH_ZIPCODE_LAT)) {
            model.setRichPostalCodeLatList(null);
        }
        if (sources.contains(AddressDataSource.HERE_NEIGHBORHOOD)) {
            model.setNeighbourhoodList(null);
        }
    }
}
