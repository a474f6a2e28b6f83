// Stand-in for the publish-meta service (com.fenvovel.database.sql.publishmeta), which no registry
// serves: the product, region, quarter and schema of a data release, kept in a local PostgreSQL.
package com.fenvovel.database.sql.publishmeta;

import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.database.containers.publishmeta.ProductMeta;

/** Finds the database schema that holds the address (geo) or POI data of a release. */
public final class DataSourceFinder {

    private DataSourceFinder() {
    }

    public static ProductMeta getGeoDBSchema(String product, String region, String quarter) {
        return PublishMetaDatabase.select(product, region, GlobalNaming.LayerKey.ADDR.name(), null, quarter);
    }

    public static ProductMeta getGeoDBSchema(String product, String region, String country, String quarter) {
        return PublishMetaDatabase.select(product, region, GlobalNaming.LayerKey.ADDR.name(), country, quarter);
    }

    public static ProductMeta getPoiDBSchema(String product, String region, String quarter) {
        return PublishMetaDatabase.select(product, region, GlobalNaming.LayerKey.POI.name(), null, quarter);
    }

    public static ProductMeta getPoiDBSchema(String product, String region, String country, String quarter) {
        return PublishMetaDatabase.select(product, region, GlobalNaming.LayerKey.POI.name(), country, quarter);
    }
}
