package com.fenvovel.entity.service.model.v4;

import com.fenvovel.entity.service.model.common.GeoPoint;

/**
 * A request that carries the user's location.
 */
public interface LocationAware {
    GeoPoint getLocation();
}
