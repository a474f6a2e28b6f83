package com.fenvovel.entity.bindings.android.embedded;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fenvovel.entity.bindings.android.EntityServiceContext;
import com.fenvovel.entity.service.model.common.GeoPoint;
import com.fenvovel.entity.service.model.v4.EntityAddress;
import com.fenvovel.entity.service.model.v4.EntityDetailResponse;
import com.fenvovel.entity.service.model.v4.EntityRgcRequest;

/**
 * The address jobs of the embedded service on the index root the project's builders write
 * (IndexRoot): reverse geocoding of a point on a built street.
 */
public class AddressJobsTest {
    private static EmbeddedEntityService service;

    @BeforeClass
    public static void start() throws Exception {
        // the one start of the service that the job tests of this JVM share
        service = EmbeddedEntityServiceTest.service();
    }

    @Test
    public void rgcNamesTheStreetAndCityOfAPointOnABuiltStreet() {
        EntityRgcRequest request = new EntityRgcRequest();
        // on Castro St, between its door range ends 100 (37.3870,-122.0820) and 198 (37.3930,-122.0790)
        request.setLocation(new GeoPoint(37.3900, -122.0805));
        EntityDetailResponse response = service.rgc(request, new EntityServiceContext());
        assertEquals("11000", response.getStatus().getCode());
        EntityAddress address = response.getResults().get(0).getAddress();
        assertEquals("Castro St", address.getStreet().getFormattedName());
        assertEquals("Mountain View", address.getCity());
        assertEquals("CA", address.getState());
    }
}
