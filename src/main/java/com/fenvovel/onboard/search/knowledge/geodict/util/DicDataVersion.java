/*
 * Maps a decimal version string to one of 32 constants: NO_VERSION for 0 and VERSION_1 to
 * VERSION_31 for 1 to 31. parse never throws on bad input, because null or empty text, non-numbers
 * and values outside 1 to 31 all become NO_VERSION.
 */
package com.fenvovel.onboard.search.knowledge.geodict.util;

import org.apache.commons.lang.StringUtils;

public enum DicDataVersion {
    NO_VERSION(0),VERSION_1(1), VERSION_2(2), VERSION_3(3), VERSION_4(4), VERSION_5(5),
    VERSION_6(6), VERSION_7(7), VERSION_8(8), VERSION_9(9), VERSION_10(10),
    VERSION_11(11), VERSION_12(12), VERSION_13(13), VERSION_14(14), VERSION_15(15),
    VERSION_16(16), VERSION_17(17), VERSION_18(18), VERSION_19(19), VERSION_20(20),
    VERSION_21(21), VERSION_22(22), VERSION_23(23), VERSION_24(24), VERSION_25(25),
    VERSION_26(26), VERSION_27(27), VERSION_28(28), VERSION_29(29), VERSION_30(30),
    VERSION_31(31);

    private int version;

    private DicDataVersion(int value) {
        this.version = value;
    }

    public int getVersion() {
        return this.version;
    }

    public static DicDataVersion parse(String version) {
        if (StringUtils.isEmpty(version)) {
            return NO_VERSION;
        }

        int value = 0;

        try {
            value = Integer.valueOf(version);
        } catch (NumberFormatException e) {
            return NO_VERSION;
        }

        // E.g. "0", "-3" and "32" return here, while "07" parses to 7 and gives VERSION_7.
        if (value <= 0 || value > 31) {
            return NO_VERSION;
        }

        // Every value from 1 to 31 has a constant, so after the range check this scan always finds
        // a match.
        for (DicDataVersion dVersion : DicDataVersion.values()) {
            if (dVersion.getVersion() == value) {
                return dVersion;
            }
        }

        return NO_VERSION;
    }

    public static void main(String args[]) {
        // Prints NO_VERSION, since the text is not a number.
        System.out.println(DicDataVersion.parse("98sds"));
    }
}
