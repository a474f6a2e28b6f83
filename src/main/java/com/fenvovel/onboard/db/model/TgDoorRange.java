/*
 * Carries one door-number range record: the link and address ids, road type and subtype, the shape
 * points and the ranges, filled by Gson from keys named in the annotations and tracked through the
 * status inherited from TgModel.
 */
package com.fenvovel.onboard.db.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TgDoorRange extends TgModel {

	@SerializedName("linkid")
	private long linkId;
	
	/**
	 * Without an annotation, Gson reads this field under its own name, tngeoAddrId, unless the
	 * Gson instance sets another naming policy.
	 */
	private long tngeoAddrId;
	
	@SerializedName("roadtype")
	private String roadType; 
	
	/**
	 * The key here is subroadtype, while TgStreet reads its road subtype from roadsubtype.
	 */
	@SerializedName("subroadtype")
	private String roadSubType; 
	
	@SerializedName("shape_point_gather")
	private List<TgShapePoint> shapePointList; 
	
	@SerializedName("door_ranges_by_name_key")
	private List<TgRange> rangeList; 

	public long getLinkId() {
		return linkId;
	}

	public void setLinkId(long linkId) {
		this.linkId = linkId;
	}

	public long getTngeoAddrId() {
		return tngeoAddrId;
	}

	public void setTngeoAddrId(long tngeoAddrId) {
		this.tngeoAddrId = tngeoAddrId;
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

	public List<TgShapePoint> getShapePointList() {
		return shapePointList;
	}

	public void setShapePointList(List<TgShapePoint> shapePointList) {
		this.shapePointList = shapePointList;
	}

	public List<TgRange> getRangeList() {
		return rangeList;
	}

	public void setRangeList(List<TgRange> rangeList) {
		this.rangeList = rangeList;
	}
	
	
}
