/*
 * Supplies the importance records of a place suggestion; not a DataProvider subtype.
 */
package com.fenvovel.onboard.search.autosuggest.rank.dataprovider;

import com.fenvovel.onboard.commons.datatypes.PoiImportance;

import java.util.List;

public interface PoiImportanceDataProvider {

    List<PoiImportance> getPoiImportance();

}
