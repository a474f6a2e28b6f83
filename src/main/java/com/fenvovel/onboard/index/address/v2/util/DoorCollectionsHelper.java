/*
 * Merges several DoorCollection versions into flat lists. Collections are sorted highest version
 * first. Each collection's items are kept unless a higher-version collection already listed their
 * id as deleted, and only then are that collection's own deleted ids added for the lower versions.
 * The range getters all build on getDoorRangePacks and then apply an optional filter.
 */
package com.fenvovel.onboard.index.address.v2.util;

import com.fenvovel.onboard.index.address.v2.AddressPoint;
import com.fenvovel.onboard.index.address.v2.DoorRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DoorCollectionsHelper
{

	public static List<AddressPoint> getAddressPoints(List<DoorCollection> collections)
	{
		List<AddressPoint> rst = new ArrayList<>();

		// sort
		Collections.sort(collections, Collections.reverseOrder());

		Set<String> delIds = new HashSet<>();
		for (DoorCollection dc : collections)
		{
			AddressPointCollection apc = dc.getAddressPoints();
			if (apc != null)
			{
				for (AddressPoint ap : apc.getAllAddressPoints())
				{
					// Example: with versions 3 and 1, where version 3 deletes id a, version 1's
					// point a is dropped, while a point a in version 3 itself stays.
					if (!delIds.contains(ap.getIdentifier()))
					{
						rst.add(ap);
					}
				}

				if (apc.getDeletedIds() != null)
				{
					delIds.addAll(apc.getDeletedIds());
				}
			}
		}

		return rst;
	}

	public static List<DoorRange> getDoorRanges(List<DoorCollection> collections)
	{
		return getDoorRanges(collections, null);
	}

	public static List<DoorRange> getLogicalDoorRanges(List<DoorCollection> collections)
	{
		return getDoorRanges(collections, new Filter<DoorRange>()
		{
			@Override
			public boolean filter(DoorRange d)
			{
				// Logical means non-actual and non-zero, so none-door ranges are excluded.
				return !d.isActual() && !d.isZero();
			}
		});
	}

	public static List<DoorRange> getActualDoorRanges(List<DoorCollection> collections)
	{
		return getDoorRanges(collections, new Filter<DoorRange>()
		{
			@Override
			public boolean filter(DoorRange d)
			{
				return d.isActual() && !d.isZero();
			}
		});
	}

	public static List<DoorRangePack> getDoorRangePacks(List<DoorCollection> collections)
	{
		// sort
		Collections.sort(collections, Collections.reverseOrder());

		Set<String> delIds = new HashSet<>();
		List<DoorRangePack> rst = new ArrayList<>();

		for (DoorCollection dc : collections)
		{
			DoorRangeCollection drc = dc.getDoorRanges();
			if (drc != null)
			{
				for (DoorRangePack drp : drc.getPacks())
				{
					// Pack identifiers are start|end of the shape or "na". A deleted "na" hides
					// every older pack without a full shape.
					if (!delIds.contains(drp.getIdentifier()))
					{
						rst.add(drp);
					}
				}

				if (drc.getDeletedIds() != null)
				{
					delIds.addAll(drc.getDeletedIds());
				}
			}
		}

		return rst;
	}

	public static List<DoorRange> getDoorRanges(List<DoorCollection> collections, Filter<DoorRange> filter)
	{
		List<DoorRange> rst = new ArrayList<>();
		for (DoorRangePack drp : getDoorRangePacks(collections))
		{
			if (filter == null)
			{
				// Without a filter, actual, logical and zero ranges are all returned.
				rst.addAll(drp.getAllDoorRanges());
			} else
			{
				for (DoorRange dr : drp.getAllDoorRanges())
				{
					if (filter.filter(dr))
					{
						rst.add(dr);
					}
				}
			}

		}

		return rst;
	}

	interface Filter<T>
	{
		boolean filter(T t);

	}
}
