/*
 * Five plain constants with no fields or behaviour of their own.
 */
package com.fenvovel.onboard.search.onebox.aggregation;

public enum TagResultInfo {
    AllAddresses, AddressOrPoi, AdminVsPoi, AdminVsNoAdmin, Default;
}
