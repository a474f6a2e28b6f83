/*
 * Converts vendor attribute text, made of chained length-prefixed key/value pairs, into a
 * SourceWCityAttributes object, serializes that to JSON, and later reads the JSON back into a
 * WCityAttributes view for the user's display languages. Parsing walks the text pair by pair with
 * two regexes. A pair is kept only when its value's UTF-8 byte count equals the declared length,
 * and kept values go either into language-tagged lists or into plain strings. When reading back,
 * each language-tagged list is reduced to one value by display-language preference. Errors in
 * parsing or JSON conversion are swallowed and give partial, empty or null results.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.entity.service.model.common.NameValue;
import com.fenvovel.entity.service.model.common.vendor.WCityAttributes;
import com.fenvovel.entity.service.model.json.EntityJsonConverter;
import com.fenvovel.onboard.commons.datatypes.richattributes.SourceWCityAttributes;
import com.fenvovel.onboard.commons.datatypes.richattributes.WCityRichAttributeKey;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class WCityAttributeConverter
{

    /**
     * Matches one pair at the start of the text. Group 1 is '%' plus two characters (the key),
     * group 2 is the declared byte length, and group 3 is everything after the comma, later pairs
     * included. DOTALL lets values span line breaks.
     */
    private static Pattern KEY_VALUE_PAIR_PATTERN = Pattern.compile( "^(%.{2})=([0-9]+),(.*)$", Pattern.DOTALL );

    /**
     * Splits the remainder at the first text shaped like another pair. Group 1 lazily takes the
     * current value, and group 2 starts at the next '%'. A value that itself contains such text is
     * cut there, so it fails the length check and is dropped.
     */
    private static Pattern KEY_VALUE_PAIR_PATTERN2 = Pattern.compile( "^(.*?)(%.{2}=[0-9]+,.*)$", Pattern.DOTALL );

    public static SourceWCityAttributes convertTxd2SourceWCityAttributes( final String source )
    {
        final SourceWCityAttributes sourceWCityAttributes = new SourceWCityAttributes();
        // A null source throws here, outside the try, and text that does not start with a pair
        // returns an empty object.
        Matcher matcher = KEY_VALUE_PAIR_PATTERN.matcher( source );
        // Any exception inside the walk ends it and returns the pairs collected so far.
        try
        {
            while ( matcher.matches() )
            {
                Matcher matcher2;
                // Tracing "%ab=5,hello%cd=2,hi": the first pass gives key "%ab", length 5 and
                // value "hello", then continues on "%cd=2,hi". The second pass finds no later
                // pair, so "hi" is checked against 2 and the method returns.
                if ( ( matcher2 = KEY_VALUE_PAIR_PATTERN2.matcher( matcher.group( 3 ) ) ).matches() )
                {
                    if ( validateValue( matcher.group( 2 ), matcher2.group( 1 ) ) )
                    {
                        populateSourceWCityAttributes( sourceWCityAttributes, matcher.group( 1 ),
                                matcher2.group( 1 ) );
                    }
                    // Parsing moves on even when the current pair failed validation, so one bad
                    // pair does not stop later ones.
                    matcher = KEY_VALUE_PAIR_PATTERN.matcher( matcher2.group( 2 ) );
                }
                else
                {
                    if ( validateValue( matcher.group( 2 ), matcher.group( 3 ) ) )
                    {
                        populateSourceWCityAttributes( sourceWCityAttributes, matcher.group( 1 ),
                                matcher.group( 3 ) );
                    }
                    return sourceWCityAttributes;
                }
            }
        }
        catch ( final Exception e )
        {
        }
        return sourceWCityAttributes;
    }

    private static void populateSourceWCityAttributes( final SourceWCityAttributes attributes, final String key,
            final String value )
    {
        final WCityRichAttributeKey wcityKey = WCityRichAttributeKey.parse( key );
        switch ( wcityKey )
        {
            case LONGDESC:
            case SHORTDESC:
            case NEIGHBORHOOD:
            {
                // Language-tagged keys keep one list per key, and repeated pairs with the same key
                // add to it. A missing or empty list is replaced by a new one that is stored in
                // the map.
                List<NameValue> valueWithLanguage = attributes.getValueWithLanguage().get( wcityKey.getValue() );
                if ( CollectionUtils.isEmpty( valueWithLanguage ) )
                {
                    valueWithLanguage = new ArrayList<>();
                    attributes.getValueWithLanguage().put( wcityKey.getValue(), valueWithLanguage );
                }
                // The last ':' separates the text from its language tag: "Old Town: centre:en"
                // gives the value "Old Town: centre" and the name "en". With no colon, the whole
                // text becomes the value and the name is empty.
                final String val = StringUtils.substringBeforeLast( value, ":" );
                final String name = StringUtils.substringAfterLast( value, ":" );
                final NameValue nameValue = new NameValue();
                nameValue.setName( name );
                nameValue.setValue( val );
                valueWithLanguage.add( nameValue );
                break;
            }
            case OPENHOURS:
            case CREDITCARD:
            case AVERAGECOST:
            case SUBCATID:
            case CHECKIN:
            case CHECKOUT:
            case CURRENCYCODE:
            case DISABLEDACCESS:
            case HOTELSERVICES:
            case IMAGEFILE:
            case RATING:
            case TAKEAWAYAVAILABLE:
                // Plain keys overwrite one another, so the last valid pair for a key wins.
                attributes.getSimpleValue().put( wcityKey.getValue(), value );
                break;
            default:
                break;
        }
    }

    public static boolean validateValue( final String length, final String value ) throws UnsupportedEncodingException
    {
        // The length counts bytes, not characters: "café" is 4 characters but 5 UTF-8 bytes, so it
        // needs "=5". NumberUtils.toInt gives 0 for a digit string too large for an int, and only
        // an empty value can match that.
        if ( value.getBytes( "utf-8" ).length == NumberUtils.toInt( length ) )
        {
            return true;
        }
        return false;
    }

    public static String convertTxd2JsonStr( final String source )
    {
        final SourceWCityAttributes sourceWCityAttributes = convertTxd2SourceWCityAttributes( source );
        String result = "";
        try
        {
            // If serialization fails, result stays "".
            result = EntityJsonConverter.toJson( sourceWCityAttributes );
        }
        catch ( final Exception e )
        {
        }
        return result;
    }

    public static SourceWCityAttributes convertJsonStr2SourceWCityAttributes( final String json )
    {
        SourceWCityAttributes result = null;
        try
        {
            // Returns null when the JSON cannot be read.
            result = EntityJsonConverter.fromJson( json, SourceWCityAttributes.class );
        }
        catch ( final Exception e )
        {
        }
        return result;
    }

    public static WCityAttributes convertJsonStr2WCityAttributes( final String json, final Locale userLocal,
            final String displayLang )
    {
        // Null or empty JSON gives null. Unreadable JSON gives an empty WCityAttributes instead,
        // because the null source object only skips the filling step.
        if ( StringUtils.isEmpty( json ) )
        {
            return null;
        }
        final List<String> displayLanguages = LanguageUtil.getRichAttributeDisplayLanguage( userLocal, displayLang );
        final SourceWCityAttributes sourceWCityAttributes = convertJsonStr2SourceWCityAttributes( json );
        final WCityAttributes result = new WCityAttributes();
        if ( sourceWCityAttributes != null )
        {
            final Map<String, String> simpleValueMap = sourceWCityAttributes.getSimpleValue();
            final Map<String, List<NameValue>> valueWithLanguageMap = sourceWCityAttributes.getValueWithLanguage();
            if ( valueWithLanguageMap != null )
            {
                // Each stored key is parsed back to a WCityRichAttributeKey, and only the three
                // language-tagged keys are used from this map.
                for ( final String key : valueWithLanguageMap.keySet() )
                {
                    switch ( WCityRichAttributeKey.parse( key ) )
                    {
                        case LONGDESC:
                            result.setLongDesc( parse( valueWithLanguageMap.get( key ), displayLanguages ) );
                            break;
                        case SHORTDESC:
                            result.setShortDesc( parse( valueWithLanguageMap.get( key ), displayLanguages ) );
                            break;
                        case NEIGHBORHOOD:
                            result.setNeighborhood( parse( valueWithLanguageMap.get( key ), displayLanguages ) );
                            break;
                        default:
                            break;
                    }
                }
            }

            if ( simpleValueMap != null )
            {
                // Only the twelve plain keys are copied from this map, each unchanged into its
                // matching setter.
                for ( final String key : simpleValueMap.keySet() )
                {
                    switch ( WCityRichAttributeKey.parse( key ) )
                    {
                        case OPENHOURS:
                            result.setOpenHours( simpleValueMap.get( key ) );
                            break;
                        case CREDITCARD:
                            result.setCreditCard( simpleValueMap.get( key ) );
                            break;
                        case AVERAGECOST:
                            result.setAverageCost( simpleValueMap.get( key ) );
                            break;
                        case SUBCATID:
                            result.setSubCatid( simpleValueMap.get( key ) );
                            break;
                        case CHECKIN:
                            result.setCheckin( simpleValueMap.get( key ) );
                            break;
                        case CHECKOUT:
                            result.setCheckout( simpleValueMap.get( key ) );
                            break;
                        case CURRENCYCODE:
                            result.setCurrencyCode( simpleValueMap.get( key ) );
                            break;
                        case DISABLEDACCESS:
                            result.setDisabledAccess( simpleValueMap.get( key ) );
                            break;
                        case HOTELSERVICES:
                            result.setHotelServices( simpleValueMap.get( key ) );
                            break;
                        case IMAGEFILE:
                            result.setImageFile( simpleValueMap.get( key ) );
                            break;
                        case RATING:
                            result.setRating( simpleValueMap.get( key ) );
                            break;
                        case TAKEAWAYAVAILABLE:
                            result.setTakeawayAvailable( simpleValueMap.get( key ) );
                            break;
                        default:
                            break;
                    }
                }
            }

        }
        return result;
    }

    private static String parse( final List<NameValue> valueWithLanguage, final List<String> displayLanguages )
    {
        if ( CollectionUtils.isNotEmpty( valueWithLanguage ) )
        {
            if ( CollectionUtils.isNotEmpty( displayLanguages ) )
            {
                // The outer loop over languages lets preference order decide. With display
                // languages [fr, en] and entries en:"Hi", fr:"Salut", the result is "Salut" even
                // though the en entry comes first. Names are compared ignoring case.
                for ( final String lang : displayLanguages )
                {
                    for ( final NameValue nameValue : valueWithLanguage )
                    {
                        if ( StringUtils.isNotEmpty( nameValue.getName() )
                                && nameValue.getName().equalsIgnoreCase( lang ) )
                        {
                            return nameValue.getValue();
                        }
                    }
                }
            }
            // if none matches a display language, return the first one
            return valueWithLanguage.get( 0 ).getValue();
        }
        // A null or empty list gives null, so the matching field on the result stays unset.
        return null;
    }

    public static void warmUp()
    {

    }

}
