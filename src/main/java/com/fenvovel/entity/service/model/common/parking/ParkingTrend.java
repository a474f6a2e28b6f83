/*
 * Lists the trends of a parking facility's occupancy, each with a display text, and builds a
 * static map from that text back to its constant.
 */
package com.fenvovel.entity.service.model.common.parking;

import java.util.HashMap;
import java.util.Map;

public enum ParkingTrend {
	UNKNOWN("unknown"),  STATIC("static"), FILLINGUP("filling up"), EMPTYING("emptying");

	private String displayName; // Also the lookup key in prakingTrendsMap.
	public static Map<String , ParkingTrend> prakingTrendsMap;
	
	private ParkingTrend(String name) {
		displayName = name;
	}

	public String getDispalyName() {
		return displayName;
	}
	
	static {
		// Runs once when the class is first initialized, after all constants exist, so values()
		// already returns every trend.
		prakingTrendsMap = getParkingTrends();
	}
	
	private static Map<String, ParkingTrend> getParkingTrends() {
		Map<String, ParkingTrend> parkingmap = new HashMap<String, ParkingTrend>();
		for(ParkingTrend trend : ParkingTrend.values()){
			parkingmap.put(trend.getDispalyName(), trend);
		}
		return parkingmap;
	}
}
