/*
 * Records in the indexing context which address data sources the product's policy does not allow
 * for each country of the area. Every AddressDataSource value is checked against the policy with
 * the country's ISO3 name, and the refused ones are kept. Nothing is set when the context, its
 * product or the policy is null.
 */
package com.fenvovel.onboard.index.address.v2.util;

import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexCountry;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.search.policy.PolicyEngineFactory;
import com.fenvovel.search.policy.datatypes.AddressDataSource;
import com.fenvovel.search.policy.datatypes.Policy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicenseUtil {

    public static void setUnlicenseSource(IndexingContext context) {
        if (context == null || context.getProduct() == null) {
            return;
        }
        Policy p = PolicyEngineFactory.getInstance().getPolicyEngine().getPolicy(context.getProduct().getName());
        if (p == null) {
            return;
        }
        Map unlicense = new HashMap<>();
        for (IndexCountry indexCountry : context.getArea().getIndexCountryList()) {
            List<AddressDataSource> un = new ArrayList<>();
            for (AddressDataSource source : AddressDataSource.values()) {
                if (!p.hasAddressDataSource(source, indexCountry.getCountry().getIso3Name())) {
                    un.add(source);
                }
            }
            // Countries whose sources are all allowed get no entry, so an empty map means no
            // source is withheld.
            if (un.size() > 0) {
                unlicense.put(indexCountry.getCountry(), un);
            }
        }
        context.setUnLicensedSource(unlicense);

    }


}
