/*
 * Provides the base for door index entries: a format template and a Source tag shared by the
 * point, range and unrecognized units. generateDoorFormat turns a standardized Door into a
 * template by replacing its numeric body with "#" and dropping the zeros before it. generateDoor
 * reverses this by putting a body back into the template and standardizing the result through the
 * region cache. Subclasses store the format and number separately and join them with
 * DoorUnitDelimiter.
 */
package com.fenvovel.address.common.door;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.standardization.StdCacheManager;

import org.apache.commons.lang.StringUtils;

public abstract class IndexDoorUnit {

    public static final String NumericFormat = "#";
    /**
     * StringUtils.split treats adjacent delimiters as one, so an empty field in the index text is
     * dropped and later fields shift left.
     */
    public static final String DoorUnitDelimiter = "|";
    protected String format;
    protected Source source;

    public enum Source {
        /**
         * The single-letter codes are what IndexUnrecognizedDoorUnit.toString writes.
         */
        SALVAGE("S"), DOOR_RANGE("R"), POINT_ADDRESS("P"), DOOR_UNKNOWN("U");

        private String value;
        Source(String value) {
            this.value = value;
        }

        public String abbr() {
            return value;
        }
    }

    /**
     * This generates the door format.
     *
     * Example        Prefix    Body       Suffix       DoorFormat
     * A78B95C            A        78          B95C             A#B95C
     * 78B                               78         B                  #B
     */
    public static String generateDoorFormat(Door door) {
        if (door == null) {
            return null;
        }
        // With no body there is nothing to replace, so the original name serves as the format and
        // contains no "#".
        if (StringUtils.isEmpty(door.getBody())) {
            // The door number 'N/A' eg.
            return door.getOriginalName();
        } else if (door.getPrefixName().isEmpty() && door
                .getSuffixName().isEmpty() && StringUtils.isNumeric(door.getBody())) {
            return NumericFormat;
        } else {
            // Generate the format by replacing the body with '#' and removing leading zeroes.
            // eg. B95 --> B#, 0034A --> #A

            String prefixName = door.getOriginalName().
                    substring(0, door.getPrefixName().length());
            String other = door.getOriginalName().substring(door.getPrefixName().length());

            // Body "0": the first run of zeros becomes "#". Example: "00A" gives "#A".
            if (door.getBody().equals("0")) {
                other = other.replaceFirst("0+", NumericFormat);
            } else {
                // The body is searched for after the prefix, and zeros before it are removed.
                // Example: "0034A" with body "34" has before "00", which becomes "", and after
                // "34A", which becomes "#A". A body that is not found raises a RuntimeException.
                int index = other.indexOf(door.getBody());
                if (index < 0) {
                    throw new RuntimeException("Error door number !!!");
                } else {
                    String before = other.substring(0, index);
                    String after = other.substring(index);
                    before = before.replaceFirst("0+", "");
                    after = StringUtils.replaceOnce(after, door.getBody(), NumericFormat);
                    other = before + after;
                }
            }
            return prefixName + other;
        }
    }

    public static Door generateDoor(ACCountry country, ACLanguage lang, String format,
            String body) {
        // Every "#" is replaced. Example: "A#B95C" with body "78" gives "A78B95C", which is then
        // standardized again.
        String doorName = format.replace(NumericFormat, body);
        return StdCacheManager.getRegionCache(country, lang).getStdDoorNumber(doorName);
    }

    public String toString() {
        return format;
    }

    public String getFormat() {
        return format;
    }

    public Source getSource() {
        return source;
    }

    /**
     * Standardizes two sample numbers and derives their formats, without printing the results.
     */
    public static void main(String[] args) {
        String number1 = "0034";
        String number2 = "32N-002003";

        Door door1 = StdCacheManager.getRegionCache(ACCountry.US, ACLanguage.ENGLISH)
                .getStdDoorNumber(number1);
        Door door2 = StdCacheManager.getRegionCache(ACCountry.US, ACLanguage.ENGLISH)
                .getStdDoorNumber(number2);
        String format1 = generateDoorFormat(door1);
        String format2 = generateDoorFormat(door2);
    }

}
