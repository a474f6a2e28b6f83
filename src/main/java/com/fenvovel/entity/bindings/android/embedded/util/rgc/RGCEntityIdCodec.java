package com.fenvovel.entity.bindings.android.embedded.util.rgc;

import com.fenvovel.entity.commons.util.Base64;
import com.fenvovel.entity.service.model.common.GeoPoint;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Codec to encode and decode a location as a Base64 "lat,lon" id
 */
public class RGCEntityIdCodec {

    /**
     * Encode the value into Base64
     */
    public static String encode(GeoPoint point) {
        StringBuilder builder = new StringBuilder();
        // Example: (37.5, -122.25) is encoded from the text "37.5,-122.25".
        builder.append(formatDecimal(point.getLatitude())).append(",").append(formatDecimal(point.getLongitude()));
        return Base64.encode(builder.toString());
    }

    /**
     * Keeps at most six decimals and drops trailing zeros; 37.1234567 becomes "37.123457". The
     * decimal point is '.' whatever the default locale, so decode can split on ','.
     */
    private static String formatDecimal(double number) {
        return new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.US)).format(number);
    }

    /**
     * Decode the Id string shall be encoded by {@link com.fenvovel.entity.bindings.android.embedded.util.rgc.RGCEntityIdCodec#encode}
     */
    public static GeoPoint decode(String encodedValue) {

        GeoPoint point = null;
        try {
            double[] latlon = decodeByB64(encodedValue);
            if (latlon != null) {
                point = new GeoPoint(latlon[0], latlon[1]);
            }
        } catch (Exception e) {
        }
        return point;
    }


    private static double[] decodeByB64(String value) {
        double[] ll = null;
        try {
            String[] latlonStr = Base64.decode(value).split(",");
            if (latlonStr.length == 2) {
                double lat = Double.valueOf(latlonStr[0]);
                double lon = Double.valueOf(latlonStr[1]);
                ll = new double[] { lat, lon };
            }
        } catch (Exception e) {
        }
        return ll;
    }
}
