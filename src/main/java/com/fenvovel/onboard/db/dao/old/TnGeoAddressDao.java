/*
 * Reads address records country by country and converts each into a TgStreet, relying on the base
 * class to switch readers from one country to the next.
 */
package com.fenvovel.onboard.db.dao.old;

import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexCountry;
import com.fenvovel.onboard.db.dao.old.converter.ProviderConverter;
import com.fenvovel.onboard.db.model.TgStreet;
import com.fenvovel.onboard.index.address.reader.HilbertTnGeoAddressReader;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.search.geocoding.db.api.v2.reader.TnGeoObjectReader;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;

public class TnGeoAddressDao extends TnGeoAbstractDao<TnGeoAddressRecord, TgStreet>
{
    public TnGeoAddressDao(IndexingContext context, TnGeoAddressTableMode tnGeoAddressTableMode)
    {
        super(context, tnGeoAddressTableMode);
    }

    @Override
    public TgStreet doConverter(TnGeoAddressRecord tnGeoGeoAddressRecord)
    {
        return ProviderConverter.convertTnGeoAddressToTgStreet(tnGeoGeoAddressRecord, this.context);
    }

    /**
     * Builds a reader over the shared connection for one country, limited by getStateNames(),
     * which is null when the country has no states configured. The product is converted to the
     * reader's own type before it is passed in.
     */
    @Override
    public TnGeoObjectReader getReader(IndexCountry indexCountry)
    {
        return new HilbertTnGeoAddressReader(context.getDbSchema(), indexCountry.getCountry(),
                conn, getStateNames(indexCountry), this.tnGeoAddressTableMode, ProviderConverter.convertProduct(context.getProduct()));
    }
}
