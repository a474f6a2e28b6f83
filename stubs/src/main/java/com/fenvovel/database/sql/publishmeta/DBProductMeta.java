// Stand-in for the publish-meta service (com.fenvovel.database.sql.publishmeta), which no registry
// serves: the product, region, quarter and schema of a data release, kept in a local PostgreSQL.
package com.fenvovel.database.sql.publishmeta;

import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.database.containers.publishmeta.ProductMeta;

/** Looks up data releases in the publish-meta database. */
public final class DBProductMeta {

    private DBProductMeta() {
    }

    /** The release of the product, space and layer in the quarter, or null. */
    public static ProductMeta selectProductMeta(GlobalNaming.ProductKey product, GlobalNaming.SpaceKey space,
            GlobalNaming.LayerKey layer, String quarter) {
        return PublishMetaDatabase.select(product.name(), space.name(), layer.name(), null, quarter);
    }
}
