/*
 * Carries the settings of one indexing run: environment, area, product, quarter, region, database
 * schema, incremental flag, model year, size limit, and for each country the address data sources
 * that are unlicensed. clone builds a new context by hand through the setters rather than through
 * Object.clone. Most values are handed over by reference, so the copy and the original share the
 * same objects.
 */
package com.fenvovel.onboard.index.address.v2;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.search.commons.types.IndexEnvironment;
import com.fenvovel.search.commons.types.Product;
import com.fenvovel.search.policy.datatypes.AddressDataSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IndexingContext implements Cloneable {

    private IndexEnvironment env;
    private IndexArea area;
    private Product product;
    private String quarter;
    private Region region;
    private String dbSchema;
    private boolean isIncremental;
    private String modelYear;
    private String limitSize;

    // key is country, value is unlicensed data source list
    private Map<ACCountry, List<AddressDataSource>> unLicensedSource = new HashMap<>();

    public IndexEnvironment getEnv() {
        return env;
    }

    public void setEnv(IndexEnvironment env) {
        this.env = env;
    }

    public String getLimitSize() {
        return limitSize;
    }

    public void setLimitSize(String limitSize) {
        this.limitSize = limitSize;
    }

    public String getModelYear() {
        return modelYear;
    }

    public void setModelYear(String modelYear) {
        this.modelYear = modelYear;
    }

    public IndexArea getArea() {
        return area;
    }

    public void setArea(IndexArea area) {
        this.area = area;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public String getQuarter() {
        return quarter;
    }

    public void setQuarter(String quarter) {
        this.quarter = quarter;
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

    @Override
    public IndexingContext clone() throws CloneNotSupportedException {
        // env and limitSize are not copied, so they are null on the returned context. The
        // unlicensed source map is passed as the same instance, so entries added or removed
        // through either context are seen by both. This body never throws the declared
        // CloneNotSupportedException.
        IndexingContext ic = new IndexingContext();
        ic.setProduct(product);
        ic.setQuarter(quarter);
        ic.setRegion(region);
        ic.setDbSchema(dbSchema);

        ic.setIncremental(isIncremental);
        ic.setArea(area);
        ic.setModelYear(modelYear);
        ic.setUnLicensedSource(unLicensedSource);
        return ic;
    }

    public boolean isIncremental() {
        return isIncremental;
    }

    public void setIncremental(boolean isIncremental) {
        this.isIncremental = isIncremental;
    }

    public Map<ACCountry, List<AddressDataSource>> getUnLicensedSource() {
        return unLicensedSource;
    }

    public void setUnLicensedSource(Map<ACCountry, List<AddressDataSource>> unLicensedSource) {
        this.unLicensedSource = unLicensedSource;
    }

    @Override
    public String toString() {
        return "IndexingContext{" +
                "env=" + env +
                ", area=" + area +
                ", product=" + product +
                ", quarter='" + quarter + '\'' +
                ", region=" + region +
                ", dbSchema='" + dbSchema + '\'' +
                ", isIncremental=" + isIncremental +
                ", modelYear='" + modelYear + '\'' +
                ", limitSize='" + limitSize + '\'' +
                ", unLicensedSource=" + unLicensedSource +
                '}';
    }

}
