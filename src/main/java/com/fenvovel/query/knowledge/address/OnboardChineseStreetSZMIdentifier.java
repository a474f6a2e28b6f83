/*
 * Reports whether a query is an SZM value for the street index field in China, passing the query
 * to PYNHelper with an empty Address and a null last argument.
 */
package com.fenvovel.query.knowledge.address;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.search.address.helper.PYNHelper;

public class OnboardChineseStreetSZMIdentifier implements ChineseStreetSZMIdentifier {

    @Override
    public boolean isExecatStreetSZM(String query) {
        return PYNHelper.isSZM(AddressSchema.STR_INDEX_STREET.getField(), query, new Address(), ACCountry.CHINA, null);
    }


}
