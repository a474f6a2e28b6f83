/*
 * Orders geocoded addresses by a text key built from their rich address fields, and falls back to
 * coordinates only when the keys match but the points lie far apart. compare builds one key per
 * side with toRichAddressString, which appends the id, cross-street id, door, street and cross
 * street, then only the admin levels and postal-code forms the country's admin configuration
 * enables, and finally the country's ISO3 name. The three toAppend overloads each add a field
 * behind an underscore and skip empty values. If the keys are equal and either location is null,
 * the addresses compare as equal.
 */
package com.fenvovel.address.common.helper;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichField;

import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class GeoCodedAddressComparator implements Comparator<GeoCodedAddress>{

  @Override
  public int compare(GeoCodedAddress a1, GeoCodedAddress a2) {
    
    // Plain String.compareTo on the keys, so the order in which toRichAddressString appends fields
    // decides the sort order.
    int res = toRichAddressString(a1.getRichAddress()).compareTo(
        toRichAddressString(a2.getRichAddress()));

    if(res == 0) {
      if(a1.getLocation() != null && a2.getLocation() != null)
      {
        GeoPoint g1 = new GeoPoint(a1.getLocation().getLatitude(), a1.getLocation().getLongitude());
        GeoPoint g2 = new GeoPoint(a2.getLocation().getLatitude(), a2.getLocation().getLongitude());
        
        // The threshold below is compared in whatever unit GeoPoint.distance returns; equal keys
        // with points at or within 50 fall through and return 0.
        double distance = g1.distance(g2);
  
        //same address text but locations more than 50 apart are not treated as equal
        if(distance > 50d) {
          // Far-apart points with identical text get a non-zero result by latitude, then
          // longitude, so they are not merged; for example latitudes 10.0 and 11.0 give a negative
          // result.
          int c = Double.compare(a1.getLocation().getLatitude(), a2.getLocation().getLatitude());
          return c != 0 ? c : Double.compare(a1.getLocation().getLongitude(), a2.getLocation().getLongitude());
        }
      }
    } 
    return res;
  }
  
  private String toRichAddressString(RichAddress addr) {
    // The country must be non-null, since its ISO3 name is appended unconditionally at the end.
    ACCountry country = addr.getCountry();

    StringBuffer sbuffer = new StringBuffer();
    toAppend(sbuffer, addr.getId());
    toAppend(sbuffer, addr.getXstreetId());
    toAppend(sbuffer, addr.getDoor());
    toAppend(sbuffer, addr.getStreet());
    toAppend(sbuffer, addr.getXstreet());
    // Each admin level is keyed only when enabled for the country, so two addresses that differ
    // only in a disabled level produce the same key.
    if (AdminConfigurationHelper.getInstance().isEnable(country,
        AddressSchema.STR_INDEXED_NEIGHBOURHOOD.getField())) {
      toAppend(sbuffer, addr.getNeighbourhood());
    }
    if (AdminConfigurationHelper.getInstance().isEnable(country,
        AddressSchema.STR_INDEXED_LOCALITY.getField())) {
      toAppend(sbuffer, addr.getLocality());
    }
    if (AdminConfigurationHelper.getInstance().isEnable(country,
        AddressSchema.STR_INDEXED_CITY.getField())) {
      toAppend(sbuffer, addr.getCity());
    }
    if (AdminConfigurationHelper.getInstance().isEnable(country,
        AddressSchema.STR_INDEXED_COUNTY.getField())) {
      toAppend(sbuffer, addr.getCounty());
    }
    if (AdminConfigurationHelper.getInstance().isEnable(country,
        AddressSchema.STR_INDEXED_STATE.getField())) {
      toAppend(sbuffer, addr.getState());
    }
    // The null check on the postal code guards getZips; a missing postal code simply contributes
    // nothing.
    if (AdminConfigurationHelper.getInstance().isEnable(country,
        AddressSchema.STR_INDEXED_POSTALCODE.getField()) && addr.getPostalCode() != null) {
      toAppend(sbuffer, addr.getPostalCode().getZips());
    }

    if (AdminConfigurationHelper.getInstance().isEnable(country,
        AddressSchema.STR_INDEXED_RICH_POSTALCODE.getField())  && addr.getPostalCode() != null) {
      toAppend(sbuffer, addr.getPostalCode().getRichZips());
    }

    if (AdminConfigurationHelper.getInstance().isEnable(country,
            AddressSchema.STR_INDEXED_RICH_POSTALCODE_LAT.getField())  && addr.getPostalCode() != null) {
      toAppend(sbuffer, addr.getPostalCode().getRichZipLats());
    }
    toAppend(sbuffer, country.getIso3Name());

    // Drops the leading underscore added by the first append, which needs at least one non-empty
    // field (normally the ISO3 name): on an empty buffer substring(1, 0) throws
    // StringIndexOutOfBoundsException.
    return sbuffer.substring(1, sbuffer.length());
  }
  
  /**
   * A RichField counts only through its toStringItem text, so a null field and one that renders
   * empty are treated alike.
   */
  private void toAppend(StringBuffer sbuffer, RichField rfield) {
    if (rfield != null) {
      String tmp = rfield.toStringItem();
      if (StringUtils.isNotEmpty(tmp)) {
        sbuffer.append("_").append(tmp);
      }
    }
  }
  
  private void toAppend(StringBuffer sbuffer, String str) {
    if (StringUtils.isNotEmpty(str)) {
      sbuffer.append("_").append(str);
    }
  }
  
  /**
   * Joins the entries with commas and trims the final comma, so ["A", "B"] appends "_A,B"; an
   * empty or null list appends nothing.
   */
  private void toAppend(StringBuffer sbuffer, List<String> strList) {
    if (CollectionUtils.isNotEmpty(strList)) {
      StringBuffer strBuff = new StringBuffer();
      for (String str : strList) {
        strBuff.append(str).append(",");
      }
      sbuffer.append("_").append(strBuff.substring(0, strBuff.length() - 1));
    }
  }

}
