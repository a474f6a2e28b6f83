/*
 * Holds an administrative-area name: a normalized body with a direction, a prefix and a suffix,
 * plus a map of normalized terms keyed by term type. Both constructors start with an empty term
 * map, so the copy constructor takes the source's name parts but not its terms. clean resets the
 * three parts to empty strings after the superclass reset.
 */
package com.fenvovel.address.common.datatype.address;

import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.NormalizeTerm;
import com.fenvovel.address.common.datatype.TermType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Admin extends NormalizeName implements Serializable {
	private String direction = "";
	private String prefixName = "";
	private String suffixName = "";
	private Map<TermType, NormalizeTerm> normalizeTerms;

	public Admin(Admin admin) {
		super(admin);
		this.direction = admin.direction;
		this.prefixName = admin.prefixName;
		this.suffixName = admin.suffixName;
		this.normalizeTerms = new HashMap<TermType, NormalizeTerm>();
	}

	public Admin(String body, String originalName, String direction,
			String prefixName, String suffixName) {
		super(body, originalName);
		this.direction = direction;
		this.prefixName = prefixName;
		this.suffixName = suffixName;
		this.normalizeTerms = new HashMap<TermType, NormalizeTerm>();
	}

	public void clean() {
		super.clean();
		this.prefixName = "";
		this.suffixName = "";
		this.direction = "";
	}

	public String getDirection() {
		return direction;
	}

	protected void setDirection(String direction) {
		this.direction = direction;
	}

	public String getPrefixName() {
		return prefixName;
	}

	protected void setPrefixName(String prefixName) {
		this.prefixName = prefixName;
	}

	public String getSuffixName() {
		return suffixName;
	}

	protected void setSuffixName(String suffixName) {
		this.suffixName = suffixName;
	}

	/**
	 * Returns the field itself, not a copy, so changes a caller makes to the map show up in this
	 * object.
	 */
	public Map<TermType, NormalizeTerm> getNormalizeTerms() {
		return normalizeTerms;
	}

	public void setNormalizeTerms(
			Map<TermType, NormalizeTerm> normalizeTerms) {
		this.normalizeTerms = normalizeTerms;
	}

	/**
	 * Only the direction and the body are compared, ignoring case; the prefix, suffix and terms
	 * are not.
	 */
	public boolean equal(Admin admin) {
		return direction.equalsIgnoreCase(admin.direction)
				&& getBody().equalsIgnoreCase(admin.getBody());
	}

	/**
	 * Joins the parts with single spaces and skips empty leading parts; trim removes the space
	 * left by an empty suffix. Example: direction "N", body "Main" and suffix "" give "N Main".
	 */
	public String toString() {
		return (direction
				+ (direction.isEmpty() ? "" : " ")
				+ prefixName
				+ (prefixName.isEmpty() ? "" : " ")
				+ getBody()
				+ " " + suffixName).trim();
	}
}
