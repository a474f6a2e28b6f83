/*
 * Indexes address points by street name id, then by parity slot (0 for E, 1 for O), then by
 * pattern, creating lists on demand. Readers can take one street/pattern/parity list, build a
 * street-to-points map for one pattern and parity, or flatten everything. The version orders
 * collections. DoorCollectionsHelper uses the deleted ids to hide points with those identifiers in
 * older collections.
 */
package com.fenvovel.onboard.index.address.v2.util;

import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.onboard.index.address.v2.AddressPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AddressPointCollection implements Comparable<AddressPointCollection>
{

	private int version;

	// /nameId->[{patternId->[points]}, {patternId->[points]}]
	private Map<String, List<Map<String, List<AddressPoint>>>> addressPoints = new HashMap<>();

	/**
	 * Identifiers that DoorCollectionsHelper applies only to collections with a lower version than
	 * this one, never to this collection's own points.
	 */
	private List<String> deletedIds;

	public AddressPointCollection()
	{
		deletedIds = new ArrayList<>();
	}

	// map streetNameId->[points] for the given pattern
	public Map<String, List<AddressPoint>> getAddressPoints(String pattern, Parity parity)
	{
		Map<String, List<AddressPoint>> rst = new HashMap<>();

		for (String sn : addressPoints.keySet())
		{
			List<AddressPoint> old = rst.get(sn);
			if (old == null)
			{
				old = new ArrayList<>();
				rst.put(sn, old);
			}

			List<Map<String, List<AddressPoint>>> apMap = addressPoints.get(sn);
			// For parities other than E and O, each street still gets an entry, but its list stays
			// empty.
			switch (parity)
			{
			case E:
				// getFromMap stores an empty list for an unseen pattern, so this read adds pattern
				// keys to the index.
				old.addAll(getFromMap(apMap.get(0), pattern));
				break;
			case O:
				old.addAll(getFromMap(apMap.get(1), pattern));
				break;
			default:
				break;
			}
		}

		return rst;

	}

	public List<AddressPoint> getAddressPoints(String streetNameId, String pattern, Parity parity)
	{
		List<Map<String, List<AddressPoint>>> listMap = this.addressPoints.get(streetNameId);
		if (listMap == null)
		{
			// An unknown street gives null here, while the map overload simply leaves that street
			// out.
			return null;
		}

		switch (parity)
		{
		case E:
			return getFromMap(listMap.get(0), pattern);
		case O:
			return getFromMap(listMap.get(1), pattern);
		default:
			break;

		}

		return null;
	}

	/**
	 * Returns the stored inner map itself, so changes through it alter the index.
	 */
	public Map<String, List<AddressPoint>> getAddressPointsByStreetNameIdAndParity(String streetNameId, Parity parity)
	{
		List<Map<String, List<AddressPoint>>> listMap = this.addressPoints.get(streetNameId);
		if (listMap == null)
		{
			return null;
		}

		switch (parity)
		{
		case E:
			return listMap.get(0);
		case O:
			return listMap.get(1);
		default:
			break;

		}

		return null;
	}

	public void addAddressPoint(AddressPoint point)
	{
		List<Map<String, List<AddressPoint>>> mapAP = this.addressPoints.get(point.getStreetNameId());
		if (mapAP == null)
		{
			// Both parity slots are created up front so that index 0 and index 1 exist before the
			// lookup below.
			mapAP = new ArrayList<>();
			mapAP.add(new HashMap<>());
			mapAP.add(new HashMap<>());

			this.addressPoints.put(point.getStreetNameId(), mapAP);
		}

		// The lookup returns the stored list, so appending to it is what files the point.
		List<AddressPoint> listAP = this.getAddressPoints(point.getStreetNameId(), point.getPattern(),
				point.getParity());
		listAP.add(point);
	}

	private List<AddressPoint> getFromMap(Map<String, List<AddressPoint>> map, String pattern)
	{
		List<AddressPoint> rst = map.get(pattern);

		if (rst == null)
		{
			rst = new ArrayList<>();
		}

		// On a miss this registers the new empty list, so whatever callers append to it stays in
		// the index.
		map.put(pattern, rst);

		return rst;
	}

	public List<AddressPoint> getAllAddressPoints()
	{
		List<AddressPoint> rst = new ArrayList<>();

		for (List<Map<String, List<AddressPoint>>> mapAP : this.addressPoints.values())
		{
			for (Map<String, List<AddressPoint>> eapMap : mapAP)
			{
				for (List<AddressPoint> points : eapMap.values())
				{
					if (points != null)
					{
						rst.addAll(points);
					}
				}

			}

		}

		return rst;

	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	public List<String> getDeletedIds()
	{
		return deletedIds;
	}

	public void setDeletedIds(List<String> deletedIds)
	{
		this.deletedIds = deletedIds;
	}

	public Set<String> getAllStreetNameIds()
	{
		// The key set of the live index, not a copy.
		return this.addressPoints.keySet();
	}

	@Override
	public int compareTo(AddressPointCollection anotherCollection)
	{
		// Orders by ascending version, for example 3 against 1 gives 2.
		return this.version - anotherCollection.getVersion();
	}
}
