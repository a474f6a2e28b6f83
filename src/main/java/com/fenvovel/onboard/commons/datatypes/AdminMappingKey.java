/*
 * Composite key of four strings used by AdminMapping's table. Equality and hashing cover all four
 * fields and treat two nulls as equal, which lets instances work as HashMap keys. The setters make
 * keys mutable, so changing a field after the key is stored in a map leaves that entry unreachable
 * by lookup.
 */
package com.fenvovel.onboard.commons.datatypes;

public class AdminMappingKey {
	private String product;
	private String quarter;
	private String country;
	private String adminFieldName;

	/**
	 * @return the product
	 */
	public String getProduct() {
		return product;
	}

	/**
	 * @param product
	 *            the product to set
	 */
	public void setProduct(String product) {
		this.product = product;
	}

	/**
	 * @return the quarter
	 */
	public String getQuarter() {
		return quarter;
	}

	/**
	 * @param quarter
	 *            the quarter to set
	 */
	public void setQuarter(String quarter) {
		this.quarter = quarter;
	}

	/**
	 * @return the country
	 */
	public String getCountry() {
		return country;
	}

	/**
	 * @param country
	 *            the country to set
	 */
	public void setCountry(String country) {
		this.country = country;
	}

	/**
	 * @return the adminFieldName
	 */
	public String getadminFieldName() {
		return adminFieldName;
	}

	/**
	 * @param adminFieldName
	 *            the adminFieldName to set
	 */
	public void setadminFieldName(String adminFieldName) {
		this.adminFieldName = adminFieldName;
	}

	/**
	 * Values are stored exactly as given; AdminMapping lower-cases them before calling this.
	 */
	public AdminMappingKey(String product, String quarter, String country, String adminFieldName) {
		this.product = product;
		this.quarter = quarter;
		this.country = country;
		this.adminFieldName = adminFieldName;
	}

	/**
	 * Starts at 1 and, for each field, multiplies by 31 and adds the field's hash, with null
	 * counting as 0. With all four fields null the result is 1*31*31*31*31 = 923521.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((adminFieldName == null) ? 0 : adminFieldName.hashCode());
		result = prime * result + ((country == null) ? 0 : country.hashCode());
		result = prime * result + ((product == null) ? 0 : product.hashCode());
		result = prime * result + ((quarter == null) ? 0 : quarter.hashCode());
		return result;
	}

	/**
	 * The getClass comparison means an instance of a subclass never equals an AdminMappingKey,
	 * even with identical fields.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AdminMappingKey other = (AdminMappingKey) obj;
		// Each field is compared null-safely, so a null field only equals another null field.
		if (adminFieldName == null) {
			if (other.adminFieldName != null)
				return false;
		} else if (!adminFieldName.equals(other.adminFieldName))
			return false;
		if (country == null) {
			if (other.country != null)
				return false;
		} else if (!country.equals(other.country))
			return false;
		if (product == null) {
			if (other.product != null)
				return false;
		} else if (!product.equals(other.product))
			return false;
		if (quarter == null) {
			if (other.quarter != null)
				return false;
		} else if (!quarter.equals(other.quarter))
			return false;
		return true;
	}

}
