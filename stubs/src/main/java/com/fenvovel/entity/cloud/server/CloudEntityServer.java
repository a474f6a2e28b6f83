// Stand-in for the maker's entity search server, the cloud end point that CloudEntityService calls
// (GET and POST <end point>/entity/v4/<job>/json), which cannot be had. It checks the api key and
// signature it is started with, turns each call back into its Entity*Request (V4RequestParser),
// answers it with the project's own embedded engine (EmbeddedEntityService) on an index root, and
// writes the response with EntityJsonConverter.
// Start: java -cp ... com.fenvovel.entity.cloud.server.CloudEntityServer <index root> <port> [key secret];
// a text that comes without a location is searched around the init location 37.3861,-122.0839.
package com.fenvovel.entity.cloud.server;

import com.fenvovel.entity.bindings.android.EntityService;
import com.fenvovel.entity.bindings.android.EntityServiceConfig;
import com.fenvovel.entity.bindings.android.EntityServiceContext;
import com.fenvovel.entity.bindings.android.cloud.V4Params;
import com.fenvovel.entity.bindings.android.commons.util.MD5;
import com.fenvovel.entity.bindings.android.embedded.EmbeddedEntityService;
import com.fenvovel.entity.bindings.android.helper.EntityServiceStatusHelper;
import com.fenvovel.entity.service.model.common.GeoPoint;
import com.fenvovel.entity.service.model.json.EntityJsonConverter;
import com.fenvovel.entity.service.model.v4.EntityDtsFilterRequest;
import com.fenvovel.entity.service.model.v4.EntityDtsFilterResponse;
import com.fenvovel.entity.service.model.v4.EntityDtsRequest;
import com.fenvovel.entity.service.model.v4.EntityDtsResponse;
import com.fenvovel.entity.service.model.v4.EntityExitSearchRequest;
import com.fenvovel.entity.service.model.v4.EntityRequest;
import com.fenvovel.entity.service.model.v4.EntityResponseBasic;
import com.fenvovel.entity.service.model.v4.EntityServiceStatus;
import com.fenvovel.search.commons.types.Region;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.apache.commons.io.IOUtils;

/** The v4 entity end point over the JDK's HTTP server, one engine behind every job. */
public class CloudEntityServer {
    /** The path every call starts with: the end point's own "entity/" and the api version. */
    private static final String PATH = "/entity/" + V4Params.VERSION + "/";

    private final EntityService engine;
    private final String apiKey;
    private final String apiSecret;
    private final HttpServer server;

