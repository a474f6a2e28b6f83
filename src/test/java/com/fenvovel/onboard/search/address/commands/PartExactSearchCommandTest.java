/*
 * Checks that PartExactSearchCommand does not skip a STREET request that has a street, city and
 * state but no door. For that, GeocodingConfigHelper's private static DEFAULT_SEARCHCONFIGURE is
 * swapped by reflection for a configure that ignores only "city". The original value is put back
 * in a finally block, so later tests see the default even if the assertion fails.
 */
package com.fenvovel.onboard.search.address.commands;

import static org.junit.Assert.assertFalse;

import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.helper.GeocodingConfigHelper;
import com.fenvovel.onboard.search.address.helper.SearchConfigure;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The part-exact search runs for a street search whose given city is ignored and whose given
 * state is checked, also when no door was given.
 */
public class PartExactSearchCommandTest {

    @Test
    public void runsWithAnIgnoredAndACheckedAdminFieldAndNoDoor() throws Exception {
        Address address = new Address();
        address.setStreet("Castro Street");
        address.setCity("Mountain View");
        address.setState("CA");
        GeoCodingRequest request = new GeoCodingRequest(address);
        request.setType(GeoCodingRequest.SearchType.STREET);
        // The request carries an empty StdAddress rather than none.
        request.setStdAddress(new StdAddress());
        ResponseWrapper<GeoCodingResponse> response = new ResponseWrapper<GeoCodingResponse>();
        response.setResponse(new GeoCodingResponse());

        // Only city is ignored, so state stays a checked admin field; the skip decision is tested
        // with one field of each kind.
        SearchConfigure ignoreCity = new SearchConfigure();
        ignoreCity.addIgnoreField("city");
        Field field = GeocodingConfigHelper.class.getDeclaredField("DEFAULT_SEARCHCONFIGURE");
        field.setAccessible(true);
        // The field is static, so get and set take null as their target; the old value is kept for
        // the restore.
        Object old = field.get(null);
        field.set(null, ignoreCity);
        try {
            // The context wrapper holds no context object; isSkipped is expected to decide from
            // the request and the configure alone.
            assertFalse(new PartExactSearchCommand().isSkipped(new RequestWrapper<GeoCodingRequest>(request),
                    new ContextWrapper<GeoCodingContext>(), response));
        } finally {
            field.set(null, old);
        }
    }
}
