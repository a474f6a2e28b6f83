// Stand-in for the publish-meta service's containers (com.fenvovel.database.containers.publishmeta),
// which no registry serves: the product, region, quarter and schema of a data release, kept in
// a local PostgreSQL database.
package com.fenvovel.database.containers.publishmeta;

/** One publication of an index built from a data release. */
public class PublishMeta {
    private String id;
    private String app_id;
    private String base_db_schema;
    private String current_db_schema;
    private String data_vendor;
    private IndexType index_type;
    private String layer_id;
    private String layer_schema_version;
    private String product_id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setId(int id) {
        this.id = String.valueOf(id);
    }

    public String getApp_id() {
        return app_id;
    }

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public String getBase_db_schema() {
        return base_db_schema;
    }

    public void setBase_db_schema(String base_db_schema) {
        this.base_db_schema = base_db_schema;
    }

    public String getCurrent_db_schema() {
        return current_db_schema;
    }

    public void setCurrent_db_schema(String current_db_schema) {
        this.current_db_schema = current_db_schema;
    }

    public String getData_vendor() {
        return data_vendor;
    }

    public void setData_vendor(String data_vendor) {
        this.data_vendor = data_vendor;
    }

    public IndexType getIndex_type() {
        return index_type;
    }

    public void setIndex_type(IndexType index_type) {
        this.index_type = index_type;
    }

    public String getLayer_id() {
        return layer_id;
    }

    public void setLayer_id(String layer_id) {
        this.layer_id = layer_id;
    }

    public String getLayer_schema_version() {
        return layer_schema_version;
    }

    public void setLayer_schema_version(String layer_schema_version) {
        this.layer_schema_version = layer_schema_version;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }
}
