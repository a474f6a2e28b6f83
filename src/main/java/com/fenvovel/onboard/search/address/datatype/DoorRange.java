/*
 * Holds one door-number range on a street as four strings (prefix, start, end and suffix) and
 * orders ranges for sorting. The int constructor stores the numbers as decimal text, so both
 * constructors produce the same string form. equals and hashCode use all four fields exactly.
 * compareTo orders by prefix, then by suffix, ignoring case. It then orders by start and end,
 * numerically when both sides parse as integers and by text otherwise.
 */
package com.fenvovel.onboard.search.address.datatype;

/**
 * Door range. door range is a segment of address, made of prefix, start, end and suffix.
 * 
 */
public class DoorRange implements Comparable<DoorRange> {
	
	/** the start number of door range */
	private String start;
	
	/**  the end number of door range */
	private String end;
	
	/**  the prefix of door range */
	private String prefix;
	
	/**  the suffix of door range */
	private String suffix;
	
	/**
	 * Example: new DoorRange("A", "", 12, 40) stores start "12" and end "40", which equals the
	 * String constructor called with "12" and "40".
	 */
	public DoorRange(String prefix , String suffix, int start, int end ) {
		this.start = String.valueOf(start);
		this.end = String.valueOf(end);
		this.prefix = prefix;
		this.suffix = suffix;
	}
	
	public DoorRange(String prefix , String suffix,String start, String end ) {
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
		result = prime * result + ((end == null) ? 0 : end.hashCode());
		result = prime * result + ((prefix == null) ? 0 : prefix.hashCode());
		result = prime * result + ((suffix == null) ? 0 : suffix.hashCode());
		result = prime * result + ((start == null) ? 0 : start.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DoorRange other = (DoorRange) obj;
		if (end == null) {
			if (other.end != null)
				return false;
		} else if (!end.equals(other.end))
			return false;
		if (prefix == null) {
			if (other.prefix != null)
				return false;
		} else if (!prefix.equals(other.prefix))
			return false;
		if (suffix == null) {
			if (other.suffix != null)
				return false;
		} else if (!suffix.equals(other.suffix))
			return false;
		if (start == null) {
			if (other.start != null)
				return false;
		} else if (!start.equals(other.start))
			return false;
		return true;
	}

	@Override
	public int compareTo(DoorRange r) {
		// Prefix and suffix of both ranges must be non-null here. Example: prefixes "b" and "A"
		// differ ignoring case, so the result is the case-insensitive text order of the two
		// prefixes.
		if (!this.prefix.equalsIgnoreCase(r.prefix)) {
			return this.prefix.compareToIgnoreCase(r.prefix);
		} else if (!this.suffix.equalsIgnoreCase(r.suffix)) {
			return this.suffix.compareToIgnoreCase(r.suffix);
		} else {
			int start1 = 0;
			int start2 = 0;
			// Numeric order keeps "9" before "10", which text order would reverse. If either start
			// is not an integer, the starts are compared as text ignoring case. Equal starts fall
			// through to the end comparison.
			try{
				start1 = Integer.parseInt(this.start);
				start2 = Integer.parseInt(r.start);
				int result = start1 - start2;
				if (result != 0) {
					return result;
				}
			}catch(NumberFormatException e){
				if (!this.start.equalsIgnoreCase(r.start)) {
					return this.start.compareToIgnoreCase(r.start);
				}
			}
			
			// Example: starts 10 and 10 tie, and ends "20" and "30" give -10, so the first range
			// sorts earlier.
			try{
				return Integer.parseInt(this.end) - Integer.parseInt(r.end);
			}catch(NumberFormatException e){
				return this.end.compareToIgnoreCase(r.end);
			}
		}
		
	}

}