    /** A null key takes every call; else the key and signature headers must match key and secret. */
    private CloudEntityServer(EntityService engine, int port, String apiKey, String apiSecret) throws IOException {
        this.engine = engine;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.server = HttpServer.create(new InetSocketAddress(port), 0);
        this.server.createContext(PATH, this::handle);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2 && args.length != 4) {
            System.err.println("usage: CloudEntityServer <index root> <port> [key secret]");
            System.exit(2);
        }
        EntityServiceConfig config = new EntityServiceConfig();
        config.setEmbeddedIndexPath(new File(args[0]).getAbsolutePath());
        config.setInitLocation(new GeoPoint(37.3861, -122.0839));
        CloudEntityServer server = new CloudEntityServer(new EmbeddedEntityService(config),
                Integer.parseInt(args[1]), args.length > 2 ? args[2] : null, args.length > 2 ? args[3] : null);
        server.server.start();
        System.out.println("listening on port " + server.server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            String path = exchange.getRequestURI().getPath();
            boolean signed = signed(exchange.getRequestHeaders());
            Object response = null;
            if (signed && path.endsWith("/json") && path.length() > PATH.length() + "/json".length()) {
                response = answer(path.substring(PATH.length(), path.length() - "/json".length()),
                        V4RequestParser.params(exchange.getRequestURI().getRawQuery()),
                        IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8),
                        exchange.getRequestHeaders());
            }
            if (!signed) {
                status = 401;
                body = "invalid api key or signature";
            } else if (response == null) {
                status = 404;
                body = "no such job: " + path;
            } else {
                body = EntityJsonConverter.toJson(response);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = e.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                status == 200 ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** x-tn-api_signature is "key:ts:MD5(key:ts:secret)", as CloudHttpService signs. */
    private boolean signed(Headers headers) {
        if (apiKey == null) {
            return true;
        }
        String signature = headers.getFirst("x-tn-api_signature");
        String[] parts = signature == null ? new String[0] : signature.split(":");
        return apiKey.equals(headers.getFirst("x-tn-api_key")) && parts.length == 3 && apiKey.equals(parts[0])
                && parts[2].equals(MD5.generateMD5(apiKey + ":" + parts[1] + ":" + apiSecret));
    }

    /** The engine's answer to one job, or null for a job the end point does not have. */
    private Object answer(String job, Map<String, String> params, String body, Headers headers) {
        EntityServiceContext context = new EntityServiceContext();
        switch (job) {
            case V4Params.API_SEARCH:
                return engine.search(fromHeaders(V4RequestParser.search(params), headers), context);
            case V4Params.API_SUGGESTION:
                return engine.suggestions(fromHeaders(V4RequestParser.suggestion(params), headers), context);
            case V4Params.API_WORD_SUGGESTION:
                return engine.wordSuggestion(fromHeaders(V4RequestParser.wordSuggestion(params), headers), context);
            case V4Params.API_DETAIL:
                return engine.detail(fromHeaders(V4RequestParser.detail(params), headers), context);
            case V4Params.API_RGC:
                return engine.rgc(fromHeaders(V4RequestParser.rgc(params), headers), context);
            case V4Params.API_CATEGORY:
                return engine.categories(fromHeaders(V4RequestParser.category(params), headers), context);
            case V4Params.API_GROUP_SEARCH:
                return engine.groupSearch(fromHeaders(V4RequestParser.groupSearch(params), headers), context);
            case V4Params.API_DISCOVER_CATEGORY:
                return engine.discoverCategory(fromHeaders(V4RequestParser.discoverCategory(params), headers), context);
            case V4Params.API_DISCOVER_BRAND:
                return engine.discoverBrand(fromHeaders(V4RequestParser.discoverBrand(params), headers), context);
            case V4Params.API_VERSION:
                return engine.version();
            case V4Params.API_EXIT_SEARCH:
                return engine.exitSearch(
                        fromHeaders(EntityJsonConverter.fromJson(body, EntityExitSearchRequest.class), headers), context);
            case V4Params.API_DRIVE_TIME_SEARCH:
                try {
                    return engine.drivingSearch(
                            fromHeaders(EntityJsonConverter.fromJson(body, EntityDtsRequest.class), headers), context);
                } catch (UnsupportedOperationException e) {
                    return notSupported(new EntityDtsResponse(), e);
                }
            case V4Params.API_DRIVE_TIME_FILTER_SEARCH:
                try {
                    return engine.drivingFilterSearch(
                            fromHeaders(EntityJsonConverter.fromJson(body, EntityDtsFilterRequest.class), headers), context);
                } catch (UnsupportedOperationException e) {
                    return notSupported(new EntityDtsFilterResponse(), e);
                }
            default:
                return null;
        }
    }

    /** The caller's key, region and personalization switch travel in headers. */
    private static <T extends EntityRequest> T fromHeaders(T request, Headers headers) {
        request.setApiKey(headers.getFirst("x-tn-api_key"));
        if (headers.getFirst("x-tn-search-region") != null) {
            request.setRegion(Region.valueOf(headers.getFirst("x-tn-search-region")));
        }
        if (headers.getFirst("x-tn-search-personalize") != null) {
            request.setEnablePersonalization(Boolean.parseBoolean(headers.getFirst("x-tn-search-personalize")));
        }
        return request;
    }

    private static EntityResponseBasic notSupported(EntityResponseBasic response, UnsupportedOperationException e) {
        response.setStatus(EntityServiceStatusHelper.createResponseStatus(EntityServiceStatus.MOTHOD_NOT_SUPPORTED,
                e.getMessage()));
        return response;
    }
}
