/*
 * Three labels for the admin kind of a multibox result, including Unknown.
 */
package com.fenvovel.onebox.parser.datatypes;

public enum MultiboxAdminType {
    AdminOnly,AdminWithWhatWhere,Unknown
}
