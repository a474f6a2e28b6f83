/*
 * Checks that PostalcodeNormalizer writes five-digit codes as three digits, a space and two
 * digits.
 */
package com.fenvovel.query.knowledge.address.zipcode;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import com.fenvovel.address.common.datatype.ACCountry;

import org.junit.Test;

/** Postal codes as the index builders and the geocoder normalize them. */
public class PostalcodeNormalizerTest {

    @Test
    public void fiveDigitCodesGetOneSpaceWithOrWithoutASeparator() {
        // Each of the three countries gets the same two checks.
        for (ACCountry country : new ACCountry[] {ACCountry.SWEDEN, ACCountry.CZECH_REPUBLIC, ACCountry.SLOVAKIA}) {
            // A bare "11000" and a hyphenated "110-00" both come back as one code, "110 00".
            assertEquals(Arrays.asList("110 00"), PostalcodeNormalizer.getListOfNormalizedPostalCodes(country, "11000"));
            assertEquals(Arrays.asList("110 00"), PostalcodeNormalizer.getListOfNormalizedPostalCodes(country, "110-00"));
        }
    }
}
