/*
 * Builds a geocoding index for each area of an indexing target, running up to two areas at once on
 * a fixed pool of two threads. Each area task copies the target's settings into its own
 * IndexingContext, runs an IndexBuilder pipeline over it, and waits for that pipeline before the
 * task ends. For the PIPELINE provide type, admin data is cached for the context before building
 * and cleared afterwards, so the cache lasts only as long as one area's build.
 */
package com.fenvovel.onboard.index.address.v2.builders;

import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.db.model.TgStreet;
import com.fenvovel.onboard.db.utils.GlobalCache;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.onboard.index.address.v2.IndexingTarget;
import com.fenvovel.onboard.index.address.v2.dataprovider.DataProvideFactory;
import com.fenvovel.onboard.index.address.v2.util.LicenseUtil;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * The builder to build the geocoding index.
 *
 */
public class GeocodingIndexBuilder {
    private static Logger logger = org.apache.log4j.Logger.getLogger(GeocodingIndexBuilder.class);


    /**
     * Blocks until every area task has finished or 24 hours have passed; an interrupt while
     * waiting propagates to the caller.
     */
    public static void buildGeocodingIndex(final IndexingTarget target, final DataProvideFactory.ProvideType provideType) throws InterruptedException {
        ExecutorService taskExecutor = Executors.newFixedThreadPool(2);

        for (final IndexArea indexArea : target.getAreaList()) {
            taskExecutor.execute(new Runnable() {
                public void run() {
                    IndexingContext context = GeocodingIndexBuilder.createIndexingContext(target, indexArea);
                    if(DataProvideFactory.ProvideType.PIPELINE.equals(provideType)){
                        GlobalCache.cacheAdmin(context);
                    }

                    // One read thread, three build threads and one write thread, in constructor
                    // order.
                    IndexBuilder<List<TgStreet>> builder = new IndexBuilder<List<TgStreet>>(1, 3, 1, context, provideType);
                    builder.buildIndex();
                    try {
                        builder.awaitTermination();
                    } catch (InterruptedException e) {
                        // An interrupt is only logged, so the admin cache below is still cleared
                        // for this area.
                        logger.error(e);
                    }

                    if(DataProvideFactory.ProvideType.PIPELINE.equals(provideType)){
                        GlobalCache.clearAdminCache(context);
                    }
                }
            });
        }

        // No new tasks are accepted after this, but areas already queued still run.
        taskExecutor.shutdown();
        taskExecutor.awaitTermination(24, TimeUnit.HOURS);
    }

    /**
     * Each area gets its own context; every field but the area comes from the target, and
     * LicenseUtil is applied only once they are all set.
     */
    private static IndexingContext createIndexingContext(IndexingTarget target, IndexArea area) {
        IndexingContext context = new IndexingContext();

        context.setRegion(target.getRegion());
        context.setEnv(target.getEnv());
        context.setProduct(target.getProduct());
        context.setQuarter(target.getQuater());
        context.setArea(area);
        context.setDbSchema(target.getDbSchema());
        context.setModelYear(target.getModelYear());
        context.setIncremental(target.isIncremental());

        LicenseUtil.setUnlicenseSource(context);

        return context;
    }
}
