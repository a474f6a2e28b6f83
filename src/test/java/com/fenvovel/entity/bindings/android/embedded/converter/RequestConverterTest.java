/*
 * Calls the static RequestConverter methods directly with a config whose per-job timeouts are
 * distinct numbers. It checks that each onboard request comes out with its own job's number as max
 * timeout. The shared service must already be running.
 */
package com.fenvovel.entity.bindings.android.embedded.converter;

import static org.junit.Assert.assertEquals;

import com.fenvovel.entity.bindings.android.EntityServiceConfig;
import com.fenvovel.entity.service.model.common.GeoPoint;
import com.fenvovel.entity.service.model.v4.EntityDiscoverCategoryRequest;
import com.fenvovel.entity.service.model.v4.EntityWordSuggestionRequest;
import com.fenvovel.onboard.search.places.PlaceDiscoverContext;
import com.fenvovel.entity.bindings.android.embedded.EmbeddedEntityServiceTest;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each embedded job's onboard request carries the timeout the host configured for that job. */
public class RequestConverterTest {
    /** The converters read the nearby countries of the started service. */
    @BeforeClass
    public static void start() throws Exception {
        EmbeddedEntityServiceTest.service();
    }

    /**
     * Each call builds a fresh config holding 111, 222 and 999, so a converter that reads the
     * wrong setting shows a different number.
     */
    private static EntityServiceConfig config() {
        EntityServiceConfig config = new EntityServiceConfig();
        config.setWordSuggestionTimeout(111);
        config.setDiscoverTimeout(222);
        config.setExitSearchTimeout(999);
        return config;
    }

    @Test
    public void wordSuggestionTakesTheWordSuggestionTimeout() throws Exception {
        EntityWordSuggestionRequest request = new EntityWordSuggestionRequest();
        request.setQuery("cof");
        request.setLimit(5);
        request.setLocation(new GeoPoint(37.38, -122.08));
        // Query, limit and location are all set, but only getMaxTimeout is compared with 111.
        assertEquals(111, RequestConverter.toWordSuggestionRequest(request, config()).getMaxTimeout());
    }

    @Test
    public void discoverTakesTheDiscoverTimeout() throws Exception {
        EntityDiscoverCategoryRequest request = new EntityDiscoverCategoryRequest();
        request.setCategories(Arrays.asList("226"));
        request.setLocation(new GeoPoint(37.38, -122.08));
        // The CATEGORY discover type is passed explicitly, and the timeout must be the 222 from
        // setDiscoverTimeout.
        assertEquals(222, RequestConverter.toDiscoverRequest(request, config(),
                PlaceDiscoverContext.PlaceDiscoverType.CATEGORY).getMaxTimeout());
    }
}
