package com.fenvovel.onboard.db.model;

import com.fenvovel.address.common.datatype.address.Parity;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The house number ranges of one street name on a link.
 */
public class TgRange {

	@SerializedName("short_nameid")
	private long streetNameId;

	@SerializedName("door_range_gather")
	private List<Segment> segList;

	public long getStreetNameId() {
		return streetNameId;
	}

	public void setStreetNameId(long streetNameId) {
		this.streetNameId = streetNameId;
	}

	public List<Segment> getSegList() {
		return segList;
	}

	public void setSegList(List<Segment> segList) {
		this.segList = segList;
	}

	/**
	 * One range: first and last house number, their format, level ("A" actual, "L" logical),
	 * parity and side of the link.
	 */
	public class Segment {

		private String start;

		private String end;

		private String format;

		private String level;

		private Parity parity;

		private String side;

		public String getStart() {
			return start;
		}

		public void setStart(String start) {
			this.start = start;
		}

		public String getEnd() {
			return end;
		}

		public void setEnd(String end) {
			this.end = end;
		}

		public String getFormat() {
			return format;
		}

		public void setFormat(String format) {
			this.format = format;
		}

		public String getLevel() {
			return level;
		}

		public void setLevel(String level) {
			this.level = level;
		}

		public Parity getParity() {
			return parity;
		}

		public void setParity(Parity parity) {
			this.parity = parity;
		}

		public String getSide() {
			return side;
		}

		public void setSide(String side) {
			this.side = side;
		}
	}
}
