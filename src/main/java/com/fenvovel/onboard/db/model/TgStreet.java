/*
 * Models one street record: the address id, link id, road type and subtype, a list of TgName
 * entries, and related lists of cross streets, address points, door ranges, doors, range segments
 * and geohashes. The administrative and postal hierarchy, the boundary points and the status come
 * from TgHierarchialModel. Gson fills the annotated fields from their named keys.
 */
package com.fenvovel.onboard.db.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Set;

public class TgStreet extends TgHierarchialModel {
	
	/**
	 * The id comes from tngeo_addr_id, while TgDoorRange keeps a field of the same kind under the
	 * name tngeoAddrId with no annotation.
	 */
	@SerializedName("tngeo_addr_id")
	private long id;
	
	/**
	 * Unlike TgDoorRange, which reads linkid, this field has no annotation and maps by its own
	 * name.
	 */
	private long linkId;
	
	@SerializedName("roadtype")
	private String roadType;
	
	@SerializedName("roadsubtype")
	private String roadSubType;

	@SerializedName("name_gather")
	private List<TgName> nameList;
	
	/**
	 * This list and the ones below start null, unlike the inherited admin lists, which start
	 * empty, so callers must check for null before iterating.
	 */
	private List<TgCrossStreet> crossStreetList;
	
	private List<TgAddressPoint> addressPointList;
	
	private List<TgDoorRange> doorRangeList;
	
	private List<TgDoor> doorList;
	
	/**
	 * Holds elements of the nested type TgRange.Segment, not whole TgRange objects as in
	 * TgDoorRange.
	 */
	private List<TgRange.Segment> rangeSegmentList;
	
	/**
	 * Being a Set, this collapses repeated geohash strings into one entry.
	 */
	private Set<String> geohashSet;
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getLinkId() {
		return linkId;
	}

	public void setLinkId(long linkId) {
		this.linkId = linkId;
	}

	public String getRoadType() {
		return roadType;
	}

	public void setRoadType(String roadType) {
		this.roadType = roadType;
	}

	public String getRoadSubType() {
		return roadSubType;
	}

	public void setRoadSubType(String roadSubType) {
		this.roadSubType = roadSubType;
	}

	public List<TgName> getNameList() {
		return nameList;
	}

	public void setNameList(List<TgName> nameList) {
		this.nameList = nameList;
	}

	public List<TgCrossStreet> getCrossStreetList() {
		return crossStreetList;
	}

	public void setCrossStreetList(List<TgCrossStreet> crossStreetList) {
		this.crossStreetList = crossStreetList;
	}

	public List<TgAddressPoint> getAddressPointList() {
		return addressPointList;
	}

	public void setAddressPointList(List<TgAddressPoint> addressPointList) {
		this.addressPointList = addressPointList;
	}

	public List<TgDoorRange> getDoorRangeList() {
		return doorRangeList;
	}

	public void setDoorRangeList(List<TgDoorRange> doorRangeList) {
		this.doorRangeList = doorRangeList;
	}

	public List<TgDoor> getDoorList() {
		return doorList;
	}

	public void setDoorList(List<TgDoor> doorList) {
		this.doorList = doorList;
	}

	public List<TgRange.Segment> getRangeSegmentList() {
		return rangeSegmentList;
	}

	public void setRangeSegmentList(List<TgRange.Segment> rangeSegmentList) {
		this.rangeSegmentList = rangeSegmentList;
	}

	public Set<String> getGeohashSet() {
		return geohashSet;
	}

	public void setGeohashSet(Set<String> geohashSet) {
		this.geohashSet = geohashSet;
	}

}
