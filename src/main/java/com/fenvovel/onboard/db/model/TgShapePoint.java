package com.fenvovel.onboard.db.model;

import com.google.gson.annotations.SerializedName;

/**
 * A shape point of a link: its position and its order (index) along the link. Shape points sort
 * by that order.
 */
public class TgShapePoint extends TgPoint implements Comparable<TgShapePoint> {

	@SerializedName("shapeid")
	private long id;

	@SerializedName("seq")
	private int index;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public int compareTo(TgShapePoint another) {
		return Integer.compare(index, another.index);
	}
}
