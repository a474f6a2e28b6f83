/*
 * A DoorRange for one door number whose start and end points are both the navigation point, with
 * parity U and the actual flag set, plus a separate display point. getNavPoint reads the
 * navigation point back from the start of the point range, so it follows any later setPointRange
 * or reverse.
 */
package com.fenvovel.onboard.index.address.street.door;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.onboard.index.address.datatype.Side;

public class AddressPoint extends DoorRange
{
	private GeoCode displayPoint;

	public AddressPoint(int doorNumber, Side side, GeoCode navPoint, GeoCode displayPoint, String roadType) 
	{
		super(doorNumber, doorNumber, Parity.U, side, navPoint, navPoint, true, roadType);
		this.displayPoint = displayPoint;
	}
	public AddressPoint(String doorNumber, Side side, GeoCode navPoint, GeoCode displayPoint, String roadType) 
	{
		super(doorNumber, doorNumber, Parity.U, side, navPoint, navPoint, true, roadType);
		this.displayPoint = displayPoint;
	}
	
	public GeoCode getNavPoint() 
	{
		return getPointRange().getStart();
	}
	
	public GeoCode getDisplayPoint() 
	{
		return displayPoint;
	}
}
