/*
 * Splits one input door number into a sequential part, a prefix, a suffix, and the prefix and
 * suffix with their fuzzy part removed. All five are computed at construction from a single regex:
 * the DoorNumberPattern's own regex, or the fuzzy half of a FuzzyPattern. isFuzzy reports which
 * constructor built the object. The two per-door methods re-split a different door using the same
 * choice and throw when it fits no regex.
 */
package com.fenvovel.query.knowledge.address.doornumber;

import java.security.InvalidParameterException;

public class MatchedDoorNumber {

	private DoorNumberPattern pattern; 
	/**
	 * Null when the two-argument constructor built the object; isFuzzy and the per-door methods
	 * branch on this.
	 */
	private FuzzyPattern fuzzyPattern;
	private String inputDoor;
	
	private String sequentialPart;
	private String prefix;
	private String suffix;
	
	private String prefixWithoutFuzzyPart;
	private String suffixWithoutFuzzyPart;

	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((fuzzyPattern == null) ? 0 : fuzzyPattern.hashCode());
		result = prime * result + ((inputDoor == null) ? 0 : inputDoor.hashCode());
		result = prime * result + ((pattern == null) ? 0 : pattern.hashCode());
		result = prime * result + ((prefix == null) ? 0 : prefix.hashCode());
		result = prime * result + ((prefixWithoutFuzzyPart == null) ? 0 : prefixWithoutFuzzyPart.hashCode());
		result = prime * result + ((sequentialPart == null) ? 0 : sequentialPart.hashCode());
		result = prime * result + ((suffix == null) ? 0 : suffix.hashCode());
		result = prime * result + ((suffixWithoutFuzzyPart == null) ? 0 : suffixWithoutFuzzyPart.hashCode());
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
		MatchedDoorNumber other = (MatchedDoorNumber) obj;
		if (fuzzyPattern == null) {
			if (other.fuzzyPattern != null)
				return false;
		} else if (!fuzzyPattern.equals(other.fuzzyPattern))
			return false;
		if (inputDoor == null) {
			if (other.inputDoor != null)
				return false;
		} else if (!inputDoor.equals(other.inputDoor))
			return false;
		// pattern is compared by reference, unlike the other fields, which use equals.
		if (pattern != other.pattern)
			return false;
		if (prefix == null) {
			if (other.prefix != null)
				return false;
		} else if (!prefix.equals(other.prefix))
			return false;
		if (prefixWithoutFuzzyPart == null) {
			if (other.prefixWithoutFuzzyPart != null)
				return false;
		} else if (!prefixWithoutFuzzyPart.equals(other.prefixWithoutFuzzyPart))
			return false;
		if (sequentialPart == null) {
			if (other.sequentialPart != null)
				return false;
		} else if (!sequentialPart.equals(other.sequentialPart))
			return false;
		if (suffix == null) {
			if (other.suffix != null)
				return false;
		} else if (!suffix.equals(other.suffix))
			return false;
		if (suffixWithoutFuzzyPart == null) {
			if (other.suffixWithoutFuzzyPart != null)
				return false;
		} else if (!suffixWithoutFuzzyPart.equals(other.suffixWithoutFuzzyPart))
			return false;
		return true;
	}

	/**
	 * Needs a non-null pattern, since all five parts come from pattern.getPattern() applied to
	 * inputDoor. fuzzyPattern stays null, so the object reports itself as not fuzzy.
	 */
	public MatchedDoorNumber(DoorNumberPattern pattern, String inputDoor) {
		this.pattern = pattern;
		this.inputDoor = inputDoor;
		this.sequentialPart = this.pattern.getPattern().getSequentialPart(inputDoor);
		this.prefix = this.pattern.getPattern().getPrefix(inputDoor);
		this.suffix = this.pattern.getPattern().getSuffix(inputDoor);
		this.prefixWithoutFuzzyPart = this.pattern.getPattern().getPrefixWithoutFuzzyPart(inputDoor);
		this.suffixWithoutFuzzyPart = this.pattern.getPattern().getSuffixWithoutFuzzyPart(inputDoor);
	}

	/**
	 * The parts come from the fuzzy regex only. pattern is stored for getPattern and equality but
	 * is not used in splitting, and fuzzyPattern must be non-null.
	 */
	public MatchedDoorNumber(DoorNumberPattern pattern, FuzzyPattern fuzzyPattern, String inputDoor) {
		this.pattern = pattern;
		this.fuzzyPattern = fuzzyPattern;
		this.inputDoor = inputDoor;
		this.sequentialPart = this.fuzzyPattern.getFuzzyPattern().getSequentialPart(inputDoor);
		this.prefix = this.fuzzyPattern.getFuzzyPattern().getPrefix(inputDoor);
		this.suffix = this.fuzzyPattern.getFuzzyPattern().getSuffix(inputDoor);
		this.prefixWithoutFuzzyPart = this.fuzzyPattern.getFuzzyPattern().getPrefixWithoutFuzzyPart(inputDoor);
		this.suffixWithoutFuzzyPart = this.fuzzyPattern.getFuzzyPattern().getSuffixWithoutFuzzyPart(inputDoor);
	}

	public DoorNumberPattern getPattern() {
		return pattern;
	}

	public boolean isFuzzy() {
		return fuzzyPattern != null;
	}

	public String getOriginalDoorNumber() {
		return inputDoor;
	}

	public String getSequentialPart() {
		return sequentialPart;
	}

	public String getPrefix() {
		return prefix;
	}
	
	/**
	 * Returns the prefix of the given door number with the fuzzy part removed.
	 */
	public String getPrefixWithoutFuzzyPart(String door){
		// In fuzzy mode the exact regex is tried before the fuzzy one, so a door that fits both is
		// split the exact way. A door that fits only the fuzzy regex falls through to the second
		// branch.
		if (isFuzzy()) {
			if (fuzzyPattern.getExactPattern().matches(door)){
				return fuzzyPattern.getExactPattern().getPrefixWithoutFuzzyPart(door);
			}else if(fuzzyPattern.getFuzzyPattern().matches(door)){
				return fuzzyPattern.getFuzzyPattern().getPrefixWithoutFuzzyPart(door);
			}
		}else{
			if (pattern.getPattern().matches(door)){
				return pattern.getPattern().getPrefixWithoutFuzzyPart(door);
			}
		}
		// Reached when no tried regex matches, including in fuzzy mode when neither half accepts
		// the door.
		throw new InvalidParameterException("door number ["+door+"] is not matched");
		
	}
	
	/**
	 * Returns the value computed once at construction for inputDoor, whereas the overload matches
	 * the given door again.
	 */
	public String getPrefixWithoutFuzzyPart(){
		return prefixWithoutFuzzyPart;
	}

	public String getSuffix() {
		return suffix;
	}

	public String getSuffixWithoutFuzzyPart() {
		return suffixWithoutFuzzyPart;
	}

	/**
	 * Mirrors the per-door prefix method: exact before fuzzy in fuzzy mode, the pattern's own
	 * regex otherwise, and InvalidParameterException when nothing matches.
	 */
	public String getSuffixWithoutFuzzyPart(String door){
		if (isFuzzy()) {
			if (fuzzyPattern.getExactPattern().matches(door)){
				return fuzzyPattern.getExactPattern().getSuffixWithoutFuzzyPart(door);
			}else if(fuzzyPattern.getFuzzyPattern().matches(door)){
				return fuzzyPattern.getFuzzyPattern().getSuffixWithoutFuzzyPart(door);
			}
		}else{
			if (pattern.getPattern().matches(door)){
				return pattern.getPattern().getSuffixWithoutFuzzyPart(door);
			}
		}
		throw new InvalidParameterException("door number ["+door+"] is not matched");
	}
}
