/*
 * Holds one location and an RgcIntent on top of the shared request fields, and meets LocationAware
 * through getLocation.
 */
package com.fenvovel.entity.service.model.v4;

import com.fenvovel.entity.service.model.common.GeoPoint;

public class EntityRgcRequest extends EntityRequest implements LocationAware {
    private GeoPoint location;

    private RgcIntent intent;

    public GeoPoint getLocation() {
        return location;
    }

    public void setLocation(GeoPoint location) {
        this.location = location;
    }

    public RgcIntent getIntent() {
        return intent;
    }

    public void setIntent(RgcIntent intent) {
        this.intent = intent;
    }
}
