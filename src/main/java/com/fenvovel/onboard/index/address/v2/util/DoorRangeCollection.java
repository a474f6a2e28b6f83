package com.fenvovel.onboard.index.address.v2.util;

import java.util.ArrayList;
import java.util.List;

/**
 * One version of the door ranges of a space: packs of ranges (one pack per link shape) and the
 * identifiers of packs that this version deletes from the versions before it.
 */
public class DoorRangeCollection implements Comparable<DoorRangeCollection>
{

	private int version;

	private List<DoorRangePack> packs = new ArrayList<>();

	/**
	 * Starts empty, so a collection built without deletions can be read without a null check.
	 */
	private List<String> deletedIds = new ArrayList<>();

	public void addPack(DoorRangePack pack)
	{
		this.packs.add(pack);
	}

	public List<DoorRangePack> getPacks()
	{
		return packs;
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

	@Override
	public int compareTo(DoorRangeCollection anotherCollection)
	{
		// A higher version sorts later.
		return this.version - anotherCollection.getVersion();
	}
}
