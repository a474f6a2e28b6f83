/*
 * Identifies the search engines a service can be registered under.
 */
package com.fenvovel.onboard.search.address;

public enum AddressEngine {
    UNIFIED,
    GOOGLE,
    HERE,
    TNGEOCODER,
}
