/*
 * Classifies a string as a door number for a country by looking it up in a per-country list of
 * known patterns, loaded once at class initialisation from door-number-pattern.txt. The country's
 * filters run first on the raw string, and any hit rejects it outright; only then is the string
 * formatted and compared, ignoring case, with each pattern in list order, the first equal one
 * giving its weight.
 */
package com.fenvovel.query.knowledge.address.doornumber.extend;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.query.knowledge.address.doornumber.filter.FilterFactory;
import com.fenvovel.query.knowledge.address.doornumber.filter.IFilter;
import com.fenvovel.search.knowledge.util.DoorHelper;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class ExtendDoorNumberIdentifier
{
    private static Map<ACCountry, List<ExtendDoorPattern>> countryDoorMapper = DoorHelper.getCountryDoorNumberMapper( "door-number-pattern.txt" );
    
    public static DoorMatchedStatus isDoorNumber( ACCountry country, String doorNumber )
    {
        List<IFilter> filters = FilterFactory.getFilters( country );
        for ( IFilter one : filters )
        {
            if ( one.hit( doorNumber ) )
            {
                return new DoorMatchedStatus( false, 0 );
            }
        }
        
        String formatDoorNumber = DoorHelper.formatDoorNumber( doorNumber );
        // A country with no list gets null here, which fails the emptiness check and yields a
        // status of false with weight 0.
        List<ExtendDoorPattern> patterns = countryDoorMapper.get( country );
        if ( CollectionUtils.isNotEmpty( patterns ) )
        {
            for ( ExtendDoorPattern one : patterns )
            {
                if ( formatDoorNumber.equalsIgnoreCase( one.getDoorPattern() ) )
                {
                    return new DoorMatchedStatus( true, one.getWeight() );
                }
            }
        }
        
        return new DoorMatchedStatus( false, 0 );
    }
}
