// Stand-in for the content flow job parameters (com.fenvovel.content.flow), which no registry
// serves: the product, layer and space of a job, and the data source it reads.
package com.fenvovel.content.flow;

import com.fenvovel.content.dns.GlobalNaming;

import java.util.Locale;

/** The product, layer and space a content job works on. */
public class JobParams {
    private final GlobalNaming.ProductKey product;
    private final GlobalNaming.LayerKey layer;
    private final GlobalNaming.SpaceKey space;

    public JobParams(GlobalNaming.ProductKey product, GlobalNaming.LayerKey layer, GlobalNaming.SpaceKey space) {
        this.product = product;
        this.layer = layer;
        this.space = space;
    }

    public GlobalNaming.ProductKey getProduct() {
        return product;
    }

    public GlobalNaming.LayerKey getLayer() {
        return layer;
    }

    /**
     * The name of the production data source of the job: the system property
     * content.flow.datasource.PRODUCT.LAYER.SPACE when set, else product_layer_space in lower case.
     */
    public String getProdDataSourceName() {
        String key = product.name() + "." + layer.name() + "." + space.name();
        String configured = System.getProperty("content.flow.datasource." + key);
        if (configured != null && !configured.isEmpty()) {
            return configured;
        }
        return (product.name() + "_" + layer.name() + "_" + space.name()).toLowerCase(Locale.ROOT);
    }
}
