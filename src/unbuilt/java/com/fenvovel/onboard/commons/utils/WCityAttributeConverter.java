/*
 * Converts rich attributes between a length-prefixed text format, a SourceWCityAttributes holder
 * and JSON, and builds a WCityAttributes for one language. The text parser walks records of the
 * form "%xx=len,value" using two regexes. It keeps a record only when len equals the value's UTF-8
 * byte length, and populateSourceWCityAttributes files it into either the simple-value map or a
 * per-language list. convertTxd2JsonStr serializes that holder. convertJsonStr2WCityAttributes
 * reads it back from JSON and picks each text field for the requested language. Conversion
 * exceptions are caught and dropped, so callers get an empty string, null or a partly filled
 * object instead of an error.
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
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * WCity Rich Attribute integration converter
 * 
 */
public class WCityAttributeConverter
{
    /**
     * Group 1 is "%" plus the next two characters (the key), group 2 is the declared byte length,
     * and group 3 is everything after the comma, including any later records.
     */
    private static Pattern KEY_VALUE_PAIR_PATTERN = Pattern.compile("^(%.{2})=([0-9]+),(.*)$");

    /**
     * The lazy first group ends at the first following "%xx=digits," so group 1 is this record's
     * value and group 2 begins the next record; a value that itself contains such a sequence is
     * cut there.
     */
    private static Pattern KEY_VALUE_PAIR_PATTERN2 = Pattern.compile("^(.*?)(%.{2}=[0-9]+,.*)$");

    /**
     * If serialization throws, the empty string created just below is returned.
     */
    public static String convertTxd2JsonStr(String value)
    {
        SourceWCityAttributes richAttributes = convertTxd2SourceWCityAttributes(value);
        String attrStr = new String();
        try
        {
            attrStr = EntityJsonConverter.toJson(richAttributes);
        }
        catch (Exception e)
        {

        }
        return attrStr;
    }

    public static WCityAttributes convertJsonStr2WCityAttributes(String value, String language)
    {
        // JSON that fails to parse gives an empty WCityAttributes rather than null, because
        // richAttributes is then null.
        if (StringUtils.isEmpty(value)) { return null; }
        SourceWCityAttributes richAttributes = convertJsonStr2SourceWCityAttributes(value);
        WCityAttributes wCityAttributes = new WCityAttributes();
        if (richAttributes != null)
        {
            Map<String, String> simpleValueMap = richAttributes.getSimpleValue();
            Map<String, List<NameValue>> valueWithLanguageMap = richAttributes.getValueWithLanguage();
            if (valueWithLanguageMap != null)
            {
                for (String key : valueWithLanguageMap.keySet())
                {
                    // Only the three described keys are set here; other keys in this map are
                    // ignored.
                    WCityRichAttributeKey wCityRichAttributeKey = WCityRichAttributeKey.parse(key);
                    switch (wCityRichAttributeKey)
                    {
                        case LONGDESC:
                            wCityAttributes.setLongDesc(parse(valueWithLanguageMap.get(key), language));
                            break;
                        case SHORTDESC:
                            wCityAttributes.setShortDesc(parse(valueWithLanguageMap.get(key), language));
                            break;
                        case NEIGHBORHOOD:
                            wCityAttributes.setNeighborhood(parse(valueWithLanguageMap.get(key), language));
                            break;
                    }
                }
            }
            if (simpleValueMap != null)
            {
                // Each recognized key copies its string directly into the matching field; keys not
                // listed are ignored.
                for (String key : simpleValueMap.keySet())
                {
                    WCityRichAttributeKey wCityRichAttributeKey = WCityRichAttributeKey.parse(key);
                    switch (wCityRichAttributeKey)
                    {
                        case OPENHOURS:
                            wCityAttributes.setOpenHours(simpleValueMap.get(key));
                            break;
                        case CREDITCARD:
                            wCityAttributes.setCreditCard(simpleValueMap.get(key));
                            break;
                        case AVERAGECOST:
                            wCityAttributes.setAverageCost(simpleValueMap.get(key));
                            break;

                        case SUBCATID:
                            wCityAttributes.setSubCatid(simpleValueMap.get(key));
                            break;
                        case CHECKIN:
                            wCityAttributes.setCheckin(simpleValueMap.get(key));
                            break;
                        case CHECKOUT:
                            wCityAttributes.setCheckout(simpleValueMap.get(key));
                            break;
                        case CURRENCYCODE:
                            wCityAttributes.setCurrencyCode(simpleValueMap.get(key));
                            break;
                        case DISABLEDACCESS:
                            wCityAttributes.setDisabledAccess(simpleValueMap.get(key));
                            break;
                        case HOTELSERVICES:
                            wCityAttributes.setHotelServices(simpleValueMap.get(key));
                            break;
                        case IMAGEFILE:
                            wCityAttributes.setImageFile(simpleValueMap.get(key));
                            break;
                        case RATING:
                            wCityAttributes.setRating(simpleValueMap.get(key));
                            break;
                        case TAKEAWAYAVAILABLE:
                            wCityAttributes.setTakeawayAvailable(simpleValueMap.get(key));
                            break;
                    }
                }
            }

        }
        return wCityAttributes;
    }

