/*
 * A record that Gson fills from JSON. The two list fields start as empty ArrayLists, so a record
 * that lacks those keys still gives empty lists. It does not give null.
 */
package com.fenvovel.onboard.db.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A street crossing another one: its id, names and the points where the two cross.
 */
public class TgCrossStreet {

	@SerializedName("tngeo_addr_id")
	private long id;

	@SerializedName("name_gather")
	private List<TgName> nameList = new ArrayList<>();

	@SerializedName("cross_point_gather")
	private List<TgPoint> crossPointList = new ArrayList<>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Returns the stored list itself, so any change made through it also changes this record.
	 */
	public List<TgName> getNameList() {
		return nameList;
	}

	public void setNameList(List<TgName> nameList) {
		this.nameList = nameList;
	}

	public List<TgPoint> getCrossPointList() {
		return crossPointList;
	}

	public void setCrossPointList(List<TgPoint> crossPointList) {
		this.crossPointList = crossPointList;
	}
}
