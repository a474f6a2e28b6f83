// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.api.v2.reader;

import com.fenvovel.search.geocoding.db.api.TnGeoProduct;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminType;
import com.fenvovel.search.geocoding.db.retrieve.ITnGeoObjRetriever;
import com.fenvovel.search.geocoding.db.retrieve.TnGeoAdminCenterRetriever;

import com.fenvovel.search.commons.types.Product;
import com.fenvovel.search.policy.PolicyEngineFactory;
import com.fenvovel.search.policy.datatypes.AddressDataSource;
import com.fenvovel.search.policy.datatypes.Policy;

import java.sql.Connection;
import java.util.EnumSet;
import java.util.Set;

/**
 * Reads the admin centers of one type from schema.iso3_admin_center_compact[_incremental]. The
 * sources the product's policy (looked up, as LicenseUtil does, by the Product's name) does not allow for the country
 * are the unLicensedSource (every source when the policies can't be read); readers leave out the
 * types that come from them.
 */
public class TnGeoAdminCenterReader extends TnGeoObjectReader {
    protected TnGeoAdminType adminType;
    protected Set<AddressDataSource> unLicensedSource = EnumSet.noneOf(AddressDataSource.class);

    public TnGeoAdminCenterReader(String schema, TnGeoCountry country, Connection conn, TnGeoAdminType adminType,
            TnGeoAddressTableMode tableMode, TnGeoProduct product) {
        super(schema, country, conn, tableMode, product);
        this.adminType = adminType;
        Product policyProduct = product == null ? null : Product.parse(product.name());
        Policy policy;
        try {
            policy = policyProduct == null ? null
                    : PolicyEngineFactory.getInstance().getPolicyEngine().getPolicy(policyProduct.getName());
        } catch (RuntimeException | LinkageError e) {
            // The policies can't be read: no source counts as licensed.
            unLicensedSource.addAll(EnumSet.allOf(AddressDataSource.class));
            return;
        }
        if (policy != null) {
            for (AddressDataSource source : AddressDataSource.values()) {
                if (!policy.hasAddressDataSource(source, country.getIso3Name())) {
                    unLicensedSource.add(source);
                }
            }
        }
    }

    public TnGeoAdminCenterReader(String schema, TnGeoCountry country, Connection conn, TnGeoAdminType adminType) {
        this(schema, country, conn, adminType, TnGeoAddressTableMode.COMPACT, null);
    }

    /** Every row of the table, or those of the reader's type; ends where an order by can follow. */
    @Override
    protected String statement() {
        String sql = "select * from " + tableName(TnGeoAddressTableMode.INCREMENTAL.equals(tableMode) ? "admin_center_compact_incremental" : "admin_center_compact");
        if (adminType != null) {
            sql += " where type = '" + adminType.name() + "'";
        }
        return sql;
    }

    @Override
    protected ITnGeoObjRetriever getRetriever() {
        return new TnGeoAdminCenterRetriever(tableMode);
    }
}
