/*
 * Describes a run of door numbers under an optional prefix and suffix, keeping start and end as
 * strings so bounds that are not purely numeric can be stored. The int constructor turns its
 * bounds into strings with String.valueOf, and only the four-argument constructor sets a suffix.
 * equals and hashCode use all four fields, while compareTo orders by prefix and then by start.
 */
package com.fenvovel.entity.service.model.common;

import org.apache.commons.lang.StringUtils;

public class DoorNumberRange implements Comparable<DoorNumberRange>
{
	private String start;
	private String end;
	private String prefix;
	private String suffix;
	
	public DoorNumberRange(String prefix, int start, int end) {
		this.start = String.valueOf(start);
		this.end = String.valueOf(end);
		this.prefix = prefix;
	}
	
	public DoorNumberRange(String prefix, String start, String end) {
		this.start = start;
		this.end = end;
		this.prefix = prefix;
	}
	
	public DoorNumberRange(String prefix,String suffix,String start, String end){
	    this.start = start;
        this.end = end;
        this.prefix = prefix;
        this.suffix = suffix;
	}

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
	public String getPrefix() {
		return prefix;
	}
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds each field into the result with multiplier 31, counting a null field as 0, so
		// ranges that are equal under equals get the same hash.
		result = prime * result + ((end == null) ? 0 : end.hashCode());
		result = prime * result + ((prefix == null) ? 0 : prefix.hashCode());
		result = prime * result + ((start == null) ? 0 : start.hashCode());
		result = prime * result + ((suffix == null) ? 0 : suffix.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		DoorNumberRange other = (DoorNumberRange) obj;
		
		// StringUtils.equals treats two nulls as equal, so two ranges that both lack a suffix
		// still match.
		if(StringUtils.equals(end, other.end)
			&& StringUtils.equals(start, other.start)
			&& StringUtils.equals(prefix, other.prefix)
			&& StringUtils.equals(suffix, other.suffix))
		{
			return true;
		}
		return false;
	}

	/**
	 * When prefixes match ignoring case, the result compares this range's start with o's
	 * start. Start "10" against start "20" gives -1.
	 */
	@Override
	public int compareTo(DoorNumberRange o) {
		if(StringUtils.equalsIgnoreCase(prefix, o.prefix)) {
			// When both starts are numeric they are compared as integers, so "9" sorts before
			// "10"; a plain string comparison would put "10" first.
			if(StringUtils.isNumeric(start) && StringUtils.isNumeric(o.start)) {
				return Integer.valueOf(start).compareTo(Integer.valueOf(o.start));
			}
			return start.compareTo(o.start);
		}
		// Prefixes equal apart from case were handled above; this comparison is case-sensitive, so
		// prefix "A" against "B" gives a negative result.
		return prefix.compareTo(o.prefix);
	}
}
