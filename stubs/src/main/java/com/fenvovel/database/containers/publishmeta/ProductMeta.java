// Stand-in for the publish-meta service's containers (com.fenvovel.database.containers.publishmeta),
// which no registry serves: the product, region, quarter and schema of a data release, kept in
// a local PostgreSQL database.
package com.fenvovel.database.containers.publishmeta;

import com.fenvovel.content.dns.GlobalNaming;

/**
 * One data release of a product: its region (space), layer, quarter, and the database schemas
 * of this quarter and the one before.
 */
public class ProductMeta {
    private String id;
    private GlobalNaming.ProductKey product;
    private GlobalNaming.SpaceKey region;
    private GlobalNaming.LayerKey layer;
    private String curQuarter;
    private String curSchema;
    private String preSchema;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public GlobalNaming.ProductKey getProduct() {
        return product;
    }

    public void setProduct(GlobalNaming.ProductKey product) {
        this.product = product;
    }

    public GlobalNaming.SpaceKey getRegion() {
        return region;
    }

    public void setRegion(GlobalNaming.SpaceKey region) {
        this.region = region;
    }

    public GlobalNaming.LayerKey getLayer() {
        return layer;
    }

    public void setLayer(GlobalNaming.LayerKey layer) {
        this.layer = layer;
    }

    public String getCurQuarter() {
        return curQuarter;
    }

    public void setCurQuarter(String curQuarter) {
        this.curQuarter = curQuarter;
    }

    public String getCurSchema() {
        return curSchema;
    }

    public void setCurSchema(String curSchema) {
        this.curSchema = curSchema;
    }

    public String getPreSchema() {
        return preSchema;
    }

    public void setPreSchema(String preSchema) {
        this.preSchema = preSchema;
    }

    @Override
    public String toString() {
        return "ProductMeta[" + id + ", " + product + ", " + region + ", " + layer + ", " + curQuarter + ", " + curSchema + "]";
    }
}
