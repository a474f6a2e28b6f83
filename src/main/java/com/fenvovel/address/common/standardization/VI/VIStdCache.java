/*
 * Builds the Virgin Islands region cache in English and overrides how a street's body is
 * extracted. getRealStreetBody may re-parse a multi-word body with getStdStreet when a suffix type
 * or prefix direction is present, then, for route numbers, can cut a short body down to its first
 * run of digits.
 */
package com.fenvovel.address.common.standardization.VI;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.RegionStdCache;

import org.apache.commons.lang.CharUtils;
import org.apache.commons.lang.StringUtils;

public class VIStdCache extends RegionStdCache {

	public VIStdCache() {
		super(ACCountry.VIRGINISLANDS, ACLanguage.ENGLISH);
	}

	@Override
	public String getRealStreetBody(Street street) {
		if (street == null) {
			return null;
		}
		// The re-parsed body is used only when that parse finds a suffix type and no suffix
		// direction; otherwise the original street carries on.
		if (StringUtils.isNotEmpty(street.getSuffixStreetType()) && street.getBody().indexOf(" ") > 0) {
			Street street2 = getStdStreet(street.getBody(), street.isRouteNumber());
			if (!street2.getSuffixStreetType().isEmpty() && street2.getSuffixDirection().isEmpty()) {
				return street2.getBody();
			}
		}
		if (StringUtils.isNotEmpty(street.getPrefixDirection()) && street.getBody().indexOf(" ") > 0) {
			street = getStdStreet(street.getBody(), street.isRouteNumber());
		}
		if (street.isRouteNumber() && StringHelper.isAlphaNumeric(street.getBody())) {
			// find the first run of digits in the route name
			int numstart = -1, numend = -1;
			for (int i = 0; i < street.getBody().length(); i++) {
				if (CharUtils.isAsciiNumeric(street.getBody().charAt(i))) {
					if (numstart < 0) {
						numstart = i;
					}
				} else {
					if (numstart >= 0) {
						numend = i;
						break;
					}
				}
			}
			// numend stays -1 when the digits run to the end, so "RT30" is kept whole; "R30A" has
			// numlen 2 and stalen 2 and gives "30", while "HWY30A" (stalen 4) keeps its body.
			if (numend > numstart) {
				int numlen = numend - numstart;
				int stalen = street.getBody().length() - numlen;
				if (stalen < 3 && numlen >= stalen) {
					return street.getBody().substring(numstart, numend);
				}
			}
		}
		return street.getBody();
	}
}
