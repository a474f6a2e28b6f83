package com.fenvovel.entity.bindings.android.embedded;

import static org.junit.Assert.assertEquals;

import com.fenvovel.entity.bindings.android.EntityServiceConfig;
import com.fenvovel.entity.bindings.android.EntityServiceContext;
import com.fenvovel.entity.bindings.android.IncrementalConfig;
import com.fenvovel.entity.service.model.common.GeoPoint;
import com.fenvovel.entity.service.model.v4.EntityDetailResponse;
import com.fenvovel.entity.service.model.v4.EntityRgcRequest;
import com.fenvovel.entity.service.model.v4.EntityVersionResponse;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import java.io.File;
import java.nio.charset.StandardCharsets;
import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The embedded service started as a host app starts it, on the smallest index root it loads: the
 * index meta info, the address publish meta info and an empty POI static folder (the layout the
 * index tree is read from when the root has no index_tree.json).
 */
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
        new File(root, "poi/static").mkdirs();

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
        ServiceFactory.cleanup();
        File root = TMP.newFolder("incremental");
        startOn(root, incremental);
        assertEquals(new File(root, "poi/p001").getAbsolutePath(),
                ServiceFactory.getServiceInitObject().getPoiMap().get("P001"));
    }
}
