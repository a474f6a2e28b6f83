package com.fenvovel.entity.bindings.android.embedded;

import static org.junit.Assert.assertEquals;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.entity.bindings.android.EntityServiceConfig;
import com.fenvovel.entity.bindings.android.EntityServiceContext;
import com.fenvovel.entity.bindings.android.IncrementalConfig;
import com.fenvovel.entity.service.model.common.BoundingBox;
import com.fenvovel.entity.service.model.common.GeoPoint;
import com.fenvovel.entity.service.model.v4.EntityDetailResponse;
import com.fenvovel.entity.service.model.v4.EntityRgcRequest;
import com.fenvovel.entity.service.model.v4.EntitySearchRequest;
import com.fenvovel.entity.service.model.v4.EntitySearchResponse;
import com.fenvovel.entity.service.model.v4.EntitySuggestionRequest;
import com.fenvovel.entity.service.model.v4.EntitySuggestionResponse;
import com.fenvovel.entity.service.model.v4.EntityVersionResponse;
import com.fenvovel.onboard.commons.spaceinfo.IndexPathUtil;
import com.fenvovel.onboard.index.places.poi.PoiIndexBuilder;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.search.commons.types.IndexEdition;
import com.fenvovel.search.commons.types.ModelYear;
import com.fenvovel.search.commons.types.Product;
import java.io.File;
import java.nio.charset.StandardCharsets;
import org.apache.commons.io.FileUtils;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The embedded service started as a host app starts it, on the smallest index root it loads: the
 * index meta info, the address publish meta info, one POI written by PoiIndexBuilder into the
 * static POI index, and the index tree (index_tree.json) that IndexPathUtil writes for region NA.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EmbeddedEntityServiceTest {
    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();

    private static EmbeddedEntityService service;

    @BeforeClass
    public static void start() throws Exception {
        service = startOn(TMP.newFolder("index"));
    }

    /** Writes the index root into the given folder and starts the service on it. */
    public static EmbeddedEntityService startOn(File root) throws Exception {
        return startOn(root, null);
    }

    private static EmbeddedEntityService startOn(File root, IncrementalConfig incrementalConfig) throws Exception {
        FileUtils.writeStringToFile(new File(root, "metainfo.properties"),
                "REGION=NA\nPROGRAM=DENALI\nVERSION=1.0\nPHASE=DEV\nBUILD_TIME=20260101\nQUARTER=26Q1\n",
                StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(root, "address/publishMetaInfo.txt"), "", StandardCharsets.UTF_8);
        writePoiIndex(root);

        EntityServiceConfig config = new EntityServiceConfig();
        config.setEmbeddedIndexPath(root.getAbsolutePath());
        config.setEmbeddedActionLogDBPath(new File(root, "action.db").getAbsolutePath());
        config.setInitLocation(new GeoPoint(37.3861, -122.0839));
        // As hosts do: the init tasks run on their own thread, the constructor returns once the
        // index tree, meta info and first searchers are loaded.
        config.setAsyncInitialization(true);
        config.setIncrementalConfig(incrementalConfig);
        return new EmbeddedEntityService(config);
    }

    /**
     * One coffee shop near the init location, built as the POI index build does from its CSV; the
     * chain, category and admin indexes it reads are empty.
     */
    private static void writePoiIndex(File root) throws Exception {
        Region.updateRegion("NA");
        File chain = new File(root, "knowledge/chain");
        File category = new File(root, "knowledge/category");
        for (File dir : new File[] {chain, category, new File(root, "admin")}) {
            new IndexWriter(FSDirectory.open(dir), new IndexWriterConfig(Version.LUCENE_45, new KeywordAnalyzer()))
                    .close();
        }
        // brand_name_gather: name@-@language@-@@-@@-@@-@@-@28 (28 = official name).
        File csv = new File(root, "poi.csv");
        FileUtils.writeStringToFile(csv, "poi_id,country,vendor_poi_id,dis_lat,dis_lon,nav_lat,nav_lon,address_gather,"
                + "brand_name_gather,category_id_gather,chain_gather,airport_code,vendor_code,is_national,"
                + "is_state_importance,is_city_importance\n"
                + "1001,USA,,37.3880,-122.0830,,,,Blue Bottle Coffee@-@ENG@-@@-@@-@@-@@-@28,600,,,NOCO,,,\n",
                StandardCharsets.UTF_8);
        PoiIndexBuilder builder = new PoiIndexBuilder(chain, category, GlobalNaming.ProductKey.DENALI,
                GlobalNaming.SpaceKey.NA);
        builder.initSearcher();
        builder.buildPoiIndex(csv, new File(root, "poi/static"), null, null, true);
        IndexPathUtil.createIndexTree(root.getAbsolutePath(), Region.NA, Product.DENALI, ModelYear.MY20,
                IndexEdition.STANDARD);
    }

    @Test
    public void searchFindsAPlaceByNameInABoxAroundTheLocation() {
        EntitySearchRequest request = new EntitySearchRequest();
        request.setQuery("blue bottle");
        request.setLocation(new GeoPoint(37.3861, -122.0839));
        BoundingBox box = new BoundingBox();
        box.setBottomLeft(new GeoPoint(37.30, -122.20));
        box.setTopRight(new GeoPoint(37.50, -122.00));
        request.setBbox(box);
        EntitySearchResponse response = service.search(request, new EntityServiceContext());
        assertEquals("11000", response.getStatus().getCode());
        assertEquals(1, response.getResults().size());
        assertEquals("Blue Bottle Coffee", response.getResults().get(0).getPlace().getName());
    }

    @Test
    public void suggestionsCompleteAPlaceName() {
        EntitySuggestionRequest request = new EntitySuggestionRequest();
        request.setQuery("blue bot");
        request.setLocation(new GeoPoint(37.3861, -122.0839));
        EntitySuggestionResponse response = service.suggestions(request, new EntityServiceContext());
        assertEquals("11000", response.getStatus().getCode());
        assertEquals("P-1001", response.getResults().get(0).getId());
    }

    @Test
    public void versionReportsTheIndexMetaInfo() {
        EntityVersionResponse response = service.version();
        assertEquals("11000", response.getStatus().getCode());
        assertEquals("NA", response.getDataVersions().get(EntityVersionResponse.Data.REGION));
        assertEquals("DENALI", response.getDataVersions().get(EntityVersionResponse.Data.PROGRAM));
        assertEquals("26Q1", response.getDataVersions().get(EntityVersionResponse.Data.QUARTER));
    }

    @Test
    public void rgcWithoutALocationIsAnInvalidRequest() {
        EntityDetailResponse response = service.rgc(new EntityRgcRequest(), new EntityServiceContext());
        assertEquals("12400", response.getStatus().getCode());
    }

    @Test
    public void theHostsIncrementalContextsReachTheIndexTree() throws Exception {
        IncrementalConfig incremental = new IncrementalConfig();
        incremental.setPoiContext("{\"space\":[{\"space_name\":\"P001\",\"path\":\"poi/p001\",\"version\":\"1\"}]}");
        // The shared service's init thread must end before its state is cleaned up. Searchers
        // the suggestion commands hold from the first start stay, so this test runs after them.
        awaitInitialization();
        ServiceFactory.cleanup();
        File root = TMP.newFolder("incremental");
        startOn(root, incremental);
        assertEquals(new File(root, "poi/p001").getAbsolutePath(),
                ServiceFactory.getServiceInitObject().getPoiMap().get("P001"));
    }

    private static void awaitInitialization() throws InterruptedException {
        for (int i = 0; i < 600 && !ServiceFactory.isInitializeComplete(); i++) {
            Thread.sleep(100);
        }
    }
}
