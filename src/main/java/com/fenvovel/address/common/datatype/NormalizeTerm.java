package com.fenvovel.address.common.datatype;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

/**
 * the single term after normalization. It retains the type, position, terms and offset.
 */
public class NormalizeTerm implements Serializable {

	/**
	 * Changing this value stops previously serialized instances from deserializing.
	 */
	private static final long serialVersionUID = 3462521572719690693L;

	/**
	 * normalizeValue stays null until it is set.
	 */
	public NormalizeTerm(TermType termType, int position, int offset, String value) {

		this.type = termType;
		this.position = position;
		this.offset = offset;
		this.originalValue = value;
	}

	private TermType type;
	private int position; // the position in all terms. 0 is the first one.
	private int offset; // the offset of the term.
	private String originalValue; // the term itself.
	private String normalizeValue; // the term result after normalization.

	public TermType getType() {
		return type;
	}

	public void setType(TermType type) {
		this.type = type;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public String getOriginalValue() {
		return originalValue;
	}

	public void setOriginalValue(String originalValue) {
		this.originalValue = originalValue;
	}

	public String getNormalizeValue() {
		return normalizeValue;
	}

	public void setNormalizeValue(String normalizeValue) {
		this.normalizeValue = normalizeValue;
	}

	/**
	 * Space-separated with a trailing space. Position and offset are always printed, while type
	 * and the two values are skipped when null or empty: a term with no type at position 0, offset
	 * 0 with value "main" prints "0 0 main ".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (type != null)
			sb.append(type).append(" ");
		sb.append(position).append(" ");
		sb.append(offset).append(" ");
		if (StringUtils.isNotEmpty(originalValue))
			sb.append(originalValue).append(" ");
		if (StringUtils.isNotEmpty(normalizeValue))
			sb.append(normalizeValue).append(" ");
		return sb.toString();
	}
}
