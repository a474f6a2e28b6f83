package com.fenvovel.entity.bindings.android.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvovel.entity.bindings.android.EntityServiceConfig;
import com.fenvovel.entity.bindings.android.EntityServiceContext;
import com.fenvovel.entity.service.model.common.GeoPoint;
import com.fenvovel.entity.service.model.v4.EntitySearchRequest;
import com.fenvovel.entity.service.model.v4.EntitySearchResponse;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The cloud twin's search job against a local HTTP server that plays the cloud end point. */
public class CloudEntityServiceTest {
    private HttpServer server;
    private final Map<String, String> seen = new ConcurrentHashMap<String, String>();
    private volatile int status = 200;
    private volatile String body;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen.put("path", exchange.getRequestURI().getPath());
            seen.put("query", String.valueOf(exchange.getRequestURI().getRawQuery()));
            seen.put("signature", String.valueOf(exchange.getRequestHeaders().getFirst("x-tn-api_signature")));
            seen.put("personalize", String.valueOf(exchange.getRequestHeaders().getFirst("x-tn-search-personalize")));
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private CloudEntityService service() {
        EntityServiceConfig config = new EntityServiceConfig();
        config.setCloudEndPoint("http://127.0.0.1:" + server.getAddress().getPort());
        config.setApiKey("key1");
        config.setApiSecret("secret1");
        return new CloudEntityService(config);
    }

    private static EntitySearchRequest request() {
        EntitySearchRequest request = new EntitySearchRequest();
        request.setQuery("coffee");
        request.setLocation(new GeoPoint(37.5, -122.25));
        return request;
    }

    @Test
    public void searchSendsASignedRequestAndReadsResultsAndPaging() {
        body = "{\"status\":{\"code\":\"11000\",\"message\":\"ok\"},"
                + "\"results\":[{\"id\":\"P1\",\"type\":\"place\"},{\"id\":\"P2\",\"type\":\"address\"}],"
                + "\"action_urls\":[{\"name\":\"Next-Page\",\"value\":\"http://h/search?context=abc\"}]}";
        EntitySearchResponse response = service().search(request(), new EntityServiceContext());

        assertEquals("/entity/v4/search/json", seen.get("path"));
        assertTrue(seen.get("query"), seen.get("query").contains("query=coffee"));
        String[] sig = seen.get("signature").split(":");
        assertEquals("key1", sig[0]);
        assertEquals(DigestUtils.md5Hex("key1:" + sig[1] + ":secret1"), sig[2]);
        assertEquals("true", seen.get("personalize"));

        assertEquals("11000", response.getStatus().getCode());
        assertEquals(2, response.getResults().size());
        assertEquals("P2", response.getResults().get(1).getId());
        assertEquals("abc", response.getPaginationContext().getNextPageContext());
        assertNull(response.getPaginationContext().getPrevPageContext());
    }

    @Test
    public void aFailingEndPointBecomesAnErrorStatus() {
        status = 503;
        body = "down";
        EntitySearchResponse response = service().search(request(), new EntityServiceContext());
        assertEquals("12500", response.getStatus().getCode());
        assertTrue(response.getStatus().getMessage().contains("503"));
    }
}
