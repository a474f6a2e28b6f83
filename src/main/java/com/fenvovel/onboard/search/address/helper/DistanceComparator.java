/*
 * Sorts geocoded addresses by ascending distance. With no center it uses each address's stored
 * distance. With a center it works out each address's distance to the center's location through
 * GisHelper on every comparison.
 */
package com.fenvovel.onboard.search.address.helper;

import com.fenvovel.address.common.helper.GisHelper;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;

import java.util.Comparator;

import org.apache.commons.lang.builder.CompareToBuilder;

public class DistanceComparator implements Comparator<GeoCodedAddress>
{
    public DistanceComparator(GeoCodedAddress centerAddress)
    {
        // A null center is allowed and makes compare fall back to the stored distances.
        this.centerAddress = centerAddress;
    }

    @Override
    public int compare(GeoCodedAddress addr1, GeoCodedAddress addr2)
    {
        if (centerAddress == null)
        {
            return Double.compare(addr1.getDistance(), addr2.getDistance());
        }
        else
        {
            // Nearer addresses sort first, and equal computed distances tie.
            return new CompareToBuilder()
                    .append(GisHelper.distance(addr1.getLocation(), centerAddress.getLocation()),
                            GisHelper.distance(addr2.getLocation(), centerAddress.getLocation()))
                    .toComparison();
        }
    }

    private GeoCodedAddress centerAddress;
}
