/*
 * Builds street documents for one whole country, passing a null version to StreetDocCreator.
 */
package com.fenvovel.onboard.index.address.db.street;

import com.fenvovel.address.common.datatype.ACCountry;

public class CountryWiseStreetDocCreator extends StreetDocCreator
{

    public CountryWiseStreetDocCreator(ACCountry country)
    {
        super(country, null);

    }
}
