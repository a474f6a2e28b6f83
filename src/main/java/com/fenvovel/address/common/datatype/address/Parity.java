/*
 * Maps five constants to single-character codes and reads a constant back from either a digit or a
 * letter code.
 */
package com.fenvovel.address.common.datatype.address;

public enum Parity {
	O("2"), E("1"), M("3"), P("4"), U("0");

	private String value;

	Parity(String value) {
		this.value = value;
	}

	/**
	 * Accepts the digits 1 to 4 or the letters E, O, M and P; anything else, including null, "0"
	 * and "U", gives U.
	 */
	public static Parity parse(String s) {
		if ("1".equals(s))
			return E;
		if ("2".equals(s))
			return O;
		if ("3".equals(s))
			return M;
		if ("4".equals(s))
			return P;
		if ("E".equals(s))
			return E;
		if ("O".equals(s))
			return O;
		if ("M".equals(s))
			return M;
		if ("P".equals(s))
			return P;
		return U;
	}
}
