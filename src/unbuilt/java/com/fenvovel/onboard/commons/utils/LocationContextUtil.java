/*
 * Builds a LocationContext for a point by reverse geocoding it with QuickRgcHelper.quickFullRGC
 * and copying the address fields. It then fills the open, partial and closed border country lists
 * from NavigabilityManager for the resolved country.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.entity.service.model.common.GeoPoint;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.search.knowledge.navigability.NavigabilityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class LocationContextUtil {
    public static LocationContext createLocationContext(double lat, double lon, Locale locale) {
        // Calls locale.toString(), so a null Locale throws NullPointerException; the string form
        // is what the reverse geocoder receives.
        return createLocationContext(new GeoPoint(lat, lon), locale.toString());
    }

    public static LocationContext createLocationContext(GeoPoint geoPoint, String locale) {
        StdAddress stdArgs = QuickRgcHelper.quickFullRGC(geoPoint, locale);
        LocationContext ctx = new LocationContext();
        // A null geocode result leaves every field unset and skips the border lookup.
        if (stdArgs != null) {
            ctx.setAcCountry(stdArgs.getCountry());
            ctx.setState(stdArgs.getState());
            ctx.setCounty(stdArgs.getCounty());
            ctx.setCity(stdArgs.getCity());
            ctx.setLocality(stdArgs.getLocality());
            ctx.setLanguage(stdArgs.getLanguage());
            ctx.setPostalcode(stdArgs.getPostalcode());
            ctx.setSubLocality(stdArgs.getSubLocality());
            updateNavigableCountries(ctx);
        }
        return ctx;
    }

    private static void updateNavigableCountries(LocationContext ctx) {
        String country = ctx.getAcCountry() == null ? null : ctx.getAcCountry().getIso3Name();
        if (ctx != null && country != null) {
            NavigabilityManager manager = NavigabilityManager.getInstance();
            if (manager != null) {
                ctx.setOpenBorderCountries(convertBorderCoutnriesToACCountries(country,
                        manager.getOpenBorderCountries(country)));

                ctx.setPartialBorderCountries(convertBorderCoutnriesToACCountries(country,
                        manager.getPartialBorderCountries(country)));

                ctx.setClosedBorderCountries(convertBorderCoutnriesToACCountries(country,
                        manager.getClosedBorderCountries(country)));
            }
        }
    }

    private static List<ACCountry> convertBorderCoutnriesToACCountries(String country, Set<String> borderCountries) {
        // Returns null rather than an empty list when the manager reports no border countries, so
        // the context's list is then null.
        List<ACCountry> acCountries = null;
        if (CollectionUtils.isNotEmpty(borderCountries)) {
            acCountries = new ArrayList<>();
            // remove self
            borderCountries.remove(country);
            // The resolved country was removed from the given set just before, so it is never
            // listed as its own neighbour.
            for (String c : borderCountries) {
                ACCountry acCountry = ACCountry.valueOf(c);
                // Codes for which ACCountry.valueOf gives null are skipped.
                if (acCountry != null) {
                    acCountries.add(acCountry);
                }
            }
        }
        return acCountries;
    }
}
