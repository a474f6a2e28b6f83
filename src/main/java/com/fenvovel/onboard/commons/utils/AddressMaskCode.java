package com.fenvovel.onboard.commons.utils;

import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * The type address mask code
 *
 **/
public class AddressMaskCode {
    /**
     * The Capital of order 2 city.
     */
    public static Set<String> CAPITAL_OF_ORDER_2_CITY = new TreeSet<>();
    /**
     * The Capital of order 8 city.
     */
    public static Set<String> CAPITAL_OF_ORDER_8_CITY = new TreeSet<>();
    /**
     * The Capital of order 8 locality.
     */
    public static Set<String> CAPITAL_OF_ORDER_8_LOCALITY = new TreeSet<>();
    /**
     * The Capital of order 2 city plus county.
     */
    public static String[] CAPITAL_OF_ORDER_2_CITY_PLUS_COUNTY = null;
    /**
     * The Capital of order 8 city plus county.
     */
    public static String[] CAPITAL_OF_ORDER_8_CITY_PLUS_COUNTY = null;
    /**
     * The Capital of order 8 locality plus city.
     */
    public static String[] CAPITAL_OF_ORDER_8_LOCALITY_PLUS_CITY = null;

    static {
        // Loaded once at class initialization. If loading fails the stack trace is printed, the
        // arrays stay null and the sets stay empty.
        try {
            PropertiesConfiguration config = new PropertiesConfiguration("search/rus_capital_info.properties");

            CAPITAL_OF_ORDER_2_CITY_PLUS_COUNTY = config.getStringArray("CAPITAL_OF_ORDER_2_CITY_PLUS_COUNTY");
            CAPITAL_OF_ORDER_8_CITY_PLUS_COUNTY = config.getStringArray("CAPITAL_OF_ORDER_8_CITY_PLUS_COUNTY");
            CAPITAL_OF_ORDER_8_LOCALITY_PLUS_CITY = config.getStringArray("CAPITAL_OF_ORDER_8_LOCALITY_PLUS_CITY");

            for (int i = 0; i < CAPITAL_OF_ORDER_2_CITY_PLUS_COUNTY.length; i++) {
                // Only the text before the first '+' is kept, and an entry without '+' is kept
                // whole. The sets are sorted and drop duplicates.
                String city = CAPITAL_OF_ORDER_2_CITY_PLUS_COUNTY[i].split("\\+")[0];
                CAPITAL_OF_ORDER_2_CITY.add(city);
            }

            for (int i = 0; i < CAPITAL_OF_ORDER_8_CITY_PLUS_COUNTY.length; i++) {
                String city = CAPITAL_OF_ORDER_8_CITY_PLUS_COUNTY[i].split("\\+")[0];
                CAPITAL_OF_ORDER_8_CITY.add(city);
            }

            for (int i = 0; i < CAPITAL_OF_ORDER_8_LOCALITY_PLUS_CITY.length; i++) {
                String city = CAPITAL_OF_ORDER_8_LOCALITY_PLUS_CITY[i].split("\\+")[0];
                CAPITAL_OF_ORDER_8_LOCALITY.add(city);
            }
        } catch (ConfigurationException e) {
            e.printStackTrace();
        }
    }

    private int maskValue;

    /**
     * Instantiates a new address mask code.
     */
    public AddressMaskCode() {
    }

    /**
     * Instantiates a new address mask code.
     *
     * @param maskValue the mask value
     */
    public AddressMaskCode(int maskValue) {
        this.maskValue = maskValue;
    }

    /**
     * Is code boolean.
     *
     * @param field the address field
     * @param code  the code
     * @return the boolean
     */
    public boolean isCode(Field field, Code code) {
        // The int holds one byte per Field at 8 * ordinal, from STATE in bits 0-7 to LOCALITY in
        // bits 24-31. For example, append(CITY, CAPITAL_OF_CITY) sets 8 << 16 = 0x80000, and this
        // shifts it back and masks with 0xff to get 8. A LOCALITY value of 128 makes the int
        // negative, but the mask after >> still yields the right byte.
        return 0 != (code.getValue() & ((maskValue >> 8 * field.ordinal()) & 0xff));
    }

    /**
     * Append.
     *
     * @param field the address field
     * @param code  the code
     */
    public void append(Field field, Code code) {
        // This only ORs bits in and never clears them. Field order fixes the byte positions, so
        // reordering Field changes the meaning of stored masks.
        maskValue |= (code.getValue()) << (field.ordinal() * 8);
    }

    /**
     * Gets muskValue.
     *
     * @return the muskValue
     */
    public int getMuskValue() {
        return maskValue;
    }

    /**
     * The enum Field.
     */
    public enum Field {
        /**
         * State field.
         */
        STATE,
        /**
         * County field.
         */
        COUNTY,
        /**
         * City field.
         */
        CITY,
        /**
         * Locality field.
         */
        LOCALITY
    }

    /**
     * The enum Code.
     */
    public enum Code {
        /**
         * Capital of state code.
         */
        CAPITAL_OF_STATE(1),
        /**
         * Capital of country code.
         */
        CAPITAL_OF_COUNTRY(2),
        /**
         * Capital of county code.
         */
        CAPITAL_OF_COUNTY(4),
        /**
         * Capital of city code.
         */
        CAPITAL_OF_CITY(8),
        /**
         * Salvage city from address code.
         */
        SALVAGE_CITY_FROM_ADDR(16),
        /**
         * Salvage city from admin code.
         */
        SALVAGE_CITY_FROM_ADMIN(32),
        /**
         * Salvage locality from address code.
         */
        SALVAGE_LOCALITY_FROM_ADDR(64),
        /**
         * Salvage locality from admin code.
         */
        SALVAGE_LOCALITY_FROM_ADMIN(128);

        /**
         * The Value.
         */
        int value;

        /**
         * Each value is a single bit that fits in one byte, so codes combine by OR within a field.
         */
        private Code(int value) {
            this.value = value;
        }

        /**
         * Gets value.
         *
         * @return the value
         */
        public int getValue() {
            return value;
        }
    }
}
