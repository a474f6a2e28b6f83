/*
 * Converts stored POI attribute strings into usable values. Several values packed into one string
 * with an "@-@" separator are split apart by parseVendorId and getStringValueList. Vendor ids with
 * the SHTB prefix are rewritten so the state is folded into the high bits of the numeric id.
 * Phones are stored as letter-tagged digit strings; getEncodedPhone parses them into EncodedPhone
 * fields through assignEncode, and getPhoneNumbers flattens phones back to plain numbers. All
 * methods are static.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.onboard.commons.datatypes.EncodedPhone;
import com.fenvovel.onboard.commons.utils.sirius.Querier;
import com.fenvovel.onboard.index.places.poi.PoiIndexSchema;
import com.fenvovel.onboard.search.searchers.SiriusSearcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;

public class PoiAttrUtil
{

    /**
     * Separator between values packed into one stored field, used both for vendor ids and for
     * general multi-valued fields.
     */
    private static final String VENDOR_ID_DELIMITER = "@-@";

    /**
     * The result is a set, so duplicate ids within or across entries collapse and input order is
     * not kept. A null array or a null element throws.
     */
    public static Set<String> parseVendorId(String[] vendorIds)
    {
        Set<String> parsedVendorId = new HashSet<>();

        for (String vendorId : vendorIds)
        {
            if (vendorId.contains(VENDOR_ID_DELIMITER))
            {
                Collections.addAll(parsedVendorId,
                        convertHighBandMovieSiriusId(StringUtils.splitByWholeSeparator(vendorId, VENDOR_ID_DELIMITER)));
            }
            else
            {
                parsedVendorId.add(convertHighBandMovieSiriusId(vendorId));
            }
        }

        return parsedVendorId;
    }

    private static String[] convertHighBandMovieSiriusId(String[] values)
    {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++)
        {
            result[i] = convertHighBandMovieSiriusId(values[i]);
        }
        return result;
    }

    private static String convertHighBandMovieSiriusId(String siriusId)
    {
        // Ids without the SHTB prefix are returned unchanged.
        if (siriusId.startsWith(SiriusSearcher.Sirius.SHTB.name()))
        {
            // skip the "SHTB-" prefix
            Querier.Id id = new Querier.Id(siriusId.substring(SiriusSearcher.Sirius.SHTB.name().length() + 1));
            // Folds the state into the id above bit 16: state 2 and id 5 give (2 << 16) + 5 =
            // 131077.
            id.setId((id.getState() << 16) + id.getId());
            return SiriusSearcher.Sirius.SHTB.name() + "-" + id.toString();
        }
        return siriusId;
    }

    public static String[] getPhoneNumbers(List<EncodedPhone> phones)
    {
        Set<String> numbers = new HashSet<String>();
        if (phones != null && phones.size() > 0)
        {
            for (EncodedPhone phone : phones)
            {
                if (phone != null)
                {
                    // Raw data takes precedence. Otherwise area code and local number are joined
                    // with no separator, and phones with neither are dropped. Duplicate numbers
                    // collapse because they are collected in a set.
                    if (StringUtils.isNotBlank(phone.getRawData()))
                    {
                        numbers.add(phone.getRawData());
                    }
                    else if (StringUtils.isNotBlank(phone.getAreaCode()) && StringUtils.isNotBlank(phone.getLocalNumber()))
                    {
                        StringBuilder builder = new StringBuilder();
                        builder.append(phone.getAreaCode()).append(phone.getLocalNumber());
                        numbers.add(builder.toString());
                    }
                }
            }
        }

        return numbers.toArray(new String[numbers.size()]);
    }

    public static List<EncodedPhone> getEncodedPhones(String[] rawData)
    {
        // Never returns null. Blank entries are skipped because getEncodedPhone returns null for
        // them.
        if (rawData == null || rawData.length == 0)
        {
            return new ArrayList<EncodedPhone>();
        }

        List<EncodedPhone> phones = new ArrayList<EncodedPhone>();
        for (int i = 0; i < rawData.length; i++)
        {
            EncodedPhone phone = getEncodedPhone(rawData[i]);
            if (phone != null)
            {
                phones.add(phone);
            }
        }

        return phones;
    }

    public static EncodedPhone getEncodedPhone(String rawData)
    {
        if (StringUtils.isBlank(rawData))
        {
            return null;
        }

        EncodedPhone phone = new EncodedPhone();
        int length = rawData.length();
        StringBuffer buffer = new StringBuffer();
        // The letters A, C, L, P and R each open a field, digits accumulate, and every other
        // character is ignored. Each letter first flushes the digits gathered so far into the
        // previous field. For example, "C86A10L5551234" gives country code 86, area code 10 and
        // local number 5551234. A repeated letter overwrites its field.
        Encode current = null;
        for (int i = 0; i < length; i++)
        {
            char c = rawData.charAt(i);
            switch (c)
            {
                case 'A':
                    assignEncode(current, buffer, phone);
                    current = Encode.AreaCode;
                    break;
                case 'C':
                    assignEncode(current, buffer, phone);
                    current = Encode.CountryCode;
                    break;
                case 'L':
                    assignEncode(current, buffer, phone);
                    current = Encode.LocalNumber;
                    break;
                case 'P':
                    assignEncode(current, buffer, phone);
                    current = Encode.Prefix;
                    break;
                case 'R':
                    assignEncode(current, buffer, phone);
                    current = Encode.RawData;
                    break;
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    buffer.append(c);
                    break;
            }

        }

        // Flushes the last field, which no later letter would close.
        assignEncode(current, buffer, phone);

        return phone;
    }

    public static List<String> getStringValueList(Document doc, Document volatileDoc, String fieldName)
    {

        String[] rawData;
        // A volatile field is read from the volatile document only when one is supplied; otherwise
        // the main document is used.
        if (volatileDoc != null && PoiIndexSchema.isVolatile(fieldName))
        {
            rawData = volatileDoc.getValues(fieldName);
        }
        else
        {
            rawData = doc.getValues(fieldName);
        }

        List<String> result = new ArrayList<String>();
        if (rawData != null && rawData.length > 0)
        {
            for (String data : rawData)
            {
                String[] dataArr = getAllValue(data);
                if (dataArr != null && dataArr.length > 0)
                {
                    for (String d : dataArr)
                    {
                        result.add(d);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns null, not an empty array, for a null or blank value.
     */
    public static String[] getAllValue(String value)
    {
        if (StringUtils.isNotBlank(value))
        {
            return StringUtils.splitByWholeSeparator(value, VENDOR_ID_DELIMITER);
        }

        return null;
    }

    private static void assignEncode(Encode current, StringBuffer buffer, EncodedPhone phone)
    {
        if (current != null)
        {
            if (current == Encode.Prefix)
            {
                phone.setPrefix(buffer.toString());
            }
            else if (current == Encode.CountryCode)
            {
                phone.setCountryCode(buffer.toString());
            }
            else if (current == Encode.AreaCode)
            {
                phone.setAreaCode(buffer.toString());
            }
            else if (current == Encode.LocalNumber)
            {
                phone.setLocalNumber(buffer.toString());
            }
            else if (current == Encode.RawData)
            {
                phone.setRawData(buffer.toString());
            }
        }
        // The buffer is cleared even when current is null, so digits before the first letter
        // marker are discarded.
        buffer.delete(0, buffer.length());
    }

    private enum Encode
    {

        Prefix, CountryCode, AreaCode, LocalNumber, RawData;

    }
}
