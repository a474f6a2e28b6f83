/*
 * Returns the discovered brands, each wrapped in an EntityBrand, plus a Metadata object, on top of
 * EntityResponseBasic's fields.
 */
package com.fenvovel.entity.service.model.v4;

import java.util.List;

public class EntityDiscoverBrandResponse extends EntityResponseBasic {
    private List<EntityBrand> brands;

    private Metadata metadata;

    public List<EntityBrand> getBrands() {
        return brands;
    }

    public void setBrands(List<EntityBrand> brands) {
        this.brands = brands;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }
}
