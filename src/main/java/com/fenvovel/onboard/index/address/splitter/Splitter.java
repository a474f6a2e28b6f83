/*
 * Holds one shared instance per splitter kind, which Converter uses for TXD and admin fields; the
 * road and admin getters return two separate AdminSplitter instances, so both split on "|".
 */
package com.fenvovel.onboard.index.address.splitter;

/**
 * the splitter enging.
 */
public class Splitter {
    private static ISplitter txdSplitter = new TXDSplitter();
    private static ISplitter adminSplitter = new AdminSplitter();
    private static ISplitter roadSplitter = new AdminSplitter();

    public static ISplitter getTXDSplitter() {
        return txdSplitter;
    }

    public static ISplitter getRoadSplitter() {
        return roadSplitter;
    }

    public static ISplitter getAdminSplitter() {
        return adminSplitter;
    }
}
