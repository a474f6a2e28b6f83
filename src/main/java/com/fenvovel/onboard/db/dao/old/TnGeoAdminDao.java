/*
 * Reads admin-center records country by country and converts each into a TgAdminCenter.
 */
package com.fenvovel.onboard.db.dao.old;

import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexCountry;
import com.fenvovel.onboard.db.dao.old.converter.ProviderConverter;
import com.fenvovel.onboard.db.model.TgAdminCenter;
import com.fenvovel.onboard.index.address.reader.HilbertTnGeoAdminCenterReader;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.search.geocoding.db.api.v2.reader.TnGeoObjectReader;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCenterRecord;

public class TnGeoAdminDao extends TnGeoAbstractDao<TnGeoAdminCenterRecord, TgAdminCenter>
{

    public TnGeoAdminDao(IndexingContext context, TnGeoAddressTableMode tnGeoAddressTableMode)
    {
        super(context, tnGeoAddressTableMode);
    }

    /**
     * The conversion needs only the product from the context.
     */
    @Override
    public TgAdminCenter doConverter(TnGeoAdminCenterRecord tnGeoAdminCenterRecord)
    {
        return ProviderConverter.convertTnGeoAddressToTgAdminCenter(tnGeoAdminCenterRecord, context.getProduct());
    }

    /**
     * Unlike the address reader, this one gets null where the state names go. It is limited
     * instead to the admin types that getTypeList() finds enabled for the country, so a country
     * with none enabled gets an empty type list.
     */
    @Override
    public TnGeoObjectReader getReader(IndexCountry indexCountry)
    {
        return new HilbertTnGeoAdminCenterReader(context.getDbSchema(), indexCountry.getCountry(),
                conn, null, this.tnGeoAddressTableMode, ProviderConverter.convertProduct(context.getProduct())
                , getTypeList(indexCountry));
    }
}
