/*
 * Wraps one Brand under the JSON key brand, the form listed in brand discovery responses.
 */
package com.fenvovel.entity.service.model.v4;

public class EntityBrand {
    private Brand brand;

    public Brand getBrand() {
        return brand;
    }

    public void setBrand(Brand brand) {
        this.brand = brand;
    }
}