    /**
     * Returns the value whose name equals the language, ignoring case, or else the first entry's
     * value; a null or empty list gives null. For example, with entries en:"A" and fr:"B", "FR"
     * returns "B" and "de" returns "A".
     */
    private static String parse(List<NameValue> nameValues, String language)
    {
        if (CollectionUtils.isNotEmpty(nameValues))
        {
            for (NameValue nameValue : nameValues)
            {
                if (nameValue.getName().equalsIgnoreCase(language))
                    return nameValue.getValue();
            }
            return nameValues.get(0).getValue();
        }
        return null;
    }

    /**
     * Returns null when parsing throws.
     */
    public static SourceWCityAttributes convertJsonStr2SourceWCityAttributes(String value)
    {
        SourceWCityAttributes richAttributes = null;
        try
        {
            richAttributes = EntityJsonConverter.fromJson(value, SourceWCityAttributes.class);
        }
        catch (Exception e)
        {

        }
        return richAttributes;
    }

    /**
     * Trace for "%ab=2,hi%cd=3,abc": the first match gives key "%ab", length 2, and rest
     * "hi%cd=3,abc". The second regex splits that rest into "hi" and "%cd=3,abc". "hi" is 2 bytes,
     * so it is stored, and matching restarts on "%cd=3,abc". Here the second regex finds no
     * further record, so "abc" is checked against 3, stored, and the loop breaks.
     */
    public static SourceWCityAttributes convertTxd2SourceWCityAttributes(String value)
    {
        SourceWCityAttributes wcityRatingAttrs = new SourceWCityAttributes();
        // The input must be non-null, since this call sits outside the try.
        Matcher matcher = KEY_VALUE_PAIR_PATTERN.matcher(value);
        Matcher matcher2 = null;
        // An exception stops the walk, but records already filed stay in the returned object.
        try
        {
            // The loop ends once the remaining text does not start with a record, so text before
            // the first "%" means nothing is parsed.
            while (matcher.matches())
            {
                String nextAttribute = null;
                matcher2 = KEY_VALUE_PAIR_PATTERN2.matcher(matcher.group(3));
                if (matcher2.matches())
                {
                    // A record whose length check fails is skipped, but the walk still continues
                    // with the next record.
                    if (validateValue(matcher.group(2), matcher2.group(1)))
                    {
                        populateSourceWCityAttributes(wcityRatingAttrs, matcher.group(1), matcher2.group(1));
                    }
                    nextAttribute = matcher2.group(1);
                    matcher = KEY_VALUE_PAIR_PATTERN.matcher(matcher2.group(2));
                }
                else
                {
                    // This is the last record, so its value runs to the end of the input.
                    if (validateValue(matcher.group(2), matcher.group(3)))
                    {
                        populateSourceWCityAttributes(wcityRatingAttrs, matcher.group(1), matcher.group(3));
                    }
                    break;
                }
            }
        }
        catch (Exception e)
        {

        }
        return wcityRatingAttrs;
    }

    private static void populateSourceWCityAttributes(SourceWCityAttributes sourceWCityAttributes, String key,
            String value)
    {
        WCityRichAttributeKey wCityRichAttributeKey = WCityRichAttributeKey.parse(key);
        switch (wCityRichAttributeKey)
        {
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
                // Stored under the key's canonical value, so a repeated key overwrites the earlier
                // value.
                sourceWCityAttributes.getSimpleValue().put(wCityRichAttributeKey.getValue(), value);
                break;
            case LONGDESC:
            case SHORTDESC:
            case NEIGHBORHOOD:
                // The list is created and registered on first use; each later record for the same
                // key appends one more language entry.
                List<NameValue> valueWithLanguage = sourceWCityAttributes.getValueWithLanguage().get(
                        wCityRichAttributeKey.getValue());
                if (CollectionUtils.isEmpty(valueWithLanguage))
                {
                    valueWithLanguage = new ArrayList<NameValue>();
                    sourceWCityAttributes.getValueWithLanguage().put(wCityRichAttributeKey.getValue(), valueWithLanguage);
                }
                // value has the form "<text>:<language>"
                String slangValue = StringUtils.substringBeforeLast(value, ":");
                // The split is at the last colon, so "Old town:en" gives value "Old town" and
                // language "en"; with no colon, the value is the whole string and the language is
                // empty.
                String languages = StringUtils.substringAfterLast(value, ":");
                NameValue wCityLanguageAttributes = new NameValue();
                wCityLanguageAttributes.setName(languages);
                wCityLanguageAttributes.setValue(slangValue);
                valueWithLanguage.add(wCityLanguageAttributes);
                break;
        }
    }

    /**
     * NumberUtils.toInt yields 0 for text that is not numeric. The count is in UTF-8 bytes, not
     * characters, so a two-character value whose characters take three bytes each needs length 6.
     */
    public static boolean validateValue(String length, String value) throws UnsupportedEncodingException
    {
        int lengthInt = NumberUtils.toInt(length);
        byte[] byteStr = value.getBytes("utf-8");
        if (byteStr.length == lengthInt)
        {
            return true;
        }
        return false;

    }

    /**
     * Just for warming up this class.
     */
    public static void warmUp()
    {

    }

}
