/*
 * Reads the same address records with the same reader as TnGeoAddressDao, but converts each into
 * its address-point and door-range form instead of a plain street.
 */
package com.fenvovel.onboard.db.dao.old;

import com.fenvovel.onboard.db.dao.old.converter.ProviderConverter;
import com.fenvovel.onboard.db.model.TgStreet;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;

public class TnGeoAddressPointAndRangeDao extends TnGeoAddressDao
{
    public TnGeoAddressPointAndRangeDao(IndexingContext context, TnGeoAddressTableMode tnGeoAddressTableMode)
    {
        super(context, tnGeoAddressTableMode);
    }

    /**
     * Only the conversion is overridden; the reader and the country iteration come unchanged from
     * the parent.
     */
    @Override
    public TgStreet doConverter(TnGeoAddressRecord tnGeoGeoAddressRecord)
    {
        return ProviderConverter.convertTnGeoAddressToAddressPointAndDoorRange(tnGeoGeoAddressRecord, this.context);
    }
}
