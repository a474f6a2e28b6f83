/*
 * Evaluates a token such as CITY_CAPITAL_OF_COUNTY to a one-element "true" or "false" array. The
 * answer says whether the address part named before the first underscore carries the capital code
 * named after it. The rich address's mask code answers when it is present. Otherwise the city,
 * locality and county from the display elements are matched against the AddressMaskCode capital
 * lists. A token without CAPITAL_OF, or a null rich address, yields null.
 */
package com.fenvovel.query.knowledge.address.display.operator.processOperator;

import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.onboard.commons.utils.AddressMaskCode;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.query.knowledge.address.DisplayElements;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class Capital {

    private String value;

    public Capital(String value) {
        this.value = value;
    }

    public String[] getValue(DisplayElements displayElements, RichAddress richAddress, StdAddress
            stdaddress, RegionStdCache regionStdCache, DisplayFormatterTemplate.TemplateType type, List<String> debugLog) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        String[] result = null;
        if (value.contains("CAPITAL_OF") && richAddress != null) {
            // value has the form <FIELD>_<CODE>, e.g. CITY_CAPITAL_OF_COUNTY
            int index = value.indexOf("_");
            // Splitting at the first underscore keeps the code part whole: CITY_CAPITAL_OF_COUNTY
            // gives field CITY and code CAPITAL_OF_COUNTY. Either valueOf throws
            // IllegalArgumentException when the text names no enum constant.
            AddressMaskCode.Field fieldIndex = AddressMaskCode.Field.valueOf(value.substring(0, index));
            AddressMaskCode.Code cityIndex = AddressMaskCode.Code.valueOf(value.substring(index + 1));
            AddressMaskCode maskCode = richAddress.getMaskCode();
            if (maskCode != null) {
                // With a mask code the answer comes from it alone, as the text of the boolean, and
                // the display elements are never read.
                result = new String[]{String.valueOf(maskCode.isCode(fieldIndex, cityIndex))};
            } else {
                // Without a mask code, displayElements must be non-null, since its getters are
                // called without a guard.
                switch (cityIndex) {
                    case CAPITAL_OF_CITY:
                        if (fieldIndex.equals(AddressMaskCode.Field.CITY)) {
                            String city = displayElements.getCity();
                            if (!StringUtils.isBlank(city) && AddressMaskCode.CAPITAL_OF_ORDER_8_CITY.contains(city)) {
                                String county = displayElements.getCounty();
                                // Both the city list and the exact city+county pair must match.
                                // For example, city A with county B is looked up as "A+B", so a
                                // listed city with another county leaves result null, which
                                // becomes false below.
                                if (ArrayUtils.contains(AddressMaskCode.CAPITAL_OF_ORDER_8_CITY_PLUS_COUNTY, city + "+" + county)) {
                                    result = new String[]{"true"};
                                }
                            }
                        } else if (fieldIndex.equals(AddressMaskCode.Field.LOCALITY)) {
                            String locality = displayElements.getLocality();
                            if (!StringUtils.isBlank(locality) && AddressMaskCode.CAPITAL_OF_ORDER_8_LOCALITY.contains(locality)) {
                                String city = displayElements.getCity();
                                // Localities use the same two-step test, with the pair keyed as
                                // locality+city.
                                if (ArrayUtils.contains(AddressMaskCode.CAPITAL_OF_ORDER_8_LOCALITY_PLUS_CITY, locality + "+" + city)) {
                                    result = new String[]{"true"};
                                }
                            }
                        }
                        break;
                    case CAPITAL_OF_COUNTY:
                        // For CAPITAL_OF_COUNTY only the CITY field is tested; any other field
                        // leaves result null.
                        if (fieldIndex.equals(AddressMaskCode.Field.CITY)) {
                            String city = displayElements.getCity();
                            if (!StringUtils.isBlank(city) && AddressMaskCode.CAPITAL_OF_ORDER_2_CITY.contains(city)) {
                                String county = displayElements.getCounty();
                                if (ArrayUtils.contains(AddressMaskCode.CAPITAL_OF_ORDER_2_CITY_PLUS_COUNTY, city + "+" + county)) {
                                    result = new String[]{"true"};
                                }
                            }
                        }
                        break;
                    // CAPITAL_OF_STATE and any other code are not looked up here and answer false.
                    case CAPITAL_OF_STATE:
                    default:
                        result = new String[]{"false"};
                }
                // Every unmatched case becomes false, so the path without a mask code always
                // returns a one-element array, never null.
                if (result == null) {
                    result = new String[]{"false"};
                }
            }
        }
        return result;
    }
}
