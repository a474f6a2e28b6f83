/*
 * Holds the settings that describe an indexing target: region, product, environment, model year,
 * quater, a list of index areas, database schema and incremental flag, with clone building the
 * copy field by field.
 */
package com.fenvovel.onboard.index.address.v2;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.search.commons.types.IndexEnvironment;
import com.fenvovel.search.commons.types.Product;

import java.util.List;

public class IndexingTarget implements Cloneable {
    private Region region;
    private Product product;
    private IndexEnvironment env;
    private String modelYear;
    private String quater;
    private List<IndexArea> areaList;
    private String dbSchema;
    private boolean isIncremental;

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public IndexEnvironment getEnv() {
        return env;
    }

    public void setEnv(IndexEnvironment env) {
        this.env = env;
    }

    public String getModelYear() {
        return modelYear;
    }

    public void setModelYear(String modelYear) {
        this.modelYear = modelYear;
    }

    public String getQuater() {
        return quater;
    }

    public void setQuater(String quater) {
        this.quater = quater;
    }

    public List<IndexArea> getAreaList() {
        return areaList;
    }

    public void setAreaList(List<IndexArea> areaList) {
        this.areaList = areaList;
    }

    public Region getRegion() {
        return region;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public String getDbSchema() {
        return dbSchema;
    }

    public void setDbSchema(String dbSchema) {
        this.dbSchema = dbSchema;
    }

    public boolean isIncremental() {
        return isIncremental;
    }

    public void setIncremental(boolean isIncremental) {
        this.isIncremental = isIncremental;
    }

    @Override
    public IndexingTarget clone() {
        // The copy receives region, product, model year, quater, schema and the incremental flag
        // by reference. env and areaList stay null on it, so a caller that needs them must set
        // them on the copy. Unlike IndexingContext.clone, this declares no checked exception.
        IndexingTarget ic = new IndexingTarget();
        ic.region = region;
        ic.product = product;
        ic.modelYear = modelYear;
        ic.quater = quater;

        ic.dbSchema = dbSchema;

        ic.isIncremental = isIncremental;
        return ic;
    }
}
