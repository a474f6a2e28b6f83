/*
 * Marks whether a filter's items are allowed or disallowed.
 */
package com.fenvovel.onboard.commons.request.filter;

public enum FilterType
{
    ALLOW,
    DISALLOW
}
