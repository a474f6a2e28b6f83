/*
 * Sets up address standardization for the Isle of Man. Only the postal slot gets a region-specific
 * component; the other slots are filled as for the neighbouring regions. The country is fixed to
 * the Isle of Man, queries pass through, and the word limit is 10.
 */
package com.fenvovel.address.common.standardization.IM;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USAdminStandardizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USStreetStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

/**
 * IMStandardizer, standardize all the attributes for address in the Isle of Man.
 *
 */
public class IMStandardizer extends RegionStandardizer {

  public IMStandardizer() {
    stateStandardizer = new USStateStandardizer();
    adminStandardizer = new USAdminStandardizer();
    streetStandardizer = new USStreetStandardizer();
    unitNameStandardizer = new USUnitNameStandardizer();
    // IMPostalCodeStandandizer compiles its pattern only in initialize, so it must be initialized
    // before standardize runs. It keeps the district and sector digit, so "IM1 2AB" becomes
    // "IM12".
    postalStandardizer = new IMPostalCodeStandandizer();
    doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();
  }

  @Override
  public NormalizeName standardizeCountry(String country) {
    // The raw input is kept as given, and the normalized value is always the Isle of Man's ISO3
    // name.
    return new NormalizeName(country, ACCountry.ISLE_OF_MAN.getIso3Name());
  }

  @Override
  public String removeRegionCodeFromQuery(String query) {
    // The query is passed back untouched.
    return query;
  }

  @Override
  public int getMaxWordCount() {
    return 10;
  }

}
