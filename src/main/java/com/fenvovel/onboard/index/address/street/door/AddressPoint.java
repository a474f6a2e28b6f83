/*
 * Models a single door as a DoorRange whose start and end are the same door and which is always
 * marked actual. Its shape points are built from the navigation point, and a separate display
 * point is stored alongside. getNavPoint reads the start of the current shape points, so a later
 * setShapePoints call changes the navigation point it returns.
 */
package com.fenvovel.onboard.index.address.street.door;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.onboard.index.address.datatype.ShapePoints;
import com.fenvovel.onboard.index.address.datatype.Side;

public class AddressPoint extends DoorRange {

	private GeoCode displayPoint;

	public AddressPoint(int intdoor, Side side, GeoCode navPoint, GeoCode displayPoint, String roadType) {
		// Parity defaults to U here, so getLength and reassign step door numbers by 1.
		super(intdoor, intdoor, Parity.U, side, true, roadType);
		setShapePoints(new ShapePoints(navPoint));
		this.displayPoint = displayPoint;
	}

	public AddressPoint(String hexDoor, Side side, GeoCode navPoint, GeoCode displayPoint, String roadType) {
		super(hexDoor, hexDoor, Parity.U, side, true, roadType);
		setShapePoints(new ShapePoints(navPoint));
		this.displayPoint = displayPoint;
	}

	public AddressPoint(int intdoor, Parity parity, Side side, GeoCode navPoint, GeoCode displayPoint, String roadType) {
		super(intdoor, intdoor, parity, side, true, roadType);
		setShapePoints(new ShapePoints(navPoint));
		this.displayPoint = displayPoint;
	}

	public AddressPoint(String hexDoor, Parity parity, Side side, GeoCode navPoint, GeoCode displayPoint, String roadType) {
		super(hexDoor, hexDoor, parity, side, true, roadType);
		setShapePoints(new ShapePoints(navPoint));
		this.displayPoint = displayPoint;
	}

	public GeoCode getNavPoint() {
		return getShapePoints().getStart();
	}

	public GeoCode getDisplayPoint() {
		return displayPoint;
	}

}
