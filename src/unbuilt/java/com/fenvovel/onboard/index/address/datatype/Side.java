/*
 * Maps side markers to enum values: "+" parses to Left, "-" to Right, and any other string,
 * including null, to Default. reverse swaps Left and Right.
 */
package com.fenvovel.onboard.index.address.datatype;

public enum Side {
	Left("+"), Right("-"), Default(""), ;
	
	private String	value;
	
	private Side(final String value) {
		this.value = value;
	}
	
	public static Side parse(final String value) {
		if("+".equals(value))
			return Left;
		else if("-".equals(value))
			return Right;
		
		return Default;
	}
	
	public static Side reverse(final Side side) {
		switch(side) {
			case Default:
				return Default;
			case Left:
				return Right;
			case Right:
				return Left;
		}
		
		return Default;
	}
	
	public String toValue() {
		return value;
	}
}
