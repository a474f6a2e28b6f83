/*
 * Maps an RgcIntent to the RGCRequest.RequestType constant with the same name.
 */
package com.fenvovel.entity.bindings.android.embedded.util.rgc;

import com.fenvovel.entity.service.model.v4.RgcIntent;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;

public class RgcUtil {
    /**
     * Returns null for a null intent or when no request type shares its name. For example, an
     * intent named CITY yields RequestType.CITY.
     */
    public static RGCRequest.RequestType convert(RgcIntent rgcIntent) {
        for (RGCRequest.RequestType value : RGCRequest.RequestType.values()) {
            if (rgcIntent != null && value.name().equals(rgcIntent.name())) {
                return value;
            }
        }
        return null;
    }
}
