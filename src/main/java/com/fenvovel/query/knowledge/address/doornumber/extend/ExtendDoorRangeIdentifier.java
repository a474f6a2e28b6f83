/*
 * Classifies a string as a door range for a country by building every ordered pair of that
 * country's patterns, loaded from door-range-pattern.txt, joined by a separator, and comparing
 * each, ignoring case, with the formatted input. Filters run first on the raw string, and any hit
 * rejects it, as in ExtendDoorNumberIdentifier.
 */
package com.fenvovel.query.knowledge.address.doornumber.extend;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.query.knowledge.address.doornumber.filter.FilterFactory;
import com.fenvovel.query.knowledge.address.doornumber.filter.IFilter;
import com.fenvovel.search.knowledge.util.DoorHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class ExtendDoorRangeIdentifier
{
    private static Map<ACCountry, List<ExtendDoorPattern>> countryDoorRangeMapper = new HashMap<ACCountry, List<ExtendDoorPattern>>();
    private static List<String> DOOR_RANGE_SEPERATOR = Arrays.asList("~", "-");
    
    /**
     * Replaces the empty map from the field initializer with the loaded one while the class
     * initialises.
     */
    static
    {
        synchronized ( ExtendDoorRangeIdentifier.class )
        {
            countryDoorRangeMapper = DoorHelper.getCountryDoorNumberMapper( "door-range-pattern.txt" );
        }
    }
    
    public static DoorMatchedStatus isDoorRange( ACCountry country, String doorNumber )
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
        List<ExtendDoorPattern> patterns = countryDoorRangeMapper.get( country );
        if ( CollectionUtils.isNotEmpty( patterns ) )
        {
            // Tilde joins are tried before hyphen ones, and each pass costs n squared
            // concatenations for n patterns; pairs include a pattern joined with itself.
            for ( String seperator : DOOR_RANGE_SEPERATOR )
            {
                for ( ExtendDoorPattern one : patterns )
                {
                    for ( ExtendDoorPattern two : patterns )
                    {
                        StringBuffer sb = new StringBuffer();
                        sb.append( one.getDoorPattern() ).append( seperator ).append( two.getDoorPattern() );
                        if ( formatDoorNumber.equalsIgnoreCase( sb.toString() ) )
                        {
                            // A range scores as its stronger end: with end weights 2 and 5 the
                            // status weight is 5.
                            return new DoorMatchedStatus( true, Math.max( one.getWeight(),  two.getWeight() ) );
                        }
                    }
                }
            }
        }
        
        return new DoorMatchedStatus( false, 0 );
    }
}
