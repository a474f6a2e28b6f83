/*
 * Runs one TopAdminExecutor for every Region on a pool of two threads. getProductMeta resolves
 * each region's address product metadata on the main thread before that region's executor is
 * queued. main then shuts the pool down and waits for the queued executors to finish.
 */
package com.fenvovel.onboard.index.address.admin.utils;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.database.containers.publishmeta.ProductMeta;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.IndexPublishHelper;
import com.fenvovel.onboard.index.address.admin.generator.TopAdminExecutor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class TopAdminGenerator {

    private static final Logger logger = Logger.getLogger(TopAdminGenerator.class);

    /**
     * Locale.ROOT keeps lowercasing free of locale-specific rules such as the Turkish dotted i.
     */
    private static Set<String> toLowerCases(Collection<String> collection) {
        Set<String> lowerCases = new HashSet<>();
        for (String str : collection) {
            lowerCases.add(str.toLowerCase(Locale.ROOT));
        }
        return lowerCases;
    }

    /**
     * Tries the versions newest first under "ford", then the same versions under "denali", and
     * returns the first non-null result. Lookup errors are logged and the next version is tried.
     * If nothing is found the JVM exits with -1, so the final return is not reached.
     */
    private static ProductMeta getProductMeta(Region region) {
        String[] versions = new String[]{"17q2", "17q1", "16q4", "16q3", "16q2"};
        for (String version : versions) {
            try {
                ProductMeta productMeta = IndexPublishHelper.getProductMeta("ford", region.getRegionName(),
                        "address", version, null);
                if (productMeta != null) return productMeta;
            } catch (SearchFlowException e) {
                logger.error(e.getMessage(), e);
            }
        }
        for (String version : versions) {
            try {
                ProductMeta productMeta = IndexPublishHelper.getProductMeta("denali", region.getRegionName(),
                        "address", version, null);
                if (productMeta != null) return productMeta;
            } catch (SearchFlowException e) {
                logger.error(e.getMessage(), e);
            }
        }
        logger.error("Could not get product meta for " + region);
        System.exit(-1);
        return null;
    }

    public static void main(String[] args) {
        // getProductMeta runs here on the main thread, so its exit for one region also stops
        // executors already running for earlier regions.
        ExecutorService service = Executors.newFixedThreadPool(2);
        for (Region region : Region.values()) {
            logger.info("Start to process region : " + region);
            service.execute(new TopAdminExecutor(region, getProductMeta(region)));
        }
        try {
            service.shutdown();
            // Waits at most 24 hours; the result is not checked, and main returns either way.
            service.awaitTermination(24, TimeUnit.HOURS);
        } catch (InterruptedException e) {
            logger.error(e.getMessage(), e);
        }
    }
}
