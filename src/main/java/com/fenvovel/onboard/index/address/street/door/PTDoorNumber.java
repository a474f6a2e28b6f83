/*
 * Parses a second line format: the whole line goes to RoadName.parse, and the value of an
 * AddressNumber field, read up to the next '%' and matched in any case, becomes a one-door left
 * range with parity U. The right side is never set, so parse succeeds only when AddressNumber is
 * present.
 */
package com.fenvovel.onboard.index.address.street.door;

import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.onboard.index.address.street.RoadName;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PTDoorNumber extends DoorNumber {
	private static final Matcher addressMatcher = 
	        Pattern.compile("%AddressNumber=([^%]+)", Pattern.CASE_INSENSITIVE).matcher("");
	
	@Override
	public boolean parse(String line) {
		this.roads.clear();
    	this.left = null;
    	this.right = null;
    	
		RoadName roadName = new RoadName();
		if(roadName.parse(line)){
			addRoad(roadName.getName());
		}
		
		addressMatcher.reset(line);
		if(addressMatcher.find()){
			this.left = new DoorRange(addressMatcher.group(1),addressMatcher.group(1),Parity.U);
		}
		return null != this.left || null != this.right;
	}
}
