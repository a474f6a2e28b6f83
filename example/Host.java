import com.fenvovel.entity.bindings.android.EntityServiceConfig;
import com.fenvovel.entity.bindings.android.EntityServiceContext;
import com.fenvovel.entity.bindings.android.embedded.EmbeddedEntityService;
import com.fenvovel.entity.service.model.common.GeoPoint;
import com.fenvovel.entity.service.model.json.EntityJsonConverter;
import com.fenvovel.entity.service.model.v4.*;

/**
 * Plays the host app's part: starts the embedded service on an index root and makes one call.
 * Usage: java -cp "$CP" example/Host.java <index root> <job> [<request as JSON>]
 * Jobs: search, suggestions, wordSuggestion, detail, rgc, discoverCategory, discoverBrand,
 * categories, groupSearch, exitSearch, action, version. The response is printed as JSON.
 */
public class Host {
    public static void main(String[] args) throws Exception {
        EntityServiceConfig config = new EntityServiceConfig();
        config.setEmbeddedIndexPath(args[0]);
        config.setEmbeddedActionLogDBPath(new java.io.File(args[0], "action").getAbsolutePath()); // action log folder
        config.setInitLocation(new GeoPoint(37.3861, -122.0839));
        config.setEnableEmbeddedPersonalization(true); // the action job stores its rows
        config.setAsyncInitialization(false); // the constructor returns once every init task ran
        EmbeddedEntityService service = new EmbeddedEntityService(config);
        EntityServiceContext context = new EntityServiceContext();
        String json = args.length > 2 ? args[2] : "{}";
        Object response;
        switch (args[1]) {
            case "search": response = service.search(EntityJsonConverter.fromJson(json, EntitySearchRequest.class), context); break;
            case "suggestions": response = service.suggestions(EntityJsonConverter.fromJson(json, EntitySuggestionRequest.class), context); break;
            case "wordSuggestion": response = service.wordSuggestion(EntityJsonConverter.fromJson(json, EntityWordSuggestionRequest.class), context); break;
            case "detail": response = service.detail(EntityJsonConverter.fromJson(json, EntityDetailRequest.class), context); break;
            case "rgc": response = service.rgc(EntityJsonConverter.fromJson(json, EntityRgcRequest.class), context); break;
            case "discoverCategory": response = service.discoverCategory(EntityJsonConverter.fromJson(json, EntityDiscoverCategoryRequest.class), context); break;
            case "discoverBrand": response = service.discoverBrand(EntityJsonConverter.fromJson(json, EntityDiscoverBrandRequest.class), context); break;
            case "categories": response = service.categories(EntityJsonConverter.fromJson(json, EntityCategoryRequest.class), context); break;
            case "groupSearch": response = service.groupSearch(EntityJsonConverter.fromJson(json, EntityGroupSearchRequest.class), context); break;
            case "exitSearch": response = service.exitSearch(EntityJsonConverter.fromJson(json, EntityExitSearchRequest.class), context); break;
            case "action": response = service.action(EntityJsonConverter.fromJson(json, EntityActionReportingRequest.class), context); break;
            case "version": response = service.version(); break;
            default: throw new IllegalArgumentException("unknown job: " + args[1]);
        }
        System.out.println(EntityJsonConverter.toJson(response));
        System.exit(0);
    }
}
