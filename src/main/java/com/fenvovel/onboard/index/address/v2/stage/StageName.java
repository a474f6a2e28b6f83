/*
 * Holds the country, layer and data provider type for a stage; toString gives the country's ISO3
 * name, or "geocoding-" followed by the layer name when there is no country.
 */
package com.fenvovel.onboard.index.address.v2.stage;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexLayer;
import com.fenvovel.onboard.index.address.v2.dataprovider.DataProvideFactory.ProvideType;

/**
 * Internal class for storing meta info for current stage.
 *
 */
public class StageName {
    private ACCountry country;
    private IndexLayer layer;

    private ProvideType provideType;

    public StageName(ACCountry country, IndexLayer layer, ProvideType provideType) {
        this.country = country;
        this.layer = layer;
        this.provideType = provideType;
    }

    @Override
    public String toString() {
        // When country is null, layer must be set, or name() fails.
        return country != null ? country.getIso3Name() : "geocoding-" + layer.name();
    }

    public ACCountry getCountry() {
        return country;
    }

    public void setCountry(ACCountry country) {
        this.country = country;
    }

    public IndexLayer getLayer() {
        return layer;
    }

    public void setLayer(IndexLayer layer) {
        this.layer = layer;
    }

    public boolean isAdminCenter() {
        // Requires a non-null layer.
        return layer.equals(IndexLayer.ADMIN);
    }

    public ProvideType getProvideType() {
        return provideType;
    }

    public void setProvideType(ProvideType provideType) {
        this.provideType = provideType;
    }
}
