/*
 * Tells PaginationContextHelper.encodeContext which neighbouring page to build a context for.
 */
package com.fenvovel.entity.service.commons.v4.datatypes;

public enum PageType {
    PrevPage, NextPage
}
