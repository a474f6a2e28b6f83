/*
 * Orders district levels from state downward; higherThan treats an earlier constant as the higher
 * level.
 */
package com.fenvovel.onboard.commons.utils.chinalib.district;

/**
 * The level of district.
 * 
 */
public enum DistrictLevel {

	StateLevel, CountyLevel, CityLevel, Unknown;

	public static boolean higherThan(DistrictLevel left, DistrictLevel right) {
		return left.ordinal() < right.ordinal();
	}

}
