/*
 * Encodes flags as powers of two so several can be packed into one int: setCode ORs a flag into a
 * mask and contain tests it. For example, setCode(1, CAPITAL_OF_COUNTY) gives 5, and contain(5,
 * CAPITAL_OF_STATE) is true while contain(5, CAPITAL_OF_COUNTRY) is false.
 */
package com.fenvovel.onboard.db.model;

public enum TgMaskValue {
	NORMAL(0),
	CAPITAL_OF_STATE(1),
	CAPITAL_OF_COUNTRY(2),
	CAPITAL_OF_COUNTY(4),
	SALVAGE_CITY_FROM_ADDR(16),
	SALVAGE_CITY_FROM_ADMIN(32),
	SALVAGE_LOCALITY_FROM_ADDR(64),
	SALVAGE_LOCALITY_FROM_ADMIN(128);
	
	private int code = 0;
	
	private TgMaskValue(int code){
		this.code = code;
	}
	
	public static TgMaskValue parse(String value){
		for(TgMaskValue maskValue : TgMaskValue.values()){
			// Matches either the constant name or the decimal code, ignoring case, so
			// "capital_of_state" and "1" both give CAPITAL_OF_STATE; a null value throws
			// NullPointerException.
			if(value.equalsIgnoreCase(maskValue.name()) || value.equalsIgnoreCase(String.valueOf(maskValue.code))){
				return maskValue;
			}
		}
		return null;
	}
	
	/**
	 * Only single-flag codes match, so a combined mask such as 5 returns null.
	 */
	public static TgMaskValue parse(int code){
		for(TgMaskValue maskValue : TgMaskValue.values()){
			if(code == maskValue.code){
				return maskValue;
			}
		}
		return null;
	}
	
	public int geCode(){
		return this.code;
	}
	
	public static int setCode(int existedMaskCode, TgMaskValue addedMaskValue){
		return existedMaskCode | addedMaskValue.code;
	}
	
	/**
	 * NORMAL has code 0, so contain(anyMask, NORMAL) is always true.
	 */
	public static boolean contain(int existedMaskCode, TgMaskValue maskValue){
		return (existedMaskCode & maskValue.code) == maskValue.code;
	}
}
