/*
 * Splits a whitespace-separated store field into its parts: the first token is read as the
 * country, the second is cut into fixed-length geohash cells, and all remaining tokens are joined
 * back into the store name. Each public method splits its input again on its own, so the methods
 * share no state and can be called in any order. Input that is empty or has fewer than three
 * tokens yields an empty string or an empty list.
 */
package com.fenvovel.onboard.search.knowledge.geodict.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class StoreFieldParser {

    public String getStoreName(String fullFieldName) {
        if (StringUtils.isEmpty(fullFieldName)) {
            return "";
        }

        String[] fieldItems = StringUtils.split(fullFieldName);
        if (fieldItems.length < 3) {
            return "";
        }

        // Tokens from index 2 onward form the name, rejoined with single spaces; since
        // StringUtils.split collapses runs of whitespace, "GBR u900u897u765  Star  bucks" gives
        // "Star bucks".
        int start = 2;
        StringBuilder builder = new StringBuilder();
        while (start < fieldItems.length) {
            if (start != 2) {
                builder.append(" ");
            }

            builder.append(fieldItems[start]);
            start += 1;
        }
        return builder.toString();
    }

    public String getCountry(String fullFieldName) {
        if (StringUtils.isEmpty(fullFieldName)) {
            return "";
        }

        String[] fieldItems = StringUtils.split(fullFieldName);
        if (fieldItems.length < 3) {
            return "";
        }

        return fieldItems[0];
    }

    public String getState(String fullFieldName) {
        if (StringUtils.isEmpty(fullFieldName)) {
            return "";
        }

        String[] fieldItems = StringUtils.split(fullFieldName);
        if (fieldItems.length < 3) {
            return "";
        }

        return fieldItems[0];
    }

    public List<String> getGeohashList(String fullFieldName, int geohashUnitLen) {
        List<String> result = new ArrayList<>();
        if (StringUtils.isEmpty(fullFieldName) || (geohashUnitLen <= 0)
                || (geohashUnitLen > fullFieldName.length())) {
            return result;
        }

        String[] fieldItems = StringUtils.split(fullFieldName);
        if (fieldItems.length < 3) {
            return result;
        }

        String geohashStr = fieldItems[1];
        if ((geohashStr.length() % geohashUnitLen) != 0) {
            // invalid format for geohash string
            return result;
        }

        int start = 0;
        // Cuts the second token into consecutive cells of geohashUnitLen characters, so
        // "u900u897u765" with a length of 4 yields [u900, u897, u765]; the modulo check above
        // guarantees the loop uses up the whole token.
        while ((start + geohashUnitLen) <= geohashStr.length()) {
            result.add(geohashStr.substring(start, start + geohashUnitLen));
            start += geohashUnitLen;
        }

        return result;
    }

    public static void main(String[] args) {
        String phone = "GBR u900u897u765 Starbucks";
        StoreFieldParser processor = new StoreFieldParser();
        System.out.println(processor.getStoreName(phone));
        System.out.println(processor.getCountry(phone));
        System.out.println(processor.getGeohashList(phone, 4));


    }


}
