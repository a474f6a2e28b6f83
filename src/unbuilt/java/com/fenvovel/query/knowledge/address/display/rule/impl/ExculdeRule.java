/*
 * Blanks one named field of the display elements. When built with clearStdAddress 'true', it also
 * nulls the matching part of updatedAddress. doApplyRule first leaves the field alone when the
 * template type is centred on that same field, then keeps an admin field when every other admin
 * field is already empty. The base class sync that follows does not refill a cleared part, because
 * it ignores empty display values.
 */
package com.fenvovel.query.knowledge.address.display.rule.impl;

import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.query.knowledge.address.DisplayElements;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate;
import com.fenvovel.query.knowledge.address.display.DisplayElementsHelper;
import com.fenvovel.query.knowledge.address.display.rule.DisplayRule;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ExculdeRule extends DisplayRule {
	private static final String CITY = "city";
	private static final String STATE = "state";
	private static final String COUNTY = "county";
	private static final String LOCALITY = "locality";
	private static final String NEIGHBOURHOOD = "neighbourhood";
	private static final String POSTAL_CODE = "postalCode";
	private static final String STREET = "street";
	private static final String XSTREET = "xstreet";

	private String exculdeField;
	/**
	 * Only the text 'true', in any case, sets this flag. Any other value, including null, leaves
	 * it false.
	 */
	private boolean bClearStdAddress = false;

	public ExculdeRule(String exculdeField, String clearStdAddress) {
		this.exculdeField = exculdeField;
		if("true".equalsIgnoreCase(clearStdAddress))
		{
			bClearStdAddress = true;
		}
	}

	public String getExculdeField() {
		return exculdeField;
	}

	public boolean getClearFlag() {
		return bClearStdAddress;
	}

	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final ExculdeRule other = (ExculdeRule) o;
		return new EqualsBuilder().append(bClearStdAddress, other.bClearStdAddress)
				.append(exculdeField, other.exculdeField).isEquals();
	}

	public int hashCode() {
		return new HashCodeBuilder(17, 37).append(exculdeField).append(bClearStdAddress).toHashCode();
	}

	@Override
	public void doApplyRule(DisplayElements element, StdAddress stdAddress, RichAddress richAddress,
			List<String> preferredLanguages, DisplayFormatterTemplate.TemplateType type, StdAddress updatedAddress) throws Exception {

		// Each centred template type protects the field it is built around. For example, a
		// CITY_CENTER template with exculdeField 'city' returns here and the city stays shown.
		// STREET and CROSS_STREET protect both street and xstreet.
		switch (type) {
		case STREET:
		case CROSS_STREET:
			if (STREET.equalsIgnoreCase(exculdeField) || XSTREET.equalsIgnoreCase(exculdeField)) {
				return;
			}
			break;
		case CITY_CENTER:
			if (CITY.equalsIgnoreCase(exculdeField)) {
				return;
			}
			break;
		case STATE_CENTER:
			if (STATE.equalsIgnoreCase(exculdeField)) {
				return;
			}
			break;
		case COUNTY_CENTER:
			if (COUNTY.equalsIgnoreCase(exculdeField)) {
				return;
			}
			break;
		case ZIP_CENTER:
			if (POSTAL_CODE.equalsIgnoreCase(exculdeField)) {
				return;
			}
			break;
		case LOCALITY_CENTER:
			if (LOCALITY.equalsIgnoreCase(exculdeField)) {
				return;
			}
			break;
        case NEIGHBOURHOOD_CENTER:
            if (NEIGHBOURHOOD.equalsIgnoreCase(exculdeField)) {
                return;
            }
            break;
		default:
			break;
		}
		// Postal code counts as an admin field here, but otherAdminsAreEmpty does not check it. So
		// excluding postalCode is skipped whenever city, state, county, locality and neighbourhood
		// are all empty.
		if(excludeAdmin() && otherAdminsAreEmpty(element)){
			//if the other admin fields are all empty, should not clear the field
			return;
		}
		
		DisplayElementsHelper.setValue(element, exculdeField, StringUtils.EMPTY);
		// Field names match ignoring case, so 'PostalCode' and 'postalcode' both clear the postal
		// code. A name not listed below leaves updatedAddress untouched.
		if(bClearStdAddress && null != updatedAddress){
			if(CITY.equalsIgnoreCase(exculdeField)){
				updatedAddress.setCity(null);
			}else if(STATE.equalsIgnoreCase(exculdeField)){
				updatedAddress.setState(null);
			}else if(COUNTY.equalsIgnoreCase(exculdeField)){
				updatedAddress.setCounty(null);
			}else if(POSTAL_CODE.equalsIgnoreCase(exculdeField)){
				updatedAddress.setPostalcode(null);
			}else if(LOCALITY.equalsIgnoreCase(exculdeField)){
				updatedAddress.setLocality(null);
			}else if(STREET.equalsIgnoreCase(exculdeField)){
				updatedAddress.setStreet(null);
			}else if(XSTREET.equalsIgnoreCase(exculdeField)){
				updatedAddress.setXstreet(null);
			} else if (NEIGHBOURHOOD.equalsIgnoreCase(exculdeField)) {
				updatedAddress.setNeighbourhood(null);
			}
		}
	}
	
	/**
	 * Returns false as soon as any admin field other than the excluded one has text. For example,
	 * excluding city while state 'CA' is shown returns false, so the city gets cleared.
	 */
	private boolean otherAdminsAreEmpty(DisplayElements element) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException{
		String[] fields = new String[]{CITY, STATE, COUNTY, LOCALITY, NEIGHBOURHOOD};
		
		for(String field: fields){
			if(!field.equalsIgnoreCase(exculdeField) && StringUtils.isNotEmpty(DisplayElementsHelper.getValue(element, field))){
				return false;
			}
		}
		
		return true;
	}
	
	private boolean excludeAdmin(){
		return CITY.equalsIgnoreCase(exculdeField) 
		|| STATE.equalsIgnoreCase(exculdeField)
		|| COUNTY.equalsIgnoreCase(exculdeField) 
		|| POSTAL_CODE.equalsIgnoreCase(exculdeField)
		|| LOCALITY.equalsIgnoreCase(exculdeField)
		|| NEIGHBOURHOOD.equalsIgnoreCase(exculdeField);
	}

}
