/*
 * Contract for a feature parsed from one text line, exposing its road names, door numbers,
 * per-side admin areas, shape points, and start and end geocodes.
 */
package com.fenvovel.onboard.index.address.datatype;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.index.address.admin.AdminArea;
import com.fenvovel.onboard.index.address.street.door.DoorNumber;

import java.util.List;
import java.util.Set;

public interface IFeature 
{
	public Set<String> getRoads();

	public List<DoorNumber> getDoors();

	public AdminArea getAdmin(final Side side);

	public ShapePoints getShapePoints();

	public GeoCode getStart();

	public GeoCode getEnd();

	public boolean parse(final String lineBuffer);
}
