/*
 * Joins the POI and address index-area operations under one interface.
 */
package com.fenvovel.onboard.commons.spaceinfo.indexbuild;

public interface IndexAreaUtils extends PoiIndexAreaUtils, AddressIndexAreaUtils
{
}
